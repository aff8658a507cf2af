/*
 * Entry screen that opens the users map at once when the "loggedIn" preference is true. Otherwise
 * it lets the user pick customer or seller registration, but only after both the terms and privacy
 * checkboxes are checked. The agreement text comes from an asset chosen by the device language.
 * The last created instance is exposed through a static field.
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
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import eu.dalmeto.utils.AssetLoader;

import java.util.Locale;

public class WelcomeActivity extends FragmentActivity {
	/**
	 * Set in each onCreate, so it points at the most recently created WelcomeActivity.
	 */
	public static WelcomeActivity instance;
	/**
	 * Mirrors the terms checkbox through onChkAgreeCheckListener and starts false, as
	 * acceptedPrivacy does for the privacy checkbox.
	 */
	boolean agreed=false;
	boolean acceptedPrivacy=false;
	boolean loggedIn=false;
	TextView tvAgreement;
	CheckBox chkAgree;
	Context context;
	SharedPreferences store;
	Button btnSeller;
	Button btnCustomer;
	Button btnPrivacy;
	CheckBox chkPrivacyAccept;
	CompoundButton.OnCheckedChangeListener onChkAgreeCheckListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		instance=this;
		init();
		// Read after init, so the listeners are set up even when the map opens at once; this
		// activity is not finished, so Back returns to it.
		loggedIn=store.getBoolean("loggedIn", false);
		if (loggedIn) startActivity(new Intent(this,UsersMapActivity.class));
	}
	
	public static WelcomeActivity getInstance() {
        return instance;
    }
	
	protected void init()
	{   
		context=this;
		btnCustomer=(Button)findViewById(R.id.btnCustomer);
		btnSeller=(Button)findViewById(R.id.btnSeller);
		store=context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		tvAgreement=(TextView)findViewById(R.id.txtConditions);
		chkAgree=(CheckBox)findViewById(R.id.chkAgree);
		chkPrivacyAccept=(CheckBox)findViewById(R.id.chkPrivacyAccept); 
		
		chkPrivacyAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 if(isChecked)acceptedPrivacy=true;
			     else acceptedPrivacy=false;
			}
		});
		
		btnPrivacy=(Button)findViewById(R.id.btnPrivacy);
		btnPrivacy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent i=new Intent(WelcomeActivity.this,PrivacyActivity.class);
				startActivity(i);
				
			}	
		});
		
		btnCustomer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Both flags must be true; if either box is unchecked, only a toast is shown.
				if(agreed && acceptedPrivacy)startActivity(new Intent(WelcomeActivity.this,RegisterCustomerActivity.class));
				else Toast.makeText(getApplicationContext(), "You have not agreed Privacy policy, terms and conditions of using this app", Toast.LENGTH_LONG).show();
			}	
		});	
		btnSeller.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(agreed && acceptedPrivacy)startActivity(new Intent(WelcomeActivity.this,RegisterGirlActivity.class));
				else Toast.makeText(getApplicationContext(), "You have not agreed Privacy policy, terms and conditions of using this app", Toast.LENGTH_LONG).show();
			}	
		});
		onChkAgreeCheckListener=new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 if(isChecked)agreed=true;
			     else agreed=false;
			}
		};
		// The null checks skip wiring the checkbox and loading the text when the layout lacks
		// those views.
		if(chkAgree!=null)chkAgree.setOnCheckedChangeListener(onChkAgreeCheckListener);
		if(tvAgreement!=null)loadAgreement(this);
	}
	
	public void loadAgreement(Context context)
	{
		String lng=Locale.getDefault().getLanguage();
		// Only the language "sk" gets disclaimer_sk.txt; any other language, including English,
		// gets disclaimer_en.txt.
		if(lng.trim().equals("sk"))tvAgreement.setText(AssetLoader.getStringFromAssets(context, "disclaimer_sk.txt"));
		else tvAgreement.setText(AssetLoader.getStringFromAssets(context, "disclaimer_en.txt"));
	}

}
