// Stand-in for the host's API: the id of a presentation target (a host or a host port).
package com.hp.nss.storage;

public class PresentationTargetId extends SystemId
{
	private String myName;

	public PresentationTargetId(String id, String name, StorageSystemId ssid, PresentationTargetType type)
	{
		super(id);
		myName = name;
	}

	public String getName()
	{
		return myName;
	}

	public void setName(String name)
	{
		myName = name;
	}
}
