/*
 * Static wrapper around one private SharedPreferences file named A-Call. init must be called with
 * a Context before use. Until then reads return their default and writes return false, and the
 * missing setup is logged rather than thrown.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import error.PreferencesNotInitializedException;

public class PrefsUtil {
	private static SharedPreferences prefs;

    public static void ensureInitialized() {

        // Only logs; the callers' own catch blocks absorb the null prefs that follows.
        if(prefs == null){
            Throwable ex = new PreferencesNotInitializedException();
            Logger.logErrorWithThrowable(ex.getMessage(), ex);
        }
    }
	
	private static SharedPreferences.Editor getEditor() {
		ensureInitialized();
		try {
			return prefs.edit();
		} catch (Exception ex) {
			Logger.logError(ex.toString());
			return null;
		}
	}
	
	/**
	 * Before init or on error, the exception is caught and defValue is returned.
	 */
	public static boolean getBoolean(String key, boolean defValue) {
		ensureInitialized();
		try {
			return prefs.getBoolean(key, defValue);
		} catch (Exception e) {
			Logger.logError(e.toString());
			return defValue;
		}
	}
	
	/**
	 * Before init or on error, defValue is returned.
	 */
	public static String getString(String key, String defValue) {
		ensureInitialized();
		try {
			return prefs.getString(key, defValue);
		} catch (Exception ex) {
			Logger.logError(ex.toString());
			return defValue;
		}
	}
	
	public static void init(Context context) {
		// Repeated calls are ignored, so the first Context passed decides the preferences.
		if(prefs == null) {
			prefs = context.getSharedPreferences("A-Call", Context.MODE_PRIVATE);
			Logger.logInfo("SharedPreferencesUtil Initialized!!!! pref = " + prefs);
		}
	}

	public static boolean putBoolean(String key, boolean value) {
		ensureInitialized();
		try {
			SharedPreferences.Editor editor = getEditor();
			if (editor != null) {
				editor.putBoolean(key, value);
				// commit writes synchronously; true is returned once it has run, regardless of the
				// boolean commit reports.
				editor.commit();
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			Logger.logError(ex.toString());
			return false;
		}
	}

	public static boolean putString(String key, String value) {
		ensureInitialized();
		try {
			SharedPreferences.Editor editor = getEditor();
			if (editor != null) {
				editor.putString(key, value);
				editor.commit();
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			Logger.logError(ex.toString());
			return false;
		}
	}
}
