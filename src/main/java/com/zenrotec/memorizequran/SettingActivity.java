/*
 * Shows the preference screen from R.xml.settings, and fills the storage-location list from
 * helper.getStorageDirectories on create and again on every click. Changing the location starts a
 * FileMoveTask that moves the recitation folder from the old root to the new one. On back, if the
 * chosen language differs from the current locale, the activity applies it, schedules a relaunch
 * of the app 50 ms later through AlarmManager, and ends the process.
 */
package com.zenrotec.memorizequran;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity {
	private SharedPreferences sp;	
	private boolean IsKitkat= Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT;
	Helper helper;
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper=new Helper();
		addPreferencesFromResource(R.xml.settings);

		// With false, the XML defaults are applied only if they have not been applied before, so
		// stored choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		sp=PreferenceManager.getDefaultSharedPreferences(this);
		final ListPreference lp = (ListPreference) findPreference("DefaultLocation");
		CheckBoxPreference cpbKeepScreenOn= (CheckBoxPreference) findPreference("KeepScreenOn");
		CheckBoxPreference cpbDisplayAyats= (CheckBoxPreference) findPreference("DisplayAyats");		
		ListPreference ayatFolders=(ListPreference)findPreference("ayats_path");
		ListPreference quranFont=(ListPreference)findPreference("quran_font");
		ListPreference Language=(ListPreference)findPreference("Language");
		// Each preference's default is set to its stored value, or to the given fallback when
		// nothing is stored.
		cpbDisplayAyats.setDefaultValue(sp.getBoolean("DisplayAyats",true));
		cpbKeepScreenOn.setDefaultValue(sp.getBoolean("KeepScreenOn",true));
		ayatFolders.setDefaultValue(sp.getString("ayats_path","quran-diyanet"));
		quranFont.setDefaultValue(sp.getString("quran_font","Emine.ttf"));
		Language.setDefaultValue(sp.getString("Language","default"));
		
		
		// Set Category of preferences
		PreferenceCategory catAyats = (PreferenceCategory) this.findPreference("Ayats");

		setListPreferenceData(lp);


		// The directory list is read again on every click, so the entries match the list at that
		// moment.
		lp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    
			@Override
		    public boolean onPreferenceClick(Preference preference) {
		        setListPreferenceData(lp);
		        return true;
		    }
		});
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			

			// Choosing another location moves the downloaded recitations there.
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Example: current "/sdcard" with QiraatPath "/memorize_quran/qiraat/" moves
				// "/sdcard/memorize_quran/qiraat/" to the same subpath under the new root.
				String QiraatPath = sp.getString("QiraatPath", "/memorize_quran/qiraat/");
				String current = sp.getString("DefaultLocation", Environment.getExternalStorageDirectory().getPath());
				if (!current.equals(newValue)) {
					FileMoveTask moveTask = new FileMoveTask();
					moveTask.From = current + QiraatPath;
					moveTask.To = newValue + QiraatPath;
					moveTask.StartMoving(SettingActivity.this);
				}
				// The new value is stored whatever the move's outcome.
				return true;
			}
		});
	}
	/**
	 * A null or empty list becomes a single null entry. On KitKat and later, entries and values
	 * are separate arrays that differ only at index 0: the first directory found is shown as the
	 * application-directory label and stored as getExternalFilesDir. For example, ["/a","/b"]
	 * gives entries [label, "/b"] and values [appFilesDir, "/b"].
	 */
	protected void setListPreferenceData(ListPreference lp) {
		String tmpCurrent=sp.getString("DefaultLocation",Environment.getExternalStorageDirectory().getPath());
		lp.setDefaultValue(tmpCurrent);		
		String[] allMedias=helper.getStorageDirectories();
		if( allMedias == null||allMedias.length==0)
			allMedias=new String[1];
			
		CharSequence[] values=allMedias;
		// first entry shows the application directory label but stores the app's external files path
		if(IsKitkat)
		{				
			values=allMedias.clone();
			values[0]=this.getExternalFilesDir(null).getAbsolutePath();
			allMedias[0]=getResources().getString(R.string.ApplicationDirectory);
		}
		lp.setEntries(allMedias);
		lp.setEntryValues(values); 
    }
	@Override 
	public void onBackPressed(){
		// Defaulting to the current locale's language means that a missing preference counts as no
		// change.
		String lang=sp.getString("Language",getResources().getConfiguration().locale.getLanguage());
		Configuration config = getResources().getConfiguration();
		if(!config.locale.getLanguage().equals(lang)) 
		{
			helper.SetLocale(getApplicationContext(),lang);
			setTitle(R.string.app_name);
		    Context context = getBaseContext();
		    PackageManager packageManager = context.getPackageManager();
		    Intent mainIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
		    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    // FLAG_ONE_SHOT|FLAG_IMMUTABLE applies up to API 30; above that, the flags are
		    // replaced by FLAG_MUTABLE alone.
		    int flags=PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE;
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.R)
				flags=PendingIntent.FLAG_MUTABLE;
		    PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456, mainIntent, flags);
		    // restart the app shortly after exiting so the new language is applied
		    AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		    // The RTC alarm fires 50 ms after the process is ended by System.exit; the return
		    // keeps super.onBackPressed from running.
		    mgr.set(AlarmManager.RTC, System.currentTimeMillis()+50, mPendingIntent);			   
		   	System.exit(0);
		   	return;
		}
		// The language is unchanged, so back works normally.
		super.onBackPressed();
	}
}
