// Stand-in for the host's API: the id of an object on a storage system.
package com.hp.nss.storage;

public class StorageObjectId extends SystemId
{
	private String myName;
	private final StorageSystemId myStorageSystemId;
	private final StorageObjectType myType;

	public StorageObjectId(String id, String name, StorageSystemId ssid, StorageObjectType type)
	{
		super(id);
		myName = name;
		myStorageSystemId = ssid;
		myType = type;
	}

	public String getName()
	{
		return myName;
	}

	public void setName(String name)
	{
		myName = name;
	}

	public StorageSystemId getStorageSystemId()
	{
		return myStorageSystemId;
	}

	public StorageObjectType getStorageObjectType()
	{
		return myType;
	}
}
