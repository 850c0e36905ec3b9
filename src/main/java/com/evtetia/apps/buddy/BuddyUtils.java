/*
 * Collects static helpers that the rest of the app calls directly: date and time text conversion
 * in local and UTC forms, hashing and Base64 encodings for emails and stored strings, gzip
 * decompression, and Crashlytics logging through logError and logException. A second group decides
 * background work. The power checks set two pending flags and reset ping state as side effects,
 * shouldRetryPing and runPlanBJobs read those flags and AppPreferences milestone keys, and both
 * queue named jobs through ServerApi.startJob. The rest builds notification channels,
 * notifications, toasts and local "in_app_communication" broadcasts that report refresh and
 * download status, all through the application context from BuddyApplication.
 */
package com.evtetia.apps.buddy;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.data.ServerApi;
import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

// utility functions

public class BuddyUtils {

    /**
     * Log tag passed by every logError and logException call in this class.
     */
    public static final String TAG = "c1";

    /**
     * Preference store shared by all methods here, fetched once when the class initializes; ping,
     * referral, milestone and alert keys are all read and written through it.
     */
    private static AppPreferences prefs = AppPreferences.getInstance();

    /**
     * Counts ping retries within one power-save episode; shouldRetryPing raises it and uses it to
     * shrink the wait, and resetPingState sets it back to 0.
     */
    private static int pingAttempts = 0;

    /**
     * Set to true by isPowerSaveEnabled whenever power saving is on; only clearPendingPowerFlags
     * sets it back to false.
     */
    private static boolean powerSaveModePending = false;

    /**
     * Set to true by isBatteryOptimizationIgnored whenever the app is still under battery
     * optimization; cleared together with powerSaveModePending in clearPendingPowerFlags.
     */
    private static boolean batteryOptimizationPending = false;

    /**
     * Five ASCII digits; matches() must consume the whole string, so any longer or shorter input
     * fails.
     */
    private static final Pattern ZIP_PATTERN = Pattern.compile("[0-9]{5}");

    /**
     * Pulls the time of day out of "date time" text: group 1 takes ten digits or hyphens, groups 2
     * and 3 the two-digit hour and minute, and the seconds may carry a fractional part such as
     * "05.123".
     */
    private static final Pattern TIMESTAMP_PATTERN =
            Pattern.compile("^([0-9-]{10}) ([0-9]{2}):([0-9]{2}):[0-9.]*");

    /**
     * This and the next three formatters are shared static instances on the device's default time
     * zone, unlike the per-call UTC formatters that the elapsed-time methods create.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_TIME_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd");

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat SHORT_DATE_FORMAT =
            new SimpleDateFormat("EEE, M/d");

    /**
     * Renders weekday, month/day and the hour only, with " at " quoted as literal text; in an
     * English locale a 14:35 time prints as "2PM", so minutes are dropped.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DISPLAY_DATE_FORMAT =
            new SimpleDateFormat("EEE, M/d' at 'ha");

    /**
     * Formats epoch milliseconds as short weekday plus month/day in the local time zone.
     */
    static String formatShortDate(long millis) {
        return SHORT_DATE_FORMAT.format(new Date(millis));
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as local time and returns whole seconds since the epoch, since
     * the division by 1000 drops milliseconds. A string that fails to parse is logged and yields
     * 0, which callers cannot tell apart from the epoch itself.
     */
    static long getUnixTime(String date) {
        Date theDate = null;
        try {
            theDate = DATE_TIME_FORMAT.parse(date);
        } catch (ParseException ex) {
            logError(TAG, "getUnixTimeFromString bad string: " + date);
            logException(TAG, ex);
        }
        if (theDate != null) {
            return theDate.getTime() / 1000;
        } else {
            return 0L;
        }
    }

    /**
     * Reformats a local "yyyy-MM-dd HH:mm:ss" string for display, so a 14:00:00 time ends in "at
     * 2PM". It returns null after logging when parsing fails, so callers must handle null.
     */
    static String getFormattedAvailableDate(String date) {
        try {
            return DISPLAY_DATE_FORMAT.format(DATE_TIME_FORMAT.parse(date));
        } catch (ParseException e) {
            logError(TAG, "getFormattedAvailableDate bad string: " + date);
            logException(TAG, e);
            return null;
        }
    }

    /**
     * Accepts either a bare date or a full timestamp: anything past the tenth character, such as "
     * 14:05:00", is cut off before parsing with the date-only format. The argument must not be
     * null, and a bad date returns null after logging.
     */
    static String formatVeryShortDate(String date) {
        if (date.length() > 10) {
            date = date.substring(0, 10);
        }
        String result;
        try {
            result = SHORT_DATE_FORMAT.format(DATE_FORMAT.parse(date));
        } catch (ParseException e) {
            logError(TAG, "getVeryShortDate bad string: " + date);
            logException(TAG, e);
            result = null;
        }
        return result;
    }

    /**
     * Precondition: the string must match TIMESTAMP_PATTERN. The result of matches() is not
     * checked, so a non-matching string makes group() throw. Examples: "14:05:00" gives "2:05p",
     * "12:30:00" gives "12:30p", "09:00:00" gives "9a", "00:30:00" gives "12:30a".
     */
    static String formatTimeOfDay(String timeString) {
        final Matcher timestampMatcher = TIMESTAMP_PATTERN.matcher(timeString);
        timestampMatcher.matches();
        // Only groups 2 and 3 are read, so the date part and the seconds never affect the result.
        int hh = Integer.parseInt(timestampMatcher.group(2));
        int mm = Integer.parseInt(timestampMatcher.group(3));
        String half = (hh < 12 ? "a" : "p");
        // Noon keeps 12 and only hours above 12 are reduced, while midnight becomes 12 and keeps
        // the "a" suffix chosen above.
        hh = (hh > 12 ? hh - 12 : (hh == 0 ? 12 : hh));
        // Whole hours omit the minutes entirely; minutes below 10 get a leading zero, so 5 becomes
        // ":05".
        return hh + (mm == 0 ? "" : (":" + (mm < 10 ? "0" + mm : mm))) + half;
    }

    /**
     * Parses the end string as UTC and returns whole days from the epoch-millisecond timestamp to
     * it, rounded down: 36 hours ahead gives 1 and 12 hours behind gives -1. The division is done
     * in float. A bad or null string is logged and gives 0, the same result as an end less than a
     * day ahead.
     */
    public static int elapsedDaysToDate(long timestamp, final String endLongDateString) {
        Date end = null;
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            end = df.parse(endLongDateString);
        } catch (ParseException ex) {
            logError(TAG, "getElapsedDays bad string: " + endLongDateString);
            logException(TAG, ex);
        } catch(NullPointerException e) {
            logError(TAG, "getElapsedDays: endLongDateString was null");
            logException(TAG, e);
        }
        if (end != null) {
            return (int) Math.floor((end.getTime() - timestamp) / (1000f * 60f * 60f * 24f));
        } else {
            return 0;
        }
    }

    /**
     * Mirror of elapsedDaysToDate: whole days from the UTC start string to the timestamp, rounded
     * down, with 0 on a bad or null string. checkInstallReferrer compares this against 88 days, so
     * a token time that fails to parse still lets the referrer lookup proceed.
     */
    public static int elapsedDaysFromDate(final String startLongDateString, long timestamp) {
        Date start = null;
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            start = df.parse(startLongDateString);
        } catch (ParseException ex) {
            logError(TAG, "getElapsedDays bad string: " + startLongDateString);
            logException(TAG, ex);
        } catch(NullPointerException e) {
            logError(TAG, "getElapsedDays: startLongDateString was null");
            logException(TAG, e);
        }
        if (start != null) {
            return (int) Math.floor((timestamp - start.getTime()) / (1000f * 60f * 60f * 24f));
        } else {
            return 0;
        }
    }

    /**
     * Parses both UTC strings and returns end minus start in whole seconds, truncated toward zero;
     * a negative value means end comes first. Start is parsed first, so if it fails end is never
     * parsed, and any parse failure yields 0. shouldRetryPing feeds it the stored ping start time
     * and the current UTC time.
     */
    public static int secondsBetweenDates(final String startLongDateString,
            final String endLongDateString) {
        Date start = null;
        Date end = null;
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            start = df.parse(startLongDateString);
            end = df.parse(endLongDateString);
        } catch (ParseException ex) {
            logError(TAG, "getElapsedSeconds bad string (start): " + startLongDateString + " or...");
            logError(TAG, "getElapsedSeconds bad string (end): " + endLongDateString);
            logException(TAG, ex);
        }
        long diff = 0;
        if (start != null && end != null) {
            diff = end.getTime() - start.getTime();
        }
        return (int) TimeUnit.MILLISECONDS.toSeconds(diff);
    }

    /**
     * Same parsing and failure rules as secondsBetweenDates, but the difference is truncated to
     * whole minutes, so 119 seconds gives 1.
     */
    public static int minutesBetweenDates(final String startLongDateString,
            final String endLongDateString) {
        Date start = null;
        Date end = null;
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            start = df.parse(startLongDateString);
            end = df.parse(endLongDateString);
        } catch (ParseException ex) {
            logError(TAG, "getElapsedDays bad string (start): " + startLongDateString + " or...");
            logError(TAG, "getElapsedDays bad string (end): " + endLongDateString);
            logException(TAG, ex);
        }
        long diff = 0;
        if (start != null && end != null) {
            diff = end.getTime() - start.getTime();
        }
        return (int) TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    /**
     * Current time in the device's default time zone, unlike getUtcNowTimestamp, using its own
     * formatter instance on each call.
     */
    static String currentDateTimeString() {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date().getTime());
    }

    /**
     * Parses and re-formats in the default time zone, moving the date by the given number of days,
     * where a negative count moves it back; Calendar.add carries across month and year ends. A
     * string that fails to parse is logged and returned unchanged.
     */
    public static String shiftDateByDays(String longDateString, int days) {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = df.parse(longDateString);
        } catch (ParseException ex) {
            logError(TAG, "getEarlierOrLaterDate bad string: " + longDateString);
            logException(TAG, ex);
        }
        if (date != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_YEAR, days);
            return df.format(cal.getTime());
        } else {
            return longDateString;
        }
    }

    /**
     * Current time as "yyyy-MM-dd HH:mm:ss" in UTC, the form the elapsed-time methods parse and
     * the ping start key stores.
     */
    public static String getUtcNowTimestamp() {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date().getTime());
    }

    /**
     * Delegates with zero minutes, so it returns the same UTC text as getUtcNowTimestamp.
     */
    public static String getLocalNowTimestamp() {
        return formatMinutesAgoTimestamp(0);
    }

    /**
     * Subtracts the minutes from now and formats the result in UTC; 90 minutes removes 5,400,000
     * ms. The product is computed in int, which holds counts up to 35,791 minutes, and a negative
     * count moves the time forward.
     */
    public static String formatMinutesAgoTimestamp(int minutes) {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        final long origTime = new Date().getTime();
        final long adjTime = origTime - (minutes * 60 * 1000);
        return df.format(adjTime);
    }

    /**
     * Integer division truncates before Math.round sees the value, so the result is whole elapsed
     * days toward zero: 47 hours gives 1 and a negative gap of 25 hours gives -1.
     */
    static int daysBetween(long firstMillis, long secondMillis) {
        final long diff = secondMillis - firstMillis;
        return Math.round(diff / (1000L * 60 * 60 * 24));
    }

    /**
     * Reads the whole stream as UTF-8 line by line. readLine strips line breaks, so "a\nb" comes
     * back as "ab". A null stream gives an empty string, and a read error keeps whatever lines
     * were read before it. Closing the reader also closes the stream, so the caller must not reuse
     * it.
     */
    public static String readStream(InputStream is) {
        final StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        if (is != null) {
            reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException ex) {
                logError(TAG, "readFromStream: read error");
                logException(TAG, ex);
            }
        }
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException ex) {
            logError(TAG, "readFromStream: close error");
            logException(TAG, ex);
        }
        return sb.toString();
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first: the do-while runs exactly
     * twice, first with the high nibble and then with b & 0x0F. The unsigned shift and mask handle
     * negative bytes, so the byte -81 (0xAF) gives "af" and a 20-byte SHA-1 digest gives 40
     * characters.
     */
    private static String toHex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : bytes) {
            int halfByte = (b >>> 4) & 0x0F;
            int twoHalfBytes = 0;
            do {
                if (0 <= halfByte && halfByte <= 9) {
                    sb.append((char) ('0' + halfByte));
                } else {
                    sb.append((char) ('a' + (halfByte - 10)));
                }
                halfByte = b & 0x0F;
            } while (twoHalfBytes++ < 1);
        }
        return sb.toString();
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 bytes of x as lowercase hex through toHex, or null if
     * the algorithm or charset is unavailable; a null x throws from getBytes.
     */
    public static String sha1Hex(final String x) {
        byte[] bytes = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(x.getBytes("UTF-8"));
            bytes = digest.digest();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            logException(TAG, ex);
        }

        String hex = null;
        if (bytes != null) {
            hex = toHex(bytes);
        }
        return hex;
    }

    /**
     * Only valid addresses are encoded; anything else returns "". One or two random digits from 1
     * to 8 are appended to the local part, then that count itself, and the whole address is Base64
     * encoded without padding or line wraps. A local part "ann" with the two digits 4 and 7
     * becomes "ann472" before encoding. It returns null if UTF-8 encoding fails.
     */
    public static String encodeEmailWithSuffix(String original) {
        if (!TextUtils.isEmpty(original) && isValidEmail(original)) {
            String[] parts = original.split("@");
            Random rnd = new Random(System.nanoTime());
            int suffixLen = rnd.nextInt(2) + 1;
            StringBuilder result = new StringBuilder(parts[0]);
            for (int i = 0;  i < suffixLen;  i++) {
                final String nums = "123456789";
                final int pos = rnd.nextInt(8);
                result.append(nums, pos, pos + 1);
            }
            result.append(suffixLen).append("@").append(parts[1]);
            String encoded = null;
            try {
                encoded = android.util.Base64.encodeToString(
                        result.toString().getBytes("UTF-8"),
                        android.util.Base64.NO_PADDING |
                                android.util.Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                logException(TAG, e);
            }
            return encoded;
        } else {
            return "";
        }
    }

    /**
     * Reverses encodeEmailWithSuffix: it Base64-decodes, then removes the trailing count plus that
     * many digits from the local part. For "ann472" the count 2 sets localEnd to 6 - 2 - 1 = 3,
     * giving "ann". Empty input returns "". Text without "@", a local part not ending in a digit,
     * or malformed Base64 makes it throw.
     */
    public static String decodeEmailAddress(final String encodedEmailAddress) {
        if (TextUtils.isEmpty(encodedEmailAddress)) { return ""; }
        String receivedEmail = "";
        try {
            receivedEmail = new String(Base64.decode(encodedEmailAddress, Base64.NO_PADDING |
                     Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logException(TAG, e);
        }
        final String[] emailParts = receivedEmail.split("@");
        // the last character of the local part holds the number of appended digits
        final int suffixCount = Integer.valueOf(emailParts[0].substring(emailParts[0].length() - 1));
        final int localEnd = emailParts[0].length() - suffixCount - 1;
        final String email = emailParts[0].substring(0, localEnd) + "@" + emailParts[1];
        return email;
    }

    /**
     * Base64 of the input, in the platform default charset, is split at a random position pos from
     * 2 to ceil(length x 0.4) + 1. The output starts with pos in decimal, then each right-part
     * character followed by one random filler, then the left part, and the whole is Base64 encoded
     * again. For a 4-character input with inner text "abcdef" and pos 3, the text before the final
     * encoding is "3d?e?f?abc", where ? marks fillers. Empty or null input returns "".
     */
    public static String encodeForStorage(String original) {
        if (TextUtils.isEmpty(original)) {
            return "";
        }
        final Random rnd = new Random(System.nanoTime());
        final int pos = rnd.nextInt((int) Math.ceil(original.length() * 0.4)) + 2;

        final String s = android.util.Base64.encodeToString(original.getBytes(),
                android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        final String leftPart = s.substring(0, pos);
        final String rightPart = s.substring(pos);

        final StringBuilder sb = new StringBuilder(String.valueOf(pos));

        // interleave a random filler character after each character of the right part
        for (int i = 0; i < rightPart.length(); i++) {
            // Index from 0 to 90 into the filler string below, with a fresh pick for each
            // character of the right part.
            final int keypadPos = rnd.nextInt(91);
            sb.append(rightPart, i, i + 1);
            sb.append("1234567890!#$@%&'*+-/=?^_`{|}~(),:;<>[\\]" +
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz",
                    keypadPos, keypadPos + 1);
        }

        sb.append(leftPart);

        String encoded = "";
        try {
            encoded = android.util.Base64.encodeToString(
                    sb.toString().getBytes("UTF-8"),
                    android.util.Base64.NO_PADDING |
                            android.util.Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            logException(TAG, e);
        }
        return encoded;
    }

    /**
     * Null or empty fails before the platform email pattern is applied, and that pattern must
     * match the whole string.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True only for text of at least eight characters; null and empty give false.
     */
    public static boolean isLongEnough(String input) {
        return !TextUtils.isEmpty(input) && input.length() > 7;
    }

    /**
     * A null zip throws on length(); otherwise the zip must be exactly five digits.
     */
    public static boolean isValidZip(String zip) {
        return zip.length() == 5 && ZIP_PATTERN.matcher(zip).matches();
    }

    /**
     * Builds an SQL IN-list of question marks: 3 gives "(?,?,?)", 1 gives "(?)", and zero or a
     * negative count gives "()". The capacity 2n - 1 fits n marks and n - 1 commas before the
     * parentheses are added.
     */
    public static String sqlPlaceholders(final int numberPlaceholders) {
        if (numberPlaceholders < 1) { return "()"; }
        final StringBuilder sb = new StringBuilder(numberPlaceholders * 2 - 1);
        sb.append("?");
        for (int i = 1; i < numberPlaceholders; i++) {
            sb.append(",?");
        }
        return "(" + sb.toString() + ")";
    }

    /**
     * Records the UTC start time, clears any completion mark and queues the ping job;
     * shouldRetryPing measures its wait from that start time.
     */
    private static void startPingJob() {
        prefs.putString("ping_job_started", getUtcNowTimestamp());
        prefs.putString("ping_job_completed", null);
        ServerApi.startJob("ping");
    }

    /**
     * Returns true only while power saving is on and the app is not exempt from battery
     * optimization; each check also resets ping state or sets a pending flag. With a device
     * created, a recorded completion ends retries, a missing start record queues the first ping,
     * and otherwise the seconds since the start are compared with a threshold. Without a device,
     * true comes once the token is more than 15 minutes old.
     */
    public static boolean shouldRetryPing() {
        if (isPowerSaveEnabled() && !isBatteryOptimizationIgnored()) {
            if (prefs.hasDeviceCreated()) {
                final String completed =
                        prefs.getStringOrNull("ping_job_completed");
                if (!TextUtils.isEmpty(completed)) {
                    return false;
                }
                final String started = prefs.getStringOrNull("ping_job_started");
                if (!TextUtils.isEmpty(started)) {
                    final int seconds = secondsBetweenDates(started, getUtcNowTimestamp());
                    // the allowed wait shrinks with each attempt
                    if (seconds > 15 / (pingAttempts + 1)) {
                        pingAttempts++;
                        if (pingAttempts > 1) {
                            return true;
                        } else {
                            startPingJob();
                        }
                    }
                } else {
                    startPingJob();
                }
            } else if (prefs.getMinutesSinceTokenCreated() > 15) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears both ping timestamps and the attempt counter. The power checks call it whenever power
     * saving is off or the app is exempt, so the next power-save episode starts again from a first
     * ping.
     */
    public static void resetPingState() {
        prefs.putString("ping_job_started", null);
        prefs.putString("ping_job_completed", null);
        pingAttempts = 0;
    }

    /**
     * Blocks the calling thread for 0 to maxSeconds * 1000 - 1 milliseconds; a maxSeconds of 0 or
     * less makes nextInt throw IllegalArgumentException. An interrupt ends the sleep early and is
     * logged.
     */
    public static void randomDelay(int maxSeconds) {
        try {
            final Random rnd = new Random(System.nanoTime());
            Thread.sleep(rnd.nextInt(maxSeconds * 1000));
        } catch (InterruptedException e) {
            logError(TAG, "randomDelay: interrupted");
            logException(TAG, e);
        }
    }

    /**
     * Base64-decodes with the default flags, gunzips through a 32-byte buffer and reads the text
     * in 32-char chunks. If the gzip header is bad, the constructor throws before the builder
     * exists and "" is returned; a later read error returns the text read so far. Malformed Base64
     * throws from the first line, which is outside the try.
     */
    public static String decompress(final String compressedText) {
        final byte[] firstDecoding = Base64.decode(compressedText, Base64.DEFAULT);
        ByteArrayInputStream byteArray = null;
        GZIPInputStream gzip = null;
        StringBuilder sb = null;
        try {
            byteArray = new ByteArrayInputStream(firstDecoding);
            gzip = new GZIPInputStream(byteArray, 32);
            int charsRead;
            sb = new StringBuilder();
            // Decoded as one stream, so a UTF-8 character split across two reads stays whole.
            final InputStreamReader reader = new InputStreamReader(gzip, Charset.forName("UTF-8"));
            final char[] buffer = new char[32];
            while ((charsRead = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, charsRead);
            }
        } catch (IOException ex) {
            logError(TAG, "decompress: read error");
            logException(TAG, ex);
        } finally {
            try {
                if (gzip != null) {
                    gzip.close();
                }
            } catch (IOException ex) {
                logError(TAG, "decompress: gzip close error");
                logException(TAG, ex);
            }
            try {
                if (byteArray != null) {
                    byteArray.close();
                }
            } catch (IOException ex) {
                logError(TAG, "decompress: byteArray close error");
                logException(TAG, ex);
            }
        }
        return sb != null ? sb.toString() : "";
    }

    /**
     * Adds a line such as "E/c1: message" to the Crashlytics breadcrumb log that is sent with the
     * next crash or recorded exception; nothing is written to logcat here.
     */
    public static void logError(final String tag, final String message) {
        FirebaseCrashlytics.getInstance().log(String.format("E/%s: %s", tag, message));
    }

    /**
     * Records the exception as a non-fatal Crashlytics event; most callers here call logError
     * first so the breadcrumb describes the stack trace.
     */
    public static void logException(final String tag, final Exception e) {
        BuddyApplication.isRelease();
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Opens the system settings screen for the alert channel on Android 8.0 and later, and does
     * nothing on earlier versions. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
     * started from the application context rather than from an activity. A missing settings
     * activity is logged instead of crashing.
     */
    public static void openNotificationChannelSettings() {
        if (BuddyUtils.isOreoOrLater()) {
            final Intent intent =
                    new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                    BuddyApplication.getAppContext().getString(R.string.alert_notification_channel_id));
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, BuddyApplication.getAppContext().getPackageName());
            try {
                BuddyApplication.getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logError(TAG, "launchSystemNotificationChannelSettings: no such activity");
                logException(TAG, e);
            }
        }
    }

    static int getDefaultFragmentCode(int fragment) {
        return getFragmentCode(fragment, -999);
    }

    /**
     * Fragment 0 gives 100, 1 gives 101, and 2 gives 200 + position (the default -999 gives
     * -799). Any other value throws.
     */
    static int getFragmentCode(int fragment, int position) {
        int result;
        switch(fragment) {
            case 0:
                result = 100;
                break;
            case 1:
                result = 101;
                break;
            case 2:
                result = 200 + position;
                break;
            default: throw new InvalidParameterException("Site Buddy: Invalid fragment");
        }
        return result;
    }

    /**
     * Fetches install referrer campaign data through the Play Install Referrer library. It returns
     * at once when a referral URL is already stored, and queries only while no token-created time
     * exists or the token is at most 88 days old. Past that window, an empty referral URL is set
     * to "unavailable" instead.
     */
    public static void checkInstallReferrer() {
        if (prefs.hasReferralUrl()) { return; }
        final String tokenCreatedString =
                prefs.getStringOrNull("milestone_00_token_created");
        if (TextUtils.isEmpty(tokenCreatedString) ||
                elapsedDaysFromDate(tokenCreatedString, System.currentTimeMillis()) <= 88) {
            final InstallReferrerClient referrerClient =
                    InstallReferrerClient.newBuilder(BuddyApplication.getAppContext()).build();
            // startConnection returns at once and the listener runs later. The connection is ended
            // after every setup result, including codes the switch does not list.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(final int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerResponse.OK:
                            // Connection established.
                            try {
                                final String referralString =
                                        referrerClient.getInstallReferrer().getInstallReferrer();
                                // The raw referrer is a bare query string, so it is appended after
                                // "?" to a fixed URL, which lets Uri.getQueryParameter read
                                // utm_source, utm_medium, utm_campaign and utm_content.
                                final Uri referralUri = Uri.parse("http://placeholder.com?" + referralString);

                                // Each utm value that is present is trimmed and stored under a
                                // referral_ key, set as an analytics user property and added to
                                // the event bundle. campaign_details is logged even when no value
                                // was present, and the full trimmed referrer is then stored as
                                // referral_url.
                                if (referralString != null) {
                                    final Bundle bundle = new Bundle();
                                    String campaignParameter = referralUri.getQueryParameter("utm_source");
                                    if (campaignParameter != null) {
                                        campaignParameter = campaignParameter.trim();
                                        prefs.putString("referral_source", campaignParameter);
                                        Analytics.setUserProperty("source", campaignParameter);
                                        bundle.putString("source", campaignParameter);
                                    }
                                    campaignParameter = referralUri.getQueryParameter("utm_medium");
                                    if (campaignParameter != null) {
                                        campaignParameter = campaignParameter.trim();
                                        prefs.putString("referral_medium", campaignParameter);
                                        Analytics.setUserProperty("medium", campaignParameter);
                                        bundle.putString("medium", campaignParameter);
                                    }
                                    campaignParameter = referralUri.getQueryParameter("utm_campaign");
                                    if (campaignParameter != null) {
                                        campaignParameter = campaignParameter.trim();
                                        prefs.putString("referral_campaign", campaignParameter);
                                        Analytics.setUserProperty("campaign", campaignParameter);
                                        bundle.putString("campaign", campaignParameter);
                                    }
                                    campaignParameter = referralUri.getQueryParameter("utm_content");
                                    if (campaignParameter != null) {
                                        campaignParameter = campaignParameter.trim();
                                        prefs.putString("referral_content", campaignParameter);
                                        Analytics.setUserProperty("content", campaignParameter);
                                        bundle.putString("content", campaignParameter);
                                    }
                                    Analytics.logBundleEvent("campaign_details", bundle);
                                    prefs.putString("referral_url", referralString.trim());
                                    if (!TextUtils.isEmpty(prefs.getStringOrNull("milestone_02_device_info_updated"))) {
                                        ServerApi.startJob("update_device_info");
                                    }
                                }
                            } catch (RemoteException e) {
                                logError(TAG, "RemoteException: unable to get InstallReferrer");
                                logException(TAG, e);
                            } catch (NullPointerException e) {
                                logError(TAG, "NullPointerException: InstallReferrer response or url was null");
                                logException(TAG, e);
                            }
                            break;
                        case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            logError(TAG, "InstallReferrer Error: feature not supported");
                            break;
                        case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            logError(TAG, "InstallReferrer Error: service unavailable");
                            break;
                        case InstallReferrerResponse.DEVELOPER_ERROR:
                            logError(TAG, "InstallReferrer Error: developer error");
                            break;
                    }
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }

            });

        } else if (TextUtils.isEmpty(prefs.getStringOrNull("referral_url"))) {
            prefs.putString("referral_url", "unavailable");
        }
    }

    /**
     * True only when an active network exists and reports connected; a missing ConnectivityManager
     * counts as offline.
     */
    public static boolean isNetworkConnected() {
        final NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns false when runPlanBJobs queued recovery jobs, when no zip list is stored, or when a
     * full-screen refresh is already showing. Otherwise it queues refresh_user, broadcasts status
     * 0 and returns true.
     */
    static boolean refreshUserIfNeeded() {
        // check device state, to see if full runPlanBJobs must execute
        final boolean fullPlanB = runPlanBJobs();
        if (fullPlanB) { return false; }

        // check user state, to see if we should do a refresh

        // zip info is needed for users to refresh
        final String zipsToPoll = prefs.getStringOrNull("key_pref_zip_list_no_spaces");
        if (TextUtils.isEmpty(zipsToPoll)) { return false; }
        boolean refreshedUser = false;

        // The flag check and broadcastRefreshUserStatus(0), which sets the full-screen flag to
        // true, run under one lock, so two callers locking here cannot both start a refresh.
        synchronized ("") {
            if (!BuddyApplication.isFullScreenShown()) {
                ServerApi.startJob("refresh_user");
                broadcastRefreshUserStatus(0);
                refreshedUser = true;
            }
        }
        return refreshedUser;
    }

    /**
     * Runs a recovery job set and returns true when one ran. First, if both power flags were
     * cleared, all jobs are cancelled. With no device created, it cancels jobs, restarts the ping
     * if one had been started, and queues device creation, version info and launch updates. With a
     * valid user whose zip list is stored but whose ziplist milestone is missing, and no login or
     * ziplist update pending, it queues a ziplist update instead.
     */
    public static boolean runPlanBJobs() {
        final boolean modesCleared = clearPendingPowerFlags();
        if (modesCleared) {
            ServerApi.startJob("cancel_all_jobs");
        }
        if (!prefs.hasDeviceCreated()) {
            Analytics.logTimestampedEvent("plan_b_create_device");
            ServerApi.startJob("cancel_all_jobs");
            if (!TextUtils.isEmpty(prefs.getStringOrNull("ping_job_started"))) {
                startPingJob();
            }
            ServerApi.startJob("create_device");
            prefs.saveDeviceInfo();
            ServerApi.startJob("get_version_info");
            ServerApi.startJob("update_launches");
            return true;
        }
        final boolean ebuddyValidUser = prefs.isEbuddeValidUser();
        final boolean ebuddyLoginPending =
                prefs.getBoolean("flag_ebudde_login_pending", false);
        final boolean ziplistUpdatePending =
                prefs.getBoolean("flag_update_ziplist_pending", false);
        final boolean ebuddyZiplistUpdated =
                TextUtils.isEmpty(prefs.getStringOrNull("key_pref_zip_list_no_spaces")) ||
                !TextUtils.isEmpty(prefs.getStringOrNull("milestone_07_ziplist_updated"));
        if (ebuddyValidUser && !ebuddyLoginPending && !ziplistUpdatePending && !ebuddyZiplistUpdated) {
            Analytics.logTimestampedEvent("plan_b_update_ziplist");
            ServerApi.startJob("cancel_all_jobs");
            if (!TextUtils.isEmpty(prefs.getStringOrNull("ping_job_started"))) {
                startPingJob();
            }
            // Setting the pending flag before queueing makes later calls skip this branch until
            // the flag is cleared.
            prefs.putBoolean("flag_update_ziplist_pending", true);
            ServerApi.startJob("update_ziplist");
            ServerApi.startJob("update_launches");
            return true;
        }
        return false;
    }

    /**
     * Clears both pending flags and returns true only when both were set and power saving is now
     * off or the app is now exempt from battery optimization. The checks run left to right and
     * each may set a flag or reset ping state, so calling this can have side effects even when it
     * returns false.
     */
    public static boolean clearPendingPowerFlags() {
        boolean powerStateFlagsCleared = false;
        if (batteryOptimizationPending && powerSaveModePending && !isPowerSaveEnabled() ||
            powerSaveModePending && batteryOptimizationPending && isBatteryOptimizationIgnored()) {
            batteryOptimizationPending = false;
            powerSaveModePending = false;
            powerStateFlagsCleared = true;
        }
        return powerStateFlagsCleared;
    }

    /**
     * && binds tighter than ||, so onboarding counts as incomplete when the completion milestone
     * is missing and either the login milestone is missing or neither ziplist milestone (06
     * entered, 07 updated) is recorded. With login recorded and only milestone 06 present, it
     * counts as complete.
     */
    public static boolean isOnboardingIncomplete() {
        final boolean onboardingCompleted =
                !TextUtils.isEmpty(prefs.getStringOrNull("milestone_08_onboarding_completed"));
        if (!onboardingCompleted) {
            return TextUtils.isEmpty(prefs.getStringOrNull("milestone_04_login_success")) ||
                    TextUtils.isEmpty(prefs.getStringOrNull("milestone_07_ziplist_updated")) &&
                    TextUtils.isEmpty(prefs.getStringOrNull("milestone_06_ziplist_entered"));
        }
        return false;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        final ConnectivityManager cm = (ConnectivityManager)
                BuddyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * True only on API level 26 exactly, unlike isOreoOrLater.
     */
    public static boolean isOreo() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isOreoMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Below API 21 it returns false with no side effects. On 21 and later, a power manager
     * reporting power save sets powerSaveModePending, and any other result, including a missing
     * power manager, resets ping state.
     */
    public static boolean isPowerSaveEnabled() {
        boolean powerSaveEnabled = false;
        if (isLollipopOrLater()) {
            final PowerManager powerManager = (PowerManager)
                    BuddyApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && powerManager.isPowerSaveMode()) {
                powerSaveEnabled = true;
            }
            if (!powerSaveEnabled) {
                resetPingState();
            } else {
                powerSaveModePending = true;
            }
        }
        return powerSaveEnabled;
    }

    /**
     * Below API 23 it returns false with no side effects. Otherwise an exemption from battery
     * optimization resets ping state, and no exemption, including a missing power manager, sets
     * batteryOptimizationPending.
     */
    public static boolean isBatteryOptimizationIgnored() {
        boolean batteryOptimizationIgnored = false;
        if (isMarshmallowOrLater()) {
            final PowerManager powerManager = (PowerManager)
                    BuddyApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null &&
                    powerManager.isIgnoringBatteryOptimizations(BuddyApplication.getAppContext().getPackageName())) {
                batteryOptimizationIgnored = true;
            }
            if (batteryOptimizationIgnored) {
                resetPingState();
            } else {
                batteryOptimizationPending = true;
            }
        }
        return batteryOptimizationIgnored;
    }

    /**
     * Picks the warning text by API level, 23 and later versus earlier, and shows it as a long
     * toast at the top of the screen.
     */
    public static void showPowerSaveWarning() {
        final String warning;
        if (isMarshmallowOrLater()) {
            warning = BuddyApplication.getAppContext()
                    .getString(R.string.message_powersave_warning_turn_off_23plus);
        } else {
            warning = BuddyApplication.getAppContext()
                    .getString(R.string.message_powersave_warning_turn_off_21plus);
        }
        BuddyUtils.showTopToast(warning, Toast.LENGTH_LONG);
    }

    /**
     * Parses HTML from a string resource, using the compact mode flag on Android 7.0 and later and
     * the older one-argument form before that.
     */
    public static Spanned getHtmlString(final int stringResource) {
        if (BuddyUtils.isNougatOrLater()) {
            return Html.fromHtml(BuddyApplication.getAppContext()
                    .getResources().getString(stringResource), Html.FROM_HTML_MODE_COMPACT);
        } else {
            //noinspection deprecation
            return Html.fromHtml(BuddyApplication.getAppContext()
                    .getResources().getString(stringResource));
        }
    }

    /**
     * Creates the high-importance alert channel and the default-importance other channel. If the
     * alert channel already exists, the method returns before touching either channel, so a later
     * change to the ringtone preference does not reach the existing channel's sound through this
     * method.
     */
    public static void createNotificationChannels() {
        // Notification channels exist only on OREO or later; they must be created
        // before any notification is posted there.
        if (!BuddyUtils.isOreoOrLater()) { return; }
        final Resources res = BuddyApplication.getAppContext().getResources();
        final NotificationManager notificationManager = (NotificationManager)
                BuddyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            final NotificationChannel existingChannel =
                    notificationManager.getNotificationChannel(res.getString(R.string.alert_notification_channel_id));
            if (existingChannel != null) {
                return;
            }
        }
        final String alertChannelId = res.getString(R.string.alert_notification_channel_id);
        final String alertChannelName = res.getString(R.string.alert_notification_channel_name);
        final String alertChannelDescription = res.getString(R.string.alert_notification_channel_description);
        final int alertChannelImportance = NotificationManager.IMPORTANCE_HIGH;
        final NotificationChannel alertChannel = new NotificationChannel(
                alertChannelId,
                alertChannelName,
                alertChannelImportance);
        alertChannel.setDescription(alertChannelDescription);
        alertChannel.enableLights(true);
        alertChannel.setLightColor(Color.GREEN);
        alertChannel.enableVibration(true);
        // The alert channel requests Do Not Disturb bypass and shows full content on the lock
        // screen; its sound comes from key_pref_notification_ringtone, or the default notification
        // sound when that preference is unset.
        alertChannel.setBypassDnd(true);
        alertChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        alertChannel.setShowBadge(true);

        alertChannel.setSound(
                Uri.parse(prefs.getString(
                        "key_pref_notification_ringtone",
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        // Vibration patterns alternate off and on durations in milliseconds: start at once, buzz
        // for 1000, then three pairs of a 500 pause and a 500 buzz.
        alertChannel.setVibrationPattern(new long[] { 0, 1000, 500, 500, 500, 500, 500, 500 });
        // Register the channel with the system
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(alertChannel);
            prefs.putBoolean("key_pref_notification_channel_created", true);
        }
        // Other channel creation
        final String otherChannelId = res.getString(R.string.other_notification_channel_id);
        final String otherChannelName = res.getString(R.string.other_notification_channel_name);
        final String otherChannelDescription =
                res.getString(R.string.other_notification_channel_description);
        final int otherChannelImportance = NotificationManager.IMPORTANCE_DEFAULT;
        final NotificationChannel otherChannel = new NotificationChannel(
                otherChannelId,
                otherChannelName,
                otherChannelImportance);
        otherChannel.setDescription(otherChannelDescription);
        otherChannel.enableLights(true);
        otherChannel.setLightColor(Color.GREEN);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(otherChannel);
        }
    }

    static void cancelAllNotifications() {
        final NotificationManager notificationManager = (NotificationManager)
                BuddyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Cancels with the same tag and zip-number id that showNewSiteAlert posts under, once per
     * stored zip. Empty entries are skipped and a non-numeric zip throws NumberFormatException;
     * "01234" parses to 1234, the same id used when posting.
     */
    static void cancelAlertNotifications() {
        final NotificationManager notificationManager = (NotificationManager)
                BuddyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String zip : prefs.getZipArray()) {
            if (notificationManager != null && !TextUtils.isEmpty(zip)) {
                notificationManager.cancel("alert_notification", Integer.parseInt(zip));
            }
        }
    }

    /**
     * Posts or replaces the alert for one zip. The tag "alert_notification" plus the zip parsed as
     * a number forms the notification id, so a newer alert for the same zip replaces the older
     * one. Analytics and the last-alert preferences are recorded before notifying, so they change
     * even when no NotificationManager is available. A non-numeric zip throws at parseInt after
     * the analytics event is logged.
     */
    public static void showNewSiteAlert(final String zip, final int newSiteCount) {
        final Bundle params = new Bundle();
        params.putString("alert_zip", zip);
        params.putInt("alert_count", newSiteCount);
        Analytics.logTimestampedBundleEvent("notif_alert_gen", params);

        final StringBuilder contentTitleActual = new StringBuilder();
        contentTitleActual.append("New site");
        // The title is "New site in 12345", or "New sites in 12345" when the count is above 1.
        if (newSiteCount > 1) {
            contentTitleActual.append("s");
        }
        contentTitleActual.append(" in ").append(zip);

        final StringBuilder contentTextActual = new StringBuilder();
        String prefix;
        // Body text by count: 0 gives "New site available as of 3:05p", 1 gives "A new site is
        // available as of 3:05p", and 3 gives "3 new sites are available as of 3:05p".
        if (newSiteCount == 0) {
            prefix = "New site available as of ";
        } else if (1 == newSiteCount) {
            prefix = "A new site is available as of ";
        } else {
            contentTextActual.append(newSiteCount);
            prefix = " new sites are available as of ";
        }
        contentTextActual.append(prefix);
        final String hourMinute =
                new SimpleDateFormat("h:mma").format(Calendar.getInstance().getTime());
        // Turns "3:05PM" into "3:05p" and "11:40AM" into "11:40a"; the replacements assume the
        // AM/PM markers of an English locale.
        final String hourMinuteCleaned = hourMinute
                .replace("A", "a")
                .replace("M", "")
                .replace("P", "p");
        contentTextActual.append(hourMinuteCleaned);

        final long timestamp = SystemClock.elapsedRealtime();
        final long[] pattern = {0, 1000, 500, 500, 500, 500, 500, 500};
        final Context context = BuddyApplication.getAppContext();

        final String channelId = context.getString(R.string.alert_notification_channel_id);

        final String ringtone = prefs.getString(
                "key_pref_notification_ringtone",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

        final int alertId = Integer.parseInt(zip);

        final Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("fbcm_action", "alert");
        notificationIntent.putExtra("alert_id", alertId);
        notificationIntent.putExtra("alert_zip", zip);
        notificationIntent.putExtra("alert_count", newSiteCount);
        notificationIntent.putExtra("alert_time_string", hourMinuteCleaned);
        notificationIntent.putExtra("alert_timestamp", timestamp);
        // This makes the intent unique
        notificationIntent.setAction("regular_action_value_" + System.nanoTime());

        // opened when the regular notification is tapped
        final PendingIntent pendingRegularIntent = PendingIntent.getActivity(
                context,
                1,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        // make a pending intent out of the Activity
        final Intent fullScreenIntent = new Intent(context, FullScreenAlertActivity.class);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fullScreenIntent.putExtra("fbcm_action", "alert");
        fullScreenIntent.putExtra("alert_id", alertId);
        fullScreenIntent.putExtra("alert_zip", zip);
        fullScreenIntent.putExtra("alert_count", newSiteCount);
        fullScreenIntent.putExtra("alert_title", contentTitleActual.toString());
        fullScreenIntent.putExtra("alert_message", contentTextActual.toString());
        fullScreenIntent.putExtra("alert_time_string", hourMinuteCleaned);
        // Reads the clock again, so this timestamp can differ slightly from the one placed in the
        // tap intent and stored in preferences.
        fullScreenIntent.putExtra("alert_timestamp", SystemClock.elapsedRealtime());
        // This makes the intent unique
        fullScreenIntent.setAction("fullscreen_action_value_" + System.nanoTime());

        // Request code 2 and its own action keep this full-screen intent separate from the tap
        // intent above; FLAG_ONE_SHOT lets each be sent only once.
        final PendingIntent pendingFullScreenIntent = PendingIntent.getActivity(
                context,
                2,
                fullScreenIntent,
                PendingIntent.FLAG_ONE_SHOT);

        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        // this icon appears in the status bar
                        .setSmallIcon(R.drawable.ic_location_on_white_24dp)
                        .setContentTitle(contentTitleActual.toString())
                        .setContentText(contentTextActual.toString())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setColor(ResourcesCompat.getColor(context.getResources(),
                                R.color.colorPrimary, null))
                        .setLights(Color.GREEN, 500, 500)
                        .setTicker(contentTitleActual.toString())
                        .setSound(Uri.parse(ringtone))
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // for apps targeting API level 25 and below, the sound, vibrate,
        // and ticker are ignored if the user selects an importance level below HIGH
        if (prefs.isFlagSet("key_pref_notification_vibrate")) {
            // Used when key_pref_notification_vibrate is set; otherwise sticky mode on API 21 and
            // later sets an empty pattern explicitly instead of leaving vibration unset.
            notificationBuilder.setVibrate(pattern);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                prefs.isFlagSet("key_pref_notification_sticky")) {
            notificationBuilder.setVibrate(new long[0]);
        }

        final boolean fullScreenIntentTriggered =
                prefs.isFlagSet("key_pref_notification_sticky");

        notificationBuilder.setContentIntent(pendingRegularIntent);

        // Sticky mode adds the full-screen intent, which lets the system launch
        // FullScreenAlertActivity directly rather than only showing the notification.
        if (fullScreenIntentTriggered) {
            notificationBuilder.setFullScreenIntent(pendingFullScreenIntent, true);
        }

        // Alert counters and the last-alert fields are stored before posting, using the same
        // timestamp and time string that the tap intent carries.
        prefs.incrementAlertsReceived();
        prefs.incrementSiteAlertCount(newSiteCount);
        prefs.putString("key_pref_alerts_last_zip", zip);
        prefs.putInt("key_pref_alerts_last_site_count", newSiteCount);
        prefs.putLong("key_pref_alerts_last_timestamp", timestamp);
        prefs.putString("key_pref_alerts_last_time_string", hourMinuteCleaned);
        // Use the built notification to notify
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify("alert_notification", alertId, notificationBuilder.build());
        }
    }

    /**
     * Toasts use the application context and must be shown from a thread with a Looper. With
     * Gravity.CENTER, a positive y offset moves the toast down and a negative one moves it up; the
     * raised and lowered variants below use -200 and 200.
     */
    public static void showOffsetToast(final int stringId, final int duration, final int yOffset) {
        final Context context = BuddyApplication.getAppContext();
        final Toast myToast = Toast.makeText(context, context.getString(stringId), duration);
        myToast.setGravity(Gravity.CENTER, 0, yOffset);
        myToast.show();
    }

    public static void showCenteredToast(final int stringId, final int duration) {
        final Context context = BuddyApplication.getAppContext();
        final Toast myToast = Toast.makeText(context, context.getString(stringId), duration);
        myToast.setGravity(Gravity.CENTER, 0, 0);
        myToast.show();
    }

    public static void showRaisedToast(final int stringId, final int duration) {
        final Context context = BuddyApplication.getAppContext();
        final Toast myToast = Toast.makeText(context, context.getString(stringId), duration);
        myToast.setGravity(Gravity.CENTER, 0, -200);
        myToast.show();
    }

    public static void showRaisedTextToast(final String stringLiteral, final int duration) {
        final Context context = BuddyApplication.getAppContext();
        final Toast myToast = Toast.makeText(context, stringLiteral, duration);
        myToast.setGravity(Gravity.CENTER, 0, -200);
        myToast.show();
    }

    public static void showLoweredToast(final int stringId, final int duration) {
        final Context context = BuddyApplication.getAppContext();
        final Toast myToast = Toast.makeText(context, context.getString(stringId), duration);
        myToast.setGravity(Gravity.CENTER, 0, 200);
        myToast.show();
    }

    public static void showLoweredTextToast(final String stringLiteral, final int duration) {
        final Context context = BuddyApplication.getAppContext();
        final Toast myToast = Toast.makeText(context, stringLiteral, duration);
        myToast.setGravity(Gravity.CENTER, 0, 200);
        myToast.show();
    }

    public static void showTopToast(final String stringLiteral, final int duration) {
        final Context context = BuddyApplication.getAppContext();
        final Toast myToast = Toast.makeText(context, stringLiteral, duration);
        myToast.setGravity(Gravity.TOP, 0, 0);
        myToast.show();
    }

    /**
     * Keeps the system's default toast position, unlike the other toast helpers here.
     */
    public static void showShortToast(final String stringLiteral, final int duration) {
        final Context context = BuddyApplication.getAppContext();
        Toast.makeText(context, stringLiteral, duration).show();
    }

    public static void showToast(final String stringLiteral, final int duration) {
        final Context context = BuddyApplication.getAppContext();
        final Toast myToast = Toast.makeText(context, stringLiteral, duration);
        myToast.setGravity(Gravity.CENTER, 0, 0);
        myToast.show();
    }

    /**
     * Posts a default-priority notification on the other channel whose tap opens MainActivity with
     * a request to show a general dialog with the given title and message. The id serves as both
     * the notification id and the dialog_message_id extra, so posting again with the same id
     * replaces the earlier notification.
     */
    public static void showGeneralDialogNotification(String title, String message, int id) {
        Analytics.logTimestampedEvent("notif_dialog_gen");
        final Context context = BuddyApplication.getAppContext();
        final String channelId = context.getString(R.string.other_notification_channel_id);

        final Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("in_app_communication", "show_general_dialog");
        notificationIntent.putExtra("dialog_message_id", id);
        notificationIntent.putExtra("dialog_title", title);
        notificationIntent.putExtra("dialog_message", message);
        // This makes the intent unique
        notificationIntent.setAction("random_action_value_" + System.nanoTime());

        // opened when the notification is tapped
        final PendingIntent pendingRegularIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        // this icon appears in the status bar
                        .setSmallIcon(R.drawable.ic_location_on_white_24dp)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pendingRegularIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setColor(ResourcesCompat.getColor(context.getResources(),
                                R.color.colorPrimary, null))
                        .setTicker(title)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Use the built notification to notify
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * Built the same way as showGeneralDialogNotification, with its own analytics event, but the
     * tap intent carries no in_app_communication extra, only the dialog id, title and message. All
     * three dialog-style notifications use request code 0 and rely on their unique actions to keep
     * the pending intents apart.
     */
    public static void showUpdateAvailableNotification(String title, String message, int id) {
        Analytics.logTimestampedEvent("notif_update_available_gen");
        final Context context = BuddyApplication.getAppContext();
        final String channelId = context.getString(R.string.other_notification_channel_id);

        final Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("dialog_message_id", id);
        notificationIntent.putExtra("dialog_title", title);
        notificationIntent.putExtra("dialog_message", message);
        // This makes the intent unique
        notificationIntent.setAction("random_action_value_" + System.nanoTime());

        // opened when the notification is tapped
        final PendingIntent pendingRegularIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        // this icon appears in the status bar
                        .setSmallIcon(R.drawable.ic_location_on_white_24dp)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pendingRegularIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setColor(ResourcesCompat.getColor(context.getResources(),
                                R.color.colorPrimary, null))
                        .setTicker(title)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Use the built notification to notify
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * Identical to showUpdateAvailableNotification except for the analytics event name. All three
     * dialog-style methods post without a tag, so the same id replaces a notification from any of
     * them.
     */
    public static void showExpiringSoonNotification(String title, String message, int id) {
        Analytics.logTimestampedEvent("notif_expiring_soon_gen");
        final Context context = BuddyApplication.getAppContext();
        final String channelId = context.getString(R.string.other_notification_channel_id);

        final Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("dialog_message_id", id);
        notificationIntent.putExtra("dialog_title", title);
        notificationIntent.putExtra("dialog_message", message);
        // This makes the intent unique
        notificationIntent.setAction("random_action_value_" + System.nanoTime());

        // opened when the notification is tapped
        final PendingIntent pendingRegularIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        // this icon appears in the status bar
                        .setSmallIcon(R.drawable.ic_location_on_white_24dp)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pendingRegularIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setColor(ResourcesCompat.getColor(context.getResources(),
                                R.color.colorPrimary, null))
                        .setTicker(title)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Use the built notification to notify
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * In the foreground it sends a local broadcast asking for the new-season dialog when
     * flag_season_change_pending is set, and for the invalid-login dialog otherwise. In the
     * background it does nothing when savedInstance is true or onboarding is incomplete. Otherwise
     * it posts the matching text as a general dialog notification with id 202, which replaces any
     * earlier notification with that id.
     */
    public static void showSeasonOrLoginDialog(final boolean savedInstance) {
        if (BuddyApplication.isInForeground()) {
            Intent intent;
            if (prefs.isFlagSet("flag_season_change_pending")) {
                intent = new Intent("in_app_communication");
                intent.putExtra("in_app_communication", "show_new_season_dialog");
            } else {
                intent = new Intent("in_app_communication");
                intent.putExtra("in_app_communication", "show_invalid_login_dialog");
            }
            LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(intent);
        } else if (savedInstance || isOnboardingIncomplete()) {
            return;
        } else {
            String title;
            String message;
            if (prefs.isFlagSet("flag_season_change_pending")) {
                title = BuddyApplication.getAppContext().getResources().getString(R.string.dialog_title_new_season);
                message = BuddyApplication.getAppContext().getResources().getString(R.string.dialog_message_new_season);
            } else {
                title = BuddyApplication.getAppContext().getResources().getString(R.string.dialog_title_invalid_credentials);
                message = BuddyApplication.getAppContext().getResources().getString(R.string.dialog_message_invalid_credentials);
            }
            BuddyUtils.showGeneralDialogNotification(title, message, 202);
        }
    }

    /**
     * Sent as a local broadcast only, so nothing shows unless a receiver for
     * "in_app_communication" is registered in this process.
     */
    public static void showNoNetworkMessage() {
        Intent intent = new Intent("in_app_communication");
        intent.putExtra("in_app_communication", "no_network");
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Maps a refresh status to an analytics event and the full-screen flag, then broadcasts
     * data_refreshing with the status. Status 0 (begun) sets the flag to true; 1 (success), 2
     * (failure), 3 (no data) and 5 (timeout) set it to false. Status 4 and any other value return
     * without logging or broadcasting.
     */
    public static void broadcastRefreshUserStatus(int status) {
        String analyticsEvent;
        switch(status) {
            case 0:
                BuddyApplication.setFullScreenShown(true);
                analyticsEvent = "refresh_user_begun";
                break;
            case 1:
                BuddyApplication.setFullScreenShown(false);
                analyticsEvent = "refresh_user_success";
                break;
            case 2:
                BuddyApplication.setFullScreenShown(false);
                analyticsEvent = "refresh_user_failure";
                break;
            case 3:
                BuddyApplication.setFullScreenShown(false);
                analyticsEvent = "refresh_user_no_data";
                break;
            case 5:
                BuddyApplication.setFullScreenShown(false);
                analyticsEvent = "refresh_user_timeout";
                break;
            default:
                return;
        }
        Analytics.logTimestampedEvent(analyticsEvent);
        Intent intent = new Intent("in_app_communication");
        intent.putExtra("in_app_communication", "data_refreshing");
        intent.putExtra("data_status", status);
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(intent);
    }

    public static void reportDataDownloadStatus(int status) {
        broadcastDataDownloadStatus(status, -1);
    }

    /**
     * When offline, status is forced to 2 after the no-network broadcast, so the call ends in a
     * failure broadcast whatever value was passed. Otherwise 0 marks sync active, while 1, 2, 3
     * and 5 clear it and log an analytics event. Status 4 only rebroadcasts, and unknown values
     * return silently.
     */
    static void broadcastDataDownloadStatus(int status, int updateNumber) {
        if (!BuddyUtils.isNetworkConnected()) {
            BuddyUtils.showNoNetworkMessage();
            BuddyApplication.setSyncActive(false);
            status = 2;
        }
        switch(status) {
            case 0:
                BuddyApplication.setSyncActive(true);
                Analytics.logTimestampedEvent("data_download_begun");
                break;
            case 1:
                BuddyApplication.setSyncActive(false);
                Analytics.logTimestampedEvent("data_download_success");
                break;
            case 2:
                BuddyApplication.setSyncActive(false);
                Analytics.logTimestampedEvent("data_download_failure");
                break;
            case 3:
                BuddyApplication.setSyncActive(false);
                Analytics.logTimestampedEvent("data_download_no_data");
                break;
            case 4:
                // just continue the sync call-and-response cycle
                break;
            case 5:
                BuddyApplication.setSyncActive(false);
                Analytics.logTimestampedEvent("data_download_timeout");
                // start a new zip refresh job
                ServerApi.startJob("refresh_zips");
                break;
            default:
                return;
        }

        Intent intent = new Intent("in_app_communication");
        intent.putExtra("in_app_communication", "data_downloading");
        intent.putExtra("data_status", status);
        // The update number travels only with status 4 progress messages; the -1 that
        // reportDataDownloadStatus passes leaves it out.
        if (-1 != updateNumber && 4 == status) {
            intent.putExtra("status_update_number", updateNumber);
        }
        LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(intent);
    }
}
