/*
 * Keeps the player's credits and settings in a PlayerData read from save.dat at construction, and
 * works out line wins from the visible icons. pay changes only the credits in memory, while add
 * and save write the whole PlayerData back. evaluate needs the ReelConfig; loading and saving work
 * without it.
 */
package com.garralio.slots.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.garralio.slots.machine.config.PlayerData;
import com.garralio.slots.machine.config.ReelConfig;

import java.util.Arrays;

/**
 * Evaluates the paylines and keeps the credits. The player's data is stored in save.dat as the
 * reversed Base64 of its JSON, the form AndroidLauncher.loadState() reads.
 */
public class CreditManager {
	private static final String SAVE_FILE = "save.dat";

	public static class WinInfo {
		/** The winning cells as {reel, row}. */
		public int[][] reelcoords;
		/** The line's {reel, row} points. */
		public int[][] payline;
		public Color color;
		public int win;
	}

	private final ReelConfig reelConfig;
	public final PlayerData playerData;

	public CreditManager(ReelConfig reelConfig, int startCredits) {
		this.reelConfig = reelConfig;
		playerData = load(startCredits);
	}

	/** Takes the bet from the credits; false when they are too few. */
	public boolean pay(int bet) {
		// The bet reaches save.dat only at the next add or save.
		if (playerData.credits < bet) {
			return false;
		}
		playerData.credits -= bet;
		return true;
	}

	public void add(int credits) {
		// Saves on every call, even when credits is 0.
		playerData.credits += credits;
		save();
	}

	/**
	 * reels is [reel][row], row 0 the lowest visible. A line pays for the run of reels from the
	 * left that show its first reel's icon.
	 */
	public WinInfo[] evaluate(int[][] reels, int bet) {
		Array<WinInfo> wins = new Array<>(WinInfo.class);
		for (ReelConfig.Payline line : reelConfig.paylines) {
			int icon = reels[0][line.rows[0]];
			int run = 1;
			// The run grows while the next reel shows the first reel's icon on this line; for
			// example, middle row 0,0,0,1,0 stops with run 3.
			while (run < reels.length && reels[run][line.rows[run]] == icon) {
				run++;
			}
			// pays needs an entry for every run length up to the reel count; with pays[2] = 3 and
			// bet 10, that run wins 30, and a zero entry adds no win.
			int win = reelConfig.reelIcons[icon].pays[run - 1] * bet;
			if (win > 0) {
				WinInfo info = new WinInfo();
				info.payline = new int[reels.length][];
				for (int i = 0; i < reels.length; i++) {
					info.payline[i] = new int[] {i, line.rows[i]};
				}
				// Keeps only the first run points, sharing their arrays with payline.
				info.reelcoords = Arrays.copyOf(info.payline, run);
				info.color = Color.valueOf(line.color);
				info.win = win;
				wins.add(info);
			}
		}
		return wins.toArray();
	}

	public void save() {
		String data = new Json().toJson(playerData);
		Gdx.files.local(SAVE_FILE).writeString(new StringBuilder(Base64Coder.encodeString(data)).reverse().toString(), false);
	}

	private static PlayerData load(int startCredits) {
		try {
			String encoded = Gdx.files.local(SAVE_FILE).readString();
			PlayerData playerData = new Json().fromJson(PlayerData.class, Base64Coder.decodeString(new StringBuilder(encoded).reverse().toString()));
			// A missing or unreadable file, or one that decodes to nothing, yields a new
			// PlayerData with startCredits and both settings on.
			if (playerData != null) {
				return playerData;
			}
		} catch (Exception e) {
			Gdx.app.log("save", "no saved state: " + e.getMessage());
		}
		PlayerData playerData = new PlayerData();
		playerData.credits = startCredits;
		return playerData;
	}
}
