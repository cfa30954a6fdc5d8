package com.yariksoffice.lingver;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Stand-in for the Lingver library (app locale manager): it keeps the
 * app's locale and applies it to the resources' configuration.
 */
public class Lingver {
    private static Lingver instance;

    private Locale locale;

    private Lingver(Locale locale) {
        this.locale = locale;
    }

    public static Lingver init(Application application, Locale defaultLocale) {
        instance = new Lingver(defaultLocale);
        instance.apply(application);
        return instance;
    }

    public static Lingver getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lingver should be initialized first");
        }
        return instance;
    }

    /** Takes the system's locale and applies it. */
    public void setFollowSystemLocale(Context context) {
        locale = Resources.getSystem().getConfiguration().locale;
        apply(context);
    }

    /** Sets the app's locale and applies it. */
    public void setLocale(Context context, Locale locale) {
        this.locale = locale;
        apply(context.getApplicationContext());
        apply(context);
    }

    private void apply(Context context) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
