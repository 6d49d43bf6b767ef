/*
 * Reads the machine rules and the reel layout from two JSON files under the given asset folder
 * with libGDX Json; MachineScreen takes both configs from here.
 */
package com.garralio.slots.machine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.garralio.slots.machine.config.MachineConfig;
import com.garralio.slots.machine.config.ReelConfig;

public class MachineData {
	public final MachineConfig machineConfig;
	public final ReelConfig reelConfig;

	public MachineData(String assetFolder) {
		Json json = new Json();
		machineConfig = json.fromJson(MachineConfig.class, Gdx.files.internal(assetFolder + "data/machine.json"));
		reelConfig = json.fromJson(ReelConfig.class, Gdx.files.internal(assetFolder + "data/reels.json"));
	}
}
