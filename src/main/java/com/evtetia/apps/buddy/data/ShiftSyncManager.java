/*
 * Moves shift data from JSON responses into the shift provider and schedules background cleanup of
 * stored shifts. parseShiftValues chooses between a single-zip and a zip-collection shape by the
 * "type" field, and toContentValues converts each shift. replaceShiftsFromJson and syncShifts then
 * wrap their deletes and bulkInsert in one provider transaction, opened and closed through
 * ContentResolver.call. Both end that transaction and turn caller control off in a finally block,
 * because the provider keeps the flag set between calls. scheduleCleanup hands a zip list to
 * DatabaseCleanhouseWorker through WorkManager, while purgeZipList deletes by zip directly.
 */
package com.evtetia.apps.buddy.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.evtetia.apps.buddy.BuddyApplication;
import com.evtetia.apps.buddy.BuddyUtils;
import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiftSyncManager
{
    /**
     * Tag placed in the Crashlytics log lines written when JSON parsing fails.
     */
    public static final String LOG_TAG = "c";

    /**
     * Each column is read from the key that projectionFor gives, which is the column name itself.
     * getString turns a numeric JSON value into text, so a zip of 12345 is stored as "12345". A
     * missing key throws JSONException, which is caught here, so the values read up to that point
     * are returned and the caller never sees the error.
     */
    private static ContentValues toContentValues(JSONObject jsonObject)
    {
        ContentValues contentValues = new ContentValues();
        try
        {
            /* String values */
            contentValues.put(ShiftContract.ShiftColumns._ID, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns._ID)));
            contentValues.put(ShiftContract.ShiftColumns.BUSINESS, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.BUSINESS)));
            contentValues.put(ShiftContract.ShiftColumns.ADDRESS, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.ADDRESS)));
            contentValues.put(ShiftContract.ShiftColumns.DOOR, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.DOOR)));
            contentValues.put(ShiftContract.ShiftColumns.CITY, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.CITY)));
            contentValues.put(ShiftContract.ShiftColumns.STATE, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.STATE)));
            contentValues.put(ShiftContract.ShiftColumns.ZIP, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.ZIP)));
            contentValues.put(ShiftContract.ShiftColumns.AVAILABLE, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.AVAILABLE)));
            contentValues.put(ShiftContract.ShiftColumns.SHIFT_DATE, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.SHIFT_DATE)));
            contentValues.put(ShiftContract.ShiftColumns.SHIFT_START, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.SHIFT_START)));
            contentValues.put(ShiftContract.ShiftColumns.SHIFT_END, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.SHIFT_END)));
            contentValues.put(ShiftContract.ShiftColumns.NEW, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.NEW)));
            contentValues.put(ShiftContract.ShiftColumns.CREATED, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.CREATED)));
            contentValues.put(ShiftContract.ShiftColumns.UPDATED, jsonObject.getString(ShiftContract.ShiftColumns.projectionFor(ShiftContract.ShiftColumns.UPDATED)));
        }
        catch (JSONException e)
        {
            FirebaseCrashlytics.getInstance().log(String.format("E/%s: %s", LOG_TAG, e.getMessage()));
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return contentValues;
    }

    public static void scheduleCleanupDefault()
    {
        // No zip list and no delay, so the work runs under the plain name "clean_house" as soon as
        // WorkManager allows.
        scheduleCleanup(null, 0);
    }

    public static void scheduleCleanupDefault(String zipList)
    {
        scheduleCleanup(zipList, 0);
    }

    /**
     * Runs at once on the calling thread, not through WorkManager. A null or empty argument falls
     * back to the saved preference, and if that is empty too, nothing is deleted.
     */
    public static void purgeZipList(String zipList)
    {
        if (TextUtils.isEmpty(zipList))
        {
            zipList = AppPreferences.getInstance().getStringOrNull("key_pref_zip_list_no_spaces");
        }

        if (!TextUtils.isEmpty(zipList))
        {
            deleteShiftsByZip(zipList);
        }
    }

    /**
     * The work name is "clean_house", or "clean_house-" followed by the list. With REPLACE, a
     * second call for the same list cancels the pending request and keeps the newer one, while a
     * different list gets separate work. A null list is still put into the input data as null.
     */
    public static void scheduleCleanup(final String zipList, int seconds)
    {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("ziplist", zipList);

        String workName = "clean_house";
        if (!TextUtils.isEmpty(zipList))
        {
            workName += "-" + zipList;
        }

        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> requestBuilder;
        requestBuilder = new OneTimeWorkRequest.Builder(DatabaseCleanhouseWorker.class);
        requestBuilder.setInputData(dataBuilder.build());
        requestBuilder.setInitialDelay(seconds, TimeUnit.SECONDS);

        OneTimeWorkRequest request = requestBuilder.build();

        WorkManager.getInstance(BuddyApplication.getAppContext()).enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request);
    }

    /** Remove all shifts by zip list and insert a new set
     * @param zipList Zip codes associated with shifts
     * @param response JSON text of the shifts
     */
    public static void replaceShiftsFromJson(final String zipList, final String response)
    {
        // An empty list returns before any parsing or transaction, so nothing is deleted.
        if (TextUtils.isEmpty(zipList))
        {
            return;
        }

        final Uri contentUri = ShiftContract.ShiftColumns.CONTENT_URI;
        ContentResolver contentResolver = BuddyApplication.getAppContext().getContentResolver();
        if (contentResolver == null)
        {
            return;
        }

        // Parsing happens before the transaction opens. An unrecognized "type" therefore throws
        // out of this method with the database unchanged.
        final ArrayList<ContentValues> shiftsToAdd = parseShiftValues(response);
        // Malformed JSON gives null, and the stored shifts stay as they are.
        if (shiftsToAdd == null)
        {
            return;
        }
        final int numShiftsToAdd = shiftsToAdd.size();
        try
        {
            // Begins the shared transaction and turns caller control on, so the bulkInsert below
            // joins it instead of committing on its own.
            contentResolver.call(contentUri, ShiftContract.ShiftColumns.CALL_METHOD_BEGIN_TRANSACTION, null, null);

            int numDeleted = 0;
            // Delete zip list
            boolean haveZipList = !TextUtils.isEmpty(zipList);
            if (haveZipList)
            {
                numDeleted = deleteShiftsByZip(zipList);
            }

            int numAdded = 0;
            if (numShiftsToAdd > 0)
            {
                // Insert shifts
                ContentValues[] values = shiftsToAdd.toArray(new ContentValues[numShiftsToAdd]);
                numAdded = contentResolver.bulkInsert(contentUri, values);
            }

            // Traced cases: 3 deleted and 0 added commits. 0 deleted with 10 of 10 added commits.
            // 0 deleted with 8 of 10 added leaves the transaction unmarked, so it rolls back. Any
            // deletion commits even when only some inserts went in.
            if (numDeleted > 0 || (numAdded > 0 && numAdded == numShiftsToAdd))
            {
                contentResolver.call(contentUri, ShiftContract.ShiftColumns.CALL_METHOD_SET_TRANSACTION_SUCCESSFUL, null, null);
            }
        }
        finally
        {
            // Ending comes before the flag reset, and both run even when a delete or insert
            // throws. An unmarked transaction therefore rolls back instead of staying open.
            contentResolver.call(contentUri, ShiftContract.ShiftColumns.CALL_METHOD_END_TRANSACTION, null, null);
            contentResolver.call(contentUri, ShiftContract.ShiftColumns.CALL_METHOD_CALLER_CONTROLS_TRANSACTIONS, "false", null);
        }
    }

    /**
     * Deletes the listed shifts, inserts the encoded shift data and commits the
     * transaction only when the zip code then holds the expected number of shifts.
     */
    public static boolean syncShifts(final String zipList, final String shiftEncodedData, final String shiftsToDelete, int zipFileCount, int payloadIndex)
    {
        final Uri contentUri = ShiftContract.ShiftColumns.CONTENT_URI;
        ContentResolver contentResolver = BuddyApplication.getAppContext().getContentResolver();
        if (contentResolver == null)
        {
            return false;
        }

        boolean isTransactionComplete = false;

        ArrayList<ContentValues> shiftsToAdd = null;
        int numShiftsToAdd = 0;
        // The payload is decompressed and then parsed. Malformed JSON yields null, which counts as
        // zero shifts, and the deletions below still run.
        if (!TextUtils.isEmpty(shiftEncodedData))
        {
            String response = BuddyUtils.decompress(shiftEncodedData);
            shiftsToAdd = parseShiftValues(response);
            numShiftsToAdd = (shiftsToAdd != null) ? shiftsToAdd.size() : 0;
        }

        try
        {
            contentResolver.call(contentUri, ShiftContract.ShiftColumns.CALL_METHOD_BEGIN_TRANSACTION, null, null);

            // Delete from server
            boolean haveDeletions = !TextUtils.isEmpty(shiftsToDelete);
            if (haveDeletions)
            {
                // Splitting "a,b,c" gives 3 ids. sqlPlaceholders is passed that count so the IN
                // clause and the argument array agree in length.
                String[] serverDeletions = shiftsToDelete.split(",");
                String whereClause = ShiftContract.ShiftColumns._ID + " IN " + BuddyUtils.sqlPlaceholders(serverDeletions.length);
                contentResolver.delete(contentUri, whereClause, serverDeletions);
            }

            if (shiftsToAdd != null && numShiftsToAdd > 0)
            {
                // Write the shift data to the content provider
                ContentValues[] values = shiftsToAdd.toArray(new ContentValues[numShiftsToAdd]);
                // In the joined transaction, this count is the number of rows inserted so far. The
                // milestone is recorded whenever it is above zero, even if the transaction later
                // rolls back.
                int bulkInsertCount = BuddyApplication.getAppContext().getContentResolver().bulkInsert(contentUri, values);
                if (bulkInsertCount > 0)
                {
                    Analytics.logTimestampedEvent("milestone_09_data_received");
                    AppPreferences.getInstance().putString("milestone_09_data_received", BuddyUtils.getLocalNowTimestamp());
                }
            }

            // Determine if zip code has the correct number of shifts
            int currentShifts = countShiftsForZip(zipList);
            if (currentShifts == zipFileCount)
            {
                isTransactionComplete = true;
            }

            if (isTransactionComplete)
            {
                contentResolver.call(contentUri, ShiftContract.ShiftColumns.CALL_METHOD_SET_TRANSACTION_SUCCESSFUL, null, null);
            }
        }
        finally
        {
            contentResolver.call(contentUri, ShiftContract.ShiftColumns.CALL_METHOD_END_TRANSACTION, null, null);
            contentResolver.call(contentUri, ShiftContract.ShiftColumns.CALL_METHOD_CALLER_CONTROLS_TRANSACTIONS, "false", null);
        }

        return isTransactionComplete;
    }

/**
 * "12345,67890" splits into two arguments, and every row whose zip equals either one is deleted.
 * The delete runs inside any transaction the caller has open on this thread.
 */
private static int deleteShiftsByZip(String zipList)
    {
        if (TextUtils.isEmpty(zipList))
        {
            return 0;
        }

        String []args = zipList.split(",");
        String whereClause = ShiftContract.ShiftColumns.ZIP + " IN " + BuddyUtils.sqlPlaceholders(args.length);
        return BuddyApplication.getAppContext().getContentResolver().delete(ShiftContract.ShiftColumns.CONTENT_URI, whereClause, args);
    }

/** Count shifts that belong to a particular zip code
         */
        private static int countShiftsForZip(String zip)
        {
            final Uri contentUri = ShiftContract.ShiftColumns.CONTENT_URI;

            int count = 0;
            // COUNT(*) yields one row with one column, read below with getInt(0).
            String[] projection = {"COUNT(*)"};
            String[] selectionArgs = {zip};
            // The argument fills the single placeholder as one value, so the count covers rows
            // whose zip equals the given string exactly.
            Cursor cursor = BuddyApplication.getAppContext().getContentResolver().query(contentUri, projection, "zip in (?)", selectionArgs, null);
            if (cursor != null)
            {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            }
            return count;
        }

        /**
         * Parses a JSON response of a single zip or a zip collection into shift values. Malformed
         * JSON, such as a zip without its shifts array, gives null rather than a partial list.
         */
        private static ArrayList<ContentValues> parseShiftValues(final String jsonString)
        {
            // Empty input gives an empty list, not null, so callers go on with their deletions and
            // insert nothing.
            ArrayList<ContentValues> shiftValues = new ArrayList<>();
            if (TextUtils.isEmpty(jsonString))
            {
                return shiftValues;
            }

            try
            {
                JSONObject jsonObject = new JSONObject(jsonString);
                // A missing "type" throws JSONException, which becomes null below. An unrecognized
                // type throws IllegalArgumentException, which is not caught here and reaches the
                // caller.
                String type = jsonObject.getString(ShiftContract.ShiftColumns.TYPE_PARAMETER);
                switch (type)
                {
                    case ShiftContract.ShiftColumns.TYPE_ZIP_COLLECTION:
                    {
                        // Expects {"type":"zip_collection","zips":[{"shifts":[...]},...]}. The
                        // shifts of all zips are flattened into one list in array order.
                        JSONArray jsonArray = jsonObject.getJSONArray(ShiftContract.ShiftColumns.PARAMETER_JSON_COLLECTION);
                        for (int j = 0; j < jsonArray.length(); j++)
                        {
                            JSONObject object = jsonArray.getJSONObject(j);
                            JSONArray shiftArray = object.getJSONArray(ShiftContract.ShiftColumns.PARAMETER_JSON_SHIFTS);
                            for (int index = 0; index < shiftArray.length(); index++)
                            {
                                // jsonObject is reused for each shift; the outer object is no
                                // longer needed once "type" has been read.
                                jsonObject = shiftArray.getJSONObject(index);
                                ContentValues values = toContentValues(jsonObject);
                                shiftValues.add(values);
                            }
                        }
                        break;
                    }
                    case ShiftContract.ShiftColumns.TYPE_ZIP:
                    {
                        // Expects {"type":"zip","shifts":[...]} with the array at top level.
                        JSONArray shiftArray = jsonObject.getJSONArray(ShiftContract.ShiftColumns.PARAMETER_JSON_SHIFTS);
                        for (int index = 0; index < shiftArray.length(); index++)
                        {
                            jsonObject = shiftArray.getJSONObject(index);
                            ContentValues values = toContentValues(jsonObject);
                            shiftValues.add(values);
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("parseCVFromJsonString: unrecognized '"+ShiftContract.ShiftColumns.TYPE_PARAMETER+"' parameter in json file (" + type + ")" );
                }
            }
            catch (JSONException e)
            {
                FirebaseCrashlytics.getInstance().log(String.format("E/%s: %s", LOG_TAG, "parseCVFromJsonString" + jsonString));
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                // Discards any shifts already parsed, so callers see no data rather than part of
                // it.
                shiftValues = null;
            }

            return shiftValues;
    }
}
