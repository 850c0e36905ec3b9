package com.evtetia.apps.buddy.prefs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtetia.apps.buddy.BuddyApplication;
import com.evtetia.apps.buddy.BuddyUtils;
import com.evtetia.apps.buddy.R;
import com.evtetia.apps.buddy.analytics.Analytics;

import java.util.ArrayList;

/**
 * Edits up to eight zip codes in a dialog. Only the first getMaxZips() fields are enabled, and the
 * save button checks them before the dialog is allowed to close.
 */
public class ZipsDialogPreference extends DialogPreference {

    public static final String TAG = ZipsDialogPreference.class.getSimpleName();

    private AlertDialog dialog;
    /**
     * This stays BUTTON_NEGATIVE unless a save click passes the check. onDismiss reads it and
     * resets it, so back, an outside tap or onActivityDestroy count as cancel at every opening.
     */
    private int dialogResult = AlertDialog.BUTTON_NEGATIVE;
    private ZipReceiver receiver;
    private AppPreferences settings;
    private Button saveButton;
    private ArrayList<EditText> zipFields = new ArrayList<>();
    private int zipCount;

    public ZipsDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogIcon(null);

        settings = AppPreferences.getInstance();
    }

    /**
     * Fields start disabled and unfocusable. enableZipFields turns on only the supported ones, and
     * the focus listener ignores disabled fields.
     */
    private void styleZipField(final EditText zipField) {

        zipField.setEnabled(false);
        zipField.setFocusable(false);
        zipField.setFocusableInTouchMode(false);

        zipField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        zipField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!v.isEnabled()) return;
                if (hasFocus) {
                    // show the keyboard
                    InputMethodManager imm = (InputMethodManager) BuddyApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(zipField, InputMethodManager.SHOW_IMPLICIT);
                    }
                    zipField.setTextColor(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimaryText));
                    zipField.setTypeface(Typeface.DEFAULT_BOLD);
                    // Selecting the whole text makes typing replace the zip instead of appending
                    // to it.
                    zipField.setSelection(0, zipField.length());
                } else {
                    zipField.setTypeface(Typeface.DEFAULT);
                    String text = zipField.getText().toString().trim();
                    // An empty field counts as valid here, the same as in allZipsValid. Only
                    // non-empty invalid text turns red when focus leaves.
                    int color = (BuddyUtils.isValidZip(text) || text.equals("")) ? ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimaryText) : Color.RED;
                    zipField.setTextColor(color);
                }
            }
        });

        zipField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // consume the long click so it doesn't produce a context menu
                return true;
            }
        });

    }

    private void enableZipFields() {

        // zipCount bounds every later loop over the fields. Eight fields exist, so a value above 8
        // makes zipFields.get throw IndexOutOfBoundsException.
        zipCount = settings.getMaxZips();

        for (int i = 0; i < zipCount; i++) {
            EditText zipField = zipFields.get(i);
            zipField.setEnabled(true);
            zipField.setFocusableInTouchMode(true);
            zipField.setFocusable(true);
        }
    }

    private void registerReceiver() {
        receiver = new ZipReceiver();

        IntentFilter filter = new IntentFilter("in_app_communication");
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).registerReceiver(receiver, filter);
    }

    private void fillZipFields() {
        // This loops over all eight fields, not zipCount, so stored zips can fill disabled fields.
        // Past the stored count getZipAt gives "", so a field of a ZIP that left the list is
        // cleared.
        for (int i = 0; i < zipFields.size(); i++) {
            zipFields.get(i).setText(settings.getZipAt(i));
        }
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).unregisterReceiver(receiver);
        receiver = null;
    }

    /**
     * Returns true when each of the first zipCount fields is empty after trimming or is a valid
     * zip. Fields past zipCount are ignored, and a zipCount of 0 gives true.
     */
    private boolean allZipsValid() {
        boolean result = true;

        for (int i = 0; i < zipCount; i++) {
            String text = zipFields.get(i).getText().toString().trim();
            if (!BuddyUtils.isValidZip(text) && !text.equals("")) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public void onActivityDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // populate the zip fields here

        fillZipFields();
    }

    @Override
    protected View onCreateDialogView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pref_zips, null);

        // populate the zip fields array

        zipFields.clear();

        zipFields.add(rootView.findViewById(R.id.et_zip_0));
        zipFields.add(rootView.findViewById(R.id.et_zip_1));
        zipFields.add(rootView.findViewById(R.id.et_zip_2));
        zipFields.add(rootView.findViewById(R.id.et_zip_3));
        zipFields.add(rootView.findViewById(R.id.et_zip_4));
        zipFields.add(rootView.findViewById(R.id.et_zip_5));
        zipFields.add(rootView.findViewById(R.id.et_zip_6));
        zipFields.add(rootView.findViewById(R.id.et_zip_7));

        // style them for editing
        for (int i = 0; i < zipFields.size(); i++) {
            styleZipField(zipFields.get(i));
        }

        // enable as many fields as are supported

        enableZipFields();

        TextView tvSubtitle = rootView.findViewById(R.id.tv_zips_subtitle);
        String subtitle = getContext().getString(R.string.label_zip_dialog_subtitle);
        tvSubtitle.setText(subtitle);

        return rootView;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // The receiver is registered in showDialog and removed here, so it listens only while the
        // dialog is open.
        unregisterReceiver();

        if (positiveResult) {

            Analytics.logTimestampedEvent("settings_zips_save_click");

            // save preferences here based on each zip field
            ArrayList<String> zipList = new ArrayList<>();

            // gather all the non-empty fields into a single string
            String zipCsv;
            // Empty fields are dropped, so a gap between fields collapses. For example, "",
            // "12345", "" saves just one zip, with order kept.
            for (int i = 0; i < zipCount; i++) {
                String zip = zipFields.get(i).getText().toString().trim();
                if (!TextUtils.isEmpty(zip)) {
                    zipList.add(zip);
                }
            }

            // join the zips and process the resulting list
            zipCsv = settings.joinZips(zipList, false);
            String result = settings.processZipList(zipCsv, false);

            // The spaced zip list from processZipList is passed as the new value for the summary.
            callChangeListener(result);

        } else {
            Analytics.logTimestampedEvent("settings_zips_cancel_click");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every way of dismissing comes through here. The result is positive only if the save
        // handler set dialogResult first.
        onDialogClosed(dialogResult == AlertDialog.BUTTON_POSITIVE);
        dialogResult = AlertDialog.BUTTON_NEGATIVE;
        // Dropping the reference keeps onActivityDestroy from dismissing a dialog that is already
        // closed.
        this.dialog = null;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        Log.d(TAG, "onPrepareDialogBuilder");

        // We use the positive button to prevent dialog dismissal and overwrite
        // it after show() when we have access to the button view.
        // Use a dummy listener for now.
        builder.setPositiveButton(getContext().getString(R.string.button_label_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Exact class match: any other state, including null, goes straight to super.
        if (state == null || !state.getClass().equals(ZipsSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        ZipsSavedState myState = (ZipsSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        isPersistent();
        return superState;
    }

    @Override
    protected void showDialog(Bundle state) {

        Analytics.logTimestampedEvent("settings_zips_opened");

        super.showDialog(state);

        dialog = (AlertDialog) getDialog();

        registerReceiver();

        // This replaces the builder's placeholder listener once the button view exists. A listener
        // set directly on the button does not dismiss the dialog by itself, so invalid input keeps
        // the dialog open.
        saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // lock all the fields while they are checked
                for (int i = 0; i < zipFields.size(); i++) {
                    zipFields.get(i).setFocusable(false);
                    zipFields.get(i).setFocusableInTouchMode(false);
                }

                // Blank fields are fine, but every non-blank field must hold a valid zip.
                boolean zipsValid = allZipsValid();

                if (zipsValid) {
                    dialogResult = AlertDialog.BUTTON_POSITIVE;
                    dialog.dismiss();
                } else {
                    // at least one field holds an invalid zip, so ask the user to check them
                    BuddyUtils.showOffsetToast(R.string.message_check_zip, Toast.LENGTH_SHORT, -100);
                    // Only the enabled fields get focus back. On success they stay locked while
                    // the dialog closes.
                    for (int i = 0; i < zipCount; i++) {
                        zipFields.get(i).setFocusable(true);
                        zipFields.get(i).setFocusableInTouchMode(true);
                    }
                }
            }
        });

    }


    private class ZipReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String broadcastResult = intent.getStringExtra("in_app_communication");
            String requestSource = intent.getStringExtra("server_action");

            // Both extras must match; other broadcasts on the same action are ignored.
            if ("server_job_completed".equals(broadcastResult) && "ebudde_login".equals(requestSource)) {

                Bundle b = intent.getBundleExtra("job_details");
                // Assumes the job_details bundle is present whenever the two extras match.
                String ziplist = b.getString("ziplist");

                // process the zips if the zip list is not empty.
                // if the zip fields have changed, change them and let the user know
                if (!TextUtils.isEmpty(ziplist) && settings.hasZipListChanged()) {

                    // Fields are refilled from stored settings. ziplist only decides whether to
                    // refill.
                    fillZipFields();

                    BuddyUtils.showLoweredTextToast(BuddyApplication.getAppContext().getString(R.string.message_zips_have_been_synchronized), Toast.LENGTH_LONG);
                }
            }

        }
    }

    /**
     * Parcels the superclass state followed by one zips string.
     */
    private static class ZipsSavedState extends BaseSavedState {

        String zips;

        ZipsSavedState(Parcel source) {
            super(source);
            // Must read in the same order writeToParcel writes.
            zips = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(zips);
        }

        public static final Creator<ZipsSavedState> CREATOR =
                new Creator<ZipsSavedState>() {
                    @Override
                    public ZipsSavedState createFromParcel(Parcel in) {
                        return new ZipsSavedState(in);
                    }

                    @Override
                    public ZipsSavedState[] newArray(int size) {
                        return new ZipsSavedState[size];
                    }
                };

    }
}
