// Stand-in for the host's API: a 128-bit world wide name.
package com.hp.nss.util;

/**
 * Parses hex text (dashes, colons, blanks and case ignored) and prints as eight dash-separated
 * groups of four upper-case hex digits.
 */
public class WWN128 {
	private final long myHi;
	private final long myLo;

	public WWN128(long hi, long lo) {
		myHi = hi;
		myLo = lo;
	}

	public WWN128(String text) {
		long[] v = parse(text, 32);
		myHi = v[0];
		myLo = v[1];
	}

	public long getHiVal() {
		return myHi;
	}

	public long getLoVal() {
		return myLo;
	}

	public boolean equals(Object o) {
		return o instanceof WWN128 && ((WWN128) o).myHi == myHi && ((WWN128) o).myLo == myLo;
	}

	public int hashCode() {
		return Long.hashCode(myHi) * 31 + Long.hashCode(myLo);
	}

	public String toString() {
		return format(myHi) + "-" + format(myLo);
	}

	/** Returns {hi, lo} of at most maxDigits hex digits; throws NumberFormatException otherwise. */
	static long[] parse(String text, int maxDigits) {
		String hex = text.replaceAll("[-:\\s]", "");
		if (hex.length() == 0 || hex.length() > maxDigits || !hex.matches("[0-9a-fA-F]+"))
			throw new NumberFormatException("Not a WWN: " + text);
		int split = Math.max(0, hex.length() - 16);
		return new long[] { split == 0 ? 0 : Long.parseUnsignedLong(hex.substring(0, split), 16),
				Long.parseUnsignedLong(hex.substring(split), 16) };
	}

	static String format(long v) {
		String hex = String.format("%016X", v);
		return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12);
	}
}
