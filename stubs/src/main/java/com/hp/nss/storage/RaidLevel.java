// Stand-in for the host's API: redundancy levels of a storage volume.
package com.hp.nss.storage;

public final class RaidLevel extends EnumBase
{
	public static final RaidLevel
		UNKNOWN = new RaidLevel("UNKNOWN", -1),
		SAME = new RaidLevel("SAME", 0),
		RAID0 = new RaidLevel("RAID0", 1),
		RAID1 = new RaidLevel("RAID1", 2),
		RAID5 = new RaidLevel("RAID5", 4);

	private RaidLevel(String name, int value)
	{
		super(name, value);
	}
}
