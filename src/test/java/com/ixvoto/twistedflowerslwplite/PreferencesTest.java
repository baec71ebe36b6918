/*
 * Drives the real Preferences activity under Robolectric. open builds it from an intent and drains
 * the main looper, and click and change call a preference's listeners directly, so no view is laid
 * out or tapped. The billing helper posts every result to the main looper, so nothing it reports
 * reaches the activity until the looper is idled. Purchases come from IabHelper.OWNED, and the
 * full-version flag is a static field, so both outlive an activity and are reset after each test.
 */
package com.ixvoto.twistedflowerslwplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;

import com.ixvoto.twistedflowerslwplite.billing.IabHelper;

/** The settings screen, run through the real Preferences activity. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@After
	public void reset() throws Exception {
		IabHelper.OWNED.clear();
		// setBoolean(null, …) works only on a static field, and such a field keeps its value from
		// one test to the next.
		Field full = Preferences.class.getDeclaredField("fullVersion");
		full.setAccessible(true);
		full.setBoolean(null, false);
	}

	private static Preferences open(Intent intent) {
		Preferences activity = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		// Setup, inventory and purchase results are posted to this looper; without idling, the
		// billing callbacks would never run.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Preferences open() {
		return open(new Intent());
	}

	private static void click(Preferences activity, String key) {
		Preference preference = activity.findPreference(key);
		// Throws a NullPointerException if the preference has no click listener, which would show
		// that the activity did not wire that key.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the listener's verdict: true means the value is accepted and saved.
	 */
	private static boolean change(Preferences activity, String key, Object value) {
		return activity.findPreference(key).getOnPreferenceChangeListener().onPreferenceChange(activity.findPreference(key), value);
	}

	@Test
	public void settingsAreSavedToThePreferencesFile() {
		Preferences activity = open();
		assertTrue(change(activity, "effect", "2"));
		assertTrue(change(activity, "dayChange", false));

		assertEquals("Mono", activity.findPreference("effect").getSummary());
		// The same file name and keys that the scene reads through libGDX, so the types checked
		// here are the ones it gets.
		android.content.SharedPreferences saved = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		assertEquals("2", saved.getString("effect", null));
		assertFalse(saved.getBoolean("dayChange", true));
		// daySelect was never changed, yet the test expects "0" already written to the file.
		assertEquals("0", saved.getString("daySelect", null));
	}

	@Test
	public void daySelectIsEditableOnlyInTheFullVersionWhileDayChangeIsOff() {
		Preferences lite = open();
		change(lite, "dayChange", false);
		assertFalse(lite.findPreference("daySelect").isEnabled());

		// The full screen reads the saved dayChange (off).
		Preferences full = open(new Intent().putExtra("fullVersion", true));
		// The full screen starts with daySelect enabled because the saved dayChange is false.
		assertTrue(full.findPreference("daySelect").isEnabled());
		assertTrue(change(full, "daySelect", "1"));
		assertEquals("Night", full.findPreference("daySelect").getSummary());
		change(full, "dayChange", true);
		assertFalse(full.findPreference("daySelect").isEnabled());
	}

	@Test
	public void linksOpenTheirTargets() {
		Preferences activity = open();
		click(activity, "rate");
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(activity.getString(R.string.url_rate), rate.getDataString());

		click(activity, "setupWallpaper");
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
		ComponentName service = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		assertEquals(activity.getPackageName() + ".TwistedFlowers_Android", service.getClassName());

		// Relies on the support entry being the fourth preference in the group that holds "rate".
		Preference support = activity.getPreferenceScreen().findPreference("rate").getParent().getPreference(3);
		assertEquals(activity.getString(R.string.support_email), support.getIntent().getDataString());
	}

	@Test
	public void aLinkWithNothingToOpenItShowsAToast() {
		Preferences activity = open();
		// With activity checks on, an intent that nothing resolves fails to start instead of being
		// recorded.
		shadowOf(activity.getApplication()).checkActivities(true);
		click(activity, "more");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.settings_toast_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setWallpaperFallsBackToTheNookActionThenToAnErrorToast() {
		Preferences activity = open();
		shadowOf(activity.getApplication()).checkActivities(true);
		// Neither the live-wallpaper picker nor the other action resolves yet, so the click ends
		// in the error toast.
		click(activity, "setupWallpaper");
		assertEquals(activity.getString(R.string.settings_setup_error), ShadowToast.getTextOfLatestToast());

		ResolveInfo nook = new ResolveInfo();
		nook.activityInfo = new ActivityInfo();
		nook.activityInfo.packageName = "nook";
		nook.activityInfo.name = "nook.Wallpaper";
		// Registering one activity for this action is enough for the second click to start it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.bn.nook.CHANGE_WALLPAPER"), nook);
		click(activity, "setupWallpaper");
		assertEquals("com.bn.nook.CHANGE_WALLPAPER", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void unpaidUnlockKeepsTheLiteScreen() {
		Preferences activity = open();
		// OWNED is empty, so the posted purchase result is USER_CANCELED with a null Purchase, and
		// the lite screen stays.
		click(activity, "unlock");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		assertNotNull(activity.findPreference("unlock"));
	}

	@Test
	public void anOwnedPremiumFoundAtSetupRestartsAsTheFullVersion() {
		// Added before open because queryInventoryAsync copies OWNED when it is called during
		// setup.
		IabHelper.OWNED.add("premium");
		Preferences lite = open();
		assertTrue(lite.isFinishing());
		Intent restart = shadowOf(lite).getNextStartedActivity();
		assertTrue(restart.getBooleanExtra("fullVersion", false));

		// Reopened with the restart intent, the activity stays open and shows the settings without
		// "unlock".
		Preferences full = open(restart);
		assertFalse(full.isFinishing());
		assertNull(full.findPreference("unlock"));
		assertNotNull(full.findPreference("effect"));
	}

	@Test
	public void aPurchaseOfPremiumRestartsAsTheFullVersion() {
		Preferences lite = open();
		// Added after open, so the setup inventory saw nothing; the purchase flow checks OWNED
		// only when its posted result runs.
		IabHelper.OWNED.add("premium");
		click(lite, "unlock");
		assertTrue(lite.isFinishing());
		assertTrue(shadowOf(lite).getNextStartedActivity().getBooleanExtra("fullVersion", false));
	}
}
