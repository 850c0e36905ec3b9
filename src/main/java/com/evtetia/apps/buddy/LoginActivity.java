/*
 * Collects an email and password, checks them locally, and hands them to ServerApi as a queued
 * "ebudde_login" request instead of waiting on a direct call. The outcome arrives later as a local
 * broadcast on the "in_app_communication" action, and LoginReceiver turns it into field, button
 * and progress changes plus a toast. The receiver is registered in onStart and unregistered in
 * onStop, so results broadcast while the screen is stopped are not handled here. Inputs and the
 * button are locked while a request is pending and unlocked per outcome. On success the activity
 * finishes with result code 101 for whoever launched it for a result.
 */
package com.evtetia.apps.buddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.data.ServerApi;
import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.google.android.material.textfield.TextInputLayout;

public class LoginActivity extends AppCompatActivity {
    private AppPreferences prefs;
    private TextInputLayout emailLayout, passwordLayout;
    private EditText emailField, passwordField;
    /**
     * Counts invalid-credential results in this activity instance; it is reset only on success and
     * picks which of the escalating messages LoginReceiver shows.
     */
    private int failedAttempts = 0;
    private ProgressBar progressBar;
    private BroadcastReceiver receiver;
    /**
     * True while the password field holds the text prefilled by setupPasswordField rather than
     * anything the user typed; the first focus on the field clears both the text and this flag.
     */
    private boolean usingDummyPassword = false;
    private Button loginButton;

    /**
     * Both fields are trimmed before checking, and a field that passes is recoloured to the normal
     * text colour. Example: a valid email with a too-short password leaves the email normal, turns
     * the password red, focuses it, shows the password message and returns false.
     */
    private boolean validateInputs() {
        boolean invalidEmail = true, invalidPass = true;
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        if (BuddyUtils.isValidEmail(email)) {
            invalidEmail = false;
            emailField.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        }

        if (BuddyUtils.isLongEnough(password)) {
            invalidPass = false;
            passwordField.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        }
        if (invalidEmail || invalidPass) {
            String errorString;
            if (invalidEmail && invalidPass) {
                errorString = getString(R.string.message_enter_ebudde_email_and_pass);
                emailField.requestFocus();
                emailField.setTextColor(ContextCompat.getColor(this, R.color.colorError));
                passwordField.setTextColor(ContextCompat.getColor(this, R.color.colorError));
            } else if (invalidEmail) {
                errorString = getString(R.string.message_enter_valid_email);
                emailField.requestFocus();
                emailField.setTextColor(ContextCompat.getColor(this, R.color.colorError));
            } else {
                errorString = getString(R.string.message_enter_valid_password);
                passwordField.requestFocus();
                passwordField.setTextColor(ContextCompat.getColor(this, R.color.colorError));
            }
            BuddyUtils.showToast(errorString, Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Turns off both enabled and clickable. The null check covers calls made before onCreate has
     * found the button.
     */
    private void disableLoginButton() {
        if(loginButton != null) {
            loginButton.setEnabled(false);
            loginButton.setClickable(false);
        }
    }

    private void enableLoginButton() {
        if(loginButton != null) {
            loginButton.setEnabled(true);
            loginButton.setClickable(true);
        }
    }

    private void setupEmailField() {
        // Prefills the saved username; a null result leaves the field empty. This runs before the
        // text watcher below is added, so the prefill does not enable the login button.
        emailField.setText(prefs.getStringOrNull("key_pref_username"));
        emailField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) BuddyApplication.getAppContext().getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                }
                emailField.setTextColor(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimaryText));
                // Focusing the email field hides the password visibility toggle.
                passwordLayout.setPasswordVisibilityToggleEnabled(false);
            }
        });
        emailField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit re-enables the button. This is the only way it becomes usable again
                // after setupLoginButton disables it at start-up or after an invalid-credentials
                // result.
                enableLoginButton();
            }
        });
        // Returning true consumes the long press, so the default text selection and paste menu
        // never opens.
        emailField.setOnLongClickListener(view -> true);

    }

    private void setupLoginButton() {
        // Click path: local validation, then the power-save check, then the network check. Only
        // when all pass are the inputs locked and startLogin called.
        loginButton.setOnClickListener(view -> {

            if (validateInputs()) {
                // When shouldRetryPing reports true, a power-save warning is shown instead of
                // starting a login.
                if (BuddyUtils.shouldRetryPing()) {
                    BuddyUtils.showPowerSaveWarning();
                } else {
                    if (BuddyUtils.isNetworkConnected()) {
                        BuddyUtils.showShortToast(BuddyApplication.getAppContext().getString(R.string.message_logging_in), Toast.LENGTH_LONG);
                        progressBar.setVisibility(View.VISIBLE);
                        emailField.setTextColor(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimaryText));
                        passwordField.setTextColor(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimaryText));
                        // The layouts are disabled so the values cannot change while the request
                        // is pending. LoginReceiver re-enables them for each outcome except
                        // success.
                        emailLayout.setEnabled(false);
                        passwordLayout.setEnabled(false);
                        disableLoginButton();
                        passwordLayout.setPasswordVisibilityToggleEnabled(false);
                        startLogin();
                    } else {
                        BuddyUtils.showCenteredToast(R.string.message_network_unavailable, Toast.LENGTH_LONG);
                    }
                }
            }
        });
        // The button starts disabled until either field is edited.
        disableLoginButton();
    }

    private void setupPasswordField() {
        // Prefill happens only for a user the prefs mark as valid, outside onboarding, with a
        // saved username. It is set before the text watcher is attached, so it does not enable the
        // button either.
        if (prefs.isEbuddeValidUser() && !isOnboarding() && !TextUtils.isEmpty(prefs.getStringOrNull("key_pref_username"))) {
            passwordField.setText("dummypassword");
            usingDummyPassword = true;
        }

        passwordField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) BuddyApplication.getAppContext().getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                }
                passwordField.setTextColor(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimaryText));
                // The prefilled text is cleared on first focus so the user types over an empty
                // field.
                if (usingDummyPassword) {
                    passwordField.setText("");
                    usingDummyPassword = false;
                }
                // The visibility toggle is offered only when the field has non-blank text, and it
                // is hidden again when focus leaves.
                if (passwordField.getText().toString().trim().length() > 0) {
                    passwordLayout.setPasswordVisibilityToggleEnabled(true);
                }
            } else {
                passwordLayout.setPasswordVisibilityToggleEnabled(false);
            }
        });
        passwordField.setOnLongClickListener(view -> true);

        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableLoginButton();
                if (passwordField.getText().toString().trim().length() > 0) {
                    passwordLayout.setPasswordVisibilityToggleEnabled(true);
                }
            }
        });

        // Returning false from onCreateActionMode stops the selection action mode from starting.
        // Together with the consumed long click, this keeps copy and cut menus off the password
        // field.
        passwordField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                //no-op
            }
        });
    }

    private void setupPrivacyLink() {
        TextView privacy = findViewById(R.id.tv_privacy_acknowledgement);
        privacy.setText(BuddyUtils.getHtmlString(R.string.footer_ebudde_disclaimer));

        // Opens LegaleseActivity with the "launched_from_ebudde_pref" extra after logging where
        // the privacy screen was opened from.
        privacy.setOnClickListener((clickedView) -> {
            Analytics.logTimestampedEvent("privacy_launched_from_login_activity");
            Intent intent = new Intent(BuddyApplication.getAppContext(), LegaleseActivity.class);
            intent.putExtra("launched_from_ebudde_pref", true);
            startActivity(intent);
        });
    }

    /**
     * Only the presence of the extra matters, not its value.
     */
    private boolean isOnboarding() {
        return getIntent().hasExtra("onboarding");
    }

    /**
     * The filter matches the action "in_app_communication". LoginReceiver then reads an extra with
     * the same key to tell which job sent the broadcast.
     */
    private void registerReceiver() {
        receiver = new LoginReceiver();
        IntentFilter filter = new IntentFilter("in_app_communication");
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).registerReceiver(receiver, filter);
    }

    private void finishWithResult() {
        // 101 is the code WelcomeActivity checks for request 1 to move on to the zip step.
        setResult(101);
        finish();
    }

    /**
     * Marks the login as pending in prefs, runs runPlanBJobs, and enqueues the request. The
     * username is trimmed and lower-cased; the password is trimmed and passed through
     * encodeForStorage. setLoginActive(true) is cleared again by LoginReceiver when a result or a
     * terminal status arrives.
     */
    private void startLogin() {
        Analytics.logTimestampedEvent("ebudde_login_initiated_onboarding");
        prefs.putBoolean("flag_ebudde_login_pending", true);
        BuddyUtils.runPlanBJobs();
        Bundle bundle = new Bundle();
        bundle.putString("username", emailField.getText().toString().trim().toLowerCase());
        bundle.putString("password", BuddyUtils.encodeForStorage(passwordField.getText().toString().trim()));
        ServerApi.enqueueRequest("ebudde_login", bundle);
        BuddyApplication.setLoginActive(true);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).unregisterReceiver(receiver);
        // Nulling the field makes the next onStart register a newly created receiver.
        receiver = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Drops any queued login job left from earlier before the screen is set up. onDestroy does
        // the same, so leaving the screen abandons a pending login.
        ServerApi.cancelJob("ebudde_login");

        prefs = AppPreferences.getInstance();

        emailLayout = findViewById(R.id.til_ebudde_email);
        passwordLayout = findViewById(R.id.til_ebudde_pass);
        emailField = emailLayout.getEditText();
        passwordField = passwordLayout.getEditText();

        loginButton = findViewById(R.id.button_login_signin);
        progressBar = findViewById(R.id.pb_progress_bar);

        // During onboarding the action bar is hidden and the title is prefixed with the step
        // label.
        if (isOnboarding()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
            TextView title = findViewById(R.id.tv_login_title);
            String titleString = title.getText().toString();
            titleString = getString(R.string.welcome_step_1) + " " + titleString;
            title.setText(titleString);
        }

        // setupLoginButton runs last, so its final disable leaves the button off no matter what
        // the earlier setup did.
        setupPrivacyLink();
        setupEmailField();
        setupPasswordField();
        setupLoginButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServerApi.cancelJob("ebudde_login");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.logScreen(this, "screen_login");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logTimestampedEvent("login_activity_shown");
        // Paired with unregisterReceiver in onStop, so results are handled only between onStart
        // and onStop.
        registerReceiver();

        // For a demo account the inputs and button are locked on every start. With the fields
        // disabled, no edit can reach the watcher that would re-enable the button.
        if (prefs.isDemoAccount()) {
            emailLayout.setEnabled(false);
            passwordLayout.setEnabled(false);
            disableLoginButton();
            BuddyUtils.showCenteredToast(R.string.message_demo_functionality_disabled, Toast.LENGTH_LONG);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    /**
     * Handles two job names and ignores any other. Most branches set message and break to the
     * shared toast at the end; branches that return either show their own toasts or show nothing.
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getStringExtra("in_app_communication");
            String message = "";
            switch (receivedAction) {
                case "ebudde_login":
                    // Every "ebudde_login" broadcast hides the progress bar and clears the
                    // active-login flag, even when its job_result is not recognised.
                    progressBar.setVisibility(View.INVISIBLE);
                    BuddyApplication.setLoginActive(false);

                    String jobResult = intent.getStringExtra("job_result");
                    if ("ebudde_login_success".equals(jobResult)) {
                        Analytics.logTimestampedEvent("ebudde_login_success");
                        failedAttempts = 0;
                        BuddyUtils.showShortToast(context.getString(R.string.message_login_success), Toast.LENGTH_LONG);
                        finishWithResult();
                        return;
                    }
                    // After invalid credentials the fields are red and editable, but the button
                    // stays disabled until the user edits a field. First failure gives the invalid
                    // message, second the "again" message, third and later two separate toasts
                    // that skip the shared one.
                    if ("ebudde_login_invalid".equals(jobResult)) {
                        Analytics.logTimestampedEvent("ebudde_login_failed_invalid");
                        emailField.setTextColor(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorError));
                        passwordField.setTextColor(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorError));
                        emailLayout.setEnabled(true);
                        passwordLayout.setEnabled(true);
                        disableLoginButton();

                        failedAttempts++;
                        if (failedAttempts == 1) {
                            message = context.getString(R.string.message_login_invalid);
                        } else if (failedAttempts == 2) {
                            message = context.getString(R.string.message_login_invalid_again);
                        } else {
                            BuddyUtils.showToast(context.getString(R.string.message_login_invalid_multiple), Toast.LENGTH_LONG);
                            BuddyUtils.showLoweredTextToast(context.getString(R.string.message_login_invalid_multiple_ps), Toast.LENGTH_LONG);
                            return;
                        }
                    } else if ("ebudde_not_open".equals(jobResult)) {
                        emailLayout.setEnabled(true);
                        passwordLayout.setEnabled(true);
                        enableLoginButton();
                        Analytics.logTimestampedEvent("ebudde_login_failed_not_open");
                        message = context.getString(R.string.message_login_ebudde_not_open);
                    } else if ("ebudde_login_account_locked".equals(jobResult)) {
                        emailLayout.setEnabled(true);
                        passwordLayout.setEnabled(true);
                        enableLoginButton();
                        Analytics.logTimestampedEvent("ebudde_login_failed_locked");
                        message = context.getString(R.string.message_login_account_locked);
                    } else if ("ebudde_action_required".equals(jobResult)) {
                        emailLayout.setEnabled(true);
                        passwordLayout.setEnabled(true);
                        enableLoginButton();
                        Analytics.logTimestampedEvent("ebudde_login_action_required");
                        message = context.getString(R.string.message_login_action_required);
                    } else if ("ebudde_login_error".equals(jobResult)) {
                        Analytics.logTimestampedEvent("ebudde_login_failed_error");
                        emailLayout.setEnabled(true);
                        passwordLayout.setEnabled(true);
                        enableLoginButton();
                        // When the power-save condition holds, its warning replaces the generic
                        // error toast.
                        if (BuddyUtils.shouldRetryPing()) {
                            BuddyUtils.showPowerSaveWarning();
                            return;
                        }
                        message = context.getString(R.string.message_login_error);
                    } else {
                        return;
                    }
                    break;

                case "ebudde_login_progress_checker":
                    // A missing status reads as -1 and falls to the final else, which ignores the
                    // broadcast.
                    int dataStatus = intent.getIntExtra("data_status", -1);

                    // Status 4 either ends the attempt with a power-save warning when
                    // shouldRetryPing is true, or leaves the request running and only shows a
                    // progress message.
                    if (4 == dataStatus) {
                        if (BuddyUtils.shouldRetryPing()) {
                            BuddyApplication.setLoginActive(false);
                            progressBar.setVisibility(View.INVISIBLE);
                            emailField.setEnabled(true);
                            passwordField.setEnabled(true);
                            enableLoginButton();
                            BuddyUtils.showPowerSaveWarning();
                            return;
                        } else {
                            message = context.getString(R.string.message_login_working_hard);
                            // With power save on and battery optimisation not ignored, the "still
                            // trying" message replaces the working-hard one.
                            if (BuddyUtils.isPowerSaveEnabled() && !BuddyUtils.isBatteryOptimizationIgnored()) {
                                message = context.getString(R.string.message_powersave_still_trying);
                            }
                        }
                    } else if (5 == dataStatus) {
                        BuddyApplication.setLoginActive(false);
                        progressBar.setVisibility(View.INVISIBLE);
                        emailField.setEnabled(true);
                        passwordField.setEnabled(true);
                        enableLoginButton();
                        if (BuddyUtils.shouldRetryPing()) {
                            BuddyUtils.showPowerSaveWarning();
                            return;
                        }
                        message = context.getString(R.string.message_login_error);
                    } else {
                        return;
                    }
                    break;

                default:
                    return;
            }

            // Shared toast for every branch that reached a break with a message set.
            BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);
        }
    }
}
