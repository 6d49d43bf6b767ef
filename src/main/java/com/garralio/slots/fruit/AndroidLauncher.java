/*
 * Hosts the libGDX slots game in an Android activity and connects it to ads, analytics, reminder
 * notifications and a consent prompt. onCreate marks the activity as running and reads any prize
 * handed in by a notification. It then builds the game with a listener whose callbacks play video
 * ads, localize strings and react to big wins, lays out the game view with a banner, and schedules
 * the reminder alarm. The app's default SharedPreferences hold the shared state: "runs",
 * "notiEnabled", "lastPrize", "lastnoti" and "lastinter", some of which NotificationService also
 * reads. onResume refreshes the notification setting from the saved game and reschedules the
 * alarm.
 */
package com.garralio.slots.fruit;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.facebook.device.yearclass.YearClass;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garralio.slots.SlotsGame;
import com.garralio.slots.machine.config.PlayerData;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class AndroidLauncher extends AndroidApplication {

    /**
     * Compile-time switch. When false, the banner and Vungle setup are skipped, vunglePub stays
     * null and showInter returns at once, though loadInter still runs in onCreate.
     */
    private final static boolean ENABLE_ADS = true;


    /**
     * Delay between scheduling the reminder alarm and its firing, and also the minimum gap between
     * two schedulings: 84,600,000 ms is 23.5 hours.
     */
    private final static long NOTIFICATION_INTERVAL = 84600000L;
    /**
     * Only used to backdate "lastinter" in onCreate, as one fifth of it (60,000 ms); the gap
     * actually enforced in showInter is its own 120,000 ms.
     */
    private final static long INTERSTITIAL_INTERVAL =  60 * 5 * 1000; // 5 minutes
    /**
     * Default shared preferences, assigned first in onCreate; every later method that reads or
     * writes the flags relies on it being set.
     */
    private SharedPreferences pref;

    /**
     * Current interstitial. Each one is shown once, so showInter replaces it with a freshly
     * loading one after every show.
     */
    private InterstitialAd inter;
    /**
     * Stays null when ads are off, which is why every use checks for null.
     */
    private VunglePub vunglePub;

    private View gameView;

    /**
     * Created while the activity is constructed, so work posted to it runs on the main thread,
     * where dialogs and ads are shown.
     */
    private Handler handler = new Handler();

    @Override
	protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("DeviceYear", "" + YearClass.get(getApplicationContext()));

        pref = PreferenceManager.getDefaultSharedPreferences(AndroidLauncher.this);
        // "runs" is written with commit so it is on disk at once; NotificationService posts
        // nothing while this flag is true, and onDestroy clears it.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("runs", true);
        editor.commit();

        Tracker t = ((SlotsApplication)getApplication()).getTracker();
        t.enableAdvertisingIdCollection(true);
        t.setScreenName(getPackageName()+".AndroidLauncher");
	    t.send(new HitBuilders.AppViewBuilder().build());

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        String bonus = "";

        Intent intent = getIntent();
        if (intent!=null) {
            String what = intent.getStringExtra("what");
            // The defaults differ ("when" 1, "lastPrize" 0), so with neither value present the
            // check below still treats the intent as new.
            long when = intent.getLongExtra("when", 1);
            long last = pref.getLong("lastPrize", 0);

            if (what!=null && when!=last) { // skip a prize intent that was already consumed
                ((SlotsApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("game").setAction("notification_prize_accept").setLabel(what).build());
                // The prize name becomes the SlotsGame constructor argument. For example, a
                // notification posted at time W carries when=W and stores "lastPrize" as W, so a
                // second launch with the same intent starts with no bonus.
                bonus = what;
                // Removing the extra means a later read of this same Intent object finds no prize.
                intent.removeExtra("what");

                editor.putLong("lastPrize", when);
                editor.commit();
            }
        }

        SlotsGame slotsGame = new SlotsGame(bonus);
        // Callbacks the game makes into the platform; all Android work they need goes through this
        // activity.
        slotsGame.listener = new SlotsGame.GameEvent() {
            @Override
            public void adTriggered(boolean sound) {
                // Plays only when the SDK reports an ad ready; the sound flag from the game is
                // applied to the global ad config just before playing.
                if (vunglePub != null && vunglePub.isAdPlayable()) {
                    vunglePub.getGlobalAdConfig().setSoundEnabled(sound);
                    vunglePub.playAd();
                    ((SlotsApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("ad").setAction("vungle").build());
                }
            }

            @Override
            public void updateStrings(HashMap<String, String> strings) {
                // For each key the game sends, a string resource of the same name overrides the
                // value, and then the APP_NAME placeholder is replaced by the app's name. Keys
                // without a resource keep the game's value. Values are changed in place, so the
                // caller sees the results in its own map.
                for (String key : strings.keySet()) {
                    int id = getResources().getIdentifier(key, "string", getPackageName());
                    if (id > 0) {
                        Log.i("strings", "Found string for " + key);
                        strings.put(key, getString(id));
                    }
                    if (strings.get(key).contains("APP_NAME")) {
                        strings.put(key, strings.get(key).replace("APP_NAME", getString(R.string.app_name)));
                    }
                }
            }

            @Override
            public void gameEvent(String value) {
                ((SlotsApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("game").setAction(value).build());
                // All three big-win kinds count toward the same counter.
                if (value.equals("bigwin") || value.equals("megawin") || value.equals("megabigwin")) {
                    // The counter, the rating dialog and the interstitial are handled on the main
                    // thread through handler, not in the calling thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int bigwin = pref.getInt("bigwin",0);
                            // The count persists in preferences across runs. With the check below,
                            // counts 16 to 19 prompt nothing, while 20, 25 and every later
                            // multiple of five prompt, unless "nonag" is set.
                            bigwin++;
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putInt("bigwin", bigwin);
                            editor.apply();
                            Gdx.app.log("bigwin", String.valueOf(bigwin));

                            if (bigwin > 15 && (bigwin % 5 == 0)) { // ask for review after 20 wins, and then each 5 after
                                commentNagger();
                            }

                            // Each big win also tries an interstitial; showInter itself applies
                            // the loaded check and the time gap.
                            showInter();
                        }
                    });

                }
            }
        };

        // initializeForView returns the game's view instead of making it the content, so it can
        // share a layout with the banner.
        gameView = initializeForView(slotsGame, config);

        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(gameView, vParams);

        // Starts loading the first interstitial early so that one may be ready by the first big
        // win.
        loadInter();

        if (ENABLE_ADS) {

            vunglePub = VunglePub.getInstance();
            vunglePub.init(this, getString(R.string.vungle_ad_unit_id));

            AdView adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            adView.setAdSize(AdSize.SMART_BANNER);

            AdRequest.Builder builder = new AdRequest.Builder();
            // Every id in the test_devices array is registered so those devices receive test ads.
            for (String s : getResources().getStringArray(R.array.test_devices)) {
                builder.addTestDevice(s);
            }
            AdRequest adRequest = builder.build();

            adView.setAdListener(new AdListener(){
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    ((SlotsApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("ad").setAction("banner").build());
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    adParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    // onAdLoaded can fire again when the banner refreshes; the parent check keeps
                    // the view from being added a second time, which would throw.
                    if (adView.getParent() == null) {
                        layout.addView(adView, adParams);
                    }
                }
            });
            adView.loadAd(adRequest);

            // backdate the last interstitial by one minute
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Worked example: launched at time T, "lastinter" becomes T − 60,000, so showInter's
            // 120,000 ms gap allows the first interstitial from T + 60,000 on, one minute after
            // launch.
            ed.putLong("lastinter", System.currentTimeMillis()-(INTERSTITIAL_INTERVAL/5));
            ed.commit();
        }

        setContentView(layout);

        // Both run after setContentView, so the consent dialog appears over the laid-out game.
        alarmSetup();
        euConsent();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Vungle is told of pause and resume only when it was set up.
        if (vunglePub != null) {
            vunglePub.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved game's notifications setting is copied into "notiEnabled", where alarmSetup
        // and NotificationService read it; with no readable save, the stored value stays as it
        // was.
        PlayerData playerData = loadState();
        if (playerData!=null) {
            SharedPreferences.Editor ed = pref.edit();
            ed.putBoolean("notiEnabled", playerData.notifications);
            ed.apply();
        }
        if (vunglePub != null) {
            vunglePub.onResume();
        }
        // Runs on every resume, but the interval check in alarmSetup makes most of these calls
        // only log.
        alarmSetup();
    }

    /**
     * Schedules NotificationService to start one interval from now, at most once per interval, and
     * only while notifications are enabled (true by default). Example: if "lastnoti" was written
     * two hours ago, the difference is below 84,600,000 ms and nothing is scheduled; a day later
     * it is above, so the alarm is set and "lastnoti" becomes now.
     */
    void alarmSetup() {
        long lastnoti = pref.getLong("lastnoti",0);
        if (pref.getBoolean("notiEnabled",true) && ((System.currentTimeMillis()-lastnoti) > NOTIFICATION_INTERVAL)) {
            Intent myIntent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The same service intent and request code 0 give a matching PendingIntent, so set()
            // replaces any alarm still pending instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, 0);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + NOTIFICATION_INTERVAL, pendingIntent);

            SharedPreferences.Editor ed = pref.edit();
            ed.putLong("lastnoti", System.currentTimeMillis());
            ed.apply();

            Log.i("noti", "Setting notification: "+(System.currentTimeMillis() + NOTIFICATION_INTERVAL));
        } else {
            Log.i("noti", "Last notification was set within range, not setting: " + (System.currentTimeMillis() - lastnoti));
        }
    }

    /**
     * Reads the game's save file "save.dat" from libGDX local storage: the text is reversed,
     * Base64-decoded and parsed as JSON into PlayerData. Returns null when the file is absent,
     * when parsing yields null or when any step throws; errors are only printed.
     */
    private PlayerData loadState() {
        try {
            Json json = new Json();

            if (Gdx.files.local("save.dat").exists()) {
                try {
                    FileHandle fileHandle = Gdx.files.local("save.dat");
                    String encoded = fileHandle.readString();

                    String data = Base64Coder.decodeString(new StringBuilder(encoded).reverse().toString());

                    PlayerData playerData = json.fromJson(PlayerData.class, data);

                    if (playerData != null) {
                        return playerData;
                    }
                    Gdx.app.log("loadedstate", data);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Clears "runs" so that NotificationService may post again once the activity is gone.
        super.onDestroy();
        Log.i("noti", "destroyed");
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("runs", false);
        ed.commit();
    }

    /**
     * Creates a new InterstitialAd with analytics listeners and starts loading it with the same
     * test devices as the banner; it replaces whatever inter held before.
     */
    private void loadInter() {
        inter = new InterstitialAd(this);
        inter.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                ((SlotsApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("ad").setAction("inter_closed").build());
            }

            @Override
            public void onAdOpened() {
                ((SlotsApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("ad").setAction("inter_opened").build());
                super.onAdOpened();
            }
        });
        inter.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        AdRequest.Builder builder = new AdRequest.Builder();
        for (String s : getResources().getStringArray(R.array.test_devices)) {
            builder.addTestDevice(s);
        }
        AdRequest adRequest = builder.build();
        inter.loadAd(adRequest);
    }

    /**
     * Shows the interstitial only if ads are on, one has finished loading and more than 120,000 ms
     * have passed since "lastinter". After showing, it starts loading the next one and stores the
     * time; an unloaded or too-recent ad is only logged.
     */
    public void showInter() {
        if (!ENABLE_ADS) {
            return;
        }
        if (inter!=null && inter.isLoaded()) {
            long now = System.currentTimeMillis();
            Log.i("showInter", "Loaded");

            long last = PreferenceManager.getDefaultSharedPreferences(this).getLong("lastinter", 0);
            if (now > (last + 120000L)) {
                inter.show();
                loadInter();

                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
                ed.putLong("lastinter", now);
                ed.commit();
            } else {
                Log.i("showInter", "Out of threshold");
            }
        } else {
            Log.i("showInter", "Not Loaded");
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes the activity at once rather than leaving back handling to the game.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Asks for a store rating unless "nonag" is set. Yes opens the store page and Never both set
     * "nonag"; Later changes nothing, so the prompt returns at the next qualifying big win.
     */
    private void commentNagger() {
        if (!pref.getBoolean("nonag",false)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.rate_us_title))
                    .setMessage(getString(R.string.rate_us_message))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            // If no app handles the market URI, the exception is swallowed and the
                            // nag is still turned off.
                            try {
                                getContext().startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                // No store app on this device: there is nothing to open.
                            }
                            turnOffNag();
                        }
                    })
                    .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            turnOffNag();
                        }
                    })
                    .show();
        }
    }

    private void turnOffNag() {
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("nonag", true);
        ed.apply();
    }

    /**
     * Shows the consent dialog when showCookieHint says so. Accepting stores "termsAccepted"
     * before cancelling the dialog, so the dismiss listener lets the game continue; the details
     * button opens the privacy text in a browser.
     */
    private void euConsent() {
        if (showCookieHint()) {
            SweetAlertDialog alert = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText(getString(R.string.eu_title))
                    .setContentText(getString(R.string.eu_text))
                    .setCancelText(getString(R.string.eu_details))
                    .setConfirmText(getString(R.string.eu_accept))
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            String url = "http://slots.example/android_privacy.txt";
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(AndroidLauncher.this).edit();
                            ed.putBoolean("termsAccepted", true);
                            ed.commit();
                            sDialog.cancel();
                        }
                    });
            // Any dismissal without the stored flag closes the activity, so the game cannot be
            // used until consent is given.
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    boolean accepted = PreferenceManager.getDefaultSharedPreferences(AndroidLauncher.this).getBoolean("termsAccepted", false);
                    // dismissed without accepting
                    if (!accepted) {
                        finish();
                    }
                }
            });
            alert.show();

        }
    }

    /**
     * Decides whether to ask for consent. It returns false once "termsAccepted" is stored.
     * Otherwise it returns true if the SIM country, the network country or the default time zone
     * points to the listed countries, or if any of these checks failed. Checks run in that order,
     * and the first match returns.
     */
    boolean showCookieHint()
    {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("termsAccepted", false))
            return false;

        // Two-letter ISO country codes, compared case-insensitively with the telephony values.
        List<String> members = new ArrayList<String>();
        members.add("AT");
        members.add("BE");
        members.add("BG");
        members.add("HR");
        members.add("CY");
        members.add("CZ");
        members.add("DK");
        members.add("EE");
        members.add("FI");
        members.add("FR");
        members.add("GF");
        members.add("PF");
        members.add("TF");
        members.add("DE");
        members.add("GR");
        members.add("HU");
        members.add("IE");
        members.add("IT");
        members.add("LV");
        members.add("LT");
        members.add("LU");
        members.add("MT");
        members.add("NL");
        members.add("PL");
        members.add("PT");
        members.add("RO");
        members.add("SK");
        members.add("SI");
        members.add("ES");
        members.add("SE");
        members.add("ES");
        members.add("GB");

        boolean bRet = false, bErr = false;
        String TAG="eucheck";

        // sim based check
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String sCntryCode = tm.getSimCountryIso();

            // Example: SIM country "de" is uppercased to "DE", matches the list and returns true.
            // An empty or unavailable code skips the loop without marking an error.
            if (sCntryCode != null && sCntryCode.length() == 2) // got SIM country code
            {
                sCntryCode = sCntryCode.toUpperCase();
                for (int i = 0; i < members.size(); i++) {
                    if (members.get(i).equalsIgnoreCase(sCntryCode)) {
                        Gdx.app.log(TAG, "is EU User (sim)");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            bErr = true;
        }

        // network based check
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is not read on CDMA phones; there only the other checks apply.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String sCntryCode = tm.getNetworkCountryIso();

                if (sCntryCode != null && sCntryCode.length() == 2)
                {
                    sCntryCode = sCntryCode.toUpperCase();
                    for (int i = 0; i < members.size(); i++) {
                        if (members.get(i).equalsIgnoreCase(sCntryCode)) {
                            Gdx.app.log(TAG, "is EU User (net)");
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            bErr = true;
        }

        // Time zone based check
        try {
            // A zone ID shorter than 10 characters, such as "UTC", counts as an error rather than
            // a non-match, which makes the method return true. "Europe/Berlin" has 13 characters
            // and contains "euro", so it returns true here.
            if (TimeZone.getDefault().getID().toLowerCase().length() >= 10)
            {
                if (TimeZone.getDefault().getID().toLowerCase().contains("euro"))
                {
                    Gdx.app.log(TAG, "is EU User (time)");
                    return true;
                }
            }
            else
                bErr = true;
        }
        catch(Exception e)
        {
            bErr = true;
        }


        // Time zone based check
        try {
            if (TimeZone.getDefault().getID().toLowerCase().length() >= 10)
            {
                if (TimeZone.getDefault().getID().toLowerCase().contains("europe"))
                {
                    Gdx.app.log(TAG, "is EU User (time) "+TimeZone.getDefault().getID().toLowerCase());
                    return true;
                }
            }
            else
                bErr = true;
        }
        catch(Exception e)
        {
            bErr = true;
        }

        // Reaching this point means no check matched, so the result is true only if some check
        // threw or the zone ID was short. For example, a US SIM and network with
        // "America/New_York" give false.
        if (bErr) {
            Gdx.app.log(TAG, "is EU User (err)");
            bRet = true;
        }
        return bRet;
    }



}
