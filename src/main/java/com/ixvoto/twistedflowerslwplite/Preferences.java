/*
 * Settings screen for the live wallpaper. It builds either the full or the lite preference layout
 * and keeps three settings in sync between fields, widgets and the SharedPreferences file
 * "preferences". It also wires the rate, more-apps and set-wallpaper buttons, and uses IabHelper
 * to sell and detect the full version. The busy flag serialises async billing calls: a query
 * starts after setup and again on each resume. When the inventory shows the purchase, or a
 * purchase completes, the activity restarts itself with the "fullVersion" extra so the full layout
 * is built.
 */
package com.ixvoto.twistedflowerslwplite;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.ixvoto.twistedflowerslwplite.billing.IabHelper;
import com.ixvoto.twistedflowerslwplite.billing.IabHelper.IabAsyncInProgressException;
import com.ixvoto.twistedflowerslwplite.billing.IabHelper.OnIabPurchaseFinishedListener;
import com.ixvoto.twistedflowerslwplite.billing.IabHelper.QueryInventoryFinishedListener;
import com.ixvoto.twistedflowerslwplite.billing.IabResult;
import com.ixvoto.twistedflowerslwplite.billing.Inventory;
import com.ixvoto.twistedflowerslwplite.billing.Purchase;

public class Preferences extends PreferenceActivity implements OnPreferenceChangeListener{ 
    
	private final String TAG = "Twisted Flowers LWP";
	/**
	 * Gates every log() call, and is also passed to IabHelper as its debug-logging switch.
	 */
	private boolean debugMode = false;

	// full version screen
	private static boolean fullVersion = false;
	
	/**
	 * Defaults match the fallbacks used when reading storage, so a first open shows day change on,
	 * day 0 and effect 0.
	 */
	private boolean dayChangeFlag = true;
	private String daySelectValue = "0";
	private String effectValue = "0";
	private CheckBoxPreference dayChange;
	private ListPreference daySelect;
	private ListPreference effect;
	
	// In-app billing
	private static final String playKey = "YOUR_PLAY_PUBLIC_KEY";
	/**
	 * Used both when launching the purchase flow and when checking the inventory for an owned
	 * copy.
	 */
	private static final String SKU_FULL_VERSION = "premium";
	/**
	 * Sent as the developer payload with each purchase, and compared against the returned payload
	 * in verifyPayload.
	 */
	private static final String salt = "YOUR_PAYLOAD_SALT";				
	private boolean billingSupported = false;
	private IabHelper iabHelper;
	/**
	 * True while an inventory query or purchase flow is outstanding. buyItem and onResume refuse
	 * to start another while it is set. It is cleared by the listeners, by onActivityResult, or
	 * when a call throws before starting.
	 */
	private boolean busy = false;
	
	/**
	 * Request code for the purchase flow; onActivityResult hands results to iabHelper so it can
	 * match them.
	 */
	private static final int RC_REQUEST = 10002;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup completes asynchronously, so billingSupported stays false and buyItem refuses
		// until the callback below reports success.
		iabHelper = new IabHelper(getApplicationContext(), playKey);
		iabHelper.enableDebugLogging(debugMode);
		
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {  
                	// Set before querying so an onResume arriving meanwhile does not start a
                	// second query.
                	busy = true;
                	billingSupported = true;
                	try {
						iabHelper.queryInventoryAsync(gotInventoryListener);
					} catch (IabAsyncInProgressException e) {
						// The query never started, so no listener will clear the flag; clear it
						// here.
						busy = false;
						e.printStackTrace();
					}
                	
                    log("IAB started");
                } else {
                	busy = false;
                	log("Problem setting up IAB: " + result);
                }
            }
        });	
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        // Mode and file name must be set before addPreferencesFromResource, so the XML preferences
        // bind to the "preferences" file that Settings also reads.
        getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
        getPreferenceManager().setSharedPreferencesName("preferences");
        
		// fullVersion is static, so a later instance launched without the extra keeps the value an
		// earlier instance set in this process.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			fullVersion = extras.getBoolean("fullVersion");
		}		

        // Runs after the store name is configured above, which the layout and reads depend on.
        resetPreferences();
	}
	
	
	private void resetPreferences(){
		
        if(fullVersion) addPreferencesFromResource(R.xml.preferencesfull);      
        else addPreferencesFromResource(R.xml.preferences);   		

        ///// Read preferences
        dayChangeFlag = getPreferenceManager().getSharedPreferences().getBoolean("dayChange", true);
        daySelectValue = getPreferenceManager().getSharedPreferences().getString("daySelect", "0");
        effectValue = getPreferenceManager().getSharedPreferences().getString("effect", "0");
	    // Writes back the values just read, so defaults are persisted the first time the screen
	    // opens.
	    saveSettings();

	     ///// Toggle button
        dayChange = (CheckBoxPreference) findPreference("dayChange");
        dayChange.setChecked(dayChangeFlag);
        dayChange.setOnPreferenceChangeListener(this);  
        
	     ///// Day dropdown (editable only in the full version)
        daySelect = (ListPreference) findPreference("daySelect");
        // Disabled by default. In the full version it is enabled only when automatic day change is
        // off; for example, full with dayChange true leaves it disabled.
        daySelect.setEnabled(false);
        if(fullVersion) daySelect.setEnabled(!dayChangeFlag);       
        // The stored value string is parsed as an index, so entry values must be "0", "1", … in
        // list order. A non-numeric value throws NumberFormatException.
        daySelect.setValueIndex(Integer.valueOf(daySelectValue));
        // Shows the label of the selected entry as the summary.
        daySelect.setSummary(daySelect.getEntry());
        daySelect.setOnPreferenceChangeListener(this);          
        
	     ///// Effect dropdown
        effect = (ListPreference) findPreference("effect");
        effect.setValueIndex(Integer.valueOf(effectValue));
        effect.setSummary(effect.getEntry());
        effect.setOnPreferenceChangeListener(this);

	     ///// Rate app
        Preference rate = findPreference("rate");
        rate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	openUrl(R.string.url_rate);
                return true;
            }
        });
        
     ///// More apps
        Preference more = findPreference("more");
        more.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	openUrl(R.string.url_more);
                return true;
            }
        });
        
     ///// Set wallpaper
        Preference setupWallpaper = findPreference("setupWallpaper");
        setupWallpaper.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
				try {
					// Points the preview at this package's wallpaper service class, named as the
					// package name plus ".TwistedFlowers_Android".
					ComponentName compName = new ComponentName(getPackageName(), getPackageName()+".TwistedFlowers_Android");
					Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
					intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, compName);
					startActivityForResult(intent,101); 
				} 
				catch (ActivityNotFoundException e1) {
					// Fallback chain: direct preview of this wallpaper, then the generic chooser,
					// then a vendor-specific action, and finally an error toast.
					try {
						Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
						startActivityForResult(intent,101);
					} 
					catch (ActivityNotFoundException e12) {
						try {
							// Fallback for Nook devices
							Intent intent = new Intent();
							intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
							startActivity(intent);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.settings_setup_error, Toast.LENGTH_LONG).show();
						}    
					}
				}
                return true;
            }
        });  
        
	     ///// Unlock
	    if(!fullVersion){
	    	
	    	Preference unlock = findPreference("unlock");
	    	unlock.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    		public boolean onPreferenceClick(Preference preference) {
	        	
	    			buyItem(SKU_FULL_VERSION);

	    			return true;
	    		}
	    	});  	    	
	    }
	    	       
	}	
	
    /**
     * Returning true lets the framework accept the new value. Each branch also updates its field,
     * widget and storage itself. Preferences not handled here return false.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
           
    	///// Toggle button       
   		if(preference == dayChange){
	        // A CheckBoxPreference delivers its new state as a Boolean.
	        dayChangeFlag = (Boolean) newValue;
	        dayChange.setChecked(dayChangeFlag);
	        
	        daySelect.setEnabled(false);
	        if(fullVersion) daySelect.setEnabled(!dayChangeFlag);
	        
	        saveSettings();	        
	        return true;
   		}
           
    	///// Day dropdown        
   		if(preference == daySelect){
   			daySelectValue = newValue.toString();
   			// Same index rule as in resetPreferences: a value of "2" selects entry index 2.
   			daySelect.setValueIndex(Integer.valueOf(daySelectValue));
   			daySelect.setSummary(daySelect.getEntry());        
   			saveSettings();	        
   			return true;
   		}
        
    	///// Effect dropdown  
		if(preference == effect){
			effectValue = newValue.toString();
			effect.setValueIndex(Integer.valueOf(effectValue));
			effect.setSummary(effect.getEntry());        
			saveSettings();	        
			return true;
		}

		return false;
    }     
    
    
	/**
	 * All three keys are written in one editor, so stored settings change together; apply()
	 * commits asynchronously.
	 */
	private void saveSettings(){
		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
		editor.putBoolean("dayChange", dayChangeFlag);
        editor.putString("daySelect", daySelectValue);
        editor.putString("effect", effectValue);
        editor.apply();
	}
	
	/**
	 * Takes a string resource id holding a URL. Any failure, such as no app able to view it, is
	 * turned into a short toast.
	 */
	private void openUrl(int i){
    	try{
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) getText(i))));
    	} catch(Exception e){
    		Toast.makeText(this, R.string.settings_toast_unavailable, Toast.LENGTH_SHORT).show();
    	}
	}

	
	/**
	 * Checks run in order: setup succeeded, then no other billing call in flight. Only then is
	 * busy set and the flow launched.
	 */
	private void buyItem(String sku){
		
		if(!billingSupported()){
			log("Billing is not supported");
			return;
		}
		
		if(busy){
			log("Busy, can't buy item");
			return;			
		}
		
        busy = true;
        try {
			// The RC_REQUEST result comes back through onActivityResult, and the outcome is
			// delivered to purchaseFinishedListener.
			iabHelper.launchPurchaseFlow(this, sku, RC_REQUEST, purchaseFinishedListener, salt);
		} catch (IabAsyncInProgressException e) {
			busy = false;
			log("buyItem Exception: " + e);
		}
	}

	/**
	 * True only after setup has succeeded and the helper exists.
	 */
	private boolean billingSupported(){
		if(billingSupported && iabHelper != null) return true;
		else return false;
		
	}	
	
    private boolean purchaseIsNull(Purchase purchase){

    	if (purchase == null){
			log("Purchase is null");
    		return true;
    	} else return false;
    }
    

    private boolean compareSKU(Purchase purchase, String sku){
    	if (purchase.getSku().equals(sku)){
    		return true;
    	} else return false;
    }
    
    private boolean verifyPayload(Purchase purchase){
    	// The purchase is accepted only if its payload is exactly the salt string sent in buyItem.
    	if (purchase.getDeveloperPayload().equals(salt)){
    		return true;
    	} else return false;
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	try {
    		// A true return means the result belonged to the purchase flow, so busy is released.
    		// Any other result, or an exception from the helper, goes to the default handling.
    		if (iabHelper.handleActivityResult(requestCode, resultCode, data)){
    			busy = false;
    			log("onActivityResult handled by IABUtil");
    		}
    		else {
    			super.onActivityResult(requestCode, resultCode, data);
    		}
    	} catch (Exception e){
    		super.onActivityResult(requestCode, resultCode, data);
    	} 	
    }
       
    @Override
    public void onResume() {
        super.onResume();

    	// Re-queries on each resume so an owned full version is detected; skipped while another
    	// billing call is pending.
    	if(billingSupported() && !busy){
    		try {
				iabHelper.queryInventoryAsync(gotInventoryListener);
			} catch (IabAsyncInProgressException e) {
				busy = false;
				e.printStackTrace();
			}
    	}
    }     
    
    @Override
    public void onDestroy() {    
    	// Lets the helper release itself once any pending operation finishes.
    	if(billingSupported() && iabHelper != null) iabHelper.disposeWhenFinished();
    	super.onDestroy();      
    } 
    
    
    ////////////////////////////// GOOGLE IN APP BILLING /////////////////////////////
    
	private final QueryInventoryFinishedListener gotInventoryListener = new QueryInventoryFinishedListener() {
		
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			// Cleared first, so every outcome below ends the pending query.
			busy = false;
			
			if (result.isFailure()) {
				// failure
				log("InventoryFinishedListener: " + result);
			}
			else{
				// success
				if (inventory.hasPurchase(SKU_FULL_VERSION) && !fullVersion) {
					
	        		// Item was purchased
					// Restart this activity with fullVersion=true to unlock it
		    		Intent i = new Intent(getIntent());
		    		// Relaunches with a copy of the original intent plus the extra. finish()
		    		// closes this instance, and the new one reads fullVersion=true in onPostCreate
		    		// and builds the full layout.
		    		i.putExtra("fullVersion", true);
		    		finish();
		    		startActivity(i);		
		    		return;    		
	        	}	
			}
		}};
    	
	
    /// Billing purchase results
	private final OnIabPurchaseFinishedListener purchaseFinishedListener = new OnIabPurchaseFinishedListener() {
		
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			
            log("Purchase finished: " + result + ", purchase: " + purchase);
				
			// The null check comes before the result check, so the later checks always have a
			// purchase object to read.
			if(purchaseIsNull(purchase)){
				busy = false;
				log("Purchase is null");
				return;
			}
			
            if (result.isFailure()) {
            	busy = false;
                log("Purchase failure: " + result + ", purchase: " + purchase);
                return;
            }
            // A payload mismatch is treated like a failed purchase: busy is cleared and nothing
            // unlocks.
            if (!verifyPayload(purchase)) {
            	busy = false;
                log("Error purchasing. Authenticity verification failed");
                return;
            }

            log("Purchase successful");
        	// Only the full-version SKU unlocks. If the screen is already full, it simply returns.
        	if (compareSKU(purchase, SKU_FULL_VERSION)){
            	busy = false;
            	
	    		if(!fullVersion){
	               	// Restart this activity with fullVersion=true to unlock it
	            	Intent i = new Intent(getIntent());
	                i.putExtra("fullVersion", true);
	                finish();
	                startActivity(i);		

	                return;   
	    		} else return;
        	}
        	
		}};

		
	/**
	 * Writes to logcat under TAG only when debugMode is on.
	 */
	private void log(String debug){
		if(debugMode) Log.d(TAG, debug);
	}   
}
