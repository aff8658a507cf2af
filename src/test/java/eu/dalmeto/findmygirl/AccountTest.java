/*
 * Exercises the login screen, both registration screens and the two screens that change the email
 * or password, against a live Parse server. Each test creates a user with a unique name, drives
 * the activity's widgets, then uses the shared helpers to idle the main looper until Parse's
 * callbacks have run. It then checks the toast, the activity that was started, the login flags in
 * the "preferences" file and the user as refetched from the server. Sellers a test creates are
 * added to the shared list so the base class deletes them after the test.
 */
package eu.dalmeto.findmygirl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Logging in, both registrations and the password and email changes. */
public class AccountTest extends AppTestCase {

    /**
     * Opens the same private "preferences" file the screens write, so the assertions see the
     * username and loggedIn flag they stored.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void loginWithTheRightPasswordOpensTheMapAndRemembersTheUser() throws Exception {
        String name = unique("cust");
        signUp(name, false);
        // signUp leaves the new user logged in, so logging out makes the login click do the real
        // authentication.
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.etusername.setText(name);
        ((TextView) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        // The login goes to the server asynchronously, so the map intent only appears after
        // waitForStarted has idled the looper through the callback.
        login.btnLogin.performClick();
        waitForStarted(login, UsersMapActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(name, prefs().getString("username", null));
        assertTrue(prefs().getBoolean("loggedIn", false));
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void loginErrorsAndEmptyFieldsAndAStoredLogin() throws Exception {
        String name = unique("cust");
        signUp(name, false);
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.etusername.setText(name);
        // With the password field still empty, the click must produce no toast; the check runs at
        // once, without idling the looper.
        login.btnLogin.performClick();
        assertNull(ShadowToast.getLatestToast());
        ((TextView) login.findViewById(R.id.etPassword)).setText("wrong");
        login.btnLogin.performClick();
        // The wrong password fails on the server, and the toast carries the Parse server's message
        // for a failed login.
        waitForToast("Invalid username/password.");
        // A failed login must neither start the map nor set the loggedIn flag.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs().getBoolean("loggedIn", false));

        // Writing the flags directly imitates a login kept from an earlier run. commit() writes
        // synchronously, so the new LoginActivity reads them and forwards to the map without any
        // click.
        prefs().edit().putString("username", name).putBoolean("loggedIn", true).commit();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitForStarted(again, UsersMapActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void registeringACustomerLogsInAndOpensTheMap() throws Exception {
        // The welcome screen is created first because the assertion below expects a successful
        // registration to finish it as well.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        RegisterCustomerActivity register = Robolectric.buildActivity(RegisterCustomerActivity.class).setup().get();
        String name = unique("cust");
        register.etCUsername.setText(name);
        register.etCNewPassword.setText(PASSWORD);
        register.etConfirmNewPassword.setText(PASSWORD);
        register.etCustomerEmail.setText(name + "@example.com");
        register.btnSignupAsCustomer.performClick();
        waitForStarted(register, UsersMapActivity.class);
        assertTrue(register.isFinishing());
        assertTrue(welcome.isFinishing());
        assertTrue(prefs().getBoolean("loggedIn", false));
        // fetch() reloads the user from the server, so the assertions see what registration
        // stored, not the local object.
        ParseUser user = ParseUser.getCurrentUser().fetch();
        assertEquals(name, user.getUsername());
        assertEquals(name + "@example.com", user.getEmail());
        assertFalse(user.getBoolean("seller"));

        // A second sign-up with the same name must be refused with the server's duplicate-name
        // message and must start nothing.
        ParseUser.logOut();
        RegisterCustomerActivity taken = Robolectric.buildActivity(RegisterCustomerActivity.class).setup().get();
        taken.etCUsername.setText(name);
        taken.etCNewPassword.setText(PASSWORD);
        taken.etConfirmNewPassword.setText(PASSWORD);
        taken.btnSignupAsCustomer.performClick();
        waitForToast("Account already exists for this username.");
        assertNull(shadowOf(taken).getNextStartedActivity());
    }

    @Test
    public void registeringASellerStoresTheAgeAndOpensTheMap() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        RegisterGirlActivity register = Robolectric.buildActivity(RegisterGirlActivity.class).setup().get();
        String name = unique("girl");
        register.etUsername.setText(name);
        register.etPassword.setText(PASSWORD);
        register.etConfirmPassword.setText(PASSWORD);
        register.etAge.setText("24");
        register.etEmail.setText(name + "@example.com");
        register.btnSignup.performClick();
        waitForStarted(register, UsersMapActivity.class);
        assertTrue(register.isFinishing());
        assertTrue(welcome.isFinishing());
        assertEquals(name, prefs().getString("username", null));
        ParseUser user = ParseUser.getCurrentUser().fetch();
        assertEquals(name, user.getUsername());
        assertTrue(user.getBoolean("seller"));
        assertEquals(24, user.getInt("age"));
        // This seller was made through the screen rather than signUp, so she is added here for the
        // @After cleanup to delete.
        sellers.add(name);
    }

    @Test
    public void customerProfileSavesTheEmailOrMatchingPasswords() throws Exception {
        String name = unique("cust");
        signUp(name, false);
        CustomerProfileEditActivity edit = Robolectric.buildActivity(CustomerProfileEditActivity.class).setup().get();
        assertEquals(name, edit.tvUsername.getText().toString());
        assertEquals(name + "@example.com", edit.etCustomerEmail.getText().toString());
        // Changing only the email must save it to the server, as the refetch below proves.
        edit.etCustomerEmail.setText("new" + name + "@example.com");
        edit.btnSubmitChanges.performClick();
        waitForToast("Changes saved successfully.");
        assertEquals("new" + name + "@example.com", ParseUser.getCurrentUser().fetch().getEmail());

        // Mismatched passwords are rejected on the device, so the toast is checked immediately
        // without waiting.
        edit.etCPassword.setText("one");
        edit.etConfirmPasswordC.setText("two");
        edit.btnSubmitChanges.performClick();
        assertEquals("Passwords does not match.", ShadowToast.getTextOfLatestToast());
        // Clearing the toast stops the earlier "Changes saved successfully." from satisfying the
        // next waitForToast.
        ShadowToast.reset();
        edit.etCPassword.setText("newpass");
        edit.etConfirmPasswordC.setText("newpass");
        edit.btnSubmitChanges.performClick();
        waitForToast("Changes saved successfully.");
        ParseUser.logOut();
        // Logging in afresh with the new password proves the server stored it, not just the local
        // user object.
        assertEquals(name, ParseUser.logIn(name, "newpass").getUsername());
    }

    @Test
    public void changePasswordSavesMatchingEntries() throws Exception {
        String name = unique("cust");
        signUp(name, false);
        // The screen acts on the user that signUp left logged in.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        change.etPass1.setText("changed");
        change.etPass2.setText("changed");
        change.btnConfirm.performClick();
        waitForToast("Password changed successfully.");
        ParseUser.logOut();
        assertEquals(name, ParseUser.logIn(name, "changed").getUsername());
    }
}
