// Stand-in for the host's API: destination-side modes of a consistency set.
package com.hp.nss.storage;

public final class ConsistencySetDestinationMode extends EnumBase
{
	public static final ConsistencySetDestinationMode
		DESTINATION_NO_MODE = new ConsistencySetDestinationMode("DESTINATION_NO_MODE", 65536),
		DESTINATION_READ_ONLY = new ConsistencySetDestinationMode("DESTINATION_READ_ONLY", 131072),
		DESTINATION_READ_WRITE = new ConsistencySetDestinationMode("DESTINATION_READ_WRITE", 262144),
		DESTINATION_NO_READ = new ConsistencySetDestinationMode("DESTINATION_NO_READ", 1048576);

	private ConsistencySetDestinationMode(String name, int value)
	{
		super(name, value);
	}
}
