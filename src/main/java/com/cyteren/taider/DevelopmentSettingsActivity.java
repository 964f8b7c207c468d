/*
 * Shows the developer options screen and keeps its values in the private shared-preferences file
 * "g_options". onCreate binds each preference from the XML and enables the two fake-location
 * commands from the current state in Assets. While the activity is resumed, a change listener
 * keeps the server-address summary current. onPause removes the listener and asks Map to rebuild
 * its options menu. Both fake-location commands share one click listener that runs the Map action
 * and shows whether it worked in the summary.
 */
package com.cyteren.taider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.cyteren.taider.map.Map;

public class DevelopmentSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
			
	// definitions taken from devsettings.xml
	
	CheckBoxPreference		ds_display_menu_button;
	CheckBoxPreference		ds_display_hints;
	CheckBoxPreference		ds_display_grid;
	CheckBoxPreference		ds_use_dev_server;
	EditTextPreference		ds_dev_server_address;
	CheckBoxPreference		ds_load_maps_from_sd;
	CheckBoxPreference		ds_change_loc_on_every_fix;
	CheckBoxPreference		ds_set_loc_on_click;
	Preference 				ds_set_fake_loc;
	Preference 				ds_clear_fake_loc;
	
	
	// other stuff
	
	SharedPreferences	spref;
	private PreferenceManager	pmgr;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // initialize preference manager
        pmgr = getPreferenceManager();
        // The file name and mode must be set before addPreferencesFromResource, so the XML entries
        // read and write "g_options" rather than the default preferences file.
        pmgr.setSharedPreferencesName("g_options");	
        pmgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
        
        // add resources from "devsettings.xml" 
        addPreferencesFromResource(R.xml.devsettings);
        // Taken from the built screen so it refers to the same "g_options" file used by the
        // preferences and by the listener.
        spref = getPreferenceScreen().getSharedPreferences();
        
        // as some preferences need special treatment (example: summary)
        // we get references to all preferences from preference screen (given ids from devsettings.xml)
        ds_display_menu_button = (CheckBoxPreference) findPreference("ds_display_menu_button");
		ds_display_hints = (CheckBoxPreference) findPreference("ds_display_hints");
		ds_display_grid = (CheckBoxPreference) findPreference("ds_display_grid");
		ds_use_dev_server = (CheckBoxPreference) findPreference("ds_use_dev_server");
		ds_dev_server_address = (EditTextPreference) findPreference("ds_dev_server_address");
		// A URI keyboard is shown, and the hint string appears while the field is empty.
		ds_dev_server_address.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		ds_dev_server_address.getEditText().setHint( getString(R.string.ds_hint_dev_server_address) );
		ds_load_maps_from_sd = (CheckBoxPreference) findPreference("ds_load_maps_from_sd");
		ds_change_loc_on_every_fix = (CheckBoxPreference) findPreference("ds_change_loc_on_every_fix");
		ds_set_loc_on_click = (CheckBoxPreference) findPreference("ds_set_loc_on_click");
		ds_set_fake_loc = findPreference("ds_set_fake_loc");
		ds_clear_fake_loc = findPreference("ds_clear_fake_loc");
		
		// One shared listener serves both commands and tells them apart by identity.
		ds_set_fake_loc.setOnPreferenceClickListener(cmdlistener);
		ds_clear_fake_loc.setOnPreferenceClickListener(cmdlistener);
		
		// here we can manipulate some properties like enabling/disabling
		ds_set_fake_loc.setEnabled(Assets.isCurrentLocationSet());
		ds_clear_fake_loc.setEnabled(Assets.isFakeLocationSet());							
    }
    

	@Override
	protected void onResume() {
		super.onResume();
		// The summary is refreshed before the listener is registered because edits made while
		// paused were not observed.
		setPreferencesSummary();
		spref.registerOnSharedPreferenceChangeListener(this);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// unregister changelistener
		spref.unregisterOnSharedPreferenceChangeListener(this);
		// request a refresh of the options menu
		Map.requestPrepareOptionsMenu();		
	}
	
	
	/**
	 * Only the server address needs a derived summary; any other key is ignored here.
	 */
	public void onSharedPreferenceChanged(SharedPreferences spref, String key) {
		if ( key.equals("ds_dev_server_address") ) {
			setEditTextPreferenceSummary(ds_dev_server_address, key, "", R.string.ds_summ_dev_server_address, R.string.ds_hint_dev_server_address);
		}
	}
	
	
	private void setPreferencesSummary() {
		
		setEditTextPreferenceSummary(ds_dev_server_address, "ds_dev_server_address", "", R.string.ds_summ_dev_server_address, R.string.ds_hint_dev_server_address);
		
	}
	
	/**
	 * An empty stored value shows the hint text instead. Otherwise the value is formatted into the
	 * summary string only if that string has a "%1$" placeholder; without one, the raw value is
	 * used. For example, the value "devhost" with the format "Server %1$s" gives "Server devhost".
	 */
	private void setEditTextPreferenceSummary(EditTextPreference preference, String key, String defaultvalue, int summaryId, int hintId) {
		String summary = spref.getString(key, defaultvalue);
		if ( summary.equals("") ) {
			summary = getString(hintId);
		}
		else {
			String formatstring = getString(summaryId);
			if ( formatstring.indexOf("%1$") >= 0 )
				summary = String.format(formatstring, summary);
		}
		preference.setSummary( summary );
	}
	
	/**
	 * Returns true for the two known commands, which marks the click as handled, and false for any
	 * other preference.
	 */
	Preference.OnPreferenceClickListener cmdlistener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if ( preference == ds_set_fake_loc ) {
				// The summary is replaced with the success or error text, depending on what
				// Map.setFakeLocation returns.
				ds_set_fake_loc.setSummary(Map.setFakeLocation() ? R.string.ds_cmd_ok_set_fake_loc : R.string.ds_cmd_err_set_fake_loc);
				return true;
			}
			if ( preference == ds_clear_fake_loc ) {
				ds_clear_fake_loc.setSummary(Map.clearFakeLocation() ? R.string.ds_cmd_ok_clear_fake_loc : R.string.ds_cmd_err_clear_fake_loc);
				return true;
			}
			return false;
		}
	};
	

}
