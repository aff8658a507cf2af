package eu.dalmeto.findmygirl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import eu.dalmeto.utils.ShowProgressDialog;

/** This class contains all the codes that logs the user in **/
public class LoginActivity extends FragmentActivity {

	// the button
	Button btnLogin;
	// progress indicator
	ShowProgressDialog dlg;
	Button btnNewUser;

	Context			context;
	View.OnClickListener btnLoginClick;

	// EditTexts (for username and password)
	EditText					 etusername;
	private EditText			 etpassword;
	SharedPreferences			 store;
	SharedPreferences.Editor	 storeEditor;
	boolean loggedIn;

	protected String			  username;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Initialization
		init();
	}

	protected void init() {
		// Context
		context = this;
		// The shared preferences
		store = context.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		storeEditor = store.edit();

		dlg = new ShowProgressDialog();
		// THe buttons
		btnLogin = (Button) findViewById(R.id.btnLogin);
		// THe editTexts
		etusername = (EditText) findViewById(R.id.etUsername);
		etpassword = (EditText) findViewById(R.id.etPassword);
		btnNewUser = (Button) findViewById(R.id.btnNewUser);
		// Get loggedIn state

		loggedIn = store.getBoolean("loggedIn", false);

		btnNewUser.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Open the sign up activity
				startActivity(
					new Intent(LoginActivity.this, WelcomeActivity.class));
			}
		});

		// Login onClick
		btnLoginClick = new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Obtain the text value of the editTexts
				if (etusername.length() > 0 && etpassword.length() > 0) {
					login(etusername.getText().toString(),
					etpassword.getText().toString());
				}
			}

		};
		btnLogin.setOnClickListener(btnLoginClick);

		// With the flag set, login() skips the network call and opens the map screen straight
		// away, so the stored username and the empty password are never sent.
		if (loggedIn) {
			// The username lives here
			String username=store.getString("username", "");
			login(username,"");

		}
	}

	// The callBack
	protected void login(final String username, final String password) {
		// Show a progress dialog
		dlg.showProgressIndicator(context, "Please,wait...", "Signing in",
				false);
		// The login callBack
		final LogInCallback callBack = new LogInCallback() {
			@Override public void done(ParseUser user, ParseException e) {
				// The username and the flag are stored before leaving, so the next launch takes
				// the loggedIn path. commit() writes them synchronously.
				if (user != null) {
					// Get the username
					LoginActivity.this.username = user.getUsername();
					// Save it
					storeEditor.putString("username", LoginActivity.this.username);
					// Save fact that user is logged in
					storeEditor.putBoolean("loggedIn", true);
					// Commit all changes
					storeEditor.commit();
					
					
					// And finally start the users activity
					context.startActivity(
						new Intent(LoginActivity.this, UsersMapActivity.class));
					// Finish this activity
					LoginActivity.this.finish();

				} else {
					// When user is null, e is expected to carry the reason.
					Toast.makeText(LoginActivity.this.context,
							"" + e.getMessage(), Toast.LENGTH_LONG).show();
				}
				// Dismiss progress dialog
				if (dlg != null)
					dlg.dismissProgressIndicator();
			}
		};

		if (!loggedIn) {
			// Call login
			ParseUser.logInInBackground(username, password, callBack);
		} else {
			// Already logged in, go straight to the users activity
			context.startActivity(
				new Intent(LoginActivity.this, UsersMapActivity.class));
			// Finishing removes the login screen, so Back from the map does not return here.
			LoginActivity.this.finish();
			dlg.dismissProgressIndicator();
		}

	}
}
