// Stand-in for the host's API: preferred host port of a replication group.
package com.hp.nss.storage;

public final class PreferredPortEnum extends EnumBase
{
	public static final PreferredPortEnum
		PREFPORT_NONE = new PreferredPortEnum("PREFPORT_NONE", 0),
		PREFPORT_1 = new PreferredPortEnum("PREFPORT_1", 1),
		PREFPORT_2 = new PreferredPortEnum("PREFPORT_2", 2),
		PREFPORT_3 = new PreferredPortEnum("PREFPORT_3", 3),
		PREFPORT_4 = new PreferredPortEnum("PREFPORT_4", 4);

	private PreferredPortEnum(String name, int value)
	{
		super(name, value);
	}
}
