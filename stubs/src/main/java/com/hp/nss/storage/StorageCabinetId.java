// Stand-in for the host's API: the id of a storage cabinet.
package com.hp.nss.storage;

public class StorageCabinetId extends StorageObjectId
{
	private String myPath;

	public StorageCabinetId(String id, String name, StorageSystemId ssid)
	{
		super(id, name, ssid, null);
	}

	/** A lookup key: only the id is set. */
	public StorageCabinetId(String id)
	{
		this(id, null, null);
	}

	public void setPath(String path)
	{
		myPath = path;
	}
}
