/*
 * Shows the upcoming shifts for one zip code on one pager page. They come through a CursorLoader
 * from the shift content provider, keyed by getFragmentCode(2, position). The zip is read from the
 * arguments or the saved state, then replaced by the preference zip list entry at position minus
 * two. A local broadcast receiver lives from onCreateView to onDestroyView. It reacts to app
 * events by restarting the loader, changing the refresh spinner and rewriting emptyMessage, the
 * text that onLoadFinished shows when the cursor is empty. The zombie flag marks a page whose
 * position no longer maps to a zip, so onStart starts no loader for it.
 */
package com.evtetia.apps.buddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.data.ShiftContract;
import com.evtetia.apps.buddy.prefs.AppPreferences;

import java.util.ArrayList;

public class ZipFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private ZipCursorAdapter adapter;
    private ListView zipListView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private LoaderManager loaderManager;
    /**
     * Same object as this; ZipReceiver uses it to pass the fragment as loader callbacks, because
     * inside the inner class this is the receiver.
     */
    private ZipFragment selfRef;
    private ZipFragment.ZipReceiver zipReceiver;
    private String zipCode = null;
    /**
     * Stays -999 until onCreate reads the arguments; onCreate uses -888 when there are no
     * arguments.
     */
    private int position = -999;
    /**
     * Set by the receiver when the zip list has no entry for this position, and kept in the saved
     * state.
     */
    private boolean zombie = false;
    /**
     * Set only by the app_version_expired broadcast; after that, a swipe refresh asks the user to
     * sign in instead of refreshing.
     */
    private boolean appExpired = false;
    /**
     * Written by onStart, the receiver and onLoadFinished. It is shown only on an empty result or
     * by direct setText calls in the receiver.
     */
    private String emptyMessage;
    private AppPreferences preferences;

    /**
     * The arguments are read in onCreate, not here.
     */
    public static ZipFragment newInstance(String zip, int position) {
        ZipFragment zipFragment = new ZipFragment();
        Bundle args = new Bundle();
        args.putString("zip", zip);
        args.putInt("position", position);
        zipFragment.setArguments(args);
        return zipFragment;
    }

    /**
     * Position 2 maps to index 0 of the zip list. Position 1 gives index -1, which throws and is
     * caught, and a null list or null entry also falls through, so each of these returns "Zombie".
     */
    private String zipAtPosition() {
        String zip = null;
        try {
            ArrayList<String> zips = preferences.getZipList();
            if (zips != null) {
                // Zip list entries are offset by two pager positions
                zip = zips.get(position - 2);
            }
        } catch (IndexOutOfBoundsException ignored) {}
        return (zip == null) ? "Zombie" : zip;
    }

    /**
     * Picks the message by comparing the current timestamp as strings. After the sale end and
     * before sale end plus 14 days, it is the post-sale text. From that point until the vacation
     * end, it is the vacation text. Any other time gives the plain no-sites-in-zip text.
     */
    private String buildEmptyZipMessage() {
        String saleEndDateStr = preferences.getCouncilSaleEnd();
        String highlightEndDate = BuddyUtils.shiftDateByDays(saleEndDateStr, 14);

        if ((BuddyUtils.getLocalNowTimestamp().compareTo(saleEndDateStr) > 0) &&
                (BuddyUtils.getLocalNowTimestamp().compareTo(highlightEndDate) < 0)) {
            return String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_post_sale), preferences.getCouncilName());
        }
        if ((BuddyUtils.getLocalNowTimestamp().compareTo(highlightEndDate) >= 0) &&
                (BuddyUtils.getLocalNowTimestamp().compareTo(preferences.getAppVacationEnd()) < 0)) {
            return String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_vacation), preferences.getSeasonNext(), preferences.getCouncilName());
        }
        return String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_in_zip), zipCode);
    }

    /**
     * Uses the same date windows as buildEmptyZipMessage but the "still" variants; the post-sale
     * one takes no format arguments.
     */
    private String buildStillEmptyMessage() {
        String saleEndDateStr = preferences.getCouncilSaleEnd();
        String highlightEndDate = BuddyUtils.shiftDateByDays(saleEndDateStr, 14);

        if ((BuddyUtils.getLocalNowTimestamp().compareTo(saleEndDateStr) > 0) &&
                (BuddyUtils.getLocalNowTimestamp().compareTo(highlightEndDate) < 0)) {
            return BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_post_sale_still);
        }
        if ((BuddyUtils.getLocalNowTimestamp().compareTo(highlightEndDate) >= 0) &&
                (BuddyUtils.getLocalNowTimestamp().compareTo(preferences.getAppVacationEnd()) < 0)) {
            return String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_vacation), preferences.getSeasonNext(), preferences.getCouncilName());
        }
        return String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_in_zip_still), zipCode);
    }

    private void registerReceiver() {
        zipReceiver = new ZipReceiver();
        // The action and the extra that carries the command share the name "in_app_communication".
        IntentFilter intentFilter = new IntentFilter("in_app_communication");
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).registerReceiver(zipReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).unregisterReceiver(zipReceiver);
        // Cleared so the next registerReceiver builds a fresh receiver.
        zipReceiver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver in onCreateView, so each view lifetime holds one receiver.
        unregisterReceiver();
        // The loader id must match the one passed in onStart and in the receiver: getFragmentCode(2,
        // position) everywhere. Changing either argument in one place orphans the loader.
        loaderManager.destroyLoader(BuddyUtils.getFragmentCode(2,position));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner state is rebuilt from app-wide flags, because the view may be new and may
        // have missed broadcasts while paused.
        refreshLayout.setRefreshing(BuddyApplication.isFullScreenShown() || BuddyApplication.isSyncActive());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_show_zip, container, false);
        zipListView = rootView.findViewById(R.id.lv_display_zip);
        emptyView = rootView.findViewById(R.id.tv_empty_zip_fragment);
        // Starts with no cursor; onLoadFinished swaps in the loaded one.
        adapter = new ZipCursorAdapter(getContext(), null);
        zipListView.setAdapter(adapter);

        refreshLayout = rootView.findViewById(R.id.sr_swiperefresh_zip);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorAccent),
                ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimary));
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // This listener never starts a refresh itself. Every branch either stops the spinner with
        // a toast, or returns with the spinner still on and leaves a later broadcast or onResume to clear
        // it. The checks run in order: sign-in, then power save, then network.
        refreshLayout.setOnRefreshListener(() -> {
            String analyticsValue = "zip_fragment_" + zipCode;
            Analytics.logValueEvent("menu_refresh_swiped", analyticsValue);
            if (appExpired || !preferences.isEbuddeValidUser()) {
                refreshLayout.setRefreshing(false);
                BuddyUtils.showShortToast(BuddyApplication.getAppContext().getString(R.string.message_sign_into_ebudde), Toast.LENGTH_LONG);
                return;
            }
            if (BuddyUtils.shouldRetryPing()) {
                refreshLayout.setRefreshing(false);
                BuddyUtils.showPowerSaveWarning();
                return;
            }
            if (BuddyUtils.isNetworkConnected()) {
                // When a user refresh starts, the spinner is left on for the later broadcast to
                // stop.
                if (BuddyUtils.refreshUserIfNeeded()) {
                    return;
                }
                if (TextUtils.isEmpty(preferences.getStringOrNull("key_pref_zip_list_no_spaces"))) {
                    refreshLayout.setRefreshing(false);
                    BuddyUtils.showShortToast(BuddyApplication.getAppContext().getString(R.string.message_ziplist_needed), Toast.LENGTH_LONG);
                    return;
                }
                // The spinner is left on here, matching onResume, which also keeps it on while the
                // full screen is shown.
                if (BuddyApplication.isFullScreenShown()) {
                    String message = BuddyApplication.getAppContext().getString(R.string.message_progress_1);
                    BuddyUtils.showShortToast(message, Toast.LENGTH_SHORT);
                    return;
                }
                refreshLayout.setRefreshing(false);
                BuddyUtils.showShortToast(BuddyApplication.getAppContext().getString(R.string.message_connection_issues_try_again_later), Toast.LENGTH_LONG);
                return;
            }
            refreshLayout.setRefreshing(false);
            BuddyUtils.showShortToast(BuddyApplication.getAppContext().getString(R.string.message_network_unavailable), Toast.LENGTH_LONG);
        });

        registerReceiver();
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Selects shifts ending after the current time in this zip, ordered by the saved sort
        // clause. The time is fixed when the loader is created, so only a restart moves it
        // forward.
        String[] selectionArgs = {BuddyUtils.currentDateTimeString(), zipCode};
        return new CursorLoader(BuddyApplication.getAppContext(),
                ShiftContract.ShiftColumns.CONTENT_URI,
                null,
                "shift_end > ? AND zip = ?",
                selectionArgs,
                preferences.getSortOrderClause());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer holds one the loader is releasing.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        int visibility;
        if (data.getCount() > 0) {
            // INVISIBLE hides the empty text but keeps its layout space.
            visibility = View.INVISIBLE;
        }
        else {
            visibility = View.VISIBLE;
            // Chooses the message for an empty result. A user who is not valid gets the welcome
            // text, logged only when there is no uuid. A valid user without a zip list gets the
            // need-ziplist text. During a sync it is the stand-by text.
            if (!preferences.isEbuddeValidUser()) {
                if (!preferences.hasUuid()) {
                    Analytics.logTimestampedEvent("fragment_zip_welcome_shown");
                }
                emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_zip_tab_welcome), zipCode);
            }
            else {
                if (TextUtils.isEmpty(preferences.getStringOrNull("key_pref_zip_list_no_spaces"))) {
                    Analytics.logTimestampedEvent("fragment_need_ziplist_shown");
                    emptyMessage = BuddyApplication.getAppContext().getString(R.string.message_empty_screen_no_ziplist);
                }
                else {
                    // When no sync is running, emptyMessage keeps whatever onStart or the receiver last
                    // set; only the event is logged.
                    if (!BuddyApplication.isSyncActive()) {
                        Analytics.logValueEvent("fragment_zip_empty_shown", zipCode);
                    }
                    else {
                        emptyMessage = BuddyApplication.getAppContext().getResources().getString(R.string.message_stand_by_downloading_data);
                    }
                }
            }
            emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            emptyView.setText(emptyMessage);
        }
        emptyView.setVisibility(visibility);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt each time onStart runs, so the date windows are re-evaluated against the current
        // time.
        emptyMessage = buildEmptyZipMessage();

        // A zombie tab never starts a loader. An existing one is removed only when
        // loaderManager.hasRunningLoaders() reports true.
        if (zombie) {
            if (loaderManager.hasRunningLoaders()) {
                loaderManager.destroyLoader(BuddyUtils.getFragmentCode(2,position));
            }
        }
        else{
            // initLoader reuses an existing loader with this id and its last result; restartLoader
            // in the receiver forces a new query.
            loaderManager.initLoader(BuddyUtils.getFragmentCode(2,position),
                    null,
                    this);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppPreferences.getInstance();
        Bundle args = getArguments();
        // Scoped to this fragment, so the same loader ids on other pages do not clash.
        loaderManager = LoaderManager.getInstance(this);

        if (args != null) {
            zipCode = args.getString("zip", "oops!");
            position = args.getInt("position", -999);
        }
        else {
            zipCode = "oh oh!";
            position = -888;
        }
        selfRef = this;

        // Saved state replaces the argument values. zipCode is still re-derived from the
        // preferences just below.
        if (savedInstanceState != null) {
            zipCode = savedInstanceState.getString("zip", "");
            position = savedInstanceState.getInt("position", -888);
            zombie = savedInstanceState.getBoolean("zombie", false);
            appExpired = savedInstanceState.getBoolean("is_app_expired", false);
        }

        // The preference list has the final say. If the stored zip differs from the entry at
        // position minus two, the entry wins, and with no entry zipCode becomes "Zombie". zombie
        // keeps its restored value here.
        String zip = zipAtPosition();
        if (!zipCode.equals(zip)) {
            zipCode = zip;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreate reads back from savedInstanceState.
        outState.putString("zip", zipCode);
        outState.putInt("position", position);
        outState.putBoolean("zombie", zombie);
        outState.putBoolean("is_app_expired", appExpired);
    }

    /**
     * A non-static inner class, so it reads and writes the fragment's fields directly.
     * LocalBroadcastManager delivers it on the main thread, so the view calls run on the UI
     * thread.
     */
    private class ZipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fragCommand = intent.getStringExtra("in_app_communication");
            // Commands not listed keep -1 and match no case below, so they do nothing.
            int intCommand = -1;
            switch (fragCommand) {
                case "app_version_expired":
                    intCommand = 0;
                    break;
                case "zip_list_updated":
                    intCommand = 1;
                    break;
                case "sync_ziplist":
                    intCommand = 2;
                    break;
                case "sort_order_changed":
                    intCommand = 3;
                    break;
                case "server_job_completed":
                    intCommand = 4;
                    break;
                case "data_downloading":
                    intCommand = 5;
                    break;
                case "data_refreshing":
                    intCommand = 6;
                    break;
            }

            switch (intCommand) {
                case 0:
                    // Only the flag changes; the effect shows on the next swipe refresh.
                    appExpired = true;
                    break;
                case 1:
                    // The zip is recomputed for this position from the new list. For position 3, a
                    // list [a, b] gives "b". A list [a] is out of range, so the page becomes a
                    // zombie. A changed zip falls through to case 3 to restart the loader; the
                    // same zip returns early.
                    ArrayList<String> zipList = preferences.splitZipList(intent.getStringExtra("new_zip_list"));
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).refreshTabs();
                    }
                    String newZip = null;
                    try {
                        newZip = zipList.get(position - 2);
                    } catch (IndexOutOfBoundsException ignored) {}
                    if (newZip == null) {
                        // The position no longer maps to a zip. The loader is removed and zombie
                        // is set, so onStart will not start it again.
                        loaderManager.destroyLoader(BuddyUtils.getFragmentCode(2,position));
                        zombie = true;
                        return;
                    }
                    zombie = false;
                    if (!newZip.equals(zipCode)) {
                        zipCode = newZip;
                    } else {
                        return;
                    }
                case 3:
                    // The restart makes onCreateLoader read the current zip and sort order again.
                    loaderManager.restartLoader(BuddyUtils.getFragmentCode(2,position), null, selfRef);
                    break;
                case 2:
                    // The message is reset to the plain zip text before the reload, so an empty
                    // result shows it.
                    emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_in_zip), zipCode);
                    loaderManager.restartLoader(BuddyUtils.getFragmentCode(2,position), null, selfRef);
                    break;
                case 4:
                    String serverAction = intent.getStringExtra("server_action");
                    boolean jobSuccess = intent.getBooleanExtra("job_is_success", false);
                    // refresh_zips stops the spinner and, on success, resets the shown text.
                    // ebudde_login with a non-empty ziplist in the job details rebuilds the tabs
                    // and reloads.
                    if ("refresh_zips".equals(serverAction)) {
                        refreshLayout.setRefreshing(false);
                        if (jobSuccess) {
                            emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_in_zip), zipCode);
                            emptyView.setText(emptyMessage);
                        }
                    }
                    if ("ebudde_login".equals(serverAction)) {
                        Bundle jobDetails = intent.getBundleExtra("job_details");
                        if (!TextUtils.isEmpty(jobDetails.getString("ziplist"))) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).refreshTabs();
                            }
                            loaderManager.restartLoader(BuddyUtils.getFragmentCode(2,position), null, selfRef);
                        }
                    }
                    break;
                case 5:
                    int dataStatus = intent.getIntExtra("data_status", -1);

                    // This check comes before the status: while it holds, the server-error text is
                    // shown whatever data_status says.
                    if (BuddyUtils.shouldRetryPing()) {
                        refreshLayout.setRefreshing(false);
                        emptyMessage = BuddyApplication.getAppContext().getString(R.string.message_empty_screen_server_error);
                        emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        emptyView.setText(emptyMessage);
                        return;
                    }

                    // Statuses 2 and 5 show the server error, and 1 and 3 reset the message and
                    // reload. Status 0 turns the spinner on, and other values change nothing.
                    switch (dataStatus) {
                        case 2:
                        case 5:
                            refreshLayout.setRefreshing(false);
                            emptyMessage = BuddyApplication.getAppContext().getString(R.string.message_empty_screen_server_error);
                            emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            emptyView.setText(emptyMessage);
                            break;
                        case 1:
                            refreshLayout.setRefreshing(false);
                            emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_in_zip), zipCode);
                            loaderManager.restartLoader(BuddyUtils.getFragmentCode(2,position), null, selfRef);
                            break;
                        case 3:
                            refreshLayout.setRefreshing(false);
                            emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_in_zip), zipCode);
                            loaderManager.restartLoader(BuddyUtils.getFragmentCode(2,position), null, selfRef);
                            break;
                        case 0:
                            refreshLayout.setRefreshing(true);
                            break;
                    }
                    break;
                case 6:
                    int fullRefreshState = intent.getIntExtra("data_status", -1);
                    // Statuses 1 and 3 stop the spinner and write the still-empty text straight
                    // into the view without reloading. Statuses 2 and 5 only stop the spinner, and
                    // 0 starts it.
                    switch (fullRefreshState) {
                        case 1:
                        case 3:
                            refreshLayout.setRefreshing(false);
                            emptyMessage = buildStillEmptyMessage();
                            emptyView.setText(emptyMessage);
                            break;
                        case 2:
                        case 5:
                            refreshLayout.setRefreshing(false);
                            break;
                        case 0:
                            refreshLayout.setRefreshing(true);
                            break;
                    }
                    break;
            }
        }
    }
}
