// Stand-in for the host's API: kinds of access point.
package com.hp.nss.storage;

public final class AccessPointType extends EnumBase
{
	public static final AccessPointType
		NONE = new AccessPointType("NONE", 0),
		URL = new AccessPointType("URL", 1);

	private AccessPointType(String name, int value)
	{
		super(name, value);
	}
}
