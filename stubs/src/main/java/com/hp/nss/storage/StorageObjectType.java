// Stand-in for the host's API: kinds of storage object.
package com.hp.nss.storage;

/**
 * Property bits: 1 = the object lives on one storage system.
 */
public final class StorageObjectType extends EnumBase
{
	public static final StorageObjectType
		STORAGE_VOLUME = new StorageObjectType("STORAGE_VOLUME", 0, 1),
		STORAGE_POOL = new StorageObjectType("STORAGE_POOL", 1, 1),
		STORAGE_CONSISTENCY_SET = new StorageObjectType("STORAGE_CONSISTENCY_SET", 2, 1);
	/** The type of StorageDiskDriveId; the handler names no constant for it. */
	static final StorageObjectType STORAGE_DISK_DRIVE = new StorageObjectType("STORAGE_DISK_DRIVE", 3, 1);

	private final int myProperties;

	private StorageObjectType(String name, int value, int properties)
	{
		super(name, value);
		myProperties = properties;
	}

	/** True when every bit of property is set for this type. */
	public boolean hasProperty(int property)
	{
		return (myProperties & property) == property;
	}
}
