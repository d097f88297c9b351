// Stand-in for the host's API: states of a storage object.
package com.hp.nss.storage;

public final class StorageObjectStateEnum extends EnumBase
{
	public static final StorageObjectStateEnum
		UNKNOWN = new StorageObjectStateEnum("UNKNOWN", 0, false),
		NORMAL = new StorageObjectStateEnum("NORMAL", 1, true),
		DEGRADED = new StorageObjectStateEnum("DEGRADED", 2, true),
		FAILED = new StorageObjectStateEnum("FAILED", 3, false),
		UNINITIALIZED = new StorageObjectStateEnum("UNINITIALIZED", 4, false),
		ALLOCATING = new StorageObjectStateEnum("ALLOCATING", 5, true),
		CONSTRUCTING = new StorageObjectStateEnum("CONSTRUCTING", 6, true),
		COPYING = new StorageObjectStateEnum("COPYING", 7, true),
		CACHE_FLUSHING = new StorageObjectStateEnum("CACHE_FLUSHING", 8, true),
		BLOCKED = new StorageObjectStateEnum("BLOCKED", 9, false),
		DELETING = new StorageObjectStateEnum("DELETING", 10, false),
		ATTACHING = new StorageObjectStateEnum("ATTACHING", 11, true),
		CLEARING = new StorageObjectStateEnum("CLEARING", 12, false),
		MIRROR_SYNCHING = new StorageObjectStateEnum("MIRROR_SYNCHING", 13, true),
		MIRROR_SUSPENDED = new StorageObjectStateEnum("MIRROR_SUSPENDED", 14, true),
		MIRROR_FRACTURING = new StorageObjectStateEnum("MIRROR_FRACTURING", 15, true),
		MIRROR_RESTORING = new StorageObjectStateEnum("MIRROR_RESTORING", 16, true),
		MIRROR_DETACHING = new StorageObjectStateEnum("MIRROR_DETACHING", 17, true),
		MIRROR_ATTACHING = new StorageObjectStateEnum("MIRROR_ATTACHING", 18, true);

	private final boolean myOperational;

	private StorageObjectStateEnum(String name, int value, boolean operational)
	{
		super(name, value);
		myOperational = operational;
	}

	/** False for failed, blocked, deleting, clearing, uninitialized and unknown objects. */
	public boolean isStateOperational()
	{
		return myOperational;
	}
}
