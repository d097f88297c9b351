// Stand-in for the host's API: LUN access modes of a presentation.
package com.hp.nss.storage;

public final class LunAccessEnum extends EnumBase
{
	public static final LunAccessEnum
		NOT_DEFINED = new LunAccessEnum("NOT_DEFINED", 0),
		READ = new LunAccessEnum("READ", 1),
		READ_WRITE = new LunAccessEnum("READ_WRITE", 2);

	private LunAccessEnum(String name, int value)
	{
		super(name, value);
	}
}
