/*
 * Edits the logged-in Parse user's email or password and saves the change. onCreate must call
 * initUI before initVariables, because initVariables writes into the views that initUI looks up.
 * The click listener depends on the currentUser that initVariables sets. Each click updates either
 * the email or the password, never both, then saves the user in the background and reports the
 * result with a toast. confirmedPassword is shared with ChangePasswordActivity.
 */
package eu.dalmeto.findmygirl;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class CustomerProfileEditActivity extends FragmentActivity {
    EditText etCPassword;
    EditText etConfirmPasswordC;
    EditText etCustomerEmail;
    ParseUser currentUser;
    Button btnSubmitChanges;
    TextView tvUsername;
    LogOutCallback tempLogout;
    View.OnClickListener onButtonClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_profile_edit);
        initUI();
        initVariables();
    }

    protected void initUI() {
        btnSubmitChanges = (Button) findViewById(R.id.btnSaveCProfile);
        tvUsername = (TextView) findViewById(R.id.tvCustomerUserName);
        etCustomerEmail = (EditText) findViewById(R.id.etCustomerEmail);
        etCPassword = (EditText) findViewById(R.id.etCPassword);
        etConfirmPasswordC = (EditText) findViewById(R.id.etCPassConfirm);

        onButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is copied only when both password boxes are empty. If either box holds
                // text, the password path runs, and any edit to the email box is not applied on
                // that click.
                if (TextUtils.isEmpty(etCPassword.getText()) && TextUtils.isEmpty(etConfirmPasswordC.getText())) {
                    currentUser.setEmail(etCustomerEmail.getText().toString().trim());
                } else {
                    // One filled box and one empty box count as a mismatch. For example, "abc"
                    // against "" shows the toast.
                    if (confirmedPassword(etCPassword.getText().toString().trim(), etConfirmPasswordC.getText().toString().trim())) {
                        currentUser.setPassword(etCPassword.getText().toString().trim());
                    } else {
                        // After a mismatch nothing is saved.
                        Toast.makeText(getApplicationContext(), "Passwords does not match.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Toast.makeText(getApplicationContext(), "Changes saved successfully.", Toast.LENGTH_SHORT).show();
                        } else {
                            // Appending "" turns a null error message into the text "null" instead
                            // of passing null to the toast.
                            Toast.makeText(getApplicationContext(), e.getMessage() + "", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }
        };

        btnSubmitChanges.setOnClickListener(onButtonClickListener);
    }

    protected void initVariables() {
        // A user must be logged in: its username and email fill the header and the email box.
        currentUser = ParseUser.getCurrentUser();
        tvUsername.setText(currentUser.getUsername());
        etCustomerEmail.setText(currentUser.getEmail());

    }

    /**
     * Both arguments are trimmed again here, so an untrimmed caller gets the same result. The
     * comparison is exact and case-sensitive, so "Abc " against "abc" is false.
     */
    protected static boolean confirmedPassword(String pass1, String pass2) {
        if (pass1.trim().equals(pass2.trim())) {
            return true;
        } else {
            return false;
        }
    }

}
