/*
 * Settings screen built from the preferences XML, where three entries each open a radio-button
 * dialog bound to one integer in the app's default SharedPreferences, and one entry launches an
 * email chooser. Each dialog click handler reloads the shared prefs, reads the stored int, checks
 * the matching button, then lets a button tap write its fixed code, commit it and dismiss the
 * dialog. On devices below KitKat the immersive-mode checkbox is removed before any lookups. The
 * radio-button fields and mPrefs are overwritten every time a dialog opens, so they always refer
 * to the most recently opened dialog.
 */
package com.welsavan.survivaltools.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welsavan.survivaltools.R;

public class PrefsFragment extends PreferenceFragment {
	/**
	 * Assigned inside each dialog's click handler before the radio listeners can run, so those
	 * listeners write through the instance loaded when that dialog opened.
	 */
	private SharedPreferences mPrefs;
	private RadioButton rbSmall, rbNormalFont, rbBig, rbNormal, rbSattelite, rbHybrid, rbTerrain, rbCompass, rbLocation, rbFlashlight, rbStopwatch, rbManual;
	private Preference fontSizePreference, startingMapPreference, defaultFragmentPreference, feedbackPreference;
	/**
	 * Snapshot of the stored font code taken when the dialog opens; later writes go straight to
	 * prefs and do not update it.
	 */
	private int fontSizePrefInt;
	private int mapTypePrefInt;
	private int defaultFragmentInt;
	/**
	 * Keys for the three integer settings in the default SharedPreferences; each pairs with a
	 * preference-screen entry that edits it through a dialog.
	 */
	private final String fontSizePref = "fontSizePref";
	private final String mapTypePref = "mapTypePref";
	private final String defaultFragmentPref = "defaultFragmentPref";
	
	public PrefsFragment(){
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference calls below, which return entries declared in this
		// XML.
		addPreferencesFromResource(R.xml.preferences);
		
		// Immersive mode needs API 19, so older devices drop that checkbox before the screen is
		// shown.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			hidePrefsForLowerApi();
		
		fontSizePreference = getPreferenceScreen().findPreference("dialog_fontsize");
		
		fontSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Defaults to 1 when nothing is stored, so a first-time user sees the normal size
				// checked.
				fontSizePrefInt = mPrefs.getInt(fontSizePref, 1);
				
				View fontsizeDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fontsize, null);
				
				final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
						.title(R.string.font_size_title)
						.customView(fontsizeDialog, false)
						.positiveText(R.string.marker_delete_negative)
						.build();
				
				// Buttons are looked up in the dialog's custom view rather than the fragment's own
				// layout, since they live only in the inflated dialog layout.
				View dialog_view = dialog.getCustomView();
				rbNormalFont = (RadioButton) dialog_view.findViewById(R.id.rbNormal);
				rbSmall = (RadioButton) dialog_view.findViewById(R.id.rbSmall);
				rbBig = (RadioButton) dialog_view.findViewById(R.id.rbBig);
				
				// Codes map 0 small, 1 normal, 2 big; a stored value outside 0..2 leaves no button
				// checked.
				if(fontSizePrefInt == 0) {
					rbSmall.setChecked(true);
				} else if(fontSizePrefInt == 1) {
					rbNormalFont.setChecked(true);
				} else if(fontSizePrefInt == 2) {
					rbBig.setChecked(true);
				}
				
				// Each button writes its own fixed code, so the chosen code matches the mapping
				// used above for the initial check.
				rbNormalFont.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(fontSizePref, 1);
						// commit writes synchronously, so the new value is stored before the
						// dialog closes.
						editor.commit();
						dialog.dismiss();
					}
				});
				
				rbSmall.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(fontSizePref, 0);
						editor.commit();
						dialog.dismiss();
					}
				});
				
				rbBig.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(fontSizePref, 2);
						editor.commit();
						dialog.dismiss();
						
					}
				});
				
				dialog.show();
				
				// Returning true marks the click as handled.
				return true;
			}
		});
		
		startingMapPreference = getPreferenceScreen().findPreference("dialog_startingmaptype");
		
		startingMapPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Defaults to 0, so with no stored value the normal map type is preselected.
				mapTypePrefInt = mPrefs.getInt(mapTypePref, 0);
				
				View maptypeDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_maptype, null);
				
				final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
						.title(R.string.starting_type_title)
						.customView(maptypeDialog, false)
						.positiveText(R.string.marker_delete_negative)
						.build();
				
				View dialog_view = dialog.getCustomView();
				rbNormal = (RadioButton) dialog_view.findViewById(R.id.rbNormal);
				rbSattelite = (RadioButton) dialog_view.findViewById(R.id.rbSatellite);
				rbHybrid = (RadioButton) dialog_view.findViewById(R.id.rbHybird);
				rbTerrain = (RadioButton) dialog_view.findViewById(R.id.rbTerrain);
				
				// Codes map 0 normal, 1 satellite, 2 hybrid, 3 terrain, matching the values each
				// button writes below; anything else checks nothing.
				if(mapTypePrefInt == 0) {
					rbNormal.setChecked(true);
				} else if(mapTypePrefInt == 1) {
					rbSattelite.setChecked(true);
				} else if(mapTypePrefInt == 2) {
					rbHybrid.setChecked(true);
				} else if(mapTypePrefInt == 3) {
					rbTerrain.setChecked(true);
				}
				
				// Selecting a type stores it and closes the dialog at once, with no separate
				// confirm step; the positive button only dismisses.
				rbNormal.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(mapTypePref, 0);
						editor.commit();
						dialog.dismiss();
					}
				});
				
				rbSattelite.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(mapTypePref, 1);
						editor.commit();
						dialog.dismiss();
					}
				});
				
				rbHybrid.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(mapTypePref, 2);
						editor.commit();
						dialog.dismiss();
						
					}
				});
				
				rbTerrain.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(mapTypePref, 3);
						editor.commit();
						dialog.dismiss();
						
					}
				});
				
				dialog.show();
				
				return true;
			}
		});
		
		defaultFragmentPreference = getPreferenceScreen().findPreference("default_fragment_dialog");
		
		defaultFragmentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Defaults to 0, so the compass option is checked until another choice is saved.
				defaultFragmentInt = mPrefs.getInt(defaultFragmentPref, 0);
				
				View defaultFragmentDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_default_fragment, null);
				
				final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
						.title(R.string.default_fragment_title)
						.customView(defaultFragmentDialog, false)
						.positiveText(R.string.marker_delete_negative)
						.build();
				
				View dialog_view = dialog.getCustomView();
				rbCompass = (RadioButton) dialog_view.findViewById(R.id.rbCompass);
				rbLocation = (RadioButton) dialog_view.findViewById(R.id.rbLocation);
				rbFlashlight = (RadioButton) dialog_view.findViewById(R.id.rbFlashlight);
				rbStopwatch = (RadioButton) dialog_view.findViewById(R.id.rbStopwatch);
				rbManual = (RadioButton) dialog_view.findViewById(R.id.rbManual);
				
				// Codes map 0 compass, 1 location, 2 flashlight, 3 stopwatch, 4 manual; e.g. a
				// stored 3 checks the stopwatch button, and tapping manual then writes 4.
				if(defaultFragmentInt == 0) {
					rbCompass.setChecked(true);
				} else if(defaultFragmentInt == 1) {
					rbLocation.setChecked(true);
				} else if(defaultFragmentInt == 2) {
					rbFlashlight.setChecked(true);
				} else if(defaultFragmentInt == 3) {
					rbStopwatch.setChecked(true);
				} else if(defaultFragmentInt == 4) {
					rbManual.setChecked(true);
				}
				
				// Same pattern as the other dialogs: write the fixed code, commit, dismiss.
				rbCompass.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(defaultFragmentPref, 0);
						editor.commit();
						dialog.dismiss();
					}
				});
				
				rbLocation.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(defaultFragmentPref, 1);
						editor.commit();
						dialog.dismiss();
					}
				});
				
				rbFlashlight.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(defaultFragmentPref, 2);
						editor.commit();
						dialog.dismiss();
						
					}
				});
				
				rbStopwatch.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(defaultFragmentPref, 3);
						editor.commit();
						dialog.dismiss();
						
					}
				});
				
				rbManual.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(defaultFragmentPref, 4);
						editor.commit();
						dialog.dismiss();
						
					}
				});
				
				dialog.show();
				
				return true;
			}
		});
		
		feedbackPreference = getPreferenceScreen().findPreference("feedback_pref");
		
		feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// ACTION_SENDTO with a mailto URI limits the handlers offered to email apps; the
				// recipient string is passed as the scheme-specific part of that URI.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@survivaltools.example, support@survivaltools.example", null));
				// Prefills the subject so the mail app opens with it already set.
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback Survival Tools");
				// Wrapping in a chooser shows the app picker under the localized title rather than
				// launching a default handler directly.
				startActivity(Intent.createChooser(emailIntent, getString((R.string.send_mail_title))));
				return true;
			}
		});
		
	}
	
	//Hide preferences that are not compatible with lower android api levels, immersive mode requires api 19
	private void hidePrefsForLowerApi() {
	   // The checkbox is removed from its parent category, since removal has to go through the
	   // group that holds it.
	   PreferenceCategory mGuideCategory = (PreferenceCategory) getPreferenceScreen().findPreference("guide_header");
	   CheckBoxPreference mImmersiveCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("immersive_mode_checkbox");
	   mGuideCategory.removePreference(mImmersiveCheck);
	}
	
}
