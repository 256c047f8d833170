/*
 * Presents the settings screen loaded from the settings XML. It vetoes any change to the control
 * panel option unless premium features are available, and shows an explanatory dialog instead. The
 * static getters and setters read and write the app's default SharedPreferences, with overloads
 * keyed either by a string resource id resolved through the Context or by a literal string such as
 * a C.PrefKey constant. Each helper re-fetches the preferences into static fields shared across
 * all calls, and every write commits synchronously. The list helpers translate between a stored
 * string and its index in a string-array resource.
 */
package com.ixrino.mail.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixrino.mail.reader.C;
import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.util.ReaderUtils;

@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity {
	
	public static final String FIRST_START_OVER = "KEY_FIRST_START";
	public static final boolean FIRST_START_OVER_DEFAULT = true;
	public static final String SHAKE_AMPLITUDE = "SHAKE_AMPLITUDE";
	public static final int SHAKE_AMPLITUDE_DEFAULT = 22;
	/**
	 * Both fields are static and overwritten by every helper call, so their values only mean
	 * something within the call that set them, and concurrent callers share them.
	 */
	private static SharedPreferences sharedPref;
	private static SharedPreferences.Editor sharedPrefEditor;
	public static final int REQ_CODE_FILTER = 711738;
	
	private Preference showControlPanelPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// The settings XML must define a CheckBoxPreference under this key. A missing or
		// differently typed entry makes onCreate fail at the cast or at the listener call.
		showControlPanelPreference = (CheckBoxPreference) findPreference(C.PrefKey.SHOW_CONTROL_PANEL);
        showControlPanelPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// detailMsg stays null, so the dialog shows only the generic paid-feature message.
				String detailMsg = null;
				boolean changeValue = false;
				if (ReaderUtils.premiumFeaturesAvailable(getBaseContext())) {
					changeValue = true;
				} else {		
					showPayedFeatureAlert(R.string.dialog_title_control_panel, detailMsg);
				}
				// Returning false rejects the change, so the checkbox keeps its old state and
				// nothing is saved.
				return changeValue;
			}
		});
	}
	
	/**
	 * Returns the activity itself, which serves as the Context for the view built inside the
	 * dialog.
	 */
	private Context getContext() {
		return this;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * When detail is non-empty it goes above the standard message with a blank line between. For
	 * example, "Extra" becomes "Extra\n\n" followed by the paid-feature text. A null or empty
	 * detail leaves the message unchanged. The OK button has no listener and only dismisses the
	 * dialog.
	 */
	private void showPayedFeatureAlert(int titleId, String detail) {
		String infoMsg = getString(R.string.dialog_msg_feature_is_payed);
		ImageView premiumTick = new ImageView(getContext());
		premiumTick.setImageResource(R.drawable.premium_tick);
		
		AlertDialog.Builder bld = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		if (!TextUtils.isEmpty(detail)) {
			infoMsg = new StringBuilder(detail).append("\n\n").append(infoMsg).toString();
		}
			
		bld.setMessage(infoMsg);
		bld.setTitle(getString(titleId));
		bld.setNeutralButton(getString(R.string.button_ok), null);
		bld.setView(premiumTick);

		bld.create().show();
	}

	
	/**
	 * Both the key and the default are resolved from string resources before the lookup.
	 */
	public static String getStringPref(int keyId, int defaultValueId, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getString(ctx.getString(keyId), ctx.getString(defaultValueId));
	}
	
	public static String getStringPref(String keyString, int defaultValueId, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getString(keyString, ctx.getString(defaultValueId));
	}
	
	public static String getStringPref(String keyString, String defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getString(keyString, defaultValue);
	}
	
	public static String getStringPref(int keyId, String defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getString(ctx.getString(keyId), defaultValue);
	}
	
	/**
	 * Like the other getters, this throws ClassCastException if the key was stored with a
	 * different type. Each key must therefore be read and written with the same type throughout.
	 */
	public static float getFloatPref(int keyId, float defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getFloat(ctx.getString(keyId), defaultValue);
	}
	
	public static float getFloatPref(String keyString, float defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getFloat(keyString, defaultValue);
	}
	
	/**
	 * The default comes from a boolean resource, read through Resources.getBoolean.
	 */
	public static boolean getBooleanPref(int keyId, int defaultValueId, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getBoolean(ctx.getString(keyId), ctx.getResources().getBoolean(defaultValueId));
	}
	
	public static boolean getBooleanPref(String key, boolean defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getBoolean(key, defaultValue);
	}
	
	public static boolean getBooleanPref(int keyId, boolean defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getBoolean(ctx.getString(keyId), defaultValue);
	}
	
	
	
	public static long getLongPref(int keyId, long defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getLong(ctx.getString(keyId), defaultValue);
	}
	
	public static long getLongPref(String key, long defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getLong(key, defaultValue);
	}
	
	public static int getIntPref(int keyId, int defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getInt(ctx.getString(keyId), defaultValue);
	}
	
	public static int getIntPref(String key, int defaultValue, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sharedPref.getInt(key, defaultValue);
	}
	
	public static void setIntPref(int keyId, int value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putInt(ctx.getString(keyId), value);
		// commit writes synchronously before returning, and its success flag is ignored. Every
		// setter follows this pattern.
		sharedPrefEditor.commit();
	}
	
	public static void setIntPref(String keyId, int value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putInt(keyId, value);
		sharedPrefEditor.commit();
	}
	
	public static void setFloatPref(int keyId, float value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putFloat(ctx.getString(keyId), value);
		sharedPrefEditor.commit();
	}
	
	public static void setFloatPref(String keyId, float value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putFloat(keyId, value);
		sharedPrefEditor.commit();
	}
	
	public static void setBooleanPref(int keyId, boolean value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putBoolean(ctx.getString(keyId), value);
		sharedPrefEditor.commit();
	}
	
	public static void setBooleanPref(String key, boolean value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putBoolean(key, value);
		sharedPrefEditor.commit();
	}
	
	public static void setStringPref(int keyId, String value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putString(ctx.getString(keyId), value);
		sharedPrefEditor.commit();
	}
	
	public static void setStringPref(String strKey, String value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putString(strKey, value);
		sharedPrefEditor.commit();
	}
	
	public static void setLongPref(int keyId, long value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putLong(ctx.getString(keyId), value);
		sharedPrefEditor.commit();
	}
	
	public static void setLongPref(String key, long value, Context ctx) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putLong(key, value);
		sharedPrefEditor.commit();
	}
	
	/**
	 * Finds the first entry in the string-array resource that equals the stored value. For
	 * example, entries {"a","b"} with "b" stored give 1. Returns -1 when nothing is stored, since
	 * null matches no entry, or when the stored value is not in the array.
	 */
	public static int getCurrentListPreferenceIdx(int prefArrayId, int prefKeyId, Context ctx) {
		int valueOrder = -1;
		String[] listValues = ctx.getResources().getStringArray(prefArrayId);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		String currentValue = sharedPref.getString(ctx.getString(prefKeyId), null);
		for (int i = 0; i < listValues.length; i++) {
			if (listValues[i].equals(currentValue)) {
				valueOrder = i;
				break;
			}
		}
		return valueOrder;
	}
	
	/**
	 * The inverse of getCurrentListPreferenceIdx: returns the entry at valueOrder. A negative or
	 * too-large index gives null because the loop never matches, so -1 gives null.
	 */
	public static String getListPreferenceValue(int prefArrayId, int valueOrder, Context ctx) {
		String valueSelected = null;
		String[] listValues = ctx.getResources().getStringArray(prefArrayId);
		for (int i = 0; i < listValues.length; i++) {
			if (i == valueOrder) {
				valueSelected = listValues[i];
				break;
			}
		}
		return valueSelected;
	}
	
	/**
	 * Builds the store details page address by appending this app's package name as the id query
	 * value. AboutActivity puts it into its share text.
	 */
	public static String getMarketWebLinkString(Context ctx) {
		String packageName = ctx.getPackageName();
		return "http://play.google.com/store/apps/details?id="+packageName;
	}
}
