package com.evtetia.apps.buddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Started by the full-screen intent of a new-site alert. Shows the alert over the lock screen;
 * its button opens MainActivity with the alert extras. MainActivity closes it through the
 * "kill_full_screen_alert" local broadcast once it has handled the alert.
 */
public class FullScreenAlertActivity extends AppCompatActivity {

    private KillReceiver killReceiver;

    /**
     * Registered in onCreate and removed in onDestroy, so the close request also arrives while
     * the screen is stopped.
     */
    private class KillReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("kill_full_screen_alert".equals(intent.getStringExtra("in_app_communication"))) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setShowWhenLocked and setTurnScreenOn exist from API 27 on. Older releases use the
        // window flags instead.
        if (BuddyUtils.isOreoMr1OrLater()) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.activity_full_screen_alert);

        final Intent alertIntent = getIntent();
        TextView title = findViewById(R.id.tv_alert_title);
        TextView message = findViewById(R.id.tv_alert_message);
        title.setText(alertIntent.getStringExtra("alert_title"));
        message.setText(alertIntent.getStringExtra("alert_message"));

        // The alert extras (fbcm_action "alert" among them) are passed on, so MainActivity
        // handles the alert; launched_from_fs_alert makes it show over the lock screen too.
        Button view = findViewById(R.id.button_alert_view);
        view.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(alertIntent);
            intent.putExtra("launched_from_fs_alert", true);
            startActivity(intent);
            finish();
        });

        killReceiver = new KillReceiver();
        IntentFilter intentFilter = new IntentFilter("in_app_communication");
        LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
        killReceiver = null;
    }
}
