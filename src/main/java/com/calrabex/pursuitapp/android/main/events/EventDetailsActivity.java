/*
 * Shows one event passed as Gson JSON under the "event" extra: its logo, date, title, address and
 * the friends who follow it, plus a small map and a follow button coloured from the event's
 * primary colour. onCreate parses the event first and finishes with an error toast if that fails,
 * so every later method can assume event is set. The static map preview and the location row both
 * open EventMapActivity full screen. Follow changes go through EventUtil, and the button flips
 * only after the success callback.
 */
package com.calrabex.pursuitapp.android.main.events;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.elvishew.xlog.XLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.firebase.EventUtil;
import com.calrabex.pursuitapp.android.main.leaders.GroupActivity;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupType;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.DialogUtils;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.views.PursuitFollowersView;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import me.grantland.widget.AutofitHelper;

public class EventDetailsActivity extends AuthActivity implements OnMapReadyCallback {
    @BindView(R.id.bFollow) Button bFollow;

    /**
     * Parsed in onCreate; when it is missing or unparseable, the activity finishes before the map
     * or content is set up.
     */
    private Event event;
    /**
     * Fill or outline colour of the follow button, computed once in setContent and reused by every
     * redraw.
     */
    private int buttonFollowColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_events_event_details);
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, ButterKnife.findById(this, R.id.tToolbar));
        setToolbar(R.string.event_details, true);

        String strEvent = getIntent().getStringExtra("event");
        // An empty or absent extra is handled the same way as a failed parse.
        if (TextUtils.isEmpty(strEvent)) {
            problemWithEvent();
            return;
        }

        event = new Gson().fromJson(strEvent, Event.class);
        if (event == null) {
            problemWithEvent();
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.fMap);
        // onMapReady reads event, so this call must stay after the parse has succeeded.
        mapFragment.getMapAsync(this);

        setContent();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Scroll and zoom are disabled so the preview stays fixed on the event; a tap opens the
        // full-screen map instead.
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);

        // Both coordinates must be present. Otherwise the map keeps its default camera with no
        // marker, and setContent hides its container.
        if (event.getAttributes().getLatitude() != null && event.getAttributes().getLongitude() != null) {
            LatLng latLng = new LatLng(event.getAttributes().getLatitude(), event.getAttributes().getLongitude());
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f));
            googleMap.addMarker(new MarkerOptions().position(latLng).title(event.getAttributes().getFullAddress())).showInfoWindow();
        }

        googleMap.setOnMapClickListener(latLng -> showMapOnFullScreen());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    private void setContent() {
        final ImageView ivThumbnail = ButterKnife.findById(this, R.id.ivThumbnail);
        final TextView tvDate = ButterKnife.findById(this, R.id.tvDate);
        final TextView tvTitle = ButterKnife.findById(this, R.id.tvTitle);
        final TextView tvAddress = ButterKnife.findById(this, R.id.tvAddress);
        final PursuitFollowersView fControlFollowers = ButterKnife.findById(this, R.id.followersView);
        final LinearLayout llMap = ButterKnife.findById(this, R.id.llMap);

        // With no logo URL the default drawable is loaded. The signature combines the id and the
        // update time, so a cached image is replaced once the event changes.
        Glide.with(this)
                .load(TextUtils.isEmpty(event.getAttributes().getLogoUrl()) ? R.drawable.ic_event_default :  event.getAttributes().getLogoUrl())
                .bitmapTransform(new RoundedCornersTransformation(this, 10, 0))
                .signature(new StringSignature(event.getId() + "_" + event.getAttributes().getUpdatedAt()))
                .into(ivThumbnail);

        tvDate.setText(event.getAttributes().getEventStartAtStr(this));

        AutofitHelper.create(tvTitle);
        tvTitle.setText(event.getAttributes().getName());

        tvAddress.setText(event.getAttributes().getFullAddress());

        fControlFollowers.setFollowers(event.getFriendsWhoFollowing());

        // The maps library is initialised only when there is a location to show; initialisation
        // errors are logged and the screen still opens.
        if (event.getAttributes().getLatitude() != null && event.getAttributes().getLongitude() != null) {
            try {
                MapsInitializer.initialize(getApplicationContext());
            } catch (Exception e) {
                XLog.e(e.getMessage(), e);
            }
        } else {
            llMap.setVisibility(View.GONE);
        }

        buttonFollowColor = getButtonColor();
        // A colour that checkToBright judges bright is swapped for colorPrimary.
        if (checkToBright(buttonFollowColor)) buttonFollowColor = ContextCompat.getColor(this, R.color.colorPrimary);
        updateButtonFollow();
        bFollow.setOnClickListener(v -> {
            if (event.isFollowing()) {
                // The button is redrawn only after the change in follow state succeeds.
                EventUtil.stopFollowingEvent(event.getId(), onSuccess -> {
                    event.setFollowing(false);
                    updateButtonFollow();
                });
            } else {
                DialogUtils.checkPermissionForNotificationFromEvent(this);

                EventUtil.followEvent(event.getId(), success -> {
                    if (!success) return;
                    event.setFollowing(true);
                    updateButtonFollow();
                });
            }
        });
    }

    @OnClick(R.id.llLocation)
    void onClickLocation() {
        showMapOnFullScreen();
    }

    @OnClick(R.id.bRegistration)
    void onClickRegistration() {
        // Opens the website only when URLUtil accepts the URL; otherwise the click does nothing.
        if (URLUtil.isValidUrl(event.getAttributes().getWebsiteUrl())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.getAttributes().getWebsiteUrl())));
        }

    }

    @OnClick(R.id.bLeaderboard)
    void onClickLeaderboard() {
        Intent intent = new Intent(this, GroupActivity.class);
        // GroupActivity receives the whole event as JSON, together with a group type value.
        intent.putExtra("leadersEvent", new Gson().toJson(event));
        intent.putExtra("leadersGroupType", GroupType.EVENT);
        startActivity(intent);
    }

    // *****************
    // Utils
    // *****************
    private void updateButtonFollow() {
        // Builds a new drawable on each call, with 5dp corners. Following gets a solid fill and
        // white text; not following gets a 2dp outline and coloured text.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(Functions.densityPixelsToPixels(this, 5));
        if (event.isFollowing()) {
            bFollow.setTextColor(Color.WHITE);
            gradientDrawable.setColor(buttonFollowColor);
        } else {
            bFollow.setTextColor(buttonFollowColor);
            gradientDrawable.setStroke(Functions.densityPixelsToPixels(this, 2), buttonFollowColor);
        }
        bFollow.setBackground(gradientDrawable);
        bFollow.setText(getString(event.isFollowing() ? R.string.following : R.string.follow));
    }

    private void problemWithEvent() {
        Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
        finish();
    }

    private void showMapOnFullScreen() {
        Intent intent = new Intent(this, EventMapActivity.class);
        // Sends the coordinates and address that EventMapActivity reads; that activity finishes
        // with an error when any of the three extras is absent.
        intent.putExtra("latitude", event.getAttributes().getLatitude());
        intent.putExtra("longitude", event.getAttributes().getLongitude());
        intent.putExtra("address", event.getAttributes().getFullAddress());
        startActivity(intent);
    }

    private int getButtonColor() {
        // Color.parseColor throws IllegalArgumentException for a non-empty value it cannot read.
        if (!TextUtils.isEmpty(event.getAttributes().getPrimaryColor())) {
            try {
                return Color.parseColor(event.getAttributes().getPrimaryColor());
            } catch (IllegalArgumentException e) {
                XLog.e(e.getMessage(), e);
                return ContextCompat.getColor(this, R.color.colorPrimary);
            }
        } else {
            return ContextCompat.getColor(this, R.color.colorPrimary);
        }
    }

    private boolean checkToBright(int colorCheck) {
        // An integer average of the three channels above 200 counts as bright. White averages 255
        // and is replaced, while (220, 210, 170) averages exactly 200 and is kept.
        return (Color.red(colorCheck) + Color.green(colorCheck) + Color.blue(colorCheck)) / 3 > 200;
    }
}
