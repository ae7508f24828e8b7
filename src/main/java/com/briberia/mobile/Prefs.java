/*
 * Wraps one private SharedPreferences file in which every setting is stored as a string under the
 * key constants. getSetting and saveSetting are the general accessors; the other methods build on
 * them or on the same preferences. A device identifier is generated on first use and then kept. A
 * locale string is built from the default Locale, and log lines are passed to ExternalLogWriter.
 */
package com.briberia.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class Prefs {
    public static final String BASE_URL = "https://www.cardgames.example/mobile/tablic40/";
    public static final String PREFS_NAME = "tablic_masters";
    public static final String FCM_TOKEN = "androidGCMToken";
    public static final String UNIQUE_KEY_ID = "UNIQUE_KEY_ID";
    public static final String GOOGLE_ID_TOKEN = "googleIdToken";
    public static final String LOGIN_TOKEN = "loginToken";
    public static final String LOGIN_TYPE = "loginType";
    public static final String APP_VERSION_CODE = "appVersionCode";
    public static final String INSTALL_REFERRER_URL = "installReferrerUrl";
    public static final String INSTALL_REFERRER_CLICK_TIME = "installReferrerClickTime";
    public static final String INSTALL_REFERRER_INSTALL_TIME = "installReferrerInstallTime";
    public static final String EXTERNAL_LOG_KEY = "externalLog";

    private final SharedPreferences prefs;
    private final Context context;

    public Prefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void updateFcmToken(String token) {
        // Writes only when the token changes; Objects.equals also treats two nulls as equal.
        if (!Objects.equals(getSetting(FCM_TOKEN, null), token)) {
            saveSetting(FCM_TOKEN, token);
        }
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        try {
            // The language is lower-cased and the country upper-cased: "en" and "us" give "en_US".
            // An empty country leaves a trailing underscore, as in "en_".
            return locale.getLanguage().toLowerCase() + "_" + locale.getCountry().toUpperCase();
        } catch (Exception e) {
            Logger.debug("Error getting locale", e);
            return null;
        }
    }

    public String getUniqueId() {
        // A missing or empty stored value makes a new one, which is saved so later calls return
        // the same identifier.
        String value = prefs.getString(UNIQUE_KEY_ID, null);
        if (TextUtils.isEmpty(value)) {
            value = generateUniqueId();
            saveSetting(UNIQUE_KEY_ID, value);
        }
        return value;
    }

    public boolean hasLoginToken() {
        String loginToken = prefs.getString(LOGIN_TOKEN, null);
        // Returns false both for a missing token and for an empty one.
        return !TextUtils.isEmpty(loginToken);
    }

    public void clearLoginToken() {
        prefs.edit().remove(LOGIN_TOKEN).apply();
    }

    public void addLog(int level, String message) {
        ExternalLogWriter.getInstance(context).log(level, message);
    }

    public String getSetting(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void saveSetting(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private String generateUniqueId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serialId = Build.SERIAL;
        StringBuilder result = new StringBuilder();
        // Falls back to a random UUID when ANDROID_ID is empty or equals, ignoring case, the
        // setting's own key name.
        if (TextUtils.isEmpty(androidId) || Settings.Secure.ANDROID_ID.equalsIgnoreCase(androidId)) {
            result.append(UUID.randomUUID().toString());
        } else {
            result.append(androidId);
        }
        if (!TextUtils.isEmpty(serialId)) {
            result.append("_").append(serialId);
        }
        String value = result.toString();
        if (TextUtils.isEmpty(value)) {
            value = UUID.randomUUID().toString();
        }
        // Every non-word character becomes an underscore. Android ID "a1b2" with serial "X-9"
        // gives "a1b2_X-9", then "a1b2_X_9"; UUID hyphens are replaced the same way.
        value = value.replaceAll("\\W", "_");
        Logger.debug("generated username " + value);
        return value;
    }
}
