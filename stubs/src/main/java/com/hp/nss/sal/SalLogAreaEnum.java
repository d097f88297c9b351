// Stand-in for the host's API: log areas.
package com.hp.nss.sal;

import com.hp.nss.storage.EnumBase;

public final class SalLogAreaEnum extends EnumBase {
	public static final SalLogAreaEnum SAL = new SalLogAreaEnum("SAL", 1);
	public static final SalLogAreaEnum BORG_DEVICE_HANDLER = new SalLogAreaEnum("BORG_DEVICE_HANDLER", 2);

	private SalLogAreaEnum(String name, int val) {
		super(name, val);
	}
}
