/*
 * Shows a sign-in dialog inside the settings screen, checks the email and password it collects,
 * and hands them to a background login job through ServerApi. Results come back as local
 * broadcasts, which LoginResultReceiver turns into toasts, label colors and field states.
 * showDialog registers the receiver and takes over the sign-in button; onDismiss, also reached
 * through onActivityDestroy, runs onDialogClosed to unregister it and cancel the job. Only a
 * success broadcast sets dialogResult to positive, so the change listener hears the lowercased
 * email only after a confirmed login. failedLoginCount and the pending-login flag in
 * AppPreferences carry state across these steps.
 */
package com.evtetia.apps.buddy.prefs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtetia.apps.buddy.BuddyApplication;
import com.evtetia.apps.buddy.BuddyUtils;
import com.evtetia.apps.buddy.LegaleseActivity;
import com.evtetia.apps.buddy.R;
import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.data.ServerApi;

/**
 * Its value is the username. It is read from AppPreferences under "key_pref_username" rather than
 * through the preference's own persisted value, and the change listener receives the normalized
 * email on success.
 */
public class EBuddeDialogPreference extends DialogPreference {

    private EditText emailField;
    private EditText passwordField;
    private CheckBox showPasswordCheck;
    private ProgressBar progressBar;
    private Button signInButton;

    /**
     * Counts invalid-credential results. Only the constructor and a success result reset it, so
     * closing and reopening the dialog keeps the count and the escalating messages continue.
     */
    private int failedLoginCount;
    private TextView privacyLink;
    private TextView passwordLabel;
    private TextView emailLabel;
    /**
     * Set in showDialog and cleared in onDismiss, so onActivityDestroy dismisses only a dialog
     * that is still open.
     */
    private AlertDialog dialog;

    /**
     * Reset to negative on each showDialog. Only the receiver's success branch sets it to
     * positive, and onDismiss turns it into onDialogClosed's positiveResult.
     */
    private int dialogResult = DialogInterface.BUTTON_NEGATIVE;
    /**
     * Taken from the positive button before disableSignIn grays it, so enableSignIn can restore
     * the theme's own color.
     */
    private int enabledTextColor;
    private int labelColor;
    /**
     * Kept so onSaveInstanceState can store it when the preference is not persistent.
     */
    private String savedUsername;
    private AppPreferences preferences;
    /**
     * Registered on each showDialog and unregistered on each close, so at most one receiver
     * listens while the dialog is open.
     */
    private BroadcastReceiver loginReceiver;

    public EBuddeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        failedLoginCount = 0;
        setDialogIcon(null);
        preferences = AppPreferences.getInstance();
    }

    /**
     * The empty handler only makes AlertDialog create the labelled positive button. showDialog
     * later sets the button's own OnClickListener, which replaces the dialog's auto-dismiss, so a
     * failed sign-in keeps the dialog open.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The positive button's click handling is replaced in showDialog()
        builder.setPositiveButton(getContext().getString(R.string.button_label_sign_in), (dialog, which) -> {
        });
    }

    /**
     * Inflates the layout and wires the fields. Every view reference that other methods use is
     * assigned here, so this must run before onBindDialogView, showDialog's click handler or the
     * receiver touch them.
     */
    @Override
    protected View onCreateDialogView() {

        View layoutView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pref_ebudde, null);

        TextView loginSubtitle = layoutView.findViewById(R.id.tv_login_subtitle);
        loginSubtitle.setText(getContext().getString(R.string.message_ebudde_account_required));

        privacyLink = layoutView.findViewById(R.id.tv_privacy_acknowledgement);
        privacyLink.setText(BuddyUtils.getHtmlString(R.string.footer_ebudde_disclaimer));

        // The activity is started from the application context rather than an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        privacyLink.setOnClickListener(v -> {
            Analytics.logTimestampedEvent("menu_privacy_launched_from_ebudde_pref");
            Intent legaleseIntent = new Intent(BuddyApplication.getAppContext(), LegaleseActivity.class);
            legaleseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            legaleseIntent.putExtra("launched_from_ebudde_pref", true);
            BuddyApplication.getAppContext().startActivity(legaleseIntent);
        });

        progressBar = layoutView.findViewById(R.id.pb_progress_bar);
        emailLabel = layoutView.findViewById(R.id.tv_email_label);
        emailField = layoutView.findViewById(R.id.et_ebudde_email);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enableSignIn();
            }
        });

        // Runs on both gaining and losing focus, asking for the soft keyboard each time; it stays
        // implicit, so the system may ignore it.
        emailField.setOnFocusChangeListener((v, hasFocus) -> {
            InputMethodManager mgr = (InputMethodManager) BuddyApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null)
                mgr.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
        });

        // Consuming the long click stops the long-press text selection and paste menu on the email
        // field.
        emailField.setOnLongClickListener(v -> true);

        passwordLabel = layoutView.findViewById(R.id.tv_password_label);
        passwordField = layoutView.findViewById(R.id.et_ebudde_pass);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        showPasswordCheck = layoutView.findViewById(R.id.cb_show);
        // The normal label color, used to undo the red that validateInput and the invalid-login
        // branch apply.
        labelColor = ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorSecondaryText);
        // A null transformation shows plain text. Swapping the method resets the cursor, so it is
        // moved back to the end of the text.
        showPasswordCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            passwordField.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
            passwordField.setSelection(passwordField.getText().length());
        });
        // One-shot listener: on the first focus it clears the field and then removes itself. Later
        // focus changes therefore keep whatever the user typed.
        passwordField.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus) {
                InputMethodManager mgr = (InputMethodManager) BuddyApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null)
                    mgr.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                // Clears the "dummypassword" placeholder that onBindDialogView puts in for an
                // already valid user, so it can never be submitted as a real password.
                passwordField.setText("");
                showPasswordCheck.setEnabled(true);
                showPasswordCheck.setClickable(true);
                passwordField.setOnFocusChangeListener(null);
            }

        });

        passwordField.setOnLongClickListener(v -> true);

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enableSignIn();
            }
        });

        // Returning false from onCreateActionMode stops the selection toolbar, blocking copy and
        // cut from the password field.
        passwordField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        // For the demo account both fields are locked. With no text edits, the TextWatchers never
        // call enableSignIn, so the button stays gray.
        if (preferences.isDemoAccount()) {
            emailField.setEnabled(false);
            emailField.setClickable(false);
            passwordField.setEnabled(false);
            passwordField.setClickable(false);
            disableSignIn();
            BuddyUtils.showCenteredToast(R.string.message_demo_functionality_disabled, Toast.LENGTH_LONG);
        }

        return layoutView;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    /**
     * Fills the email with the stored username. The TextWatchers fire here, but signInButton is
     * still null on the first show and showDialog disables it right afterwards anyway.
     */
    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

        savedUsername = preferences.getStringOrNull("key_pref_username");
        emailField.setText(savedUsername);
        // The placeholder only signals that a password exists; the focus listener wipes it before
        // any edit.
        if (preferences.isEbuddeValidUser() && !TextUtils.isEmpty(savedUsername)) {
            passwordField.setText("dummypassword");
        }
    }

    /**
     * With restoreValue false it writes an empty string through persistString. The restored value
     * is read from AppPreferences, not from getPersistedString.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            savedUsername = preferences.getStringOrNull("key_pref_username");
        } else {
            savedUsername = "";
            persistString(savedUsername);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // Clean up broadcast receiver
        unregisterLoginReceiver();

        // If the login job is still in progress, stop it
        ServerApi.cancelJob("ebudde_login");

        // No login is pending
        preferences.putString("flag_ebudde_login_pending", null);
        // Clears the global login-active flag that startLogin set, even when no response ever
        // arrived.
        BuddyApplication.setLoginActive(false);

        // When the user signed in successfully, notify the change listener
        if (positiveResult) {
            callChangeListener(emailField.getText().toString().trim().toLowerCase());
        }
    }

    /**
     * A persistent preference needs only the base state, because the username is read back from
     * AppPreferences. Otherwise the in-memory username is wrapped in LoginSavedState.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            return superState;
        }

        final LoginSavedState myState = new LoginSavedState(superState);
        myState.username = savedUsername;
        return myState;
    }

    /**
     * Checks the exact class so that a base state, or null, goes straight to the superclass. Note
     * that this assumes emailField was already created by onCreateDialogView.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(LoginSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        LoginSavedState myState = (LoginSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        savedUsername = myState.username;
        emailField.setText(savedUsername);
    }

    @Override
    protected void showDialog(Bundle save) {

        Analytics.logTimestampedEvent("settings_ebudde_opened");

        // super.showDialog builds and shows the AlertDialog, which must happen before getButton
        // can return the positive button.
        super.showDialog(save);

        // The receiver is registered before any job is started, and a leftover "ebudde_login" job
        // is cancelled so that only results from this dialog's own attempt arrive.
        registerLoginReceiver();
        // If the login job is still in progress, stop it
        ServerApi.cancelJob("ebudde_login");

        dialogResult = DialogInterface.BUTTON_NEGATIVE;

        dialog = (AlertDialog) this.getDialog();
        signInButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Read before disableSignIn, which overwrites the color with gray.
        enabledTextColor = signInButton.getCurrentTextColor();
        disableSignIn();

        // Validation comes first, then the BuddyUtils.shouldRetryPing check, which shows the
        // power-save warning instead, then the network check. Only when all pass are the fields
        // locked and startLogin called, and the receiver unlocks them again.
        signInButton.setOnClickListener(v -> {
            if (validateInput()) {
                if (!BuddyUtils.shouldRetryPing()) {
                    if (BuddyUtils.isNetworkConnected()) {
                        BuddyUtils.showShortToast(BuddyApplication.getAppContext().getString(R.string.message_logging_in), Toast.LENGTH_LONG);
                        progressBar.setVisibility(View.VISIBLE);
                        emailField.setEnabled(false);
                        passwordField.setEnabled(false);
                        disableSignIn();
                        startLogin();
                    } else {
                        BuddyUtils.showCenteredToast(R.string.message_network_unavailable, Toast.LENGTH_LONG);
                    }
                } else {
                    BuddyUtils.showPowerSaveWarning();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // The base onDismiss is not called, so the result comes only from dialogResult. Pressing
        // sign-in never counts as positive unless the success broadcast arrived.
        onDialogClosed(dialogResult == DialogInterface.BUTTON_POSITIVE);
        this.dialog = null;
    }

    /**
     * Dismissing here runs onDismiss, so the receiver is unregistered and the job cancelled when
     * the host activity goes away.
     */
    @Override
    public void onActivityDestroy() {

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Marks each bad field's label red and resets good ones. Both bad gives errorCount 2 and one
     * combined long toast. Exactly one bad gives a field-specific message shown with LENGTH_SHORT.
     */
    private boolean validateInput() {

        boolean usernameValid = BuddyUtils.isValidEmail(emailField.getText().toString().trim());
        int errorCount = 0;

        if (usernameValid) {
            emailLabel.setTextColor(labelColor);
        } else {
            emailLabel.setTextColor(Color.RED);
            errorCount++;
        }

        boolean passwordValid = BuddyUtils.isLongEnough(passwordField.getText().toString().trim());

        if (passwordValid) {
            passwordLabel.setTextColor(labelColor);
        } else {
            passwordLabel.setTextColor(Color.RED);
            errorCount++;
        }

        if (errorCount > 0) {
            String message = "";
            int duration = Toast.LENGTH_LONG;
            if (errorCount == 2) {
                message = getContext().getString(R.string.message_enter_ebudde_email_and_pass);
            } else {
                if (!usernameValid) {
                    message = getContext().getString(R.string.message_enter_valid_email);
                } else {
                    message = getContext().getString(R.string.message_enter_valid_password);
                }
                duration = Toast.LENGTH_SHORT;
            }
            BuddyUtils.showToast(message, duration);
            return false;
        }

        return true;
    }

    /**
     * Both helpers do nothing while signInButton is null, which is the case until the first
     * showDialog.
     */
    private void disableSignIn() {
        if (signInButton != null) {
            signInButton.setEnabled(false);
            signInButton.setClickable(false);
            signInButton.setTextColor(Color.GRAY);
        }
    }

    private void enableSignIn() {
        if (signInButton != null) {
            signInButton.setEnabled(true);
            signInButton.setClickable(true);
            signInButton.setTextColor(enabledTextColor);
        }
    }

    /**
     * Listens for the "in_app_communication" action through LocalBroadcastManager, which delivers
     * only within this app's process.
     */
    private void registerLoginReceiver() {
        loginReceiver = new LoginResultReceiver();
        IntentFilter statusIntentFilter = new IntentFilter(
                "in_app_communication");
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).registerReceiver(
                loginReceiver,
                statusIntentFilter);

    }

    /**
     * Called from every close. The reference is nulled so a stale receiver is not held after the
     * dialog is gone.
     */
    private void unregisterLoginReceiver() {
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).unregisterReceiver(loginReceiver);
        loginReceiver = null;

    }

    /**
     * Sets the pending flag and the global login-active flag around the enqueued request;
     * onDialogClosed and the receiver clear them.
     */
    private void startLogin() {
        Analytics.logTimestampedEvent("ebudde_login_initiated_settings");

        preferences.putBoolean("flag_ebudde_login_pending", true);

        // Make sure plan B is running
        BuddyUtils.runPlanBJobs();

        Bundle data = new Bundle();
        data.putString("username", emailField.getText().toString().trim().toLowerCase());
        // The password is trimmed and passed through BuddyUtils.encodeForStorage before it goes
        // into the job's Bundle.
        data.putString("password", BuddyUtils.encodeForStorage(passwordField.getText().toString().trim()));

        // The job name must match the one cancelled in showDialog and onDialogClosed and the case
        // label in LoginResultReceiver.
        ServerApi.enqueueRequest("ebudde_login", data);

        // Set global flag
        BuddyApplication.setLoginActive(true);
    }

    /**
     * Parcels only the username after the base state. The Parcel constructor must read fields in
     * the same order writeToParcel writes them.
     */
    private static class LoginSavedState extends Preference.BaseSavedState {
        String username;

        LoginSavedState(Parcelable superState) {
            super(superState);
        }

        LoginSavedState(Parcel source) {
            super(source);
            username = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(username);
        }

        /**
         * Platform-required factory used to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<LoginSavedState> CREATOR =
                new Parcelable.Creator<LoginSavedState>() {
                    public LoginSavedState createFromParcel(Parcel in) {
                        return new LoginSavedState(in);
                    }

                    public LoginSavedState[] newArray(int size) {
                        return new LoginSavedState[size];
                    }
                };
    }

    /**
     *  Broadcast receiver for in-app login status updates
     */
    private class LoginResultReceiver extends BroadcastReceiver {

        /**
         * The "in_app_communication" extra picks the sender. Final login results and
         * progress-checker reports are handled separately; any other value leaves the dialog
         * untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = "";

            switch (intent.getStringExtra("in_app_communication")) {
                case "ebudde_login":
                    progressBar.setVisibility(View.INVISIBLE);

                    // We got a response - clear log in in progress flag
                    BuddyApplication.setLoginActive(false);

                    String jobResult = intent.getStringExtra("job_result");

                    // Success resets the failure count and marks the result positive before
                    // dismissing, so onDismiss reports a positive close.
                    if ("ebudde_login_success".equals(jobResult)) {
                        Analytics.logTimestampedEvent("ebudde_login_success");

                        failedLoginCount = 0;
                        message = context.getString(R.string.message_login_success);
                        BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);
                        dialogResult = DialogInterface.BUTTON_POSITIVE;
                        dialog.dismiss();

                    } else if ("ebudde_login_invalid".equals(jobResult)) {
                        // Invalid ebudde username and password entered
                        Analytics.logTimestampedEvent("ebudde_login_failed_invalid");

                        emailLabel.setTextColor(Color.RED);
                        passwordLabel.setTextColor(Color.RED);
                        emailField.setEnabled(true);
                        passwordField.setEnabled(true);
                        // After invalid credentials, sign-in stays off until the user edits either
                        // field and a TextWatcher calls enableSignIn.
                        disableSignIn();
                        failedLoginCount++;
                        // Worked example: the first invalid result shows message_login_invalid,
                        // the second shows message_login_invalid_again, and the third or later
                        // shows two long toasts instead.
                        if (1 == failedLoginCount) {
                            message = context.getString(R.string.message_login_invalid);
                        } else if (2 == failedLoginCount) {
                            message = context.getString(R.string.message_login_invalid_again);
                        } else {
                            String shortMsg = context.getString(R.string.message_login_invalid_multiple);
                            BuddyUtils.showToast(shortMsg, Toast.LENGTH_LONG);
                            String prolongedMsg = context.getString(R.string.message_login_invalid_multiple_ps);
                            BuddyUtils.showLoweredTextToast(prolongedMsg, Toast.LENGTH_LONG);
                            // Leaves the switch, skipping the single toast below, because two
                            // toasts were already shown.
                            break;
                        }
                        BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);

                    } else if ("ebudde_not_open".equals(jobResult)) {
                        // eBudde is not open
                        emailField.setEnabled(true);
                        passwordField.setEnabled(true);
                        enableSignIn();
                        Analytics.logTimestampedEvent("ebudde_login_failed_not_open");

                        message = context.getString(R.string.message_login_ebudde_not_open);
                        BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);
                    } else if ("ebudde_login_account_locked".equals(jobResult)) {
                        // eBudde account is locked
                        emailField.setEnabled(true);
                        passwordField.setEnabled(true);
                        enableSignIn();
                        Analytics.logTimestampedEvent("ebudde_login_failed_locked");

                        message = context.getString(R.string.message_login_account_locked);
                        BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);
                    } else if ("ebudde_action_required".equals(jobResult)) {
                        // eBudde requires an action from the user
                        emailField.setEnabled(true);
                        passwordField.setEnabled(true);
                        enableSignIn();
                        Analytics.logTimestampedEvent("ebudde_login_action_required");

                        message = context.getString(R.string.message_login_action_required);
                        BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);
                    } else if ("ebudde_login_error".equals(jobResult)) {

                        Analytics.logTimestampedEvent("ebudde_login_failed_error");

                        emailField.setEnabled(true);
                        passwordField.setEnabled(true);
                        enableSignIn();
                        // With a retry pending, the power-save warning replaces the generic error
                        // toast.
                        if (BuddyUtils.shouldRetryPing()) {
                            BuddyUtils.showPowerSaveWarning();
                            break;
                        }
                        message = context.getString(R.string.message_login_error);
                        BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);
                    }
                    break;

                case "ebudde_login_progress_checker":

                    // A missing "data_status" defaults to -1. Statuses other than 4 and 5 are
                    // ignored.
                    switch (intent.getIntExtra("data_status", -1)) {
                        // For status 4, a true shouldRetryPing ends the attempt here and unlocks
                        // the form. Otherwise the job keeps running and only a reassuring toast is
                        // shown, whose wording depends on the power-save and battery-optimization
                        // checks.
                        case 4:
                            if (BuddyUtils.shouldRetryPing()) {
                                BuddyApplication.setLoginActive(false);
                                progressBar.setVisibility(View.INVISIBLE);
                                emailField.setEnabled(true);
                                passwordField.setEnabled(true);
                                enableSignIn();
                                BuddyUtils.showPowerSaveWarning();
                            } else {
                                if (BuddyUtils.isPowerSaveEnabled() && !BuddyUtils.isBatteryOptimizationIgnored()) {
                                    message = context.getString(R.string.message_powersave_still_trying);
                                } else {
                                    message = context.getString(R.string.message_login_working_hard);
                                }
                                BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);
                            }
                            break;
                        // Status 5 always ends the attempt: the form is unlocked, then either the
                        // power-save warning or the generic login error is shown.
                        case 5:
                            progressBar.setVisibility(View.INVISIBLE);
                            emailField.setEnabled(true);
                            passwordField.setEnabled(true);
                            enableSignIn();
                            if (BuddyUtils.shouldRetryPing()) {
                                BuddyUtils.showPowerSaveWarning();
                                break;
                            }
                            message = context.getString(R.string.message_login_error);
                            BuddyUtils.showShortToast(message, Toast.LENGTH_LONG);
                            break;
                    }
                    break;

            }

        }
    }
}
