// Stand-in for the host's API: the id of a storage pool (disk group).
package com.hp.nss.storage;

public class StoragePoolId extends StorageObjectId
{
	public StoragePoolId(String id, String name, StorageSystemId ssid)
	{
		super(id, name, ssid, StorageObjectType.STORAGE_POOL);
	}
}
