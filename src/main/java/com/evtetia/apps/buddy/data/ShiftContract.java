/*
 * Defines the content URI, MIME types, call() method names, JSON keys and column names that the
 * shift provider and its sync code share. A static UriMatcher maps the "shifts" path to SHIFTS
 * (100) and "shifts/#" to SHIFT (101), and matchUri exposes it to the package so each provider
 * method can route a request. ShiftColumns builds a projection map when the class loads, in which
 * every column name maps to itself. projectionFor looks names up in that map, so the sync code
 * reads each JSON field under the same key as its column.
 */
package com.evtetia.apps.buddy.data;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Contract between the ShiftProvider and applications.  Contains definitions
 * for the supported URIs and columns.
 */
public class ShiftContract
{
    /**
     * The authority here must equal the one registered in URI_MATCHER. CONTENT_URI is derived from
     * this value, so changing only one of them would leave CONTENT_URI matching no route.
     */
    private static final Uri BASE_URI = Uri.parse("content://com.evtetia.apps.buddy");

    public static final int VERSION = 1;

    /**
     * match() returns NO_MATCH for the bare authority and for any unregistered path, and each
     * provider method throws when it sees that code.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static final int SHIFTS = 100;
    static final int SHIFT = 101;

    static
    {
        URI_MATCHER.addURI("com.evtetia.apps.buddy", "shifts", SHIFTS);
        // "#" matches a numeric segment only, so "shifts/42" gives SHIFT while "shifts/abc" gives
        // NO_MATCH.
        URI_MATCHER.addURI("com.evtetia.apps.buddy", "shifts/#", SHIFT);
    }

    static int matchUri(Uri uri)
    {
        return URI_MATCHER.match(uri);
    }

    /** Columns for a shift */
    public static class ShiftColumns implements BaseColumns
    {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "shifts");

        /**
         * The directory and item types share one subtype and differ only in the cursor base type;
         * getType picks one of the two by match code.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.evtetia.apps.buddy/shifts";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.evtetia.apps.buddy/shifts";

        /**
         * These strings are passed as the method argument of ContentResolver.call. A transactional
         * write runs begin, then deletes or bulkInsert, then set-successful, then end, and finally
         * turns caller control off.
         */
        public static final String CALL_METHOD_VACUUM = "call_method_vacuum";
        public static final String CALL_METHOD_CALLER_CONTROLS_TRANSACTIONS = "call_method_caller_controls_transactions";
        public static final String CALL_METHOD_BEGIN_TRANSACTION = "call_method_begin_transaction";
        public static final String CALL_METHOD_SET_TRANSACTION_SUCCESSFUL = "call_method_set_transaction_successful";
        public static final String CALL_METHOD_END_TRANSACTION = "call_method_end_transaction";

        public static final String TABLE_NAME = "shifts";

        /** JSON parameters */
        public static final String PARAMETER_JSON_COLLECTION = "zips";
        /**
         * A collection response holds an array under "zips", and each of its elements holds its
         * own array under "shifts"; a single-zip response holds "shifts" at top level.
         */
        public static final String PARAMETER_JSON_SHIFTS = "shifts";

        /** Type of request */
        public static final String TYPE_PARAMETER = "type";
        /**
         * The value of the "type" field decides which of the two JSON shapes parseShiftValues
         * expects.
         */
        public static final String TYPE_ZIP_COLLECTION = "zip_collection";
        public static final String TYPE_ZIP = "zip";

        /**
         * Filled once by the static block below and only read afterwards, through projectionFor.
         */
        private static HashMap<String, String> PROJECTION_MAP;

        public static final String _ID = "_id";

        public static final String BUSINESS = "business";
        public static final String ADDRESS = "address";
        public static final String DOOR = "door";
        public static final String CITY = "city";
        public static final String STATE = "state";
        public static final String ZIP = "zip";
        public static final String AVAILABLE = "available";
        public static final String SHIFT_DATE = "shift_date";
        public static final String SHIFT_START = "shift_start";
        public static final String SHIFT_END = "shift_end";
        public static final String NEW = "new";
        public static final String CREATED = "created";
        public static final String UPDATED = "updated";

        static
        {
            buildProjectionMap();
        }

        /**
         * Returns null for a name that is not one of the listed columns.
         */
        static String projectionFor(final String column)
        {
            return ShiftContract.ShiftColumns.PROJECTION_MAP.get(column);
        }

        /**
         * Every entry maps a column to itself, so projectionFor("zip") returns "zip".
         */
        private static void buildProjectionMap()
        {
            PROJECTION_MAP = new HashMap<>();
            PROJECTION_MAP.put(_ID, _ID);
            PROJECTION_MAP.put(BUSINESS, BUSINESS);
            PROJECTION_MAP.put(ADDRESS, ADDRESS);
            PROJECTION_MAP.put(DOOR, DOOR);
            PROJECTION_MAP.put(CITY, CITY);
            PROJECTION_MAP.put(STATE, STATE);
            PROJECTION_MAP.put(ZIP, ZIP);
            PROJECTION_MAP.put(AVAILABLE, AVAILABLE);
            PROJECTION_MAP.put(SHIFT_DATE, SHIFT_DATE);
            PROJECTION_MAP.put(SHIFT_START, SHIFT_START);
            PROJECTION_MAP.put(SHIFT_END, SHIFT_END);
            PROJECTION_MAP.put(NEW, NEW);
            PROJECTION_MAP.put(CREATED, CREATED);
            PROJECTION_MAP.put(UPDATED, UPDATED);
        }
    }
}
