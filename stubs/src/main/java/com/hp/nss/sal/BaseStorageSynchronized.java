// Stand-in for the host's API: base of a replica relation (id and name).
package com.hp.nss.sal;

import com.hp.nss.storage.StorageSynchronizedId;

public class BaseStorageSynchronized extends BaseSystemElement {
	public BaseStorageSynchronized(StorageSynchronizedId id) {
		super(id, id.getName());
	}

	public StorageSynchronizedId getStorageSynchronizedId() {
		return (StorageSynchronizedId) getIdentifier();
	}
}
