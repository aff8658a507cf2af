/*
 * Shows a Google map with a marker for each other user whose "seller" field is true, and keeps
 * this activity attached to ParseService as a Messenger client. onCreate sets up listeners, then
 * starts the Parse query and the map load, which may finish in either order; the query callback
 * and onMapReady both feed users into girls and placeGirlMarker. Tapping a marker opens
 * GirlProfileActivity with the marker's name and position. Drawer buttons unregister and unbind
 * before leaving, and onResume binds again on return. Logout sends STOP_WORK, and IncomingHandler
 * finishes it when MSG_SERVICE_STOPPED comes back.
 */
package eu.dalmeto.findmygirl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import eu.dalmeto.utils.ShowProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Map screen that shows other users whose "seller" flag is true as markers, and talks to
 * ParseService through Messengers: it registers as a client, unregisters, asks for logout with
 * STOP_WORK, and gets MSG_SERVICE_STOPPED back when that is done.
 */
public class UsersMapActivity extends FragmentActivity {
	SupportMapFragment usersMapFragment;
	GoogleMap googleMap;
	OnMapReadyCallback onMapReadyCallback;
	Location myLocation;
	GoogleMap.OnMyLocationButtonClickListener onMyLocButtonClickListener;
	/**
	 * Holds every seller user the query returned, with or without a marker, so onMapReady can
	 * place markers that could not be placed earlier.
	 */
	ArrayList<ParseUser> girls;
	FindCallback<ParseUser> findCallback;
	GoogleMap.OnMyLocationChangeListener onMyLocationChangeListener;
	Context context;
	/**
	 * Collects each marker added by placeGirlMarker.
	 */
	ArrayList<Marker> markersList;
	GoogleMap.OnMarkerClickListener onMarkerClickListener;
	
	Button drawerChat;
	Button drawerCredit;
	Button drawerLogout;
	Button drawerProfile;
	Intent serviceIntent;
	/**
	 * In-memory flag for whether this activity holds a binding; it is separate from the "bound"
	 * preference written by isBound(boolean).
	 */
	boolean isBound = false;
	
	Messenger toService;
	ShowProgressDialog dlg;
	/**
	 * Passed as replyTo in each message to the service. Its IncomingHandler is built with no
	 * Looper argument, so it handles replies on the thread that constructs the activity.
	 */
	final Messenger fromService = new Messenger(new IncomingHandler());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users_map);
		dlg=new ShowProgressDialog();
		// One try covers all setup, so a throw in any step skips the later ones, including
		// starting and binding the service, and the exception is only logged.
		try{
			init();
	    	findGirls();
	    	initDrawerControls();
	    	serviceIntent = new Intent(this, ParseService.class);
	    	// Starting the service before binding keeps it alive after unbindService, until
	    	// stopService is called in IncomingHandler.
	    	startService(serviceIntent);
			bindService(serviceIntent, mConnection,
					Context.BIND_AUTO_CREATE);
			// Set without checking bindService's result, unlike onResume, which stores that
			// result.
			isBound =true;
		}
		catch(Exception e)
		{ 
			Log.e("Error_usersMap",e.toString());
		}
	}
	
	protected void init()
	{
		onMyLocButtonClickListener =new GoogleMap.OnMyLocationButtonClickListener()
		{
			@Override
			public boolean onMyLocationButtonClick() {
				// Returning false keeps the map's default behaviour of moving the camera to the
				// user's location.
				return false;
			}
			
		};
		
		usersMapFragment=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.usersMapFragment);
		girls=new ArrayList<ParseUser>();
		context=this;
		markersList=new ArrayList<Marker>();
		
		onMarkerClickListener=new GoogleMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker marker) {
				Bundle extras = new Bundle();
				extras.putString("name", marker.getTitle());
				extras.putDouble("latitude", marker.getPosition().latitude);
				extras.putDouble("longitude",marker.getPosition().longitude);
				Intent girlProfileIntent = new Intent(UsersMapActivity.this,GirlProfileActivity.class);
				girlProfileIntent.putExtras(extras);
				startActivity(girlProfileIntent);					
				// Returning false also lets the map run its default marker behaviour after the
				// profile screen is started.
				return false;
			}
		};
		
		onMyLocationChangeListener=new GoogleMap.OnMyLocationChangeListener()
		{
			@Override
			public void onMyLocationChange(Location location) {
				animateMap(location);
				// center on the user only once
				googleMap.setOnMyLocationChangeListener(null);
			}
		};
		
		findCallback=new FindCallback<ParseUser>()
		{
			@Override
			public void done(List<ParseUser> users, ParseException error) {
				if (error == null) {					
					for (ParseUser pu : users) {
						// The user is added before the marker attempt. If no marker can be placed
						// (no "Location" point, or googleMap not set yet), the user stays in girls
						// without a marker and the loop goes on; onMapReady places the markers
						// that wait for the map.
						girls.add(pu);						
						try {
							placeGirlMarker(pu.getParseGeoPoint("Location"), pu.getUsername());
						}
						catch(Exception e) { Log.e("placeGirlMarker", "" + e.toString()); }
				    }
				} 
				else
				{
					 Log.e("GirlsList", "Error during search: " + error.getMessage());
				}
				// Runs after both success and error, closing the dialog that findGirls opened.
				if(dlg!=null)dlg.dismissProgressIndicator();
			}
		};
		
		onMapReadyCallback=new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap map) {
				googleMap=map;
				if(null!=googleMap)
				{
					googleMap.setMyLocationEnabled(true);
					googleMap.getUiSettings().setMyLocationButtonEnabled(true);
					googleMap.setOnMyLocationChangeListener(onMyLocationChangeListener);
					googleMap.setOnMarkerClickListener(onMarkerClickListener);
					// Places markers for users the query stored before the map existed. Once
					// googleMap is set, later callbacks place their own markers, so each user gets
					// one marker.
					for (ParseUser pu : girls)
						try {
							placeGirlMarker(pu.getParseGeoPoint("Location"), pu.getUsername());
						}
						catch(Exception e) { Log.e("placeGirlMarker", "" + e.toString()); }
				}
			}
		};
		// onMapReadyCallback runs later, when the map is ready; until then googleMap stays null.
		usersMapFragment.getMapAsync(onMapReadyCallback);
		
	}
	
	protected void placeGirlMarker(ParseGeoPoint girlPosition, String nameGirl)
	{
		// Throws when the point or googleMap is null; both callers catch the exception and log it,
		// so one bad user does not stop the loop.
		LatLng markerloc=new LatLng(girlPosition.getLatitude(),girlPosition.getLongitude());
		Marker marker=googleMap.addMarker(new MarkerOptions().position(markerloc).title(nameGirl).icon(icon(R.drawable.girl_marker)));
		markersList.add(marker);
	}
	
	protected void animateMap(Location loc)
	{
		// A zoom of 15.5 gives a street-level view, and a bearing of 0 keeps north up.
		CameraPosition pos=new CameraPosition.Builder().target(new LatLng(loc.getLatitude(),loc.getLongitude())).zoom(15.5f).bearing(0).build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
	}
	
	protected void findGirls()
	{
		if(dlg!=null)dlg.showProgressIndicator(context, "Please,wait...", "Loading girls list", false);
		// Excludes the current user by username and keeps only users with seller == true, so it
		// needs a logged-in current user.
		ParseQuery<ParseUser> girlsQuery=ParseUser.getQuery().whereNotEqualTo("username", ParseUser.getCurrentUser().getUsername()).whereEqualTo("seller", true);
		girlsQuery.findInBackground(findCallback);	
	}
	
	public static BitmapDescriptor icon(int iconId)
    {
		return BitmapDescriptorFactory.fromResource(iconId);
    }	
	
	public boolean isRunning()
	{
		// Reads the "running" flag from the "serviceData" preferences, giving false if it was
		// never written.
		SharedPreferences prefs = context.getSharedPreferences("serviceData", Context.MODE_PRIVATE);
	    return prefs.getBoolean("running", false);
	}
	
	public void isRunning(boolean running)
	{
		SharedPreferences prefs = context.getSharedPreferences("serviceData", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean("running", running);
	    // commit writes synchronously, so a read made right after sees the new value.
	    editor.commit();
	}
	
	public boolean isBound()
	{
		SharedPreferences prefs = context.getSharedPreferences("serviceData", Context.MODE_PRIVATE);
	    return prefs.getBoolean("bound", false);
	}
	
	public void isBound(boolean bound)
	{
		SharedPreferences prefs = context.getSharedPreferences("serviceData", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean("bound", bound);
	    editor.commit();
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
                // Wraps the service's binder so messages can be sent to its handler.
                toService = new Messenger(service);
                Log.d("MainActivity", "Attached.");

                try {
                        // Register this activity as a client of the service
                        Message msg = Message.obtain(null, ParseService.MSG_REGISTER_CLIENT);
                        // replyTo lets the service send MSG_SERVICE_STOPPED back to IncomingHandler.
                        msg.replyTo = fromService;
                        toService.send(msg);
                } catch (RemoteException e) {

                } 
        }

        public void onServiceDisconnected(ComponentName className) {
                // Android calls this only when the connection is lost unexpectedly; the toService
                // null checks elsewhere then skip sending.
                toService = null;
                Log.d("MainActivity", "Disconnected.");
        }
	};
	
	@Override
	protected void onDestroy() {
		// The activity unregisters first and then unbinds, so the service drops this client before
		// the binding ends.
		super.onDestroy();
        // Unregister this client from the service
        Message msg = Message.obtain(null, ParseService.MSG_UNREGISTER_CLIENT);
        msg.replyTo = fromService;
        try {
                if(toService!=null)toService.send(msg);
        } catch (RemoteException e) {
                e.printStackTrace();
        } 
        try{
        if(isBound)
     	unbindService(mConnection);
     	// Runs whether or not the if matched, because only unbindService is under the if.
     	isBound=false;
        }catch(Exception e)
        {
        	// Closes a logout dialog that may still be showing if unbinding fails.
        	if(dlg!=null)dlg.dismissProgressIndicator();
        	Log.e("UsersMapActivity-onDestroy", "" + e.toString());
        }

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			// Binds again after a drawer button unbound the activity, and stores bindService's
			// result; onServiceConnected then registers the client again.
			if(!isBound)isBound=bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		}
		catch(Exception exception)
		{
			Log.e("FindMyGirl", "onResume"+exception.toString());
		}
		
	}

	class IncomingHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
				switch (msg.what) {
				// The service has handled the logout request
				case ParseService.MSG_SERVICE_STOPPED:
					// The guard stops a second unbindService on a connection already released,
					// which would throw.
					if(isBound) {
			        	UsersMapActivity.this.unbindService(mConnection);
			        	isBound=false;
			        	stopService(serviceIntent);
			        }
					ParseUser.logOutInBackground(new LogOutCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								// The login screen opens and this activity finishes only when
								// loggedOut() returns true; otherwise the dialog stays open.
								Logout logout = new Logout(UsersMapActivity.this);
								if (logout.loggedOut()) {
									Toast.makeText(context, "Logged out successfully", Toast.LENGTH_SHORT).show();
									context.startActivity(new Intent(UsersMapActivity.this,LoginActivity.class));
									if(dlg!=null)dlg.dismissProgressIndicator();
									finish();
								}
							}
							else {
								// A failed Parse logout closes the dialog and shows the error, and
								// the activity stays open.
								if(dlg!=null)dlg.dismissProgressIndicator();
								Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_LONG).show();
							}

						}
					});
					break;
				default:
						super.handleMessage(msg);
				}
		}

	}
	
	protected void initDrawerControls()
	{
		drawerChat=(Button)findViewById(R.id.drawerChat);
		drawerCredit=(Button)findViewById(R.id.drawerCredit);
		drawerLogout=(Button)findViewById(R.id.drawerLogout);	
		drawerProfile=(Button)findViewById(R.id.drawerProfile);
		
		drawerChat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Each navigation button unregisters and unbinds before starting its screen, so
				// onResume binds again when the user comes back.
				Message msg = Message.obtain(null, ParseService.MSG_UNREGISTER_CLIENT);
				msg.replyTo = fromService;
				try {
                	if(toService!=null)toService.send(msg);	
                	if(isBound) UsersMapActivity.this.unbindService(mConnection);
                	isBound=false;
                } catch (RemoteException e) {
                        e.printStackTrace();
                } 
				startActivity(new Intent(UsersMapActivity.this,UsersChatActivity.class));
			}	
		});
		
		drawerCredit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Message msg = Message.obtain(null, ParseService.MSG_UNREGISTER_CLIENT);
				msg.replyTo = fromService;
				try {
                	if(toService!=null)toService.send(msg);	
                	if(isBound) UsersMapActivity.this.unbindService(mConnection);
                	isBound=false;
                } catch (RemoteException e) {
                        e.printStackTrace();
                } 
				startActivity(new Intent(UsersMapActivity.this,MyBalanceActivity.class));
			}	
		});
		
		drawerLogout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// A new dialog is created on each tap and replaces the one stored in dlg.
				dlg=new ShowProgressDialog();
				if(dlg!=null)dlg.showProgressIndicator(context, "Please,wait...", "Logging out...", false);
				try {
					// Ask the service to log out, then unregister
					Message msg1 = Message.obtain(null, ServiceConst.STOP_WORK);
					msg1.replyTo = fromService;
			        Message msg2 = Message.obtain(null, ParseService.MSG_UNREGISTER_CLIENT);
			        msg2.replyTo = fromService;
			        // STOP_WORK is sent before MSG_UNREGISTER_CLIENT. The dialog stays open until
			        // IncomingHandler receives MSG_SERVICE_STOPPED and the Parse logout completes.
			        toService.send(msg1);
			        toService.send(msg2);
			        Log.i("UsersMap->ParseService", "Should be dead");
                } catch (RemoteException e) {
                        e.printStackTrace();
                }

			}	
		});
		// Only sellers see the credit button; INVISIBLE still keeps its space in the layout.
		if(ParseUser.getCurrentUser().getBoolean("seller")==true)
		{
			drawerCredit.setVisibility(View.VISIBLE);
		}
		else drawerCredit.setVisibility(View.INVISIBLE);

		
		drawerProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Message msg = Message.obtain(null, ParseService.MSG_UNREGISTER_CLIENT);
				msg.replyTo = fromService;
				try {
                	if(toService!=null)toService.send(msg);
                	if(isBound){
                		UsersMapActivity.this.unbindService(mConnection);
                		isBound=false;	
                	}
                } catch (RemoteException e) {
                        e.printStackTrace();
                }
				// The seller flag picks which profile editor opens: sellers get
				// GirlProfileEditActivity, and everyone else gets CustomerProfileEditActivity.
				if(ParseUser.getCurrentUser().getBoolean("seller")==true)
				startActivity(new Intent(UsersMapActivity.this,GirlProfileEditActivity.class));
				else startActivity(new Intent(UsersMapActivity.this,CustomerProfileEditActivity.class));
			}	
		});
		
	}
}
