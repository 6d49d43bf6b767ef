/*
 * Started by the alarm that AndroidLauncher schedules, it posts one reminder notification offering
 * a random prize and then stops itself. All the work happens in onCreate: it loads the machine
 * configuration from assets and returns early if the player turned notifications off or the "runs"
 * flag shows the game activity alive. Otherwise it picks a prize name and wraps it with a
 * timestamp in an intent that reopens AndroidLauncher, which grants the prize once.
 */
package com.garralio.slots.fruit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.badlogic.gdx.utils.Json;
import com.garralio.slots.machine.config.MachineConfig;
import com.garralio.slots.util.AssetMan;

import java.io.IOException;
import java.util.Random;

public class NotificationService extends Service {

    private final Json json = new Json();
    private final Random random = new Random();

    public NotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate()
    {
        try {
            // The config is read before the preference checks, so a missing asset throws
            // IOException, which is printed, and the service stops without posting.
            MachineConfig machineConfig = json.fromJson(MachineConfig.class, getAssets().open(AssetMan.ASSET_FOLDER+"data/machine.json"));

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            Log.i("noti", "notifications service started");

            if (!pref.getBoolean("notiEnabled", true)) {
                Log.i("noti", "notifications disabled");
                stopSelf();
                return;
            }
            if (pref.getBoolean("runs", false)) {
                Log.i("noti", "activity alive, not running notification bonus");
                stopSelf();
                return;
            }

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent intent = new Intent(getApplicationContext(), AndroidLauncher.class);
            // One prize name is drawn uniformly from notificationPrizes; the array must not be
            // empty, since nextInt(0) throws.
            String bonus = machineConfig.notificationPrizes[random.nextInt(machineConfig.notificationPrizes.length)];

            intent.putExtra("what", bonus);
            // The post time lets AndroidLauncher tell a new tap from a re-delivery of an intent it
            // already used.
            intent.putExtra("when", System.currentTimeMillis());
            intent.setAction(getPackageName() + ".AndroidLauncher");
            // FLAG_UPDATE_CURRENT puts this run's extras into any matching pending intent, and
            // FLAG_ONE_SHOT lets it be sent only once.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // Falls back to "Bonus!" for prize names none of the branches below recognize.
            String text = "Bonus!";

            if (bonus.equals("minigame")) {
                text = getString(R.string.noti_minigame);
            }
            else if (bonus.equals("gift")) {
                text = getString(R.string.noti_gift);
            }
            else if (bonus.startsWith("fs-")) {
                // For free-spin prizes, the number after the first "-" is parsed: "fs-10" yields
                // 10, which is formatted into noti_fs.
                text = String.format(getString(R.string.noti_fs), Integer.valueOf(bonus.substring(bonus.indexOf("-")+1)));
            }

            Notification n  = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .build();
            // The fixed id 1 makes each new notification replace the previous one.
            notificationManager.notify(1, n);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Also reached after an IOException; the early returns stop the service themselves.
        stopSelf();
    }
}
