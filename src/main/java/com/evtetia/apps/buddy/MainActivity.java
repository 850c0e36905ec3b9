/*
 * Runs the app's main screen: a tabbed pager that, on every start, first decides whether the
 * normal layout may be shown at all. onCreate either forwards devices that haven't finished
 * onboarding to the welcome screen, or builds the pager and picks the tab to restore. onStart runs
 * the blocking checks in a fixed order (country, expiry, login, then sale dialogs), and each later
 * check skips itself once an earlier one has blocked. onResume handles the extras of the intent
 * that launched or reused the activity, at most once per intent. A local broadcast receiver, alive
 * from onCreate to onDestroy, turns sync and server-job events into toasts and dialogs.
 */
package com.evtetia.apps.buddy;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.data.ServerApi;
import com.evtetia.apps.buddy.data.ShiftSyncManager;
import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.evtetia.apps.buddy.prefs.SettingsActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Also listens to its own tab layout so that only user tab changes are saved. Tab index 0 is
 * treated as the recent-alerts tab and 1 as the default tab; the pager adapter supplies all other
 * tabs and their titles.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * -1 means no tab has been chosen yet; onResume swaps it for tab 1, and onSaveInstanceState
     * and onTabSelected persist it.
     */
    private int currentTab = -1;
    /**
     * Read from preferences in onStart and cleared only after the hint animation has run, so the
     * hint keeps waiting until a focus change meets all of its conditions.
     */
    private boolean swipeHintPending = false;
    /**
     * False from onStart until the end of onResume, so the tab selections caused by
     * setupWithViewPager and setCurrentItem are not recorded as user choices.
     */
    private boolean tabListenerActive = false;
    private AppPreferences preferences;
    private MainPagerAdapter pagerAdapter;
    private InAppReceiver inAppReceiver;
    /**
     * Filled once in onCreate with nine strings; pickProgressMessage indexes into it and needs at
     * least three entries for its random branch.
     */
    private ArrayList<String> progressMessages;
    private int lastMessageIndex;
    /**
     * Set by the expiry and country checks; the refresh and settings menu items refuse to act
     * while it is true. It is never reset.
     */
    private boolean versionExpired = false;
    private boolean nonUsBlocked = false;
    private boolean loginInvalid = false;
    /**
     * Any true blocking flag makes the later checks in onStart return early and keeps the normal
     * layout hidden. accessBlocked also finishes the activity in onStop.
     */
    private boolean accessBlocked = false;
    /**
     * The two battery flags are true only while their dialog is on screen, so the power-save
     * warning and a second copy of a dialog are not stacked on top of them.
     */
    private boolean batteryDialogShown = false;
    private boolean batteryInstructionsShown = false;
    /**
     * Starts true for the launch intent and is set true again by onNewIntent; onResume clears it
     * after the intent handlers run, so a plain resume doesn't replay an old notification action.
     */
    private boolean isNewIntent = true;
    /**
     * Set by whichever intent handler acts first, so the other handlers ignore the same intent.
     */
    private boolean launchEventCaptured = false;
    private boolean jumpedToRecents = false;
    /**
     * The four dialog flags limit each dialog to once per activity instance. They are saved in the
     * bundle and read back in onCreate so that a rotation doesn't show the dialog again.
     */
    private boolean expiringSoonShown = false;
    private boolean vacationShown = false;
    private boolean saleEndingShown = false;
    private boolean saleOverShown = false;
    /**
     * Kept apart from getIntent so that the menu and the intent handlers always read the latest
     * intent, which onNewIntent replaces.
     */
    private Intent launchIntent;
    /**
     * Once the battery dialog has been shown, maybeShowBatteryDialog won't show it again for this
     * instance, while the receiver still can.
     */
    private boolean powerSaveChecked = false;

    /**
     * The last known screen orientation; orientationChanged compares against it to tell a rotation
     * from a real launch.
     */
    private int orientation;
    private LinearLayout normalLayout;
    private ScrollView invalidLoginScroll;
    private ScrollView expiredScroll;
    private TextView demoText;
    /**
     * Kept so onStop can cancel a running hint animation, whose cancel listener then ends the fake
     * drag.
     */
    private ValueAnimator swipeHintAnimator;
    private Button invalidLoginButton;
    private Button expiredButton;


    /**
     * The order of steps matters. The update checks run before recordLastLaunch, so
     * checkVersionRefresh still sees the previous launch time, and the launch counter is read by
     * onFirstLaunch before any recordLaunch call raises it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        preferences = AppPreferences.getInstance();
        // Runs before anything else reads preferences, so every later read sees the current key
        // names.
        preferences.migrateLegacyKeys();

        // Create Oreo channels
        if (BuddyUtils.isOreoOrLater() && !preferences.isFlagSet("key_pref_notification_channel_created")) {
            // The channels are created only on Oreo and later, and only until the channel-created
            // flag is set.
            BuddyUtils.createNotificationChannels();
        }

        // Check the install referrer
        BuddyUtils.checkInstallReferrer();

        // If this is the first launch, run relevant code
        if (preferences.getNumLaunches() == 0) {
            // A launch count of zero marks the first launch; both onboarding and normal start-up
            // call recordLaunch further down, so this runs at most once per install as long as the
            // counter persists.
            onFirstLaunch();
        }

        // If we have successfully onboarded, check for updates
        if (!TextUtils.isEmpty(preferences.getStringOrNull("milestone_02_device_info_updated"))) {

            // Check for OS and/or app update
            checkOsUpgrade();
            // The OS and app version checks, and the periodic version refresh, run only once the
            // device-info milestone is set, since they compare against stored device info.
            checkAppUpgrade();
            // Runs before recordLastLaunch below, so the day gap it measures is from the previous
            // launch.
            checkVersionRefresh();
        }

        // Set last launch timestamp
        preferences.recordLastLaunch();

        // If the device is not onboarded, or if onboarding is in process...
        if (BuddyUtils.isOnboardingIncomplete()) {

            // Onboarding launches are counted here because the normal branch, which has its own
            // recordLaunch, is skipped.
            preferences.recordLaunch();

            Intent intent = getIntent();
            // A notification dialog id of -1 means none; any other id is copied with its title and
            // message so the welcome screen can show that dialog instead.
            int notifId = intent.getIntExtra("dialog_message_id", -1);
            Intent onboardingIntent = new Intent(this, WelcomeActivity.class);
            if (-1 != notifId) {
                onboardingIntent.putExtra("dialog_message_id", notifId);
                onboardingIntent.putExtra("dialog_title", intent.getStringExtra("dialog_title"));
                onboardingIntent.putExtra("dialog_message", intent.getStringExtra("dialog_message"));
            }

            // Jump to Welcome activity and finish this one
            startActivity(onboardingIntent);
            // Finishing here leaves no views set up, so every lifecycle method after this point
            // must tolerate null view fields.
            finish();

        } else {
            // Store a copy of the launch intent for use in subsequent onCreate and onResume
            launchIntent = getIntent();

            // Debug logging stays on while this activity exists; onDestroy turns it off.
            BuddyApplication.setDebugLogging(true);

            setContentView(R.layout.activity_main);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            normalLayout = findViewById(R.id.ll_normal_layout);
            invalidLoginScroll = findViewById(R.id.sv_invalid_login);
            expiredScroll = findViewById(R.id.sv_expired_version);
            invalidLoginButton = findViewById(R.id.but_invalid_login);
            expiredButton = findViewById(R.id.but_expired);
            demoText = findViewById(R.id.tv_demo);

            viewPager = findViewById(R.id.view_pager);
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
            // The adapter has to be set before setupWithViewPager so that the tabs are built from
            // its page titles.
            viewPager.setAdapter(pagerAdapter);

            tabLayout = findViewById(R.id.welcome_tab_layout);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(this);

            loadProgressMessages();
            // The receiver is registered for the whole lifetime of the activity, not just while it
            // is visible, and unregistered in onDestroy.
            registerInAppReceiver();

            int lastViewedTab = -1;
            String lastViewedTabName = "";

            // If screen is rotated, grab last tab position from bundle
            if (savedInstanceState != null) {
                // After a rotation, the once-per-instance dialog flags and the orientation come
                // from the saved bundle, so the dialogs don't show again and the rotation isn't
                // counted as a launch.
                expiringSoonShown = savedInstanceState.getBoolean("have_shown_expiring_soon_dialog", false);
                vacationShown = savedInstanceState.getBoolean("have_shown_vacation_dialog", false);
                saleEndingShown = savedInstanceState.getBoolean("have_shown_sale_ending_dialog", false);
                saleOverShown = savedInstanceState.getBoolean("have_shown_sale_over_dialog", false);
                // The current orientation is only the fallback; the saved value is what
                // orientationChanged compares against below.
                orientation = savedInstanceState.getInt("orientation", getResources().getConfiguration().orientation);
                lastViewedTab = savedInstanceState.getInt("tab_position", -1);
                lastViewedTabName = savedInstanceState.getString("tab_title", "");
            } else {
                // Grab last tab position from preferences
                orientation = getResources().getConfiguration().orientation;
                // On a fresh start, the last tab comes from the preferences that onTabSelected and
                // handleFullScreenAlertIntent write.
                lastViewedTab = preferences.getInt("key_pref_last_tab_viewed_position", -1);
                lastViewedTabName = preferences.getString("key_pref_last_tab_viewed_title", "");
            }
            // An out-of-range position should give a null title, and a null title blocks the
            // restore below.
            CharSequence title = pagerAdapter.getPageTitle(lastViewedTab);

            // Determine whether to restore tab position
            long lastExitTimestamp = preferences.getLong("key_pref_last_exit_timestamp");
            if (!orientationChanged()) {
                // On a fresh start the orientation was just read from the configuration, so this
                // returns false and the launch is counted; after a rotation the saved orientation
                // usually differs, so it is not.
                preferences.recordLaunch();
            }
            BuddyUtils.resetPingState();
            // The tab is restored only if the app left within the last 900000 ms (15 minutes) and
            // the saved position is in range with an unchanged title. For example, if the zip tab
            // list changed so that position 3 now has another title, the saved choice is dropped
            // and onResume falls back to tab 1.
            if ((System.currentTimeMillis() - lastExitTimestamp < 900000L)
                    && (-1 != lastViewedTab) && (lastViewedTab < pagerAdapter.getCount()) && (null != title) && (lastViewedTabName.equals(title.toString()))) {
                currentTab = lastViewedTab;
            }
        }
    }

    /**
     * The checked sort item has to match the values stored by the sort menu actions: 1 is
     * business, 2 is recent, and anything else, including 0, is date.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Set appropriate sort order checkbox
        int sort = preferences.getSortOrder();
        MenuItem item;
        switch (sort) {
            case 1:
                item = menu.findItem(R.id.action_sort_business);
                break;
            case 2:
                item = menu.findItem(R.id.action_sort_recent);
                break;
            default:
                item = menu.findItem(R.id.action_sort_date);
        }
        // The menu resource must contain all three sort items, or item would be null here.
        item.setChecked(true);

        return true;
    }

    /**
     * Releases what onCreate set up and clears app-wide state flags, so a later instance doesn't
     * see a sync, login or full-screen alert as still active.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onDestroy also runs after the onboarding branch finished early, when no receiver was
        // registered and tabLayout is null; tabLayout is checked for that case.
        unregisterInAppReceiver();
        BuddyApplication.setDebugLogging(false);
        if (null != tabLayout) {
            tabLayout.removeOnTabSelectedListener(this);
        }

        // Clear any flags that prevent launching EBUDDE login and update zipcode list operations
        preferences.putString("flag_ebudde_login_pending", null);
        preferences.putString("flag_update_ziplist_pending", null);
        BuddyApplication.setSyncActive(false);
        BuddyApplication.setFullScreenShown(false);
        BuddyApplication.setLoginActive(false);
    }

    /**
     * A reused instance gets a new intent here; resetting the per-intent flags lets the next
     * onResume handle its extras as if it were a fresh launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with launchIntent.
        setIntent(intent);
        launchIntent = intent;
        isNewIntent = true;
        launchEventCaptured = false;
        jumpedToRecents = false;
        // The expiring-soon flag is reset so that a new expiring-soon notification can show its
        // dialog again.
        expiringSoonShown = false;
    }

    /**
     * Every case falls through to the superclass result. Sort items check themselves at once
     * because the framework doesn't toggle checkable items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_alert_summary:
                Analytics.logTimestampedEvent("menu_alert_summary_opened");
                showAlertSummaryDialog();
                break;

            case R.id.action_ebudde:
                Analytics.logTimestampedEvent("menu_ebudde_launched");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the launch URL from preferences in whatever app handles ACTION_VIEW; if
                // none exists, the error is logged and no toast is shown.
                intent.setData(Uri.parse(preferences.getEbuddeLaunchUrl()));
                Analytics.logScreen(this, "screen_ebudde");
                try {
                    startActivity(intent);
                    BuddyUtils.showShortToast(getString(R.string.message_launching_ebudde), Toast.LENGTH_SHORT);
                } catch (ActivityNotFoundException e) {
                    BuddyUtils.logError(TAG, "action_ebudde: no such activity");
                    BuddyUtils.logException(TAG, e);
                }
                break;

            // Launch the FAQ activity
            case R.id.action_faq:
                Analytics.logTimestampedEvent("menu_faq_opened");
                intent = new Intent(BuddyApplication.getAppContext(), FAQActivity.class);
                // If the activity was opened from a full-screen alert, the marker is passed on,
                // presumably so the next screen can also show over the lock screen.
                if (launchIntent.hasExtra("launched_from_fs_alert")) {
                    intent.putExtra("launched_from_fs_alert", true);
                }
                startActivity(intent);
                break;

            // Launch the feedback (email) functionality
            case R.id.action_feedback:
                Analytics.logTimestampedEvent("menu_feedback_opened");
                Analytics.logScreen(this, "screen_feedback");
                sendFeedbackEmail();
                break;

            // Launch the legalese activity
            case R.id.action_legalese:
                Analytics.logTimestampedEvent("menu_legalese_opened");
                intent = new Intent(BuddyApplication.getAppContext(), LegaleseActivity.class);
                if (launchIntent.hasExtra("launched_from_fs_alert")) {
                    intent.putExtra("launched_from_fs_alert", true);
                }
                startActivity(intent);
                break;

            case R.id.action_refresh:
                Analytics.logValueEvent("menu_refresh_user_click", "main_activity");
                String toastText;
                // The refresh action first checks the blocking and environment conditions:
                // signed-in user, then the ping-retry power-save state, then network.
                if (versionExpired || !preferences.isEbuddeValidUser()) {
                    toastText = BuddyApplication.getAppContext().getString(R.string.message_sign_into_ebudde);
                    BuddyUtils.showShortToast(toastText, Toast.LENGTH_LONG);
                } else {
                    if (BuddyUtils.shouldRetryPing()) {
                        BuddyUtils.showPowerSaveWarning();
                    } else if (!BuddyUtils.isNetworkConnected()) {
                        toastText = BuddyApplication.getAppContext().getString(R.string.message_network_unavailable);
                        BuddyUtils.showShortToast(toastText, Toast.LENGTH_LONG);
                    } else {
                        // Sync in progress, do nothing
                        if (BuddyApplication.isSyncActive()) {
                            break;
                        }
                        // When refreshUserIfNeeded starts nothing, the toast explains why: no zip
                        // list yet, a full-screen alert is showing, or otherwise connection
                        // trouble.
                        if (!BuddyUtils.refreshUserIfNeeded()) {
                            // No refresh was started, so tell the user why
                            if (TextUtils.isEmpty(preferences.getStringOrNull("key_pref_zip_list_no_spaces"))) {
                                toastText = BuddyApplication.getAppContext().getString(R.string.message_ziplist_needed);
                                BuddyUtils.showShortToast(toastText, Toast.LENGTH_LONG);
                            } else {
                                if (BuddyApplication.isFullScreenShown()) {
                                    toastText = BuddyApplication.getAppContext().getString(R.string.message_progress_1);
                                    BuddyUtils.showShortToast(toastText, Toast.LENGTH_SHORT);
                                } else {
                                    toastText = BuddyApplication.getAppContext().getString(R.string.message_connection_issues_try_again_later);
                                    BuddyUtils.showShortToast(toastText, Toast.LENGTH_LONG);
                                }
                            }
                        }
                    }
                }
                break;

            case R.id.action_settings:
                // Settings stay out of reach once the version is marked expired, which also holds
                // for the non-US block.
                if (!versionExpired) {
                    Analytics.logTimestampedEvent("menu_settings_opened");
                    intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(intent);
                } else {
                    toastText = getString(R.string.message_please_update_app);
                    BuddyUtils.showShortToast(toastText, Toast.LENGTH_LONG);
                }
                break;

            case R.id.action_sort_business:
                Analytics.logTimestampedEvent("menu_sort_pressed");
                Analytics.setUserProperty("pref_sort_order", "business");
                item.setChecked(true);
                // The stored sort values 1, 2 and 0 are the ones onCreateOptionsMenu maps back to
                // checked items.
                preferences.setSortOrder(1);
                toastText = getString(R.string.message_sorted_by_business);
                BuddyUtils.showShortToast(toastText, Toast.LENGTH_SHORT);
                break;

            case R.id.action_sort_recent:
                Analytics.logTimestampedEvent("menu_sort_pressed");
                Analytics.setUserProperty("pref_sort_order", "recent");
                item.setChecked(true);
                preferences.setSortOrder(2);
                toastText = getString(R.string.message_sorted_by_most_recent);
                BuddyUtils.showShortToast(toastText, Toast.LENGTH_SHORT);
                break;

            case R.id.action_sort_date:
                Analytics.logTimestampedEvent("menu_sort_pressed");
                Analytics.setUserProperty("pref_sort_order", "date");
                item.setChecked(true);
                preferences.setSortOrder(0);
                toastText = getString(R.string.message_sorted_by_date);
                BuddyUtils.showShortToast(toastText, Toast.LENGTH_SHORT);
                break;
        }

        // The superclass result is returned even for handled items; the framework doesn't use it
        // to decide whether the menu was handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.logTimestampedEvent("main_activity_paused");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Runs after onStart and before onResume, so the flags and currentTab restored here are in
     * place before the intent handlers and tab selection in onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // is_new_intent and the other two per-intent flags are only restored here, not in
        // onCreate, so a rotation in the middle of an intent keeps its handled state.
        isNewIntent = savedInstanceState.getBoolean("is_new_intent", false);
        launchEventCaptured = savedInstanceState.getBoolean("analytics_launch_event_captured", false);
        jumpedToRecents = savedInstanceState.getBoolean("already_jumped_to_recents", false);

        int lastViewedTab = savedInstanceState.getInt("tab_position", -1);
        String lastViewedTabName = savedInstanceState.getString("tab_title", "");
        CharSequence title = pagerAdapter.getPageTitle(lastViewedTab);

        // Determine whether to restore tab position
        long lastExitTimestamp = preferences.getLong("key_pref_last_exit_timestamp");
        // Uses the same rule as onCreate: less than 15 minutes since the last exit, an in-range
        // position and a matching title.
        if ((System.currentTimeMillis() - lastExitTimestamp < 900000L)
                && (-1 != lastViewedTab) && (lastViewedTab < pagerAdapter.getCount()) && (null != title) && (lastViewedTabName.equals(title.toString()))) {
            currentTab = lastViewedTab;
        }
    }

    /**
     * Runs the intent handlers in a fixed order. The full-screen alert comes first so its tab
     * choice wins, and each handler bails once launchEventCaptured is set, so at most one acts per
     * intent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logTimestampedEvent("main_activity_resumed");

        // Check if in demo mode, then show corresponding text at top of screen
        if (preferences.isDemoAccount()) {
            // Only shows or hides the demo banner; demo accounts are otherwise handled in
            // checkInvalidLogin and in the upgrade checks.
            demoText.setVisibility(View.VISIBLE);
        } else {
            demoText.setVisibility(View.GONE);
        }

        // Refreshing the tabs first means the page count used below reflects any change to the zip
        // list.
        refreshTabs();
        handleFullScreenAlertIntent();
        handleExpiringSoonIntent();
        handleUpdateIntent();
        handleGeneralDialogIntent();
        handleNotificationDialogIntent();

        maybeShowBatteryDialog();

        // Falls back to tab 1 when nothing was restored or chosen, or when the saved tab no longer
        // exists, for example tab 4 after the adapter shrank to three pages.
        if ((-1 == currentTab) || (currentTab >= pagerAdapter.getCount())) {
            currentTab = 1;
        }
        viewPager.setCurrentItem(currentTab, true);
        tabLayout.setScrollPosition(currentTab, 0.0f, true);
        // Only from this point are tab selections treated as user choices; the programmatic
        // selection above is not saved.
        tabListenerActive = true;

        // Clear any outstanding alert notifications
        if (currentTab == 0) {
            // Opening the recent-alerts tab counts as having seen the pending alert notifications.
            BuddyUtils.cancelAlertNotifications();
        }

        // Any later onResume without a new intent skips all of the intent handlers.
        isNewIntent = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones read back in onCreate (orientation and dialog flags)
        // and in onRestoreInstanceState (per-intent flags and tab).
        outState.putInt("orientation", orientation);
        outState.putInt("tab_position", currentTab);
        CharSequence title = pagerAdapter.getPageTitle(currentTab);
        if (null != title) {
            // The title is stored with the position so the restore can confirm the same tab is
            // still at that position.
            outState.putString("tab_title", title.toString());
        }
        outState.putBoolean("is_new_intent", isNewIntent);
        outState.putBoolean("analytics_launch_event_captured", launchEventCaptured);
        outState.putBoolean("already_jumped_to_recents", jumpedToRecents);
        outState.putBoolean("have_shown_expiring_soon_dialog", expiringSoonShown);
        outState.putBoolean("have_shown_sale_ending_dialog", saleEndingShown);
        outState.putBoolean("have_shown_sale_over_dialog", saleOverShown);
        outState.putBoolean("have_shown_vacation_dialog", vacationShown);
    }

    /**
     * Recomputes the visible layout on every start. Both block overlays are hidden and their flags
     * cleared, then the checks run and can set them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Disarmed until onResume has set the tab, so selections made during start-up are ignored.
        tabListenerActive = false;
        BuddyApplication.setInForeground(true);

        // If we flagged that there is an animation pending, sense that
        swipeHintPending = preferences.shouldShowDragAnimation();

        // Validate we can show main. This is true unless we're otherwise handled.
        expiredScroll.setVisibility(View.GONE);
        accessBlocked = false;
        invalidLoginScroll.setVisibility(View.GONE);
        loginInvalid = false;
        // Order matters: each later check returns early if an earlier one set a blocking flag, so
        // the country block takes precedence over expiry, and expiry over an invalid login.
        checkCountryBlock();
        checkAppExpiry();
        checkInvalidLogin();
        checkSaleDialogs();

        // If mainline is blocked for some reason, don't bother going further
        if (nonUsBlocked || accessBlocked || loginInvalid) {
            // When blocked, the normal layout stays hidden and no refresh starts.
            return;
        }

        // Make the displays visible.
        Analytics.logTimestampedEvent("layout_normal_shown");
        normalLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);

        // Trigger a refresh if required
        if (preferences.shouldRefreshNextLaunch()) {
            // A refresh flagged for the next launch runs once, and the flag is cleared at once so
            // it isn't started again on the next start.
            ServerApi.startJob("refresh_zips");
            preferences.setRefreshNextLaunch(false);
        }
    }

    /**
     * Saves the exit time used by the 15-minute tab-restore window and may schedule a cleanup job
     * in case the user doesn't return.
     */
    @Override
    protected void onStop() {

        super.onStop();

        BuddyApplication.setInForeground(false);
        preferences.putLong("key_pref_last_exit_timestamp", System.currentTimeMillis());

        // Cancelling fires the animator's cancel listener, which ends the fake drag, so the pager
        // isn't left partly dragged.
        if (null != swipeHintAnimator) {
            swipeHintAnimator.cancel();
            swipeHintAnimator = null;
        }

        // Have the user been in app for more than 10 launches
        if (preferences.isNew() && preferences.getNumLaunches() > 10) {
            // Unsubscribe "new" topic
            preferences.markNotNew();
            FirebaseMessaging.getInstance().unsubscribeFromTopic("new");
        }

        if (accessBlocked) {
            // A blocked activity is finished once it leaves the screen, so it won't sit in the
            // back stack showing a block screen.
            finish();
        }

        // Only schedule a cleanup if there's a zipcode list
        String codeList = preferences.getStringOrNull("key_pref_zip_list_no_spaces");
        if (!TextUtils.isEmpty(codeList)) {
            // If council sale is ending within 4 days, schedule a cleanup job in case user doesn't return
            String dateTimeSaleEnd = preferences.getString("key_pref_app_council_sale_end", "2020-05-31 23:59:59");
            // The stored time is in seconds, so it is scaled to milliseconds before the day count.
            long millisSaleEnd = BuddyUtils.getUnixTime(dateTimeSaleEnd) * 1000L;
            long daysUntil = BuddyUtils.daysBetween(System.currentTimeMillis(), millisSaleEnd);
            // The cleanup is only scheduled when the day count to the sale end is 4 or less, which
            // may include a sale end already in the past.
            if (daysUntil <= 4) {
                // Set the delay to sale end + 1 day
                long delay = (millisSaleEnd - System.currentTimeMillis()) / 1000L + 86400L;

                ShiftSyncManager.scheduleCleanup(
                        "",
                        (delay > 0) ? (int) delay : 0);
            }
        }
    }

    /**
     * Runs on every focus change, but most steps also need hasFocus. clearPendingPowerFlags runs
     * even on loss of focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Cancel pending work if power flags were cleared
        if (BuddyUtils.clearPendingPowerFlags()) {
            ServerApi.startJob("cancel_all_jobs");
        }

        // Show the power save warning, if no battery dialog is visible
        if (hasFocus && !batteryDialogShown && !batteryInstructionsShown && BuddyUtils.shouldRetryPing()) {
            BuddyUtils.showPowerSaveWarning();
        }

        // If there's no network connection, tell the user
        if (hasFocus && !BuddyUtils.isNetworkConnected() && !BuddyUtils.shouldRetryPing()) {
            BuddyUtils.showNoNetworkMessage();
        }

        // If device setup hasn't completed and we're online, trigger plan B
        if (hasFocus && !preferences.hasDeviceCreated()
                && !BuddyUtils.shouldRetryPing()
                && BuddyUtils.isNetworkConnected()
                && (preferences.getMinutesSinceTokenCreated() > 15)) {
            BuddyUtils.runPlanBJobs();
        }

        // If we have a zip list that has not yet been marked updated, trigger plan B
        if (hasFocus && !TextUtils.isEmpty(preferences.getStringOrNull("key_pref_zip_list_no_spaces"))
                && TextUtils.isEmpty(preferences.getStringOrNull("milestone_07_ziplist_updated"))
                && !BuddyUtils.shouldRetryPing()
                && BuddyUtils.isNetworkConnected()) {
            BuddyUtils.runPlanBJobs();
        }

        // Display swipe hint animation, but only if we're not in powersave mode, and have not already displayed
        if (hasFocus
                && swipeHintPending
                && (View.VISIBLE == viewPager.getVisibility())
                && (pagerAdapter.getCount() > 2)
                && !BuddyUtils.isPowerSaveEnabled()) {
            // The 100 ms delay lets the window settle first. swipeHintPending is cleared only once
            // the hint has run, so a later focus change can't start a second one.
            new Handler().postDelayed(() -> {
                animateSwipeHint();
                swipeHintPending = false;
            }, 100L);
        }
    }

    // --- Interface: TabLayout.OnTabSelectedListener ---

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Do nothing
    }

    /**
     * Saves the user's tab choice, position and title, so the next launch can restore it, and logs
     * a screen name for it.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // Ignore when this is spuriously called during initial entry into main
        if (!tabListenerActive) {
            // Selections that arrive before onResume arms the listener, from setupWithViewPager,
            // refreshTabs or setCurrentItem, are ignored here.
            return;
        }

        // Set current tab, and user preference
        currentTab = tab.getPosition();
        preferences.putInt("key_pref_last_tab_viewed_position", currentTab);
        CharSequence title = pagerAdapter.getPageTitle(currentTab);
        if (null != title) {
            preferences.putString("key_pref_last_tab_viewed_title", title.toString());
        }

        // Log tab name to analytics
        String screenName;
        // Tabs 0 and 1 have fixed screen names; every later tab is a zip tab, and its title is
        // added to the name, for example "screen_frag_zip_" followed by the title.
        if (0 == currentTab) {
            Analytics.logTimestampedEvent("fragment_recent_shown");
            screenName = "screen_frag_recent";
        } else if (1 == currentTab) {
            Analytics.logTimestampedEvent("fragment_all_shown");
            screenName = "screen_frag_all";
        } else {
            Analytics.logTimestampedEvent("fragment_zip_shown");
            screenName = "screen_frag_zip";
            if (null != title) {
                screenName = screenName + "_" + title.toString();
            }
        }
        Analytics.logScreen(this, screenName);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Do nothing
    }


    // --- Private ---

    private void animateSwipeHint() {
        // Define starting point, which is finishing point for the animation
        final int start = 0;
        // The drag distance is 15% of the pager width; a 1080 px pager gives Math.round(162.0) =
        // 162 px.
        final int distance = Math.round(viewPager.getWidth() * 0.15f);

        // Determine direction for the animation
        final int direction;
        // The first tab has no page before it, so the drag sign is flipped there to show a
        // neighbouring page that exists.
        if (0 == currentTab) {
            direction = -1;
        } else {
            direction = 1;
        }

        // Set up and run the animation
        final int duration = 400;
        swipeHintAnimator = ValueAnimator.ofInt(start, distance);
        swipeHintAnimator.setDuration(duration);
        swipeHintAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The drag is ended only if it is still active, so endFakeDrag isn't called on an
                // idle pager.
                if (viewPager.isFakeDragging()) {
                    viewPager.endFakeDrag();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Called when onStop cancels the animation mid-way, so the pager is released
                // before the activity stops.
                viewPager.endFakeDrag();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Do nothing
            }
        });
        swipeHintAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        swipeHintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // fakeDragBy takes a relative offset, so only the change since the last frame is
            // passed on. The steps add up to the full distance: for 162 px, values 0, 40, 110 and
            // 162 drag by 40, 70 and 52.
            private int lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int progressValue = (int) animator.getAnimatedValue();
                int newValue = progressValue - lastValue;
                lastValue = progressValue;
                viewPager.fakeDragBy(newValue * direction);
            }
        });
        // The fake drag must begin before the first update calls fakeDragBy.
        viewPager.beginFakeDrag();
        swipeHintAnimator.start();
    }

    private void loadProgressMessages() {
        // The order sets the indices that pickProgressMessage relies on: index 0 and 1 are the
        // first two status updates, and indices 2 to 8 form the random pool.
        progressMessages = new ArrayList<>();
        progressMessages.add(getString(R.string.message_progress_1));
        progressMessages.add(getString(R.string.message_progress_2));
        progressMessages.add(getString(R.string.message_progress_3));
        progressMessages.add(getString(R.string.message_progress_4));
        progressMessages.add(getString(R.string.message_progress_5));
        progressMessages.add(getString(R.string.message_progress_6));
        progressMessages.add(getString(R.string.message_progress_7));
        progressMessages.add(getString(R.string.message_progress_8));
        progressMessages.add(getString(R.string.message_progress_9));
    }

    /**
     * msgNum is the sequence number of the status update. The first two always give messages 1 and
     * 2; later calls pick at random from the rest of the list.
     */
    private String pickProgressMessage(int msgNum) {

        // If calling for the 1st time, reset index and return the 1st message
        if (1 == msgNum) {
            lastMessageIndex = 0;
        } else if (2 == msgNum) {
            // Calling for the second time, return second message
            lastMessageIndex = 1;
        } else {
            // Calling more often, pick a random message other than the first two, without repeating the last one
            Random rnd = new Random(System.currentTimeMillis());
            int newIndex;
            do {
                // With nine messages this gives nextInt(7) + 2, an index from 2 to 8. The loop
                // only rejects a repeat of the previous index, and after call 2 the previous index
                // is 1, so the first random pick is always accepted.
                newIndex = rnd.nextInt(progressMessages.size() - 2) + 2;
            } while (newIndex == lastMessageIndex);
            lastMessageIndex = newIndex;
        }

        return progressMessages.get(lastMessageIndex);
    }

    /**
     * Builds the summary from stored alert counters and the time of the last alert. It gives one
     * dialog text for no alerts, a count-only text when no time string is stored, and otherwise a
     * text that adds the elapsed time and the last zip.
     */
    private void showAlertSummaryDialog() {

        Analytics.logTimestampedEvent("dialog_alert_summary_shown");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message;
        String plural = "";
        String sitesPlural = "";
        String timeQualifier = "";

        int alertsReceived = preferences.getIntOrZero("key_pref_alerts_received");
        // The counts are turned into plural suffixes; a count of 1 or 0 gives none.
        if (alertsReceived > 1) {
            plural = "s";
        }

        int siteCount = preferences.getIntOrZero("key_pref_alerts_site_count");
        if (siteCount > 1) {
            sitesPlural = "s";
        }

        // The stored timestamp counts from boot, so this elapsed math is only meaningful if there
        // has been no reboot since the alert.
        long lastAlertTimestamp = preferences.getLong("key_pref_alerts_last_timestamp");
        // The stored timestamp counts from boot; the date is taken that long before now.
        String lastAlertDate = BuddyUtils.formatShortDate(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - lastAlertTimestamp));
        String lastAlertTimeString = preferences.getStringOrNull("key_pref_alerts_last_time_string");
        // The unit that fits is picked later. Each coarser unit is rounded from the rounded value
        // of the finer one. For example, 100 minutes gives round(1.67) = 2 hours; 30 hours gives
        // round(1.25) = 1 day.
        long lastAlertMins = TimeUnit.MILLISECONDS.toMinutes(SystemClock.elapsedRealtime() - lastAlertTimestamp);
        String lastAlertMinutes = "a";
        String minutesPlural = "";
        // A count of 0 or 1 is shown as "a minute", "an hour" or "a day".
        if (lastAlertMins > 1) {
            lastAlertMinutes = String.valueOf(lastAlertMins);
            minutesPlural = "s";
        }
        double fractionHrs = lastAlertMins;
        fractionHrs /= 60.0;
        long lastAlertHours = Math.round(fractionHrs);
        String lastAlertHourString = "an";
        String hoursPlural = "";
        if (lastAlertHours > 1) {
            lastAlertHourString = String.valueOf(lastAlertHours);
            hoursPlural = "s";
        }
        fractionHrs = lastAlertHours;
        fractionHrs /= 24.0;
        long lastAlertDays = Math.round(fractionHrs);
        String lastAlertDaysString = "a";
        String daysPlural = "";
        if (lastAlertDays > 1) {
            lastAlertDaysString = String.valueOf(lastAlertDays);
            daysPlural = "s";
        }

        StringBuilder sb = new StringBuilder();
        // Under 60 minutes shows minutes; 24 rounded hours or more shows days plus the date;
        // anything else shows hours.
        if (lastAlertMins < 60) {
            sb.append(lastAlertMinutes).append(" minute").append(minutesPlural).append(" ago (at ").append(lastAlertTimeString);
        } else if (lastAlertHours >= 24) {
            sb.append(lastAlertDaysString).append(" day").append(daysPlural).append(" ago (at ").append(lastAlertTimeString).append(" on ").append(lastAlertDate);
        } else {
            // Qualify the rounded hour count when the minutes fall between whole hours
            if (((lastAlertMins > 65) && (lastAlertMins < 90)) || ((lastAlertMins > 125) && (lastAlertMins < 150)) || ((lastAlertMins > 185) && (lastAlertMins < 210))) {
                timeQualifier = "around ";
            }
            if (((lastAlertMins > 95) && (lastAlertMins < 120)) || ((lastAlertMins > 155) && (lastAlertMins < 180)) || ((lastAlertMins > 215) && (lastAlertMins < 240))) {
                timeQualifier = "almost ";
            }
            sb.append(timeQualifier).append(lastAlertHourString).append(" hour").append(hoursPlural).append(" ago (at ").append(lastAlertTimeString);
        }
        sb.append(")");

        String lastAlertZip = preferences.getStringOrNull("key_pref_alerts_last_zip");
        int lastAlertSiteCount = preferences.getIntOrZero("key_pref_alerts_last_site_count");
        String lastAlertSitePlural = "";
        if (lastAlertSiteCount > 1) {
            lastAlertSitePlural = "s";
        }

        // With zero alerts the "none" text replaces everything; the elapsed-time part is added
        // only when a time string for the last alert is stored.
        if (0 == alertsReceived) {
            message = getString(R.string.dialog_message_alert_summary_none);
        } else {
            message = String.format(getString(R.string.dialog_message_alert_summary), alertsReceived, plural, siteCount, sitesPlural);
            if (!TextUtils.isEmpty(lastAlertTimeString)) {
                message += String.format(getString(R.string.dialog_message_alert_summary2), sb.toString(), lastAlertZip, lastAlertSiteCount, lastAlertSitePlural);
            }
        }

        builder.setTitle(R.string.dialog_title_alert_summary)
                .setMessage(message)
                .setPositiveButton(R.string.button_label_got_it,
                        (dialog, which) -> Analytics.logTimestampedEvent("dialog_alert_summary_dismiss_click"))
                .show();
    }

    /**
     * Expiry is only checked while the built-in version 48 is not above the stored minimum
     * version, which defaults to 48.
     */
    private void checkAppExpiry() {

        // Check for corporate blocks
        if (nonUsBlocked || accessBlocked || loginInvalid) {
            return;
        }

        // Only check expiration while this app version (48) is not above the minimum app version
        int minAppVersion = preferences.getInt("key_pref_app_min_version", 48);
        if (48 <= minAppVersion) {
            // First evaluate whether the service has expired through its specific date
            String dateTimeExpiration = preferences.getString("key_pref_app_expiration", "2021-06-01 00:00:00");
            // Days left until the stored expiration, with a hardcoded default date if none is
            // stored. Less than one day counts as expired.
            int daysUntil = BuddyUtils.elapsedDaysToDate(System.currentTimeMillis(), dateTimeExpiration);
            if (daysUntil < 1) {
                // Need to signal the user that the app service has expired
                Analytics.logTimestampedEvent("layout_expired_version_shown");
                Analytics.logScreen(this, "screen_expired_version");

                // Show expired layout
                normalLayout.setVisibility(View.GONE);
                invalidLoginScroll.setVisibility(View.GONE);
                // The expired layout replaces the normal one; the blocking flags also disable the
                // menu actions and later checks.
                expiredScroll.setVisibility(View.VISIBLE);
                versionExpired = true;
                accessBlocked = true;

                expiredButton.setOnClickListener(v -> {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        BuddyUtils.logError(TAG, "expired: can't launch Play Store");
                        BuddyUtils.logException(TAG, e);
                        BuddyUtils.showShortToast(getString(R.string.message_no_play_store_reinstall), Toast.LENGTH_LONG);
                    }
                    // The activity finishes after the store attempt, whether the store listing
                    // opened or not.
                    finish();
                });

                // Inform extant fragments via broadcast and return
                final String message = "app_version_expired";
                Intent i = new Intent("in_app_communication");
                i.putExtra("in_app_communication", message);
                // Tells any fragments listening for this broadcast action that the version
                // expired.
                LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(i);

                return;
            }
            // The warning is shown once per instance when the days left fall within the notice
            // window, default 7. For example, 3 days gives "3" with an "s" suffix, and 1 day gives
            // no suffix.
            if (!expiringSoonShown) {
                int noticeDays = preferences.getInt("key_pref_app_start_expiration_notice_days", 7);
                if (daysUntil <= noticeDays) {
                    String message = String.format(
                            getString(R.string.dialog_message_app_expires_soon),
                            daysUntil,
                            (daysUntil > 1) ? "s" : "");
                    showExpiringSoonDialog(getString(R.string.dialog_title_app_expires_soon), message, false);
                    expiringSoonShown = true;
                }
            }
        }
    }

    /**
     * Handles notification dialog id 201. It shows the notification's own title and text only
     * while the app is still within the notice window, and not once it has expired.
     */
    private void handleExpiringSoonIntent() {

        // Bail if we've logged the launch event or we've been resumed
        if (launchEventCaptured || !isNewIntent) {
            return;
        }

        Intent intent = launchIntent;
        if (null == intent) {
            return;
        }
        int messageId = intent.getIntExtra("dialog_message_id", -1);
        // launchEventCaptured is set whenever the id matches, even if the dialog isn't shown, so
        // the other handlers skip this intent.
        if (201 == messageId) {
            Analytics.logTimestampedEvent("notif_expiring_soon_click");
            launchEventCaptured = true;

            // Determine if within range
            int daysUntil = BuddyUtils.elapsedDaysToDate(System.currentTimeMillis(), preferences.getString("key_pref_app_expiration", "2021-06-01 00:00:00"));

            // Show dialog only if not already shown, not otherwise blocked and within N days
            if (!accessBlocked && !expiringSoonShown && (daysUntil >= 1) && (daysUntil <= preferences.getInt("key_pref_app_start_expiration_notice_days", 7))) {
                String dialogTitle = intent.getStringExtra("dialog_title");
                String dialogMessage = intent.getStringExtra("dialog_message");

                showExpiringSoonDialog(dialogTitle, dialogMessage, false);
                expiringSoonShown = true;
            }
        }
    }

    /**
     * Handles a tap on an alert notification. It opens the recent-alerts tab, saves that choice,
     * clears alert notifications and tells the full-screen alert to close.
     */
    private void handleFullScreenAlertIntent() {

        // Bail if we've logged the launch event, already jumped to recents, or we've been resumed
        if (launchEventCaptured || jumpedToRecents || !isNewIntent) {
            // jumpedToRecents survives rotation through the bundle, so a rotation doesn't force
            // tab 0 again after the user has moved on.
            return;
        }

        Intent intent = launchIntent;
        if (null == intent) {
            return;
        }

        if (intent.hasExtra("fbcm_action") && "alert".equals(intent.getStringExtra("fbcm_action"))) {
            Analytics.logTimestampedEvent("notif_alert_click");

            // Jump to the first tab and remember it
            currentTab = 0;
            preferences.putInt("key_pref_last_tab_viewed_position", 0);
            CharSequence title = pagerAdapter.getPageTitle(currentTab);
            if (null != title) {
                preferences.putString("key_pref_last_tab_viewed_title", title.toString());
            }
            jumpedToRecents = true;
            launchEventCaptured = true;
            BuddyUtils.cancelAlertNotifications();

            // Show over the lock screen when launched from a full-screen alert
            if (intent.hasExtra("launched_from_fs_alert")) {
                // From API 27 on the activity flag is set with setShowWhenLocked; older releases
                // use the window flag.
                if (BuddyUtils.isOreoMr1OrLater()) {
                    setShowWhenLocked(true);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            }

            // Tell the full-screen alert to close
            Intent killIntent = new Intent("in_app_communication");
            killIntent.putExtra("in_app_communication", "kill_full_screen_alert");
            // Sent on the same local action the receiver listens on; this activity's receiver has
            // no case for this message.
            LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(killIntent);
        }
    }

    /**
     * Handles notification dialog id 203 by showing its title and text with a plain acknowledge
     * button.
     */
    private void handleGeneralDialogIntent() {

        // Bail if we've logged the launch event or we've been resumed
        if (launchEventCaptured || !isNewIntent) {
            return;
        }

        Intent intent = launchIntent;
        if (null == intent) {
            return;
        }

        int messageId = intent.getIntExtra("dialog_message_id", -1);
        if (203 == messageId) {
            Analytics.logTimestampedEvent("notif_dialog_click");
            launchEventCaptured = true;

            String dialogTitle = intent.getStringExtra("dialog_title");
            String dialogMessage = intent.getStringExtra("dialog_message");
            showGeneralDialog(dialogTitle, dialogMessage);
        }
    }

    /**
     * Handles notification dialog id 205, whose dialog offers to open the external launch URL.
     */
    private void handleNotificationDialogIntent() {

        // Bail if we've logged the launch event or we've been resumed
        if (launchEventCaptured || !isNewIntent) {
            return;
        }

        Intent intent = launchIntent;
        if (null == intent) {
            return;
        }

        int messageId = intent.getIntExtra("dialog_message_id", -1);
        if (205 == messageId) {
            Analytics.logTimestampedEvent("notif_dialog_click");
            launchEventCaptured = true;

            String dialogTitle = intent.getStringExtra("dialog_title");
            String dialogMessage = intent.getStringExtra("dialog_message");
            showEbuddeDialog(dialogTitle, dialogMessage);
        }
    }

    /**
     * Handles notification dialog id 204, whose dialog offers to open the app's store listing.
     */
    private void handleUpdateIntent() {

        // Bail if we've logged the launch event or we've been resumed
        if (launchEventCaptured || !isNewIntent) {
            return;
        }

        Intent intent = launchIntent;
        if (null == intent) {
            return;
        }
        int messageId = intent.getIntExtra("dialog_message_id", -1);
        if (204 == messageId) {
            Analytics.logTimestampedEvent("notif_update_available_click");
            launchEventCaptured = true;

            String dialogTitle = intent.getStringExtra("dialog_title");
            String dialogMessage = intent.getStringExtra("dialog_message");
            showUpdateAvailableDialog(dialogTitle, dialogMessage);
        }
    }

    /**
     * Compares the orientation with the last stored one and stores the new value as a side effect,
     * so a second call in a row returns false.
     */
    private boolean orientationChanged() {
        int newOrientation = getResources().getConfiguration().orientation;
        int oldOrientation = orientation;
        orientation = newOrientation;
        return (newOrientation != oldOrientation);
    }

    /**
     * Inner class, so it can reach this activity's flags and dialogs. It reacts to the string in
     * the "in_app_communication" extra; unknown values are ignored.
     */
    private class InAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            final String message = intent.getStringExtra("in_app_communication");
            String toastText;

            switch (message) {
                case "no_network":

                    // Tell the user a network connection is required
                    if (!BuddyUtils.isNetworkConnected()) {
                        toastText = BuddyApplication.getAppContext().getString(R.string.message_network_is_required);
                        BuddyUtils.showTopToast(toastText, Toast.LENGTH_LONG);
                    }
                    break;

                case "zip_list_updated":
                    refreshTabs();
                    break;

                case "sync_ziplist":
                    toastText = getString(R.string.message_zips_have_been_synchronized);
                    BuddyUtils.showLoweredTextToast(toastText, Toast.LENGTH_LONG);
                    break;

                case "data_downloading":

                    // The data status codes used here are 0 fetching, 1 refreshed, 2 connection
                    // trouble, 3 no data, 4 progress update and 5 timeout; -1 or any other value
                    // gives no toast.
                    int downloadStatus = intent.getIntExtra("data_status", -1);

                    // If pings must be retried, stop the sync and warn about power saving
                    if (BuddyUtils.shouldRetryPing()) {
                        BuddyApplication.setSyncActive(false);
                        if (!batteryDialogShown && !batteryInstructionsShown) {
                            showBatteryOptimizationDialog();
                        } else {
                            BuddyUtils.showPowerSaveWarning();
                        }
                        break;
                    }

                    // Otherwise, toast the correct message
                    switch (downloadStatus) {
                        case 2:
                            toastText = getString(R.string.message_connection_issues_try_again_later);
                            BuddyUtils.showShortToast(toastText, Toast.LENGTH_LONG);
                            break;

                        case 3:
                            toastText = getString(R.string.message_download_no_data);
                            BuddyUtils.showToast(toastText, Toast.LENGTH_LONG);
                            break;

                        case 1:
                            toastText = getString(R.string.message_data_refreshed);
                            BuddyUtils.showShortToast(toastText, Toast.LENGTH_SHORT);
                            break;

                        case 5:
                            toastText = getString(R.string.message_download_timeout);
                            BuddyUtils.showShortToast(toastText, Toast.LENGTH_LONG);
                            break;

                        case 0:
                            toastText = getString(R.string.message_fetching_data);
                            BuddyUtils.showShortToast(toastText, Toast.LENGTH_SHORT);
                            break;

                        case 4:
                            // The progress message is picked by the sender's sequence number, 1 if
                            // missing, as described at pickProgressMessage.
                            int msgNum = intent.getIntExtra("status_update_number", 1);
                            toastText = pickProgressMessage(msgNum);
                            BuddyUtils.showShortToast(toastText, Toast.LENGTH_SHORT);
                            break;
                    }
                    break;

                case "data_refreshing":

                    // Refresh status codes: 0 refreshing, 1 or 3 refreshed, 2 connection trouble,
                    // and 5 either the power-save path or connection trouble.
                    int refreshStatus = intent.getIntExtra("data_status", -1);
                    switch (refreshStatus) {
                        case 0:
                            toastText = getString(R.string.message_refreshing_data);
                            BuddyUtils.showShortToast(toastText, Toast.LENGTH_SHORT);
                            break;

                        case 1:
                        case 3:
                            toastText = getString(R.string.message_data_refreshed);
                            BuddyUtils.showShortToast(toastText, Toast.LENGTH_SHORT);
                            break;

                        case 2:
                            toastText = getString(R.string.message_connection_issues_try_again_later);
                            BuddyUtils.showShortToast(toastText, Toast.LENGTH_LONG);
                            break;

                        case 5:
                            if (BuddyUtils.shouldRetryPing()) {
                                if (!batteryDialogShown && !batteryInstructionsShown) {
                                    showBatteryOptimizationDialog();
                                } else {
                                    BuddyUtils.showPowerSaveWarning();
                                }
                            } else {
                                toastText = getString(R.string.message_connection_issues_try_again_later);
                                BuddyUtils.showShortToast(toastText, Toast.LENGTH_LONG);
                            }
                            break;
                    }
                    break;

                case "server_job_completed":
                    String action = intent.getStringExtra("server_action");
                    boolean success = intent.getBooleanExtra("job_is_success", false);
                    // A successful zip refresh is toasted only when no sync is active, since an
                    // active sync reports its own progress.
                    if ("refresh_zips".equals(action) && !BuddyApplication.isSyncActive() && success) {
                        toastText = getString(R.string.message_data_refreshed);
                        BuddyUtils.showShortToast(toastText, Toast.LENGTH_SHORT);
                    }
                    // After a login job, the tabs are rebuilt when the job returned a zip list,
                    // and the sync toast appears only if that list differs from the stored one.
                    if ("ebudde_login".equals(action)) {
                        Bundle response = intent.getBundleExtra("job_details");
                        String ziplist = response.getString("ziplist");
                        if (!TextUtils.isEmpty(ziplist)) {
                            refreshTabs();
                            if (preferences.hasZipListChanged()) {
                                toastText = getString(R.string.message_zips_have_been_synchronized);
                                BuddyUtils.showLoweredTextToast(toastText, Toast.LENGTH_LONG);
                            }
                        }
                    }
                    // A created device record that reports a country other than US brings up the
                    // non-US dialog, which finishes the activity.
                    if ("create_device".equals(action)) {
                        Bundle response = intent.getBundleExtra("job_details");
                        String country = response.getString("ipcountry");
                        if (!TextUtils.isEmpty(country) && !"US".equals(country)) {
                            showNonUsDialog();
                        }
                    }
                    break;

                case "show_invalid_login_dialog":
                    showInvalidLoginDialog();
                    break;

                case "show_new_season_dialog":
                    showNewSeasonDialog();
                    break;

                case "update_available":
                    String dialogTitle = intent.getStringExtra("dialog_title");
                    String dialogMessage = intent.getStringExtra("dialog_message");
                    showUpdateAvailableDialog(dialogTitle, dialogMessage);
                    break;

                case "show_general_dialog":
                    int messageId = intent.getIntExtra("dialog_message_id", -1);
                    dialogTitle = intent.getStringExtra("dialog_title");
                    dialogMessage = intent.getStringExtra("dialog_message");
                    // A general dialog with id 205 is sent to the launch-URL dialog, the same as
                    // handleNotificationDialogIntent.
                    if (205 == messageId) {
                        showEbuddeDialog(dialogTitle, dialogMessage);
                    } else {
                        showGeneralDialog(dialogTitle, dialogMessage);
                    }
                    break;
            }
        }
    }

    /**
     * Registers with the local broadcast manager, so only broadcasts sent from inside this app
     * reach the receiver.
     */
    private void registerInAppReceiver() {
        inAppReceiver = new InAppReceiver();
        IntentFilter intentFilter = new IntentFilter("in_app_communication");
        LocalBroadcastManager.getInstance(this).registerReceiver(inAppReceiver, intentFilter);
    }

    /**
     * Unregistering a receiver that was never registered, as after the onboarding redirect, is
     * tolerated by LocalBroadcastManager.
     */
    private void unregisterInAppReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inAppReceiver);
        inAppReceiver = null;
    }

    /**
     * The button sends the user to settings to sign in again.
     */
    private void showInvalidLoginDialog() {
        String title = getString(R.string.dialog_title_invalid_credentials);
        String message = getString(R.string.dialog_message_invalid_credentials);
        Analytics.logTimestampedEvent("dialog_invalid_login_shown");
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_label_lets_do_it),
                        (dialog, which) -> startActivity(new Intent(getApplicationContext(), SettingsActivity.class)))
                .show();
    }

    /**
     * The dialog leaves no way back into the app: both the store button and cancelling finish the
     * activity.
     */
    private void showNonUsDialog() {
        Bundle params = new Bundle();
        params.putString("non_us_country", preferences.getString("key_pref_ip_country", "n/a"));
        Analytics.logTimestampedBundleEvent("dialog_non_us_shown", params);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_app_is_invalid)
                .setMessage(R.string.dialog_message_app_is_invalid)
                .setPositiveButton(R.string.button_label_go_to_play,
                        (dialogInterface, i) -> {
                            Analytics.logTimestampedEvent("dialog_non_us_go_to_play_click");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                BuddyUtils.logError(TAG, "showNonUSDialog: no such activity");
                                BuddyUtils.logException(TAG, e);
                            }
                            finish();
                        }
                )
                .setOnCancelListener(dialogInterface -> finish())
                .show();
    }

    /**
     * Any stored country other than US shows the expired layout and the non-US dialog. An empty
     * value, meaning no country is known yet, does not block.
     */
    private void checkCountryBlock() {
        String country = preferences.getString("key_pref_ip_country", "");
        if (!TextUtils.isEmpty(country) && !"US".equals(country)) {
            normalLayout.setVisibility(View.GONE);
            invalidLoginScroll.setVisibility(View.GONE);
            expiredScroll.setVisibility(View.VISIBLE);
            // Uses the same flags and broadcast as an expired version, so fragments and menu
            // actions treat the two blocks alike.
            versionExpired = true;
            accessBlocked = true;
            final String message = "app_version_expired";
            Intent i = new Intent("in_app_communication");
            i.putExtra("in_app_communication", message);
            LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(i);
            showNonUsDialog();
        }
    }

    /**
     * Only applies to a device that once logged in successfully, which the login milestone shows,
     * and that is no longer a valid user.
     */
    private void checkInvalidLogin() {
        // Check for corporate blocks
        if (nonUsBlocked || accessBlocked || loginInvalid) {
            return;
        }

        // If this is an onboarded device and login on ebudde is invalid...
        if (!TextUtils.isEmpty(preferences.getStringOrNull("milestone_04_login_success")) && !preferences.isEbuddeValidUser()) {

            // Analytics
            Analytics.logTimestampedEvent("layout_invalid_login_shown");
            Analytics.logScreen(this, "screen_invalid_login");

            // Show invalid login layout and disable everything else
            normalLayout.setVisibility(View.GONE);
            expiredScroll.setVisibility(View.GONE);
            // While a season change is pending, the same layout is reused with new-season text and
            // the current season filled in.
            if (preferences.isFlagSet("flag_season_change_pending")) {
                TextView title = findViewById(R.id.tv_invalid_login_title);
                title.setText(getString(R.string.dialog_title_new_season));
                TextView message = findViewById(R.id.tv_invalid_login_message);
                message.setText(String.format(getString(R.string.dialog_message_new_season), preferences.getSeasonCurrent()));
                invalidLoginButton.setText(getString(R.string.button_label_lets_do_it));
            }
            invalidLoginScroll.setVisibility(View.VISIBLE);
            loginInvalid = true;

            // Set up the click listener
            invalidLoginButton.setOnClickListener(v -> {
                Analytics.logTimestampedEvent("layout_invalid_login_settings_click");
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            });

            // If demo account, snuff out any demo notification and show uninstall message
            BuddyUtils.cancelAllNotifications();
            if (preferences.isDemoAccount()) {
                BuddyUtils.showCenteredToast(R.string.message_demo_completed, Toast.LENGTH_LONG);
                BuddyUtils.showLoweredToast(R.string.message_demo_uninstall, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Does nothing while access is blocked, so it doesn't show over the expired screen.
     */
    private void showNewSeasonDialog() {
        if (!accessBlocked) {

            // Throw up the new season dialog
            String title = getString(R.string.dialog_title_new_season);
            String message = String.format(getString(R.string.dialog_message_new_season), preferences.getSeasonCurrent());
            Analytics.logTimestampedEvent("dialog_new_season_shown");
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.button_label_lets_do_it),
                            (dialog, which) -> startActivity(new Intent(getApplicationContext(), SettingsActivity.class)))
                    .show();
        }
    }

    private void sendFeedbackEmail() {

        // The body includes the device UUID, token, make and model, and app and OS versions for
        // troubleshooting, and tells the user they may delete them.
        String emailBody = "\n-----------------------------------------------------------------\n" +
                "If you're submitting an issue, the following info will help with troubleshooting," +
                " but you are free to delete it if you prefer...\n\n" +
                "Device: " + preferences.getUuid() + " | " + preferences.getToken() + "\n" +
                "Make/model: " + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "\n" +
                "Version: 48 (app), " + Build.VERSION.RELEASE + " (os)" +
                "\n\n" +
                "Unless you tell us otherwise, we will send you a personal reply to let you know we received" +
                " your email, and to follow up on any questions or issues. (For the record, sending this will" +
                " NOT get you on any email distribution lists, or otherwise result in spam.)\n\n" +
                "Thanks for your time!\n" +
                "-----------------------------------------------------------------\n\n";

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email. If none is
        // installed, the error is only logged.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BuddyUtils.logError(TAG, "sendFeedback: no such activity");
            BuddyUtils.logException(TAG, e);
        }
    }

    /**
     * Fills in the last and next season and the council name; it is shown from checkSaleDialogs
     * when the user has no current sites between seasons.
     */
    private void showVacationDialog() {
        Analytics.logTimestampedEvent("dialog_on_vacation_shown");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String lastSeason = preferences.getSeasonLast();
        String nextSeason = preferences.getSeasonNext();
        String councilName = preferences.getCouncilName();
        String message = String.format(
                getString(R.string.dialog_message_on_vacation),
                lastSeason,
                nextSeason,
                councilName);
        builder.setTitle(R.string.dialog_title_on_vacation)
                .setMessage(message)
                .setPositiveButton(R.string.button_label_got_it,
                        (dialog, which) -> Analytics.logTimestampedEvent("dialog_vacation_dismiss_click"))
                .show();
    }

    /**
     * The flags are set before the dialog shows so that concurrent triggers, such as the
     * focus-change warning, hold back while it is open. Every way of closing it clears
     * batteryDialogShown.
     */
    private void showBatteryOptimizationDialog() {

        // Create the dialog with text for the running OS version
        batteryDialogShown = true;
        powerSaveChecked = true;
        Analytics.logTimestampedEvent("dialog_powersave_shown");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        StringBuilder sb = new StringBuilder();
        boolean marshmallowOrLater = BuddyUtils.isMarshmallowOrLater();
        // The middle part of the text depends on the OS: one variant for API 23 and later, another
        // for older releases.
        sb.append(getString(R.string.dialog_message_battery_optimization_part1))
                .append(marshmallowOrLater ? getString(R.string.dialog_message_battery_optimization_part2_23plus) : getString(R.string.dialog_message_battery_optimization_part2_21plus))
                .append(getString(R.string.dialog_message_battery_optimization_part3));
        String dialogTitle = getString(R.string.dialog_title_battery_optimization);
        String dialogMessage = sb.toString();
        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(getString(R.string.button_label_got_it),
                        (dialog, which) -> batteryDialogShown = false)
                .setNegativeButton(getString(R.string.button_label_tell_me_how),
                        (dialog, which) -> {
                            // The instructions open after the optimization flag is cleared, so
                            // only the instructions flag blocks other warnings while they are
                            // shown.
                            batteryDialogShown = false;
                            showBatteryInstructions();
                        })
                .setOnCancelListener((dialogInterface) -> {
                    batteryDialogShown = false;
                })
                .show();
    }

    /**
     * Shows the battery dialog at most once per instance from onResume, and only in the ping-retry
     * state with no battery dialog open.
     */
    private void maybeShowBatteryDialog() {
        if (!batteryDialogShown && !batteryInstructionsShown && !powerSaveChecked && BuddyUtils.shouldRetryPing()) {
            showBatteryOptimizationDialog();
        }
    }

    private void showBatteryInstructions() {
        // Stops a second instructions dialog from opening while one is still on screen.
        if (batteryInstructionsShown) return;
        AlertDialog.Builder builder;

        batteryInstructionsShown = true;
        Analytics.logTimestampedEvent("dialog_powersave_instructions_shown");
        builder = new AlertDialog.Builder(this);
        String msg = BuddyUtils.isMarshmallowOrLater() ? getString(R.string.dialog_message_battery_instructions_23plus) : getString(R.string.dialog_message_battery_instructions_21plus);
        builder.setTitle(getString(R.string.dialog_title_battery_instructions))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.button_label_got_it),
                        (dialog, which) -> batteryInstructionsShown = false)
                .setOnCancelListener((dialogInterface) -> {
                    batteryInstructionsShown = false;
                })
                .show();
    }

    /**
     * The positive button only opens the store listing; the activity stays open either way.
     */
    private void showSaleEndingDialog() {
        Analytics.logTimestampedEvent("dialog_sale_ending_shown");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String councilName = preferences.getCouncilName();
        String message = String.format(
                getString(R.string.dialog_message_sale_ending),
                councilName);
        builder.setTitle(R.string.dialog_title_sale_ending)
                .setMessage(message)
                .setPositiveButton(
                        R.string.button_label_go_to_play,
                        (dlgInterface, i) -> {
                            Analytics.logTimestampedEvent("dialog_sale_ending_play_click");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                BuddyUtils.logError(TAG, "showSaleOverDialog: Play activity failed");
                                BuddyUtils.logException(TAG, e);
                            }
                        })
                .setNegativeButton(
                        R.string.button_label_later,
                        (dlgInterface, i) -> Analytics.logTimestampedEvent("dialog_sale_ending_dismiss_click"))
                .show();
    }

    /**
     * The text names the current season; the buttons act as in the sale-ending dialog.
     */
    private void showSaleOverDialog() {
        Analytics.logTimestampedEvent("dialog_sale_over_shown");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = String.format(
                getString(R.string.dialog_message_sale_over),
                preferences.getSeasonCurrent());
        builder.setTitle(R.string.dialog_title_sale_over)
                .setMessage(message)
                .setPositiveButton(
                        R.string.button_label_go_to_play,
                        (dlgInterface, i) -> {
                            Analytics.logTimestampedEvent("dialog_sale_over_play_click");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                BuddyUtils.logError(TAG, "showSaleOverDialog: Play activity failed");
                                BuddyUtils.logException(TAG, e);
                            }
                        })
                .setNegativeButton(
                        R.string.button_label_later,
                        (dlgInterface, i) -> Analytics.logTimestampedEvent("dialog_sale_over_dismiss_click"))
                .show();
    }

    /**
     * Picks at most one seasonal dialog per call, in priority order: sale ending, then sale over,
     * then vacation. The first two return once shown.
     */
    private void checkSaleDialogs() {
        String saleEndDate = preferences.getCouncilSaleEnd();
        // The windows come from the sale end date: ending runs from 5 days before the end up to
        // the end, and over runs from the end to 14 days after it.
        String saleEndingStart = BuddyUtils.shiftDateByDays(saleEndDate, -5);
        String saleOverEnd = BuddyUtils.shiftDateByDays(saleEndDate, 14);
        String vacationEnd = preferences.getAppVacationEnd();
        int saleEndingCount = preferences.getIntOrZero("key_pref_sale_ending_dialog_count");
        int saleOverCount = preferences.getIntOrZero("key_pref_sale_over_dialog_count");
        // The two sale dialogs need at least 3 alerts received; the vacation dialog doesn't.
        boolean alertOkToShow = preferences.getIntOrZero("key_pref_alerts_received") >= 3;

        // Check to see if ending sale dialog should be displayed
        if (!nonUsBlocked && !accessBlocked && !loginInvalid
                && alertOkToShow && !saleEndingShown && saleEndingCount < 1
                && !TextUtils.isEmpty(saleEndDate) && !TextUtils.isEmpty(saleEndingStart)
                && (BuddyUtils.getLocalNowTimestamp().compareTo(saleEndingStart) >= 0)
                && (BuddyUtils.getLocalNowTimestamp().compareTo(saleEndDate) < 0)) {
            showSaleEndingDialog();
            preferences.incrementSaleEndingDialogCount();
            saleEndingShown = true;
            return;
        }

        // Check to see if sale over dialog should be displayed
        if (!nonUsBlocked && !accessBlocked && !loginInvalid
                && alertOkToShow && !saleOverShown && saleOverCount < 1
                && !TextUtils.isEmpty(saleEndDate) && !TextUtils.isEmpty(saleOverEnd)
                && (BuddyUtils.getLocalNowTimestamp().compareTo(saleEndDate) >= 0)
                && (BuddyUtils.getLocalNowTimestamp().compareTo(saleOverEnd) < 0)) {
            showSaleOverDialog();
            preferences.incrementSaleOverDialogCount();
            saleOverShown = true;
            return;
        }

        // See if vacation is going on: we're past the sale over window, before vacation end,
        // vacation dialog hasn't been shown and user has no current sites
        if (!nonUsBlocked && !accessBlocked && !loginInvalid
                && !vacationShown && ((null != saleOverEnd))
                && !TextUtils.isEmpty(vacationEnd)
                && (BuddyUtils.getLocalNowTimestamp().compareTo(saleOverEnd) >= 0)
                && (BuddyUtils.getLocalNowTimestamp().compareTo(vacationEnd) < 0)
                && (preferences.getInt("key_pref_num_current_sites", 0) == 0)) {
            showVacationDialog();
            vacationShown = true;
        }
    }

    /**
     * finishAfter decides whether tapping the store button also finishes the activity; both
     * callers here pass false.
     */
    private void showExpiringSoonDialog(String title, String message, boolean finishAfter) {
        Bundle params = new Bundle();
        params.putString("dialog_title", title);
        Analytics.logTimestampedBundleEvent("dialog_expiring_soon_shown", params);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(
                        getString(R.string.button_label_later),
                        (dialog, which) -> Analytics.logTimestampedEvent("dialog_expiring_soon_later_click"))
                .setPositiveButton(
                        R.string.button_label_go_to_play,
                        (dialog, which) -> {
                            Analytics.logTimestampedEvent("dialog_expiring_soon_go_to_play_click");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                BuddyUtils.logError(TAG, "showExpiringSoonDialog: no such activity");
                                BuddyUtils.logException(TAG, e);
                            }
                            if (finishAfter) {
                                finish();
                            }
                        })
                .show();
    }

    /**
     * Runs when the stored app version is below 48. It reconciles the instance ID, repairs
     * milestone 0, moves messaging topics, raises the zip allowance and saves device info. A
     * stored version of 0 or less means none was recorded, so the check is skipped.
     */
    private void checkAppUpgrade() {
        // Block this check if arriving from demo
        if (preferences.isDemoAccount()) {
            return;
        }

        // Fetch and compare the stored version
        int oldVersion = preferences.getIntOrZero("key_pref_device_version_app");
        if (oldVersion <= 0) {
            return;
        }

        // If the app has been updated since last onboarded/upgraded, handle that
        if (48 > oldVersion) {
            String existingId = preferences.getInstanceId();
            String newToken = preferences.getToken();
            // The instance ID is taken from the part of the token before the first colon.
            String[] tokenFields = newToken.split(":");
            String detectedId = tokenFields[0];

            // Handle mismatched instance IDs
            if ((null != existingId) && !existingId.equals(detectedId)) {
                // Remember the old instance ID and store the new one
                preferences.setInstanceIdOld(preferences.getInstanceId());
                preferences.setInstanceId(detectedId);

                // Update the user ID for Crashlytics
                String uuid = preferences.getUuid();
                uuid = detectedId + (TextUtils.isEmpty(uuid) ? "" : " | ") + uuid;
                FirebaseCrashlytics.getInstance().setUserId(uuid);
            }

            // Fix any broken milestone 0
            if (TextUtils.isEmpty(preferences.getStringOrNull("milestone_00_token_created"))
                    && preferences.hasDeviceCreated()) {
                // When a device record exists but milestone 0 is empty, it is filled from the
                // token-updated milestone, else the device-created milestone, else the current UTC
                // time.
                preferences.putString("milestone_00_token_created", preferences.getString("milestone_00a_token_updated",
                        preferences.getString("milestone_01_device_created", BuddyUtils.getUtcNowTimestamp())));
            }

            // Log old, new versions and set the revised version
            Bundle params = new Bundle();
            params.putInt("version_app_old", oldVersion);
            params.putInt("version_app_new", 48);
            Analytics.logTimestampedBundleEvent("milestone_11_app_updated", params);

            // Unsubscribe from the old version topic and subscribe to the new one
            FirebaseMessaging.getInstance().unsubscribeFromTopic("app_ver_" + oldVersion);
            // The device moves from the old version's messaging topic to the topic for version 48.
            FirebaseMessaging.getInstance().subscribeToTopic("app_ver_48");
            preferences.putString("milestone_11_app_updated", BuddyUtils.getLocalNowTimestamp());

            // Stash the previous version for reporting
            preferences.putInt("key_pref_device_version_app_previous", oldVersion);

            // Make sure the authorized zipcode count is at least 8
            int authorizedZipCount = Math.max(preferences.getMaxZips(), 8);
            preferences.setAuthorizedZipCount(authorizedZipCount);

            // Save the device info and request version info
            preferences.saveDeviceInfo();
            // Saving the device info stores the new version, so this block shouldn't run again on
            // the next launch.
            ServerApi.startJob("get_version_info");
        }
    }

    /**
     * Logs and handles an OS update when the stored release string or API level differs from the
     * running one. The sentinels "none" and -1 mean no OS info was stored yet.
     */
    private void checkOsUpgrade() {
        // Block this check if arriving from demo
        if (preferences.isDemoAccount()) {
            return;
        }

        // Compare the stored OS to the updated OS version/API level
        String oldOsVersion = preferences.getString("key_pref_device_version_os", "none");
        int oldOsApiLevel = preferences.getInt("key_pref_device_version_os_sdk", -1);
        if (oldOsVersion.equals("none") || (-1 == oldOsApiLevel)) {
            return;
        }
        if (!oldOsVersion.equals(Build.VERSION.RELEASE) || (android.os.Build.VERSION.SDK_INT != oldOsApiLevel)) {
            Bundle params = new Bundle();
            params.putString("version_os_old", oldOsVersion);
            params.putInt("version_os_sdk_int_old", oldOsApiLevel);
            params.putString("version_os_new", Build.VERSION.RELEASE);
            params.putInt("version_os_sdk_int_newd", Build.VERSION.SDK_INT);
            Analytics.logTimestampedBundleEvent("milestone_10_os_updated", params);

            // Set the topics
            FirebaseMessaging.getInstance().unsubscribeFromTopic("os_ver_" + oldOsApiLevel);
            // The messaging topic moves from the old API level to the current one, for example
            // from os_ver_29 to os_ver_30.
            FirebaseMessaging.getInstance().subscribeToTopic("os_ver_" + android.os.Build.VERSION.SDK_INT);

            // Update prefs
            preferences.putString("milestone_10_os_updated", BuddyUtils.getLocalNowTimestamp());
            preferences.putString("key_pref_device_version_os_previous", oldOsVersion);
            preferences.putInt("key_pref_device_version_os_sdk_previous", oldOsApiLevel);

            // Save the device info
            preferences.saveDeviceInfo();
        }
    }

    /**
     * Asks for version info every N launches or after more than N days since the last launch; both
     * N default to 5.
     */
    private void checkVersionRefresh() {

        // Refresh version info every N launches, or when more than N days have passed since the last launch
        int masterLaunchCount = preferences.getNumLaunches();
        int refreshLaunches = preferences.getInt("key_pref_app_check_version_launches", 5);
        int refreshDays = preferences.getInt("key_pref_app_check_version_days", 5);
        boolean makeCall = false;
        // With the default of 5, launch counts 5, 10, 15 and so on trigger a call; a count of 0,
        // as on the first launch, also matches.
        if (masterLaunchCount % refreshLaunches == 0) {
            makeCall = true;
        } else {
            // onCreate calls this before recordLastLaunch, so this is still the previous launch's
            // timestamp.
            long lastLaunchTimestamp = preferences.getLong("key_pref_last_launch_timestamp");
            long daysSinceLastChecked = BuddyUtils.daysBetween(lastLaunchTimestamp, System.currentTimeMillis());
            if (daysSinceLastChecked > refreshDays) {
                makeCall = true;
            }
        }
        if (makeCall) {
            ServerApi.startJob("get_version_info");
        }
    }

    /**
     * Runs only when the launch counter is 0 and records milestone 0 if no earlier step did.
     */
    private void onFirstLaunch() {

        // A place to put 1-time code for very early launch
        Analytics.logTimestampedEvent("first_launch");

        // Record the token-created milestone if it's missing
        if (TextUtils.isEmpty(preferences.getStringOrNull("milestone_00_token_created"))) {
            preferences.putString("milestone_00_token_created", BuddyUtils.getLocalNowTimestamp());
        }
    }

    /**
     * Public, and also called from the receiver when the zip list changes. It rebuilds the pager
     * pages and sets the tab mode to match the page count.
     */
    public void refreshTabs() {
        pagerAdapter.notifyDataSetChanged();
        if (preferences.hasZipListChanged()) {
            // A changed zip list moves the pager to tab 1, since tab positions after it may have
            // shifted.
            viewPager.setCurrentItem(1, true);
        }

        // Use scrollable tabs when there are more than two, fixed tabs otherwise
        if (pagerAdapter.getCount() > 2) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }
    }

    /**
     * The title and text come from the caller. The positive button opens the launch URL from
     * preferences and finishes the activity only if an app handled it.
     */
    private void showEbuddeDialog(String dialogTitle, String dialogMessage) {
        Analytics.logTimestampedEvent("dialog_ebudde_action_shown");
        new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setNegativeButton(
                        R.string.button_label_later,
                        (dialog, which) -> {
                        })
                .setPositiveButton(
                        getString(R.string.button_label_lets_do_it),
                        (dialog, i) -> {
                            // Open the eBudde page
                            Analytics.logTimestampedEvent("menu_ebudde_launched");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(preferences.getEbuddeLaunchUrl()));
                            Analytics.logScreen(this, "screen_ebudde");
                            try {
                                startActivity(intent);
                                BuddyUtils.showShortToast(getString(R.string.message_launching_ebudde), Toast.LENGTH_SHORT);
                                finish();
                            } catch (ActivityNotFoundException e) {
                                BuddyUtils.logError(TAG, "ebudde_action_required: no such activity");
                                BuddyUtils.logException(TAG, e);
                            }
                        })
                .show();
    }

    /**
     * Logs the title and text with the event, then shows them with a single button that does
     * nothing more.
     */
    private void showGeneralDialog(String dialogTitle, String dialogMessage) {
        Bundle params = new Bundle();
        params.putString("dialog_title", dialogTitle);
        params.putString("dialog_message", dialogMessage);
        Analytics.logTimestampedBundleEvent("dialog_general_shown", params);
        new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(getString(R.string.button_label_got_it), (dlg, i) -> {
                })
                .show();
    }

    /**
     * The positive button opens the app's store listing; "later" only logs a click.
     */
    private void showUpdateAvailableDialog(String dialogTitle, String dialogMessage) {
        Bundle params = new Bundle();
        params.putString("dialog_title", dialogTitle);
        params.putString("dialog_message", dialogMessage);
        Analytics.logTimestampedBundleEvent("dialog_update_available_shown", params);
        new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setNegativeButton(
                        R.string.button_label_later,
                        (dialog, which) -> Analytics.logTimestampedEvent("dialog_update_available_click"))
                .setPositiveButton(
                        getString(R.string.button_label_make_it_so),
                        (dialog, which) -> {
                            // Launch Play app
                            Analytics.logTimestampedEvent("dialog_update_available_go_to_play_click");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                BuddyUtils.logError(TAG, "showUpdateAvailableDialog: no such activity");
                                BuddyUtils.logException(TAG, e);
                            }
                        })
                .show();
    }
}
