// Stand-in for the host's API: log limit of an asynchronous replication group.
package com.hp.nss.storage;

import com.hp.nss.util.NoSuchEnum;

public final class AsyncLogLimitEnum extends EnumBase
{
	public static final AsyncLogLimitEnum
		UNKNOWN = new AsyncLogLimitEnum("UNKNOWN", -1);

	private AsyncLogLimitEnum(String name, int value)
	{
		super(name, value);
	}

	/** The constant with this value. */
	public static AsyncLogLimitEnum enumOf(int value) throws NoSuchEnum
	{
		return (AsyncLogLimitEnum) byValue(new EnumBase[] { UNKNOWN }, value);
	}
}
