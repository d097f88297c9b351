// Stand-in for the host's API: where a storage object can be managed from (for example a URL).
package com.hp.nss.storage;

public class AccessPoint
{
	private final AccessPointType myType;
	private final String myAddress;

	public AccessPoint(AccessPointType type, String address)
	{
		myType = type;
		myAddress = address;
	}
}
