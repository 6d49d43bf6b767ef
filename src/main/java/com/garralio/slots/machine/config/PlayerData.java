/*
 * Defaults apply to a new player; CreditManager sets the credits.
 */
package com.garralio.slots.machine.config;

/** What save.dat holds. */
public class PlayerData {
	public int credits;
	public boolean sound = true;
	public boolean notifications = true;
}
