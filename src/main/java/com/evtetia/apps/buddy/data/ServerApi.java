/*
 * Talks to the app's HTTPS backend and schedules those calls as WorkManager jobs. Callers queue an
 * action through enqueueRequest or startJob, which copies bundle values into worker input data and
 * enqueues a unique one-time APIWorker request named after the action. The package-private request
 * methods each put their values into a header map, open a connection through buildUrl and
 * openSecureConnection, read the status code and turn it into a Bundle, String or boolean. A 403
 * leads to recoverFromUnknownDevice and a 401 or 410 to recoverFromUnknownUser, and both queue
 * further jobs through enqueueRequest. The preferences singleton and the lazily created socket
 * factory are shared by every request.
 */
package com.evtetia.apps.buddy.data;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.evtetia.apps.buddy.BuddyApplication;
import com.evtetia.apps.buddy.BuddyUtils;
import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.prefs.AppPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Every member is static; no instance is ever needed to make a request.
 */
@SuppressWarnings("SpellCheckingInspection")
public class ServerApi {

	/**
	 * Tag passed to every BuddyUtils log call in this class.
	 */
	@NonNull
	public final static String LOG_TAG = "d";

	/**
	 * Taken once when the class loads; the request methods read instance id, uuid, token and
	 * counters from it when they build their headers.
	 */
	@NonNull
	private static final AppPreferences prefs = AppPreferences.getInstance();

	/**
	 * Created on first use by getSocketFactory and reused afterwards; it is only consulted on
	 * devices below API 20.
	 */
	@Nullable
	private static TlsSocketFactory socketFactory;

	/**
	 * Maps each server action to the path segment that buildUrl puts between api and the action,
	 * so ping becomes the path /api/app/ping. Every action passed to buildUrl needs an entry here.
	 */
	@NonNull
	static final HashMap<String, String> actionGroups = new HashMap<>();
	static
	{
		actionGroups.put("refresh_zips", "shifts");
		actionGroups.put("refresh_user", "shifts");
		actionGroups.put("create_device", "device");
		actionGroups.put("update_launches", "device");
		actionGroups.put("update_device_info", "device");
		actionGroups.put("dump_prefs", "device");
		actionGroups.put("ebudde_login", "user");
		actionGroups.put("ebudde_login_from_server", "user");
		actionGroups.put("update_ziplist", "user");
		actionGroups.put("get_affiliation", "user");
		actionGroups.put("get_version_info", "app");
		actionGroups.put("ping", "app");
	}

	/**
	 * Copies only the listed keys from the bundle into WorkManager Data; any other key, such as
	 * start_delay or replace_current, is not passed to the worker. new_count and delay are copied
	 * as ints, the rest as strings.
	 */
	@Nullable
	private static Data buildInputData(@NonNull Bundle bundle) {
		Data.Builder dataBuilder = new Data.Builder();
		// enqueueRequest writes server_action into the bundle just before calling this, so that
		// key is always copied.
		if (bundle.containsKey("server_action")) {
			dataBuilder.putString("server_action", bundle.getString("server_action"));
		}
        if (bundle.containsKey("username")) {
            dataBuilder.putString("username", bundle.getString("username"));
        }
        if (bundle.containsKey("unhash")) {
			dataBuilder.putString("unhash", bundle.getString("unhash"));
		}
        if (bundle.containsKey("password")) {
            dataBuilder.putString("password", bundle.getString("password"));
        }
        if (bundle.containsKey("ziplist")) {
            dataBuilder.putString("ziplist", bundle.getString("ziplist"));
        }
        if (bundle.containsKey("fbcm_action")) {
            dataBuilder.putString("fbcm_action", bundle.getString("fbcm_action"));
        }
        if (bundle.containsKey("new_count")) {
            dataBuilder.putInt("new_count", bundle.getInt("new_count"));
        }
		if (bundle.containsKey("prefs")) {
			dataBuilder.putString("prefs", bundle.getString("prefs"));
		}
		if (bundle.containsKey("suffix")) {
			dataBuilder.putString("suffix", bundle.getString("suffix"));
		}
		if (bundle.containsKey("delay")) {
			dataBuilder.putInt("delay", bundle.getInt("delay"));
		}
		return dataBuilder.build();
	}

	/**
	 * Opens and connects an HTTPS connection for the action, sending each requestProps entry as a
	 * request header. Any failure is logged and yields null instead of an exception, so callers
	 * only need a null check and must disconnect a non-null result.
	 */
	@Nullable
	private static HttpsURLConnection openSecureConnection(@NonNull String serverAction, @NonNull String requestMethod, @NonNull HashMap<String, String> requestProps, @Nullable URL url) {

		// Release builds log only the action name rather than the full URL.
		final String logUrl = BuddyApplication.isRelease() ? serverAction : url.toString();
		HttpsURLConnection connection = null;
		try {
			/* @Analytics START */
			Analytics.logTimestampedEvent("secure_connection_initiated");
			/* @Analytics END */

			// only handed back once fully connected
			HttpsURLConnection newConnection = (HttpsURLConnection) url.openConnection();
			if (newConnection != null) {
				// Below API 20 the app's TlsSocketFactory is installed. If it cannot be created
				// the connection is set to null, so the request is skipped rather than sent with
				// the default factory.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
					Analytics.logTimestampedEvent("secure_connection_pre_api_20");
					TlsSocketFactory socketFactory = getSocketFactory();
					if (socketFactory != null) {
						newConnection.setSSLSocketFactory(socketFactory);
					}
					else{
						BuddyUtils.logError(LOG_TAG, "makeSecureConnection: socket factory was null");
						newConnection = null;
					}
				}
			}
			if (newConnection != null) {
				newConnection.setRequestMethod(requestMethod);
				newConnection.setConnectTimeout(10000);
				// Login and zip list updates get a 43 s read timeout and every other action 20 s;
				// connecting is capped at 10 s for all.
				if (serverAction.equals("ebudde_login") || serverAction.equals("update_ziplist")) {
					newConnection.setReadTimeout(43000);
				}
				else {
					newConnection.setReadTimeout(20000);
				}
				// Request data travels only as headers, even for POST; nothing is written to a
				// request body.
				for (Map.Entry<String, String> requestProp : requestProps.entrySet()) {
					newConnection.setRequestProperty(requestProp.getKey(), requestProp.getValue());
				}
				newConnection.connect();
			}
			// Reached only after connect() returns, so any exception above leaves connection null.
			connection = newConnection;
		}
		catch (SocketTimeoutException e) {
			// Each catch only logs and falls through, so the method goes on to return null.
			BuddyUtils.logError(LOG_TAG, "makeSecureConnection: SocketTimeoutException: " + logUrl + ": " + e.getMessage());
			BuddyUtils.logException(LOG_TAG, e);
		}
		catch (SSLHandshakeException e) {
			BuddyUtils.logError(LOG_TAG, "makeSecureConnection: SSLHandshakeException: " + logUrl + ": " + e.getMessage());
			BuddyUtils.logException(LOG_TAG, e);
		}
		catch (IOException e) {
			BuddyUtils.logError(LOG_TAG, "makeSecureConnection: IOException: " + logUrl + ": " + e.getMessage());
			BuddyUtils.logException(LOG_TAG, e);
		}
		catch (IllegalArgumentException e) {
			BuddyUtils.logError(LOG_TAG, "makeSecureConnection: IllegalArgumentException: " + logUrl + ": " + e.getMessage());
			BuddyUtils.logException(LOG_TAG, e);
		}
		catch (Exception e) {
			BuddyUtils.logError(LOG_TAG, "makeSecureConnection: " + e.getClass() + ": " + logUrl + ": " + e.getMessage());
			BuddyUtils.logException(LOG_TAG, e);
		}

		/* @Analytics START */
		if (connection == null) {
			Analytics.logTimestampedEvent("secure_connection_failed");
			BuddyUtils.logError(LOG_TAG, "makeSecureConnection: connection failed for " + logUrl);
		}
		else {
			Analytics.logTimestampedEvent("secure_connection_success");
		}
		/* @Analytics END */

		return connection;
	}

	/**
	 * Cancels pending work for every action in actionGroups. All except refresh_zips are cancelled
	 * by unique work name.
	 */
	private static void cancelAllJobs() {
		// By tag, so the refresh_zips jobs queued under a name with a zip list suffix go too.
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelAllWorkByTag("refresh_zips");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("refresh_user");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("create_device");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("update_launches");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("update_device_info");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("dump_prefs");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("ebudde_login");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("ebudde_login_from_server");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("update_ziplist");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("get_affiliation");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("get_version_info");
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork("ping");
	}

	/**
	 * Null-tolerant close that logs an IOException instead of throwing it, so it can run in
	 * cleanup after a read that may not have happened.
	 */
	private static void closeQuietly(@Nullable InputStream inputStream) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		catch (IOException e) {
			BuddyUtils.logException(LOG_TAG, e);
		}
	}

	/**
	 * Cancels by unique work name. That name equals the action except for refresh_zips and
	 * dump_prefs queued with a ziplist or suffix: refresh_zips with ziplist 12345 is named
	 * refresh_zips-12345 and is not reached by cancelJob("refresh_zips").
	 */
	public static void cancelJob(@NonNull String work_tag) {
		WorkManager.getInstance(BuddyApplication.getAppContext()).cancelUniqueWork(work_tag);
	}

	/**
	 * Called after a 403. It cancels queued jobs, dumps preferences under a suffix that names the
	 * action and code, then queues device registration, version info, device info and a zip
	 * refresh. cancel_all_jobs is handled inside enqueueRequest, so its cancellations are issued
	 * before the new jobs are queued.
	 */
	private static void recoverFromUnknownDevice(@NonNull String serverAction, int responseCode) {
		/* @Analytics START */
		Analytics.logTimestampedEvent("recovered_from_unknown_device");
		/* @Analytics END */
		startJob("cancel_all_jobs");
		Bundle bundle = new Bundle();
		// For a 403 during refresh_zips the suffix is
		// before_recovering_from_unknown_device_during_refresh_zips_403. It also becomes part of
		// the dump_prefs work name, so this dump does not replace a plain dump_prefs job.
		bundle.putString("suffix", "before_recovering_from_unknown_device_during_" + serverAction + "_" + responseCode);
		enqueueRequest("dump_prefs", bundle);
		startJob("create_device");
		startJob("get_version_info");
		startJob("update_device_info");
		startJob("refresh_zips");
	}

	/**
	 * Schedules serverAction as a unique one-time APIWorker job that waits for a connected
	 * network, starts after start_delay seconds (default 0) and retries with exponential backoff
	 * from 10 s. The caller's bundle is changed, because server_action is written into it.
	 */
	public static void enqueueRequest(@NonNull String serverAction, @NonNull Bundle bundle) {
		// The message is shown when offline, except when power saving is on and the app is not
		// exempt from battery optimization.
		boolean showMissingNetworkMessage = true;
		if (BuddyUtils.isNetworkConnected()) {
			showMissingNetworkMessage = false;
		}
		else if (BuddyUtils.isPowerSaveEnabled() && !BuddyUtils.isBatteryOptimizationIgnored()) {
			showMissingNetworkMessage = false;
		}
		if (showMissingNetworkMessage) {
			BuddyUtils.showNoNetworkMessage();
		}

		// The no-network message above is still shown for cancel_all_jobs, which enqueues nothing
		// and only cancels the jobs listed in cancelAllJobs.
		if ("cancel_all_jobs".equals(serverAction)) {
			cancelAllJobs();
			return;
		}

		Constraints.Builder constraintsBuilder = new Constraints.Builder();
		constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);

		Constraints constraints = constraintsBuilder.build();

		bundle.putString("server_action", serverAction);
		Data data = buildInputData(bundle);

		// start_delay and replace_current only steer scheduling and are not sent to the worker. By
		// default a new request replaces a pending one of the same name; replace_current false
		// keeps the pending one and drops the new request.
		int delay = bundle.getInt("start_delay", 0);
		boolean replaceCurrent = bundle.getBoolean("replace_current", true);

		// The work name is the action plus -ziplist for refresh_zips or -suffix for dump_prefs
		// when those are non-empty, so requests for different zip lists or suffixes queue side by
		// side. refresh_zips with ziplist 12345 becomes refresh_zips-12345; with no or an empty
		// ziplist it stays refresh_zips.
		String workTag = serverAction;
		if (serverAction.equals("refresh_zips")) {
			String ziplist = bundle.getString("ziplist", "");

			if (TextUtils.isEmpty(ziplist)) {
				workTag += "";
			}
			else{
				workTag += "-" + ziplist;
			}
		}
		else if (serverAction.equals("dump_prefs")) {
			String suffix = bundle.getString("suffix", "");

			if (TextUtils.isEmpty(suffix)) {
				workTag += "";
			}
			else{
				workTag += "-" + suffix;
			}
		}

		// Tagging with both the work name and the bare action lets
		// cancelAllWorkByTag(serverAction) reach every variant of the name.
		WorkRequest workRequest = new OneTimeWorkRequest.Builder(APIWorker.class)
			.addTag(workTag)
			.addTag(serverAction)
			.setInputData(data)
			.setInitialDelay(delay, TimeUnit.SECONDS)
			.setBackoffCriteria(
				BackoffPolicy.EXPONENTIAL,
				10,
				TimeUnit.SECONDS)
			.setConstraints(constraints)
			.build();

		// The cast holds because the request was built by a OneTimeWorkRequest.Builder.
		WorkManager.getInstance(BuddyApplication.getAppContext()).enqueueUniqueWork(workTag, replaceCurrent?ExistingWorkPolicy.REPLACE:ExistingWorkPolicy.KEEP, (OneTimeWorkRequest)workRequest);
	}

	/**
	 * Null-tolerant disconnect, called by each request method once it has read its response.
	 */
	private static void disconnectQuietly(@Nullable HttpsURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Uploads a preferences dump as a Base64 header without line wrapping or padding. Returns true
	 * only on 200; any other code or a failed connection gives false, and nothing triggers
	 * recovery.
	 */
	static boolean sendPrefs(@NonNull String instanceId, @NonNull String prefs_dump, @Nullable String suffix) {
		boolean success = false;
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("iid", instanceId);
		requestProps.put("uuid", prefs.getUuid());
		requestProps.put("prefs", Base64.encodeToString(prefs_dump.getBytes(), Base64.NO_WRAP|Base64.NO_PADDING));
		requestProps.put("suffix", suffix);
		HttpsURLConnection connection = openSecureConnection("dump_prefs", "POST", requestProps, buildUrl("dump_prefs"));
		if (connection != null) {
			int responseCode = readResponseCode(connection);
			if (HttpURLConnection.HTTP_OK == responseCode) {
				success = true;
			}
			disconnectQuietly(connection);
		}
		return success;
	}

	/**
	 * Registers the device with its current and previous instance ids and tokens, adding uuid only
	 * when one is stored.
	 */
	@NonNull
	static Bundle createDevice() {
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("iid", prefs.getInstanceId());
		requestProps.put("oldiid", prefs.getInstanceIdOld());
		requestProps.put("token", prefs.getToken());
		requestProps.put("oldtoken", prefs.getTokenOld());
		String uuid = prefs.getUuid();
		if (!TextUtils.isEmpty(uuid)) {
			requestProps.put("uuid", uuid);
		}
		HttpsURLConnection connection = openSecureConnection("create_device", "POST", requestProps, buildUrl("create_device"));
		Bundle response = new Bundle();
		if (connection != null) {
			int responseCode = readResponseCode(connection);
			// A missing or empty ipcountry header becomes an empty string, so a success result
			// always holds the key.
			String ipcountry = TextUtils.isEmpty(connection.getHeaderField("ipcountry")) ? "" : connection.getHeaderField("ipcountry");
			// Both 201 and 200 count as success. Any other code, or no connection, returns an
			// empty bundle.
			if (HttpsURLConnection.HTTP_CREATED == responseCode || HttpURLConnection.HTTP_OK == responseCode) {
				response.putString("ipcountry", ipcountry);
			}
			disconnectQuietly(connection);
		}
		return response;
	}

	/**
	 * Sends the given credentials and turns the status into job_result. 201 and 200 both give
	 * ebudde_login_success, with server_action create_user or update_credentials telling a new
	 * user from an existing one, and affiliation fields copied from headers. Any code not handled
	 * below, or no connection, gives a bundle without job_result.
	 */
	@NonNull
	static Bundle ebuddeLogin(@NonNull String unhash, @NonNull String username, @NonNull String password) {
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("iid", prefs.getInstanceId());
		requestProps.put("uuid", prefs.getUuid());
		requestProps.put("unhash", unhash);
		requestProps.put("username", username);
		requestProps.put("password", password);
		HttpsURLConnection connection = openSecureConnection("ebudde_login", "POST", requestProps, buildUrl("ebudde_login"));
		Bundle response = new Bundle();
		if (connection != null) {
			int responseCode = readResponseCode(connection);
			if (HttpsURLConnection.HTTP_CREATED == responseCode) {
				/* @Analytics START */
				Analytics.logTimestampedEvent("user_was_new");
				/* @Analytics END */
				response.putString("server_action", "create_user");
				response.putString("job_result", "ebudde_login_success");
				response.putString("uuid", connection.getHeaderField("uuid"));
				response.putString("council", connection.getHeaderField("council"));
				response.putString("councilid", connection.getHeaderField("councilid"));
				response.putString("troop", connection.getHeaderField("troop"));
				response.putString("councilsaleend", connection.getHeaderField("councilsaleend"));
			}
			else if (HttpURLConnection.HTTP_OK == responseCode) {
				/* @Analytics START */
				Analytics.logTimestampedEvent("user_existed");
				/* @Analytics END */
				response.putString("server_action", "update_credentials");
				response.putString("job_result", "ebudde_login_success");
				response.putString("uuid", connection.getHeaderField("uuid"));
				response.putString("council", connection.getHeaderField("council"));
				response.putString("councilid", connection.getHeaderField("councilid"));
				response.putString("troop", connection.getHeaderField("troop"));
				response.putString("councilsaleend", connection.getHeaderField("councilsaleend"));
				// Zip list fields are set only on 200 and only when a ziplist header is present;
				// ziplistseason is copied with it even if that header is missing.
				String ziplist = connection.getHeaderField("ziplist");
				if(ziplist != null){
					/* @Analytics START */
					Analytics.logTimestampedEvent("user_zip_list_returned");
					/* @Analytics END */
					response.putString("ziplist", ziplist);
					response.putString("ziplistseason", connection.getHeaderField("ziplistseason"));
				}
			}
			else if (HttpsURLConnection.HTTP_UNAUTHORIZED == responseCode) {
				// 401, 423, 425, 409 and 500 or 503 each map to their own job_result and trigger
				// no recovery.
				response.putString("job_result", "ebudde_login_invalid");
			}
			else if (423 == responseCode) {
				response.putString("job_result", "ebudde_login_account_locked");
			}
			else if (425 == responseCode) {
				response.putString("job_result", "ebudde_not_open");
			}
			else if (HttpsURLConnection.HTTP_CONFLICT == responseCode) {
				response.putString("job_result", "ebudde_action_required");
			}
			else if (HttpsURLConnection.HTTP_INTERNAL_ERROR == responseCode || HttpsURLConnection.HTTP_UNAVAILABLE == responseCode) {
				response.putString("job_result", "ebudde_login_error");
			}
			else if (HttpsURLConnection.HTTP_FORBIDDEN == responseCode) {
				// 403 also starts device recovery, but the caller still gets ebudde_login_error.
				recoverFromUnknownDevice("ebudde_login", responseCode);
				response.putString("job_result", "ebudde_login_error");
			}
			disconnectQuietly(connection);
		}
		return response;
	}

	/**
	 * Returns null instead of throwing when the body cannot be opened; callers pass the result
	 * straight to BuddyUtils.readStream.
	 */
	@Nullable
	private static InputStream getResponseStream(@NonNull HttpsURLConnection connection) {
		InputStream inputStream = null;
		try {
			inputStream = connection.getInputStream();
		}
		catch (IOException e) {
			BuddyUtils.logException(LOG_TAG, e);
		}
		return inputStream;
	}

	@Nullable
	private static URL buildUrl(@NonNull String serverAction) {
		String authority = BuddyApplication.isRelease() ? "api-host.example" : System.getProperty("buddy.server", "localhost:8443");
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("https")
			.encodedAuthority(authority)
			.appendPath("api")
			.appendPath(actionGroups.get(serverAction))
			.appendPath(serverAction);
		URL url = null;
		try {
			url = new URL(uriBuilder.build().toString());
		}
		catch (MalformedURLException e) {
			BuddyUtils.logError(LOG_TAG, "generateURL: " + serverAction);
			BuddyUtils.logException(LOG_TAG, e);
		}
		return url;
	}

	/**
	 * Callers pass 401, 410 or, for get_affiliation only, 204. Every call marks the stored user as
	 * invalid and shows the season or login dialog with false.
	 */
	private static void recoverFromUnknownUser(@NonNull String serverAction, int responseCode) {
		/* @Analytics START */
		Analytics.logTimestampedEvent("recovered_from_unknown_user");
		/* @Analytics END */
		// only a 410 clears the queued jobs
		if (HttpURLConnection.HTTP_GONE == responseCode) {
			startJob("cancel_all_jobs");
			Bundle bundle = new Bundle();
			// For a 410 during refresh_user the suffix is
			// before_recovering_from_unknown_user_during_refresh_user_410, giving the dump its own
			// work name.
			bundle.putString("suffix", "before_recovering_from_unknown_user_during_" + serverAction + "_" + responseCode);
			enqueueRequest("dump_prefs", bundle);
		}
		AppPreferences.getInstance().setEbuddeValidUser(false);
		BuddyUtils.showSeasonOrLoginDialog(false);
	}

	/**
	 * Gives 0 when the status cannot be read. 0 matches no branch in any caller, so they just
	 * disconnect and return their default result.
	 */
	private static int readResponseCode(@NonNull HttpsURLConnection connection) {
		int responseCode = 0;
		try {
			responseCode = connection.getResponseCode();
		}
		catch (IOException e) {
			BuddyUtils.logException(LOG_TAG, e);
		}
		return responseCode;
	}

	/**
	 * On 200 returns the council, councilid and troop headers. 403 runs device recovery and 401,
	 * 410 or 204 user recovery; each of those, and any other outcome, returns an empty bundle.
	 */
	@NonNull
	static Bundle getAffiliation() {
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("iid", prefs.getInstanceId());
		requestProps.put("uuid", prefs.getUuid());
		HttpsURLConnection connection = openSecureConnection("get_affiliation", "GET", requestProps, buildUrl("get_affiliation"));
		Bundle response = new Bundle();
		if (connection != null) {
			int responseCode = readResponseCode(connection);
			if (HttpURLConnection.HTTP_OK == responseCode) {
				response.putString("council", connection.getHeaderField("council"));
				response.putString("councilid", connection.getHeaderField("councilid"));
				response.putString("troop", connection.getHeaderField("troop"));
			}
			else if (HttpsURLConnection.HTTP_FORBIDDEN == responseCode) {
				recoverFromUnknownDevice("get_affiliation", responseCode);
			}
			else if (HttpsURLConnection.HTTP_UNAUTHORIZED == responseCode || HttpURLConnection.HTTP_GONE == responseCode || HttpURLConnection.HTTP_NO_CONTENT == responseCode) {
				recoverFromUnknownUser("get_affiliation", responseCode);
			}
			disconnectQuietly(connection);
		}
		return response;
	}

	/**
	 * Returns the body on 200, an empty string on 204 and null otherwise, so callers can tell no
	 * data from failure. The zip list is sent as a header; 403 and 401 or 410 also trigger
	 * recovery.
	 */
	@Nullable
	static String refreshZips(@NonNull String ziplist) {
		String json = null;
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("iid", prefs.getInstanceId());
		requestProps.put("uuid", prefs.getUuid());
		requestProps.put("ziplist", ziplist);
		HttpsURLConnection connection = openSecureConnection("refresh_zips", "GET", requestProps, buildUrl("refresh_zips"));
		InputStream inputStream = null;
		if (connection != null) {
			int responseCode = readResponseCode(connection);
			if (HttpURLConnection.HTTP_OK == responseCode) {
				inputStream = getResponseStream(connection);
				json = BuddyUtils.readStream(inputStream);
			}
			else if (HttpURLConnection.HTTP_NO_CONTENT == responseCode) {
				json = "";
			}
			else if (HttpsURLConnection.HTTP_FORBIDDEN == responseCode) {
				recoverFromUnknownDevice("refresh_zips", responseCode);
			}
			else if (HttpsURLConnection.HTTP_UNAUTHORIZED == responseCode || HttpURLConnection.HTTP_GONE == responseCode) {
				recoverFromUnknownUser("refresh_zips", responseCode);
			}
			// inputStream is still null on every path except 200, which closeQuietly allows.
			closeQuietly(inputStream);
			disconnectQuietly(connection);
		}
		return json;
	}

	/**
	 * Creates and caches the TLS factory on first call. On KeyManagementException or
	 * NoSuchAlgorithmException it logs, leaves the cache null and returns null, so the next call
	 * tries again.
	 */
	@Nullable
	private static TlsSocketFactory getSocketFactory() {
		TlsSocketFactory factory = socketFactory;
		if(factory != null){
			return factory;
		}

		try {
			socketFactory = new TlsSocketFactory();
			factory = socketFactory;
		}
		catch (KeyManagementException e) {
			BuddyUtils.logError(LOG_TAG, "getSocketFactory: KeyManagementException: " + e.getMessage());
			BuddyUtils.logException(LOG_TAG, e);
		}
		catch (NoSuchAlgorithmException e) {
			BuddyUtils.logError(LOG_TAG, "getSocketFactory: NoSuchAlgorithmException: " + e.getMessage());
			BuddyUtils.logException(LOG_TAG, e);
		}
		return factory;
	}

	/**
	 * Enqueues with an empty bundle, so the defaults apply: no delay, replace a pending job of the
	 * same name, and no ziplist or suffix.
	 */
	public static void startJob(@NonNull String action) {
		enqueueRequest(action, new Bundle());
	}

	/**
	 * Sends councilid as read by getStringOrNull. On 200 copies twelve headers into the bundle as
	 * strings, each null when absent; any other outcome returns an empty bundle and triggers no
	 * recovery.
	 */
	@NonNull
	static Bundle getVersionInfo() {
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("iid", prefs.getInstanceId());
		requestProps.put("councilid", prefs.getStringOrNull("key_pref_affiliation_council_id"));
		HttpsURLConnection connection = openSecureConnection("get_version_info", "GET", requestProps, buildUrl("get_version_info"));
		Bundle response = new Bundle();
		if (connection != null) {
			int responseCode = readResponseCode(connection);
			if (HttpURLConnection.HTTP_OK == responseCode) {
				response.putString("curversion", connection.getHeaderField("curversion"));
				response.putString("minversion", connection.getHeaderField("minversion"));
				response.putString("versionexpirations", connection.getHeaderField("versionexpirations"));
				response.putString("checkversiondays", connection.getHeaderField("checkversiondays"));
				response.putString("checkversionlaunches", connection.getHeaderField("checkversionlaunches"));
				response.putString("startexpirationnotice", connection.getHeaderField("startexpirationnotice"));
				response.putString("time", connection.getHeaderField("time"));
				response.putString("demoaccount", connection.getHeaderField("demoaccount"));
				response.putString("vacationend", connection.getHeaderField("vacationend"));
				response.putString("councilsaleend", connection.getHeaderField("councilsaleend"));
				response.putString("ebuddeinfo", connection.getHeaderField("ebuddeinfo"));
				response.putString("seasons", connection.getHeaderField("seasons"));
			}
			disconnectQuietly(connection);
		}
		return response;
	}

	/**
	 * Reports SDK level and token along with the instance id. True only on 200, with no recovery
	 * on any error code.
	 */
	static boolean ping() {
		boolean success = false;
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("sdkint", Integer.toString(Build.VERSION.SDK_INT));
		requestProps.put("iid", prefs.getInstanceId());
		requestProps.put("token", prefs.getToken());
		HttpsURLConnection connection = openSecureConnection("ping", "GET", requestProps, buildUrl("ping"));
		if (connection != null) {
			int responseCode = readResponseCode(connection);
			if (HttpURLConnection.HTTP_OK == responseCode) {
				success = true;
			}
			disconnectQuietly(connection);
		}
		return success;
	}

	/**
	 * Same contract as refreshZips without a zip list: body on 200, an empty string on 204 and
	 * null otherwise, with 403 and 401 or 410 triggering recovery.
	 */
	@Nullable
	static String refreshUser() {
		String json = null;
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("iid", prefs.getInstanceId());
		requestProps.put("uuid", prefs.getUuid());
		HttpsURLConnection connection = openSecureConnection("refresh_user", "GET", requestProps, buildUrl("refresh_user"));
		InputStream inputStream = null;
		if (connection != null) {
			int responseCode = readResponseCode(connection);
			if (HttpURLConnection.HTTP_OK == responseCode) {
				inputStream = getResponseStream(connection);
				json = BuddyUtils.readStream(inputStream);
			}
			else if (HttpURLConnection.HTTP_NO_CONTENT == responseCode) {
				json = "";
			}
			else if (HttpsURLConnection.HTTP_FORBIDDEN == responseCode) {
				recoverFromUnknownDevice("refresh_user", responseCode);
			}
			else if (HttpsURLConnection.HTTP_UNAUTHORIZED == responseCode || HttpURLConnection.HTTP_GONE == responseCode) {
				recoverFromUnknownUser("refresh_user", responseCode);
			}
			closeQuietly(inputStream);
			disconnectQuietly(connection);
		}
		return json;
	}

	/**
	 * Posts the device make, model, OS and SDK levels, database version, authorized zip count and
	 * referral fields. True only on 200; no error code triggers recovery.
	 */
	static boolean updateDeviceInfo() {
		boolean success = false;
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("iid", prefs.getInstanceId());
		requestProps.put("mfg", Build.MANUFACTURER);
		requestProps.put("brand", Build.BRAND);
		requestProps.put("model", Build.MODEL);
		requestProps.put("osver", Build.VERSION.RELEASE);
		requestProps.put("sdkint", Integer.toString(Build.VERSION.SDK_INT));
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("dbver", Integer.toString(ShiftContract.VERSION));
		requestProps.put("authzips", Integer.toString(prefs.getMaxZips()));
		requestProps.put("source", prefs.getReferralSource());
		requestProps.put("medium", prefs.getReferralMedium());
		requestProps.put("campaign", prefs.getReferralCampaign());
		requestProps.put("content", prefs.getReferralContent());
		HttpsURLConnection connection = openSecureConnection("update_device_info", "POST", requestProps, buildUrl("update_device_info"));
		if (connection != null) {

			int responseCode = readResponseCode(connection);
			if (HttpURLConnection.HTTP_OK == responseCode) {
				success = true;
			}

			disconnectQuietly(connection);
		}
		return success;
	}

	/**
	 * Reports launch, site and alert counters along with the ids and token.
	 */
	@NonNull
	static Bundle updateLaunches() {
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("iid", prefs.getInstanceId());
		requestProps.put("uuid", prefs.getUuid());
		requestProps.put("token", prefs.getToken());
		requestProps.put("launches", Integer.toString(prefs.getNumLaunches()));
		requestProps.put("sitecount", Integer.toString(prefs.getIntOrZero("key_pref_num_current_sites")));
		requestProps.put("alertcount", Integer.toString(prefs.getIntOrZero("key_pref_alerts_received")));
		requestProps.put("alertsitecount", Integer.toString(prefs.getIntOrZero("key_pref_alerts_site_count")));
		HttpsURLConnection connection = openSecureConnection("update_launches", "POST", requestProps, buildUrl("update_launches"));
		Bundle response = new Bundle();
		if (connection != null) {
			int responseCode = readResponseCode(connection);
			if (HttpURLConnection.HTTP_OK == responseCode) {
				// appvalidity is true only when the header is exactly valid, and a missing header
				// counts as false. getBoolean on an empty bundle also reads false, so only
				// containsKey tells a failed request from an invalid app.
				response.putBoolean("appvalidity", "valid".equals(connection.getHeaderField("appvalidity")));
				response.putString("ebuddeseason", connection.getHeaderField("ebuddeseason"));
			}
			disconnectQuietly(connection);
		}
		return response;
	}

	/**
	 * Sends the stored zip list, or the literal empty when none is stored, so the header is never
	 * blank.
	 */
	@NonNull
	static Bundle updateZiplist() {
		HashMap<String, String> requestProps = new HashMap<>();
		requestProps.put("appver", Integer.toString(48));
		requestProps.put("iid", prefs.getInstanceId());
		requestProps.put("uuid", prefs.getUuid());
		String ziplist = prefs.getStringOrNull("key_pref_zip_list_no_spaces");
		requestProps.put("ziplist", TextUtils.isEmpty(ziplist) ? "empty" : ziplist);
		HttpsURLConnection connection = openSecureConnection("update_ziplist", "POST", requestProps, buildUrl("update_ziplist"));
		Bundle response = new Bundle();
		if (connection != null) {
			int responseCode = readResponseCode(connection);
			if (HttpURLConnection.HTTP_OK == responseCode) {
				// On 200 the body is returned as json together with the server's ziplist header;
				// on 204 json is an empty string. 403 and 410 trigger recovery, while 401 is not
				// handled here and returns an empty bundle.
				response.putString("json", BuddyUtils.readStream(getResponseStream(connection)));
				response.putString("ziplist", connection.getHeaderField("ziplist"));
			}
			else if (HttpURLConnection.HTTP_NO_CONTENT == responseCode) {
				response.putString("json", "");
			}
			else if (HttpsURLConnection.HTTP_FORBIDDEN == responseCode) {
				recoverFromUnknownDevice("update_ziplist", responseCode);
			}
			else if (HttpURLConnection.HTTP_GONE == responseCode) {
				recoverFromUnknownUser("update_ziplist", responseCode);
			}
			disconnectQuietly(connection);
		}
		return response;
	}

}
