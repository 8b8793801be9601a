/*
 * Hosts the six-page welcome pager and its bottom bar of sign-up and sign-in buttons. A
 * page-change listener slides the bar down out of view when the pager settles on the last page
 * (index 5). It slides the bar back up when the user swipes from there to page 4. The nested
 * adapter builds a WelcomeSlideFragment for pages 0 to 4 and a WelcomeLastSlideFragment for page
 * 5. Both receive their index as the "position" argument. The last-slide fragment calls back into
 * vpPager, showBottomBar, signUp and signIn, so these are non-private.
 */
package com.calrabex.pursuitapp.android.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.account.signin.SignInActivity;
import com.calrabex.pursuitapp.android.account.signup.SignUpActivity;
import com.calrabex.pursuitapp.android.utils.BaseActivity;

public class WelcomeActivity extends BaseActivity {

    @BindView(R.id.vpPager)
    ViewPager vpPager;
    @BindView(R.id.rlContent)
    RelativeLayout rlContent;
    @BindView(R.id.rlBottomBar)
    RelativeLayout rlBottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        ButterKnife.bind(this);

        setStatusBarTranslucent(true, rlContent);

        vpPager.setAdapter(new SlidesPagerAdapter(getSupportFragmentManager()));
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Updated on every scroll frame and holds the leftmost visible page index, so by the
            // time the pager goes idle it equals the settled page.
            private int position = 0;
            // The page at the previous idle state, used to tell a new arrival on a page from
            // staying on it.
            private int prevPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                this.position = position;
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only the idle state is acted on, so the bar animates once per settled swipe
                // rather than during dragging. Example: settling from 4 to 5 hides it. Settling
                // from 5 back to 4 shows it. Settling from 3 to 4 does neither.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (position == 5 && prevPosition != 5) {
                            hideBottomBar();
                        } else if (position == 4 && prevPosition == 5) {
                            showBottomBar();
                        }

                        prevPosition = position;
                        break;
                }
            }
        });
    }

    public void hideBottomBar() {
        // Moves the bar down by its own height, from y 0 to y height. setFillAfter keeps it at the
        // end offset after the 200 ms animation instead of snapping back.
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, rlBottomBar.getHeight());
        animate.setDuration(200);
        animate.setFillAfter(true);
        rlBottomBar.startAnimation(animate);
    }

    public void showBottomBar() {
        // The reverse of hideBottomBar, moving the bar from one bar-height below back to its
        // layout position.
        TranslateAnimation animate = new TranslateAnimation(0, 0, rlBottomBar.getHeight(), 0);
        animate.setDuration(200);
        animate.setFillAfter(true);
        rlBottomBar.startAnimation(animate);
    }

    @OnClick(R.id.bSignUp)
    public void signUp() {
        startActivity(new Intent(WelcomeActivity.this, SignUpActivity.class));
    }

    @OnClick(R.id.bSignIn)
    public void signIn() {
        startActivity(new Intent(WelcomeActivity.this, SignInActivity.class));
    }

    /**
     * getCount fixes the pager at six pages. Index 5 gets the last-slide fragment, and every other
     * index gets a regular slide.
     */
    private static class SlidesPagerAdapter extends FragmentStatePagerAdapter {

        SlidesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("position", position);

            Fragment fragment;

            if (position == 5) {
                fragment = new WelcomeLastSlideFragment();
            } else {
                fragment = new WelcomeSlideFragment();
            }

            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Adds nothing to the superclass call.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override public int getCount() {
            return 6;
        }
    }

}
