/*
 * Starts the desktop program on its own thread, then renders one frame of its shown Main on the
 * render thread with key 131 reported as held, and expects the program thread to end within ten
 * seconds.
 */
package com.ixvoto.twistedflowerslwplite;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

/** The desktop start, as the README runs it, under Xvfb. */
public class DesktopStartTest {

	@Test
	public void escapeEndsTheDesktopProgram() throws Exception {
		Thread program = new Thread(() -> TwistedFlowers_Desktop.main(new String[0]));
		program.start();
		// A frame id above 2 means the loop is running and the Game has shown its Main.
		SceneTest.waitFor(() -> Gdx.app != null && Gdx.graphics != null && Gdx.graphics.getFrameId() > 2);
		SceneTest.onGl(() -> {
			Main main = (Main) ((Game) Gdx.app.getApplicationListener()).getScreen();
			Input real = Gdx.input;
			// The proxy reports no touch, only this key.
			Gdx.input = SceneTest.finger(0, 0, 131);
			main.render(0.05f);
			Gdx.input = real;
			return null;
		});
		program.join(10000);
		assertFalse(program.isAlive());
	}
}
