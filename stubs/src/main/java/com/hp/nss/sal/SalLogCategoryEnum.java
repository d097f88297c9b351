// Stand-in for the host's API: log categories.
package com.hp.nss.sal;

public final class SalLogCategoryEnum {
	public static final SalLogCategoryEnum INIT = new SalLogCategoryEnum("INIT", 1);
	public static final SalLogCategoryEnum REFRESH = new SalLogCategoryEnum("REFRESH", 2);
	public static final SalLogCategoryEnum OTHER = new SalLogCategoryEnum("OTHER", 3);

	private final String myName;
	private final int myVal;

	private SalLogCategoryEnum(String name, int val) {
		myName = name;
		myVal = val;
	}

	public int getValue() {
		return myVal;
	}

	public String toString() {
		return myName;
	}
}
