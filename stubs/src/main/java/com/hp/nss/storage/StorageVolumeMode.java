// Stand-in for the host's API: cache and path modes of a storage volume (each a single bit).
package com.hp.nss.storage;

public final class StorageVolumeMode extends EnumBase
{
	public static final StorageVolumeMode
		WRITE_CACHE_DISABLED = new StorageVolumeMode("WRITE_CACHE_DISABLED", 1),
		WRITE_CACHE_ENABLED = new StorageVolumeMode("WRITE_CACHE_ENABLED", 2),
		PREFERRED_PATH_NONE = new StorageVolumeMode("PREFERRED_PATH_NONE", 4),
		PREFERRED_PATH_A_FAILOVER = new StorageVolumeMode("PREFERRED_PATH_A_FAILOVER", 8),
		PREFERRED_PATH_A_FAILOVER_FAILBACK = new StorageVolumeMode("PREFERRED_PATH_A_FAILOVER_FAILBACK", 16),
		PREFERRED_PATH_B_FAILOVER = new StorageVolumeMode("PREFERRED_PATH_B_FAILOVER", 32),
		PREFERRED_PATH_B_FAILOVER_FAILBACK = new StorageVolumeMode("PREFERRED_PATH_B_FAILOVER_FAILBACK", 64),
		READ_CACHE_ENABLED = new StorageVolumeMode("READ_CACHE_ENABLED", 128),
		READ_CACHE_DISABLED = new StorageVolumeMode("READ_CACHE_DISABLED", 256),
		MIRROR_CACHE_MIRRORED = new StorageVolumeMode("MIRROR_CACHE_MIRRORED", 512),
		MIRROR_CACHE_NOT_MIRRORED = new StorageVolumeMode("MIRROR_CACHE_NOT_MIRRORED", 1024);

	private StorageVolumeMode(String name, int value)
	{
		super(name, value);
	}
}
