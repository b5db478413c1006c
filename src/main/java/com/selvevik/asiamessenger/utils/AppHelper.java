package com.selvevik.asiamessenger.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.MediaFolderNames;
import com.selvevik.asiamessenger.model.NotificationSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: encrypted preferences, string helpers, dates, device
 * info, the launcher shortcut and the media folders.
 * <p>
 * Preferences live in the private file "GC_PREF" under plain key names; every value is stored as
 * AesCrypto.encrypt(getEncryptionKey(), value) (objects as their Gson JSON), which is how
 * Package/LikeRequest.loadFromPreferences read them back. Writes commit synchronously.
 */
public class AppHelper {

    public static final String PREF_FILE = "GC_PREF";

    /** The app's own key for stored values and the registration request; the backend knows it too. */
    private static final String ENCRYPTION_KEY = "AsiaMessenger-app-key-v1";

    private static final String KEY_SHORTCUT = "shortcut";
    private static final String KEY_APP_LINK = "app_link";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static String getEncryptionKey() {
        return ENCRYPTION_KEY;
    }

    /**
     * Returns the stored value, or "" when the key is absent or cannot be read; never null.
     */
    public static String getEncryptedPref(Context context, String key) {
        String stored = prefs(context).getString(key, null);
        if (stored == null || stored.length() == 0) {
            return "";
        }
        try {
            return AesCrypto.decrypt(getEncryptionKey(), stored);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores value under key (value first, key second); a null value removes the key.
     */
    public static void putEncryptedPref(Context context, String value, String key) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            try {
                editor.putString(key, AesCrypto.encrypt(getEncryptionKey(), value));
            } catch (Exception e) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /**
     * Returns the object stored under key as an instance of cls, or null when absent or unreadable.
     */
    public static Object getObjectPref(String key, Context context, Class<?> cls) {
        String stored = prefs(context).getString(key, null);
        if (stored == null || stored.length() == 0) {
            return null;
        }
        try {
            return new Gson().fromJson(AesCrypto.decrypt(getEncryptionKey(), stored), cls);
        } catch (Exception e) {
            return null;
        }
    }

    public static void putObjectPref(Object value, String key, Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        try {
            editor.putString(key, AesCrypto.encrypt(getEncryptionKey(), new Gson().toJson(value)));
        } catch (Exception e) {
            editor.remove(key);
        }
        editor.commit();
    }

    public static int getIntPref(Context context, String key) {
        try {
            return Integer.parseInt(getEncryptedPref(context, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void clearPrefs(Context context) {
        prefs(context).edit().clear().commit();
    }

    /**
     * Stores the download link of the app that the server announces.
     */
    public static void setAppLink(Context context, String link) {
        putEncryptedPref(context, link, KEY_APP_LINK);
    }

    /**
     * Stores value under key, as putEncryptedPref; used to keep the shortcut flag across clearPrefs.
     */
    public static void setAppLink(Context context, String value, String key) {
        putEncryptedPref(context, value, key);
    }

    /**
     * Removes one pair of surrounding double quotes, as a JSON string reply carries them.
     */
    public static String stripQuotes(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * HTML-escapes text that is stored and later shown as HTML; null stays null.
     */
    public static String escapeSpecialChars(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static String unescapeSpecialChars(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&#39;", "'").replace("&quot;", "\"").replace("&gt;", ">")
                .replace("&lt;", "<").replace("&amp;", "&");
    }

    /** As escapeSpecialChars, with "" for null. */
    public static String escapeSpecialCharsSafe(String s) {
        return s == null ? "" : escapeSpecialChars(s);
    }

    /** As unescapeSpecialChars, with "" for null. */
    public static String unescapeSpecialCharsSafe(String s) {
        return s == null ? "" : unescapeSpecialChars(s);
    }

    /**
     * Formats a time as "dd MM yyyy%%HH:mm". The part before "%%" holds only digits and spaces
     * (ChatBaseAdapter turns it into the header id), with the month as the zero-based index into
     * DateFormatSymbols.getMonths() between spaces (ChatBaseAdapter shows its name in the header);
     * the part after "%%" is the time the chat rows show.
     */
    public static String formatDateTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return String.format(Locale.US, "%02d %02d %04d%%%%%02d:%02d",
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    /**
     * Today's date as "yyyy-MM-dd" (used to run the discover sync once a day).
     */
    public static String getCurrentDate(Context context) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static boolean isValidJson(String s) {
        if (s == null) {
            return false;
        }
        try {
            new JSONObject(s);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(s);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The SIM's subscriber id, or "" when there is no SIM or no permission. */
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The device id, or the Android id when the device id cannot be read. */
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = telephony(context);
            imei = tm == null ? null : tm.getDeviceId();
        } catch (RuntimeException e) {
            imei = null;
        }
        if (imei == null || imei.length() == 0) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei == null ? "" : imei;
    }

    private static String simOperator(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            String operator = tm == null ? null : tm.getSimOperator();
            return operator == null ? "" : operator;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Mobile country code of the SIM, or "" without one. */
    public static String getSimMcc(Context context) {
        String operator = simOperator(context);
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    /** Mobile network code of the SIM, or "" without one. */
    public static String getSimMnc(Context context) {
        String operator = simOperator(context);
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The app's language id as the settings hold it ("1" English, "2" Arabic, "4" Kurdish),
     * falling back to the device language.
     */
    public static String getLanguageCode() {
        Context context = ApplicationContext.getContext();
        if (context != null) {
            NotificationSettings settings = (NotificationSettings) getObjectPref("settings", context, NotificationSettings.class);
            if (settings != null && settings.getExtra() != null && settings.getExtra().length() > 0) {
                return settings.getExtra();
            }
        }
        String language = Locale.getDefault().getLanguage();
        if ("ar".equals(language)) {
            return "2";
        } else if ("ku".equals(language)) {
            return "4";
        }
        return "1";
    }

    /**
     * Makes the app's media folders under external storage (images, video, audio, recorder,
     * profile, cache, winks).
     */
    public static void createAppDirectories() {
        File root = new File(Environment.getExternalStorageDirectory(), MediaFolderNames.appName);
        String[] folders = {MediaFolderNames.imagesFolder, MediaFolderNames.videoFolder,
                MediaFolderNames.audioFolder, MediaFolderNames.recorderFolder,
                MediaFolderNames.profileFolder, MediaFolderNames.cacheFolder,
                MediaFolderNames.winksFolder};
        for (String folder : folders) {
            File dir = new File(root, folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Asks the launcher once for a home-screen shortcut to Launcher; the "shortcut" pref
     * remembers that it was done.
     */
    public static void createShortcut(Context context) {
        if ("installed".equals(getEncryptedPref(context, KEY_SHORTCUT))) {
            return;
        }
        try {
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                Intent launch = new Intent(context, Launcher.class);
                launch.setAction(Intent.ACTION_MAIN);
                int icon = context.getApplicationInfo().icon;
                if (icon == 0) {
                    icon = android.R.drawable.sym_def_app_icon;
                }
                ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "launcher")
                        .setShortLabel(context.getString(R.string.app_name))
                        .setIcon(IconCompat.createWithResource(context, icon))
                        .setIntent(launch)
                        .build();
                ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
            }
        } catch (RuntimeException e) {
            Logger.logErrorIfDebug("createShortcut: " + e);
        }
        putEncryptedPref(context, "installed", KEY_SHORTCUT);
    }
}
