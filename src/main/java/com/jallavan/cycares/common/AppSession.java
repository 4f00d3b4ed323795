/*
 * Holds process-wide state in static fields: the application context and default
 * SharedPreferences, which init sets once, plus a device id and version name that are cached on
 * first use. Every other method reads these fields, so init must run before any of them or they
 * fail on a null reference. The preferences keep the last seen version code, the access token (its
 * presence alone defines a logged-in session) and the logged-in user as JSON. Writes use commit,
 * so each setter blocks until the value is stored and returns whether that succeeded.
 */
package com.jallavan.cycares.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.jallavan.cycares.model.User;

public final class AppSession {

    private static SharedPreferences preferences = null;
    private static Context context = null;
    private static String deviceId = null;
    private static String versionName = null;

    /**
     * Only the first call has any effect; later calls keep the stored context and preferences. The
     * application context is stored so that an Activity passed in is not kept alive by the static
     * field.
     */
    public static void init(Context context) {
        if (AppSession.preferences == null) {
            AppSession.context = context.getApplicationContext();
            AppSession.preferences = PreferenceManager.getDefaultSharedPreferences(AppSession.context);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Compares the installed versionCode with the stored "version_code". Because the stored
     * default is 0, a first run reports a change, and a failed package lookup also returns true.
     */
    public static boolean isVersionChanged() {
        boolean versionChanged = true;
        try {
            PackageInfo pInfo = AppSession.context.getPackageManager().getPackageInfo(AppSession.context.getPackageName(), 0);
            int newVersionCode = pInfo.versionCode;
            int oldVersionCode = preferences.getInt("version_code", 0);
            versionChanged = (newVersionCode != oldVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionChanged;
    }

    /**
     * Records the current versionCode so isVersionChanged returns false until the app is updated.
     * Returns false if the package lookup or the commit fails.
     */
    public static boolean updateVersionCode() {
        boolean success = false;
        try {
            PackageInfo pInfo = AppSession.context.getPackageManager().getPackageInfo(AppSession.context.getPackageName(), 0);
            int newVersionCode = pInfo.versionCode;
            Editor editor = preferences.edit();
            editor.putInt("version_code", newVersionCode);
            success = editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return success;
    }

    /**
     * The value is cached only once it is non-null, so a null result is looked up again on the
     * next call.
     */
    public static String getDeviceId() {
        if (deviceId == null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
        return deviceId;
    }

    /**
     * If the package lookup fails, versionName stays null and the lookup is retried on the next
     * call.
     */
    public static String getVersionName() {
        if (versionName == null) {
            try {
                PackageInfo pInfo = AppSession.context.getPackageManager().getPackageInfo(AppSession.context.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return versionName;
    }

    public static String getAccessToken() {
        return preferences.getString("access_token", null);
    }

    public static boolean setAccessToken(String accessToken) {
        Editor editor = preferences.edit();
        editor.putString("access_token", accessToken);
        return editor.commit();
    }

    public static boolean isLoggedIn() {
        return preferences.getString("access_token", null) != null;
    }

    /**
     * Clears the database user data first, then removes the token and the stored user in one
     * commit. The return value reflects only that commit.
     */
    public static boolean logout() {
        DbHelper.clearUserData();
        Editor editor = preferences.edit();
        editor.remove("access_token");
        editor.remove("login_user");
        return editor.commit();
    }

    public static boolean saveLoginUser(User user) {
        Editor editor = preferences.edit();
        editor.putString("login_user", User.toJson(user));
        return editor.commit();
    }

    public static User getLoginUser() {
        return User.fromJson(preferences.getString("login_user", null));
    }
}
