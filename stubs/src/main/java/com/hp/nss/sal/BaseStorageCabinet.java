// Stand-in for the host's API: base of a storage cabinet (id and name).
package com.hp.nss.sal;

import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageCabinetId;

public class BaseStorageCabinet extends BaseSystemElement {
	public BaseStorageCabinet(StorageCabinetId id) {
		super(id, id.getName());
	}

	public StorageCabinetId getStorageCabinetId() {
		return (StorageCabinetId) getIdentifier();
	}

	public StorageObjectId getStorageObjectId() {
		return getStorageCabinetId();
	}
}
