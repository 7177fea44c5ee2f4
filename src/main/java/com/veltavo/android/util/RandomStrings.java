/*
 * Builds a string of the given length from uniformly chosen letters and digits; a zero or negative
 * length gives an empty string.
 */
package com.veltavo.android.util;

import java.util.Random;

public class RandomStrings {

	public static String randomAlphanumeric(int length) {
		final Random random = new Random();
		String val = "";

		for (int i = 0; i < length; ++i) {
			final int characterIndex = random.nextInt(62);
			val += "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" .substring(characterIndex, characterIndex + 1);
		}

		return val;
	}

}
