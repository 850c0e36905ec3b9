/*
 * Lets the user edit up to eight ZIP code fields and save them to preferences, either from
 * settings or as an onboarding step. onCreate adapts the screen for onboarding and wires Save and
 * Cancel. onStart registers a local broadcast receiver, binds the eight fields, enables the first
 * getMaxZips() of them and fills them from saved preferences; onStop unregisters the receiver.
 * Save checks the enabled fields, joins the non-empty ones and passes them to processZipList,
 * requiring at least one ZIP during onboarding. A login broadcast with a changed ZIP list reloads
 * the fields.
 */
package com.evtetia.apps.buddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.prefs.AppPreferences;

import java.util.ArrayList;

public class ZipsActivity extends AppCompatActivity {

    private AppPreferences prefs;
    private SyncReceiver syncReceiver;
    /**
     * The eight fields in layout order, rebuilt on each onStart; only the first zipCount are
     * editable.
     */
    private ArrayList<EditText> zipFields = new ArrayList<>();
    /**
     * Set from getMaxZips() in enableZipFields; validation and collection read this many fields,
     * so it must not exceed the list size or get() throws IndexOutOfBoundsException.
     */
    private int zipCount;

    private class SyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // sync_ziplist only shows a toast; other messages are ignored.
            switch (intent.getStringExtra("in_app_communication")) {
                case "sync_ziplist": {
                    BuddyUtils.showLoweredTextToast(getString(R.string.message_zips_have_been_synchronized), Toast.LENGTH_LONG);
                    break;
                }

                case "server_job_completed": {
                    String serverAction = intent.getStringExtra("server_action");

                    if (!"ebudde_login".equals(serverAction)) {
                        break;
                    }

                    Bundle jobDetails = intent.getBundleExtra("job_details");

                    String ziplist = jobDetails.getString("ziplist");
                    // Each break out of this labeled block skips the reload but still reaches the
                    // case's own break.
                    process_ziplist:
                    {
                        if (TextUtils.isEmpty(ziplist)) {
                            break process_ziplist;
                        }

                        // Check if User has any changes
                        if (!prefs.hasZipListChanged()) {
                            break process_ziplist;
                        }

                        loadSavedZips();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Each field starts disabled and unfocusable until enableZipFields turns on the allowed ones.
     * On focus a field turns bold and selects all its text; on losing focus it is red if the text
     * is neither empty nor a valid ZIP.
     */
    private void setupZipField(final EditText zipView) {

        zipView.setEnabled(false);
        zipView.setFocusable(false);
        zipView.setFocusableInTouchMode(false);

        zipView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        zipView.setOnFocusChangeListener((v, hasFocus) -> {

            // Disabled fields beyond the maximum skip all styling.
            if (!v.isEnabled()) {

                return;
            }

            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) BuddyApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(zipView, InputMethodManager.SHOW_IMPLICIT);
                }

                zipView.setTextColor(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimaryText));
                zipView.setTypeface(Typeface.DEFAULT_BOLD);
                zipView.setSelection(0, zipView.length());

            } else {

                zipView.setTypeface(Typeface.DEFAULT);

                String zip = zipView.getText().toString().trim();

                int zipTextColor;
                if (BuddyUtils.isValidZip(zip) || zip.equals("")) {

                    zipTextColor = ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimaryText);

                } else {

                    zipTextColor = Color.RED;
                }

                zipView.setTextColor(zipTextColor);
            }
        });

        // Returning true consumes every long click, so the default long-press handling never runs.
        zipView.setOnLongClickListener(v -> true);
    }

    private void registerSyncReceiver() {

        syncReceiver = new SyncReceiver();
        IntentFilter filter = new IntentFilter("in_app_communication");
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).registerReceiver(syncReceiver, filter);
    }

    private void unregisterSyncReceiver() {

        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).unregisterReceiver(syncReceiver);
        syncReceiver = null;
    }

    private void enableZipFields() {

        // Fields past the maximum stay disabled from setupZipField.
        zipCount = prefs.getMaxZips();

        for (int i = 0; i < zipCount; i++) {

            final EditText zipView = zipFields.get(i);
            zipView.setEnabled(true);
            zipView.setFocusableInTouchMode(true);
            zipView.setFocusable(true);
        }
    }

    /**
     * Empty fields count as valid, and fields beyond zipCount are not checked. The loop does not
     * stop at the first bad field.
     */
    private boolean allZipsValid() {

        boolean zipsOK = true;

        for (int i = 0; i < zipCount; i++) {

            String zip = zipFields.get(i).getText().toString().trim();
            if (!BuddyUtils.isValidZip(zip) && !zip.equals("")) {

                zipsOK = false;
            }
        }

        return zipsOK;
    }

    private void setupFields() {

        for (int i = 0; i < zipFields.size(); i++) {

            setupZipField(zipFields.get(i));
        }
    }

    /**
     * Blank fields are skipped, so "12345", "" and "67890" give two ZIPs for joinZips.
     */
    private String collectZips() {

        ArrayList<String> zipsList = new ArrayList<>();

        for (int i = 0; i < zipCount; i++) {

            String zip = zipFields.get(i).getText().toString().trim();
            if (!TextUtils.isEmpty(zip)) {

                zipsList.add(zip);
            }
        }

        return prefs.joinZips(zipsList, false);
    }

    private void setupSaveButton() {

        Button save = findViewById(R.id.button_zip_save);
        save.setOnClickListener(v -> {

            Analytics.logTimestampedEvent("settings_zips_save_click");

            // All fields lose focusability while saving; enableZipFields at the end restores the
            // allowed ones on every path that keeps the screen open.
            for (int i = 0; i < zipFields.size(); i++) {

                zipFields.get(i).setFocusable(false);
                zipFields.get(i).setFocusableInTouchMode(false);
            }

            if (allZipsValid()) {

                String zips = collectZips();

                // Outside onboarding, whatever was collected is saved, even an empty list, and the
                // screen closes.
                if (!isOnboarding()) {

                    prefs.processZipList(zips, false);
                   finish();

                    return;
                }

                /**
                 * If Onboarding, make sure at least one postcode is entered
                 */
                if (zips.length() > 0) {

                    Analytics.logTimestampedEvent("milestone_06_ziplist_entered");
                    prefs.putString(
                            "milestone_06_ziplist_entered",
                            prefs.getString("milestone_07_ziplist_updated", BuddyUtils.getLocalNowTimestamp())
                    );
                    prefs.processZipList(zips, false);
                    // Result 201 tells the launching screen that the onboarding ZIP step finished.
                    setResult(201);
                    finish();

                    return;
                }

                BuddyUtils.showRaisedTextToast("Please enter at least one ZIP code", Toast.LENGTH_LONG);
            } else {
                BuddyUtils.showRaisedToast(R.string.message_check_zip, Toast.LENGTH_SHORT);
            }

            // Reached only when the screen stays open after a failed check.
            enableZipFields();
        });
    }

    /**
     * Closes the screen without saving.
     */
    private void setupCancelButton() {

        Button cancel = findViewById(R.id.button_zip_cancel);
        cancel.setOnClickListener(v -> finish());
    }

    private boolean isOnboarding(){

        return getIntent().hasExtra("onboarding");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zips);
        prefs = AppPreferences.getInstance();

        // Onboarding hides the action bar and Cancel, prefixes the title with the step label and
        // relabels Save as Done.
        if(isOnboarding()){

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {

                actionBar.hide();
            }

            TextView label = findViewById(R.id.tv_zip_title);
            String mainLabel = label.getText().toString();

            label.setText(getString(R.string.welcome_step_2) + " " + mainLabel);

            Button cancel = findViewById(R.id.button_zip_cancel);
            cancel.setVisibility(View.GONE);

            Button save = findViewById(R.id.button_zip_save);
            save.setText(getString(R.string.button_label_done));
        }

        setupSaveButton();
        setupCancelButton();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.logTimestampedEvent("zips_activity_shown");

        // Paired with the unregister in onStop, so broadcasts arrive only while the screen is
        // visible.
        registerSyncReceiver();
        bindZipViews();
    }

    private void bindZipViews() {

        // Cleared first because onStart runs on each return to the screen and would otherwise add
        // duplicates.
        zipFields.clear();
        zipFields.add(findViewById(R.id.tiet_zip_0));
        zipFields.add(findViewById(R.id.tiet_zip_1));
        zipFields.add(findViewById(R.id.tiet_zip_2));
        zipFields.add(findViewById(R.id.tiet_zip_3));
        zipFields.add(findViewById(R.id.tiet_zip_4));
        zipFields.add(findViewById(R.id.tiet_zip_5));
        zipFields.add(findViewById(R.id.tiet_zip_6));
        zipFields.add(findViewById(R.id.tiet_zip_7));

        // Order matters: setup disables every field, enable turns on the first maxZips, then load
        // fills them.
        setupFields();
        enableZipFields();
        loadSavedZips();
    }

    private void loadSavedZips() {

        String[] zips = prefs.getZipArray();
        int savedZipCount = zips.length;
        int maxZips = prefs.getMaxZips();

        // Fills the first min(maxZips, 8) fields. For example, 5 saved with a max of 3 fills
        // fields 0–2. Values come from getZipAt(i), not from the array read above, and past the
        // saved count it gives "", so a field of a ZIP that left the list is cleared.
        for (int i = 0, n = Math.min(maxZips, zipFields.size()); i < n; i += 1) {

            zipFields.get(i).setText(prefs.getZipAt(i));
        }

        // During onboarding, a toast tells the user that ZIPs were already saved, for example from
        // a login.
        if (savedZipCount > 0 && isOnboarding()) {

            BuddyUtils.showLoweredTextToast(
                    getString(R.string.message_zips_have_been_synchronized),
                    Toast.LENGTH_LONG
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.logScreen(this, "screen_zips");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterSyncReceiver();

        // Leaving the onboarding screen with ZIPs saved but no milestone recorded logs the
        // milestone, stores it and finishes the activity.
        if(isOnboarding() && TextUtils.isEmpty(prefs.getStringOrNull("milestone_06_ziplist_entered")) && prefs.getZipList().size() > 0){

            Analytics.logTimestampedEvent("milestone_06_ziplist_entered");
            prefs.putString(
                    "milestone_06_ziplist_entered",
                    prefs.getString("milestone_07_ziplist_updated", BuddyUtils.getLocalNowTimestamp())
            );
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Runs the same milestone check as onStop, after the default back handling has run.
        super.onBackPressed();

        if(isOnboarding() && TextUtils.isEmpty(prefs.getStringOrNull("milestone_06_ziplist_entered")) && prefs.getZipList().size() > 0){

            Analytics.logTimestampedEvent("milestone_06_ziplist_entered");
            prefs.putString(
                    "milestone_06_ziplist_entered",
                    prefs.getString("milestone_07_ziplist_updated", BuddyUtils.getLocalNowTimestamp())
            );
            finish();
        }
    }
}
