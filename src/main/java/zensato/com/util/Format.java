/*
 * Turns byte counts into human-readable sizes using binary multiples of 1024. convertSize(value)
 * picks the unit itself. getDivider together with convertSize(value, divider) lets a caller scale
 * several numbers by one shared unit and get the figure without a unit suffix.
 */
package zensato.com.util;

import java.text.DecimalFormat;

public class Format {
	private static final long K = 1024;
	private static final long M = K * K;
	private static final long G = M * K;
	private static final long T = G * K;

	public static String convertSize(long value) {
		long[] dividers = new long[] { T, G, M, K, 1 };
		String[] units = new String[] { "Tb", "Gb", "Mb", "Kb", "b" };
		if (value < 1) {
			return "0.0Mb";
		}
		String result = null;
		// Dividers run largest first, so the first one not above value wins. For example, 1536
		// gives 1536/1024 = 1.5 and prints "1.5 Kb", while 512 ends at divider 1 as "512 b".
		for (int i = 0; i < dividers.length; i++) {
			final long divider = dividers[i];
			if (value >= divider) {
				result = format(value, divider, units[i]);
				break;
			}
		}
		return result;
	}

	public static long getDivider(long value) {
		long[] dividers = new long[] { T, G, M, K, 1 };
		for (long divider : dividers) {
			if (value >= divider) {
				return divider;
			}
		}
		return 1;
	}

	public static String convertSize(long value, long divider) {
		if (value < 1) {
			return "0.0Mb";
		}
		return format(value, divider);
	}

	private static String format(long value, long divider, String unit) {
		// The pattern keeps one decimal digit and locale grouping. For example, 5,000,000 over M
		// (1,048,576) is 4.768 and prints as 4.8.
		final double result = divider > 1 ? (double) value / (double) divider : value;
		return new DecimalFormat("#,##0.#").format(result) + " " + unit;
	}

	private static String format(long value, long divider) {
		// Divider 1 or below uses the value as is, so a divider of 0 never divides.
		final double result = divider > 1 ? (double) value / (double) divider : value;
		return new DecimalFormat("#,##0.#").format(result);
	}
}
