/*
 * Starts on a loading screen and switches to the machine once loading is done, passing along the
 * bonus given at construction.
 */
package com.garralio.slots;

import com.badlogic.gdx.Game;
import com.garralio.slots.util.AssetMan;

import java.util.HashMap;

/** The game: the loading screen first, then the machine with the bonus it was started with. */
public class SlotsGame extends Game {

	/** What the game asks of its host. */
	public interface GameEvent {
		void adTriggered(boolean sound);

		void updateStrings(HashMap<String, String> strings);

		void gameEvent(String value);
	}

	/**
	 * Must be set before assets finish loading, since the MachineScreen constructor calls
	 * updateStrings on it.
	 */
	public GameEvent listener;
	public final String bonus;
	private AssetMan assetMan;

	/** bonus is "", "gift", "minigame" or "fs-N". */
	public SlotsGame(String bonus) {
		this.bonus = bonus;
	}

	@Override
	public void create() {
		assetMan = new AssetMan();
		setScreen(new LoadingScreen(this, assetMan));
	}

	public void assetsLoaded() {
		setScreen(new MachineScreen(this, assetMan, bonus));
	}
}
