/*
 * Shows a profile screen for either the signed-in user or, when the "isOtherUser" argument is
 * true, the user held by the hosting ProfileActivity. For the signed-in user it reads run totals
 * from UserSingleton and listens for run, unit and incoming-request broadcasts. For another user
 * it listens for that user's run broadcasts and for friend and request broadcasts, keeping three
 * flags that decide the add-friend button text and whether the tabbed pages appear. Tabs and pager
 * are built together and feed a child adapter, and every receiver is unregistered in
 * onDestroyView.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvishew.xlog.XLog;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.FriendsUtils;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.utils.FriendUser;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.ToolbarActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.StateButton;
import com.calrabex.pursuitapp.android.utils.views.WrapContentNonSwipeableViewPager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.Locale;

/**
 * Show user information
 */
public class ProfileFragment extends Fragment
{
    private Unbinder unbinder;
    /**
     * Set in initCurrentUser or initFriendUser; unregistered and reset to null in onDestroyView.
     */
    private BroadcastReceiver runsBroadcastReceiver = null;
    /**
     * Set in initCurrentUser or initFriendUser; for the signed-in user it only refreshes the tab
     * badge, for another user it updates the friendship flags.
     */
    private BroadcastReceiver friendsReceiver = null;
    private boolean isInitialized = false;
    /**
     * Read from the fragment arguments in onCreateView; it selects the init path and is passed on
     * to every child page.
     */
    private boolean isOtherUser = false;
    /**
     * Only changed for another user, so it stays false for the signed-in user and keeps llFriends
     * hidden there.
     */
    private boolean areFriends = false;
    /**
     * Cleared by setRequest whenever isOutgoingRequest is true, so both can never drive the button
     * at once.
     */
    private boolean isIncomingRequest = false;
    private boolean isOutgoingRequest = false;

    //Views
    @BindView(R.id.nscScrollView) NestedScrollView nscScrollView;
    /**
     * Visible only while the tabs are hidden, which happens for another user who is not a friend.
     */
    @BindView(R.id.llAddFriend) LinearLayout llAddFriend;
    @BindView(R.id.llNotFriends) LinearLayout llNotFriends;
    @BindView(R.id.tvName) TextView tvName;
    @BindView(R.id.tvRunsCounter) TextView tvRunsCounter;
    @BindView(R.id.tvDistanceCounter) TextView tvDistanceCounter;
    @BindView(R.id.tvDistanceLabel) TextView tvDistanceLabel;
    /**
     * Its tabs double as the pager's page list, because the adapter's getCount returns the tab
     * count.
     */
    @BindView(R.id.tlProfileTabs) TabLayout tlProfileTabs;
    @BindView(R.id.vpPager) WrapContentNonSwipeableViewPager vpPager;
    @BindView(R.id.civPhoto) CircleImageView civPhoto;
    @BindView(R.id.sbAddFriend) StateButton sbAddFriend;
    @BindView(R.id.llFriends) LinearLayout llFriends;

    // Menubar
    private Menu menu;

    /**
     * Can run before the views are bound, so updateViews, reached through toolbarSetUp, must cope
     * with unbound views.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof MainActivity)
        {
            //Setting toolbar
            toolbarSetUp((MainActivity) context);
        }
    }

    /**
     * Fragments are recreated through a public no-argument constructor, so state comes only from
     * the arguments bundle.
     */
    public ProfileFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Check whether another user is displayed
        if (getArguments() != null)
        {
            // A missing key or missing arguments leaves the fragment showing the signed-in user.
            isOtherUser = getArguments().getBoolean("isOtherUser", false);
        }

        // Without this, onCreateOptionsMenu is never called and the settings and remove-friend
        // items never appear.
        setHasOptionsMenu(true);

        //Inflating the layout
        View view = inflater.inflate(R.layout.fragment_main_profile, container, false);

        //Binding the views
        unbinder = ButterKnife.bind(this, view);

        //Set as active scrolling view
        if (getActivity() instanceof MainActivity)
        {
            ((MainActivity)getActivity()).profileNestedScrollView = nscScrollView;
        }
        else
            if (getActivity() instanceof ProfileActivity)
            {
                ((ProfileActivity)getActivity()).profileNestedScrollView = nscScrollView;
            }

        //Init profile (stats, badges, friends, posts) and toggle different views depending on if current user or not
        initProfile();

        // Tapping the round photo opens an enlarged view of the same image.
        civPhoto.setOnClickListener(v -> Functions.showLargeImage(getActivity(), civPhoto));
        return view;
    }

    /**
     * The init step must come before toggleViews, because for another user setFriends reads
     * areFriends, which initFriendUser seeds from UserSingleton.
     */
    private void initProfile()
    {
        if (!isOtherUser)
        {
            initCurrentUser();
        }
        else
        {
            initFriendUser();
        }

        // Builds or hides the tabs after the flags are known.
        toggleViews();
    }

    /**
     * Current user
     */
    private void initCurrentUser()
    {
        // With no host activity nothing is registered and the stats are left unfilled.
        if (getActivity() == null)
        {
            return;
        }

        //Register for updates to change badge when a new request is received
        friendsReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A change in incoming requests only affects the red dot on the friends tab for
                // the signed-in user.
                toggleFriendsTabBadge();
            }
        };

        IntentFilter friendsIntentFilter = new IntentFilter();
        friendsIntentFilter.addAction("com.calrabex.pursuitapp.android.INCOMINGFRIENDSCHANGED");
        getActivity().registerReceiver(friendsReceiver, friendsIntentFilter);

        //Register for updates to stats
        runsBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateStats();
            }
        };

        IntentFilter runsIntentFilter = new IntentFilter();
        runsIntentFilter.addAction("com.calrabex.pursuitapp.android.RUNSCHANGED");
        // A units change also triggers a refresh, because both the distance value and its label
        // depend on the units preference.
        runsIntentFilter.addAction("com.calrabex.pursuitapp.android.UNITSCHANGED");
        getActivity().registerReceiver(runsBroadcastReceiver, runsIntentFilter);

        //Init stats
        updateStats();
    }

    /**
     * Any other user
     */
    private void initFriendUser()
    {
        if (getActivity() == null)
        {
            return;
        }

        // Assumes the host is a ProfileActivity whenever isOtherUser is true; any other host would
        // fail this cast.
        FriendUser friendUser = ((ProfileActivity) getActivity()).friendUser;
        // Initial totals come from the friend's loaded runs rather than from UserSingleton.
        updateStats(friendUser.runs.size(), friendUser.runsStats.totalDistance);

        runsBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The lambda keeps the same friendUser object, so it reads whatever runs and
                // totals it holds when the broadcast arrives.
                updateStats(friendUser.runs.size(), friendUser.runsStats.totalDistance);
            }
        };

        IntentFilter runsIntentFilter = new IntentFilter();
        runsIntentFilter.addAction("com.calrabex.pursuitapp.android.FRIENDSRUNSCHANGED");
        getActivity().registerReceiver(runsBroadcastReceiver, runsIntentFilter);

        friendsReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                //Filter
                String action = intent.getStringExtra("action");
                // Events tagged "onDataChange" are skipped; any other action passes, but only
                // "onChildAdded" and "onChildRemoved" change a flag below.
                if (action == null || action.equals("onDataChange"))
                {
                    return; //Not qualified
                }

                //Check for qualified key
                String key = intent.getStringExtra("key");
                // Broadcasts about other users are ignored; only events whose key equals the
                // displayed user's id affect this screen.
                if (key == null || !key.equals(getDisplayedUser().id))
                {
                    return;
                }

                String intentAction = intent.getAction();
                if (intentAction == null)
                {
                    return;
                }

                // An action with no matching case falls through the switch without any change.
                switch (intentAction)
                {
                    // An action other than added or removed leaves areFriends as it was, but
                    // setFriends still runs and re-applies the current state.
                    case "com.calrabex.pursuitapp.android.FRIENDSCHANGED": //Set areFriends accordingly
                        if (action.equals("onChildAdded"))
                        {
                            areFriends = true;
                        }
                        else
                            if (action.equals("onChildRemoved"))
                            {
                                areFriends = false;
                            }
                        setFriends();
                        break;
                    // Receiving or cancelling an incoming request only changes the button text,
                    // through setRequest.
                    case "com.calrabex.pursuitapp.android.INCOMINGFRIENDSCHANGED": //Manage requests
                        if (action.equals("onChildAdded"))
                        {
                            isIncomingRequest = true;
                        }
                        else
                            if (action.equals("onChildRemoved"))
                            {
                                isIncomingRequest = false;
                            }
                        setRequest();
                        break;
                    case "com.calrabex.pursuitapp.android.OUTGOINGFRIENDSCHANGED": //Manage requests
                        if (action.equals("onChildAdded"))
                        {
                            isOutgoingRequest = true;
                        }
                        else
                            if (action.equals("onChildRemoved"))
                            {
                                isOutgoingRequest = false;
                            }
                        setRequest();
                        break;
                }
            }
        };

        IntentFilter friendsIntentFilter = new IntentFilter();
        friendsIntentFilter.addAction("com.calrabex.pursuitapp.android.FRIENDSCHANGED");
        friendsIntentFilter.addAction("com.calrabex.pursuitapp.android.INCOMINGFRIENDSCHANGED");
        friendsIntentFilter.addAction("com.calrabex.pursuitapp.android.OUTGOINGFRIENDSCHANGED");
        getActivity().registerReceiver(friendsReceiver, friendsIntentFilter);

        // Seeds all three flags from the id sets already in UserSingleton, so the button is
        // correct before any broadcast arrives.
        isIncomingRequest = UserSingleton.getInstance().incomingFriendsIds.contains(getDisplayedUser().id);
        isOutgoingRequest = UserSingleton.getInstance().outgoingFriendsIds.contains(getDisplayedUser().id);
        areFriends = UserSingleton.getInstance().friendsIds.contains(getDisplayedUser().id);

        // Only the button is set here; the tabs follow in toggleViews once initProfile returns.
        setRequest();
    }

    /**
     * Toggle badge next to friends tab
     */
    private void toggleFriendsTabBadge()
    {
        // The request badge belongs only on the signed-in user's own friends tab.
        if (isOtherUser)
        {
            return;
        }

        Drawable badge = null;
        // With no incoming requests the badge stays null, and passing null below removes any badge
        // already shown.
        if (!UserSingleton.getInstance().incomingFriendsIds.isEmpty())
        {
            badge = ContextCompat.getDrawable(getContext(), R.drawable.badge_circle);
        }
        try
        {
            // Walks the TabLayout's child views: the first child holds the tab views, index 2 is
            // the third tab (friends, by the order of addTab calls), and its second child is taken
            // as the label.
            LinearLayout tabBarLayout = (LinearLayout) tlProfileTabs.getChildAt(0);
            LinearLayout tabLayout = (LinearLayout) tabBarLayout.getChildAt(2);
            TextView tabTextView = (TextView) tabLayout.getChildAt(1);
            tabTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, badge, null);
            // The padding value is in pixels and separates the label from the dot.
            tabTextView.setCompoundDrawablePadding(8);
        }
        catch (Exception e)
        {
            // If the tab views are not laid out as expected, the cast or lookup fails and is only
            // logged, leaving the tab without a badge.
            XLog.e(e.getMessage(), e);
        }
    }

    /**
     * Set up friends tabs, triggered when a user is a friend (areFriends)
     */
    private void setFriends()
    {
        // The menu is null until onCreateOptionsMenu has run; in that case the item's visibility
        // is set there from areFriends instead.
        if (menu != null)
        {
            menu.findItem(R.id.menu_remove_friend).setVisible(areFriends);
        }
        // Friends see the tabbed pages; non-friends see the add-friend panel instead.
        toggleTabs(areFriends);
    }

    /**
     * On requests, set up add/undo button
     */
    private void setRequest()
    {
        // An outgoing request takes priority: if both flags are true, incoming is cleared and the
        // button shows "request sent" greyed out.
        if (isOutgoingRequest)
        {
            isIncomingRequest = false;
        }

        // The button is greyed only for a sent request; a pending or new request leaves it active.
        sbAddFriend.setGreyed(isOutgoingRequest);
        if (isOutgoingRequest)
        {
            sbAddFriend.setText(R.string.request_sent);
        }
        else
            if (isIncomingRequest)
            {
                sbAddFriend.setText(R.string.request_pending);
            }
            else
            {
                sbAddFriend.setText(R.string.add_friend);
            }
    }

    /**
     * Update stats with the current user's runs data
     */
    private void updateStats()
    {
        // Signed-in user's totals: number of runs held in UserSingleton and its stored total
        // distance.
        updateStats(UserSingleton.getInstance().runs.size(), UserSingleton.getInstance().runsStats.totalDistance);
    }

    /**
     * Shared by both users; the units preference always comes from the signed-in user, so a
     * friend's distance is shown in the viewer's units.
     */
    private void updateStats(int runsCount, double totalDistance)
    {
        //Check units preference
        int unitsPreference = 0;
        // With no signed-in user the preference stays 0, which selects the "mi" label below.
        if (UserSingleton.getInstance().user != null)
        {
            unitsPreference = UserUtils.getUnitsOfMeasure(getContext(), UserSingleton.getInstance().user.id);
        }

        tvRunsCounter.setText(String.valueOf(runsCount));
        // totalDistance is multiplied by 1000 before conversion, e.g. 5.2 becomes 5200 passed to
        // convertDistanceToKmOrMi, then formatted for display.
        tvDistanceCounter.setText(Functions.formatValue(Functions.convertDistanceToKmOrMi(totalDistance * 1000, unitsPreference)));
        // The label reads "<total> <unit>"; a preference above 0 picks km, and 0 or less picks mi.
        tvDistanceLabel.setText(String.format(Locale.getDefault(),
            "%1$s %2$s",
            getString(R.string.total),
            getString(unitsPreference > 0
                ? R.string.km
                : R.string.mi)));
    }

    /**
     * The host pager calls this when this page gains or loses focus, so the toolbar is set up
     * again each time the profile page is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Outside MainActivity the toolbar is managed through onResume and updateViews instead.
        if (!(getActivity() instanceof MainActivity))
        {
            return;
        }

        if (getActivity() instanceof MainActivity && isVisibleToUser)
        {
            toolbarSetUp((MainActivity) getActivity());
        }
    }

    private void toolbarSetUp(MainActivity activity)
    {
        // Only acts while MainActivity's pager is on index 4; at any other index the toolbar
        // belongs to another page and is left alone.
        if (activity != null && activity.vpPager != null && activity.vpPager.getCurrentItem() == 4)
        {
            activity.setToolbarTitle(null);
            activity.showToolbarLogo(false);
            activity.setToolbarVisibility(true);
            activity.setTabsVisibility(false);
            activity.setSearchVisibility(false);
            // Fills the title with the user's handle after the toolbar is made visible.
            updateViews();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // In ProfileActivity the profile is the whole screen, so its views are always refreshed on
        // resume.
        if (!(getActivity() instanceof MainActivity))
        {
            updateViews();
            return;
        }

        MainActivity activity = (MainActivity) getActivity();
        // In MainActivity the views are refreshed only while the profile page is the current one.
        if (activity != null
            && activity.vpPager != null
            && activity.vpPager.getCurrentItem() == 4)
        {
            updateViews();
        }
    }

    /**
     * Set the toolbar title and the profile info of the displayed user
     */
    private void updateViews()
    {
        // Returns without changes when there is no user yet, for example before sign-in data has
        // loaded.
        User displayedUser = getDisplayedUser();
        if (displayedUser == null)
        {
            return;
        }
        getUserPhoto(displayedUser.id);

        // Assumes the host extends ToolbarActivity; both MainActivity and ProfileActivity are cast
        // to it here.
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        if (activity != null)
        {
            activity.setToolbarTitle("@" + displayedUser.displayID);
        }

        // Needed because this method can run from onAttach before ButterKnife has bound the views.
        if (tvName != null)
        {
            tvName.setText(displayedUser.fname + " " + displayedUser.lname);
        }
    }

    /**
     * Shows/hides elements
     */
    private void toggleViews()
    {
        // The signed-in user always gets the tabs; another user gets them only when areFriends is
        // true.
        if (!isOtherUser)
        {
            toggleTabs(true);
        }
        else
        {
            setFriends();
        }
    }

    /**
     * Toggle tabs
     *
     * @param visible true when tabs should be shown, false to hide
     */
    private void toggleTabs(boolean visible)
    {
        // Set on every call, before the early return further down, so it tracks areFriends even
        // when tabs already exist.
        llFriends.setVisibility(areFriends
            ? View.VISIBLE
            : View.GONE);

        // Hiding the tabs also empties them and swaps in a pager adapter with zero pages, so the
        // child pages of a former friend are dropped.
        if (!visible)
        {
            llAddFriend.setVisibility(View.VISIBLE);
            llNotFriends.setVisibility(View.VISIBLE);
            tlProfileTabs.setVisibility(View.GONE);
            vpPager.setVisibility(View.GONE);

            tlProfileTabs.removeAllTabs();
            vpPager.setAdapter(new PagerAdapter()
            {
                @Override
                public int getCount()
                {
                    return 0;
                }

                @Override
                public boolean isViewFromObject(View view, Object o)
                {
                    return false;
                }
            });
        }
        else
        {
            llAddFriend.setVisibility(View.GONE);
            llNotFriends.setVisibility(View.GONE);
            tlProfileTabs.setVisibility(View.VISIBLE);
            vpPager.setVisibility(View.VISIBLE);
            // Tabs already built means adapter and listeners exist; returning here avoids
            // duplicate tabs and listeners and only refreshes the badge.
            if (tlProfileTabs.getTabCount() > 0)
            {
                toggleFriendsTabBadge();
                return;
            }
            // The order of these four tabs must match positions 0 to 3 in
            // SlidesPagerAdapter.getItem, and the badge code expects friends at index 2.
            tlProfileTabs.addTab(tlProfileTabs.newTab().setText(R.string.stats));
            tlProfileTabs.addTab(tlProfileTabs.newTab().setText(R.string.badges));
            tlProfileTabs.addTab(tlProfileTabs.newTab().setText(R.string.friends));
            tlProfileTabs.addTab(tlProfileTabs.newTab().setText(R.string.posts));

            //Toggle tabs badge
            toggleFriendsTabBadge();
            // A limit of 3 with four pages keeps every page alive, so switching tabs does not
            // rebuild pages.
            vpPager.setOffscreenPageLimit(3);
            // The child fragment manager ties the page fragments to this fragment's lifecycle.
            vpPager.setAdapter(new SlidesPagerAdapter(getChildFragmentManager()));
            // Keeps the tab selection in step when the pager page changes; the listener below
            // drives the pager from the tabs.
            vpPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tlProfileTabs));
            tlProfileTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
            {
                @Override
                public void onTabSelected(TabLayout.Tab tab)
                {
                    // Saves the chosen tab index on the host activity, whichever of the two hosts
                    // it is.
                    if (getActivity() instanceof MainActivity)
                    {
                        ((MainActivity)getActivity()).profileActiveTab = tab.getPosition();
                    }
                    else
                    if (getActivity() instanceof ProfileActivity)
                    {
                        ((ProfileActivity)getActivity()).profileActiveTab = tab.getPosition();
                    }

                    vpPager.setCurrentItem(tab.getPosition());
                    // The pager sizes to its content, so it is measured again for the newly
                    // selected page.
                    vpPager.reMeasureCurrentPage();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab)
                {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab)
                {

                }
            });
        }
    }

    /**
     * Get displayed user photo
     *
     * @param userId the id of displayed user
     */
    private void getUserPhoto(String userId)
    {
        try
        {
            // Storage path is "images/users/" followed by the user id.
            StorageReference userPhoto = FirebaseStorage.getInstance().getReference("images/users/" + userId);
            // Only the signed-in user passes a last-update value to setFirebaseUserImage; another
            // user's photo gets null.
            String lastChange = isOtherUser
                ? null
                : UserUtils.getLastProfilePictureUpdate(getContext(), userId);
            Functions.setFirebaseUserImage(getContext(), userPhoto, civPhoto, true, lastChange);
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from building the reference or loading the image is
            // logged and the photo is left unchanged.
            XLog.e(e.getMessage(), e);
        }
    }

    /**
     * Get the current displayed user
     *
     * @return currently displayed user
     */
    private User getDisplayedUser()
    {
        // Another user is shown only when both conditions hold; otherwise the signed-in user from
        // UserSingleton is returned.
        return getActivity() instanceof ProfileActivity && isOtherUser
            ? ((ProfileActivity) getActivity()).friendUser.user
            : UserSingleton.getInstance().user;
    }

    /**
     * Send friend request for displayed user, show dialog for sent
     */
    @OnClick(R.id.sbAddFriend)
    public void addFriendsButtonClicked()
    {
        // The flags are not changed here; they change only when the matching friends broadcasts
        // reach the receiver in initFriendUser, which then updates the button.
        if (isOutgoingRequest)
        {
            // For a sent request, the positive button withdraws it; a failure shows the error
            // toast.
            new MaterialDialog.Builder(getContext())
                .content(R.string.request_sent)
                .contentColor(ContextCompat.getColor(getContext(), R.color.blackTransparent))
                .negativeText(R.string.cancel)
                .positiveText(R.string.remove)
                .onPositive((dialog, which) ->
                    FriendsUtils.discardRequest(getDisplayedUser().id, success ->
                    {
                        if (!success)
                        {
                            showErrorToast();
                        }
                    }))
                .build()
                .show();
        }
        else
            if (isIncomingRequest)
            {
                // For a received request, decline discards it and accept makes the two users
                // friends; cancel just closes the dialog.
                new MaterialDialog.Builder(getContext())
                    .content(R.string.request_pending)
                    .contentColor(ContextCompat.getColor(getContext(), R.color.blackTransparent))
                    .neutralText(R.string.cancel)
                    .negativeText(R.string.decline)
                    .onNegative((dialog, which) -> FriendsUtils.discardRequest(getDisplayedUser().id, success ->
                        {
                            if (!success)
                            {
                                showErrorToast();
                            }
                        }))
                    .positiveText(R.string.accept)
                    .onPositive((dialog, which) -> FriendsUtils.accept(getContext(), getDisplayedUser().id, success ->
                    {
                        if (!success)
                        {
                            showErrorToast();
                        }
                    }))
                    .build()
                    .show();
            }
            else
            {
                // With no request either way, a new request is sent straight away without a
                // dialog.
                FriendsUtils.add(getContext(), getDisplayedUser().id, success ->
                {
                    if (!success)
                    {
                        showErrorToast();
                    }
                });
            }
    }

    /**
     * Ask for confirmation, then remove the displayed user as a friend
     */
    @OnClick(R.id.sbFriends)
    public void friendsButtonClicked()
    {
        // Reached from the friends button and from the remove-friend menu item; nothing changes
        // unless the user confirms.
        new MaterialDialog.Builder(getContext())
            .content(R.string.remove_this_person_as_a_friend_question)
            .contentColor(ContextCompat.getColor(getContext(), R.color.blackTransparent))
            .negativeText(R.string.cancel)
            .positiveText(R.string.remove_friend)
            .onPositive((dialog, which) ->
                FriendsUtils.remove(getDisplayedUser().id, success ->
                {
                    if (!success)
                    {
                        showErrorToast();
                    }
                }))
            .build()
            .show();
    }

    /**
     * Launch message activity to send a DM
     */
    @OnClick(R.id.llMessageUser)
    public void messageButtonClicked()
    {
        // The signed-in user cannot message their own profile, so only the error toast is shown.
        if (!isOtherUser)
        {
            showErrorToast();
            return;
        }

        // Assumes a ProfileActivity host, which matches isOtherUser being true.
        FriendUser friendUser = ((ProfileActivity)getActivity()).friendUser;

        //Check for existing chat group with id and go to it, or else create it
        ChatGroup.findChatGroupForUser(friendUser.user.id, (groupId, groupHasError) ->
        {
            // A lookup error stops here, before any activity is started.
            if (groupHasError)
            {
                showErrorToast();
                return;
            }

            Intent intent = new Intent(getContext(), ChatActivity.class);
            // An existing direct chat with this user is reused instead of creating another one.
            if (groupId != null)
            {
                intent.putExtra("chatId", groupId);
                startActivity(intent);
            }
            else
            {
                //Create group with user
                ChatGroup.createGroup(Collections.singletonList(friendUser.user.id), ChatGroup.TYPE_CHAT, null, (wasSuccessful, chatId) ->
                {
                    // A failed creation or a missing id shows the error toast instead of opening
                    // an empty chat.
                    if (!wasSuccessful || chatId == null)
                    {
                        showErrorToast();
                        return;
                    }

                    // Reuses the intent built before the group was created.
                    intent.putExtra("chatId", chatId);
                    startActivity(intent);
                });
            }
        });
    }

    private void showErrorToast()
    {
        // Shared by every failed friend, request and chat action.
        Toast.makeText(getContext(), R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroyView()
    {
        // Each receiver is unregistered only if registered, then set to null so it is never
        // unregistered twice.
        if (runsBroadcastReceiver != null)
        {
            getActivity().unregisterReceiver(runsBroadcastReceiver);
            runsBroadcastReceiver = null;
        }

        if (friendsReceiver != null)
        {
            getActivity().unregisterReceiver(friendsReceiver);
            friendsReceiver = null;
        }
        // Receivers are removed before unbinding, so none can write to views that are no longer
        // bound.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        //Settings item
        if (!isOtherUser)
        {
            // Settings appear only on the signed-in user's own profile.
            MenuItem item = menu.add(R.string.settings);
            item.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_settings));
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(menuItem ->
            {
                startActivity(new Intent(getContext(), SettingsActivity.class));
                // Returning false lets the menu's default handling continue after the activity is
                // launched.
                return false;
            });
        }

        //Remove friend item
        MenuItem item = menu.add(Menu.NONE, R.id.menu_remove_friend, Menu.NONE, R.string.remove_friend);
        // The item always exists but starts visible only for a friend; setFriends changes its
        // visibility later through the stored menu.
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        item.setVisible(areFriends);

        item.setOnMenuItemClickListener(menuItem ->
        {
            friendsButtonClicked();
            return false;
        });

        // Kept so setFriends can show or hide the remove-friend item when friendship changes.
        this.menu = menu;
    }

    /**
     * Builds a fresh page fragment for each position; the page count follows the tab count, so it
     * is 4 with tabs and 0 when they are removed.
     */
    private class SlidesPagerAdapter extends FragmentStatePagerAdapter
    {
        SlidesPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment;
            switch (position)
            {
                // Positions map to the tab order: 1 badges, 2 friends, 3 posts.
                case 1:
                    fragment = new BadgesFragment();
                    break;
                case 2:
                    fragment = new FriendsFragment();
                    break;
                case 3:
                    fragment = new PostsFragment();
                    break;
                // Position 0, and any unexpected position, gives the stats page.
                default:
                    fragment = new StatsFragment();
            }

            //Pass data
            Bundle bundle = new Bundle();
            // Each page reads this flag to decide whose data to show.
            bundle.putBoolean("isOtherUser", isOtherUser);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public void finishUpdate(ViewGroup container)
        {
            super.finishUpdate(container);
        }

        /**
         * Tied to the tab count, so adding or removing tabs changes the number of pages.
         */
        @Override
        public int getCount()
        {
            return tlProfileTabs.getTabCount();
        }
    }
}
