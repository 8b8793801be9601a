/*
 * Shows the run setup screen: a swipeable pager of run modes, a map centred on the device's
 * location, and buttons for broadcasting, music, settings and starting a run. A looping pager
 * adapter supplies open, timed and distance pages, and a scroll listener turns the settled page
 * into selectedMode and the indicator dots. While the tab is visible and resumed, loadAll
 * registers receivers that update selectedTime and selectedDistance, checks location permission,
 * GPS and mock location, and starts location updates that move the map camera. pauseAll undoes
 * that work, and startRun hands the chosen mode, time and distance to the run activity.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindDrawable;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvishew.xlog.XLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.run.utils.DistanceChangeBroadcastReceiver;
import com.calrabex.pursuitapp.android.main.run.utils.TimeChangeBroadcastReceiver;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RunFragment extends Fragment {
    /**
     * Starting page of the looping pager. 1500 % 3 == 0, so the first page shown is the open-run
     * page, with about 1500 pages to swipe each way within the 3 * 1000 = 3000 pages that getCount
     * reports.
     */
    public static final int FIRST_PAGE = 1500;
    public static final int LOOPS = 1000;
    public static final int PAGES = 3;

    @BindDrawable(R.drawable.run_mode_indicator)
    Drawable runModeIndicator;

    @BindDrawable(R.drawable.run_mode_indicator_active)
    Drawable runModeIndicatorActive;

    @BindView(R.id.llContent)
    LinearLayout llContent;

    @BindView(R.id.vpPager)
    ViewPager vpPager;

    @BindView(R.id.vIndicator0)
    View vIndicator0;

    @BindView(R.id.vIndicator1)
    View vIndicator1;

    @BindView(R.id.vIndicator2)
    View vIndicator2;

    @BindView(R.id.bBroadcasting)
    Button bBroadcasting;

    @BindView(R.id.tvYellowMessage)
    TextView tvYellowMessage;

    @BindView(R.id.tvRedMessage)
    TextView tvRedMessage;

    @BindView(R.id.mvMap)
    MapView mvMap;

    @BindView(R.id.bStart)
    Button bStart;

    private Unbinder unbinder;
    private TimeChangeBroadcastReceiver timeChangeBroadcastReceiver;
    private DistanceChangeBroadcastReceiver distanceChangeBroadcastReceiver;
    private GoogleMap googleMap;
    private LocationGooglePlayServicesWithFallbackProvider locationProvider;

    /**
     * Run mode sent to the run activity: 0 for the timed page, 1 for the distance page and 2 for
     * the open page. The default of 2 matches the open page at FIRST_PAGE.
     */
    private int selectedMode = 2;
    /**
     * Defaults used until onCreateView reads the user's saved values. The TIME_CHANGE and
     * DISTANCE_CHANGE receivers change them later.
     */
    private long selectedTime = 300L;
    private long selectedDistance = 1000L;
    /**
     * Mirrors the last visibility hint and is set true once the view is built. onResume reads it
     * to decide whether to load receivers, map and location.
     */
    private boolean isVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_run, container, false);

        unbinder = ButterKnife.bind(this, view);

        // Without a signed-in user the pager gets no adapter or listener, and the saved values are
        // not read. The map and buttons are still set up.
        final User user = UserSingleton.getInstance().user;
        if (user != null) {
            selectedTime = UserUtils.getRunSelectedTime(getContext(), user.id);
            selectedDistance = UserUtils.getRunSelectedDistance(getContext(), user.id);

            vpPager.setAdapter(new ModesAdapter(getChildFragmentManager()));
            vpPager.setCurrentItem(FIRST_PAGE);
            // Keeps two pages on each side of the current one alive.
            vpPager.setOffscreenPageLimit(PAGES - 1);
            vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Last scrolled position reduced to the range 0..2. It is read once scrolling
                // settles.
                private int position = 0;

                // Smallest and largest raw pager positions seen so far, or -1 before the first
                // scroll. They only widen, so stopValueAdjustments covers the span of pages
                // visited.
                private int lowestPage = -1;
                private int highestPage = -1;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    this.position = position % PAGES;

                    if ((position < lowestPage) || (lowestPage == -1)) {
                        lowestPage = position;
                    }
                    if ((position > highestPage) || (highestPage == -1)) {
                        highestPage = position;
                    }
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    switch (state) {
                        // Only the settled state is handled. Any page adjusting a value is stopped
                        // first, then the mode and active dot follow the page index. For example,
                        // raw position 1501 gives 1501 % 3 = 1, the timed page, so selectedMode
                        // becomes 0 and the middle dot lights.
                        case ViewPager.SCROLL_STATE_IDLE:
                            stopValueAdjustments();

                            switch (position) {
                                case 1:
                                    selectedMode = 0;
                                    vIndicator0.setBackground(runModeIndicator);
                                    vIndicator1.setBackground(runModeIndicatorActive);
                                    vIndicator2.setBackground(runModeIndicator);
                                    break;
                                case 2:
                                    selectedMode = 1;
                                    vIndicator0.setBackground(runModeIndicator);
                                    vIndicator1.setBackground(runModeIndicator);
                                    vIndicator2.setBackground(runModeIndicatorActive);
                                    break;
                                default:
                                    selectedMode = 2;
                                    vIndicator0.setBackground(runModeIndicatorActive);
                                    vIndicator1.setBackground(runModeIndicator);
                                    vIndicator2.setBackground(runModeIndicator);
                                    break;
                            }
                            break;
                    }
                }

                private void stopValueAdjustments() {
                    // Looks up pages by the tag FragmentPagerAdapter gives its fragments,
                    // "android:switcher:<pager id>:<position>". The loop runs from lowestPage up
                    // to but not including highestPage. Pages already destroyed come back null and
                    // are skipped.
                    for (int i = lowestPage; i < highestPage; i++) {
                        final Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpPager + ":" + i);
                        if (fragment != null) {
                            // This is an exact class match, so only these two types are told to
                            // stop. Open-run pages and any subclasses are left alone.
                            if (fragment.getClass() == DistanceRunFragment.class) {
                                ((DistanceRunFragment) fragment).stopValueAdjustments();
                            } else if (fragment.getClass() == TimedRunFragment.class) {
                                ((TimedRunFragment) fragment).stopValueAdjustments();
                            }
                        }
                    }
                }
            });
        }

        // The map view needs its lifecycle calls forwarded by hand, and onCreate must come before
        // getMapAsync.
        mvMap.onCreate(savedInstanceState);
        mvMap.onResume();
        try {
            // A failure to initialise maps is logged, and setup carries on.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
        }
        // googleMap stays null until this callback runs. loadAll returns early before then, so
        // the callback loads again when the tab is already showing.
        mvMap.getMapAsync(googleMap -> {
            this.googleMap = googleMap;
            if (getUserVisibleHint() && isResumed()) loadAll();
        });

        // Draws the button for the stored broadcasting state without changing it.
        updateBroadcastingButton(false);

        isVisible = true;

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // The cast expects MainActivity as host. Before attachment getActivity() is null, and only
        // the load or pause below runs.
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            if (isVisibleToUser) {
                mainActivity.setToolbarTitle(null);
                mainActivity.showToolbarLogo(false);
                mainActivity.setToolbarVisibility(false);
                mainActivity.setTabsVisibility(false);
                mainActivity.setSearchVisibility(false);

                // While visible, the status bar inset moves from the hidden toolbar to this
                // screen's content; when hidden, it moves back.
                mainActivity.setStatusBarTranslucent(false, mainActivity.lToolbar);
                mainActivity.setStatusBarTranslucent(true, llContent);
            } else {
                mainActivity.setStatusBarTranslucent(false, llContent);
                mainActivity.setStatusBarTranslucent(true, mainActivity.lToolbar);
            }
        }

        // Receivers and location updates run only while this tab is visible. Before its views
        // exist, onResume loads them.
        if (isVisibleToUser) {
            if (mvMap != null) loadAll();
        } else {
            pauseAll();
        }
    }

    /**
     * Brings up what the visible tab needs and stops at the first failed check. Permission, then
     * GPS, then mock location each hide the map and start button and show a red message instead.
     * It is called again after a permission answer, when the map arrives, and on each resume or
     * visible hint, so every check is redone.
     */
    private void loadAll() {
        // Receivers are built only after pauseAll has cleared them. Each callback writes the
        // broadcast value straight into this fragment's selection fields.
        if (timeChangeBroadcastReceiver == null) {
            timeChangeBroadcastReceiver = new TimeChangeBroadcastReceiver(selectedTime -> RunFragment.this.selectedTime = selectedTime);
        }
        if (distanceChangeBroadcastReceiver == null) {
            distanceChangeBroadcastReceiver = new DistanceChangeBroadcastReceiver(selectedDistance -> RunFragment.this.selectedDistance = selectedDistance);
        }
        getContext().registerReceiver(timeChangeBroadcastReceiver, new IntentFilter("com.calrabex.pursuitapp.android.TIME_CHANGE"));
        getContext().registerReceiver(distanceChangeBroadcastReceiver, new IntentFilter("com.calrabex.pursuitapp.android.DISTANCE_CHANGE"));

        // Runtime permissions exist only from Android 6.0, so older versions skip this check.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            mvMap.setVisibility(View.GONE);
            bStart.setVisibility(View.GONE);
            tvRedMessage.setVisibility(View.VISIBLE);
            tvRedMessage.setText(R.string.no_location_info);
            // Tapping the message asks for fine location. The answer arrives in
            // onRequestPermissionsResult, which runs loadAll again.
            tvRedMessage.setOnClickListener(view -> {
                final List<String> permissions = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (permissions.size() > 0) {
                    requestPermissions(permissions.toArray(new String[permissions.size()]), getResources().getInteger(R.integer.PERMISSION_REQUEST_LOCATION));
                }
            });
            return;
        }
        if (!SmartLocation.with(getContext()).location().state().isGpsAvailable()) {
            mvMap.setVisibility(View.GONE);
            bStart.setVisibility(View.GONE);
            tvRedMessage.setVisibility(View.VISIBLE);
            tvRedMessage.setText(R.string.no_gps_info);
            // Tapping opens the system location settings. The GPS check runs again on the next
            // resume.
            tvRedMessage.setOnClickListener(view -> startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
            return;
        }
        // A device with mock locations on gets a red message, and no tap action is set here.
        if (Functions.isMockLocationOn(getContext())) {
            mvMap.setVisibility(View.GONE);
            bStart.setVisibility(View.GONE);
            tvRedMessage.setVisibility(View.VISIBLE);
            tvRedMessage.setText(R.string.mock_location_on);
            return;
        }
        // All checks passed: the map and start button are shown, and any tap action left from an
        // earlier failure is dropped.
        mvMap.setVisibility(View.VISIBLE);
        bStart.setVisibility(View.VISIBLE);
        tvRedMessage.setVisibility(View.GONE);
        tvRedMessage.setOnClickListener(null);
        // The map arrives asynchronously, and the getMapAsync callback calls loadAll again.
        if (googleMap == null) {
            return;
        }
        mvMap.onResume();
        // Shows the location dot but hides the built-in recenter button. The updates below move
        // the camera instead.
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // A non-null locationProvider tells pauseAll that updates are running.
        locationProvider = new LocationGooglePlayServicesWithFallbackProvider(getContext());
        final SmartLocation smartLocation = new SmartLocation.Builder(getContext()).logging(false).build();
        // Requests high-accuracy fixes about every 1000 ms, with a minimum movement of 3 metres
        // between updates.
        smartLocation.location(locationProvider).config(new LocationParams.Builder()
                .setAccuracy(LocationAccuracy.HIGH)
                .setDistance(3.0F)
                .setInterval(1000L)
                .build()).start(location -> {
            // Fake fixes are dropped. From API 18 each location is checked; before that, the
            // device-wide mock setting is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (location.isFromMockProvider()) {
                    return;
                }
            } else {
                if (Functions.isMockLocationOn(getContext())) {
                    return;
                }
            }
            // A reported accuracy radius over 15 m shows the poor GPS warning: 20 m warns and 10 m
            // clears it. A fix with no accuracy counts as good. Either way the red message is
            // hidden, since a real fix has arrived.
            if (location.hasAccuracy() && (location.getAccuracy() > 15.0F)) {
                tvYellowMessage.setVisibility(View.VISIBLE);
                tvYellowMessage.setText(R.string.poor_gps_connection);
                tvYellowMessage.setOnClickListener(null);
                tvRedMessage.setVisibility(View.GONE);
                tvRedMessage.setOnClickListener(null);
            } else {
                tvYellowMessage.setVisibility(View.GONE);
                tvYellowMessage.setOnClickListener(null);
                tvRedMessage.setVisibility(View.GONE);
                tvRedMessage.setOnClickListener(null);
            }
            final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Each fix recentres the map at zoom level 17.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0F));
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any answer, granted or denied, runs loadAll again. It rechecks the permission and shows
        // either the map or the message.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (requestCode == getResources().getInteger(R.integer.PERMISSION_REQUEST_LOCATION))) {
            loadAll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map and receivers resume only while this tab is the visible one.
        if (isVisible) {
            mvMap.onResume();
            loadAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, whether the tab is visible or not. Each step checks its own state,
        // so a second call does nothing more.
        pauseAll();
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed before unbinding, because unbind sets mvMap to null.
        super.onDestroyView();
        mvMap.onDestroy();
        unbinder.unbind();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mvMap.onLowMemory();
    }

    /**
     * Undoes loadAll. Receivers and the provider are set to null once stopped, so the next loadAll
     * builds new ones. mvMap is null when this runs before the view exists or after unbind.
     */
    private void pauseAll() {
        if (timeChangeBroadcastReceiver != null) {
            getContext().unregisterReceiver(timeChangeBroadcastReceiver);
            timeChangeBroadcastReceiver = null;
        }
        if (distanceChangeBroadcastReceiver != null) {
            getContext().unregisterReceiver(distanceChangeBroadcastReceiver);
            distanceChangeBroadcastReceiver = null;
        }
        if (mvMap != null) {
            mvMap.onPause();
        }
        if (locationProvider != null) {
            // Stops location updates through the SmartLocation API for this context.
            SmartLocation.with(getContext()).location().stop();
            locationProvider = null;
        }
    }

    // Pages repeat the run modes in a loop so the pager can be swiped endlessly.
    private class ModesAdapter extends FragmentPagerAdapter {
        ModesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * The page type comes from position % 3: 0 is open, 1 is timed and 2 is distance. Timed
         * and distance pages start from the selection held when the page is created.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position % PAGES) {
                case 1:
                    return TimedRunFragment.newInstance(getContext(), selectedTime);
                case 2:
                    return DistanceRunFragment.newInstance(getContext(), selectedDistance);
                default:
                    return OpenRunFragment.newInstance(getContext());
            }
        }

        @Override
        public int getCount() {
            // 3 * 1000 = 3000 pages, so the loop ends only after many swipes in one direction.
            return PAGES * LOOPS;
        }
    }

    /**
     * The first tap shows an explanation dialog. Accepting it records that the user has seen it
     * and turns broadcasting on; cancelling changes nothing, so the dialog shows again on the next
     * tap. After acceptance, each tap toggles the stored state directly.
     */
    private void broadcastingInfo() {
        final User user = UserSingleton.getInstance().user;
        if (user == null) {
            return;
        }

        if (UserUtils.getRunBroadcastingInfo(getContext(), user.id)) {
            updateBroadcastingButton(true);
        } else {
            new MaterialDialog.Builder(getContext())
                    .title(R.string.broadcasting_info_title)
                    .content(String.format(Locale.getDefault(), getString(R.string.broadcasting_info_message), getString(R.string.run_settings)))
                    .positiveText(R.string.yes_enable_broadcasting)
                    .negativeText(R.string.cancel)
                    .onPositive((dialog, which) -> {
                        UserUtils.saveRunBroadcastingInfo(getContext(), user.id, true);
                        updateBroadcastingButton(true);
                    })
                    .build()
                    .show();
        }
    }

    /**
     * With switchState false, only the saved state is drawn. With true, the state is flipped,
     * drawn and saved: saved off plus a tap gives green text, a tinted icon and on stored. Without
     * a user nothing happens.
     */
    private void updateBroadcastingButton(boolean switchState) {
        final User user = UserSingleton.getInstance().user;
        if (user == null) {
            return;
        }

        boolean broadcasting = UserUtils.getRunBroadcasting(getContext(), user.id);

        if (switchState) {
            broadcasting = !broadcasting;
        }

        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_broadcasting_20dp);
        int textColor;
        int textId;

        if (broadcasting) {
            textColor = ContextCompat.getColor(getContext(), R.color.buttonGreen);
            textId = R.string.broadcasting_on;
            // mutate gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            icon.mutate();
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            textColor = ContextCompat.getColor(getContext(), R.color.buttonRunMBSTextColor);
            textId = R.string.broadcasting_off;
        }
        bBroadcasting.setText(textId);
        bBroadcasting.setTextColor(textColor);
        bBroadcasting.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        // The new state is saved only after the button shows it.
        if (switchState) {
            UserUtils.saveRunBroadcasting(getContext(), user.id, broadcasting);
        }
    }

    @OnClick(R.id.bMusic)
    public void openMusicSettings() {
        try {
            // Opens the device's music app selector. Any failure, such as no matching app, is
            // logged and reported instead of crashing.
            startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    @OnClick(R.id.bBroadcasting)
    public void broadcastingOnOff() {
        broadcastingInfo();
    }

    @OnClick(R.id.bSettings)
    public void openRunSettings() {
        startActivity(new Intent(getContext(), RunSettingsActivity.class));
    }

    @OnClick(R.id.bStart)
    public void startRun() {
        final Intent runIntent = new Intent(getContext(), RunActivity.class);
        // The extras carry the current pager mode and the time and distance selection under these
        // keys.
        runIntent.putExtra("selectedMode", selectedMode);
        runIntent.putExtra("selectedTime", selectedTime);
        runIntent.putExtra("selectedDistance", selectedDistance);
        startActivity(runIntent);
        // finishAffinity closes this activity and those below it in the task, so the run activity
        // is left on its own.
        getActivity().finishAffinity();
    }
}
