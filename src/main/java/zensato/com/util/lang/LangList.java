/*
 * Holds the display names of six interface languages, read from string resources, and maps between
 * those names, numeric language ids and two-letter locale codes. Ids are array positions fixed by
 * the constants, with 0 standing for the device's own language. getOrderedLangList sorts a copy of
 * the names with a collator for the chosen language and records that order, and
 * getSortedLangIdByLangName looks names up in whichever order was recorded last.
 */
package zensato.com.util.lang;

import android.content.Context;

import java.text.Collator;
import java.util.Locale;

import zensato.com.R;

public class LangList {

    /**
     * Must equal the number of id constants below; both arrays are sized by it and both lookup
     * loops run to it.
     */
    private static final int LANGUAGES_NUM = 6;

    private static final int DEFAULT = 0;
    private static final int ENGLAND = 1;
    private static final int GERMAN = 2;
    private static final int FRENCH = 3;
    private static final int RUSSIA = 4;
    private static final int SPANISH = 5;

    private final Context fContext;

    /**
     * Names in id order; this array is never reordered after init.
     */
    private CharSequence[] fLanguages;

    /**
     * Names in the order from the last getOrderedLangList call; until then it matches fLanguages,
     * so both lookups return the same index.
     */
    private CharSequence[] fSortedLanguages;

    public LangList(Context context) {
        fContext = context;
        init();
    }

    private void init() {
        fLanguages = new CharSequence[LANGUAGES_NUM];
        fSortedLanguages = new CharSequence[LANGUAGES_NUM];
        fLanguages[DEFAULT] = fContext.getString(R.string.default_locale);
        fLanguages[ENGLAND] = fContext.getString(R.string.english_locale);
        fLanguages[GERMAN] = fContext.getString(R.string.german_locale);
        fLanguages[FRENCH] = fContext.getString(R.string.french_locale);
        fLanguages[RUSSIA] = fContext.getString(R.string.russia_locale);
        fLanguages[SPANISH] = fContext.getString(R.string.spanish_locale);
        // Copying the references makes the sorted array start out in id order.
        System.arraycopy(fLanguages, 0, fSortedLanguages, 0, fLanguages.length);
    }

    /**
     * Compares ignoring case and returns the position, which equals the id; an unknown name also
     * returns 0, so a miss looks like a match on the default entry. A null name throws
     * NullPointerException.
     */
    public int getLangIdByLangName(CharSequence langName) {
        for (int i = 0; i < LANGUAGES_NUM; i++) {
            CharSequence lName = fLanguages[i];
            if (lName.toString().equalsIgnoreCase(langName.toString())) {
                return i;
            }
        }
        return DEFAULT;
    }

    /**
     * Returns a position in the last sorted order, not an id: if sorting moved the German name to
     * position 1, this returns 1 while getLangIdByLangName returns 2.
     */
    public int getSortedLangIdByLangName(CharSequence langName) {
        for (int i = 0; i < LANGUAGES_NUM; i++) {
            CharSequence lName = fSortedLanguages[i];
            if (lName.toString().equalsIgnoreCase(langName.toString())) {
                return i;
            }
        }
        return DEFAULT;
    }

    public String getLocaleByLangId(int langId) {
        // Starting from the device locale's language means the default id, and any id outside 0 to
        // 5, return the device language unchanged.
        String lang = fContext.getResources().getConfiguration().locale.getLanguage();
        switch (langId) {
            case DEFAULT:
                break;
            case ENGLAND:
                lang = "en";
                break;
            case GERMAN:
                lang = "de";
                break;
            case FRENCH:
                lang = "fr";
                break;
            case RUSSIA:
                lang = "ru";
                break;
            case SPANISH:
                lang = "es";
                break;
        }
        return lang;
    }

    public CharSequence[] getOrderedLangList(int langId) {
        if (fLanguages == null) {
            init();
        }
        // Sorts a fresh copy so fLanguages keeps id order for the id lookups.
        CharSequence[] items = new CharSequence[fLanguages.length];
        System.arraycopy(fLanguages, 0, items, 0, fLanguages.length);
        Collator collator = null;
        switch (langId) {
            case DEFAULT:
                // With the default id, collation follows the device locale; every other id uses a
                // fixed language and country.
                collator = Collator.getInstance(fContext.getResources().getConfiguration().locale);
                break;
            case ENGLAND:
                collator = Collator.getInstance(new Locale("en", "GB"));
                break;
            case GERMAN:
                collator = Collator.getInstance(new Locale("de", "DE"));
                break;
            case FRENCH:
                collator = Collator.getInstance(new Locale("fr", "FR"));
                break;
            case RUSSIA:
                collator = Collator.getInstance(new Locale("ru", "RU"));
                break;
            case SPANISH:
                collator = Collator.getInstance(new Locale("es", "ES"));
                break;
        }
        LangUtils.sortCharSequence(collator, items);
        // Records the new order, which changes what getSortedLangIdByLangName returns from here
        // on.
        System.arraycopy(items, 0, fSortedLanguages, 0, items.length);
        return items;
    }

    public CharSequence getLangNameByLangId(int langId) {
        // Ids outside the array fall back to the default name, so -1 and 6 both give
        // fLanguages[0].
        return langId >= 0 && langId < fLanguages.length ? fLanguages[langId] : fLanguages[DEFAULT];
    }

}
