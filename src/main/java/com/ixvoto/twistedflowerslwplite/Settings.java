/*
 * Holds the three wallpaper settings, read through libGDX preferences from the same store name the
 * settings screen writes to. Construction loads them immediately.
 */
package com.ixvoto.twistedflowerslwplite;

import com.badlogic.gdx.Gdx;

public class Settings {
	
	public boolean dayChange = true;
	public String daySelect = "0";
	public String effect = "0";

	public com.badlogic.gdx.Preferences preferences = Gdx.app.getPreferences("preferences");
	
	public Settings(){
		load();
	}
	

	public void load() {

        // On first run the key is absent, so the defaults are saved before being read back.
        if(!preferences.contains("dayChange")) save();
        
		dayChange = preferences.getBoolean("dayChange", true);
		daySelect = preferences.getString("daySelect", "0");
		effect = preferences.getString("effect", "0");
	}

	public void save() {
		
        preferences.putBoolean("dayChange", dayChange);
        preferences.putString("daySelect", daySelect);
        preferences.putString("effect", effect);
        preferences.flush();	
	}

}
