// Stand-in for the host's API: thrown when no enum constant matches.
package com.hp.nss.util;

public class NoSuchEnum extends Exception {
	public NoSuchEnum(String msg) {
		super(msg);
	}
}
