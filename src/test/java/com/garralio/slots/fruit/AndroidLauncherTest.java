/*
 * Checks the Android host under Robolectric. The tests cover what starting AndroidLauncher sets
 * up, how notification prizes reach the game, and the alarm and NotificationService that post
 * them. They also cover the consent and rating dialogs and how game events turn into ads, counters
 * and stored preferences. Most checks read the default SharedPreferences, Robolectric's shadow log
 * and shadow system services rather than the launcher's fields. The default time zone is pinned to
 * UTC for each test and restored afterwards, since the cookie hint depends on it.
 */
package com.garralio.slots.fruit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.garralio.slots.SlotsGame;
import com.garralio.slots.util.CreditManager;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class AndroidLauncherTest {
	/**
	 * Saved so tearDown can restore the JVM-wide default that setUp and one test change.
	 */
	private final TimeZone timeZone = TimeZone.getDefault();
	private SharedPreferences pref;
	private ActivityController<AndroidLauncher> controller;

	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(timeZone);
	}

	private AndroidLauncher start(Intent intent) {
		// setup runs create, start and resume; a null intent starts without a prize.
		controller = Robolectric.buildActivity(AndroidLauncher.class, intent).setup();
		return controller.get();
	}

	private AndroidLauncher start() {
		return start(null);
	}

	private static SlotsGame.GameEvent listener(AndroidLauncher launcher) {
		return ((SlotsGame) launcher.getApplicationListener()).listener;
	}

	private static boolean logged(String tag, String text) {
		// True when any entry logged under tag contains text.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	private static void idle() {
		// Runs the main looper's queued tasks, so posted work and dialog callbacks take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void startWiresGameAdsAnalyticsAlarmAndConsent() {
		long before = System.currentTimeMillis();
		AndroidLauncher launcher = start();

		// runs marks the game as open, which NotificationService checks.
		assertTrue(pref.getBoolean("runs", false));
		assertFalse(ShadowLog.getLogsForTag("DeviceYear").isEmpty());
		assertTrue(logged("Tracker", "com.garralio.slots.fruit.AndroidLauncher {type=screenview}"));
		ViewGroup layout = (ViewGroup) launcher.findViewById(android.R.id.content);
		layout = (ViewGroup) layout.getChildAt(0);
		assertEquals(2, layout.getChildCount());
		assertTrue(layout.getChildAt(1) instanceof AdView);
		assertTrue(com.vungle.publisher.VunglePub.getInstance().isAdPlayable());
		// Expects lastinter to be set a minute before the start, within one second.
		assertEquals(before - 60000, pref.getLong("lastinter", 0), 1000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// Expects the alarm due 84,600,000 ms after the start and aimed at NotificationService.
		assertEquals(before + 84600000L, alarm.triggerAtTime, 1000);
		Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotificationService.class.getName(), alarmIntent.getComponent().getClassName());
		// Under UTC and without accepted terms, the cookie hint shows as a SweetAlertDialog.
		assertTrue(launcher.showCookieHint());
		assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
	}

	@Test
	public void notificationPrizeIsHandedToTheGameOnce() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLauncher.class)
				.putExtra("what", "fs-5").putExtra("when", 42L);
		// The extras become the game's bonus, and when is stored as lastPrize.
		assertEquals("fs-5", ((SlotsGame) start(intent).getApplicationListener()).bonus);
		assertEquals(42L, pref.getLong("lastPrize", 0));

		Intent again = new Intent(RuntimeEnvironment.getApplication(), AndroidLauncher.class)
				.putExtra("what", "fs-5").putExtra("when", 42L);
		// The same when again counts as already handed out, so the game starts without a bonus.
		assertEquals("", ((SlotsGame) start(again).getApplicationListener()).bonus);
	}

	@Test
	public void alarmIsSetOncePerIntervalAndNotWhenDisabled() {
		AndroidLauncher launcher = start();
		assertNotNull(alarms().getNextScheduledAlarm());

		// Clearing the shadow's alarms shows whether alarmSetup schedules again; right after start
		// it does not.
		alarms().getScheduledAlarms().clear();
		launcher.alarmSetup();
		assertNull(alarms().getNextScheduledAlarm());

		// Even with lastnoti reset to 0, a disabled setting schedules nothing.
		pref.edit().putLong("lastnoti", 0).putBoolean("notiEnabled", false).commit();
		launcher.alarmSetup();
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void notificationServicePostsOnePrizeAndStops() throws InterruptedException {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

		// Exactly one notification, id 1, with one of the prize texts.
		assertEquals(1, shadowOf(manager).size());
		String text = shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString();
		assertTrue(text, Arrays.asList("A bonus minigame is waiting for you!", "Your daily gift of credits is here!",
				"You have 5 free spins!", "You have 10 free spins!").contains(text));
		assertTrue(shadowOf(service).isStoppedBySelf());

		long first = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent().getLongExtra("when", 0);
		// Lets the clock move, so the next run's when is larger.
		Thread.sleep(10);
		Robolectric.buildService(NotificationService.class).create();
		// Tapping the newer notification hands on the newer prize, not the unopened one's.
		assertTrue(first < shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent().getLongExtra("when", 0));
	}

	@Test
	public void notificationServiceIsSilentWhileTheGameRuns() {
		// With runs set the game counts as open, so nothing is posted.
		pref.edit().putBoolean("runs", true).commit();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Robolectric.buildService(NotificationService.class).create();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void consentAcceptDetailsAndDismiss() {
		AndroidLauncher launcher = start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel opens the privacy text in another activity without closing the dialog.
		dialog.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		assertEquals("http://slots.example/android_privacy.txt", shadowOf(launcher).getNextStartedActivity().getDataString());

		dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// Confirm takes effect after a delay, which two seconds of looper time cover.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(pref.getBoolean("termsAccepted", false));
		assertFalse(launcher.isFinishing());

		pref.edit().putBoolean("termsAccepted", false).commit();
		AndroidLauncher second = start();
		// Dismissing without accepting finishes the launcher.
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertTrue(second.isFinishing());
	}

	@Test
	public void bigWinsAreCountedAndShowAnInterstitialEveryTwoMinutes() {
		AndroidLauncher launcher = start();
		// Resetting lastinter to 0 makes an interstitial due.
		pref.edit().putLong("lastinter", 0).commit();
		listener(launcher).gameEvent("bigwin");
		listener(launcher).gameEvent("megawin");
		// A plain event is neither counted nor answered with an ad.
		listener(launcher).gameEvent("spin");
		idle();

		// bigwin and megawin are counted, but only one interstitial opens, since lastinter moves
		// to now after it.
		assertEquals(2, pref.getInt("bigwin", 0));
		assertEquals(1, ShadowLog.getLogsForTag("Tracker").stream().filter(log -> log.msg.contains("inter_opened")).count());
		assertEquals(System.currentTimeMillis(), pref.getLong("lastinter", 0), 1000);
	}

	private AlertDialog rateDialogAt(AndroidLauncher launcher, int bigWins) {
		// Primes the counter one short, so the megabigwin brings it to bigWins; resetting the
		// shadow makes a null result mean no dialog appeared.
		pref.edit().putInt("bigwin", bigWins - 1).commit();
		ShadowAlertDialog.reset();
		listener(launcher).gameEvent("megabigwin");
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answer(AndroidLauncher launcher, int bigWins, int button) {
		rateDialogAt(launcher, bigWins).getButton(button).performClick();
		idle();
	}

	@Test
	public void ratingDialogAsksAtTwentyAndEveryFifthUntilAnswered() {
		AndroidLauncher launcher = start();
		// No dialog below 20.
		assertNull(rateDialogAt(launcher, 19));

		// The neutral answer neither rates nor refuses, so asking goes on.
		answer(launcher, 20, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(pref.getBoolean("nonag", false));

		answer(launcher, 25, AlertDialog.BUTTON_POSITIVE);
		// Rating opens the store page and stops further asking, so 30 shows nothing.
		assertEquals("market://details?id=com.garralio.slots.fruit", shadowOf(launcher).getNextStartedActivity().getDataString());
		assertTrue(pref.getBoolean("nonag", false));
		assertNull(rateDialogAt(launcher, 30));

		pref.edit().putBoolean("nonag", false).commit();
		// Refusing also stops the asking.
		answer(launcher, 35, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(pref.getBoolean("nonag", false));
	}

	@Test
	public void adTriggerPlaysAVideoAdWithTheSoundSetting() {
		listener(start()).adTriggered(false);
		// The sound flag is passed on to the video ad library.
		assertTrue(logged("VunglePub", "video ad played, sound false"));
	}

	@Test
	public void gameTextsComeFromStringResources() {
		HashMap<String, String> strings = new HashMap<>();
		strings.put("eu_accept", "OK");
		strings.put("welcome", "Welcome to APP_NAME!");
		strings.put("spin", "SPIN");
		listener(start()).updateStrings(strings);

		// Host resources overwrite eu_accept and welcome, filling in the app name; a key without a
		// resource, such as spin, keeps the game's text.
		assertEquals("Accept", strings.get("eu_accept"));
		assertEquals("Welcome to Fruit Slots!", strings.get("welcome"));
		assertEquals("SPIN", strings.get("spin"));
	}

	@Test
	public void resumeCopiesTheSavedNotificationSetting() {
		start();
		// Without a ReelConfig the CreditManager can still write save.dat, here with notifications
		// off.
		CreditManager creditManager = new CreditManager(null, 0);
		creditManager.playerData.notifications = false;
		creditManager.save();

		// On resume the launcher copies the saved setting to notiEnabled, and the ad library logs
		// its pause and resume.
		controller.pause().resume();
		assertFalse(pref.getBoolean("notiEnabled", true));
		assertTrue(logged("VunglePub", "paused"));
		assertTrue(logged("VunglePub", "resumed"));
	}

	@Test
	public void backFinishesAndDestroyClearsRuns() {
		AndroidLauncher launcher = start();
		// Back finishes the activity, and destroying it clears runs.
		launcher.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(launcher.isFinishing());
		controller.pause().stop().destroy();
		assertFalse(pref.getBoolean("runs", true));
	}

	@Test
	public void cookieHintFollowsConsentAndTimeZone() {
		AndroidLauncher launcher = start();
		// An American zone hides the hint and a European one shows it, until accepted terms hide
		// it there too.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		assertFalse(launcher.showCookieHint());
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		assertTrue(launcher.showCookieHint());
		pref.edit().putBoolean("termsAccepted", true).commit();
		assertFalse(launcher.showCookieHint());
	}
}
