/*
 * Hosts the four setup steps in a pager the user cannot swipe: introduction, size-up, personal
 * details and photo. A page listener updates pagerPosition once scrolling settles. onBackPressed
 * and skipSetup read it to move one page back or forward, while fragments can also set the pager's
 * page directly. The up arrow appears on every page after the first.
 */
package com.calrabex.pursuitapp.android.account.profilesetup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.views.NonSwipeableViewPager;

public class ProfileSetupActivity extends AuthActivity
{
    /**
     * The last settled page index; it stays 0 until the pager first comes to rest after a scroll.
     */
    private int pagerPosition = 0;

    @BindView(R.id.llContent) LinearLayout llContent;
    @BindView(R.id.vpPager) NonSwipeableViewPager vpPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_profile_setup);
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, llContent);
        setToolbar(null, false);

        // With four pages, a limit of 3 keeps every page alive from any position, so values
        // entered on a step survive moving between steps.
        vpPager.setOffscreenPageLimit(3);
        vpPager.setAdapter(new SlidesPagerAdapter(getSupportFragmentManager()));
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // Holds the page index from the latest scroll frame; it becomes pagerPosition once the
            // scroll ends.
            int position = 0;

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { this.position = position; }
            public void onPageScrollStateChanged(int state)
            {
                // Only the idle state means the pager has settled, so frames in the middle of a
                // scroll never change pagerPosition or the toolbar.
                if (state != ViewPager.SCROLL_STATE_IDLE) return;
                pagerPosition = position;
                if (position > 0) {
                    setDisplayHomeAsUpEnabled(true);
                    colorizeMenuIcons(null, ContextCompat.getColor(ProfileSetupActivity.this, R.color.colorPrimary));
                } else setDisplayHomeAsUpEnabled(false);
            }

            @Override
            public void onPageSelected(int position) {

            }
        });
    }

    public void onBackPressed()
    {
        // Back steps to the previous page, for example from page 2 to page 1; only on page 0 does
        // it leave the activity.
        if (pagerPosition > 0) vpPager.setCurrentItem(pagerPosition - 1);
        else super.onBackPressed();
    }

    public void skipSetup()
    {
        // There is no upper bound here; on the last page, ViewPager clamps the index to that same
        // page.
        vpPager.setCurrentItem(pagerPosition + 1);
    }

    /**
     * A state adapter may destroy fragments outside the offscreen window and build them again
     * later through getItem.
     */
    private static class SlidesPagerAdapter extends FragmentStatePagerAdapter
    {
        SlidesPagerAdapter(FragmentManager fragmentManager) { super(fragmentManager); }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment;

            // Positions 1 to 3 map to the later steps in order, and default covers position 0;
            // getCount keeps any other position from being requested.
            switch (position) {
                case 1: fragment = new SizeUpFragment(); break;
                case 2: fragment = new PersonalFragment(); break;
                case 3: fragment = new PhotoFragment(); break;
                default:fragment = new IntroductionFragment(); break;
            }

            return fragment;
        }

        @Override
        public void finishUpdate(ViewGroup container) { super.finishUpdate(container); }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
