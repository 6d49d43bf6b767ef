/*
 * Plain holders filled by libGDX Json; CreditManager reads reelIcons and paylines, and
 * MachineScreen reads specialType.
 */
package com.garralio.slots.machine.config;

/** The reels' layout, icons and paylines, read from data/reels.json. */
public class ReelConfig {
	public int rows;
	public float startY;
	/** Size of a square cell. */
	public float width;
	public float height;
	public ReelData[] reelData;
	/** Icons in name order: reelIcons[i].name is i + 1. */
	public ReelIcon[] reelIcons;
	public Payline[] paylines;

	public static class ReelData {
		public float x;
		public int iconNameLimit;
	}

	public static class ReelIcon {
		public int name;
		public int rowsTall;
		public int odds;
		/**
		 * MachineScreen counts icons whose value is "minigame", so this must not be null.
		 */
		public String specialType;
		/** pays[n - 1] times the bet is won for a run of n reels. */
		public int[] pays;
	}

	public static class Payline {
		/** The visible row on each reel, 0 the lowest. */
		public int[] rows;
		/**
		 * A hex string passed to Color.valueOf.
		 */
		public String color;
	}
}
