// Stand-in for the host's API: source-side modes of a consistency set.
package com.hp.nss.storage;

public final class ConsistencySetSourceMode extends EnumBase
{
	public static final ConsistencySetSourceMode
		NO_AUTO_SUSPEND_ON_LINK_DOWN = new ConsistencySetSourceMode("NO_AUTO_SUSPEND_ON_LINK_DOWN", 0),
		SYNCHRONOUS_DEST_WRITES = new ConsistencySetSourceMode("SYNCHRONOUS_DEST_WRITES", 1),
		ASYNCHRONOUS_DEST_WRITES = new ConsistencySetSourceMode("ASYNCHRONOUS_DEST_WRITES", 2),
		FAILSAFE = new ConsistencySetSourceMode("FAILSAFE", 4),
		AUTO_SUSPEND_ON_LINK_DOWN = new ConsistencySetSourceMode("AUTO_SUSPEND_ON_LINK_DOWN", 8),
		NO_FAILSAFE = new ConsistencySetSourceMode("NO_FAILSAFE", 16),
		FAST_SYNC_ON_LOG_FULL = new ConsistencySetSourceMode("FAST_SYNC_ON_LOG_FULL", 32),
		NO_FAST_SYNC_ON_LOG_FULL = new ConsistencySetSourceMode("NO_FAST_SYNC_ON_LOG_FULL", 64);

	private ConsistencySetSourceMode(String name, int value)
	{
		super(name, value);
	}
}
