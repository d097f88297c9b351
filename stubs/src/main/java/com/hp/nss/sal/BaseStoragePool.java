// Stand-in for the host's API: base of a storage pool (id and name).
package com.hp.nss.sal;

import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StoragePoolId;

public class BaseStoragePool extends BaseSystemElement {
	public BaseStoragePool(StoragePoolId id) {
		super(id, id.getName());
	}

	public StoragePoolId getStoragePoolId() {
		return (StoragePoolId) getIdentifier();
	}

	public StorageObjectId getStorageObjectId() {
		return getStoragePoolId();
	}
}
