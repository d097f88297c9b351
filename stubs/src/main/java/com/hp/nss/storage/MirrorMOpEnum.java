// Stand-in for the host's API: operations on several mirror clones at once.
package com.hp.nss.storage;

public final class MirrorMOpEnum extends EnumBase
{
	public static final MirrorMOpEnum
		FRACTURE = new MirrorMOpEnum("FRACTURE", 0),
		RESYNC = new MirrorMOpEnum("RESYNC", 1),
		DETACH = new MirrorMOpEnum("DETACH", 2);

	private MirrorMOpEnum(String name, int value)
	{
		super(name, value);
	}
}
