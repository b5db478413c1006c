/*
 * Sets up the process as the Application subclass. Multidex is installed before anything else
 * runs. On create, it wires crash reporting, a main-thread handler for MediaUtils, the image
 * loader, Fresco, the Facebook SDK, the theme and the app language. The instance is kept in a
 * static field so getContext and setAppTheme work from anywhere, but only after the system has
 * constructed it. A static flag tracks whether the app is active and is flipped by callers through
 * activate and deactivate. The chosen locale is stored so later configuration changes reapply it.
 */
package com.selvevik.asiamessenger;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.selvevik.asiamessenger.imageloader.ImageLoaderManager;
import com.selvevik.asiamessenger.chat.MediaUtils;
import com.selvevik.asiamessenger.model.NotificationSettings;
import com.selvevik.asiamessenger.utils.AppHelper;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class ApplicationContext extends MultiDexApplication {

    public static int themeResId = R.style.BarTheme_blue;
    public static ImageLoaderManager appHelper;
    private static ApplicationContext instance;
    private static boolean active = false;
    private Locale locale = null;

    /**
     * Runs when the system creates the Application, before onCreate, so the static instance is set
     * early.
     */
    public ApplicationContext() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        //Main Handler
        MediaUtils.mainHandler = new Handler(this.getMainLooper());

        // App Helper
        appHelper = new ImageLoaderManager(getApplicationContext());

        Fresco.initialize(this);

        FacebookSdk.sdkInitialize(this);

        instance.setTheme(themeResId);

        String lang = getLang();
        setLanguage(lang);

        // The previous default handler is captured before the replacement is installed, so the new
        // handler can delegate to it. With no previous handler, the process exits with status 2.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                if (currentHandler != null) {
                    currentHandler.uncaughtException(thread, ex);
                } else {
                    System.exit(2);
                }
            }
        });
    }

    public static void setAppTheme(int i) {
        themeResId = i;
        instance.setTheme(themeResId);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a locale chosen by setLanguage is forced back in. Otherwise the new system
        // configuration is left as it is.
        if (locale != null) {
            Locale.setDefault(locale);
            Configuration config = new Configuration(newConfig);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static void activate() {
        active = true;
    }

    public static void deactivate() {
        active = false;
    }

    public void setLanguage(String language) {
        Configuration config = getBaseContext().getResources().getConfiguration();

        // An empty code, or a language already in effect, changes nothing, and any earlier stored
        // locale is kept.
        if (!"".equals(language) && !config.locale.getLanguage().equals(language)) {

            locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration conf = new Configuration(config);
            conf.locale = locale;
            getBaseContext().getResources().updateConfiguration(conf,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * The saved settings' extra is mapped: "2" gives "ar", "4" gives "ku", and null or any other
     * value gives "en". The device's default language is used only when no settings are saved.
     */
    public String getLang() {
        NotificationSettings settings = (NotificationSettings) AppHelper.getObjectPref("settings", this, NotificationSettings.class);
        String lang = Locale.getDefault().getLanguage();
        if (settings != null) {
            String s = settings.getExtra();
            if (s != null) {
                lang = s.equals("2") ? "ar" : s.equals("4") ? "ku" : "en";
            } else {
                lang = "en";
            }
        }
        return lang;
    }
}
