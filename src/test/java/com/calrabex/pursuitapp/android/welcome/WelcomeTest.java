/*
 * Tests the welcome flow. With nobody signed in, the splash screen starts WelcomeActivity and
 * finishes. The welcome pager has six pages: pages 1 to 4 show their slide text, page 5 holds the
 * create-account button, and Back returns to page 0. The sign-in button opens SignInActivity.
 */
package com.calrabex.pursuitapp.android.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.account.signin.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
    }

    @Test
    public void splashWithNobodySignedInOpensWelcome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.settle();

        // The splash screen's shadow records the activity it started; the intent's component names
        // the target class.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pagerPagesThroughTheSlides() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(6, welcome.vpPager.getAdapter().getCount());

        // Pages 1 to 4 map to the string resources welcome_slide_1 to welcome_slide_4, looked up
        // by name.
        for (int page = 1; page <= 4; page++) {
            // Passing false switches the page without smooth scrolling, and the settle then lets
            // the pager lay out the new page.
            welcome.vpPager.setCurrentItem(page, false);
            StandIns.settle();
            assertTrue(showsText(welcome, welcome.getResources().getIdentifier("welcome_slide_" + page, "string", welcome.getPackageName())));
        }

        welcome.vpPager.setCurrentItem(5, false);
        StandIns.settle();
        assertNotNull(welcome.findViewById(R.id.bCreateAccount));

        StandIns.click(welcome.findViewById(R.id.bBack));
        assertEquals(0, welcome.vpPager.getCurrentItem());
    }

    /**
     * Each attached pager child is searched, since the pager keeps nearby pages attached and child
     * order need not match page order.
     */
    private static boolean showsText(WelcomeActivity welcome, int stringRes) {
        String expected = welcome.getString(stringRes);
        for (int i = 0; i < welcome.vpPager.getChildCount(); i++) {
            TextView text = welcome.vpPager.getChildAt(i).findViewById(R.id.tvText);
            if (text != null && expected.contentEquals(text.getText())) return true;
        }
        return false;
    }

    @Test
    public void signInButtonOpensSignIn() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        StandIns.click(welcome.findViewById(R.id.bSignIn));

        // The application's shadow is read because it records activities started from any context,
        // not only from this activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
    }
}
