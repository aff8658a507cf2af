/*
 * Lets the user pick a point on a Google map and hands it back to the calling activity as
 * "latitude" and "longitude" double extras with RESULT_OK. The chosen point lives in myLocation,
 * which three sources overwrite: device location fixes while auto-location is on, a tap on the
 * map, or a geocoded search. Each source also writes the coordinates into the two text fields. A
 * tap or a successful search detaches the location-change listener so later fixes cannot replace
 * the choice, and the my-location button reattaches it. The map arrives asynchronously, so map
 * stays null until onMapReady runs.
 */
package eu.dalmeto.findmygirl;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.dalmeto.utils.ShowProgressDialog;

import java.util.List;

/**
 * Activity to allow user to submit new location
 */
public class SetLocationActivity extends FragmentActivity{

    /**
     * etLat and etLong only display the current point; nothing here reads them back.
     */
    EditText etLat, etLong, etSearch;
    Button btnSaveLocation;
    ImageButton btnSearchCity; //Search field and button
    SupportMapFragment mapFragment; //MAP HOLDER
    GoogleMap map; //THE MAP ITSELF
    Marker myLocMarker; //"My location" marker
    /**
     * Null until the first fix, tap or search, and the save button refuses to finish while it is
     * null.
     */
    LatLng myLocation; //can be modified after map click
    GoogleMap.OnMapClickListener onMapClickListener;
    View.OnClickListener onSearchButtonClickListener;
    GoogleMap.OnMyLocationChangeListener onMyLocationChangeListener;
    GoogleMap.OnMyLocationButtonClickListener onMyLocButtonClickListener;
    OnMapReadyCallback onMapReadyCallback;
    ShowProgressDialog dlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_location);

        dlg = new ShowProgressDialog();
        initUI();
        initListeners();
        // Must follow initUI and initListeners, because it needs both mapFragment and
        // onMapReadyCallback to be non-null.
        this.mapFragment.getMapAsync(onMapReadyCallback);
        //SET "SAVE EDITS" AND RETURN DATA BACK TO THE CALLER
        btnSaveLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Checked before any extra is written, so the caller never receives a partial
                // result.
                if (myLocation == null) {
                    Toast.makeText(getApplicationContext(), "Please, choose a location first", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("latitude", myLocation.latitude);
                intent.putExtra("longitude", myLocation.longitude);
                setResult(RESULT_OK, intent);
                Toast.makeText(getApplicationContext(), "Please, press Save edits button to confirm changes", Toast.LENGTH_LONG).show();
                // Closes the activity, so the caller receives the RESULT_OK intent set above.
                finish();
            }
        });
        //START LOCATION SEARCH
        btnSearchCity.setOnClickListener(onSearchButtonClickListener);
    }

    /**
     * Retrieves address data from user writing
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {
        // Asks for up to five matches but uses only the first. Besides returning the point, it
        // sets myLocation, recenters the camera if the map is ready and fills both coordinate
        // fields.
        Geocoder coder = new Geocoder(context);
        LatLng result = null;
        try {
            List<Address> address = coder.getFromLocationName(strAddress, 5);
            if (address == null) { //LOOK FOR LOCATION. IF NOT FOUND --> RETURN
                return null;
            }
            // An empty match list makes get(0) throw, and the catch below then leaves result null,
            // so the search button reports that the location was not found.
            Address location = address.get(0); //GET FIRST LOCATION VARIANT
            // This Location only exists to carry the coordinates into animateMap, which takes a
            // Location.
            Location l = new Location("");
            l.setLatitude(location.getLatitude());
            l.setLongitude(location.getLongitude());
            myLocation = new LatLng(l.getLatitude(), l.getLongitude());
            if (map!=null) {
                animateMap(l);
            }
            result = new LatLng(location.getLatitude(), location.getLongitude() );
            etLat.setText(""+result.latitude);
            etLong.setText(""+result.longitude);
        }
        catch (Exception ex) {
            // Any failure, whether a geocoder error or no match, ends with a null return.
            ex.printStackTrace();
        }
        return result;
    }

    protected void initListeners() {
        onSearchButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String userInput = etSearch.getText().toString();
                    Toast.makeText(getApplicationContext(), "Searching...", Toast.LENGTH_SHORT).show();
                    LatLng l = getLocationFromAddress(SetLocationActivity.this,userInput);
                    if (l == null) {
                        Toast.makeText(getApplicationContext(), "Location not found", Toast.LENGTH_SHORT).show();
                    }
                    else { //LOCATION FOUND -->  PUT A MARKER ON IT
                        // If the map is not ready, no marker is placed, but myLocation has still
                        // been set by the lookup.
                        if (map!=null) {
                            map.clear(); //remove existing markers
                            myLocMarker = map.addMarker(new MarkerOptions().position(l).title("My location").icon(UsersMapActivity.icon(R.drawable.girl_marker)));
                            // Stops later device fixes from moving myLocation away from the found
                            // place until the my-location button is pressed.
                            map.setOnMyLocationChangeListener(null); //DISABLE auto-location
                        }
                    }
                }
                catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "" + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };
        // ON LOC. CHANGES UPDATE COORDINATES AND MOVE THE CAMERA TO NEW LOC
        onMyLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                //location NON NULL when you call this listener method
                myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                // Each fix replaces the chosen point and recenters the camera. No marker is added,
                // because the map's own my-location layer shows the position.
                etLat.setText("" + myLocation.latitude);
                etLong.setText(""+myLocation.longitude);
                Location l = new Location("");
                l.setLatitude(myLocation.latitude);
                l.setLongitude(myLocation.longitude);
                animateMap(l);
            }
        };

        //ON MAP CLICK --> CHANGE LOCATION TO CLICKED AREA
        onMapClickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // map is non-null here, because this listener is only registered inside
                // onMapReady.
                myLocation = latLng;
                // Clearing first means only one marker is ever shown.
                map.clear();
                myLocMarker = map.addMarker(new MarkerOptions().position(myLocation).title("My location").icon(UsersMapActivity.icon(R.drawable.girl_marker)));
                etLat.setText(""+myLocation.latitude);
                etLong.setText(""+myLocation.longitude);
                // A tapped point stays fixed, because later fixes no longer overwrite it.
                map.setOnMyLocationChangeListener(null);
            }
        };

        //RE-ENABLE AUTO-loc. ON MY LOCATION BUTTON CLICK
        onMyLocButtonClickListener = new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning false keeps the map's default action of moving the camera to the
                // device position. The reattached listener then resets myLocation on the next fix.
                map.setOnMyLocationChangeListener(onMyLocationChangeListener);
                return false;
            }
        };


        //SETUP ON MAP READY EVENT
        onMapReadyCallback = new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Needs location permission to have been granted.
                map.setMyLocationEnabled(true); //ENABLE MY LOCATION FE.
                map.setOnMapClickListener(onMapClickListener);
                // Auto-location starts on, so the first fix becomes the initial choice unless the
                // user taps or searches first.
                map.setOnMyLocationChangeListener(onMyLocationChangeListener);
                map.setOnMyLocationButtonClickListener(onMyLocButtonClickListener);
            }
        };
    }

    protected void initUI() {
        this.mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mFrag);
        this.etLat = (EditText) findViewById(R.id.etLat);
        this.etLong = (EditText) findViewById(R.id.etLong);
        this.btnSaveLocation = (Button) findViewById(R.id.btnSaveLoc);
        this.etSearch = (EditText) findViewById(R.id.etSearch);
        this.btnSearchCity = (ImageButton) findViewById(R.id.btnSearchCity);
    }

    /**
     * Sets map perspective
     */
    protected void animateMap(Location myLoc) {
        // Callers must ensure map is non-null. Bearing 0 keeps north up, and the animation
        // replaces any camera move already in progress.
        CameraPosition pos = new CameraPosition.Builder()
                .target(new LatLng(myLoc.getLatitude(), myLoc.getLongitude()))
                .zoom(15.5f) //ZOOM LEVEL
                .bearing(0)
                .build();

        //PLAY ANIMATION
        map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
    }
}
