/*
 * Checks only the check digit; Character.digit accepts a-f in either case.
 */
package com.galterix.android.utils;

/**
 * The activation code's own pre-check: 16 hex digits whose last digit is the weighted sum of the
 * others modulo 16. The server decides whether a code is valid.
 */
public class GenerateSNumber {
	public boolean Verify(String serial) {
		if (serial == null || serial.length() != 16)
			return false;
		int sum = 0;
		for (int i = 0; i < 16; i++) {
			int d = Character.digit(serial.charAt(i), 16);
			if (d < 0)
				return false;
			// Example: fifteen 1s sum to 1+2+…+15 = 120, and 120 mod 16 = 8, so 1111111111111118
			// passes.
			if (i < 15)
				sum += (i + 1) * d;
			else
				return sum % 16 == d;
		}
		return false;
	}
}
