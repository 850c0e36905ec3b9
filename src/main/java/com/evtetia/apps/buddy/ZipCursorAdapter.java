/*
 * Fills a shift_item row for each cursor row: business, address, door, city with zip, a short date
 * and a start-end time range. It also shows an optional "Available on" line and chooses a
 * background colour that highlights recent new shifts. newView only inflates; bindView sets every
 * field, visibility and colour on each call, because list rows are reused.
 */
package com.evtetia.apps.buddy;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

public class ZipCursorAdapter extends CursorAdapter {
    ZipCursorAdapter(Context context, Cursor c) {
        // Flag 0 registers no content observer; the owner supplies cursors through swapCursor.
        super(context, c, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView businessTV = view.findViewById(R.id.tv_business);
        TextView address1TV = view.findViewById(R.id.tv_address);
        TextView address2TV = view.findViewById(R.id.tv_door);
        TextView address3TV = view.findViewById(R.id.tv_city);
        TextView shiftDateTV = view.findViewById(R.id.tv_shift_date);
        TextView shiftTimeTV = view.findViewById(R.id.tv_shift_time);
        TextView availableTV = view.findViewById(R.id.tv_available);
        RelativeLayout shiftItemContainer = view.findViewById(R.id.shift_item_container);

        String shiftStart = cursor.getString(cursor.getColumnIndexOrThrow("shift_start"));
        String shiftEnd = cursor.getString(cursor.getColumnIndexOrThrow("shift_end"));

        // Each end is formatted separately and joined with a hyphen, giving "start-end".
        String shiftTimeRange = BuddyUtils.formatTimeOfDay(shiftStart) + "-" + BuddyUtils.formatTimeOfDay(shiftEnd);

        businessTV.setText(cursor.getString(cursor.getColumnIndexOrThrow("business")));
        address1TV.setText(cursor.getString(cursor.getColumnIndexOrThrow("address")));
        address2TV.setText(cursor.getString(cursor.getColumnIndexOrThrow("door")));
        address3TV.setText(cursor.getString(cursor.getColumnIndexOrThrow("city")) + ", " + cursor.getString(cursor.getColumnIndexOrThrow("zip")));
        shiftDateTV.setText(BuddyUtils.formatVeryShortDate(cursor.getString(cursor.getColumnIndexOrThrow("shift_date"))));
        shiftTimeTV.setText(shiftTimeRange);
        // Reset first so a reused row that showed the line earlier hides it unless this row
        // qualifies.
        availableTV.setVisibility(View.GONE);

        String availableTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("available"));
        if (!TextUtils.isEmpty(availableTimestamp)) {
            // A plain string comparison; the line is shown only when the available timestamp sorts
            // after the current one, so both need the same sortable format.
            if (availableTimestamp.compareTo(BuddyUtils.currentDateTimeString()) > 0) {
                String available = BuddyUtils.getFormattedAvailableDate(availableTimestamp);
                if (available != null) {
                    // Shortens the suffix; for example a value ending in "3:30 PM" becomes "3:30
                    // p".
                    available = available.replace("AM", "a").replace("PM", "p");
                    availableTV.setText("Available on " + available);
                    availableTV.setVisibility(View.VISIBLE);
                }
            }
        }

        // Only the exact string "1" marks a shift as new.
        boolean newShift = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("new")));
        long elapsedDays = BuddyUtils.elapsedDaysFromDate(cursor.getString(cursor.getColumnIndexOrThrow("created")), System.currentTimeMillis());

        // The highlight needs a new shift created under 15 days ago: 14 elapsed days highlights,
        // 15 does not. Both branches set a colour so reused rows never keep a stale highlight.
        if (newShift && (elapsedDays < 15)) {
            shiftItemContainer.setBackgroundColor(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorRecentHighlight));
        }
        else {
            shiftItemContainer.setBackgroundColor(ContextCompat.getColor(BuddyApplication.getAppContext(), R.color.colorItemLayoutBackground));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false; the list adds the row itself.
        return LayoutInflater.from(context).inflate(R.layout.shift_item, parent, false);
    }
}
