// Stand-in for the host's API: base of a storage controller (id and name).
package com.hp.nss.sal;

import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageControllerId;

public class BaseStorageController extends BaseSystemElement {
	public BaseStorageController(StorageControllerId id) {
		super(id, id.getName());
	}

	public StorageControllerId getStorageControllerId() {
		return (StorageControllerId) getIdentifier();
	}

	public StorageObjectId getStorageObjectId() {
		return getStorageControllerId();
	}
}
