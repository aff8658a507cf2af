/*
 * Signs up a customer account on Parse with the seller field set to false, then logs the new user
 * in at once. After login it stores the username, the password and a loggedIn flag in the
 * "preferences" store, opens UsersMapActivity and finishes both itself and the WelcomeActivity
 * instance. initUI builds the store editor, the dialog and the login callback that the button
 * handler relies on.
 */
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
import com.parse.SignUpCallback;

import eu.dalmeto.utils.ShowProgressDialog;

public class RegisterCustomerActivity extends FragmentActivity {

	//Variables
	Button btnSignupAsCustomer;
	EditText etCustomerEmail,etCUsername,etCNewPassword,etConfirmNewPassword;
	ShowProgressDialog dlg;
	SharedPreferences store;
	SharedPreferences.Editor storeEditor;
	Context context;
	/**
	 * Built once in initUI and handed to the login that follows a successful signup.
	 */
	LogInCallback loginCallback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_customer);
		initUI();
	}

	/**
	 * initUI()
	 * Initialize all the UI elements
	 */
	protected void initUI(){
		btnSignupAsCustomer = (Button)findViewById(R.id.btnCustomerSignup);
		etCustomerEmail = (EditText)findViewById(R.id.etNewCEmail);
		etCUsername = (EditText)findViewById(R.id.etCNewUsername);
		etCNewPassword = (EditText)findViewById(R.id.etNewCPassword);
		etConfirmNewPassword = (EditText)findViewById(R.id.etCConfirmPassword);
		context = this;
		initStore(context);
		dlg = new ShowProgressDialog();		
		loginCallback= new LogInCallback() {
			
			@Override
			public void done(ParseUser user, ParseException e) {
				if (e == null){
					storeEditor.putString("username", user.getUsername());
					// Stores the trimmed password from the field, the same value used for signup
					// and login.
					storeEditor.putString("password", etCNewPassword.getText().toString().trim());					
					storeEditor.putBoolean("loggedIn", true);
					storeEditor.commit();
					context.startActivity(new Intent(RegisterCustomerActivity.this, UsersMapActivity.class));
					// Closing the welcome screen as well means neither screen stays behind the
					// map.
					WelcomeActivity.getInstance().finish();
					finish();
				}
				else
					Toast.makeText(getApplicationContext(), ""+e.getMessage(), Toast.LENGTH_LONG).show();
			}
		};
		
		btnSignupAsCustomer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ParseUser user = new ParseUser();
				// Checks the raw, untrimmed fields; on a mismatch nothing is sent to Parse.
				if (!CustomerProfileEditActivity.confirmedPassword(etCNewPassword.getText().toString(), etConfirmNewPassword.getText().toString())) {
					Toast.makeText(getApplicationContext(), "Passwords does not match.", Toast.LENGTH_SHORT).show();
					return;
				}
				// Username and password are trimmed but the email is not; the login below trims in
				// the same way, so the credentials match.
				user.setUsername(etCUsername.getText().toString().trim());
				user.setPassword(etCNewPassword.getText().toString().trim());
				user.setEmail(etCustomerEmail.getText().toString());
				user.put("seller", false);
				// The dialog stays up until the signup callback dismisses it, on success or
				// failure.
				dlg.showProgressIndicator(context, "Please,wait...", "Registering", false);
				user.signUpInBackground(new SignUpCallback() {
					
					@Override
					public void done(ParseException e) {
						dlg.dismissProgressIndicator();
						if (e == null){
							Toast.makeText(getApplicationContext(), "Registered successfully", Toast.LENGTH_SHORT).show();
							// Login runs only after a successful signup and reads the same fields
							// again.
							ParseUser.logInInBackground(etCUsername.getText().toString().trim(), 
									etCNewPassword.getText().toString().trim(), 
									loginCallback);
						}else
							Toast.makeText(getApplicationContext(), ""+e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
	
	/**
	 * initStore(Context context)
	 * Initialize preference store and its editor
	 * @param context
	 */
	protected void initStore(Context context){
		// The same "preferences" file that RegisterGirlActivity writes.
		store = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		storeEditor = store.edit();
	}
}
