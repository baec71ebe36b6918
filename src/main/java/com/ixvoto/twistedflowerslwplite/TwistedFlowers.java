package com.ixvoto.twistedflowerslwplite;

import com.badlogic.gdx.Game;

/**
 * The Game that every start runs: it shows Main, which reads the launcher's scroll through the
 * resolver on Android.
 */
public class TwistedFlowers extends Game {

	protected Resolver resolver;

	public TwistedFlowers(Resolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public void create() {
		setScreen(new Main(this, resolver));
	}

	@Override
	public void dispose() {
		// Game.dispose() only hides the screen, so the screen's own textures and shaders are freed
		// here.
		super.dispose();
		if (getScreen() != null) getScreen().dispose();
	}
}
