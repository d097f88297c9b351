// Stand-in for the host's API: whether a storage object can be deleted, and why not.
package com.hp.nss.storage;

public final class StorageObjectCanDeleteEnum extends EnumBase
{
	public static final StorageObjectCanDeleteEnum
		CAN_DELETE = new StorageObjectCanDeleteEnum("CAN_DELETE", 0),
		CANNOT_DELETE = new StorageObjectCanDeleteEnum("CANNOT_DELETE", 1),
		CANNOT_DELETE_PRESENTED_VD = new StorageObjectCanDeleteEnum("CANNOT_DELETE_PRESENTED_VD", 2),
		CANNOT_DELETE_VD_IN_DRGROUP = new StorageObjectCanDeleteEnum("CANNOT_DELETE_VD_IN_DRGROUP", 3),
		CANNOT_DELETE_VD_WHILE_ANOTHER_FAMILY_MEMBER_IS_DELETING = new StorageObjectCanDeleteEnum("CANNOT_DELETE_VD_WHILE_ANOTHER_FAMILY_MEMBER_IS_DELETING", 4),
		CANNOT_DELETE_VD_WHILE_COPYING = new StorageObjectCanDeleteEnum("CANNOT_DELETE_VD_WHILE_COPYING", 5),
		CANNOT_DELETE_VD_WITH_SNAPSHOT = new StorageObjectCanDeleteEnum("CANNOT_DELETE_VD_WITH_SNAPSHOT", 6),
		CANNOT_DELETE_WHILE_CONSTRUCTING = new StorageObjectCanDeleteEnum("CANNOT_DELETE_WHILE_CONSTRUCTING", 7);

	private StorageObjectCanDeleteEnum(String name, int value)
	{
		super(name, value);
	}
}
