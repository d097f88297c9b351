// Stand-in for the host's API: user roles.
package com.hp.nss.sal;

public final class SalUserRoleEnum {
	public static final SalUserRoleEnum VIEW_ONLY = new SalUserRoleEnum("VIEW_ONLY", 1);
	public static final SalUserRoleEnum MANAGE = new SalUserRoleEnum("MANAGE", 2);

	private final String myName;
	private final int myVal;

	private SalUserRoleEnum(String name, int val) {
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
