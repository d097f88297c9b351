// Stand-in for the host's API: kinds of object event a handler reports.
package com.hp.nss.sal;

import com.hp.nss.storage.EnumBase;

public final class SalEventableEnum extends EnumBase {
	public static final SalEventableEnum OBJECT_FOUND = new SalEventableEnum("OBJECT_FOUND", 1);
	public static final SalEventableEnum OBJECT_CREATED = new SalEventableEnum("OBJECT_CREATED", 2);
	public static final SalEventableEnum OBJECT_DISCOVERED = new SalEventableEnum("OBJECT_DISCOVERED", 3);
	public static final SalEventableEnum OBJECT_PROPERTY_CHANGED = new SalEventableEnum("OBJECT_PROPERTY_CHANGED", 4);
	public static final SalEventableEnum OBJECT_WENT_AWAY = new SalEventableEnum("OBJECT_WENT_AWAY", 5);
	public static final SalEventableEnum OBJECT_DELETED = new SalEventableEnum("OBJECT_DELETED", 6);
	public static final SalEventableEnum OBJECT_UNMANAGED = new SalEventableEnum("OBJECT_UNMANAGED", 7);
	public static final SalEventableEnum SECURITY_VIOLATION = new SalEventableEnum("SECURITY_VIOLATION", 8);
	public static final SalEventableEnum HANDLED_EXCEPTION = new SalEventableEnum("HANDLED_EXCEPTION", 9);

	private SalEventableEnum(String name, int val) {
		super(name, val);
	}
}
