package eu.dalmeto.findmygirl;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import eu.dalmeto.utils.ShowProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/** The class that handles the profile editing for Girls **/
public class GirlProfileEditActivity extends FragmentActivity {

	Button	 btnSaveEdits;
	Button	 btnChangePasswordActivity;

	// Button
	Button	 btnShowMyLocation;
	Button	 btnSetMyLocation;
	protected boolean isSeller = false;
	View			  dialogView;

	// the map
	GoogleMap	map;
	SharedPreferences store;
	SaveCallback	 saveCallback;
	Dialog			 dialog;
	// the progress dialog
	ShowProgressDialog	   dlg;
	ParseQuery<ParseObject> query;
	ArrayList<Uri> receivedPaths;

	Context			 context;
	// constants
	public static final int	  SHOWMAP  = 1;
	SharedPreferences.Editor storeEditor;
	// texts
	EditText				 tvUsername;
	EditText				 tvLatitude;
	EditText				 tvLongitude;

	EditText etEmail;

	EditText etAge;
	CompoundButton.OnCheckedChangeListener	  checkListener;

	private double					 myLatitude;

	private double					 myLongitude;

	double							 latitude;
	double							 longitude;
	// The current user data
	protected ParseUser			 user;

	// Locations
	protected ParseGeoPoint		 location;
	// Photo views
	ImageView	 photoView1;
	ImageView	 photoView2;
	ImageView	 photoView3;

	ImageView	 photoView4;
	View.OnClickListener	  onPhoto1ClickListener;
	View.OnClickListener	  onPhoto2ClickListener;
	View.OnClickListener	  onPhoto3ClickListener;
	View.OnClickListener	  onPhoto4ClickListener;

	View.OnClickListener onPasswordChangeClickListener;
	// Google maps
	SupportMapFragment	  mapFragment;
	// Constants
	public static final int SELECT_IMAGE_IMG1 = 2;
	public static final int SELECT_IMAGE_IMG2 = 3;
	public static final int SELECT_IMAGE_IMG3 = 4;
	public static final int SELECT_IMAGE_IMG4 = 5;
	public static final int SET_LOCATION = 6;
	// The onclick listener
	View.OnClickListener onCheckBoxClickListener;

	/**
	 * init() must run first because setProfileData() reads the views and the user it fills in, and
	 * hideKeyboard() needs etEmail to be found already.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		Log.i("ActivityName", "ProfileActivity");
		// The init function
		init();
		// Fill the fields
		setProfileData();
		// Hide the keyboard
		hideKeyboard();
	}

	/**
	 * Hides the soft keyboard by way of etEmail's window, so this only works once etEmail is set.
	 */
	protected void									hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
			Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
	}

	/**
	 * Looks up views, reads the current Parse user and wires all listeners. The map fragment is
	 * looked up but no map is loaded here.
	 */
	protected void init() {
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				  .findFragmentById(R.id.mapFrag1_);
		// One entry per photo view, photoView1 first; null until a picture is picked for it.
		receivedPaths = new ArrayList<Uri>(Collections.nCopies(4, null));

		// The buttons
		btnShowMyLocation = (Button) findViewById(R.id.btnShowMyLoc_);
		btnSetMyLocation = (Button) findViewById(R.id.btnMyLocation);
		btnChangePasswordActivity = (Button) findViewById(R.id.btnGirlChangePassword);
		etAge = (EditText) findViewById(R.id.etAge);
		// The photoViews
		photoView1 = (ImageView) findViewById(R.id.photoView1);
		photoView2 = (ImageView) findViewById(R.id.photoView2);
		photoView3 = (ImageView) findViewById(R.id.photoView3);
		photoView4 = (ImageView) findViewById(R.id.photoView4);
		// The textViews
		tvUsername = (EditText) findViewById(R.id.txtProfileName);
		tvLatitude = (EditText) findViewById(R.id.txtLatitude);
		tvLongitude = (EditText) findViewById(R.id.txtLongitude);
		// The editTexts
		etEmail = (EditText) findViewById(R.id.etProfileEmail);
		// The saveEdits button
		btnSaveEdits = (Button) findViewById(R.id.btnSaveEdits);
		// The context and the shared preferences
		context = this;
		// The same "preferences" file is used by LoginActivity and Logout, so keys written there
		// are visible here.
		store = context.getSharedPreferences("preferences",
			Context.MODE_PRIVATE);
		storeEditor = store.edit();
		// initialize the progressdialog
		dlg = new ShowProgressDialog();
		// The current user data
		user = ParseUser.getCurrentUser();
		// The location of the user
		location = user.getParseGeoPoint("Location");
		// Check if he is a seller or not
		isSeller = user.getBoolean("seller");
		// onPhotoCLickListeners
		onPhoto1ClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				startPhotoSelector(SELECT_IMAGE_IMG1);
			}
		};
		onPhoto2ClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				startPhotoSelector(SELECT_IMAGE_IMG2);
			}
		};
		onPhoto3ClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				startPhotoSelector(SELECT_IMAGE_IMG3);
			}
		};
		onPhoto4ClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				startPhotoSelector(SELECT_IMAGE_IMG4);
			}
		};
		onPasswordChangeClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				try {
					startActivity(new Intent(GirlProfileEditActivity.this,
						ChangePasswordActivity.class));

				} catch (Exception err) {
					Toast.makeText(GirlProfileEditActivity.this,
										"Error:" + err.toString(), Toast.LENGTH_LONG)
					   .show();
				}
			}
		};
		btnChangePasswordActivity
		.setOnClickListener(onPasswordChangeClickListener);
		photoView1.setOnClickListener(onPhoto1ClickListener);
		photoView2.setOnClickListener(onPhoto2ClickListener);
		photoView3.setOnClickListener(onPhoto3ClickListener);
		photoView4.setOnClickListener(onPhoto4ClickListener);

		if (location != null) {
			myLatitude = location.getLatitude();
			myLongitude = location.getLongitude();
		}

		// onSaveEditsClick
		btnSaveEdits.setOnClickListener(new View.OnClickListener() {
			// The password is passed as null so it stays unchanged, and the seller flag is always
			// written as true.
			@Override public void onClick(View v) {
				// The email
				String email = "" + etEmail.getText().toString();

				// Latitude and longitude
				try {
					// If either field is blank or not a number, both coordinates are NaN and the
					// stored location is kept.
					latitude = Double.parseDouble(
									("" + tvLatitude.getText().toString()).trim());
					longitude = Double.parseDouble(
									("" + tvLongitude.getText().toString()).trim());
				} catch (NumberFormatException err) {
					latitude = Double.NaN;
					longitude = Double.NaN;
				}
				// A blank or malformed age keeps the stored one.
				int age = user.getInt("age");
				try {
					age = Integer.parseInt(etAge.getText().toString().trim());
				} catch (NumberFormatException err) {
				}

				// THe indicator
				dlg.showProgressIndicator(context, "Please,wait...",
										  "Saving your edits", false);
				// Save the user and see if the operation has been successful or
				// not
				editProfile(email, null, true, latitude, longitude, receivedPaths, age);
			}
		});
		// The saveCallback
		saveCallback = new SaveCallback() {
			// The progress dialog is dismissed on success and on failure alike.
			@Override public void done(ParseException e) {
				// No exception means the save succeeded
				if (e == null) {
					Toast.makeText(context,
										"Profile saved successfully",
										Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context,
										"" + e.getMessage(),
										Toast.LENGTH_LONG).show();
				}

				// dismiss the dialog
				if (dlg != null)
					dlg.dismissProgressIndicator();
			}
		};

		/* ============================================== */
		// OnClicklistener for setMyLocation
		btnSetMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivityForResult(
					new Intent(GirlProfileEditActivity.this,
									   SetLocationActivity.class),
					SET_LOCATION);
			}
		});
		// onclicklistener for showing location
		btnShowMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showMap();
			}
		});
	}

	// It fills the fields

	protected void setProfileData() {
		// Photos are fetched in the background and each is shown when it arrives.
		Toast.makeText(context, "Loading data...", Toast.LENGTH_SHORT).show();

		try {
			tvUsername.setText("" + user.getUsername());
			etAge.setText("" + user.getInt("age"));
			if (location != null) {
				tvLatitude.setText("" + location.getLatitude());
				tvLongitude.setText("" + location.getLongitude());
			}

			// A user with no email gets an empty field.
			etEmail.setText(user.getEmail());
			// The photos
			ParseFile file1 = user.getParseFile("picture1");
			ParseFile file2 = user.getParseFile("picture2");
			ParseFile file3 = user.getParseFile("picture3");
			ParseFile file4 = user.getParseFile("picture4");
			// load the photos
			// Chek if the photos are available

			if (file1 != null) {
				getBitmapFromParseFile(file1, photoView1);
			}

			if (file2 != null) {
				getBitmapFromParseFile(file2, photoView2);
			}

			if (file3 != null) {
				getBitmapFromParseFile(file3, photoView3);
			}

			if (file4 != null) {
				getBitmapFromParseFile(file4, photoView4);
			}
		} catch (OutOfMemoryError err) {
			Toast.makeText(getApplicationContext(),
								"Insufficient memory",
								Toast.LENGTH_SHORT).show();
		}
	}

	// Saves the edited info

	protected void					 editProfile(String email, String password,
							boolean isSeller,
							double latitude,
							double longitude,
							ArrayList<Uri> uris,
							int age) {
		// The email
		if (email.length() > 0)
			user.setEmail(email);

		// The password
		if (password != null)
			user.setPassword(password);
		// Save if user is seller or not
		user.put("seller", isSeller);
		// Save latitude and longitude
		ParseGeoPoint newLocation = new ParseGeoPoint();
		// NaN coordinates, from blank or malformed fields, keep the stored location.
		newLocation.setLatitude(latitude);
		newLocation.setLongitude(longitude);
		if (!Double.isNaN(latitude))
			user.put("Location", newLocation);
		user.put("age", age);

		// Add the photos
		for (int i = 0; i < uris.size(); i++) {
			// Entry i is the last picture picked for photoView(i + 1), stored as picture(i + 1);
			// views with no pick keep their photo. A failing image shows a toast and the loop goes
			// on with the next one.
			try {
				Uri uri = uris.get(i);
				if (uri == null)
					continue;
				Bitmap bmp = getSelectedPicture(uri);
				// convert the picture
				ParseFile file = getParseFileFromBitmap(bmp);
				// The file upload and the user save both run in the background, and each slot
				// triggers its own save before the final save with the callback.
				file.saveInBackground();
				// Put the file
				user.put("picture" + (i + 1), file);
				// save the profile
				user.saveInBackground();

			} catch (Exception err) {
				Toast.makeText(getApplicationContext(),
									"" + err.toString(), Toast.LENGTH_LONG).show();
			}
		}

		// Update user
		user.saveInBackground(saveCallback);
	}

	protected void showMap() {
		try {
			/* ------------------------------- */
			// Pass latitude and longitude to MapActivity by using bundle
			Bundle locBundle = new Bundle();
			// If either field does not parse, the toast shows the error and the map is not opened.
			locBundle.putDouble("mylat",
								Double.parseDouble(tvLatitude.getText().toString().trim()));
			locBundle.putDouble("mylong",
								Double.parseDouble(tvLongitude.getText().toString().trim()));
			// Pass the data to new intent object
			Intent intent = new Intent(GirlProfileEditActivity.this,
							GoogleMapActivity.class);
			// Put the bundle in new Intent
			intent.putExtras(locBundle);
			startActivity(intent);
			/* ------------------------------------- */
		} catch (Exception exc) {
			Toast.makeText(getApplicationContext(),
								"" + exc.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/* ================================== */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled picker or location screen leaves the fields
		// and the photos as they were.
		super.onActivityResult(requestCode, resultCode, data);

		/* -------------------------------------- */
		// The resultCode is ok
		if (resultCode == RESULT_OK) {
			// GoogleMapActivity result
			if (requestCode == SHOWMAP) {
				// The result is expected as a two-element array: latitude at index 0, longitude at
				// index 1.
				double latLng[] = data.getDoubleArrayExtra("myLatLng");
				// Put the update
				tvLatitude.setText("" + latLng[0]);
				tvLongitude.setText("" + latLng[1]);
			} else if (requestCode == SELECT_IMAGE_IMG1) {
				// The uri of the picture is complete
				Uri uri = data.getData();
				// A later pick for the same view replaces the earlier one.
				receivedPaths.set(0, uri);
				// Obtain bmp
				Bitmap bmp = getSelectedPicture(uri);
				// Now I set it to the photoView
				photoView1.setImageBitmap(bmp);

			} else if (requestCode == SELECT_IMAGE_IMG2) {
				Uri uri = data.getData();
				receivedPaths.set(1, uri);
				Bitmap bmp = getSelectedPicture(uri);
				photoView2.setImageBitmap(bmp);

			} else if (requestCode == SELECT_IMAGE_IMG3) {
				// The uri of the picture is complete
				Uri uri = data.getData();
				receivedPaths.set(2, uri);
				// Obtain bmp
				Bitmap bmp = getSelectedPicture(uri);
				// Now I set it to the photoView
				photoView3.setImageBitmap(bmp);
			} else if (requestCode == SELECT_IMAGE_IMG4) {
				Uri uri = data.getData();
				receivedPaths.set(3, uri);
				Bitmap bmp = getSelectedPicture(uri);
				photoView4.setImageBitmap(bmp);
			} else if (requestCode == SET_LOCATION
					   && resultCode == RESULT_OK) {
				// If an extra is missing, the field shows 0.0.
				tvLatitude.setText("" + data.getDoubleExtra("latitude", 0.0));
				tvLongitude.setText("" + data.getDoubleExtra("longitude", 0.0));
			}
			/* -------------------------------------------------------- */

		}
	}

	/* ============================= */
	// Get the selected picture
	protected Bitmap getSelectedPicture(Uri uri) {
		// Turns the content Uri into a file path through the DATA column, then decodes the whole
		// image at full size. decodeFile returns null if the file cannot be decoded, and so does
		// this if the Uri cannot be opened.
		String[] filePathCol = {MediaStore.Images.Media.DATA};
		// The cursor
		Cursor cursor = getContentResolver().query(uri, filePathCol, null,
										null, null);
		cursor.moveToFirst();
		/* ================================== */
		int colIndex = cursor.getColumnIndex(filePathCol[0]);
		// Document and cloud providers have no file path; their image is read through the Uri.
		String filePath = colIndex < 0 ? null : cursor.getString(colIndex);
		cursor.close();
		if (filePath == null)
			try (InputStream stream = getContentResolver().openInputStream(uri)) {
				return BitmapFactory.decodeStream(stream);
			} catch (IOException err) {
				return null;
			}
		return BitmapFactory.decodeFile(filePath);

	}

	/* ===================== */
	public void startPhotoSelector(int id) {
		// id is the request code, and onActivityResult uses it to pick the target photo view.
		Intent intent = new Intent();
		// Give it the type of files to pick
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// Begin the choosing activity
		startActivityForResult(Intent.createChooser(intent, "Select image"),
							id);

	}

	// Converts a bitmap to a parseFile

	public ParseFile						getParseFileFromBitmap(Bitmap bmp) {
		// JPEG at quality 100, so the upload is as large as the encoder gives at full quality.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// write the bitmap into the stream
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return new ParseFile(stream.toByteArray());
	}

	// THis gets the bitmap from the parseFile

	protected void getBitmapFromParseFile(ParseFile file, final ImageView photoView) {
		// getDataInBackground fetches the bytes off the UI thread and calls back on it. On a
		// ParseException the view stays empty.
		file.getDataInBackground(new GetDataCallback() {
			@Override public void done(byte bytes[], ParseException err) {
				if (err == null)
					photoView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
				else
					err.printStackTrace();
			}
		});
	}

	protected void animateMap(Location loc) {

		// Zoom 15.5 and bearing 0 keep north up at street level.
		CameraPosition position = new CameraPosition.Builder()
				.target(new LatLng(loc.getLatitude(), loc.getLongitude()))
				.zoom(15.5f).bearing(0.0f).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
	}

}
