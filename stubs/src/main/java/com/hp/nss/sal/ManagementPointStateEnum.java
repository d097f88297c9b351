// Stand-in for the host's API: states of a management point.
package com.hp.nss.sal;

import com.hp.nss.storage.EnumBase;

public final class ManagementPointStateEnum extends EnumBase {
	public static final ManagementPointStateEnum UNKNOWN = new ManagementPointStateEnum("UNKNOWN", 1);
	public static final ManagementPointStateEnum INITIALIZING = new ManagementPointStateEnum("INITIALIZING", 2);
	public static final ManagementPointStateEnum NORMAL = new ManagementPointStateEnum("NORMAL", 3);
	public static final ManagementPointStateEnum FAILED = new ManagementPointStateEnum("FAILED", 4);
	public static final ManagementPointStateEnum BAD_CONNECTION = new ManagementPointStateEnum("BAD_CONNECTION", 5);
	public static final ManagementPointStateEnum AUTHORIZATION_FAILURE = new ManagementPointStateEnum("AUTHORIZATION_FAILURE", 6);
	public static final ManagementPointStateEnum ISUFFICIENT_PRIV = new ManagementPointStateEnum("ISUFFICIENT_PRIV", 7);
	public static final ManagementPointStateEnum UNMANAGED = new ManagementPointStateEnum("UNMANAGED", 8);
	public static final ManagementPointStateEnum DISABLED = new ManagementPointStateEnum("DISABLED", 9);
	public static final ManagementPointStateEnum DISABLED_DUPLICATE_MANAGEMENT = new ManagementPointStateEnum("DISABLED_DUPLICATE_MANAGEMENT", 10);

	private ManagementPointStateEnum(String name, int val) {
		super(name, val);
	}
}
