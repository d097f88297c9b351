// Stand-in for the host's API: log areas.
package com.hp.nss.sal;

public final class SalLogAreaEnum {
	public static final SalLogAreaEnum SAL = new SalLogAreaEnum("SAL", 1);
	public static final SalLogAreaEnum BORG_DEVICE_HANDLER = new SalLogAreaEnum("BORG_DEVICE_HANDLER", 2);

	private final String myName;
	private final int myVal;

	private SalLogAreaEnum(String name, int val) {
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
