package com.evtetia.apps.buddy.data;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtetia.apps.buddy.BuddyApplication;
import com.evtetia.apps.buddy.BuddyUtils;
import com.evtetia.apps.buddy.analytics.Analytics;
import com.evtetia.apps.buddy.prefs.AppPreferences;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the push token and the server's data messages. A "server_action" message becomes a
 * queued APIWorker job; an "fbcm_action" message becomes a dialog in MainActivity while it is in
 * the foreground, else a notification.
 */
public class BuddyMessagingService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(@NonNull String token)
    {
        AppPreferences prefs = AppPreferences.getInstance();
        String oldToken = prefs.getToken();
        String milestone = "milestone_00_token_created";
        if (!TextUtils.isEmpty(oldToken))
        {
            // create_device sends the replaced ids, so the server moves the device to the new ones
            prefs.setTokenOld(oldToken);
            prefs.setInstanceIdOld(prefs.getInstanceId());
            milestone = "milestone_00a_token_updated";
        }
        prefs.setToken(token);
        // The instance id is the token's text before the first ':'
        prefs.setInstanceId(token.split(":")[0]);
        Analytics.logTimestampedEvent(milestone);
        prefs.putString(milestone, BuddyUtils.getLocalNowTimestamp());
        // Registered as runPlanBJobs and recoverFromUnknownDevice register a device
        ServerApi.startJob("create_device");
        prefs.saveDeviceInfo();
        ServerApi.startJob("get_version_info");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        Map<String, String> data = remoteMessage.getData();
        String serverAction = data.get("server_action");
        String fbcmAction = data.get("fbcm_action");

        if (ServerApi.actionGroups.containsKey(serverAction) || "cancel_all_jobs".equals(serverAction))
        {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet())
            {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            // buildInputData reads these two as numbers
            for (String key : new String[] {"new_count", "delay"})
            {
                if (data.containsKey(key))
                {
                    bundle.putInt(key, Integer.parseInt(data.get(key)));
                }
            }
            ServerApi.enqueueRequest(serverAction, bundle);
        }
        else if ("update_available".equals(fbcmAction) || "show_general_dialog".equals(fbcmAction))
        {
            String title = data.get("dialog_title");
            String message = data.get("dialog_message");
            int id = "update_available".equals(fbcmAction) ? 204 : Integer.parseInt(data.get("dialog_message_id"));
            if (BuddyApplication.isInForeground())
            {
                Intent intent = new Intent("in_app_communication");
                intent.putExtra("in_app_communication", fbcmAction);
                intent.putExtra("dialog_message_id", id);
                intent.putExtra("dialog_title", title);
                intent.putExtra("dialog_message", message);
                LocalBroadcastManager.getInstance(BuddyApplication.getAppContext()).sendBroadcast(intent);
            }
            else if (204 == id)
            {
                BuddyUtils.showUpdateAvailableNotification(title, message, id);
            }
            else
            {
                BuddyUtils.showGeneralDialogNotification(title, message, id);
            }
        }
    }
}
