// Stand-in for the host's API: the id of an array controller.
package com.hp.nss.storage;

public class StorageControllerId extends StorageObjectId
{
	private String myPath;

	public StorageControllerId(String id, String name, StorageSystemId ssid)
	{
		super(id, name, ssid, null);
	}

	/** A lookup key: only the id is set. */
	public StorageControllerId(String id)
	{
		this(id, null, null);
	}

	public void setPath(String path)
	{
		myPath = path;
	}
}
