/*
 * Paints a full-screen background colour that fades between a day colour and a night colour, and
 * offers a frame-rate cap and console logging helpers. currentEffect picks one of four palette
 * pairs, which switchEffectColor copies into bgColorDay and bgColorNight and uses to reset
 * bgColorCurrent. Each render call moves bgColorCurrent toward the night or day colour once time
 * passes dayChange, then clears the screen with it. Callers set time, day and currentEffect; after
 * changing currentEffect, switchEffectColor must be called again.
 */
package com.ixvoto.twistedflowerslwplite;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;

public class Base implements Screen {
	
	public Game game;
	public Resolver resolver;

	public GL20 gl;
	
	public float sW;
	public float sH;
	
	public boolean isAndroid;
	
	private final float targetFPS = 20f;
	/**
	 * At 20 FPS the frame budget is 1000 / 20 = 50 ms.
	 */
	private final long targetDelay = (long) (1000f / this.targetFPS);
	/**
	 * Stays 0 until the first limitFPS call, so that first call sees a huge diff and does not
	 * sleep.
	 */
	private long start;
	private long diff;
	
	public Color bgColorDay;
	public Color bgColorNight;
	public Color bgColorCurrent;
	
	public Color bgColorNormalDay;
	public Color bgColorNormalNight;
	public Color bgColorSepiaDay;
	public Color bgColorSepiaNight;
	public Color bgColorMonoDay;
	public Color bgColorMonoNight;
	public Color bgColorOldDay;
	public Color bgColorOldNight;
	
	/**
	 * Palette indices for currentEffect; any other value makes switchEffectColor keep the previous
	 * day and night colours.
	 */
	public final int effectNormal = 0;
	public final int effectSepia = 1;
	public final int effectMono = 2;
	public final int effectOld = 3;
	public int currentEffect = 0;
	
	/**
	 * render fades only while time is above dayChange, and spreads the change over the span that
	 * ends at dayTime; day chooses the direction, toward night when true.
	 */
	public float time = 0f;
	public float dayTime = 50f;
	public float dayChange = 43f;
	public boolean day = true;
	public boolean cloudsVisible = true;
	
	public Base(Game game, Resolver resolver) {
		this.game = game;
		this.resolver = resolver;
		
		gl = Gdx.gl20;
		
		sW = Gdx.graphics.getWidth();
		sH = Gdx.graphics.getHeight();
		
		isAndroid = Application.ApplicationType.Android == Gdx.app.getType();
		
		// Allocated before switchEffectColor runs because it and render change these colours in
		// place with set and field writes.
		bgColorDay = new Color();
		bgColorNight = new Color();
		bgColorCurrent = new Color();
		
		bgColorNormalDay = new Color(0.5294118f, 0.8627451f, 1f, 1f);
		bgColorNormalNight = new Color(0.011764706f, 0f, 0.1882353f, 1f);		
		bgColorSepiaDay = new Color(0.8509804f, 0.8117647f, 0.77254903f, 1f);
		bgColorSepiaNight = new Color(0.2f, 0.15686275f, 0.1254902f, 1f);		
		bgColorMonoDay = new Color(0.78039217f, 0.78039217f, 0.78039217f, 1f);
		bgColorMonoNight = new Color(0.019607844f, 0.019607844f, 0.019607844f, 1f);		
		bgColorOldDay = new Color(0.7294118f, 0.8117647f, 0.84705883f, 1f);
		bgColorOldNight = new Color(0f, 0f, 0.043137256f, 1f);		
		
		switchEffectColor();		
	}
	
	/**
	 * Copies the chosen palette pair, then resets bgColorCurrent to the day colour when
	 * cloudsVisible is true, otherwise to the night colour, so a palette change during a fade
	 * jumps to the matching endpoint.
	 */
	public void switchEffectColor() {
		switch (currentEffect) {
		case effectNormal:
			bgColorDay.set(bgColorNormalDay);
			bgColorNight.set(bgColorNormalNight);
			break;
		case effectSepia:
			bgColorDay.set(bgColorSepiaDay);
			bgColorNight.set(bgColorSepiaNight);
			break;
		case effectMono:
			bgColorDay.set(bgColorMonoDay);
			bgColorNight.set(bgColorMonoNight);
			break;
		case effectOld:
			bgColorDay.set(bgColorOldDay);
			bgColorNight.set(bgColorOldNight);
			break;
		}
		
		if (cloudsVisible) {
			bgColorCurrent.set(bgColorDay);
		} else {
			bgColorCurrent.set(bgColorNight);
		}
	}
	
	@Override
	public void render(float delta) {
		if (day) {			
			if (time > dayChange) {
				// While fading toward night, cloudsVisible is false, so a later switchEffectColor
				// call resets to the night colour.
				cloudsVisible = false;
				
				// Spreads what is left over the remaining frames. With 0.5 left, time 45 and delta
				// 0.05, that is 5 / 0.05 = 100 frames, so each step is 0.005.
				bgColorCurrent.r -= (bgColorCurrent.r - bgColorNight.r) / ((dayTime - time) / delta);
				bgColorCurrent.g -= (bgColorCurrent.g - bgColorNight.g) / ((dayTime - time) / delta);
				bgColorCurrent.b -= (bgColorCurrent.b - bgColorNight.b) / ((dayTime - time) / delta);
				
				// In every palette the night channels are below the day channels, so a final step
				// that overshoots is clamped to the night value.
				if (bgColorCurrent.r < bgColorNight.r) {
					bgColorCurrent.r = bgColorNight.r;
				}
				if (bgColorCurrent.g < bgColorNight.g) {
					bgColorCurrent.g = bgColorNight.g;
				}
				if (bgColorCurrent.b < bgColorNight.b) {
					bgColorCurrent.b = bgColorNight.b;
				}
			}			
		} else {
			if (time > dayChange) {
				cloudsVisible = true;
				
				// Mirrors the night fade: each channel rises by the remaining gap divided by the
				// frames left before dayTime.
				bgColorCurrent.r += (bgColorDay.r - bgColorCurrent.r) / ((dayTime - time) / delta);
				bgColorCurrent.g += (bgColorDay.g - bgColorCurrent.g) / ((dayTime - time) / delta);
				bgColorCurrent.b += (bgColorDay.b - bgColorCurrent.b) / ((dayTime - time) / delta);
				
				if (bgColorCurrent.r > bgColorDay.r) {
					bgColorCurrent.r = bgColorDay.r;
				}
				if (bgColorCurrent.g > bgColorDay.g) {
					bgColorCurrent.g = bgColorDay.g;
				}
				if (bgColorCurrent.b > bgColorDay.b) {
					bgColorCurrent.b = bgColorDay.b;
				}
			}
		}
		
		// Alpha is always 1; the viewport uses the size most recently read in the constructor or
		// in resize.
		gl.glClearColor(bgColorCurrent.r, bgColorCurrent.g, bgColorCurrent.b, 1f);
		gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		gl.glViewport(0, 0, (int) sW, (int) sH);
	}

	@Override
	public void resize(int width, int height) {
		// Reads the size from Gdx.graphics instead of using the width and height arguments.
		sW = Gdx.graphics.getWidth();
		sH = Gdx.graphics.getHeight();
	}

	@Override
	public void show() {
		
	}

	@Override
	public void hide() {
		
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void dispose() {
		
	}
	
	// Sleeps off the rest of the frame so the loop runs at most at targetFPS.
	public void limitFPS() {
		// If the frame took 30 ms, diff is 30 and the thread sleeps 50 - 30 = 20 ms.
		diff = System.currentTimeMillis() - start;
		if (diff < targetDelay) {
			try {
				Thread.sleep(targetDelay - diff);
			} catch (InterruptedException e) {
				// An interruption only prints the trace, and the frame continues without finishing
				// its sleep.
				e.printStackTrace();
			}
		}
		// Taken after the sleep, so the next diff covers only the work done since this call
		// returned.
		start = System.currentTimeMillis();
	}
	
	public static void log(String input) {
		System.out.println(input);
	}

	/**
	 * Each overload converts its value with String.valueOf and passes it to the String version;
	 * log() prints an empty line.
	 */
	public static void log(boolean input) {
		log(String.valueOf(input));
	}

	public static void log(double input) {
		log(String.valueOf(input));
	}

	public static void log(float input) {
		log(String.valueOf(input));
	}

	public static void log(long input) {
		log(String.valueOf(input));
	}

	public static void log(int input) {
		log(String.valueOf(input));
	}

	public static void log() {
		log("");
	}
	
}
