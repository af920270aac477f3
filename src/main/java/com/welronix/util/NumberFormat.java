/*
 * Formats a long as decimal text with commas between groups of three digits, through one shared
 * anonymous instance.
 */
package com.welronix.util;

public abstract class NumberFormat {
	private static NumberFormat instance = new NumberFormat() {
	};

	private String addCommas(long number) {
		String ret = null;

		// Values below 10000, including every negative, print without separators; 12345 splits
		// into 345 then 12, giving 12,345.
		if (number < 10000) {
			ret = Long.toString(number);
		} else {
			while (number > 0) {
				int digits = (int) (number % 1000);
				number = number / 1000;

				String digitsString = Integer.toString(digits);
				if (number > 0) {
					/* While more groups remain, we need to zero pad to length 3 */
					while (digitsString.length() < 3) {
						digitsString = "0" + digitsString;
					}
				}

				if (ret == null) {
					ret = digitsString;
					continue;
				}
				ret = digitsString + "," + ret;
			}
		}

		return ret;
	}

	public static NumberFormat getInstance() {
		return instance;
	}

	public String format(long number) {
		return addCommas(number);
	}
}
