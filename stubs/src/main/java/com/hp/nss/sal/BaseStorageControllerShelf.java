// Stand-in for the host's API: base of a storage controller shelf (id and name).
package com.hp.nss.sal;

import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageControllerShelfId;

public class BaseStorageControllerShelf extends BaseSystemElement {
	public BaseStorageControllerShelf(StorageControllerShelfId id) {
		super(id, id.getName());
	}

	public StorageControllerShelfId getStorageControllerShelfId() {
		return (StorageControllerShelfId) getIdentifier();
	}

	public StorageObjectId getStorageObjectId() {
		return getStorageControllerShelfId();
	}
}
