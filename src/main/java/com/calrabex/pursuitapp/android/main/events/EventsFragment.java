/*
 * Runs the Events screen as a two-page pager: "My events" and "Discover". Its tabs live in the
 * MainActivity tab layout, and choosing a tab turns the pager and shows or hides the toolbar
 * search bar. Search actions go only to the discover page. Each one carries the query and an
 * optional day picked in a date dialog. The last query and date are kept so that a repeated search
 * for the same text and day is skipped.
 */
package com.calrabex.pursuitapp.android.main.events;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.utils.ToolbarActivity;
import com.calrabex.pursuitapp.android.utils.views.NonSwipeableViewPager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class EventsFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Index of the chosen tab: 0 is the my-events page and 1 is the discover page. The tab
     * listener writes it, and setUserVisibleHint and isMyEventsFragmentVisible read it.
     */
    private int selectedTab = 0;

    @BindView(R.id.vpPager)
    NonSwipeableViewPager vpPager;
    /**
     * Both getItem and setPrimaryItem write this field, and setPrimaryItem writes last. So after a
     * page change it refers to the page on screen.
     */
    private Fragment activeFragment;
    private String searchQuery;

    /**
     * Day picked in the date dialog, or null until one is picked. It is only stored here; the next
     * search action uses it.
     */
    private Date searchDate;
    /**
     * Date sent with the last search that actually ran, compared by isDateChanged.
     */
    private Date lastSearchDate;
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_events, container, false);
        // Released in onDestroyView, which nulls vpPager.
        unbinder = ButterKnife.bind(this, view);

        final MainActivity activity = ((MainActivity) getActivity());

        // Without an activity or a tab layout, the view is returned with no tabs and no pager
        // adapter.
        if (activity == null) {
            return view;
        }

        final TabLayout tabLayout = activity.getTabLayout();

        if (tabLayout == null) {
            return view;
        }

        // Tab order must match the adapter positions: tab 0 gives MyEventsFragment and tab 1 gives
        // DiscoverFragment.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.my_events));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.discover));

        SlidesPagerAdapter adapter = new SlidesPagerAdapter(getChildFragmentManager());

        vpPager.setAdapter(adapter);
        // Keeps the tab indicator in step when the pager changes page. The tab listener below
        // drives the other direction.
        vpPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    selectedTab = tab.getPosition();
                    vpPager.setCurrentItem(selectedTab);

                    // Only the discover page shows the search bar.
                    if (selectedTab == 1) {
                        showSearchBar();
                    } else {
                        activity.setSearchVisibility(false);
                    }

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        final MainActivity activity = ((MainActivity) getActivity());
        if (activity == null) {
            return;
        }
        // Leaving this screen hides the search bar and leaves the toolbar and tabs as they are.
        if (!isVisibleToUser) {
            activity.setSearchVisibility(false);
            return;
        }
        activity.setToolbarTitle(R.string.events);
        activity.showToolbarLogo(false);
        activity.setToolbarVisibility(true);
        activity.setTabsVisibility(true);

        // Brings back the search bar when the screen reopens on the discover tab.
        if (selectedTab == 1) {
            showSearchBar();
        } else {
            activity.setSearchVisibility(false);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private class SlidesPagerAdapter extends FragmentStatePagerAdapter {

        SlidesPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Any position other than 1 gives a new my-events page.
            if (position != 1) {
                activeFragment = new MyEventsFragment();
            } else {
                activeFragment = new DiscoverFragment();
            }
            return activeFragment;
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager passes the page it is showing, so activeFragment stays on it even when
            // getItem has just built a neighbouring page.
            activeFragment = (Fragment) object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private void showSearchBar() {
        // Assumes the host activity is a ToolbarActivity.
        final ToolbarActivity toolbarActivity = ((ToolbarActivity) getActivity());

        toolbarActivity.loadSearchBar(
                new FloatingSearchView.OnSearchListener() {

                    @Override
                    public void onSearchAction(String query) {
                        // activeFragment holds the page the pager currently shows, so searches
                        // are dropped unless that page is the discover page.
                        if (!(activeFragment instanceof DiscoverFragment)) {
                            return;
                        }

                        // Example: searching "jazz" twice on the same picked day runs once, but
                        // picking a new day and searching "jazz" again runs it. An empty query is
                        // stored as null, and "".equals(null) is false, so an empty query always
                        // searches.
                        if (!query.equals(searchQuery) || isDateChanged()) {
                            searchQuery = TextUtils.isEmpty(query) ? null : query;
                            lastSearchDate = searchDate;
                            ((DiscoverFragment) activeFragment).searchEvents(query, searchDate);
                        }
                    }

                    @Override
                    public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

                    }
                },
                R.menu.menu_search_view_date_picker,
                item -> {
                    // The date menu item opens the picker; searchDate is set only when a date is
                    // chosen.
                    if (item.getItemId() == R.id.action_show_data_picker) {
                        showCalendar();
                    }
                }
        );

        toolbarActivity.setSearchVisibility(true);

    }

    /**
     * Opens the picker on today and sets today as the earliest selectable day. This fragment is
     * the listener, so the choice arrives in onDateSet.
     */
    public void showCalendar() {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                EventsFragment.this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.setMinDate(now);
        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    public boolean isMyEventsFragmentVisible() {
        return selectedTab == 0;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based while Joda's is one-based. For example, a picked index
        // of 2 becomes month 3. The day is set last, so it is checked against the new month.
        searchDate = LocalDate.now().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth).toDate();
    }

    // True when a date was picked and it differs (by day) from the one used in the last search.
    private boolean isDateChanged() {
        // && binds tighter than ||. The date counts as changed when one is picked and no search
        // used a date yet, or when both exist and fall on different days in the default time zone.
        return searchDate != null && lastSearchDate == null || searchDate != null && lastSearchDate != null && !new DateTime(lastSearchDate).toLocalDate().equals(new DateTime(searchDate).toLocalDate());
    }
}
