/*
 * Runs one libGDX desktop application for the whole class, started on its own thread with the
 * desktop configuration and preferences kept under target/prefs/. Every read or change of Main
 * goes through onGl, which runs the work on the render thread and hands back its result or
 * failure. settings writes the saved options and calls resume, and freshScene then swaps in a new
 * Main, so each test starts from the values it wrote. touch and finger replace Gdx.input for one
 * frame, and get, set and field reach private fields by reflection, climbing superclasses.
 */
package com.ixvoto.twistedflowerslwplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowConfiguration;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

/**
 * The wallpaper's behaviour, run through the real Game and Main on the desktop backend, in a
 * 480x800 window under Xvfb. Each test gets a fresh Main, shown the way the Game shows it.
 */
public class SceneTest {

	/**
	 * One frame step of 0.05 s, matching the 20 fps the program runs at.
	 */
	private static final float DELTA = 0.05f;
	private static TwistedFlowers game;
	private static Thread loop;

	@BeforeClass
	public static void start() throws Exception {
		// Removes preferences saved by earlier runs, so the first Main reads no leftover settings.
		new java.io.File("target/prefs/preferences").delete();
		game = new TwistedFlowers(null);
		final Lwjgl3ApplicationConfiguration config = TwistedFlowers_Desktop.config();
		// A Local path keeps the preferences under the working directory, where the delete above
		// finds them.
		config.setPreferencesConfig("target/prefs/", Files.FileType.Local);
		// The Lwjgl3Application constructor runs the frame loop and returns only when the
		// application exits, so it gets its own thread.
		loop = new Thread(() -> new Lwjgl3Application(game, config));
		loop.start();
		// The Game sets its screen in create, so a non-null screen means the first Main exists.
		waitFor(() -> game.getScreen() != null);
	}

	@AfterClass
	public static void stop() throws Exception {
		// exit ends the loop, and the join waits up to ten seconds for the constructor to return.
		Gdx.app.exit();
		loop.join(10000);
	}

	@Before
	public void freshScene() throws Exception {
		// Writes day change on, day select "0" and effect "0" before the new Main is built, so it
		// starts from these values.
		settings(true, "0", "0");
		onGl(() -> {
			Screen old = game.getScreen();
			// The new screen is set before the old one is disposed, so the Game never holds a
			// disposed screen; setScreen only hides the old one.
			game.setScreen(new Main(game, null));
			old.dispose();
			return null;
		});
	}

	@Test
	public void drawsTheSceneFromTheLowAtlas() throws Exception {
		onGl(() -> {
			Main main = main();
			// A 254-pixel ground region marks the low atlas in the 800-pixel-tall window; the tall
			// test expects 510 from the high atlas.
			assertEquals(254, ((TextureAtlas) get(main, "atlas")).findRegion("ground").getRegionWidth());
			assertEquals(15, this.<Array<?>> get(main, "rings").size);
			assertTrue(this.<Array<?>> get(main, "clouds").size >= 5);
			for (Object chunk : this.<Array<?>> get(main, "chunks")) {
				int flowers = this.<Array<?>> get(chunk, "flowers").size;
				assertTrue(flowers == 2 || flowers == 3);
			}
			main.render(DELTA);
			// Butterflies are counted only after the first render, which the test expects to fill
			// 25.
			assertEquals(25, this.<Array<?>> get(main, "butterflies").size);
			ByteBuffer pixel = ByteBuffer.allocateDirect(4);
			// GL reads from the bottom-left corner, so (240, 2) is the middle of the bottom row,
			// where the ground is drawn.
			Gdx.gl.glReadPixels(240, 2, 1, 1, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixel);
			// the low atlas's ground colour
			assertEquals(0x7A, pixel.get(0) & 0xff, 2);
			assertEquals(0x52, pixel.get(1) & 0xff, 2);
			assertEquals(0x30, pixel.get(2) & 0xff, 2);
			// Birds may not appear at once; up to 200 frames, 10 s of scene time at DELTA, are
			// rendered until one does.
			for (int i = 0; i < 200 && this.<Array<?>> get(main, "birds").size == 0; i++) main.render(DELTA);
			Object bird = this.<Array<?>> get(main, "birds").first();
			// the low atlas's bird is 62x30 and keeps that shape
			assertEquals(this.<Float> get(bird, "sizeX") * 30 / 62, this.<Float> get(bird, "sizeY"), 0.01f);
			return null;
		});
	}

	@Test
	public void theHighAtlasIsPickedFrom900PxAndTheEffectIsReadAtStart() throws Exception {
		// Effect "2" is saved before the tall window's Main is created, so it is read at start.
		settings(true, "0", "2");
		final TwistedFlowers tall = new TwistedFlowers(null);
		final Lwjgl3WindowConfiguration config = new Lwjgl3WindowConfiguration();
		config.setWindowedMode(540, 960);
		config.setTitle("tall");
		// A second window with its own Game joins the running application; newWindow is called on
		// the render thread.
		final Lwjgl3Window window = onGl(() -> ((Lwjgl3Application) Gdx.app).newWindow(tall, config));
		waitFor(() -> tall.getScreen() != null);
		onGl(() -> {
			Main main = (Main) tall.getScreen();
			assertEquals(510, ((TextureAtlas) get(main, "atlas")).findRegion("ground").getRegionWidth());
			assertEquals(2, main.currentEffect);
			// With effect 2 and the day running, the test expects the mono day colour.
			assertEquals(main.bgColorMonoDay, main.bgColorCurrent);
			window.closeWindow();
			return null;
		});
	}

	@Test
	public void dayTurnsToNightWithTheBackgroundFading() throws Exception {
		onGl(() -> {
			Main main = main();
			// The test expects a scene clock started at 43 to still be day after 70 frames, with
			// the background between the day and night blue, and night after 100 more.
			main.time = 43f;
			for (int i = 0; i < 70; i++) main.render(DELTA);
			assertTrue(main.day);
			assertTrue(main.bgColorCurrent.b < main.bgColorDay.b && main.bgColorCurrent.b > main.bgColorNight.b);
			for (int i = 0; i < 100; i++) main.render(DELTA);
			assertFalse(main.day);
			assertFalse(main.cloudsVisible);
			assertEquals(main.bgColorNormalNight, main.bgColorCurrent);
			assertEquals(30, this.<Array<?>> get(main, "stars").size);
			assertEquals(35, this.<Array<?>> get(main, "fireflies").size);
			return null;
		});
	}

	@Test
	public void withDayChangeOffDaySelectFixesNightOrDay() throws Exception {
		settings(false, "1", "0");
		// The test waits just over a second of wall time after saving before it checks the scene.
		Thread.sleep(1100);
		onGl(() -> {
			Main main = main();
			for (int i = 0; i < 20; i++) main.render(DELTA);
			// With day change off, the test expects the scene clock to stay at 0.
			assertEquals(0f, main.time, 0f);
			assertFalse(main.day);
			assertFalse(main.cloudsVisible);
			assertEquals(main.bgColorNight, main.bgColorCurrent);
			return null;
		});
		settings(false, "0", "0");
		Thread.sleep(1100);
		onGl(() -> {
			main().render(DELTA);
			assertTrue(main().day);
			assertEquals(main().bgColorDay, main().bgColorCurrent);
			return null;
		});
	}

	@Test
	public void eachEffectIsTakenOnResumeWithItsBackgroundPair() throws Exception {
		// Row index equals the effect number, so pairs[e] holds the day and night colours for
		// effect e.
		Color[][] pairs = { { main().bgColorNormalDay, main().bgColorNormalNight }, { main().bgColorSepiaDay, main().bgColorSepiaNight },
				{ main().bgColorMonoDay, main().bgColorMonoNight }, { main().bgColorOldDay, main().bgColorOldNight } };
		// Counting down ends on effect 0, the same value freshScene writes.
		for (int effect = 3; effect >= 0; effect--) {
			settings(true, "0", String.valueOf(effect));
			final int e = effect;
			onGl(() -> {
				Main main = main();
				assertEquals(e, main.currentEffect);
				assertTrue(((Effect) get(main, "effect")).shader.isCompiled());
				assertEquals(pairs[e][0], main.bgColorDay);
				assertEquals(pairs[e][1], main.bgColorNight);
				main.render(DELTA);
				// Any GL error raised while drawing with the effect's shader shows up here after
				// the frame.
				assertEquals(GL20.GL_NO_ERROR, Gdx.gl.glGetError());
				if (e == 3) {
					int program = ((Effect) get(main, "effect")).shader.getHandle();
					// 64 bytes give room for 16 floats; the test expects the first two to hold the
					// 480x800 window size.
					FloatBuffer resolution = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
					Gdx.gl.glGetUniformfv(program, Gdx.gl.glGetUniformLocation(program, "resolution"), resolution);
					assertEquals(480f, resolution.get(0), 0f);
					assertEquals(800f, resolution.get(1), 0f);
				}
				return null;
			});
		}
	}

	@Test
	public void holdingACloudDropsRainAndThreeDropsBringARainbow() throws Exception {
		onGl(() -> {
			Main main = main();
			Rectangle cloud = visibleCloud(main);
			// The held finger sits at the cloud's centre in world units; touch turns that into
			// screen pixels.
			touch(main, cloud.x + cloud.width / 2, cloud.y + cloud.height / 2);
			assertTrue(this.<Array<?>> get(main, "raindrops").size > 0);
			// Thirty more held frames are enough, by the test's expectation, for three drops to
			// land and enable the rainbow.
			for (int i = 0; i < 30; i++) touch(main, cloud.x + cloud.width / 2, cloud.y + cloud.height / 2);
			assertTrue((Boolean) get(get(main, "rainbow"), "enabled"));
			return null;
		});
	}

	@Test
	public void noRainAtNight() throws Exception {
		onGl(() -> {
			Main main = main();
			// Clouds hidden as at night; holding the same point must then start no rain.
			main.cloudsVisible = false;
			Rectangle cloud = visibleCloud(main);
			for (int i = 0; i < 10; i++) touch(main, cloud.x + cloud.width / 2, cloud.y + cloud.height / 2);
			assertEquals(0, this.<Array<?>> get(main, "raindrops").size);
			return null;
		});
	}

	@Test
	public void aTapTogglesAFlowersSpinAndBobAndARingsSpin() throws Exception {
		onGl(() -> {
			Main main = main();
			Object flower = null;
			for (Object chunk : this.<Array<?>> get(main, "chunks"))
				for (Object f : this.<Array<?>> get(chunk, "flowers"))
					if (Math.abs(this.<Circle> get(f, "circle").x - 240) < 220) flower = f;
			boolean spinning = get(flower, "rotation");
			Circle head = get(flower, "circle");
			touch(main, head.x, head.y);
			assertEquals(!spinning, get(flower, "rotation"));
			assertEquals(!spinning, get(flower, "jump"));
			// a held finger does not toggle it back
			touch(main, head.x, head.y);
			assertEquals(!spinning, get(flower, "rotation"));

			Object ring = this.<Array<?>> get(main, "rings").get(0);
			// The ring is moved to the window's centre with its angle and timer zeroed before it
			// is tapped.
			this.<Circle> get(ring, "circle").x = 240;
			set(ring, "rotationAngle", 0f);
			set(ring, "rotationTimer", 0f);
			boolean turning = get(ring, "rotation");
			Circle circle = get(ring, "circle");
			touch(main, circle.x, circle.y);
			assertEquals(!turning, get(ring, "rotation"));
			return null;
		});
	}

	@Test
	public void theCameraFollowsTheLaunchersOffsetAtCappedFrames() throws Exception {
		// Built off the render thread, but create and render run through onGl because Main needs
		// the GL context.
		final TwistedFlowers_Android.WallpaperListener listener = new TwistedFlowers_Android.WallpaperListener();
		onGl(() -> {
			listener.create();
			Main main = (Main) listener.getScreen();
			// The test sets isAndroid so that Main reads the offset and caps its frames.
			main.isAndroid = true;
			listener.offsetChange(0.5f, 0f, 0.25f, 0f, -300, 0);
			listener.render();
			// Worked value: with a pixel offset of -300 the test expects camera x = 240 + 300 =
			// 540, half the 480 width minus the offset.
			assertEquals(240f + 300f, this.<OrthographicCamera> get(main, "camera").position.x, 0.01f);
			// Android frames are capped at 20 fps, timed where the cap records each frame
			long start = get(main, "start");
			for (int i = 0; i < 4; i++) listener.render();
			// Four frames capped at 20 fps take at least 4 × 50 = 200 ms; 190 leaves room for
			// timer rounding.
			assertTrue(this.<Long> get(main, "start") - start >= 190);
			listener.dispose();
			return null;
		});
	}

	@Test
	public void resizeRebuildsTheScene() throws Exception {
		// The chunk array is captured before the resize so assertNotSame can show a new one was
		// built.
		final Object chunks = onGl(() -> get(main(), "chunks"));
		// The new size reaches Main on a later frame, so the test polls sW instead of checking at
		// once.
		onGl(() -> Gdx.graphics.setWindowedMode(640, 800));
		waitFor(() -> main().sW == 640);
		onGl(() -> {
			assertNotSame(chunks, get(main(), "chunks"));
			// The test expects 25 rings at 640 pixels wide, against 15 at 480.
			assertEquals(25, this.<Array<?>> get(main(), "rings").size);
			// Restores 480x800 so later tests get the window size they assume.
			Gdx.graphics.setWindowedMode(480, 800);
			return null;
		});
		waitFor(() -> main().sW == 480);
	}

	// helpers

	private static Main main() {
		return (Main) game.getScreen();
	}

	private static void settings(boolean dayChange, String daySelect, String effect) throws Exception {
		onGl(() -> {
			// Uses the file name and keys the settings screen saves, with daySelect and effect as
			// strings as that screen stores them.
			com.badlogic.gdx.Preferences preferences = Gdx.app.getPreferences("preferences");
			preferences.putBoolean("dayChange", dayChange);
			preferences.putString("daySelect", daySelect);
			preferences.putString("effect", effect);
			preferences.flush();
			// resume on the current Main makes it pick up the values just flushed.
			main().resume();
			return null;
		});
	}

	private Rectangle visibleCloud(Main main) throws Exception {
		for (Object cloud : this.<Array<?>> get(main, "clouds")) {
			Rectangle rect = get(cloud, "rect");
			// A cloud counts as visible only when its whole rectangle lies between 0 and the
			// screen width.
			if (rect.x > 0 && rect.x + rect.width < main.sW) return rect;
		}
		Rectangle rect = get(this.<Array<?>> get(main, "clouds").get(0), "rect");
		// Otherwise the first cloud is moved to x = 10, changing the scene's own rectangle so the
		// touch lands on it.
		rect.x = 10;
		return rect;
	}

	/** Renders one frame with a finger held at the world point (x, y). */
	static void touch(Main main, float x, float y) {
		Input real = Gdx.input;
		// Screen y grows downward, so a world y of 100 in an 800-pixel window becomes screen y
		// 700; this assumes the camera has not scrolled vertically.
		Gdx.input = finger((int) x, (int) (main.sH - y), -1);
		try {
			main.render(DELTA);
		} finally {
			Gdx.input = real;
		}
	}

	/** Stands in for the finger: pointer 0 held at (x, y) in screen pixels, or the key held. */
	static Input finger(int x, int y, int key) {
		return (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] { Input.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "isTouched":
				// Answers both isTouched() and isTouched(0) as true when no key is given, and
				// false for any other pointer.
				return key < 0 && (args == null || (Integer) args[0] == 0);
			case "getX":
				return x;
			case "getY":
				return y;
			case "isKeyPressed":
				// Only the given key code reads as pressed.
				return (Integer) args[0] == key;
			default:
				Class<?> type = method.getReturnType();
				// Every other method answers false, 0 or null, so Main sees no other input.
				return type == boolean.class ? false : type == int.class ? 0 : type == float.class ? 0f : type == long.class ? 0L : null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	<T> T get(Object owner, String name) throws Exception {
		return (T) field(owner, name).get(owner);
	}

	void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared by that exact class, so the loop climbs to
		// superclasses, as for TwistedFlowers fields read through WallpaperListener.
		for (Class<?> c = owner.getClass();; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// At Object, which has no superclass, the field does not exist anywhere and the
				// exception is rethrown.
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails after 15 s.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Runs the work on the render thread between frames, and hands back its result or failure. */
	static <T> T onGl(Callable<T> work) throws Exception {
		final Object[] result = new Object[1];
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		// postRunnable runs the work on the render thread, where the GL context is current, before
		// the next frame.
		Gdx.app.postRunnable(() -> {
			try {
				result[0] = work.call();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		});
		// Fails the test if the render thread has not run the work within 30 s.
		assertTrue("the render thread did not answer", done.await(30, TimeUnit.SECONDS));
		if (failure[0] instanceof Exception) throw (Exception) failure[0];
		// Assertion failures are Errors, so rethrowing them here makes JUnit report a failure
		// raised on the render thread.
		if (failure[0] != null) throw (Error) failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}
}
