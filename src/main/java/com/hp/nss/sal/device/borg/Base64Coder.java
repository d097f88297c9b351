/*
 * Decodes text written in the standard Base64 alphabet into bytes, stopping at the first '='. Each
 * character adds six bits to an accumulator. Each full eight bits becomes a byte held in a
 * four-slot buffer, and every four such bytes are written out in reverse order. Characters above
 * 255 or outside the alphabet throw BadEncoding naming the character and its offset.
 */
package com.hp.nss.sal.device.borg;

import java.io.ByteArrayOutputStream;

/* may not really be Base64, but it is a plausible imitation */
class Base64Coder {

	public static byte[] decode(String sData) throws BadEncoding {
		ByteArrayOutputStream op = new ByteArrayOutputStream();
		int val = 0, len = sData.length(), j = 0;
		int[] iBuf = new int[4];
		int k = 0;
		char c;
		for (int i=0; i<len; i++){
			c = sData.charAt(i);
			if (c == '=') break;
			if (c > 255) throw new BadEncoding("Bad character '" + c + "' at offset " + i);
			int decode = Base64DigitLookup[c];
			if (decode < 0) throw new BadEncoding("Bad character '" + c + "' at offset " + i);
			val = val<<6;
			val |= decode;
			j += 6;
			if (j>=8){
				j -= 8;
				int opByte = val>>j;
				iBuf[k++] = opByte;
				val = val - (opByte << j);
				if (k>3){
					op.write(iBuf[3]);
					op.write(iBuf[2]);
					op.write(iBuf[1]);
					op.write(iBuf[0]);
					k = 0;
				}
			}
		}
		return op.toByteArray();
	}

	private static int[] Base64DigitLookup = new int[256];
	private final static String Base64Digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	static {
		for (int i=0; i<256; i++) Base64DigitLookup[i] = -1;
		for (int i=0; i<Base64Digits.length(); i++)
			Base64DigitLookup[Base64Digits.charAt(i)] = i;
	}
}
