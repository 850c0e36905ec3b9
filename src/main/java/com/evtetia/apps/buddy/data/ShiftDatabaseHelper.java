package com.evtetia.apps.buddy.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the shifts database. One helper serves the whole process.
 */
public class ShiftDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "shifts.db";

    private static ShiftDatabaseHelper instance;

    /**
     * Column types: _id is the integer primary key that CONFLICT_IGNORE relies on. NEW has
     * INTEGER affinity, so the "1" it receives as text is stored as 1 and matches "new = 1". ZIP
     * stays TEXT to keep leading zeros. The dates and times are TEXT in the sortable form
     * "yyyy-MM-dd HH:mm:ss", so comparing and sorting them is lexical.
     */
    private static final String SQL_CREATE_SHIFTS = "CREATE TABLE " + ShiftContract.ShiftColumns.TABLE_NAME + " ("
            + ShiftContract.ShiftColumns._ID + " INTEGER PRIMARY KEY, "
            + ShiftContract.ShiftColumns.BUSINESS + " TEXT, "
            + ShiftContract.ShiftColumns.ADDRESS + " TEXT, "
            + ShiftContract.ShiftColumns.DOOR + " TEXT, "
            + ShiftContract.ShiftColumns.CITY + " TEXT, "
            + ShiftContract.ShiftColumns.STATE + " TEXT, "
            + ShiftContract.ShiftColumns.ZIP + " TEXT, "
            + ShiftContract.ShiftColumns.AVAILABLE + " TEXT, "
            + ShiftContract.ShiftColumns.SHIFT_DATE + " TEXT, "
            + ShiftContract.ShiftColumns.SHIFT_START + " TEXT, "
            + ShiftContract.ShiftColumns.SHIFT_END + " TEXT, "
            + ShiftContract.ShiftColumns.NEW + " INTEGER, "
            + ShiftContract.ShiftColumns.CREATED + " TEXT, "
            + ShiftContract.ShiftColumns.UPDATED + " TEXT)";

    public static synchronized ShiftDatabaseHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ShiftDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private ShiftDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, ShiftContract.VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQL_CREATE_SHIFTS);
    }

    /**
     * The rows are a copy of the server's data, so an upgrade drops them and the next sync
     * refills the table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + ShiftContract.ShiftColumns.TABLE_NAME);
        onCreate(db);
    }
}
