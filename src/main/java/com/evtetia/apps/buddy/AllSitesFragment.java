/*
 * Shows every shift that has not yet ended across the user's stored zips as a swipe-to-refresh
 * list. Rows come from the shifts content provider through a CursorLoader and are swapped into a
 * ZipCursorAdapter. onCreate sets up preferences, the local broadcast receiver and the loader
 * manager, onCreateView builds the views, and onStart starts the loader; onDestroyView and
 * onDestroy tear down the loader and the receiver. When a load finishes, the row count is saved to
 * preferences, and if there are no rows the empty view shows a message chosen from the login,
 * ziplist, sync and season state. In-app broadcasts restart the loader, drive the refresh spinner,
 * rewrite that message and can set an expired flag that blocks manual refresh.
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
import java.util.Arrays;
import java.util.List;

/**
 * The fragment is its own loader callbacks, so the id from getDefaultFragmentCode(1) ties
 * initLoader, restartLoader and destroyLoader to the same query.
 */
public class AllSitesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private AppPreferences prefs;
    private ListView listView;
    private ZipCursorAdapter adapter;
    /**
     * Holds this fragment so the inner receiver can pass it to restartLoader as the callbacks;
     * inside AllSitesReceiver, this would refer to the receiver instead.
     */
    private AllSitesFragment fragment;
    /**
     * Text last chosen for the empty view; onStart resets it, and onLoadFinished and the receiver
     * overwrite it.
     */
    private String emptyMessage;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private LoaderManager loaderManager;
    private AllSitesReceiver receiver;
    /**
     * Set once an app_version_expired broadcast arrives and carried through onSaveInstanceState;
     * while true, a swipe only shows the sign-in toast.
     */
    private boolean appExpired = false;

    /**
     * Generates {@link #emptyMessage} for when no site data is available for this specific ziplist
     *
     * @return {@link #emptyMessage}
     */
    private String buildNoSitesMessage() {
        String councilSaleEndDate = prefs.getCouncilSaleEnd();
        // The post-sale window runs 14 days from the sale end; the timestamps below are compared
        // as strings, which orders them correctly only when they share one format.
        String councilPostSaleEndDate = BuddyUtils.shiftDateByDays(councilSaleEndDate, 14);

        // Example: 5 days after the sale end the first branch wins; 20 days after, and before the
        // vacation end, the second wins; otherwise, including any time before the sale ends, the
        // generic message is used.
        if (BuddyUtils.getLocalNowTimestamp().compareTo(councilSaleEndDate) > 0 && BuddyUtils.getLocalNowTimestamp().compareTo(councilPostSaleEndDate) < 0) {
            return String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_post_sale),
                    prefs.getCouncilName());
        } else if (BuddyUtils.getLocalNowTimestamp().compareTo(councilPostSaleEndDate) >= 0 && BuddyUtils.getLocalNowTimestamp().compareTo(prefs.getAppVacationEnd()) < 0) {
            return String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_vacation),
                    prefs.getSeasonNext(), prefs.getCouncilName());
        } else {
            // Three stored zips give "s", while one or none give an empty suffix, which fills the
            // message format.
            String possiblePlural = (prefs.getZipCount() > 1 ? "s" : "");
            return String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_all), possiblePlural);
        }
    }

    /**
     * Generates {@link #emptyMessage} for when no site data is available after a refresh
     *
     * @return {@link #emptyMessage}
     */
    private String buildNoSitesMessageStill() {
        String councilSaleEndDate = prefs.getCouncilSaleEnd();
        String councilPostSaleEndDate = BuddyUtils.shiftDateByDays(councilSaleEndDate, 14);

        if (BuddyUtils.getLocalNowTimestamp().compareTo(councilSaleEndDate) > 0 && BuddyUtils.getLocalNowTimestamp().compareTo(councilPostSaleEndDate) < 0) {
            // Unlike buildNoSitesMessage, the post-sale text here takes no format arguments, and
            // the vacation branch reuses the same vacation string.
            return BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_post_sale_still);
        } else if (BuddyUtils.getLocalNowTimestamp().compareTo(councilPostSaleEndDate) >= 0 && BuddyUtils.getLocalNowTimestamp().compareTo(prefs.getAppVacationEnd()) < 0) {
            return String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_vacation),
                    prefs.getSeasonNext(), prefs.getCouncilName());
        } else {
            String possiblePlural = (prefs.getZipCount() > 1 ? "s" : "");
            return String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_all_still), possiblePlural);
        }
    }

    /**
     * Registers {@link AllSitesReceiver} for the in-app messages sent by other components
     * inside {@link BuddyApplication}.
     */
    private void registerReceiver() {
        receiver = new AllSitesReceiver();
        // Every in-app message shares this one action; the receiver tells them apart by the extra
        // of the same name.
        IntentFilter filter = new IntentFilter("in_app_communication");
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext())
                .registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext())
                .unregisterReceiver(receiver);
        // Cleared so the next registerReceiver starts from a fresh instance.
        receiver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate(). Without it the receiver stays registered and keeps
        // calling into this fragment.
        unregisterReceiver();
    }

    // drops the sites loader
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same id that onStart passes to initLoader, so the next onStart builds a fresh loader for
        // the new view.
        loaderManager.destroyLoader(BuddyUtils.getDefaultFragmentCode(1));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // keeps the refresh spinner showing while the full screen progress or a sync is active
    @Override
    public void onResume() {
        super.onResume();
        // Reads the application-wide flags on each resume instead of relying on the spinner's last
        // state.
        swipeRefresh.setRefreshing(BuddyApplication.isFullScreenShown() || BuddyApplication.isSyncActive());
    }

    /**
     * Inflates the site list, its empty view and the swipe refresh layout.
     *
     * @param inflater           fragment gets inflated in hierarchy
     * @param container          parent view for fragment
     * @param savedInstanceState frozen state
     * @return root view of this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_show_all, container, false);
        listView = root.findViewById(R.id.lv_display_all);
        emptyView = root.findViewById(R.id.tv_empty_all_fragment);

        // Starts with no cursor; onLoadFinished swaps in the query result.
        adapter = new ZipCursorAdapter(getContext(), null);
        listView.setAdapter(adapter);

        swipeRefresh = root.findViewById(R.id.sr_swiperefresh_all);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorAccent),
                ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorPrimary));
        swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
        // A swipe never starts a download here: each branch either clears the spinner with a
        // toast, returns after refreshUserIfNeeded, or, when the full-screen progress is up,
        // leaves the spinner running with a progress toast.
        swipeRefresh.setOnRefreshListener(() -> {
            Analytics.logValueEvent("menu_refresh_swiped", "all_fragment");
            // Checked first, so an expired app or an invalid user never reaches the network
            // checks.
            if (appExpired || !prefs.isEbuddeValidUser()) {
                swipeRefresh.setRefreshing(false);
                BuddyUtils.showShortToast(
                        BuddyApplication.getAppContext().getString(R.string.message_sign_into_ebudde),
                        Toast.LENGTH_LONG);
            } else {
                // When shouldRetryPing is true, the power-save warning replaces any refresh
                // attempt.
                if (BuddyUtils.shouldRetryPing()) {
                    swipeRefresh.setRefreshing(false);
                    BuddyUtils.showPowerSaveWarning();
                } else {
                    if (BuddyUtils.isNetworkConnected()) {
                        // A true result returns without clearing the spinner, leaving it running.
                        if (BuddyUtils.refreshUserIfNeeded()) return;
                        // cannot let download until at least one ziplist item exist
                        if (TextUtils.isEmpty(prefs.getStringOrNull("key_pref_zip_list_no_spaces"))) {
                            swipeRefresh.setRefreshing(false);
                            BuddyUtils.showShortToast(
                                    BuddyApplication.getAppContext().getString(R.string.message_ziplist_needed),
                                    Toast.LENGTH_LONG);
                            return;
                        }
                        // Only here is the spinner left on; with no full-screen progress, the
                        // swipe ends with the connection-issues toast.
                        if (BuddyApplication.isFullScreenShown()) {
                            BuddyUtils.showShortToast(BuddyApplication.getAppContext().getString(R.string.message_progress_1),
                                    Toast.LENGTH_SHORT);
                        } else {
                            swipeRefresh.setRefreshing(false);
                            BuddyUtils.showShortToast(BuddyApplication.getAppContext().getString(R.string.message_connection_issues_try_again_later),
                                    Toast.LENGTH_LONG);
                        }
                    } else {
                        swipeRefresh.setRefreshing(false);
                        BuddyUtils.showShortToast(
                                BuddyApplication.getAppContext().getString(R.string.message_network_unavailable),
                                Toast.LENGTH_LONG);
                    }
                }
            }
        });
        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] arrayZip = prefs.getZipArray();

        // Construct the new query in the form of a Cursor Loader on the shifts table:
        // shifts not yet ended within the user's zips.
        String selectionClause = "shift_end > ? AND zip IN " + BuddyUtils.sqlPlaceholders(arrayZip.length);
        // Taken once per loader creation, so a loader keeps this cutoff until restartLoader calls
        // onCreateLoader again.
        String timeNow = BuddyUtils.currentDateTimeString();

        List<String> strings = new ArrayList<>();
        strings.add(timeNow);
        strings.addAll(Arrays.asList(arrayZip));
        // Example: with zips A and B the args are [timeNow, A, B], the time for shift_end and one
        // value per zip, in the order of the clause.
        String[] selectionArgs = strings.toArray(new String[0]);

        // The sort order comes from preferences, which is why a sort_order_changed broadcast
        // restarts the loader.
        return new CursorLoader(BuddyApplication.getAppContext(),
                ShiftContract.ShiftColumns.CONTENT_URI, null, selectionClause, selectionArgs, prefs.getSortOrderClause());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Releases the adapter's cursor when the loader is reset.
     *
     * @param loader the Loader being reset
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor when the loader resets.
        adapter.swapCursor(null);
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped in before the count check, so the list and the empty view reflect
        // the same result.
        adapter.swapCursor(data);
        int numSites = data.getCount();
        if (numSites > 0) {
            emptyView.setVisibility(View.INVISIBLE);
            // Stored under key_pref_num_current_sites on every load, and 0 when the result is
            // empty, so the value always tracks the latest query.
            prefs.putInt("key_pref_num_current_sites", numSites);
        } else {    // no sites to be displayed for this ziplist
            prefs.putInt("key_pref_num_current_sites", 0);
            // The checks run in this order: an invalid user gets the start-aligned welcome; a
            // valid user with no ziplist, then one with an active sync, then any other valid user
            // gets a centred message.
            if (!prefs.isEbuddeValidUser()) {
                if (!prefs.hasUuid()) {
                    // Logged only when no uuid is stored yet.
                    Analytics.logTimestampedEvent("fragment_all_welcome_shown");
                }
                emptyMessage = BuddyApplication.getAppContext().getString(R.string.message_all_tab_welcome);
                emptyView.setGravity(Gravity.START);
            } else {
                if (TextUtils.isEmpty(prefs.getStringOrNull("key_pref_zip_list_no_spaces"))) {
                    Analytics.logTimestampedEvent("fragment_need_ziplist_shown");
                    emptyMessage = BuddyApplication.getAppContext().getString(R.string.message_empty_screen_no_ziplist);
                } else {
                    if (BuddyApplication.isSyncActive()) {
                        emptyMessage = BuddyApplication.getAppContext().getResources().getString(R.string.message_stand_by_downloading_data);
                    } else {
                        Analytics.logTimestampedEvent("fragment_all_empty_shown");
                        emptyMessage = buildNoSitesMessage();
                    }
                }
                emptyView.setGravity(Gravity.CENTER);
            }
            emptyView.setText(emptyMessage);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // resets the empty message and starts the sites loader
    @Override
    public void onStart() {
        super.onStart();
        // Resets the message to the generic form before the loader runs; the view text itself
        // changes only when onLoadFinished or the receiver sets it.
        String possiblePlural = (prefs.getZipCount() > 1 ? "s" : "");
        emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_all), possiblePlural);
        // The loader starts only when getActivity() is non-null and after onCreate() has set loaderManager.
        if ((getActivity() != null) && (loaderManager != null)) {
            loaderManager.initLoader(BuddyUtils.getDefaultFragmentCode(1), null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // sets up preferences, the receiver and the loader manager, and restores the expired flag
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPreferences.getInstance();
        fragment = this;
        registerReceiver();
        // Created here, before onStart, so the null check in onStart passes on a normal start.
        loaderManager = LoaderManager.getInstance(this);
        if (savedInstanceState != null) {
            // Restores the flag saved in onSaveInstanceState; it defaults to false on a fresh start.
            appExpired = savedInstanceState.getBoolean("is_app_expired", false);
        }
    }

    // saves the expired flag
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_app_expired", appExpired);
    }

    /**
     * Receives messages describing relevant system state changes, such as sync/UI updates.
     */
    private class AllSitesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action name travels in an extra keyed by the filter's own action string.
            String action = intent.getStringExtra("in_app_communication");
            switch (action) {
                case "app_version_expired":
                    appExpired = true;
                    break;
                // Falls through into sort_order_changed, so after the tabs refresh the loader also
                // restarts with the new zips.
                case "zip_list_updated":
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).refreshTabs();
                    }
                case "sort_order_changed":
                    // restartLoader rebuilds the query through onCreateLoader, picking up the
                    // current zips, sort order and time.
                    loaderManager.restartLoader(BuddyUtils.getDefaultFragmentCode(1), null, fragment);
                    break;
                case "sync_ziplist":
                    // Resets the generic message with the plural suffix for the current zip count
                    // before reloading.
                    emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_all),
                            (prefs.getZipCount() > 1 ? "s" : ""));
                    loaderManager.restartLoader(BuddyUtils.getDefaultFragmentCode(1), null, fragment);
                    break;
                case "server_job_completed":
                    String serverAction = intent.getStringExtra("server_action");
                    intent.getBooleanExtra("job_is_success", false);
                    Bundle jobDetails = intent.getBundleExtra("job_details");
                    // Only a login result that carries a non-empty ziplist refreshes the tabs and
                    // reloads; other server jobs change nothing here.
                    if (("ebudde_login".equals(serverAction))) {
                        String zipList = jobDetails.getString("ziplist");
                        if (!TextUtils.isEmpty(zipList)) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).refreshTabs();
                            }
                            loaderManager.restartLoader(BuddyUtils.getDefaultFragmentCode(1), null, fragment);
                        }
                    }
                    break;
                case "data_downloading":
                    int statusDownloading = intent.getIntExtra("data_status", -1);
                    // When shouldRetryPing is true, the status is not read: the server error text
                    // is shown, and the break leaves the outer switch.
                    if (BuddyUtils.shouldRetryPing()) {
                        swipeRefresh.setRefreshing(false);
                        emptyMessage = BuddyApplication.getAppContext().getString(R.string.message_empty_screen_server_error);
                        emptyView.setGravity(Gravity.CENTER);
                        emptyView.setText(emptyMessage);
                        break;
                    }
                    // Status 0 turns the spinner on, 2 and 5 show the server error text, and 1 and
                    // 3 reset the generic message and reload; any other value changes nothing.
                    switch (statusDownloading) {
                        case 0:
                            swipeRefresh.setRefreshing(true);
                            break;
                        case 2:
                        case 5:
                            swipeRefresh.setRefreshing(false);
                            emptyMessage = BuddyApplication.getAppContext().getString(R.string.message_empty_screen_server_error);
                            emptyView.setGravity(Gravity.CENTER);
                            emptyView.setText(emptyMessage);
                            break;
                        case 1:
                            swipeRefresh.setRefreshing(false);
                            emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_all),
                                    (prefs.getZipCount() > 1 ? "s" : ""));
                            loaderManager.restartLoader(BuddyUtils.getDefaultFragmentCode(1), null, fragment);
                            break;
                        case 3:
                            swipeRefresh.setRefreshing(false);
                            emptyMessage = String.format(BuddyApplication.getAppContext().getString(R.string.message_no_sites_available_all),
                                    (prefs.getZipCount() > 1 ? "s" : ""));
                            loaderManager.restartLoader(BuddyUtils.getDefaultFragmentCode(1), null, fragment);
                            break;
                    }
                    break;
                case "data_refreshing":
                    int status = intent.getIntExtra("data_status", -1);
                    // Unlike data_downloading, statuses 2 and 5 only stop the spinner, and 1 and 3
                    // set the still-empty text without restarting the loader.
                    switch (status) {
                        case 0:
                            swipeRefresh.setRefreshing(true);
                            break;
                        case 2:
                            swipeRefresh.setRefreshing(false);
                            break;
                        case 5:
                            swipeRefresh.setRefreshing(false);
                            break;
                        case 1:
                        case 3:
                            swipeRefresh.setRefreshing(false);
                            emptyMessage = buildNoSitesMessageStill();
                            // Only the text changes; the view keeps the visibility the last load
                            // gave it.
                            emptyView.setText(emptyMessage);
                            break;
                    }
                    break;
            }
        }
    }

}
