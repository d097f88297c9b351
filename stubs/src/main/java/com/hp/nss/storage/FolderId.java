// Stand-in for the host's API: the id of a folder on a storage system.
package com.hp.nss.storage;

public class FolderId extends SystemId
{
	private String myName;
	private final StorageSystemId myStorageSystemId;
	private FolderId myParentFolder;

	public FolderId(String id, String name, StorageSystemId ssid, FolderId parent)
	{
		super(id);
		myName = name;
		myStorageSystemId = ssid;
		myParentFolder = parent;
	}

	/** A folder id with no parent yet. */
	public FolderId(String id, String name, StorageSystemId ssid)
	{
		this(id, name, ssid, null);
	}

	public String getName()
	{
		return myName;
	}

	public void setName(String name)
	{
		myName = name;
	}

	public void setParentFolder(FolderId parent)
	{
		myParentFolder = parent;
	}
}
