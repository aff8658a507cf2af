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
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY"); 
		ParseUser.enableRevocableSessionInBackground();
		Log.d("FindMyGirl", "Parse initialized");
	}

}
