/*
 * Covers the seller map, the profile screens and the location pickers against the live server. Two
 * classes shape what the device returns: a Geocoder shadow that resolves only "Bratislava", and a
 * ContentProvider that serves picked images either as a MediaStore file path or only as a stream.
 * seller() makes sellers with an age and a Location point. openMap logs a user in, binds
 * ParseService and waits for the map, its service and its seller list. markerOf finds a seller's
 * single marker. Assertions read users refetched from the server and intents caught by
 * Robolectric's activity shadows.
 */
package eu.dalmeto.findmygirl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.google.android.gms.maps.MapMarkers;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The map, the profiles and the location screens. */
@Config(shadows = MapTest.KnownPlaces.class)
public class MapTest extends AppTestCase {

    /** The device's geocoder, which knows one place. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address bratislava = new Address(Locale.ROOT);
            bratislava.setLatitude(48.1486);
            bratislava.setLongitude(17.1077);
            return name.equals("Bratislava") ? Collections.singletonList(bratislava) : Collections.<Address>emptyList();
        }
    }

    /** The gallery: a picked image's content Uri names its file in MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns one row holding the Uri's path. Under the "gallery" authority the path sits in
         * the DATA column, so the screen can open the image file by path.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // A documents provider has no file path, only its stream.
            MatrixCursor cursor = new MatrixCursor(new String[] {uri.getAuthority().equals("gallery") ? MediaStore.Images.Media.DATA : "_display_name"});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }
        public String getType(Uri uri) { return "image/png"; }
        /**
         * Only query and getType are used by the screens; the write methods do nothing.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * signUp leaves the seller logged in, so save() stores age 23 and her Location on that same
     * current user; the base class deletes her after the test.
     */
    static ParseUser seller(String name, double latitude, double longitude) throws Exception {
        ParseUser user = signUp(name, true);
        user.put("age", 23);
        user.put("Location", new ParseGeoPoint(latitude, longitude));
        user.save();
        return user;
    }

    static UsersMapActivity openMap(String name) throws Exception {
        // Each signUp left its own user current, so the map's owner is logged in explicitly here.
        ParseUser.logIn(name, PASSWORD);
        bindParseService();
        final UsersMapActivity map = Robolectric.buildActivity(UsersMapActivity.class).setup().get();
        // The map, the service connection and the seller query all finish asynchronously. The wait
        // needs a non-empty seller list, so at least one other seller must exist, and each map
        // test creates one.
        waitFor(() -> map.googleMap != null && map.toService != null && !map.girls.isEmpty());
        return map;
    }

    /**
     * Returns the marker titled with the name, or null. A second match fails the test, so each
     * seller appears at most once.
     */
    static Marker markerOf(String name, List<Marker> markers) {
        Marker found = null;
        for (Marker marker : markers)
            if (marker.getTitle().equals(name)) {
                assertNull("one marker each", found);
                found = marker;
            }
        return found;
    }

    @Test
    public void mapShowsEveryOtherSellerAndOpensHerProfile() throws Exception {
        String anna = unique("anna"), bea = unique("bea"), carl = unique("carl");
        seller(anna, 48.1, 17.1);
        seller(bea, 48.2, 17.2);
        // carl is a customer with a Location; signUp left him current, so the save below stores
        // it, and the map must still skip him.
        signUp(carl, false).put("Location", new ParseGeoPoint(48.3, 17.3));
        ParseUser.getCurrentUser().save();

        UsersMapActivity map = openMap(anna);
        Marker marker = markerOf(bea, map.markersList);
        assertEquals(48.2, marker.getPosition().latitude, 1e-9);
        // The viewer's own marker is left off her map as well.
        assertNull(markerOf(anna, map.markersList));
        assertNull(markerOf(carl, map.markersList));

        Location fix = new Location("gps");
        fix.setLatitude(48.5);
        fix.setLongitude(17.5);
        // Calling the listener directly, as a GPS fix would, must move the camera onto the fix at
        // 48.5.
        map.onMyLocationChangeListener.onMyLocationChange(fix);
        assertEquals(48.5, map.googleMap.getCameraPosition().target.latitude, 1e-9);

        // Clicking a marker opens the profile of the seller named by the marker's title.
        map.onMarkerClickListener.onMarkerClick(marker);
        assertEquals(bea, waitForStarted(map, GirlProfileActivity.class).getStringExtra("name"));
    }

    @Test
    public void drawerOffersCreditToSellersAndTheirOwnProfileScreen() throws Exception {
        String anna = unique("anna"), carl = unique("carl");
        signUp(carl, false);
        seller(unique("bea"), 48.2, 17.2); // the other seller on anna's map, which openMap waits for
        // anna is signed up last, so she is the current user whose credit of 25 is saved.
        seller(anna, 48.1, 17.1).put("credit", 25);
        ParseUser.getCurrentUser().save();

        UsersMapActivity map = openMap(anna);
        assertEquals(View.VISIBLE, map.drawerCredit.getVisibility());
        map.drawerCredit.performClick();
        Intent credit = waitForStarted(map, MyBalanceActivity.class);
        // The caught intent is started as a real MyBalanceActivity, which fetches anna from the
        // server and shows 25 as text.
        final MyBalanceActivity balance = Robolectric.buildActivity(MyBalanceActivity.class, credit).setup().get();
        waitFor(() -> "25".equals(balance.tvCredit.getText().toString()));
        map.drawerProfile.performClick();
        waitForStarted(map, GirlProfileEditActivity.class);

        // A second map as carl: for a customer the credit entry is INVISIBLE, and the profile
        // entry opens the customer edit screen.
        UsersMapActivity customerMap = openMap(carl);
        assertEquals(View.INVISIBLE, customerMap.drawerCredit.getVisibility());
        customerMap.drawerProfile.performClick();
        waitForStarted(customerMap, CustomerProfileEditActivity.class);
    }

    @Test
    public void profileShowsTheSellerHerPhotosAndStartsAChat() throws Exception {
        String anna = unique("anna");
        ParseUser user = seller(anna, 48.1, 17.1);
        // A small file saved only as picture3, so photo1 must stay without a drawable.
        ParseFile photo = new ParseFile("photo.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        photo.save();
        user.put("picture3", photo);
        user.save();

        Intent open = new Intent(app(), GirlProfileActivity.class).putExtra("name", anna);
        final GirlProfileActivity profile = Robolectric.buildActivity(GirlProfileActivity.class, open).setup().get();
        // The seller's marker and the third photo load separately, so the test waits for both.
        waitFor(() -> profile.girlMarker != null && profile.photo3.getDrawable() != null);
        // The name is shown with its first letter upper-cased. A unique name has no spaces, so
        // only that letter changes.
        assertEquals(Character.toUpperCase(anna.charAt(0)) + anna.substring(1), profile.tvUsername.getText().toString());
        assertEquals("23", profile.tvAge.getText().toString());
        assertNull(profile.photo1.getDrawable());
        assertEquals(17.1, profile.girlMarker.getPosition().longitude, 1e-9);

        profile.btnStartChat.performClick();
        assertEquals(anna, waitForStarted(profile, MessagesActivity.class).getStringExtra("buddy"));
    }

    @Test
    public void sellerEditsHerProfileLocationAndPhotos() throws Exception {
        String anna = unique("anna");
        seller(anna, 48.1, 17.1);
        GirlProfileEditActivity edit = Robolectric.buildActivity(GirlProfileEditActivity.class).setup().get();
        // The edit screen fills its fields from the current user, and the latitude appears as the
        // double's text, "48.1".
        assertEquals(anna, edit.tvUsername.getText().toString());
        assertEquals("23", edit.etAge.getText().toString());
        assertEquals(anna + "@example.com", edit.etEmail.getText().toString());
        assertEquals("48.1", edit.tvLatitude.getText().toString());

        edit.btnSetMyLocation.performClick();
        // SetLocationActivity is started for a result. Its reply is fed back with receiveResult,
        // and the latitude field must show 49.5.
        Intent set = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(SetLocationActivity.class.getName(), set.getComponent().getClassName());
        shadowOf(edit).receiveResult(set, Activity.RESULT_OK, new Intent().putExtra("latitude", 49.5).putExtra("longitude", 18.5));
        assertEquals("49.5", edit.tvLatitude.getText().toString());

        edit.btnShowMyLocation.performClick();
        // The map screen receives the edited point, 18.5, as the mylong extra, not the stored
        // 17.1.
        Intent show = waitForStarted(edit, GoogleMapActivity.class);
        assertEquals(18.5, show.getDoubleExtra("mylong", 0), 1e-9);
        edit.btnChangePasswordActivity.performClick();
        waitForStarted(edit, ChangePasswordActivity.class);

        // Under the "gallery" authority the picked Uri's path is the temp file's path, and the
        // screen reads it back from the DATA column.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        File image = File.createTempFile("pick", ".png");
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // The same slot is picked twice in a row, and it must still end up holding an image.
        for (int pick = 0; pick < 2; pick++) {
            edit.photoView3.performClick();
            Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
            shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + image.getPath())));
        }
        assertNotNull(edit.photoView3.getDrawable());
        // Under the "documents" authority the cursor has no DATA column, so the image must come
        // from the input stream registered for that Uri.
        Robolectric.setupContentProvider(Gallery.class, "documents");
        Uri document = Uri.parse("content://documents/4");
        shadowOf(edit.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(Files.readAllBytes(image.toPath())));
        edit.photoView4.performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
        assertNotNull(edit.photoView4.getDrawable());
        edit.etEmail.setText("new" + anna + "@example.com");
        edit.etAge.setText("25");
        // Only slots 3 and 4 got images, so pictures 1 and 2 must stay unset on the server, while
        // the two picked images become uploaded files with URLs.
        edit.btnSaveEdits.performClick();
        waitForToast("Profile saved successfully");

        ParseUser saved = ParseUser.getCurrentUser().fetch();
        assertEquals("new" + anna + "@example.com", saved.getEmail());
        assertEquals(25, saved.getInt("age"));
        assertEquals(18.5, saved.getParseGeoPoint("Location").getLongitude(), 1e-9);
        // Saving the edits must keep the seller flag.
        assertTrue(saved.getBoolean("seller"));
        assertNull(saved.get("picture1"));
        assertNull(saved.get("picture2"));
        assertNotNull(saved.getParseFile("picture3").getUrl());
        assertNotNull(saved.getParseFile("picture4").getUrl());
    }

    @Test
    public void blankAgeAndCoordinatesKeepTheStoredOnes() throws Exception {
        seller(unique("anna"), 48.1, 17.1);
        GirlProfileEditActivity edit = Robolectric.buildActivity(GirlProfileEditActivity.class).setup().get();
        // Blank age and latitude fields must not overwrite the stored 23 and 48.1.
        edit.etAge.setText("");
        edit.tvLatitude.setText("");
        edit.btnSaveEdits.performClick();
        waitForToast("Profile saved successfully");
        ParseUser saved = ParseUser.getCurrentUser().fetch();
        assertEquals(23, saved.getInt("age"));
        assertEquals(48.1, saved.getParseGeoPoint("Location").getLatitude(), 1e-9);
    }

    @Test
    public void profileShowsTheErrorOfAFailedQuery() throws Exception {
        signUp(unique("cust"), false);
        // With the session gone, the profile query fails and the server's error reaches a toast.
        revokeSession();
        Intent open = new Intent(app(), GirlProfileActivity.class).putExtra("name", unique("anna"));
        Robolectric.buildActivity(GirlProfileActivity.class, open).setup();
        waitForToast("Invalid session token");
    }

    @Test
    public void setLocationFindsAddressesTakesClicksAndReturnsThePoint() throws Exception {
        final SetLocationActivity set = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
        waitFor(() -> set.map != null);
        // Saving before any point is chosen shows a toast and keeps the screen open.
        set.btnSaveLocation.performClick();
        assertEquals("Please, choose a location first", ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        set.etSearch.setText("Nowhere");
        // A name the geocoder does not know shows "Location not found" and places no marker.
        set.btnSearchCity.performClick();
        assertEquals("Location not found", ShadowToast.getTextOfLatestToast());
        assertNull(set.myLocMarker);

        set.etSearch.setText("Bratislava");
        // Bratislava's coordinates from the shadow fill the fields, place the marker and centre
        // the camera.
        set.btnSearchCity.performClick();
        assertEquals("48.1486", set.etLat.getText().toString());
        assertEquals(17.1077, set.myLocMarker.getPosition().longitude, 1e-9);
        assertEquals(48.1486, set.map.getCameraPosition().target.latitude, 1e-9);

        // A map click replaces the searched point: the fields take 47.5 and 19.0, and the map
        // still holds exactly one marker.
        set.onMapClickListener.onMapClick(new LatLng(47.5, 19.0));
        assertEquals("19.0", set.etLong.getText().toString());
        assertEquals(1, MapMarkers.of(set.map).size());
        // Saving returns RESULT_OK with the point in the latitude and longitude extras, and
        // finishes the screen.
        set.btnSaveLocation.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals(47.5, shadowOf(set).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertTrue(set.isFinishing());
    }

    @Test
    public void googleMapMarksTheGivenPoint() throws Exception {
        // The point arrives as the mylat and mylong extras; the map must mark it and centre the
        // camera on it.
        Intent show = new Intent(app(), GoogleMapActivity.class).putExtra("mylat", 48.7).putExtra("mylong", 21.2);
        final GoogleMapActivity activity = Robolectric.buildActivity(GoogleMapActivity.class, show).setup().get();
        waitFor(() -> activity.googleMap != null);
        Marker marker = MapMarkers.of(activity.googleMap).get(0);
        assertEquals(48.7, marker.getPosition().latitude, 1e-9);
        assertEquals(21.2, marker.getPosition().longitude, 1e-9);
        assertEquals(21.2, activity.googleMap.getCameraPosition().target.longitude, 1e-9);
    }
}
