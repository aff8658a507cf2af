package eu.dalmeto.findmygirl;

import android.content.Context;
import android.content.SharedPreferences;

/** Logs the user out by clearing the stored preferences. **/
public class Logout {

	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Context context;

	/**
	 * clear() drops every key in "preferences", including "username". loggedIn is then written as
	 * false explicitly.
	 */
	public Logout(Context context) {
		this.context=context;
		init();
		// Set loggedIn to false and clear all data
		editor.clear();
		editor.commit();
		editor.putBoolean("loggedIn",false);
		editor.commit();
	}

	private void init(){
		prefs=context.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		editor=prefs.edit();
	}
	
	/**
	 * True when the flag is false or was never written.
	 */
	public boolean loggedOut(){
		init();
		
		return !prefs.getBoolean("loggedIn",false);
		
	
	}
}
