// Stand-in for the host's API: base of a storage disk shelf (id and name).
package com.hp.nss.sal;

import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageDiskShelfId;

public class BaseStorageDiskShelf extends BaseSystemElement {
	public BaseStorageDiskShelf(StorageDiskShelfId id) {
		super(id, id.getName());
	}

	public StorageDiskShelfId getStorageDiskShelfId() {
		return (StorageDiskShelfId) getIdentifier();
	}

	public StorageObjectId getStorageObjectId() {
		return getStorageDiskShelfId();
	}
}
