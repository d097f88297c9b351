// Stand-in for the host's API: base of a storage system (id, name, WWN from the id).
package com.hp.nss.sal;

import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageSystemStateEnum;
import com.hp.nss.util.WWN64;
import java.util.List;

public abstract class BaseStorageSystem extends BaseSystemElement {
	public BaseStorageSystem(StorageSystemId id) {
		super(id, id.getName());
	}

	public StorageSystemId getStorageSystemId() {
		return (StorageSystemId) getIdentifier();
	}

	public WWN64 getWwn() {
		return getStorageSystemId().getWwn();
	}

	public abstract StorageSystemStateEnum getState();

	/** Re-reads the system's settings from its configuration bean. */
	public abstract void syncToConfigBean();

	public abstract List listConsistencySets();

	public abstract ConsistencySet getConsistencySet(StorageObjectId id) throws SystemElementNotFoundException;

	public abstract List listAvailableRemoteReplicationDestinationSystemIds();
}
