// Stand-in for the host's API: user roles.
package com.hp.nss.sal;

import com.hp.nss.storage.EnumBase;

public final class SalUserRoleEnum extends EnumBase {
	public static final SalUserRoleEnum VIEW_ONLY = new SalUserRoleEnum("VIEW_ONLY", 1);
	public static final SalUserRoleEnum MANAGE = new SalUserRoleEnum("MANAGE", 2);

	private SalUserRoleEnum(String name, int val) {
		super(name, val);
	}
}
