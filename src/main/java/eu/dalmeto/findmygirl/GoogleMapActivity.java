/*
 * Shows a map centred on a position that the caller passes in the intent extras "mylat" and
 * "mylong", as the profile screen does. onCreate runs init, which looks up the map fragment and
 * builds the ready callback, and then loadGoogleMap, which asks the fragment for its map. When the
 * map arrives, the callback stores it, turns on the my-location layer and button, drops a marker
 * at the passed position and animates the camera there. Any failure inside the callback is shown
 * as a long toast.
 */
package eu.dalmeto.findmygirl;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMapActivity extends FragmentActivity {

	// the map
	GoogleMap					googleMap;
	Button						btnReturnResult;
	Location					myPosition;
	SupportMapFragment			googleFragment;
	OnMapReadyCallback			mapCallback;
	GoogleMap.OnMapClickListener onMapClickListener;
	GoogleMap.OnMyLocationChangeListener onMyLocationChangeListener;
	Context						context;
	View.OnClickListener		saveClickListener;

	/**
	 * Finishing without setting a result means a caller waiting for a result gets RESULT_CANCELED.
	 */
	public void onBackPressed() {
		finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_map);
		// Initialize
		init();
		// Must come after init, since it uses googleFragment and mapCallback, which are null until
		// init sets them.
		loadGoogleMap();
	}

	protected void init() {
		// The map fragment
		googleFragment = (SupportMapFragment) getSupportFragmentManager()
								 .findFragmentById(R.id.fragment1);
		// The context
		context = this;

		mapCallback = new OnMapReadyCallback() {
			// googleMap is null until this runs, so animateMap can only be called from here or
			// later.
			@Override public void onMapReady(GoogleMap googleMap) {
				try {
					// The map
					GoogleMapActivity.this.googleMap = googleMap;
					// Enable my location
					GoogleMapActivity.this.googleMap.setMyLocationEnabled(true);
					// Show myLocation button
					GoogleMapActivity.this.googleMap
					.getUiSettings().setMyLocationButtonEnabled(true);

					GoogleMapActivity.this.googleMap
					.setOnMyLocationChangeListener(
						GoogleMapActivity.this.onMyLocationChangeListener);

					// The position passed in by the caller
					myPosition = new Location("");
					// Missing extras default to 0, so the marker then lands at latitude 0,
					// longitude 0.
					myPosition.setLatitude(getIntent()
										   .getDoubleExtra("mylat", 0));
					myPosition.setLongitude(getIntent()
											.getDoubleExtra("mylong", 0));
					// Mark the position and animate the map

					GoogleMapActivity.this.googleMap.addMarker(
						new MarkerOptions()
						.position(new LatLng(
									myPosition.getLatitude(),
									myPosition.getLongitude()))
						.icon(UsersMapActivity
							  .icon(R.drawable.girl_marker)));
					animateMap(myPosition);

				} catch (Exception err) {
					Toast.makeText(context, "Error: " + err,
									Toast.LENGTH_LONG).show();
				}

			}
		};

		onMapClickListener = new GoogleMap.OnMapClickListener() {
			@Override public void onMapClick(LatLng latLng) {
			}

		};
	}

	protected void animateMap(Location loc) {

		// Zoom 15.5 gives a street-level view, and bearing 0 keeps north at the top.
		CameraPosition position = new CameraPosition.Builder()
				.target(new LatLng(loc.getLatitude(), loc.getLongitude()))
				.zoom(15.5f).bearing(0.0f).build();
		googleMap
		.animateCamera(CameraUpdateFactory.newCameraPosition(position));
	}

	protected void loadGoogleMap() {
		// Call the getMapAsync method
		googleFragment.getMapAsync(mapCallback);
	}

}
