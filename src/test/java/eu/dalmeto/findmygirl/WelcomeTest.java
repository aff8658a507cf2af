/*
 * Drives WelcomeActivity's sign-up gate. Its agreement text comes from an asset file, and both
 * checkboxes must be ticked before either register button starts an activity. The privacy button
 * opens PrivacyActivity. The second test switches the default locale to Slovak and restores it in
 * a finally block, so later tests keep the original language.
 */
package eu.dalmeto.findmygirl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import eu.dalmeto.utils.AssetLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The sign-up gate, its terms and its privacy policy. */
public class WelcomeTest extends AppTestCase {

    @Test
    public void bothBoxesMustBeTickedBeforeRegistering() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The text must match the English asset exactly, which shows that the default locale
        // selects disclaimer_en.txt.
        assertEquals(AssetLoader.getStringFromAssets(app(), "disclaimer_en.txt"), welcome.tvAgreement.getText().toString());
        assertTrue(welcome.tvAgreement.getText().toString().startsWith("Terms of use"));

        // With only one box ticked, a click shows the toast and starts nothing.
        welcome.chkAgree.setChecked(true);
        welcome.btnCustomer.performClick();
        assertEquals("You have not agreed Privacy policy, terms and conditions of using this app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        welcome.chkPrivacyAccept.setChecked(true);
        welcome.btnCustomer.performClick();
        // getNextStartedActivity consumes the intent it returns, so each click is checked once and
        // the null check after unticking sees only new starts.
        assertEquals(RegisterCustomerActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        welcome.btnSeller.performClick();
        assertEquals(RegisterGirlActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // Unticking either box closes the gate again for both buttons.
        welcome.chkAgree.setChecked(false);
        welcome.btnSeller.performClick();
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void privacyPolicyOpensInTheLanguageAndCloses() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.btnPrivacy.performClick();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        Locale locale = Locale.getDefault();
        // The locale changes after the first welcome screen was built, so only the activities
        // built below should pick Slovak text.
        Locale.setDefault(new Locale("sk"));
        try {
            PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
            assertTrue(privacy.txtPrivacyPolicy.getText().toString().startsWith("Zásady ochrany súkromia"));
            privacy.btnClose.performClick();
            assertTrue(privacy.isFinishing());
            WelcomeActivity slovak = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            assertTrue(slovak.tvAgreement.getText().toString().startsWith("Podmienky používania"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
