/*
 * Preference screen for three settings: an again_time choice and the save_his and use_again
 * checkboxes. onResume loads the current values from the shared AlertSettings object into the
 * widgets and registers this class as their change listener. onPreferenceChange writes each
 * accepted change to the default SharedPreferences. onPause reloads AlertSettings from those
 * preferences so that object reflects the edits.
 */
package com.obmedor.anclock;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

public class GetSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

	/**
	 * Labels for the again_time entries, loaded on the first resume and reused by
	 * onPreferenceChange to build summaries.
	 */
	private String[] timeArray = null;
	private ListPreference againDlg;
	private AlertSettings anSettings = null;
	
	public GetSettings() {
		super();
		// Shared AlertSettings object whose fields seed the widgets in onResume and which onPause
		// refreshes.
		anSettings = AlertSettings.getInstance(null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        ListView lv = this.getListView();
        lv.setBackgroundColor(Color.argb(0xff, 0x12, 0x11, 0x20));
        // A transparent cache color hint keeps the list from drawing a default fill over the
        // custom background while scrolling.
        lv.setCacheColorHint(Color.argb(0, 0, 0, 0));
        
        againDlg = (ListPreference)findPreference("again_time");
        againDlg.setOnPreferenceChangeListener(this);
        
        if(timeArray == null) {
    		timeArray = getResources().getStringArray(R.array.again);
    	}
    	// againTime is used directly as an array index, so it must lie within timeArray; for
    	// example, 2 puts the third label into the summary.
    	againDlg.setSummary(getString(R.string.pref_again_summary ,timeArray[anSettings.againTime]));
    	againDlg.setEntries(R.array.again);
    	
    	// Entry values are the index strings "0" to "6" and pair with the labels by position, so a
    	// stored value maps back to its label.
    	CharSequence[] cs = new CharSequence[7];
    	cs[0] = "0";
    	cs[1] = "1";
    	cs[2] = "2";
    	cs[3] = "3";
    	cs[4] = "4";
    	cs[5] = "5";
    	cs[6] = "6";
    	againDlg.setEntryValues(cs);
    	againDlg.setValueIndex(anSettings.againTime);
        
        CheckBoxPreference cbp = (CheckBoxPreference)findPreference("save_his");
        cbp.setChecked(anSettings.autoSaveHis);
        cbp.setOnPreferenceChangeListener(this);
        
        CheckBoxPreference cbpUseAgain = (CheckBoxPreference)findPreference("use_again");
        cbpUseAgain.setChecked(anSettings.bUseAgain);
        cbpUseAgain.setOnPreferenceChangeListener(this);
        
        
        lv.setSelector(R.drawable.list_selector);
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals("save_his")) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GetSettings.this).edit();		 
			editor.putBoolean("save_his", (Boolean)newValue);		 
			editor.commit();
			
		}
		else if(key.equals("again_time")) {
		 	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GetSettings.this).edit();		 
			editor.putString("again_time", (String)newValue);
			// newValue is one of the "0" to "6" strings, so parsing it gives the label index;
			// choosing "3" shows timeArray[3].
			againDlg.setSummary(getString(R.string.pref_again_summary ,timeArray[Integer.valueOf((String)newValue)]));
			editor.commit();
		} 
		else if(key.equals("use_again")) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GetSettings.this).edit();		 
			editor.putBoolean("use_again", (Boolean)newValue);		 
			editor.commit();
		}
		else {
			// Returning false for any other key tells the preference framework to reject the
			// change.
			return false;
		}
		 
		return true;
	 }
	
	@Override
	protected void onPause() {
		// This runs before super.onPause so AlertSettings picks up every change committed while
		// this screen was open.
		anSettings.readByShareReference(PreferenceManager.getDefaultSharedPreferences(GetSettings.this));
		super.onPause();
	}
}
