/*
 * Sorts CharSequence arrays with a Collator, so names follow the collator's locale rules rather
 * than raw character codes.
 */
package zensato.com.util.lang;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

public final class LangUtils {

    private LangUtils() {
    }

    /** Sorts the names in place in the collator's order. */
    public static void sortCharSequence(final Collator collator, CharSequence[] items) {
        Arrays.sort(items, new Comparator<CharSequence>() {
            @Override
            public int compare(CharSequence a, CharSequence b) {
                // Compared as Strings, the type Collator compares.
                return collator.compare(a.toString(), b.toString());
            }
        });
    }
}
