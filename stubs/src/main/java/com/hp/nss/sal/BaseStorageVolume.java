// Stand-in for the host's API: base of a storage volume (id, name, WWN and path from the id).
package com.hp.nss.sal;

import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.util.WWN128;

public class BaseStorageVolume extends BaseSystemElement {
	public BaseStorageVolume(StorageVolumeId id) {
		super(id, id.getName());
	}

	public StorageVolumeId getStorageVolumeId() {
		return (StorageVolumeId) getIdentifier();
	}

	public StorageObjectId getStorageObjectId() {
		return getStorageVolumeId();
	}

	public WWN128 getWwn() {
		return getStorageVolumeId().getWwn();
	}

	public String getPath() {
		return getStorageVolumeId().getPath();
	}
}
