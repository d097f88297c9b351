// Stand-in for the host's API: the id of a storage volume.
package com.hp.nss.storage;

import com.hp.nss.util.WWN128;

public class StorageVolumeId extends StorageObjectId
{
	private String myPath;
	private WWN128 myWwn;
	private StorageVolumeType myType;
	private StoragePoolId myStoragePoolId;

	public StorageVolumeId(String id, String name, String path, StorageSystemId ssid, WWN128 wwn, StorageVolumeType type,
		StoragePoolId spid)
	{
		super(id, name, ssid, StorageObjectType.STORAGE_VOLUME);
		myPath = path;
		myWwn = wwn;
		myType = type;
		myStoragePoolId = spid;
	}

	/** A volume id with no path. */
	public StorageVolumeId(String id, String name, StorageSystemId ssid, WWN128 wwn, StorageVolumeType type, StoragePoolId spid)
	{
		this(id, name, null, ssid, wwn, type, spid);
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

	public void setWwn(WWN128 wwn)
	{
		myWwn = wwn;
	}

	public StorageVolumeType getType()
	{
		return myType;
	}

	public void setType(StorageVolumeType type)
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
