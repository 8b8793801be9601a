/*
 * Shows a full-screen map centred on the coordinates passed as the "latitude" and "longitude"
 * extras, with a marker labelled by the "address" extra. onCreate reads the extras and only then
 * requests the map, so onMapReady always finds them set.
 */
package com.calrabex.pursuitapp.android.main.events;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.AuthActivity;

public class EventMapActivity extends AuthActivity implements OnMapReadyCallback {

    private LatLng latLng;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_map);

        FragmentManager fragmentManager = getSupportFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.fMap);

        // All three extras are required; if any is absent, the activity shows an error toast and
        // closes without requesting the map.
        if (getIntent().hasExtra("address") && getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude")) {
            address = getIntent().getStringExtra("address");
            // The 0 defaults apply only when no double value is stored under the key.
            latLng = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
            mapFragment.getMapAsync(this);
        } else {
            Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (latLng != null) {
            // Uses the same zoom of 12 as the preview in EventDetailsActivity, but here scroll and
            // zoom gestures stay enabled.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f));
            googleMap.addMarker(new MarkerOptions().position(latLng).title(address)).showInfoWindow();
        }
    }
}
