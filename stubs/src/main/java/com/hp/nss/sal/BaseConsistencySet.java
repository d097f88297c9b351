// Stand-in for the host's API: base of a consistency set (id, name and its operations).
package com.hp.nss.sal;

import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.StorageObjectId;
import java.util.List;

public abstract class BaseConsistencySet extends BaseSystemElement {
	public BaseConsistencySet(StorageObjectId id) {
		super(id, id.getName());
	}

	public abstract void setComments(String comments) throws SalServerException;

	public abstract void setMaxLogSize(long size) throws SalServerException;

	public abstract void setFailsafeMode(boolean on) throws SalServerException;

	public abstract boolean canFailover();

	public abstract boolean canDoFullCopy();

	public abstract void doFullCopy() throws SalServerException;

	public abstract void failover() throws SalServerException;

	public abstract void failover(boolean force) throws SalServerException;

	public abstract List listSupportedSourceModes();

	public abstract List listRequestedSourceModes();
}
