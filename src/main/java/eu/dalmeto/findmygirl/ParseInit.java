/*
 * Application subclass that, before any activity or service is created, initializes the Parse SDK
 * with an app id, a client key and the server URL from the parse_server_url resource, then enables
 * revocable sessions.
 */
package eu.dalmeto.findmygirl;

import android.app.Application;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseUser;

public class ParseInit extends Application {

	@Override
	public void onCreate() {
		/** 
		 * Parse initialization
		 **/		
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId("YOUR_PARSE_APPLICATION_ID")
				.clientKey("YOUR_PARSE_CLIENT_KEY")
				.server(getString(R.string.parse_server_url))
				.build());
		ParseUser.enableRevocableSessionInBackground();
		Log.d("FindMyGirl", "Parse initialized");
	}

}
