/*
 * Displays the signed-in user's credit. onCreate binds the credit TextView, then refreshes the
 * current ParseUser from the server in the background. When the callback runs on the main thread,
 * it writes the user's "credit" integer into the view, or shows the error message in a long toast.
 */
package eu.dalmeto.findmygirl;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/** Shows the signed-in seller's credit balance, the user's "credit" number as the server holds it. **/
public class MyBalanceActivity extends FragmentActivity {

	TextView tvCredit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_balance);
		tvCredit = (TextView) findViewById(R.id.tvCredit);
		// Fetching instead of reading the cached user makes the screen show the server's current
		// balance, not the value saved at login.
		ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser user, ParseException e) {
				if (e == null)
					tvCredit.setText("" + user.getInt("credit"));
				else
					Toast.makeText(getApplicationContext(), "" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}
}
