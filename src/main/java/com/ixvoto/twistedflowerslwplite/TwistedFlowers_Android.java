package com.ixvoto.twistedflowerslwplite;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;

/**
 * The live-wallpaper service: runs the Game and hands it the launcher's x pixel offset.
 */
public class TwistedFlowers_Android extends AndroidLiveWallpaperService {

	@Override
	public void onCreateApplication() {
		super.onCreateApplication();
		initialize(new WallpaperListener(), new AndroidApplicationConfiguration());
	}

	/**
	 * libGDX reports the home-screen scroll to a listener that implements AndroidWallpaperListener;
	 * Main reads it back through Resolver.
	 */
	static class WallpaperListener extends TwistedFlowers implements AndroidWallpaperListener, Resolver {

		private float xPixelOffset;

		WallpaperListener() {
			super(null);
			resolver = this;
		}

		@Override
		public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			this.xPixelOffset = xPixelOffset;
		}

		@Override
		public void previewStateChange(boolean isPreview) {
		}

		@Override
		public void iconDropped(int x, int y) {
		}

		@Override
		public float getxPixelOffset() {
			return xPixelOffset;
		}
	}
}
