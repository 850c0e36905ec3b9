/*
 * Walks a fresh install through onboarding with StandIn started with Jobs.OPEN. Welcome starts
 * LoginActivity for a result. A wrong password is refused and sign-in stays disabled until the
 * password changes, while the right one finishes with code 101. Each result is handed back to
 * Welcome with receiveResult, which leads on to ZipsActivity and then MainActivity. The test then
 * checks the tabs, the ZIP of each stored shift and each tab's rows.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 1: first run, from the welcome screen to the main screen listing the chosen ZIPs' shifts. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJourneyTest {

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    @Test
    public void welcomeSignInAndTwoZipsLeadToTheirShiftsOnMain() throws Exception {
        try (StandIn server = StandIn.start(Jobs.OPEN)) {
            Jobs.token();
            WelcomeActivity welcome = Host.launch(WelcomeActivity.class, null).get();
            welcome.findViewById(R.id.button_get_started).performClick();
            // The captured intent is passed back unchanged to receiveResult below, pairing each
            // result with Welcome's request.
            Intent toLogin = shadowOf(welcome).getNextStartedActivityForResult().intent;
            LoginActivity login = Host.launch(LoginActivity.class, toLogin).get();
            EditText email = ((TextInputLayout) login.findViewById(R.id.til_ebudde_email)).getEditText();
            EditText password = ((TextInputLayout) login.findViewById(R.id.til_ebudde_pass)).getEditText();
            View signIn = login.findViewById(R.id.button_login_signin);
            email.setText("volunteer@example.com");
            password.setText("cookies2025");
            signIn.performClick();
            Host.awaitWork();
            // cookies2025 is refused with the invalid-login toast and sign-in is disabled; editing
            // the password re-enables it.
            assertEquals(login.getString(R.string.message_login_invalid), ShadowToast.getTextOfLatestToast());
            assertFalse(signIn.isEnabled());
            password.setText("cookies2024");
            assertTrue(signIn.isEnabled());
            signIn.performClick();
            Host.awaitWork();
            assertTrue(login.isFinishing());
            // 101 is the result code Welcome receives for a successful sign-in.
            assertEquals(101, shadowOf(login).getResultCode());

            shadowOf(welcome).receiveResult(toLogin, 101, null);
            Intent toZips = shadowOf(welcome).getNextStartedActivityForResult().intent;
            assertTrue(toZips.hasExtra("onboarding"));
            ZipsActivity zips = Host.launch(ZipsActivity.class, toZips).get();
            ((EditText) zips.findViewById(R.id.tiet_zip_0)).setText("02134");
            ((EditText) zips.findViewById(R.id.tiet_zip_1)).setText("02135");
            zips.findViewById(R.id.button_zip_save).performClick();
            assertTrue(zips.isFinishing());

            // ZipsActivity's own result code is forwarded, and Welcome then opens MainActivity
            // with a plain start rather than for a result.
            shadowOf(welcome).receiveResult(toZips, shadowOf(zips).getResultCode(), null);
            Intent toMain = shadowOf(welcome).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
            MainActivity main = Host.launch(MainActivity.class, toMain).get();
            Host.awaitWork();
            assertEquals(Arrays.asList("Recent", "All", "02134", "02135"), Jobs.tabs(main));
            // Five stored shifts belong to 02134 and two to 02135, in id order; tab 1 lists all
            // seven, tab 2 the five of 02134 and tab 3 the two of 02135.
            assertEquals("02134,02134,02134,02134,02134,02135,02135", Jobs.stored());
            // Rows are expected by date, then by start time across businesses: day 1 at 10a and
            // 12p, day 2 at 9a and 11a, then days 3, 4 and 5.
            Jobs.shows(main, 1, Jobs.EM1A, Jobs.EM1B, Jobs.SH2, Jobs.DG2, Jobs.EM3, Jobs.DG4, Jobs.SH5);
            Jobs.shows(main, 2, Jobs.EM1A, Jobs.EM1B, Jobs.SH2, Jobs.EM3, Jobs.SH5);
            Jobs.shows(main, 3, Jobs.DG2, Jobs.DG4);
        }
    }
}
