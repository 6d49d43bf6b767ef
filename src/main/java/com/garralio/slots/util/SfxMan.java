/*
 * Looks up a queued sound by name and plays it once or in a loop. PlayerData is checked on every
 * call, so the sound toggle applies to the next sound, and only knock.wav is queued by AssetMan.
 */
package com.garralio.slots.util;

import com.badlogic.gdx.audio.Sound;
import com.garralio.slots.machine.config.PlayerData;

/** Plays the loaded sounds, unless the player turned sound off. */
public class SfxMan {
	private final AssetMan assetMan;
	private final PlayerData playerData;

	public SfxMan(AssetMan assetMan, PlayerData playerData) {
		this.assetMan = assetMan;
		this.playerData = playerData;
	}

	public void playSound(String name, boolean loop) {
		if (!playerData.sound) {
			return;
		}
		Sound sound = assetMan.assetManager.get(assetMan.getAssetFolder() + name + ".wav", Sound.class);
		if (loop) {
			sound.loop();
		} else {
			sound.play();
		}
	}
}
