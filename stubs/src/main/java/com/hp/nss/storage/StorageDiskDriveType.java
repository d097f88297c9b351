// Stand-in for the host's API: kinds of disk drive.
package com.hp.nss.storage;

public final class StorageDiskDriveType extends EnumBase
{
	public static final StorageDiskDriveType
		UNKNOWN = new StorageDiskDriveType("UNKNOWN", 0),
		FIBRE = new StorageDiskDriveType("FIBRE", 1),
		FUSION = new StorageDiskDriveType("FUSION", 2),
		NO_NODE = new StorageDiskDriveType("NO_NODE", 3);

	private StorageDiskDriveType(String name, int value)
	{
		super(name, value);
	}
}
