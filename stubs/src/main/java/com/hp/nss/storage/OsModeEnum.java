// Stand-in for the host's API: operating system modes of a host.
package com.hp.nss.storage;

import com.hp.nss.util.NoSuchEnum;

public final class OsModeEnum extends EnumBase
{
	public static final OsModeEnum
		UNKNOWN = new OsModeEnum("unknown", 0),
		CUSTOM = new OsModeEnum("custom", 1),
		MSWINDOWS = new OsModeEnum("mswindows", 2);

	private OsModeEnum(String name, int value)
	{
		super(name, value);
	}

	/** The constant with this name, ignoring case. */
	public static OsModeEnum enumOf(String name) throws NoSuchEnum
	{
		return (OsModeEnum) byName(new EnumBase[] { UNKNOWN, CUSTOM, MSWINDOWS }, name);
	}
}
