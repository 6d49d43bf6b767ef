/*
 * Runs one slot machine as a scene2d stage that is also the libGDX screen. Every tap reaches one
 * shared ChangeListener, which starts or hurries the reels, saves a toggle, or pays a minigame
 * box. A spin uses free spins before credits. ReelManager later calls rollStopped with the visible
 * icons, which pays the wins through CreditManager, reports big wins to the host and marks a
 * pending minigame. allWinPaylinesShown then opens that minigame or starts the next free spin.
 */
package com.garralio.slots;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.garralio.slots.actor.ReelManager;
import com.garralio.slots.machine.MachineData;
import com.garralio.slots.machine.config.MachineConfig;
import com.garralio.slots.machine.config.PlayerData;
import com.garralio.slots.util.AssetMan;
import com.garralio.slots.util.CreditManager;
import com.garralio.slots.util.SfxMan;

import java.util.HashMap;
import java.util.Random;

/**
 * The slot machine: the reels, a spin button, a credits line, a message line, the sound and
 * notification toggles, and the minigame's three boxes.
 */
public class MachineScreen extends Stage implements Screen {
	/**
	 * The virtual size all positions below are laid out in; the StretchViewport scales it to the
	 * window, and the desktop launcher opens a window of this size.
	 */
	public static final Vector2 viewPortBaseSize = new Vector2(800, 480);

	public final MachineData machineData;
	public final AssetMan assetMan;
	/**
	 * Not final, so it can be replaced after construction, as the test does with a mock.
	 */
	public SfxMan sfxMan;

	final SlotsGame game;
	final MachineConfig config;
	final HashMap<String, String> strings;
	final CreditManager creditManager;
	final PlayerData playerData;
	final ReelManager reelManager;
	final Label creditsLabel, messageLabel;
	final TextButton spinButton, soundToggle, notificationToggle;
	final Group minigame = new Group();
	final Random random = new Random();
	/**
	 * Kept only in memory, not in PlayerData, so free spins do not survive a restart.
	 */
	int freeSpins;
	/**
	 * Counts only spins paid with credits, which time the ads in spin().
	 */
	int paidSpins;
	/**
	 * Set by rollStopped and consumed by allWinPaylinesShown, so the minigame waits until the wins
	 * have been shown.
	 */
	boolean minigamePending;

	/**
	 * The box buttons have no listener of their own: their change events bubble up to the minigame
	 * group, so the last branch receives the tapped box as actor.
	 */
	private final ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changed(ChangeEvent event, Actor actor) {
			if (actor == spinButton) {
				spin();
			} else if (actor == soundToggle) {
				// Each toggle is written to save.dat at once, not only when credits change.
				playerData.sound = soundToggle.isChecked();
				creditManager.save();
			} else if (actor == notificationToggle) {
				playerData.notifications = notificationToggle.isChecked();
				creditManager.save();
			} else {
				pickBox();
			}
		}
	};

	public MachineScreen(SlotsGame game, AssetMan assetMan, String bonus) {
		super(new StretchViewport(viewPortBaseSize.x, viewPortBaseSize.y));
		this.game = game;
		this.assetMan = assetMan;
		machineData = new MachineData(assetMan.getAssetFolder());
		config = machineData.machineConfig;
		strings = config.strings;
		// The host gets the very map this screen reads, so any entry it replaces in place appears
		// in every text created below.
		game.listener.updateStrings(strings);
		creditManager = new CreditManager(machineData.reelConfig, config.startCredits);
		playerData = creditManager.playerData;
		sfxMan = new SfxMan(assetMan, playerData);
		reelManager = new ReelManager(this);

		Label.LabelStyle labelStyle = assetMan.getLabelStyle("machine-text", "FFFFFF");
		creditsLabel = new Label("", labelStyle);
		creditsLabel.setPosition(20, 455);
		messageLabel = new Label("", labelStyle);
		messageLabel.setPosition(20, 40);
		addActor(creditsLabel);
		addActor(messageLabel);

		// button() takes its font from creditsLabel's style, so the labels must exist before any
		// button.
		spinButton = button("spin", "button", "button-down", null, 650, 90, 140, 90);
		soundToggle = button("sound", "toggle-off", null, "toggle-on", 650, 300, 140, 50);
		soundToggle.setChecked(playerData.sound);
		notificationToggle = button("notifications", "toggle-off", null, "toggle-on", 650, 370, 140, 50);
		notificationToggle.setChecked(playerData.notifications);
		addActor(spinButton);
		addActor(soundToggle);
		addActor(notificationToggle);
		// The boxes sit at x = 70, 250 and 430, and which one is tapped makes no difference to the
		// prize.
		for (int i = 0; i < 3; i++) {
			minigame.addActor(button("box", "box", null, null, 70 + i * 180, 190, 150, 150));
		}
		minigame.setVisible(false);
		addActor(minigame);
		for (Actor actor : new Actor[] {spinButton, soundToggle, notificationToggle, minigame}) {
			actor.addListener(changeListener);
		}

		// bonus must not be null. For "fs-7" the text after the first '-' is parsed and 7 free
		// spins are added, while non-numeric text throws NumberFormatException. Any unknown value
		// shows the welcome text.
		if (bonus.equals("gift")) {
			creditManager.add(config.giftCredits);
			message("gift", config.giftCredits);
		} else if (bonus.startsWith("fs-")) {
			freeSpins += Integer.parseInt(bonus.substring(bonus.indexOf("-") + 1));
			message("freeSpins", freeSpins);
		} else if (bonus.equals("minigame")) {
			startMinigame();
		} else {
			message("welcome");
		}
		updateCredits();
	}

	private TextButton button(String textKey, String up, String down, String checked, float x, float y, float width, float height) {
		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(assetMan.getDrawable(up),
				down == null ? null : assetMan.getDrawable(down), checked == null ? null : assetMan.getDrawable(checked),
				creditsLabel.getStyle().font);
		TextButton button = new TextButton(strings.get(textKey), style);
		button.setBounds(x, y, width, height);
		return button;
	}

	private void message(String key, Object... args) {
		messageLabel.setText(String.format(strings.get(key), args));
	}

	private void updateCredits() {
		creditsLabel.setText(String.format(strings.get("credits"), playerData.credits, freeSpins));
	}

	/** 1 while the minigame shows, else 2 while free spins are left, else 0. */
	public int getMode() {
		// The minigame is checked first, so it outranks pending free spins.
		if (minigame.isVisible()) {
			return 1;
		}
		return freeSpins > 0 ? 2 : 0;
	}

	/** Starts the reels for the bet or a free spin, or asks rolling reels to stop. */
	void spin() {
		// A tap while the reels roll or stop only hurries them and never charges a bet.
		int state = reelManager.getState();
		if (state == ReelManager.STATE_ROLLING || state == ReelManager.STATE_STOPPING) {
			reelManager.stopRoll();
			return;
		}
		if (minigame.isVisible()) {
			return;
		}
		if (freeSpins > 0) {
			freeSpins--;
		} else if (creditManager.pay(config.bet)) {
			// Pre-increment: with an interval of 10, the 10th, 20th and later multiples of 10 call
			// the host, and free spins never count.
			if (++paidSpins % config.adInterval == 0) {
				game.listener.adTriggered(playerData.sound);
			}
		} else {
			message("noCredits");
			return;
		}
		messageLabel.setText("");
		updateCredits();
		reelManager.startRoll();
	}

	/** reels is [reel][row], row 0 the lowest visible. */
	public void rollStopped(int[][] reels) {
		int bet = config.bet;
		CreditManager.WinInfo[] wins = creditManager.evaluate(reels, bet);
		int total = 0;
		for (CreditManager.WinInfo win : wins) {
			total += win.win;
		}
		// add saves even when total is 0, so the bet taken in spin() reaches save.dat here.
		creditManager.add(total);
		if (total > 0) {
			message("win", total);
		}
		// Checked from the highest threshold down, so a win fires only its largest event; in the
		// test, 250 at bet 10 fires megawin alone.
		if (total >= config.megaBigWin * bet) {
			game.listener.gameEvent("megabigwin");
		} else if (total >= config.megaWin * bet) {
			game.listener.gameEvent("megawin");
		} else if (total >= config.bigWin * bet) {
			game.listener.gameEvent("bigwin");
		}
		int minigameIcons = 0;
		// Counts minigame icons in every visible cell, on a payline or not, and three anywhere are
		// enough.
		for (int[] reel : reels) {
			for (int icon : reel) {
				// specialType must not be null for any icon that can show, since equals is called
				// on it.
				if (machineData.reelConfig.reelIcons[icon].specialType.equals("minigame")) {
					minigameIcons++;
				}
			}
		}
		// Assigned, not accumulated, so a later roll without three icons clears it.
		minigamePending = minigameIcons >= 3;
		updateCredits();
		reelManager.setShowData(wins);
	}

	/** Called once all wins were shown: the minigame comes first, then the next free spin. */
	public void allWinPaylinesShown() {
		if (minigamePending) {
			// Cleared before starting, so the minigame opens once per triggering roll.
			minigamePending = false;
			startMinigame();
		} else if (freeSpins > 0) {
			// Free spins follow one another without a tap, each spin() here using one more.
			spin();
		}
	}

	private void startMinigame() {
		minigame.setVisible(true);
		message("minigame");
	}

	private void pickBox() {
		// The prize is a random entry of minigamePrizes times the bet; for example, an entry of 5
		// at bet 10 gives 50.
		int prize = config.bet * config.minigamePrizes[random.nextInt(config.minigamePrizes.length)];
		creditManager.add(prize);
		// Hiding the group returns getMode to 0 or 2 and lets spin() work again.
		minigame.setVisible(false);
		message("minigamePrize", prize);
		updateCredits();
	}

	@Override
	public void show() {
		// The stage must be the input processor, or no button receives taps.
		Gdx.input.setInputProcessor(this);
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0.05f, 0.05f, 0.05f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		act(delta);
		draw();
	}

	@Override
	public void resize(int width, int height) {
		// true recentres the camera on the 800x480 world after each resize.
		getViewport().update(width, height, true);
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
	}
}
