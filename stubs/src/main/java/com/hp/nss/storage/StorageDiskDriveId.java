// Stand-in for the host's API: the id of a disk drive.
package com.hp.nss.storage;

import com.hp.nss.util.WWN128;

public class StorageDiskDriveId extends StorageObjectId
{
	private String myPath = "";
	private final WWN128 myWwn;
	private StorageDiskDriveType myType;
	private StoragePoolId myStoragePoolId;

	public StorageDiskDriveId(String id, String name, WWN128 wwn, StorageSystemId ssid, StorageDiskDriveType type,
		StoragePoolId spid)
	{
		super(id, name, ssid, StorageObjectType.STORAGE_DISK_DRIVE);
		myWwn = wwn;
		myType = type;
		myStoragePoolId = spid;
	}

	/** A lookup key: only the id is set. */
	public StorageDiskDriveId(String id)
	{
		this(id, null, null, null, null, null);
	}

	public String getPath()
	{
		return myPath;
	}

	public void setPath(String path)
	{
		myPath = path;
	}

	public WWN128 getWwn()
	{
		return myWwn;
	}

	public StorageDiskDriveType getType()
	{
		return myType;
	}

	public void setType(StorageDiskDriveType type)
	{
		myType = type;
	}

	public StoragePoolId getStoragePoolId()
	{
		return myStoragePoolId;
	}

	public void setStoragePoolId(StoragePoolId spid)
	{
		myStoragePoolId = spid;
	}
}
