// Stand-in for the host's API: synchronization states of a replica.
package com.hp.nss.storage;

public final class SyncState extends EnumBase
{
	public static final SyncState
		UNKNOWN = new SyncState("UNKNOWN", 0),
		SYNC_IN_PROGRESS = new SyncState("SYNC_IN_PROGRESS", 1),
		STEADY_STATE = new SyncState("STEADY_STATE", 2),
		FRACTURE_IN_PROGRESS = new SyncState("FRACTURE_IN_PROGRESS", 3),
		FRACTURED = new SyncState("FRACTURED", 4),
		RESYNC_IN_PROGRESS = new SyncState("RESYNC_IN_PROGRESS", 5),
		RESTORE_IN_PROGRESS = new SyncState("RESTORE_IN_PROGRESS", 6),
		BROKEN = new SyncState("BROKEN", 7);

	private SyncState(String name, int value)
	{
		super(name, value);
	}
}
