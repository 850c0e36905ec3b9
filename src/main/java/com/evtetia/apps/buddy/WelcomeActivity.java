/*
 * Entry screen of onboarding. Get Started opens LoginActivity or, once a login-success milestone
 * is stored, ZipsActivity, both for a result; onActivityResult chains a login result of 101 into
 * the zip step and a finished zip step into completeOnboarding, which opens MainActivity in a
 * fresh task. When launched with dialog extras, onStart shows an info or action dialog chosen by
 * dialog_message_id. dialogShown keeps that dialog from reappearing on later starts until
 * onNewIntent brings new extras.
 */
package com.evtetia.apps.buddy;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.prefs.AppPreferences;

public class WelcomeActivity extends AppCompatActivity {

    public static final String TAG = WelcomeActivity.class.getSimpleName();

    private AppPreferences prefs;
    /**
     * Set once either dialog is shown; reset only in onNewIntent.
     */
    private boolean dialogShown = false;

    /**
     * The positive button opens the launch URL from prefs with ACTION_VIEW and finishes this
     * screen. If no app can handle it, the error is logged and the screen stays open; the negative
     * button only dismisses.
     */
    private void showActionDialog(String title, String message) {
        Analytics.logTimestampedEvent("dialog_ebudde_action_shown");
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.button_label_later, (dialogInterface, i) -> {
                    //no-op
                })
                .setPositiveButton(getString(R.string.button_label_lets_do_it), (dialogInterface, i) -> {
                    Analytics.logTimestampedEvent("menu_ebudde_launched");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(prefs.getEbuddeLaunchUrl()));
                    Analytics.logScreen(this, "screen_ebudde");
                    try {
                        startActivity(intent);
                        BuddyUtils.showShortToast(getString(R.string.message_launching_ebudde), Toast.LENGTH_SHORT);
                        finish();
                    } catch (ActivityNotFoundException anfe) {
                        BuddyUtils.logError(TAG, "ebudde_action_required: no such activity");
                        BuddyUtils.logException(TAG, anfe);
                    }
                })
                .show();

        dialogShown = true;
    }

    private void showInfoDialog(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", title);
        bundle.putString("dialog_message", message);
        // The title and message shown are logged with the analytics event.
        Analytics.logTimestampedBundleEvent("dialog_general_shown", bundle);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_label_got_it), (dialogInterface, i) -> {
                    //no-op
                })
                .show();

        dialogShown = true;
    }

    private void setupFaqButton() {
        Button faq = findViewById(R.id.button_welcome_faq);
        faq.setOnClickListener(view -> {
            Analytics.logTimestampedEvent("welcome_faq_clicked");
            Intent intent = new Intent(BuddyApplication.getAppContext(), FAQActivity.class);
            // The FAQ screen opens only when a network connection is present; otherwise a toast
            // says the network is unavailable.
            if (BuddyUtils.isNetworkConnected()) {
                startActivity(intent);
            } else {
                BuddyUtils.showShortToast(getString(R.string.message_network_unavailable), Toast.LENGTH_LONG);
            }
        });
    }

    private void setupGetStartedButton() {
        Button getStartedBtn = findViewById(R.id.button_get_started);
        getStartedBtn.setOnClickListener(view -> {
            Analytics.logTimestampedEvent("get_started_clicked");

            // A missing or empty login milestone counts as "not logged in". Request codes 1 and 2
            // are the ones onActivityResult matches.
            if (TextUtils.isEmpty(prefs.getStringOrNull("milestone_04_login_success"))) {
                //no successful login yet: go to login screen
                Intent intent = new Intent(BuddyApplication.getAppContext(), LoginActivity.class);
                intent.putExtra("onboarding", true);
                startActivityForResult(intent, 1);
            } else {
                //already logged in: go to zipcode selector
                Intent intent = new Intent(BuddyApplication.getAppContext(), ZipsActivity.class);
                intent.putExtra("onboarding", true);
                startActivityForResult(intent, 2);
            }
        });
    }

    private void completeOnboarding() {
        Analytics.logTimestampedEvent("milestone_08_onboarding_completed");
        prefs.putString("milestone_08_onboarding_completed", BuddyUtils.getLocalNowTimestamp());
        // Records the completion timestamp and sets the launch count to 1.
        prefs.putInt("key_pref_num_launches", 1);

        Intent intent = new Intent(BuddyApplication.getAppContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a new task and removes the onboarding
        // screens beneath it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void checkActionDialogIntent() {
        Intent intent = getIntent();
        if (!dialogShown && null != intent) {
            // The action dialog is shown only for id 205, and the info dialog below only for 203.
            // A missing extra reads as -1 and shows nothing.
            if (205 == intent.getIntExtra("dialog_message_id", -1)) {
                Analytics.logTimestampedEvent("notif_dialog_click");
                showActionDialog(intent.getStringExtra("dialog_title"),
                        intent.getStringExtra("dialog_message"));
            }
        }
    }

    private void checkInfoDialogIntent() {
        Intent intent = getIntent();
        if (!dialogShown && null != intent) {
            if (203 == intent.getIntExtra("dialog_message_id", -1)) {
                Analytics.logTimestampedEvent("notif_dialog_click");
                showInfoDialog(intent.getStringExtra("dialog_title"),
                        intent.getStringExtra("dialog_message"));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    // Login results other than 101 do nothing, leaving the user on this screen.
                    case 101:
                        //login succeeded: go to zip selector
                        Intent intent = new Intent(BuddyApplication.getAppContext(), ZipsActivity.class);
                        intent.putExtra("onboarding", true);
                        startActivityForResult(intent, 2);
                }
                break;

            case 2:
                switch (resultCode) {
                    case 201:
                    default:
                        // Any zip result completes onboarding when it is 201 or at least one zip
                        // is saved. Example: backing out of the zip screen with two zips stored
                        // still completes, while backing out with none stored stays here.
                        if(201 == resultCode || prefs.getZipList().size() > 0) {
                            completeOnboarding();
                        }
                }
                break;

            default:
                //no-op
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        prefs = AppPreferences.getInstance();

        // Install referrer checking is started on every creation of this screen.
        BuddyUtils.checkInstallReferrer();

        setupGetStartedButton();
        setupFaqButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the onStart checks read the new extras, and resetting dialogShown lets a
        // new dialog appear.
        setIntent(intent);
        dialogShown = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen(this, "screen_welcome_new");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.logTimestampedEvent("welcome_activity_shown");
        // Both checks read the same id and dialogShown, so an intent can show at most one dialog.
        checkInfoDialogIntent();
        checkActionDialogIntent();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
