// Stand-in for the host's API: a 64-bit world wide name.
package com.hp.nss.util;

/**
 * Parses hex text (dashes, colons, blanks and case ignored) and prints as XXXX-XXXX-XXXX-XXXX.
 */
public class WWN64 {
	private final long myValue;

	public WWN64(long value) {
		myValue = value;
	}

	public WWN64(String text) {
		myValue = WWN128.parse(text, 16)[1];
	}

	public long getValue() {
		return myValue;
	}

	public boolean equals(Object o) {
		return o instanceof WWN64 && ((WWN64) o).myValue == myValue;
	}

	public int hashCode() {
		return Long.hashCode(myValue);
	}

	public String toString() {
		return WWN128.format(myValue);
	}
}
