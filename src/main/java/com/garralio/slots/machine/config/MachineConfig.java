/*
 * A plain holder that libGDX Json fills by field name from machine.json; fields absent from the
 * file keep their Java defaults.
 */
package com.garralio.slots.machine.config;

import java.util.HashMap;

/** The machine's rules and texts, read from data/machine.json. */
public class MachineConfig {
	public boolean allowInstantStop;
	/** Milliseconds between two reel releases; a roll stops by itself after twice this. */
	public long spinLength;
	public float paylineStrokeWidth;
	/** Bonuses a notification may give: "minigame", "gift" or "fs-N". */
	public String[] notificationPrizes;
	/**
	 * Charged per paid spin and multiplied into every line win, minigame prize and big-win
	 * threshold.
	 */
	public int bet;
	public int startCredits;
	public int giftCredits;
	/** Win thresholds as multiples of the bet. */
	public int bigWin, megaWin, megaBigWin;
	/** Every adInterval-th paid spin triggers a video ad. */
	public int adInterval;
	/** Multiples of the bet that a minigame box may hold. */
	public int[] minigamePrizes;
	/** Every text the machine shows, by key. */
	public HashMap<String, String> strings;
}
