// Stand-in for the host's API: base of a disk drive (id, name, type and pool).
package com.hp.nss.sal;

import com.hp.nss.storage.StorageDiskDriveId;
import com.hp.nss.storage.StorageDiskDriveType;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StoragePoolId;

public class BaseStorageDiskDrive extends BaseSystemElement {
	private StorageDiskDriveType myType;
	private StoragePoolId myStoragePoolId;

	public BaseStorageDiskDrive(StorageDiskDriveId id) {
		super(id, id.getName());
		myType = id.getType();
		myStoragePoolId = id.getStoragePoolId();
	}

	public StorageDiskDriveId getStorageDiskDriveId() {
		return (StorageDiskDriveId) getIdentifier();
	}

	public StorageObjectId getStorageObjectId() {
		return getStorageDiskDriveId();
	}

	public StorageDiskDriveType getType() {
		return myType;
	}

	public void setType(StorageDiskDriveType type) {
		myType = type;
	}

	public StoragePoolId getStoragePoolId() {
		return myStoragePoolId;
	}

	public void setStoragePoolId(StoragePoolId id) {
		myStoragePoolId = id;
	}
}
