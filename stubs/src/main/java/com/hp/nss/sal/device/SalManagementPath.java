// Stand-in for the host's API: base of a management path to a storage system (refresh counts, deleted flag).
package com.hp.nss.sal.device;

import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.BaseSystemElement;
import com.hp.nss.sal.ManagementPathId;
import com.hp.nss.sal.exception.SalServerException;

public abstract class SalManagementPath extends BaseSystemElement {
	protected BaseStorageSystem mySalStorageSystem;
	private volatile long myRefreshCount;
	private volatile long myRefreshFailureCount;
	private volatile boolean myDeleted;

	public SalManagementPath(ManagementPathId id, BaseStorageSystem ss, SalDeviceHandlerInfo dhInfo) {
		super(id, id.getName());
		mySalStorageSystem = ss;
	}

	/** Counts are changed by the path's one refresh thread; nothing here blocks. */
	public abstract String getPathDescription();

	public abstract void refresh(boolean full, boolean block) throws SalServerException;

	public BaseStorageSystem getSalStorageSystem() {
		return mySalStorageSystem;
	}

	/** Tells the storage system to re-read its configuration bean. */
	public void syncToConfigBean() {
		mySalStorageSystem.syncToConfigBean();
	}

	public long getRefreshCount() {
		return myRefreshCount;
	}

	/** Failures since the last successful refresh. */
	public long getRefreshFailureCount() {
		return myRefreshFailureCount;
	}

	public void incrementRefreshedCount() {
		myRefreshCount++;
		myRefreshFailureCount = 0;
	}

	public void incrementRefreshFailureCount() {
		myRefreshFailureCount++;
	}

	public boolean isDeleted() {
		return myDeleted;
	}

	public void setDeleted() {
		myDeleted = true;
	}
}
