package com.ixvoto.twistedflowerslwplite;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Runs the wallpaper in a portrait window, off Android: Escape ends it, and no scroll offset is
 * read.
 */
public class TwistedFlowers_Desktop {

	public static Lwjgl3ApplicationConfiguration config() {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Twisted Flowers");
		config.setWindowedMode(480, 800);
		// Base caps frames only on Android, so the window keeps the same 20 fps here.
		config.setForegroundFPS(20);
		// The wallpaper plays no sound.
		config.disableAudio(true);
		return config;
	}

	public static void main(String[] args) {
		new Lwjgl3Application(new TwistedFlowers(null), config());
	}
}
