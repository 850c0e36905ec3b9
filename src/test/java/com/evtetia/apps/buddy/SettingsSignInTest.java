/*
 * Runs the Settings sign-in dialog through four address and password pairs in one StandIn session
 * and checks the Toast each answer produces. Jobs.token() runs before the dialog is opened. The
 * same dialog object is reused for every attempt, so it must stay open after each refusal. The
 * last address has capitals and a trailing space, and the summary afterwards shows it lowercased
 * and trimmed.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 2: signing in from Settings, with the server's refusals and their messages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSignInTest {

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    @Test
    public void signInDialogShowsEachRefusalThenSignsInAndUpdatesTheSummary() throws Exception {
        try (StandIn server = StandIn.start()) {
            Jobs.token();
            DialogPreference account = Jobs.openSetting("key_pref_ebudde_login");
            Context context = RuntimeEnvironment.getApplication();
            assertEquals(context.getString(R.string.pref_ebudde_login_summary), account.getSummary());
            AlertDialog dialog = (AlertDialog) account.getDialog();
            String[][] answers = {
                    {"locked@example.com", "lockedpass1", context.getString(R.string.message_login_account_locked)},
                    {"notopen@example.com", "notopenpass1", context.getString(R.string.message_login_ebudde_not_open)},
                    {"actionreq@example.com", "actionpass1", context.getString(R.string.message_login_action_required)},
                    {"Leader@Example.com ", "thinmints99", context.getString(R.string.message_login_success)}};
            for (String[] answer : answers) {
                Jobs.signIn(dialog, answer[0], answer[1]);
                // The address is the assertion's message, so a failure names the attempt that
                // failed.
                assertEquals(answer[0], answer[2], ShadowToast.getTextOfLatestToast());
            }
            // Only the successful last attempt closes the dialog.
            assertFalse(dialog.isShowing());
            assertEquals("leader@example.com", account.getSummary());
        }
    }
}
