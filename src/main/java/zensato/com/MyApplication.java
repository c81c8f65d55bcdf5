/*
 * Applies the user's stored language to the whole process. At startup and on each configuration
 * change it maps the saved language id to a locale code through LangList, makes that locale the
 * JVM default and pushes it into the base context's resources. The result is kept in mLocale for
 * getCurrentLocale.
 */
package zensato.com;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

import zensato.com.util.Preferences;
import zensato.com.util.Util;
import zensato.com.util.lang.LangList;

public class MyApplication extends Application {

    private Preferences mPreferences;
    private Locale mLocale;

    @Override
    public void onCreate() {
        Util.initAppType(Util.AppType.OCS);

        // Preferences is created once here and read again by onConfigurationChanged, so onCreate
        // must run before any configuration change is handled.
        mPreferences = new Preferences(this);
        mLocale = new Locale(
                new LangList(this).getLocaleByLangId(mPreferences.getLanguage()));

        Locale.setDefault(mLocale);

        Configuration config = new Configuration();
        config.locale = mLocale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Configuration config = new Configuration();

        // A stored language id of 0 skips the lookup, so mLocale keeps its earlier value and the
        // new Configuration carries no locale.
        if (mPreferences.getLanguage() != 0) {
            mLocale = new Locale(
                    new LangList(this).getLocaleByLangId(mPreferences.getLanguage()));
            Locale.setDefault(mLocale);
            config.locale = mLocale;
        }

        getBaseContext().getResources().updateConfiguration(config, null);
    }

    public Locale getCurrentLocale() {
        return mLocale;
    }
}
