// Stand-in for the host's API: operational states of a consistency set.
package com.hp.nss.storage;

public final class ConsistencySetOperationalState extends EnumBase
{
	public static final ConsistencySetOperationalState
		LOG_NORMAL = new ConsistencySetOperationalState("LOG_NORMAL", 0),
		LOG_NOT_IN_USE = new ConsistencySetOperationalState("LOG_NOT_IN_USE", 1),
		LOGGING = new ConsistencySetOperationalState("LOGGING", 2),
		MERGING = new ConsistencySetOperationalState("MERGING", 3),
		LINK_FAILED = new ConsistencySetOperationalState("LINK_FAILED", 4),
		FAILSAFE_LOCK = new ConsistencySetOperationalState("FAILSAFE_LOCK", 5);

	private ConsistencySetOperationalState(String name, int value)
	{
		super(name, value);
	}
}
