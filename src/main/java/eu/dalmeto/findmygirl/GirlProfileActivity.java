/*
 * Shows one user's profile, found through the "name" intent extra. onCreate runs init, which binds
 * the views and builds the query and map callbacks, and then getInfo, which queries Parse users by
 * that username. The query callback fills in the name and age, stores the user's Location point,
 * requests the map and starts downloading up to four photos. Once the map is ready, a marker is
 * placed at the stored point and the camera animates to it. The chat button opens MessagesActivity
 * with the name under "buddy".
 */
package eu.dalmeto.findmygirl;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import eu.dalmeto.utils.StringUtils;

import java.util.List;

public class GirlProfileActivity extends FragmentActivity {
    String girlName;
    Marker girlMarker;
    GoogleMap googleMap;
    OnMapReadyCallback onMapReadyCallback;
    SupportMapFragment mapFragment;
    TextView tvUsername;
    TextView tvAge;
    Button btnStartChat;
    ParseGeoPoint girlLocation;
    ImageView photo1;
    ImageView photo2;
    ImageView photo3;
    ImageView photo4;
    FindCallback<ParseUser> findCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_girl_profile);
        init();
        // getInfo has to run after init, because it hands over findCallback, which init creates.
        getInfo();
        Log.i("ActivityName", "GirlProfileActivity");

    }

    protected void init() {
        // The launching intent must carry a "name" extra. That value is both the username the
        // query matches and the marker title.
        girlName=getIntent().getExtras().getString("name");
        tvAge = (TextView) findViewById(R.id.tvAge);
        btnStartChat = (Button) findViewById(R.id.btnStartChat);
        photo1 = (ImageView) findViewById(R.id.photoView1);
        photo2 = (ImageView) findViewById(R.id.photoView2);
        photo3 = (ImageView) findViewById(R.id.photoView3);
        photo4 = (ImageView) findViewById(R.id.photoView4);
        // The map fragment comes from the layout under girlPosMap; it is looked up here, not
        // created.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.girlPosMap);

        btnStartChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b=new Bundle();
                b.putString("buddy", girlName);
                Intent i=new Intent(GirlProfileActivity.this, MessagesActivity.class);
                i.putExtras(b);
                startActivity(i);
            }
        });

        tvUsername = (TextView) findViewById(R.id.txtGirlName);
        findCallback = new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> users, ParseException e) {
                // A failed query shows its error and leaves the views as they are.
                if (e != null) {
                    Toast.makeText(getApplicationContext(), "" + e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // The username is matched exactly, so normally zero or one user comes back. With
                // none, the views keep their layout content. With several, each pass overwrites
                // the last one's values and starts its own map request and downloads.
                for (ParseUser pu : users) {
                    tvUsername.setText("" + pu.getUsername());
                    tvUsername.setText("" + StringUtils.CapitalizeString(tvUsername.getText().toString().trim()));
                    // getInt gives 0 when the user has no "age" value, so a missing age shows as
                    // "0".
                    tvAge.setText("" + pu.getInt("age"));
                    // girlLocation has to be set before the map request, because the ready
                    // callback reads it. A user without a "Location" leaves it null, and then no
                    // marker is added.
                    girlLocation = pu.getParseGeoPoint("Location");
                    ParseFile p1 = pu.getParseFile("picture1");
                    ParseFile p2 = pu.getParseFile("picture2");
                    ParseFile p3 = pu.getParseFile("picture3");
                    ParseFile p4 = pu.getParseFile("picture4");
                    // onMapReadyCallback is assigned further down in init, but this code runs only
                    // when the query returns, and by then init has finished and the field is set.
                    mapFragment.getMapAsync(onMapReadyCallback);

                    // A missing picture key leaves the matching ImageView as it is in the layout.
                    if(p1!=null)
                        getBitmapFromParseFile(p1, photo1);

                    if(p2!=null)
                        getBitmapFromParseFile(p2, photo2);

                    if(p3!=null)
                        getBitmapFromParseFile(p3, photo3);

                    if(p4!=null)
                        getBitmapFromParseFile(p4, photo4);
                }
            }
        };

        onMapReadyCallback = new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMapInstance) {
                // animateMap reads this field, so it works only after this callback has run.
                googleMap = googleMapInstance;
                if (girlLocation != null) {
                    girlMarker = googleMap.addMarker(new MarkerOptions()
                            .position(
                                    new LatLng(girlLocation.getLatitude(), girlLocation
                                            .getLongitude()))
                            .title(girlName)
                            .icon(UsersMapActivity.icon(R.drawable.girl_marker)));
                    tvUsername.setText(""+girlMarker.getTitle());

                    tvUsername.setText("" + StringUtils.CapitalizeString(tvUsername.getText().toString().trim()));
                    // The Location just carries the marker's coordinates into animateMap, which
                    // only uses latitude and longitude.
                    Location l = new Location("");
                    l.setLatitude(girlMarker.getPosition().latitude);
                    l.setLongitude(girlMarker.getPosition().longitude);
                    animateMap(l);

                }
            }
        };
    }

    protected void getInfo() {
        ParseQuery<ParseUser> query = ParseUser.getQuery().whereEqualTo("username", girlName);
        query.findInBackground(findCallback);
    }

    protected void animateMap(Location location) {
        // Zoom 15.5 with bearing 0 gives a close, north-up view centred on the point.
        CameraPosition pos = new CameraPosition.Builder().target(
                new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(15.5f).bearing(0).build();

        // animateCamera moves the view smoothly from its current position instead of jumping.
        googleMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(pos));

    }

    protected void getBitmapFromParseFile(ParseFile parseFile, final ImageView photo) {
        // getDataInBackground downloads off the UI thread and calls back on it. If it fails, the
        // stack trace is printed and the image view stays empty.
        parseFile.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, ParseException e) {
                if (e == null)
                    photo.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                else
                    e.printStackTrace();
            }
        });
    }

}
