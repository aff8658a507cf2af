/*
 * Signs up a seller account on Parse with seller set to true and an optional integer age, then
 * logs in with the same trimmed credentials. A successful login saves the username, the password
 * and loggedIn to the "preferences" store, opens UsersMapActivity and finishes this activity and
 * the WelcomeActivity instance. Apart from the age and the seller value, it takes the same steps
 * as RegisterCustomerActivity.
 */
package eu.dalmeto.findmygirl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import eu.dalmeto.utils.ShowProgressDialog;

public class RegisterGirlActivity extends FragmentActivity {

	//Variables
	EditText etUsername,etPassword,etConfirmPassword,etEmail, etAge;
	CheckBox chkSeller;
	Button btnSignup;
	ShowProgressDialog dlg;
	Context context;
	LogInCallback loginCallback;
	SharedPreferences store;
	SharedPreferences.Editor storeEditor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		//UI Initialization
		etUsername = (EditText)findViewById(R.id.etNewUsername);
		etPassword = (EditText)findViewById(R.id.etNewPassword);
		etConfirmPassword = (EditText)findViewById(R.id.etConfirmPassword);
		etAge = (EditText)findViewById(R.id.etAge_);
		etEmail = (EditText)findViewById(R.id.etNewEmail);
		chkSeller = (CheckBox)findViewById(R.id.chkSeller);
		btnSignup = (Button)findViewById(R.id.btnSellerSignup);	
		context = this;
		dlg = new ShowProgressDialog();
		initStore(context);
		loginCallback = new LogInCallback() {
			
			@Override
			public void done(ParseUser user, ParseException e) {
				if (e == null){
					storeEditor.putString("username", user.getUsername());
					// Stores the trimmed password, matching what signup and login used.
					storeEditor.putString("password", etPassword.getText().toString().trim());			
					storeEditor.putBoolean("loggedIn", true);
					storeEditor.commit();
					context.startActivity(new Intent(RegisterGirlActivity.this, UsersMapActivity.class));
					// Finishing the welcome screen as well leaves neither screen behind the map.
					WelcomeActivity.getInstance().finish();
					finish();
				}
				else
					Toast.makeText(getApplicationContext(), ""+e.getMessage(), Toast.LENGTH_LONG).show();
			}
		};
		
		btnSignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ParseUser user = new ParseUser();
				// Compares the raw field values; on a mismatch signup never starts.
				if (!CustomerProfileEditActivity.confirmedPassword(etPassword.getText().toString(), etConfirmPassword.getText().toString())) {
					Toast.makeText(getApplicationContext(), "Passwords does not match.", Toast.LENGTH_SHORT).show();
					return;
				}
				// Username and password are trimmed, the email is not; the login below trims in
				// the same way.
				user.setUsername(etUsername.getText().toString().trim());
				user.setPassword(etPassword.getText().toString().trim());
				user.setEmail(etEmail.getText().toString());
				user.put("seller",true);
				// An empty age field leaves age unset; a non-number shows "Error", but signup
				// still goes ahead without an age.
				if (etAge.getText().toString().trim().length() > 0)
				try{
					user.put("age", Integer.parseInt(etAge.getText().toString().trim()));
				}catch (Exception ex){
					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
				}
				dlg.showProgressIndicator(context, "Please,wait...", "Registering", false);
				user.signUpInBackground(new SignUpCallback() {
					
					@Override
					public void done(ParseException e) {
						// Dismissed before the branch, so the dialog closes on failure too.
						dlg.dismissProgressIndicator();
						if (e == null){
							Toast.makeText(getApplicationContext(), "Registered successfully", Toast.LENGTH_SHORT).show();
							// Logs in only after a successful signup, reading the same two fields
							// again.
							ParseUser.logInInBackground(etUsername.getText().toString().trim(), 
									etPassword.getText().toString().trim(), 
									loginCallback);
						}
						else
							Toast.makeText(getApplicationContext(), ""+e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
	
	protected void initStore(Context context){
		// Same "preferences" file that RegisterCustomerActivity writes.
		store = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		storeEditor = store.edit();
	}

}
