// Stand-in for the host's API: states of a storage system.
package com.hp.nss.storage;

public final class StorageSystemStateEnum extends EnumBase
{
	public static final StorageSystemStateEnum
		UNKNOWN = new StorageSystemStateEnum("UNKNOWN", 0, false),
		NORMAL = new StorageSystemStateEnum("NORMAL", 1, true),
		DEGRADED = new StorageSystemStateEnum("DEGRADED", 2, true),
		FAILED = new StorageSystemStateEnum("FAILED", 3, false),
		INITIALIZING = new StorageSystemStateEnum("INITIALIZING", 4, false),
		UNMANAGED = new StorageSystemStateEnum("UNMANAGED", 5, false),
		BAD_CONNECTION = new StorageSystemStateEnum("BAD_CONNECTION", 6, false),
		DISABLED = new StorageSystemStateEnum("DISABLED", 7, false),
		EVA_UNINITIALIZED = new StorageSystemStateEnum("EVA_UNINITIALIZED", 8, false);

	private final boolean myOperational;

	private StorageSystemStateEnum(String name, int value, boolean operational)
	{
		super(name, value);
		myOperational = operational;
	}

	/** True only for a normal or degraded system. */
	public boolean isStateOperational()
	{
		return myOperational;
	}
}
