/*
 * Starts the game in a desktop window of the machine's base size, with a host listener that only
 * logs each request.
 */
package com.garralio.slots.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.garralio.slots.MachineScreen;
import com.garralio.slots.SlotsGame;

import java.util.HashMap;

/** Desktop start: plays the Android host's part for the game, with a listener that only logs. */
public class DesktopLauncher {
	public static void main(String[] args) {
		// The first program argument, if any, is the bonus, such as "fs-5"; without one, the game
		// shows the welcome text.
		SlotsGame game = new SlotsGame(args.length > 0 ? args[0] : "");
		game.listener = new SlotsGame.GameEvent() {
			@Override
			public void adTriggered(boolean sound) {
				Gdx.app.log("GameEvent", "adTriggered " + sound);
			}

			@Override
			public void updateStrings(HashMap<String, String> strings) {
				Gdx.app.log("GameEvent", "updateStrings " + strings.keySet());
			}

			@Override
			public void gameEvent(String value) {
				Gdx.app.log("GameEvent", "gameEvent " + value);
			}
		};
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Slots");
		// Matches the viewport size, so the stretch starts without scaling.
		config.setWindowedMode((int) MachineScreen.viewPortBaseSize.x, (int) MachineScreen.viewPortBaseSize.y);
		new Lwjgl3Application(game, config);
	}
}
