/*
 * Main screen after setup: a five-page pager, driven by a bottom navigation bar, holds the feed,
 * events, run, leaders and profile fragments. Selecting a tab moves the pager without animation
 * and pauses or resumes the feed's list helper, so the feed runs only while its tab is shown.
 * Launch extras can open the profile or feed tab, and a broadcast receiver shows or clears a badge
 * on the profile tab from UserSingleton's incoming friend request ids.
 */
package com.calrabex.pursuitapp.android.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.elvishew.xlog.XLog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.events.EventsFragment;
import com.calrabex.pursuitapp.android.main.feed.FeedFragment;
import com.calrabex.pursuitapp.android.main.leaders.LeadersFragment;
import com.calrabex.pursuitapp.android.main.profile.ProfileFragment;
import com.calrabex.pursuitapp.android.main.run.RunFragment;
import com.calrabex.pursuitapp.android.main.run.utils.DeleteSendRunsService;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.views.NonSwipeableViewPager;

import io.fabric.sdk.android.Fabric;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

public class MainActivity extends AuthActivity {

    @BindView(R.id.bnTabs)
    public BottomNavigation bnTabs;
    @BindView(R.id.vpPager)
    public NonSwipeableViewPager vpPager;
    @BindView(R.id.lToolbar)
    public View lToolbar;

    public NestedScrollView profileNestedScrollView;
    public int profileActiveTab = 0;

    /**
     * Shared with the pager adapter, which returns it for position 0 and replaces it with the
     * instance the pager actually attaches.
     */
    private FeedFragment feedFragment;
    private BroadcastReceiver friendsRequestsBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Fabric.with(this, new Crashlytics());
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(null, false);

        this.feedFragment = new FeedFragment();
        // A limit of 4 with 5 pages keeps every tab's fragment alive once created, so switching
        // tabs does not rebuild them.
        this.vpPager.setOffscreenPageLimit(4);
        this.vpPager.setAdapter(new SlidesPagerAdapter(getSupportFragmentManager()));

        this.bnTabs.setOnMenuItemClickListener(new BottomNavigation.OnMenuItemSelectionListener() {
            @Override
            public void onMenuItemSelect(@IdRes int itemId, int tabIndex, boolean fromUser) {
                // false jumps straight to the page; the pager is not swipeable, so pages change
                // from the tab bar and from code.
                vpPager.setCurrentItem(tabIndex, false);
                changeFeedStatus(tabIndex == 0);
            }

            @Override
            public void onMenuItemReselect(@IdRes int itemId, int position, boolean fromUser) {
            }

            private void changeFeedStatus(boolean isFeedTab) {
                // listHelper stays null until the feed has set it up, so tab changes before that
                // are ignored.
                if (feedFragment.listHelper == null)
                    return;
                if (isFeedTab) {
                    feedFragment.listHelper.onResume();
                } else {
                    feedFragment.listHelper.onPause();
                }
            }
        });
        // If both extras are set, the feed check runs second and wins.
        if (getIntent().getBooleanExtra("openProfileTab", false)) {
            this.bnTabs.setSelectedIndex(4, true);
            this.vpPager.setCurrentItem(4, false);
        }
        if (getIntent().getBooleanExtra("openFeedTab", false)) {
            this.bnTabs.setSelectedIndex(0, true);
            this.vpPager.setCurrentItem(0, false);
        }

        //Init broadcast Receiver
        this.friendsRequestsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // bnTabs is null after unbinding, so a late broadcast is ignored.
                if (bnTabs == null)
                    return;
                if (!UserSingleton.getInstance().incomingFriendsIds.isEmpty()) {
                    bnTabs.getBadgeProvider().show(R.id.tabItemProfile);
                } else {
                    bnTabs.getBadgeProvider().remove(R.id.tabItemProfile);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calrabex.pursuitapp.android.INCOMINGFRIENDSCHANGED");
        // Registering here and unregistering in onDestroy ties the receiver to this activity's
        // lifetime.
        registerReceiver(friendsRequestsBroadcastReceiver, filter);
        // Requests stored before the receiver existed were broadcast earlier; show their state now.
        friendsRequestsBroadcastReceiver.onReceive(this, null);
    }

    /**
     * sets tab as selected
     *
     * @param index for tab position in UI
     */
    public void selectTab(int index) {
        // Only the bottom bar selection is set here; the index is bounded by the number of child
        // views the pager currently holds.
        if (index < 0 || index >= this.vpPager.getChildCount())
            return;
        this.bnTabs.setSelectedIndex(index, true);
    }

    @Override
    protected void onDestroy() {
        if (this.friendsRequestsBroadcastReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that is logged instead of crashing, and clearing the field makes a
                // repeat call skip it.
                unregisterReceiver(this.friendsRequestsBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                XLog.e(e.getMessage(), e);
            }
            this.friendsRequestsBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    private class SlidesPagerAdapter extends FragmentStatePagerAdapter {

        SlidesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page creation first makes sure DeleteSendRunsService is running, starting it if
            // not.
            if (!DeleteSendRunsService.isRunning(MainActivity.this)) {
                Intent intent = new Intent(MainActivity.this, DeleteSendRunsService.class);
                startService(intent);
            }
            // Positions 0 feed, 1 events, 2 run, 3 leaders and 4 profile match the tab indexes
            // used in onCreate, such as 4 for the profile tab.
            switch (position) {
                case 1:
                    return new EventsFragment();
                case 2:
                    return new RunFragment();
                case 3:
                    return new LeadersFragment();
                case 4:
                    return new ProfileFragment();
                default:
                    return feedFragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // After a state restore the pager can reattach a saved fragment without calling
            // getItem, so the field is pointed at whatever sits at position 0, keeping
            // changeFeedStatus on the visible feed.
            if (position == 0)
                feedFragment = (FeedFragment) item;
            return item;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of bottom tabs and the cases in getItem.
            return 5;
        }
    }
}
