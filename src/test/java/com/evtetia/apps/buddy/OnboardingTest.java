/*
 * Checks each onboarding screen on its own, with no server started. A fresh launch of MainActivity
 * finishes and opens Welcome, and Welcome's button starts LoginActivity with the onboarding extra.
 * LoginActivity and ZipsActivity reject bad input with a toast and save nothing, and ZipsActivity
 * saves valid ZIPs.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The first run: launcher, Welcome, sign-in checks and the ZIP list. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.boot();
    }

    @Test
    public void launchOfFreshInstallOpensWelcome() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent from the package manager starts MainActivity; with nothing stored,
        // it finishes at once and hands over to Welcome.
        Activity main = Host.launch(MainActivity.class, launcher).get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void getStartedOpensLoginForOnboarding() {
        Activity welcome = Host.launch(WelcomeActivity.class, new Intent(app, WelcomeActivity.class)).get();
        welcome.findViewById(R.id.button_get_started).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Only the presence of the extra is checked, not its value.
        assertTrue(next.hasExtra("onboarding"));
    }

    @Test
    public void signInRefusesBadEmailAndShortPassword() {
        Activity login = Host.launch(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("onboarding", true)).get();
        EditText email = ((TextInputLayout) login.findViewById(R.id.til_ebudde_email)).getEditText();
        EditText password = ((TextInputLayout) login.findViewById(R.id.til_ebudde_pass)).getEditText();

        // "volunteer@" has no domain and is refused as an email even with a valid password.
        email.setText("volunteer@");
        password.setText("cookies2024");
        login.findViewById(R.id.button_login_signin).performClick();
        assertEquals(app.getString(R.string.message_enter_valid_email), ShadowToast.getTextOfLatestToast());

        email.setText("volunteer@example.com");
        // "cookies" is refused as a password even with a valid email; neither refusal sets the
        // pending-login flag.
        password.setText("cookies");
        login.findViewById(R.id.button_login_signin).performClick();
        assertEquals(app.getString(R.string.message_enter_valid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.getInstance().isFlagSet("flag_ebudde_login_pending"));
    }

    @Test
    public void zipsRejectsInvalidAndSavesValid() {
        Activity zips = Host.launch(ZipsActivity.class, new Intent(app, ZipsActivity.class)).get();
        EditText first = zips.findViewById(R.id.tiet_zip_0);
        EditText second = zips.findViewById(R.id.tiet_zip_1);

        // A four-digit ZIP is refused, the screen stays open and the ZIP list stays empty.
        first.setText("0213");
        zips.findViewById(R.id.button_zip_save).performClick();
        assertEquals(app.getString(R.string.message_check_zip), ShadowToast.getTextOfLatestToast());
        assertFalse(zips.isFinishing());
        assertTrue(AppPreferences.getInstance().getZipList().isEmpty());

        // Two five-digit ZIPs are saved in field order, joined by a comma with no spaces, and the
        // screen finishes once the looper has idled.
        first.setText("02134");
        second.setText("98101");
        zips.findViewById(R.id.button_zip_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(zips.isFinishing());
        assertEquals("02134,98101", AppPreferences.getInstance().getStringOrNull("key_pref_zip_list_no_spaces"));
    }
}
