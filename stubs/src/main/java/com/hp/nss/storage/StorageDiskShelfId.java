// Stand-in for the host's API: the id of a disk shelf.
package com.hp.nss.storage;

public class StorageDiskShelfId extends StorageObjectId
{
	private String myPath;

	public StorageDiskShelfId(String id, String name, StorageSystemId ssid)
	{
		super(id, name, ssid, null);
	}

	/** A lookup key: only the id is set. */
	public StorageDiskShelfId(String id)
	{
		this(id, null, null);
	}

	public void setPath(String path)
	{
		myPath = path;
	}
}
