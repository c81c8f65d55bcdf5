/*
 * Tests how Utils parses stored data limits into bytes, formats byte counts per locale, and
 * validates email addresses.
 */
package zensato.com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void storedLimitsBecomeBytesAndAnEmptyLimitIsNoLimit() {
        // Units count in powers of 1024, so 250 Mb is 250 × 1048576 bytes.
        assertEquals(250L * 1024 * 1024, Utils.convertStringToLong("250Mb"));
        assertEquals(2L * 1024 * 1024 * 1024, Utils.convertStringToLong("2Gb"));
        // A zero amount parses to Long.MAX_VALUE, meaning no limit.
        assertEquals(Long.MAX_VALUE, Utils.convertStringToLong("00Mb"));
        assertEquals("250.00 Mb", Utils.convertLongToBwDisplay(Utils.convertStringToLong("250Mb"), Locale.US));
        // 3 × 512 MiB is 1.5 GiB, printed with the German decimal comma.
        assertEquals("1,50 Gb", Utils.convertLongToBwDisplay(3L * 512 * 1024 * 1024, Locale.GERMANY));
    }

    @Test
    public void emailNeedsNameAtAndDomain() {
        assertTrue(Utils.isValidEmailAddress("user.name@mail.example.com"));
        // An address fails without a domain after the @, or with a space in the name.
        assertFalse(Utils.isValidEmailAddress("user.name@"));
        assertFalse(Utils.isValidEmailAddress("user name@mail.example.com"));
    }
}
