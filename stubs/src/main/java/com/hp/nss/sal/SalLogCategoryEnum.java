// Stand-in for the host's API: log categories.
package com.hp.nss.sal;

import com.hp.nss.storage.EnumBase;

public final class SalLogCategoryEnum extends EnumBase {
	public static final SalLogCategoryEnum INIT = new SalLogCategoryEnum("INIT", 1);
	public static final SalLogCategoryEnum REFRESH = new SalLogCategoryEnum("REFRESH", 2);
	public static final SalLogCategoryEnum OTHER = new SalLogCategoryEnum("OTHER", 3);

	private SalLogCategoryEnum(String name, int val) {
		super(name, val);
	}
}
