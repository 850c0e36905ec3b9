/*
 * Checks that MainActivity picks up the install referrer at launch and stores it in
 * AppPreferences. setUp boots the host and stores a launch count of 1. installStore then registers
 * a store package whose referrer service binds to an in-process stub that answers with a given
 * referrer. The first test registers a push token and awaits that work before the store exists,
 * then launches and compares the parsed fields, the raw string and the StandIn log written between
 * logMark and logSince. The second test backdates the token, so the launch records the referrer as
 * unavailable.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.evtetia.apps.buddy.data.BuddyMessagingService;
import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The install referrer, read at launch from the store's referrer service and sent with the device info. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Host.boot();
        prefs = AppPreferences.getInstance();
        prefs.putInt("key_pref_num_launches", 1);
    }

    /** What the device's store app offers: its referrer service, answering with this referrer. */
    private void installStore(String referrer) {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        // Installing the package alone does not make the service bindable: the component, its
        // intent filter for the bind action and the binder handed back by bindService are each
        // registered separately.
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }

    @Test
    public void launchStoresTheReferrerAndSendsItWithTheDeviceInfo() throws Exception {
        // The mark is taken before StandIn starts, so logSince below returns only what was logged
        // during this test.
        long mark = StandIn.logMark();
        try (StandIn standIn = StandIn.start()) {
            Robolectric.buildService(BuddyMessagingService.class).create().get().onNewToken("iid123:token");
            BuddyUtils.runPlanBJobs();
            Host.awaitWork();
            // The store is installed only after token registration has been awaited, so only the
            // launch below has a referrer to read.
            installStore("utm_source=flyer&utm_medium=print&utm_campaign=spring%20booths&utm_content=%20door%20");

            Host.launch(MainActivity.class, new Intent(app, MainActivity.class));
            Host.awaitWork();

            // The four fields are joined with spaces so one assertion checks them all: the
            // percent-encoded values are expected decoded, with %20 as a space, and the padded
            // content value " door " is expected as "door".
            assertEquals("flyer print spring booths door", prefs.getReferralSource() + " " + prefs.getReferralMedium()
                    + " " + prefs.getReferralCampaign() + " " + prefs.getReferralContent());
            // The raw referrer is expected under referral_url exactly as the service returned it,
            // still percent-encoded.
            assertEquals("utm_source=flyer&utm_medium=print&utm_campaign=spring%20booths&utm_content=%20door%20",
                    prefs.getStringOrNull("referral_url"));
        }
        String log = StandIn.logSince(mark);
        // The parsed-fields line must be followed directly by the device-info POST answered with
        // 200, so the referrer is logged before that request is sent.
        assertTrue(log, log.contains("source=flyer medium=print campaign=spring booths content=door\n"
                + "POST /api/device/update_device_info -> 200\n"));
    }

    @Test
    public void afterEightyEightDaysTheReferrerIsUnavailable() throws Exception {
        installStore("utm_source=flyer");
        // Backdating the token's creation by 89 days puts it one day past the 88-day limit in the
        // test's name.
        prefs.putString("milestone_00_token_created", BuddyUtils.shiftDateByDays(BuddyUtils.getUtcNowTimestamp(), -89));
        Host.launch(MainActivity.class, new Intent(app, MainActivity.class));
        Host.awaitWork();
        // The store still answers, yet the app stores "unavailable" and leaves the source unset.
        assertEquals("unavailable", prefs.getStringOrNull("referral_url"));
        assertEquals(null, prefs.getReferralSource());
    }
}
