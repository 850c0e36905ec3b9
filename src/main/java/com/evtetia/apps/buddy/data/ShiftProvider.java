/*
 * Serves the shifts table through the ContentProvider interface, routing each URI through
 * ShiftContract.matchUri. The collection code (SHIFTS) acts on rows chosen by the caller's
 * selection, and the item code (SHIFT) acts on the row whose _id equals the URI's last segment.
 * insert and update first check values through hasAllColumns and isValidValues. Writes that change
 * rows notify observers on the request URI, and query registers that URI on its cursor. call()
 * lets a client begin, mark and end one database transaction across several requests, and it sets
 * the flag that bulkInsert reads to decide whether to end a transaction it joined.
 */
package com.evtetia.apps.buddy.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;

import com.evtetia.apps.buddy.BuddyUtils;

import java.util.regex.Pattern;

/**
 * Content Provider / Database Access for shifts.
 */
public class ShiftProvider extends ContentProvider
{
    public static final String TAG = ShiftProvider.class.getSimpleName();

    /**
     * matches() must consume the whole string, so "12345" passes while "1234" and "12345-6789"
     * fail.
     */
    private final Pattern ZIP_PATTERN = Pattern.compile("[0-9]{5}");

    /**
     * Set in onCreate; every data method dereferences it, so none of them can run before onCreate.
     */
    private ShiftDatabaseHelper dbHelper;
    /**
     * When true, bulkInsert neither marks nor ends a transaction that the caller opened, leaving
     * both to the caller through call(). The flag is per provider instance, so it applies to every caller until it is
     * cleared. It is volatile because call() and bulkInsert can run on different threads.
     */
    private volatile boolean callerControlsTransactions = false;

    /**
     * The write happens under a lock on the class object, which all instances share. The read in
     * isCallerControlsTransactions takes no lock and relies on the volatile field alone.
     */
    private void setCallerControlsTransactions(boolean controlsTransactions)
    {
        synchronized (ShiftProvider.class)
        {
            callerControlsTransactions = controlsTransactions;
        }
    }

    /**
     * Requires all 14 columns to be present and returns false at the first missing one, before any
     * value is checked. For example, values lacking only UPDATED fail even if every other value is
     * valid. insert and both update routes use this, so an update has to carry every column as
     * well.
     */
    private boolean hasAllColumns(ContentValues values)
    {
        if (!values.containsKey(ShiftContract.ShiftColumns._ID)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.BUSINESS)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.ADDRESS)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.DOOR)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.CITY)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.STATE)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.ZIP)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.AVAILABLE)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.SHIFT_DATE)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.SHIFT_START)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.SHIFT_END)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.NEW)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.CREATED)) {
            return false;
        }

        if (!values.containsKey(ShiftContract.ShiftColumns.UPDATED)) {
            return false;
        }

        // Presence alone is not enough; the same values then go through the per-column checks.
        return isValidValues(values);
    }

    private boolean isCallerControlsTransactions()
    {
        return callerControlsTransactions;
    }

    /**
     * Each check runs only while isValid is still true, so the first bad value decides the result.
     * getAsString turns a non-string value into its toString form, so an Integer 1 stored under
     * NEW is checked as "1".
     */
    private boolean isValidValues(ContentValues values)
    {
        boolean isValid = true;

        /* Note that we do not check to see if the column exists, only that
         * the value we are inserting / updating is sane if it does exist.
         * This allows for partial updates
         */
        if (values.containsKey(ShiftContract.ShiftColumns._ID))
        {
            String objectId = values.getAsString(ShiftContract.ShiftColumns._ID);
            isValid = objectId != null && !objectId.equals("");
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.BUSINESS))
        {
            String name = values.getAsString(ShiftContract.ShiftColumns.BUSINESS);
            isValid = name != null && !name.equals("");
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.ADDRESS))
        {
            String address = values.getAsString(ShiftContract.ShiftColumns.ADDRESS);
            isValid = address != null && !address.equals("");
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.DOOR))
        {
            String door = values.getAsString(ShiftContract.ShiftColumns.DOOR);
            // DOOR may be an empty string; only a missing (null) value is rejected. AVAILABLE
            // below follows the same rule.
            isValid = door != null;
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.CITY))
        {
            String city = values.getAsString(ShiftContract.ShiftColumns.CITY);
            isValid = city != null && !city.equals("");
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.STATE))
        {
            String state = values.getAsString(ShiftContract.ShiftColumns.STATE);
            // The length test already excludes the empty string. Any two characters pass, such as
            // "XY", while three characters fail.
            isValid = state != null && !state.equals("") && state.length() == 2;
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.ZIP))
        {
            String zip = values.getAsString(ShiftContract.ShiftColumns.ZIP);
            // A null zip is rejected before the pattern runs, because matcher(null) would throw.
            isValid = zip != null && ZIP_PATTERN.matcher(zip).matches();
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.AVAILABLE))
        {
            String available = values.getAsString(ShiftContract.ShiftColumns.AVAILABLE);
            isValid = available != null;
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.SHIFT_DATE))
        {
            String shiftDate = values.getAsString(ShiftContract.ShiftColumns.SHIFT_DATE);
            isValid = shiftDate != null && !shiftDate.equals("");
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.SHIFT_START))
        {
            String shiftStart = values.getAsString(ShiftContract.ShiftColumns.SHIFT_START);
            isValid = shiftStart != null && !shiftStart.equals("");
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.SHIFT_END))
        {
            String shiftEnd = values.getAsString(ShiftContract.ShiftColumns.SHIFT_END);
            isValid = shiftEnd != null && !shiftEnd.equals("");
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.NEW))
        {
            String isNew = values.getAsString(ShiftContract.ShiftColumns.NEW);
            // Only the strings "0" and "1" pass. A Boolean true is read as "true" and fails.
            isValid = isNew != null && !isNew.equals("") && (isNew.equals("0") || isNew.equals("1"));
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.CREATED))
        {
            String created = values.getAsString(ShiftContract.ShiftColumns.CREATED);
            isValid = created != null && !created.equals("");
        }

        if (isValid && values.containsKey(ShiftContract.ShiftColumns.UPDATED))
        {
            String updated = values.getAsString(ShiftContract.ShiftColumns.UPDATED);
            isValid = updated != null && !updated.equals("");
        }

        return isValid;
    }

    /**
     * Reached through call() with CALL_METHOD_VACUUM. SQLite refuses VACUUM inside an open
     * transaction, so calling it between begin and end raises an error.
     */
    public void vacuum()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL("VACUUM");
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int rowsUpdated = 0;
        switch (ShiftContract.matchUri(uri))
        {
            case ShiftContract.SHIFTS:
                // If the caller already opened a transaction through call(), these inserts join it
                // instead of starting a nested one. A transaction begun here is this method's own,
                // so it marks and ends it even while caller control is on.
                final boolean ownsTransaction = !db.inTransaction();
                if (ownsTransaction)
                {
                    db.beginTransaction();
                }
                // Traced cases: with no open transaction, the method owns the transaction and ends
                // it. With a transaction open and caller control on, it neither marks nor ends it.
                // With a transaction open and caller control off, it ends the transaction even
                // though it did not begin it, and marks success only if every row went in.
                final boolean endsTransaction = ownsTransaction || !isCallerControlsTransactions();
                try
                {
                    boolean didAllSucceed = true;
                    for (ContentValues value: values)
                    {
                        // CONFLICT_IGNORE makes insertWithOnConflict return -1 for a skipped row
                        // instead of throwing.
                        final long _id = db.insertWithOnConflict(ShiftContract.ShiftColumns.TABLE_NAME, null, value, SQLiteDatabase.CONFLICT_IGNORE);
                        if (-1 != _id)
                        {
                            rowsUpdated += 1;
                        }
                        else
                        {
                            didAllSucceed = false;
                        }
                    }

                    // Success is marked only when this method ends the transaction and every row
                    // went in. A single skipped duplicate therefore rolls back the whole batch,
                    // and no row counts as inserted.
                    if (endsTransaction && didAllSucceed)
                    {
                        db.setTransactionSuccessful();
                    }
                    else if (endsTransaction)
                    {
                        // For example, in a 10-row batch with one duplicate, the count of 9 is
                        // reset to 0 because the whole batch rolls back.
                        rowsUpdated = 0;
                    }
                }
                catch (SQLiteException sqle)
                {
                    // The exception is logged and not rethrown. When this method ends the
                    // transaction, it ends unmarked, so the batch rolls back and 0 is returned. In a
                    // caller-owned transaction, rowsUpdated counts the rows inserted before the
                    // failure.
                    BuddyUtils.logException(TAG, sqle);
                    if (endsTransaction)
                    {
                        rowsUpdated = 0;
                    }
                }
                finally
                {
                    if (endsTransaction)
                    {
                        db.endTransaction();
                    }
                }
                break;
            default:
                // Item URIs such as "shifts/5" also land here, because only SHIFTS is handled.
                throw new IllegalArgumentException("Cannot bulkInsert using unknown URI " + uri);
        }

        // A rolled-back batch returns 0 and sends no notification. Inside a caller-controlled
        // transaction, observers are notified before the caller commits, so a later rollback still
        // leaves them notified.
        if (rowsUpdated > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        switch (method) {
            case ShiftContract.ShiftColumns.CALL_METHOD_VACUUM:
                vacuum();
                break;
            case ShiftContract.ShiftColumns.CALL_METHOD_CALLER_CONTROLS_TRANSACTIONS:
                // Only the exact string "true" turns control on; null, "TRUE" or any other text
                // turns it off.
                setCallerControlsTransactions( (arg != null) && arg.equals("true") );
                break;
            case ShiftContract.ShiftColumns.CALL_METHOD_BEGIN_TRANSACTION: {
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                // If a transaction is already open on this thread, no nested one is begun. The
                // flag is set in either case, so a following bulkInsert joins the transaction and
                // leaves it open.
                if (!db.inTransaction()) {
                    db.beginTransaction();
                }
                setCallerControlsTransactions(true);
                break;
            }
            case ShiftContract.ShiftColumns.CALL_METHOD_SET_TRANSACTION_SUCCESSFUL: {
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (db.inTransaction())
                {
                    // Marks only; the commit happens when END_TRANSACTION is called. With no open
                    // transaction this does nothing.
                    db.setTransactionSuccessful();
                }
                break;
            }
            case ShiftContract.ShiftColumns.CALL_METHOD_END_TRANSACTION: {
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (db.inTransaction())
                {
                    // endTransaction commits if the transaction was marked successful and rolls
                    // back otherwise. Caller control is cleared even when no transaction was open.
                    db.endTransaction();
                }
                setCallerControlsTransactions(false);
                break;
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int rowsUpdated;
        final int match = ShiftContract.matchUri(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (match)
        {
            case ShiftContract.SHIFTS:
                rowsUpdated = db.delete(ShiftContract.ShiftColumns.TABLE_NAME, selection, selectionArgs);
                break;
            case ShiftContract.SHIFT:
                // parseId reads the last path segment as a long, so "shifts/7" deletes the row
                // whose _id is bound as "7". Any caller selection is ignored on this route.
                final long _id = ContentUris.parseId(uri);
                rowsUpdated = db.delete(ShiftContract.ShiftColumns.TABLE_NAME, ShiftContract.ShiftColumns._ID + "=?", new String[] { String.valueOf(_id) });
                break;
            default:
                throw new IllegalArgumentException("Cannot delete using unknown URI " + uri);
        }

        if (rowsUpdated > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    @Override
    public String getType(Uri uri)
    {
        final int matchCode = ShiftContract.matchUri(uri);
        switch (matchCode)
        {
            case ShiftContract.SHIFTS:
                return ShiftContract.ShiftColumns.CONTENT_TYPE;
            case ShiftContract.SHIFT:
                return ShiftContract.ShiftColumns.CONTENT_ITEM_TYPE;
            default:
                // Unlike the other methods, which throw IllegalArgumentException for an unknown
                // URI, this one throws IllegalStateException.
                throw new IllegalStateException("Invalid URI: " + uri + " with match " + matchCode);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        final int match = ShiftContract.matchUri(uri);
        Uri returnUri;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (match)
        {
            case ShiftContract.SHIFTS:
            {
                // The check runs before any write, so invalid values leave the table untouched.
                if (!hasAllColumns(values))
                {
                    throw new IllegalArgumentException("Invalid values passed to insert");
                }

                final long _id = db.insertWithOnConflict(ShiftContract.ShiftColumns.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                // When the row conflicts and is skipped, _id is -1, no notification is sent, and
                // the returned URI ends in "/-1" rather than throwing.
                if (-1 != _id)
                {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                returnUri = ContentUris.withAppendedId(uri, _id);
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot insert using unknown URI " + uri);
        }

        return returnUri;
    }

    @Override
    public boolean onCreate()
    {
        // Only obtains the helper here; the database itself is opened by the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = ShiftDatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * Retrieve information about rows from {@link ShiftContract.ShiftColumns}.  We can choose to
     * perform a query either as a list of shifts or as a single shift.
     * {@inheritDoc}
     * @see ContentProvider#query(Uri, String[], String, String[], String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Reads go through the readable database, while every write method uses the writable one.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor;

        final int matchCode = ShiftContract.matchUri(uri);

        switch (matchCode)
        {
            case ShiftContract.SHIFTS:
                // We can query for multiple shifts
                cursor = db.query(ShiftContract.ShiftColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ShiftContract.SHIFT:
                // We can query for a single shift
                final long _id = ContentUris.parseId(uri);
                // On the item route, the caller's selection and selectionArgs are replaced by the
                // _id match, but the projection and sortOrder are still used.
                cursor = db.query(ShiftContract.ShiftColumns.TABLE_NAME, projection, ShiftContract.ShiftColumns._ID + "=?", new String[] { String.valueOf(_id) }, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // Tell the cursor to listen for changes to the URI
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public void shutdown()
    {
        // Adds nothing beyond the base implementation.
        super.shutdown();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        final int match = ShiftContract.matchUri(uri);
        int shiftsUpdated;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (match)
        {
            case ShiftContract.SHIFTS:
            {
                // Non-empty values are required. An empty set returns 0 without touching the
                // database or notifying.
                if (null != values && values.size() == 0)
                {
                    return 0;
                }

                if (!hasAllColumns(values))
                {
                    throw new IllegalArgumentException("Invalid values passed to update");
                }

                // Because hasAllColumns demands every column, a full row including _id is written
                // to every row that matches the caller's selection.
                shiftsUpdated = db.update(ShiftContract.ShiftColumns.TABLE_NAME, values, selection, selectionArgs);
                break;
            }
            case ShiftContract.SHIFT:
            {
                if (null != values && values.size() == 0)
                {
                    return 0;
                }

                final long _id = ContentUris.parseId(uri);

                if (!hasAllColumns(values))
                {
                    throw new IllegalArgumentException("Invalid values passed to update");
                }

                // The _id from the URI chooses the row, while the _id inside values is also
                // written, so the row's key can change if the two differ.
                shiftsUpdated = db.update(ShiftContract.ShiftColumns.TABLE_NAME, values, ShiftContract.ShiftColumns._ID + "=?", new String[] { String.valueOf(_id) });
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot update using unknown URI " + uri);
        }

        if (shiftsUpdated > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return shiftsUpdated;
    }
}
