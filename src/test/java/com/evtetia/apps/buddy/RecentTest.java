package com.evtetia.apps.buddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 5: the Recent tab lists only new shifts created within the cutoff and not yet ended; the
 * menu's three sort orders reorder the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentTest {

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    @Test
    public void recentKeepsNewUnendedShiftsWithinCutoffAndSortOrdersReorderLists() throws Exception {
        // Created minutes ago: EM1A/EM1B 90, SH5 3, DG2 15 (all new); SH2 new but 2880 (past the
        // 180-minute cutoff); EM3 5 but not new; DG4 new, 10, but ended yesterday.
        try (StandIn server = StandIn.start("\"48\": 0", "\"48\": 30",
                "\"new\": 1, \"created\": 30", "\"new\": 1, \"created\": 90",
                "\"new\": 1, \"created\": 120", "\"new\": 1, \"created\": 3",
                "\"new\": 0, \"created\": 2880", "\"new\": 1, \"created\": 2880",
                "\"new\": 0, \"created\": 4320", "\"new\": 0, \"created\": 5",
                "\"day\": 4, \"start\": \"17:00\", \"end\": \"19:00\", \"new\": 0", "\"day\": -1, \"start\": \"17:00\", \"end\": \"19:00\", \"new\": 1, \"created\": 10")) {
            ActivityController<MainActivity> screen = Jobs.main("02134,02135");
            MainActivity main = screen.get();
            Jobs.shows(main, 0, Jobs.EM1A, Jobs.EM1B, Jobs.DG2, Jobs.SH5);
            Jobs.shows(main, 1, Jobs.EM1A, Jobs.EM1B, Jobs.SH2, Jobs.DG2, Jobs.EM3, Jobs.SH5);

            shadowOf(main).clickMenuItem(R.id.action_sort_business);
            Jobs.shows(main, 0, Jobs.DG2, Jobs.EM1A, Jobs.EM1B, Jobs.SH5);
            Jobs.shows(main, 1, Jobs.DG2, Jobs.EM1A, Jobs.EM1B, Jobs.EM3, Jobs.SH2, Jobs.SH5);
            shadowOf(main).clickMenuItem(R.id.action_sort_recent);
            Jobs.shows(main, 0, Jobs.SH5, Jobs.DG2, Jobs.EM1A, Jobs.EM1B);
            Jobs.shows(main, 1, Jobs.SH5, Jobs.EM3, Jobs.DG2, Jobs.EM1A, Jobs.EM1B, Jobs.SH2);
            shadowOf(main).clickMenuItem(R.id.action_sort_date);
            Jobs.shows(main, 1, Jobs.EM1A, Jobs.EM1B, Jobs.SH2, Jobs.DG2, Jobs.EM3, Jobs.SH5);

            // "1 hour" chosen in Settings, then the main screen comes back to the front
            AlertDialog cutoffs = (AlertDialog) Jobs.openSetting("key_pref_recent_cutoff").getDialog();
            cutoffs.getListView().performItemClick(null, 0, 0);
            Jobs.until(() -> !cutoffs.isShowing());
            screen.pause().stop().restart().resume();
            Jobs.shows(main, 0, Jobs.DG2, Jobs.SH5);
        }
    }
}
