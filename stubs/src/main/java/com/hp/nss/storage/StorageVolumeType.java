// Stand-in for the host's API: kinds of storage volume.
package com.hp.nss.storage;

public final class StorageVolumeType extends EnumBase
{
	public static final StorageVolumeType
		UNKNOWN = new StorageVolumeType("UNKNOWN", 0),
		ORIGINAL = new StorageVolumeType("ORIGINAL", 1),
		SNAPSHOT_FULLY_ALLOCATED = new StorageVolumeType("SNAPSHOT_FULLY_ALLOCATED", 2),
		SNAPSHOT_SPACE_EFFICIENT = new StorageVolumeType("SNAPSHOT_SPACE_EFFICIENT", 3),
		MIRROR_CLONE = new StorageVolumeType("MIRROR_CLONE", 4),
		EVA_CONTAINER = new StorageVolumeType("EVA_CONTAINER", 5);

	private StorageVolumeType(String name, int value)
	{
		super(name, value);
	}
}
