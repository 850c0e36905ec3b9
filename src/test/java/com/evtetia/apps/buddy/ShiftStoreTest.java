/*
 * Exercises the shift store through the ContentResolver and ShiftSyncManager. Single inserts and
 * updates are checked against the rows ShiftProvider refuses, bulkInsert for its all-or-nothing
 * count, and replaceShiftsFromJson and syncShifts for when a ZIP's rows are swapped. The helpers
 * work together: shift builds one shift as JSON, collection wraps shifts into a zip_collection
 * answer, row turns the JSON into ContentValues with one column overridden, and ids lists the
 * stored _ids in order. syncShifts takes its payload gzipped and Base64-encoded, which gzipBase64
 * produces.
 */
package com.evtetia.apps.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.evtetia.apps.buddy.data.ShiftContract;
import com.evtetia.apps.buddy.data.ShiftDatabaseHelper;
import com.evtetia.apps.buddy.data.ShiftSyncManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

/** The shift store's rules: what ShiftProvider refuses, and when ShiftSyncManager commits. */
@RunWith(RobolectricTestRunner.class)
public class ShiftStoreTest {

    private static final Uri SHIFTS = ShiftContract.ShiftColumns.CONTENT_URI;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = Host.boot().getContentResolver();
    }

    /** A shift as the server sends it (the stand-in's rows carry the same fields). */
    private static String shift(long id, String zip) {
        // Every field except _id is a JSON string, "new" included. All shifts share the business,
        // date and times, so only _id and zip tell them apart.
        return "{\"_id\":" + id + ",\"business\":\"Example Market\",\"address\":\"100 Sample Street\",\"door\":\"\","
                + "\"city\":\"Allston\",\"state\":\"MA\",\"zip\":\"" + zip + "\",\"available\":\"\",\"shift_date\":\"2030-01-02\","
                + "\"shift_start\":\"2030-01-02 10:00:00\",\"shift_end\":\"2030-01-02 12:00:00\",\"new\":\"1\","
                + "\"created\":\"2030-01-01 09:00:00\",\"updated\":\"2030-01-01 09:00:00\"}";
    }

    private static String collection(String zip, String... shifts) {
        // Holds a single ZIP; for example, collection("02134", a, b) gives
        // {"type":"zip_collection","zips":[{"zip":"02134","shifts":[a,b]}]}.
        return "{\"type\":\"zip_collection\",\"zips\":[{\"zip\":\"" + zip + "\",\"shifts\":[" + String.join(",", shifts) + "]}]}";
    }

    /**
     * Copies every JSON field as a string, so _id 1 becomes "1", then puts value under column over
     * it. A null column leaves the shift as it was built.
     */
    private static ContentValues row(long id, String zip, String column, String value) throws Exception {
        JSONObject json = new JSONObject(shift(id, zip));
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, json.getString(key));
        }
        if (column != null) {
            values.put(column, value);
        }
        return values;
    }

    private String ids() {
        StringBuilder ids = new StringBuilder();
        // Sorting by _id keeps the string stable, for example "1,2"; an empty store gives "".
        try (Cursor cursor = resolver.query(SHIFTS, new String[] {"_id"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ids.append(ids.length() > 0 ? "," : "").append(cursor.getLong(0));
            }
        }
        return ids.toString();
    }

    @Test
    public void insertAndUpdateRefuseIncompleteOrInvalidRows() throws Exception {
        // The returned path carries the new row's _id. A duplicate _id returns /shifts/-1 instead
        // of throwing, even though the ZIP differs.
        assertEquals("/shifts/1", resolver.insert(SHIFTS, row(1, "02134", null, null)).getPath());
        assertEquals("a duplicate _id is skipped", "/shifts/-1", resolver.insert(SHIFTS, row(1, "02135", null, null)).getPath());

        ContentValues incomplete = row(2, "02134", null, null);
        // Without door the row is incomplete, and both insert and update throw
        // IllegalArgumentException for it.
        incomplete.remove("door");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(SHIFTS, incomplete));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(SHIFTS, incomplete, null, null));
        // Each pair sets one column to a refused value: ZIPs that are not five digits, a
        // three-letter state, new set to 2, and an empty business or shift_end.
        String[][] invalid = {{"zip", "2134"}, {"zip", "02134-1234"}, {"state", "MAS"}, {"new", "2"}, {"business", ""}, {"shift_end", ""}};
        for (String[] bad : invalid) {
            // The column name is the failure message. Each bad value is tried both as an insert of
            // a fresh _id 2 and as an update of stored row 1.
            assertThrows(bad[0], IllegalArgumentException.class, () -> resolver.insert(SHIFTS, row(2, "02134", bad[0], bad[1])));
            assertThrows(bad[0], IllegalArgumentException.class,
                    () -> resolver.update(Uri.withAppendedPath(SHIFTS, "1"), row(1, "02134", bad[0], bad[1]), null, null));
        }
        // A valid update of /shifts/1 reports one changed row, and ids() shows that the refused
        // attempts added nothing.
        assertEquals(1, resolver.update(Uri.withAppendedPath(SHIFTS, "1"), row(1, "02134", "business", "Sample Hardware"), null, null));
        assertEquals("1", ids());

        // For a path the provider does not match, insert, bulkInsert, query and delete all throw
        // IllegalArgumentException.
        Uri unknown = Uri.parse("content://com.evtetia.apps.buddy/sites");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, row(3, "02134", null, null)));
        assertThrows(IllegalArgumentException.class, () -> resolver.bulkInsert(unknown, new ContentValues[] {row(3, "02134", null, null)}));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void bulkInsertOnItsOwnCountsOnlyWhatItCommits() throws Exception {
        // A duplicate _id or a row the table refuses rolls the batch back: nothing counts as stored.
        resolver.insert(SHIFTS, row(1, "02134", null, null));
        // Row 2 is valid but row 1 clashes, so the batch reports 0 and row 2 is not kept either.
        assertEquals(0, resolver.bulkInsert(SHIFTS, new ContentValues[] {row(2, "02134", null, null), row(1, "02134", null, null)}));
        ContentValues refused = row(3, "02134", null, null);
        refused.put("site_note", "side door");
        assertEquals(0, resolver.bulkInsert(SHIFTS, new ContentValues[] {row(2, "02134", null, null), refused}));
        assertEquals("1", ids());

        // With caller control on but no transaction begun, the batch still commits and ends its own.
        resolver.call(SHIFTS, ShiftContract.ShiftColumns.CALL_METHOD_CALLER_CONTROLS_TRANSACTIONS, "true", null);
        assertEquals(1, resolver.bulkInsert(SHIFTS, new ContentValues[] {row(2, "02134", null, null)}));
        resolver.call(SHIFTS, ShiftContract.ShiftColumns.CALL_METHOD_CALLER_CONTROLS_TRANSACTIONS, "false", null);
        // Turning caller control back off must leave no transaction open on the writable database.
        assertFalse(ShiftDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().inTransaction());
        assertEquals("1,2", ids());
    }

    @Test
    public void replaceShiftsCommitsOnlyWhenRowsWereReplacedOrAllInserted() throws Exception {
        ShiftSyncManager.replaceShiftsFromJson("02134", collection("02134", shift(1, "02134"), shift(2, "02134")));
        assertEquals("1,2", ids());
        // Nothing of 02135 to delete and one of its two rows clashes with a stored _id: all rolled back.
        ShiftSyncManager.replaceShiftsFromJson("02135", collection("02135", shift(2, "02135"), shift(3, "02135")));
        assertEquals("1,2", ids());
        // The ZIP's old rows go and its new ones come in one transaction.
        ShiftSyncManager.replaceShiftsFromJson("02134", collection("02134", shift(4, "02134")));
        assertEquals("4", ids());
        // A malformed answer (a ZIP without its shifts) leaves the stored rows alone.
        ShiftSyncManager.replaceShiftsFromJson("02134", "{\"type\":\"zip_collection\",\"zips\":[{\"zip\":\"02134\"}]}");
        assertEquals("4", ids());
    }

    @Test
    public void syncShiftsCommitsOnlyWhenTheZipHoldsTheExpectedCount() throws Exception {
        ShiftSyncManager.replaceShiftsFromJson("02134", collection("02134", shift(1, "02134"), shift(2, "02134")));
        String bakery = "\u041a\u043e\u043d\u0434\u0438\u0442\u0435\u0440\u0441\u043a\u0430\u044f \u041f\u0440\u0438\u043c\u0435\u0440";
        // In the first call _id 1 leaves and 3 arrives, so 02134 holds two rows, matching the 2
        // passed, and the call returns true. The second call would leave 3 and 4, two rows against
        // the 3 passed, so it returns false and rows 2 and 3 stay.
        assertTrue(ShiftSyncManager.syncShifts("02134", gzipBase64(collection("02134", shift(3, "02134").replace("Example Market", bakery))), "1", 2, 0));
        assertEquals("2,3", ids());
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(SHIFTS, "3"), new String[] {"business"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(bakery, cursor.getString(0));
        }
        assertFalse(ShiftSyncManager.syncShifts("02134", gzipBase64(collection("02134", shift(4, "02134"))), "2", 3, 0));
        assertEquals("2,3", ids());
    }

    @Test
    public void cleanupDeletesTheListedZips() throws Exception {
        ShiftSyncManager.replaceShiftsFromJson("02134,02135,98101",
                "{\"type\":\"zip_collection\",\"zips\":[{\"zip\":\"02134\",\"shifts\":[" + shift(1, "02134") + "]},"
                + "{\"zip\":\"02135\",\"shifts\":[" + shift(2, "02135") + "]},{\"zip\":\"98101\",\"shifts\":[" + shift(3, "98101") + "]}]}");
        // Removes the rows of 02134 and 98101 and keeps row 2 of 02135. The cleanup is scheduled,
        // so the check comes after Host.awaitWork().
        ShiftSyncManager.scheduleCleanupDefault("02134,98101");
        Host.awaitWork();
        assertEquals("2", ids());
    }

    private static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so the gzip trailer gets written; Base64.DEFAULT
        // can add line breaks to the encoded text.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes("UTF-8"));
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }
}
