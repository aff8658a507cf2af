/*
 * Lets the logged-in Parse user set a new password. onCreate inflates the layout and calls initUI,
 * which binds the two fields and the button and captures the current user once. A click passes the
 * trimmed entry to changePassword only when both entries match. changePassword saves the user in
 * the background and reports the outcome with a toast.
 */
package eu.dalmeto.findmygirl;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class ChangePasswordActivity extends Activity {

    EditText etPass1;
    EditText etPass2;
    Button btnConfirm;
    ParseUser currentUser;

    View.OnClickListener onbtnChPasswordGirl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initUI();
    }

    protected void initUI() {
        etPass1 = (EditText) findViewById(R.id.etNewPassGirl);
        etPass2 = (EditText) findViewById(R.id.etConfirmPassGirl);
        btnConfirm = (Button) findViewById(R.id.btnChPasswordGirl);
        // The user is read only once, here, so changePassword relies on a user being logged in
        // before this screen opens.
        currentUser = ParseUser.getCurrentUser();


        onbtnChPasswordGirl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both entries are trimmed before comparing. If they are empty or don't match,
                // nothing happens and no message is shown.
                if (etPass1.getText().toString().trim().length() > 0 && CustomerProfileEditActivity.confirmedPassword(etPass1.getText().toString().trim(), etPass2.getText().toString().trim())) {
                    // The trimmed text is what gets stored, so spaces typed at either end of the
                    // password are dropped.
                    changePassword(etPass1.getText().toString().trim());
                }
            }
        };

        btnConfirm.setOnClickListener(onbtnChPasswordGirl);

    }

    private void changePassword(String password){
        // setPassword only changes the local user object; the server gets the new password only
        // through the save that follows.
        currentUser.setPassword(password);


        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null){
                    Toast.makeText(getApplicationContext(), "Password changed successfully.", Toast.LENGTH_SHORT).show();
                }
                else {
                    // The long toast gives the user time to read the Parse error message.
                    Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here and nothing else happens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
