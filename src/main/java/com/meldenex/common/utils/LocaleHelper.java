/*
 * Switches the app language. It builds a Locale from the language code, makes it the process
 * default and writes it into the Resources configuration, using setLocale on API 17+ and the
 * locale field before that. It then applies that configuration with updateConfiguration, so later
 * resource lookups use the new language.
 */
package com.meldenex.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleHelper {

    public static void setLocale(final Context context, final String languageCode) {
        final Resources resources = context.getResources();
        final android.content.res.Configuration config = resources.getConfiguration();

        Locale newLocale = new Locale(languageCode);
        Locale.setDefault(newLocale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(newLocale);
        } else {
            config.locale = newLocale;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.getApplicationContext().createConfigurationContext(config);
        }

        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
