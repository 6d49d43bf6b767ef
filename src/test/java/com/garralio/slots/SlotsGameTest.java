/*
 * Runs the real game on libGDX's headless backend with a Mockito GL that makes every shader
 * compile and link. Each test then drives the game through the spin button and direct calls on the
 * game's own thread. Each test starts a fresh app, waits until the machine screen is up and
 * deletes save.dat afterwards, so every game begins with the configured 1000 credits. Expected
 * figures follow from the data files: a bet of 10, 500 gift credits, and line wins looked up per
 * icon.
 */
package com.garralio.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.garralio.slots.actor.ReelManager;
import com.garralio.slots.machine.config.PlayerData;
import com.garralio.slots.util.CreditManager;
import com.garralio.slots.util.SfxMan;

import org.junit.After;
import org.junit.Test;
import org.mockito.AdditionalAnswers;
import org.mockito.InOrder;

import java.io.File;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The game under libGDX's headless backend, with a mock GL and an 800x480 window. */
public class SlotsGameTest {
	/**
	 * One mock host per test; its calls are verified, and it may be stubbed before start.
	 */
	private final SlotsGame.GameEvent listener = mock(SlotsGame.GameEvent.class);
	private final File save = new File("save.dat");
	private Headless app;
	private String loadingText;
	private MachineScreen screen;
	/**
	 * Program ids the GL was asked to delete; a later glUseProgram with one of them sets
	 * deletedProgramUsed.
	 */
	private final Set<Integer> deletedPrograms = new HashSet<>();
	private boolean deletedProgramUsed;

	static class Headless extends HeadlessApplication {
		Headless(SlotsGame game) {
			super(game);
		}

		/**
		 * exit only asks the loop to end, and joining its thread keeps the next app from running
		 * alongside this one.
		 */
		void stop() throws InterruptedException {
			exit();
			mainLoopThread.join();
		}
	}

	private MachineScreen start(String bonus) throws Exception {
		SlotsGame game = new SlotsGame(bonus) {
			@Override
			public void create() {
				// Installed inside create, on the loop thread, before the real create builds any
				// shader.
				GL20 gl = mock(GL20.class);
				when(gl.glCreateShader(anyInt())).thenReturn(1);
				AtomicInteger programs = new AtomicInteger();
				// Gives distinct ascending ids, so a deleted program can be told apart from a live
				// one.
				when(gl.glCreateProgram()).thenAnswer(call -> programs.incrementAndGet());
				doAnswer(call -> deletedPrograms.add(call.getArgument(0))).when(gl).glDeleteProgram(anyInt());
				doAnswer(call -> deletedProgramUsed |= deletedPrograms.contains(call.<Integer>getArgument(0))).when(gl).glUseProgram(anyInt());
				// Writes 1 for compile and link status queries and 0 for anything else, so every
				// shader appears to build.
				org.mockito.stubbing.Answer<Void> status = call -> {
					int name = call.getArgument(1);
					((IntBuffer) call.getArgument(2)).put(0, name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS ? 1 : 0);
					return null;
				};
				doAnswer(status).when(gl).glGetShaderiv(anyInt(), anyInt(), any());
				doAnswer(status).when(gl).glGetProgramiv(anyInt(), anyInt(), any());
				Gdx.gl = Gdx.gl20 = gl;
				// Delegates to the headless graphics but reports an 800x480 window, so the
				// viewport has a size.
				Graphics graphics = mock(Graphics.class, AdditionalAnswers.delegatesTo(Gdx.graphics));
				doReturn(800).when(graphics).getWidth();
				doReturn(480).when(graphics).getHeight();
				Gdx.graphics = graphics;
				super.create();
			}

			@Override
			public void assetsLoaded() {
				// Captured before super.assetsLoaded switches screens, while the loading screen is
				// still current.
				LoadingScreen loading = (LoadingScreen) getScreen();
				loadingText = loading.label.getText() + " " + loading.img.getActions().size;
				super.assetsLoaded();
			}
		};
		game.listener = listener;
		app = new Headless(game);
		// Loading runs over frames on the loop thread, so this polls until the machine screen is
		// set.
		await(() -> game.getScreen() instanceof MachineScreen);
		screen = (MachineScreen) game.getScreen();
		return screen;
	}

	@After
	public void tearDown() throws InterruptedException {
		if (app != null) {
			app.stop();
		}
		save.delete();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and fails after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Runs on the game's thread, as input and frames do, and waits for it. */
	private void onGdx(Runnable runnable) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// postRunnable runs the task on the loop thread, which owns the stage, and the latch
		// reports when it has run.
		Gdx.app.postRunnable(() -> {
			runnable.run();
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private void tap(int times) throws InterruptedException {
		onGdx(() -> {
			for (int i = 0; i < times; i++) {
				// toggle fires a ChangeEvent as a tap would, reaching the screen's listener and
				// spin().
				screen.spinButton.toggle();
			}
		});
	}

	/** Random reels may bring up three minigame icons; they start no minigame between these spins. */
	private void noMinigame() {
		// Index 7 is the icon rollStopped counts, as the minigame test shows; an empty type no
		// longer matches.
		screen.machineData.reelConfig.reelIcons[7].specialType = "";
	}

	private int state() {
		return screen.reelManager.getState();
	}

	/** Visible rows bottom to top, each giving the icon index on reels 1 to 5. */
	private static int[][] reels(int[] bottom, int[] middle, int[] top) {
		// Builds the [reel][row] array that rollStopped and evaluate take, row 0 at the bottom.
		int[][] reels = new int[5][];
		for (int i = 0; i < 5; i++) {
			reels[i] = new int[] {bottom[i], middle[i], top[i]};
		}
		return reels;
	}

	/**
	 * No two neighbouring reels share an icon in these rows, so each run along them stops after
	 * the first reel.
	 */
	private static final int[] MIXED = {1, 2, 3, 4, 5};
	private static final int[] OTHER = {5, 4, 3, 2, 1};

	@Test
	public void loadingShowsProgressThenTheMachine() throws Exception {
		start("");
		// Expects the label text, a percentage and one pending action on the loading image when
		// loading ends.
		assertTrue(loadingText, loadingText.matches("Welcome!\n\\d+% 1"));
		assertEquals("Welcome to APP_NAME!", screen.messageLabel.getText().toString());
		// An empty runnable waits out one more frame, which must not use a program the loading
		// screen deleted.
		onGdx(() -> {});
		assertFalse("the disposed loading screen drew", deletedProgramUsed);
	}

	@Test
	public void spinPaysTheBetStopsOnTapsOrByItselfWithOneKnockPerReel() throws Exception {
		start("");
		noMinigame();
		SfxMan sfxMan = mock(SfxMan.class);
		screen.sfxMan = sfxMan;

		// Of six quick taps, only the first takes a bet, so credits drop by 10 once, and a single
		// knock is expected before the wins show.
		tap(6);
		assertEquals(990, screen.playerData.credits);
		await(() -> state() == ReelManager.STATE_SHOWING);
		verify(sfxMan, times(1)).playSound("knock", false);

		// One tap leaves the reels rolling for at least 300 ms until they stop by themselves; five
		// more knocks, one per reel, make six.
		tap(1);
		assertEquals(ReelManager.STATE_ROLLING, state());
		Thread.sleep(300);
		assertEquals(ReelManager.STATE_ROLLING, state());
		await(() -> state() == ReelManager.STATE_SHOWING);
		verify(sfxMan, times(6)).playSound("knock", false);
	}

	@Test
	public void winsArePaidAndShownAndATooSmallBalanceIsRefused() throws Exception {
		start("");
		// These rows pay 250 in all at bet 10, so 1000 becomes 1250.
		onGdx(() -> screen.rollStopped(reels(MIXED, new int[] {0, 0, 0, 0, 0}, OTHER)));
		assertEquals(1250, screen.playerData.credits);
		assertEquals("You won 250!", screen.messageLabel.getText().toString());
		assertEquals(ReelManager.STATE_SHOWING, state());

		// With 5 credits the bet of 10 is refused, and the reels keep showing.
		onGdx(() -> screen.playerData.credits = 5);
		tap(1);
		assertEquals("Not enough credits!", screen.messageLabel.getText().toString());
		assertEquals(5, screen.playerData.credits);
		assertEquals(ReelManager.STATE_SHOWING, state());
	}

	@Test
	public void paylineRuns() throws Exception {
		start("");
		CreditManager creditManager = screen.creditManager;
		// Icon 0 on the first three reels of the middle line gives run 3, paid 30 at bet 10, with
		// all five payline points kept.
		CreditManager.WinInfo[] broken = creditManager.evaluate(reels(MIXED, new int[] {0, 0, 0, 1, 0}, OTHER), 10);
		assertEquals(1, broken.length);
		assertEquals(30, broken[0].win);
		assertEquals("[[0, 1], [1, 1], [2, 1]]", Arrays.deepToString(broken[0].reelcoords));
		assertEquals(5, broken[0].payline.length);

		int[] tall = {6, 6, 6, 6, 6};
		// Icon 6 fills the bottom and middle rows of every reel, so two lines pay 3000 each.
		CreditManager.WinInfo[] melons = creditManager.evaluate(reels(tall, tall, new int[] {0, 1, 2, 3, 4}), 10);
		assertEquals(2, melons.length);
		assertEquals(3000, melons[0].win);
		assertEquals(3000, melons[1].win);

		assertEquals(0, creditManager.evaluate(reels(MIXED, OTHER, MIXED), 10).length);
	}

	@Test
	public void bigWinThresholds() throws Exception {
		start("");
		// Only each roll's own total counts for the thresholds; verify without times checks that
		// each event fired exactly once so far.
		onGdx(() -> screen.rollStopped(reels(MIXED, new int[] {3, 3, 3, 0, 1}, OTHER)));
		verify(listener, never()).gameEvent(anyString());
		onGdx(() -> screen.rollStopped(reels(MIXED, new int[] {4, 4, 4, 0, 1}, OTHER)));
		verify(listener).gameEvent("bigwin");
		onGdx(() -> screen.rollStopped(reels(MIXED, new int[] {0, 0, 0, 0, 0}, OTHER)));
		verify(listener).gameEvent("megawin");
		onGdx(() -> screen.rollStopped(reels(MIXED, new int[] {5, 5, 5, 5, 0}, OTHER)));
		verify(listener).gameEvent("megabigwin");
	}

	@Test
	public void freeSpinsAreUsedBeforeCreditsAndFollowEachOther() throws Exception {
		start("fs-5");
		noMinigame();
		assertEquals(2, screen.getMode());
		assertEquals("5 free spins!", screen.messageLabel.getText().toString());

		// The tap uses a free spin and leaves credits at 1000; once its wins are shown, the next
		// free spin starts by itself.
		tap(6);
		assertEquals(4, screen.freeSpins);
		assertEquals(1000, screen.playerData.credits);
		await(() -> screen.freeSpins == 3);
	}

	@Test
	public void giftAddsCredits() throws Exception {
		start("gift");
		assertEquals(1500, screen.playerData.credits);
		assertEquals("Gift: 500 credits!", screen.messageLabel.getText().toString());
	}

	@Test
	public void minigameFromTheBonusPaysTheTappedBox() throws Exception {
		start("minigame");
		assertEquals(1, screen.getMode());
		// The spin button is ignored while the boxes show, so the reels stay stopped.
		tap(1);
		assertEquals(ReelManager.STATE_STOPPED, state());

		// Tapping the middle box pays a prize multiple times bet 10: 20, 50, 100 or 200.
		onGdx(() -> ((com.badlogic.gdx.scenes.scene2d.ui.Button) screen.minigame.getChild(1)).toggle());
		assertEquals(0, screen.getMode());
		int prize = screen.playerData.credits - 1000;
		assertTrue(String.valueOf(prize), Arrays.asList(20, 50, 100, 200).contains(prize));
		assertEquals("Minigame prize: " + prize + "!", screen.messageLabel.getText().toString());
	}

	@Test
	public void threeMinigameIconsStartTheMinigameOnceWinsAreShown() throws Exception {
		start("");
		// Three icon 7 cells on the bottom row open the minigame once the wins are shown, without
		// a tap.
		onGdx(() -> screen.rollStopped(reels(new int[] {7, 1, 7, 2, 7}, MIXED, OTHER)));
		await(() -> screen.getMode() == 1);
	}

	@Test
	public void settingsAndCreditsAreSavedAsTheLauncherReadsThem() throws Exception {
		start("gift");
		onGdx(() -> screen.soundToggle.toggle());

		// Decodes the file the way the Android launcher is expected to read it.
		String data = Base64Coder.decodeString(new StringBuilder(Gdx.files.local("save.dat").readString()).reverse().toString());
		PlayerData saved = new Json().fromJson(PlayerData.class, data);
		assertEquals(1500, saved.credits);
		assertFalse(saved.sound);
		assertTrue(saved.notifications);

		// A second game reads the saved credits and settings back.
		app.stop();
		start("");
		assertEquals(1500, screen.playerData.credits);
		assertFalse(screen.soundToggle.isChecked());
		assertTrue(screen.notificationToggle.isChecked());
	}

	@Test
	public void textsGoThroughTheHostAndEveryTenthPaidSpinTriggersAnAd() throws Exception {
		// The host replaces an entry in place, and the welcome line shows the change.
		doAnswer(call -> {
			HashMap<String, String> strings = call.getArgument(0);
			strings.put("welcome", "Hello");
			return null;
		}).when(listener).updateStrings(any());
		start("");
		noMinigame();
		assertEquals("Hello", screen.messageLabel.getText().toString());

		// Two more paid spins reach 10: the first must not trigger an ad, and the second must,
		// with sound on.
		onGdx(() -> screen.paidSpins = 8);
		tap(6);
		await(() -> state() == ReelManager.STATE_SHOWING);
		verify(listener, never()).adTriggered(anyBoolean());
		tap(1);
		verify(listener).adTriggered(true);
	}
}
