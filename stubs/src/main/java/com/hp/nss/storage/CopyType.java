// Stand-in for the host's API: kinds of copy (replica) of a storage volume.
package com.hp.nss.storage;

/**
 * Each family has a base value; base+1, base+2 and base+3 are its copies to VRAID0, VRAID1 and
 * VRAID5.
 */
public final class CopyType extends EnumBase
{
	private static final char REMOTE = 'R', SNAPSHOT = 'S', FULLY_ALLOCATED = 'F', SPACE_EFFICIENT = 'E',
		SNAPCLONE = 'C', MIRRORCLONE = 'M';

	public static final CopyType
		REMOTE_COPY_DEFAULT = new CopyType("REMOTE_COPY_DEFAULT", 1, REMOTE),
		REMOTE_COPY_SYNC = new CopyType("REMOTE_COPY_SYNC", 2, REMOTE),
		REMOTE_COPY_ASYNC = new CopyType("REMOTE_COPY_ASYNC", 3, REMOTE),
		SNAPSHOT_DEFAULT = new CopyType("SNAPSHOT_DEFAULT", 4, SNAPSHOT),
		CLONE = new CopyType("CLONE", 5, SNAPCLONE),
		CLONE_TO_VRAID0 = new CopyType("CLONE_TO_VRAID0", 6, SNAPCLONE),
		CLONE_TO_VRAID1 = new CopyType("CLONE_TO_VRAID1", 7, SNAPCLONE),
		CLONE_TO_VRAID5 = new CopyType("CLONE_TO_VRAID5", 8, SNAPCLONE),
		SNAPSHOT_FULLY_ALLOCATED = new CopyType("SNAPSHOT_FULLY_ALLOCATED", 9, FULLY_ALLOCATED),
		SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0 = new CopyType("SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0", 10, FULLY_ALLOCATED),
		SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1 = new CopyType("SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1", 11, FULLY_ALLOCATED),
		SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5 = new CopyType("SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5", 12, FULLY_ALLOCATED),
		SNAPSHOT_SPACE_EFFICIENT = new CopyType("SNAPSHOT_SPACE_EFFICIENT", 13, SPACE_EFFICIENT),
		SNAPSHOT_SPACE_EFFICIENT_TO_VRAID0 = new CopyType("SNAPSHOT_SPACE_EFFICIENT_TO_VRAID0", 14, SPACE_EFFICIENT),
		SNAPSHOT_SPACE_EFFICIENT_TO_VRAID1 = new CopyType("SNAPSHOT_SPACE_EFFICIENT_TO_VRAID1", 15, SPACE_EFFICIENT),
		SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5 = new CopyType("SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5", 16, SPACE_EFFICIENT),
		MIRROR_CLONE = new CopyType("MIRROR_CLONE", 17, MIRRORCLONE),
		REMOTE_COPY_ADVANCED_ASYNC = new CopyType("REMOTE_COPY_ADVANCED_ASYNC", 18, REMOTE);

	private final char myFamily;

	private CopyType(String name, int value, char family)
	{
		super(name, value);
		myFamily = family;
	}

	/** Any snapshot, fully allocated, space efficient or unspecified. */
	public boolean isSnapshotFamily()
	{
		return myFamily == SNAPSHOT || myFamily == FULLY_ALLOCATED || myFamily == SPACE_EFFICIENT;
	}

	public boolean isSnapshotFullyAllocatedFamily()
	{
		return myFamily == FULLY_ALLOCATED;
	}

	public boolean isSnapshotSpaceEfficientFamily()
	{
		return myFamily == SPACE_EFFICIENT;
	}

	public boolean isSnapcloneFamily()
	{
		return myFamily == SNAPCLONE;
	}

	public boolean isMirrorcloneFamily()
	{
		return myFamily == MIRRORCLONE;
	}

	public boolean isRemoteCopyFamily()
	{
		return myFamily == REMOTE;
	}
}
