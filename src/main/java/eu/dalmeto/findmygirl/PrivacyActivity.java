package eu.dalmeto.findmygirl;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.dalmeto.utils.AssetLoader;

import java.util.Locale;

public class PrivacyActivity extends FragmentActivity {

	//variables
	TextView txtPrivacyPolicy;
	Button btnClose;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		
		txtPrivacyPolicy = (TextView)findViewById(R.id.txtPrivacyPolicy);
		btnClose = (Button)findViewById(R.id.btnClosePrivacyPolicy);
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		loadPrivacyPolicy(this);
	}

	/**
	 * loadPrivacyPolicy(Context context)
	 * loads privacy policy from file
	 * @param context
	 */
	public void loadPrivacyPolicy(Context context){
		String lng = Locale.getDefault().getLanguage();
		if (lng.trim().equals("sk"))
			txtPrivacyPolicy.setText(AssetLoader.getStringFromAssets(context, "privacy_policy_sk.txt"));
		else
			txtPrivacyPolicy.setText(AssetLoader.getStringFromAssets(context, "privacy_policy_en.txt"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.privacy, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
