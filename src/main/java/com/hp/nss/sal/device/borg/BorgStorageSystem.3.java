package com.hp.nss.sal.device.borg;
import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.ManagementPathId;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.NoSuchManagementPathException;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectType;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.util.WWN128;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BorgStorageSystem extends BaseStorageSystem implements StorageSystem {

	private VcsVersionEnum myVcsVersion = VcsVersionEnum.VUNKNOWN;

	private boolean myExtraBorgDebug = false;

	private SalLoggerI myLogger = null;

	private SalLoggerI myRefreshLogger = null;

	CvInstance myCvInstance = null;

	UnlockableProtectedHashMap myStorageVolumesCache = new UnlockableProtectedHashMap();

	private ProtectedHashMap myStorageVolumesLunIdIndex = new ProtectedHashMap();

	UnlockableProtectedHashMap myDrmGroupsCache = new UnlockableProtectedHashMap();

	private void updateStorageVolumeByLunIdIndex() {
		try {
			// The index is rebuilt from scratch from the cache keys. Volumes without a WWN are
			// left out, and when two keys share a WWN the later one wins.
			myStorageVolumesLunIdIndex.lockWrite();
			myStorageVolumesLunIdIndex.clear();
			Iterator vdIt = myStorageVolumesCache.keySet().iterator();
			while (vdIt.hasNext()) {
				StorageVolumeId svid = (StorageVolumeId) vdIt.next();
				WWN128 wwn = svid.getWwn();
				if (wwn != null) {
					myStorageVolumesLunIdIndex.put(svid.getWwn(), svid);
				}
			}
		} catch (Exception ex) {
			myRefreshLogger.logIgnoredException(ex);
		} finally {
			myStorageVolumesLunIdIndex.unlock();
		}

	}

	public void deleteStorageVolume(StorageVolumeId svid) throws SalServerException, SystemElementNotFoundException {
		if (myCvInstance.isDisabled()) {
			throw new SalServerException("Appliance disabled", 2310399385399197731L);
		}

		String name;
		try {
			name = svid.getName();
		} catch (Exception err) {
			// The name is used only in log text and the thread name, so a failing lookup must not
			// stop the delete.
			name = "";
		}

		myLogger.log3(getName() + ":" + "deleteStorageVolume" + ":" + name);
		Thread.currentThread().setName(getName() + ":" + "deleteStorageVolume" + ":" + name);
		BorgStorageVolume bsv = (BorgStorageVolume) getStorageVolume(svid);

		// Read before the refresh and delete, so the parent folder can still be refreshed after
		// the volume is gone.
		String folderIdStr = bsv.myParentId;

		try {
			bsv.refreshFromArray();
		} catch (SalServerException sse) {
			throw new SalServerException("deleteStorageVolume (refresh) error for " + name + sse.getMessage(), sse.getErrorCode());
		}

		if (bsv.isDeleted()) {
			myLogger.log3(getName() + ":" + "deleteStorageVolume" + ":" + name + " - was deleted outside RSM");
			return;
		}

		BorgConnection connection = null;

		boolean waitNeeded = false;

		// Kept before deletion so the clone source can be refreshed afterwards. Its refresh errors
		// are only logged.
		BorgStorageVolume cloneSrc = bsv.myCloneSrc;

		try {
			connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			boolean connectOk = connection.connect();
			if (!connectOk) {
				throwSSEConnectionException("delete storage volume", null);
			}

			BorgTransaction borgTransaction = new BorgTransaction(connection);

			if (borgTransaction.execTransaction(BorgMessages.getDeleteStorageVolumeRequest(getHsvId(), svid.getId().toString()))) {
				waitNeeded = true;
			} else {
				// Code 9012 only marks the volume deleted and returns normally; any other failure
				// throws, and 600054 also marks this whole system unmanaged first.
				if (borgTransaction.getResponseCode() == 9012) {
					bsv.setDeleted();
				} else {
					if (borgTransaction.getResponseCode() == 600054) {
						this.setUnmanaged();
					}
					SalServerException sme = new SalServerException("deleteStorageVolume error for " + name + " - " + CvInstance.ourExtApiName + " error: Code = " + borgTransaction.getResponseCode() + ", Description = "
							+ borgTransaction.getResponseDecription(), 2310399385399197745L);
					myLogger.log1(sme.toString());
					throw sme;
				}
			}
		} catch (BadConnection bce) {
			throwSSEConnectionException("delete storage volume", bce);
		} finally {
			if (connection != null)
				connection.disconnect();
			// Runs on success and on failure, so the volume data is always marked updated.
			setSvUpdated();
		}

		// poll the array until it reports the volume as deleted
		if (waitNeeded) {
			long startWaitTime = System.currentTimeMillis();
			int retries = 0;
			// Polls for at most 120 s: the first 10 retries sleep 2 s (about 20 s), then every 10
			// s, so roughly 8 more polls fit. On timeout the loop just ends and the method returns
			// without an error.
			while ((System.currentTimeMillis() - startWaitTime) < (120 * 1000)) {
				myLogger.log3("low level refreshing " + bsv.getName() + " - waiting for delete to complete");
				bsv.refreshFromArray(connection);
				if (bsv.isDeleted())
					break;
				try {
					if (retries < 10) {
						Thread.sleep(2000);
						retries++;
					} else {
						Thread.sleep(10000);
					}
				} catch (InterruptedException ex) {
					myLogger.logIgnoredException(ex);
				}
			}
		}

		if (cloneSrc != null)
			try {
				cloneSrc.refreshFromArray();
			} catch (Exception ignore) {
				myLogger.logIgnoredException(ignore);
			}

		BorgFolder.refreshFolderTreeFromId(this, connection, folderIdStr, "");

	}

	/**
	 * Only consistency-set ids are kept and other types are dropped silently. If none remain,
	 * failover throws "Nothing can be failed over".
	 */
	public void multipleFailover(List soids) throws SalServerException, SalServerException {

		List conSets = new ArrayList();
		Iterator it = soids.iterator();
		while (it.hasNext()) {
			StorageObjectId soid = (StorageObjectId) it.next();
			if (soid.getStorageObjectType().equals(StorageObjectType.STORAGE_CONSISTENCY_SET)) {
				conSets.add(soid);
			}
		}
		failover(conSets, false, null);
	}

	public void multipleFailover(List soids, String eventDest) throws SalServerException, SalServerException {

		List conSets = new ArrayList();
		Iterator it = soids.iterator();
		while (it.hasNext()) {
			StorageObjectId soid = (StorageObjectId) it.next();
			if (soid.getStorageObjectType().equals(StorageObjectType.STORAGE_CONSISTENCY_SET)) {
				conSets.add(soid);
			}
		}
		failover(conSets, false, eventDest);
	}

	/**
	 * Same as multipleFailover, but each group gets its own suspend-on-failover request with
	 * retries instead of one batched request.
	 */
	public void multipleFailoverForcedSuspend(List soids) throws SalServerException, SalServerException {

		List conSets = new ArrayList();
		Iterator it = soids.iterator();
		while (it.hasNext()) {
			StorageObjectId soid = (StorageObjectId) it.next();
			if (soid.getStorageObjectType().equals(StorageObjectType.STORAGE_CONSISTENCY_SET)) {
				conSets.add(soid);
			}
		}

		failover(conSets, true, null);
	}

	public void multipleFailoverForcedSuspend(List soids, String eventDest) throws SalServerException, SalServerException {

		List conSets = new ArrayList();
		Iterator it = soids.iterator();
		while (it.hasNext()) {
			StorageObjectId soid = (StorageObjectId) it.next();
			if (soid.getStorageObjectType().equals(StorageObjectType.STORAGE_CONSISTENCY_SET)) {
				conSets.add(soid);
			}
		}

		failover(conSets, true, eventDest);
	}

	void failover(List conSets, boolean suspendLink, String eventDest) throws SalServerException {

		ArrayList conSetsToFailover = new ArrayList();
		ArrayList conSetsFailedOverOk = new ArrayList();

		Iterator it = conSets.iterator();
		while (it.hasNext()) {
			StorageObjectId soid = (StorageObjectId) it.next();
			try {
				BorgDrmGroup conSet = getBorgDrmGroup(soid);
				// a source group is failed over through its destination group
				if (conSet.isSource() && conSet.myBstsy != null) {
					BorgDrmGroup dest = conSet.myBstsy.getTargetBorgDrmGroup();
					if (dest != null)
						conSet = dest;
				}

				if (conSet.canFailover()) {
					if (!conSetsToFailover.contains(conSet)) {
						this.myLogger.log3("Preparing to failover " + conSet.getName());
						conSetsToFailover.add(conSet);
					}
				} else {
					SalServerException e = new SalServerException("failover failed: " + conSet.getName() + " - Cannot be failed over in current state", 2310399385399197746L);
					this.myLogger.log1(e.toString());
					throw e;

				}
			} catch (Exception e) {
				this.myLogger.log1("Exception locating ConsistencySet " + soid.getName() + " (ignoring this one): " + e.toString());
			}
		}

		if (conSetsToFailover.size() < 1) {

			String msg = "Nothing can be failed over for StorageSystem " + getName();
			this.myLogger.log1(msg);
			SalServerException e = new SalServerException(msg, 2310399385399197746L);
			throw e;
		}

		Thread.currentThread().setName(getName() + ":" + "failover");
		BorgConnection connection = null;

		try {
			connection = this.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			boolean connectOk = connection.connect();
			if (!connectOk) {
				throwSSEConnectionException("failover", null);
			}

			BorgTransaction transaction = new BorgTransaction(connection);

			StringBuffer failureSb = new StringBuffer();
			if (suspendLink) {

				Iterator itConSetToFailover = conSetsToFailover.iterator();
				while (itConSetToFailover.hasNext()) {
					BorgDrmGroup bdrm = (BorgDrmGroup) itConSetToFailover.next();
					String drName = bdrm.myStorageSystem.getName() + ":" + bdrm.getName();
					long stRetriesTime = System.currentTimeMillis();
					while ((System.currentTimeMillis() - stRetriesTime) < (120 * 1000)) {
						transaction.clear();
						if (!transaction.execNonValidatedTransaction(BorgMessages.getDrmsuspendOnFailoverRequest(bdrm.myStorageSystem.getHsvId(), bdrm.getHsvId(), suspendLink))) {

							if (eventDest != null && eventDest.length() > 0) {
								this.myLogger.sendEvent(eventDest, 1, "sal.failover.failed", new String[] { drName, transaction.getResponseDecription() });
							}
							this.myLogger.log3("faileover retry will be done after 10s sleep");
							try {
								Thread.sleep(10000);
							} catch (Exception ignore) {
							}
						} else {
							conSetsFailedOverOk.add(bdrm);

							this.myLogger.log3("failover success for " + drName);

							if (eventDest != null && eventDest.length() > 0)
								this.myLogger.sendEvent(eventDest, 3, "sal.failover.success", new String[] { drName, "Success" });
							break;
						}
					}
					// Checked after the retry loop, so only the last attempt's code counts. When
					// 120 s run out on failures, the last description goes into the failure list.
					if (transaction.getResponseCode() != 0) {
						if (failureSb.length() > 0)
							failureSb.append(", ");
						failureSb.append(drName + "=" + transaction.getResponseDecription());
					}
				}
			} else {

				transaction.execNonValidatedTransaction(BorgMessages.getFastFailoverRequest(conSetsToFailover));

				try {
					ArrayList retries = processFailoverResults(transaction, conSetsToFailover, conSetsFailedOverOk, eventDest, failureSb);
					long stRetriesTime = System.currentTimeMillis();
					while (retries.size() > 0 && (System.currentTimeMillis() - stRetriesTime) < (120 * 1000)) {
						this.myLogger.log3("faileover retries will be done after 10s sleep");
						try {
							Thread.sleep(10000);
						} catch (Exception ignore) {
						}
						transaction.clear();
						// Reset each round, so only the failures of the last round are reported at
						// the end.
						failureSb = new StringBuffer();
						transaction.execNonValidatedTransaction(BorgMessages.getFastFailoverRequest(retries));
						retries = processFailoverResults(transaction, conSetsToFailover, conSetsFailedOverOk, eventDest, failureSb);
					}
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}

			myLogger.log3("Refreshing failed over DRGroups");
			it = conSetsFailedOverOk.iterator();
			while (it.hasNext()) {
				BorgDrmGroup conSet = (BorgDrmGroup) it.next();
				BorgStorageSynchronized bstsy = conSet.getBorgStorageSynchronized();
				// Both sides are refreshed because failover swaps their roles. Refresh errors are
				// ignored so one group does not stop the rest.
				if (bstsy != null) {
					BorgDrmGroup src = bstsy.getSourceBorgDrmGroup();
					BorgDrmGroup dest = bstsy.getTargetBorgDrmGroup();
					if (src != null) {
						try {
							src.refreshFromArray(connection);
						} catch (SalServerException ex) {
						}
					}
					if (dest != null) {
						try {
							dest.refreshFromArray(connection);
						} catch (SalServerException ex) {
						}
					}
				}
				if (bstsy != null && bstsy.getSourceBorgDrmGroup() != null) {
					myLogger.log(3, "After Failover new source = " + bstsy.getSourceBorgDrmGroup().getName() + " on System " + bstsy.getSourceBorgDrmGroup().getStorageSystem().getName());
				}
			}

			// Named failures are reported before the count check, so that message carries
			// per-group detail.
			if (failureSb.length() > 0) {
				SalServerException e = new SalServerException("Failover failures : " + failureSb.toString(), 2310399385399197746L);
				this.myLogger.log1(e.toString());
				throw e;
			}

			if (conSetsFailedOverOk.size() != conSetsToFailover.size()) {
				SalServerException e = new SalServerException(CvInstance.ourExtApiName + "failure: " + transaction.getResponseDecription(), 2310399385399197746L);
				this.myLogger.log1(e.toString());
				throw e;
			}

		} catch (BadConnection bc) {
			throwSSEConnectionException("failover", bc);
		} finally {
			// DR data is marked updated only when a connection was created.
			if (connection != null) {
				connection.disconnect();
				setDrUpdated();
			}
		}
	}

	/**
	 * Appends ok groups to conSetsFailedOverOk and returns the groups whose status is not "0".
	 * Each of those also goes into failureSb.
	 */
	private ArrayList processFailoverResults(BorgTransaction transaction, ArrayList conSetsToFailover, ArrayList conSetsFailedOverOk, String eventDest, StringBuffer failureSb) {
		ArrayList retries = new ArrayList();

		List statusList = BorgMessages.listElementValues(transaction, "failoverstatus");
		List descOverList = BorgMessages.listElementValues(transaction, "failoverstatusdescription");
		List drHexIdList = BorgMessages.listElementValues(transaction, "drmhexuid");

		Iterator stIt = statusList.iterator();
		Iterator descIt = descOverList.iterator();
		Iterator drHexIt = drHexIdList.iterator();
		// The three element lists are matched by position and the walk stops at the shortest, so a
		// trailing entry without all three values is ignored.
		while (stIt.hasNext() && descIt.hasNext() && drHexIt.hasNext()) {
			String status = (String) stIt.next();
			String desc = (String) descIt.next();
			String drHexId = (String) drHexIt.next();
			Iterator csIt = conSetsToFailover.iterator();

			while (csIt.hasNext()) {
				BorgDrmGroup bdrm = (BorgDrmGroup) csIt.next();

				// Reply entries are matched to requested groups by hex uid, ignoring case. An
				// entry matching no requested group is dropped, and that group is neither retried
				// nor counted as ok.
				if (bdrm.getHexUid().equalsIgnoreCase(drHexId)) {

					String drName = bdrm.myStorageSystem.getName() + ":" + bdrm.getName();

					if (status.equals("0")) {
						this.myLogger.log3("faileover success for " + drName);
						conSetsFailedOverOk.add(bdrm);
						if (eventDest != null && eventDest.length() > 0) {
							this.myLogger.sendEvent(eventDest, 3, "sal.failover.success", new String[] { drName, desc });
						}
					} else {
						retries.add(bdrm);
						this.myLogger.log3("faileover retry for " + drName + " reason : " + desc);

						if (eventDest != null && eventDest.length() > 0) {
							this.myLogger.sendEvent(eventDest, 3, "sal.failover.retry", new String[] { drName, desc });
						}
						if (failureSb.length() > 0)
							failureSb.append(", ");

						failureSb.append(drName + "=" + desc);
					}

					break;
				}
			}
		}

		return retries;
	}

	@Override
	public List listConsistencySets() {

		ArrayList list = new ArrayList();

		if (!myCvInstance.isDisabled()) {
			// Iterates over a copy of the keys. Deleted groups and groups with no members are not
			// listed, and a disabled appliance gives an empty list.
			ArrayList glist = new ArrayList(myDrmGroupsCache.keySet());
			Iterator git = glist.iterator();
			while (git.hasNext()) {
				BorgDrmGroup bdrg = (BorgDrmGroup) myDrmGroupsCache.get(git.next());
				if (bdrg != null && !bdrg.isDeleted()) {
					if (bdrg.listMembers().size() > 0) {
						list.add(bdrg.getStorageObjectId());
					}
				}
			}
		}

		return list;
	}

	@Override
	public ConsistencySet getConsistencySet(StorageObjectId soid) throws SystemElementNotFoundException {
		if (myCvInstance.isDisabled()) {
			throw new SystemElementNotFoundException("Appliance is disabled", 2310399385399197731L);
		}

		BorgDrmGroup bdrg = (BorgDrmGroup) myDrmGroupsCache.get(soid);
		if (bdrg == null) {
			throw new SystemElementNotFoundException(soid.getName() + " Not found.", 2310364201027109635L);
		}

		return bdrg;
	}

	public List listAvailableCopyTypes(StorageObjectId soid) {
		if (!myCvInstance.isDisabled()) {
			if (soid.getStorageObjectType().equals(StorageObjectType.STORAGE_VOLUME)) {
				BorgStorageVolume bsv = (BorgStorageVolume) myStorageVolumesCache.get(soid);
				if (bsv != null) {
					return bsv.listAvailableCopyTypes();
				}
			}
		}

		return new ArrayList();
	}

	@Override
	public List listAvailableRemoteReplicationDestinationSystemIds() {

		ArrayList candidateSysIds = listCurrentRemoteReplicationDestinationSystemIds();
		StorageSystemId thisSsId = getStorageSystemId();

		// New partners are looked for only while this system has fewer than 2 current ones. A
		// candidate must itself have fewer than 2.
		if (candidateSysIds.size() < 2) {

			List manPathIds = myCvInstance.listManagementPaths(true);
			Iterator manPathIt = manPathIds.iterator();
			while (manPathIt.hasNext()) {
				ManagementPathId mpid = (ManagementPathId) manPathIt.next();
				try {
					BorgManagementPath mp = (BorgManagementPath) myCvInstance.getManagementPath(mpid);
					BorgStorageSystem bss = mp.getBorgStorageSystem();

					if (!(bss.getStorageSystemId().equals(thisSsId)) && bss.isManaged() && bss.getState().isStateOperational() && bss.caLicensed()) {

						if (bss.listCurrentRemoteReplicationDestinationSystemIds().size() < 2) {

							// we are v3, ok to add

							if (this.myVcsVersion.getValue() == 3) {
								addSsIdToListNoDuplicates(candidateSysIds, bss.getStorageSystemId());
							}

							// if we are v4 or later then add if they are v3 or later

							else if (this.myVcsVersion.getValue() >= 4) {
								if (bss.myVcsVersion.getValue() >= 3) {
									addSsIdToListNoDuplicates(candidateSysIds, bss.getStorageSystemId());
								}
							}
							// we are below v3 so add only if they are v3 or lower
							else {
								if (bss.myVcsVersion.getValue() <= 3) {
									addSsIdToListNoDuplicates(candidateSysIds, bss.getStorageSystemId());
								}
							}
						}
					}
				} catch (NoSuchManagementPathException ignore) {
				}
			}
		}

		// Current partners go through this filter as well, so one that has reached its DR group
		// limit, is not operational or is not licensed is dropped.
		ArrayList validSysIds = new ArrayList();
		Iterator it = candidateSysIds.iterator();
		while (it.hasNext()) {
			StorageSystemId ssId = (StorageSystemId) it.next();

			if (ssId == null)
				continue;

			if (ssId.equals(thisSsId)) {
				continue;
			}

			BorgStorageSystem bss = myCvInstance.getBorgStorageSystem(ssId);
			if (bss != null) {
				if (!bss.maxDrGroupsReached() && bss.getState().isStateOperational() && bss.caLicensed()) {
					validSysIds.add(ssId);
				}
			}
		}

		if (myExtraBorgDebug) {
			StringBuffer sb = new StringBuffer("List of available remotes for " + this.getName() + "(" + this.getWwn().toString() + "): ");
			Iterator vit = validSysIds.iterator();
			while (vit.hasNext()) {
				StorageSystemId vssid = (StorageSystemId) vit.next();
				sb.append(vssid.getName() + "(" + vssid.getWwn().toString() + ")");
				if (vit.hasNext())
					sb.append(", ");
			}
			myLogger.log4(sb.toString());
		}

		return validSysIds;
	}

	private ArrayList listCurrentRemoteReplicationDestinationSystemIds() {

		ArrayList currSysIds = new ArrayList();
		StorageSystemId thisSsId = getStorageSystemId();

		List stsyIdList = myCvInstance.listAnyDrStorageSynchronizedIds(thisSsId);
		Iterator stsyIdIt = stsyIdList.iterator();
		while (stsyIdIt.hasNext()) {
			try {
				StorageSynchronizedId systId = (StorageSynchronizedId) stsyIdIt.next();
				if (systId != null) {
					StorageObjectId srcId = systId.getSourceStorageObjectId();
					StorageObjectId trgId = systId.getTargetStorageObjectId();

					if (srcId != null && trgId != null) {

						StorageSystemId srcSsId = srcId.getStorageSystemId();
						StorageSystemId destSsId = trgId.getStorageSystemId();

						// The other side of each pair is recorded. If this system is not the
						// source, the source side is taken.
						if (thisSsId.equals(srcSsId)) {
							addSsIdToListNoDuplicates(currSysIds, destSsId);
						} else {
							addSsIdToListNoDuplicates(currSysIds, srcSsId);
						}
					}
				}
			} catch (Exception unexpected) {
				myLogger.logIgnoredException(unexpected);
			}
		}

		return currSysIds;
	}

	/**
	 * Linear scan using equals. A null id can be added here; the caller skips nulls later.
	 */
	private void addSsIdToListNoDuplicates(ArrayList theList, StorageSystemId ssIdToAdd) {
		Iterator it = theList.iterator();
		while (it.hasNext()) {
			StorageSystemId ssId = (StorageSystemId) it.next();
			if (ssId.equals(ssIdToAdd)) {
				return;
			}
		}
		theList.add(ssIdToAdd);
	}

}
