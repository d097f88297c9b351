// Stand-in for the host's API: the id of a controller shelf.
package com.hp.nss.storage;

public class StorageControllerShelfId extends StorageObjectId
{
	private String myPath;

	public StorageControllerShelfId(String id, String name, StorageSystemId ssid)
	{
		super(id, name, ssid, null);
	}

	/** A lookup key: only the id is set. */
	public StorageControllerShelfId(String id)
	{
		this(id, null, null);
	}

	public void setPath(String path)
	{
		myPath = path;
	}
}
