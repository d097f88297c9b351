package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseConsistencySet;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN128;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Borg implementation of the ConsistencySet interface.
 * 
 * @see ConsistencySet
 * 
 */
public class BorgDrmGroup extends BaseConsistencySet implements
		ConsistencySet {

	private String myLogstateStr = "";

	private String myWritemoderequestedStr = "";

	private String myWritemodeStr = "";

	String mySuspendstateStr = "";

	/**
	 * Milliseconds to wait between member changes.
	 */
	private int myBorgDelayAfterAddMember = 10000; // Ten seconds

	/**
	 * Starts at construction time, so even the first member removal on a new group waits out the
	 * delay.
	 */
	private long myLastMemberChangeTime = System.currentTimeMillis();

	private String myTargCellHsvId = "";

	private String myRemInvariantId = "";

	final BorgStorageSystem myStorageSystem;

	/**
	 * Guarded by synchronizing on the list itself. Readers copy it under the lock before
	 * iterating.
	 */
	ArrayList myStorageVolumes = new ArrayList(50);

	private SalLoggerI myLogger;

	BorgStorageSynchronized myBstsy = null;

	private String myHexUid = "";

	private boolean myModeIsEA = false;
    
    String myParentId = "";

	private void setNoReadMode(boolean only_if_synchronized)
			throws SalServerException {
		checkStorageSynchronized();
		// Only the source group sends this request. If no source group is known, this returns
		// without any change or error.
		if (!getLatestIAmSource()) {
			// Only the source group can change this; forward to it
			if (myBstsy != null) {
				BorgDrmGroup drg = myBstsy.getSourceBorgDrmGroup();
				if (drg != null) {
					drg.setNoReadMode(only_if_synchronized);
				}
			}
			return;
		}
		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(
					myLogger, SalUserRoleEnum.MANAGE);

			if (!connection.connect())
				this.throwSSEConnectionException("set no read mode", null);

			BorgTransaction transaction = new BorgTransaction(connection);

			if (!transaction.execTransaction(BorgMessages
					.getDrmNoReadModeRequest(myStorageSystem.getHsvId(),
							this.getHsvId(), only_if_synchronized))) {
				SalServerException e = new SalServerException("setAccessMode "
						+ "failed for DrmGroup " + getName() + "- "
						+ CvInstance.ourExtApiName + " error: Code = "
						+ transaction.getResponseCode() + ", Description = "
						+ transaction.getResponseDecription(), 2310399385399197752L);
				myLogger.log1(e.toString());
				throw e;
			}
			// Refreshes over the same connection before the finally block disconnects it.
			this.refresh(connection);
		} catch (BadConnection bc) {
			throwSSEConnectionException("set no read mode", bc);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	private void removeVd(StorageVolumeId svid, boolean deleteReplica)
			throws SalServerException {
		checkStorageSynchronized();
		BorgStorageVolume bsv = null;
		BorgStorageVolume remoteBsv = null;
		try {
			bsv = (BorgStorageVolume) myStorageSystem.getStorageVolume(svid);
			remoteBsv = (BorgStorageVolume) bsv.getRemoteVd();
		} catch (Exception ex) {
			throw new SalServerException(ex.toString(), 2310399385399197739L);
		}
		// A destination group never removes members itself. It forwards to the source with the
		// remote volume's id. If the other end also claims to be a destination, the state is
		// rejected.
		if (!getLatestIAmSource() && myBstsy != null) {
			BorgDrmGroup srcCs = myBstsy.getSourceBorgDrmGroup();
			if ((srcCs != null) && !srcCs.isDeleted()) {
				if (srcCs.getLatestIAmSource()) {
					srcCs.removeVd(remoteBsv.getStorageVolumeId(), deleteReplica);
					return;
				} else {
					throw new SalServerException(
							"Bad intermediate state: 2 destination DRGroups", 2310399385399197716L);
				}
			}
		}
		// Removal is refused while the destination copy of the volume is presented to any host.
		if (remoteBsv != null) {
			List remotePresentations = remoteBsv.listPresentationIds();
			if (remotePresentations.size() > 0)
				throw new SalServerException("Failed: destination VD is presented", 2310399385399197717L);
		}
		BorgDrmGroup drg = bsv.getDrmGroup();
		// Membership is decided by the group's hex uid, compared case-insensitively.
		if ((drg == null) || !drg.getHexUid().equalsIgnoreCase(myHexUid))
			throw new SalServerException("StorageVolume is not a member of " + getName(), 2310399385399197718L);

		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(
					myLogger, SalUserRoleEnum.MANAGE);

			if (!connection.connect())
				throwSSEConnectionException("remove member", null);

			BorgTransaction transaction = new BorgTransaction(connection);
			// Blocks until at least myBorgDelayAfterAddMember ms have passed since the last member
			// change, polling once a second. If the last change was 3.5 s ago, this sleeps about 7
			// times. Interrupts are swallowed, so the wait cannot be cut short.
			while ((System.currentTimeMillis() - myLastMemberChangeTime) < myBorgDelayAfterAddMember) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {
				}
			}
			myLastMemberChangeTime = System.currentTimeMillis();
			// Do the remove member stuff here
			myLogger.log3("Removing StorageVolume: " + svid.getName()
					+ ", from DrmGroup: " + this.getName()
					+ ", delete replica=" + deleteReplica);
			if (!transaction.execTransaction(BorgMessages
					.getRemoveVdFromDrmGroupRequest(myStorageSystem.getHsvId(),

					svid, deleteReplica))) {
				SalServerException e = new SalServerException(
						"DR replication failed " + "(while removing StorageVolume: " + svid.getName()
								+ ") for DR Group: " + getName() + "- "

								+ CvInstance.ourExtApiName + " error: Code="
								+ transaction.getResponseCode()
								+ ", Description="
								+ transaction.getResponseDecription(), 2310399385399197719L);
				myLogger.log1(e.toString());
				throw e;
			}
			// The array has already accepted the removal. Failures in this local cleanup are
			// printed and swallowed, so the caller still sees success.
			try {
				if (bsv != null) {
					bsv.removeRemoteInfo(); // Bummer if this fails. You will
					// have to rely on a restart.
					BorgFolder.refreshFolderTreeFromId(bsv.myStorageSystem,
							connection, bsv.myParentId, "");
				}
				if (remoteBsv != null) {
					remoteBsv.removeRemoteInfo(); // Bummer if this fails. You
					// will have to rely on a
					// restart.
					BorgFolder.refreshFolderTreeFromId(remoteBsv.myStorageSystem,
							connection, remoteBsv.myParentId, "");
				}
				if (myBstsy != null) {
					BorgDrmGroup remDrg = myBstsy.getTargetBorgDrmGroup();
					if ((remDrg != null) && (remoteBsv != null)) {
						// Mirrors the removal into the target group's cached membership so both
						// ends agree without a refresh.
						remDrg.removeMemberIfNotAlreadyRemoved(remoteBsv
								.getStorageVolumeId(), deleteReplica);
					}
				}
				boolean needDelete = false;
				// Removal and emptiness check happen under one lock. A group whose last member
				// leaves is marked deleted.
				synchronized (myStorageVolumes) {
					myStorageVolumes.remove(bsv);
					List mbrs = listMembers();
					if (mbrs.size() < 1)
						needDelete = true;
				}
				if (needDelete)
					setDeleted();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			myLogger.log3("Volume: " + svid.getName()
					+ " successfully removed from DrmGroup: " + this.getName()
					+ ", delete replica=" + deleteReplica);
		} catch (BadConnection bc) {
			throwSSEConnectionException("remove member", bc);
		} finally {
			// This runs on success and failure alike, so the next add or remove always waits the
			// full delay after this attempt ends.
			myLastMemberChangeTime = System.currentTimeMillis();
		}
	}

	private void updateMembers(String members) {
		checkStorageSynchronized();
		SalLoggerI sl = myStorageSystem.getRefreshLogger();
		List mems = BorgMessages.listElementValues(members, "member");
		Iterator mIt = mems.iterator();
		StoragePoolId spid;

		// Snapshot of current members, copied under the lock. Each member found in the reply is
		// struck off, and whatever remains afterwards is culled.
		ArrayList cullableVols = new ArrayList();
		synchronized (myStorageVolumes) {
			Iterator sit = myStorageVolumes.iterator();
			while (sit.hasNext()) {
				cullableVols.add(sit.next());
			}
		}
		while (mIt.hasNext()) {
			String mInfo = (String) mIt.next();
			try {
				String hsvVdId = BorgMessages.getFirstElementValue(mInfo, "objectid");
				spid = BorgStoragePool.getFabricatedUngroupedStoragePoolId(myStorageSystem);

				StorageVolumeId svid = new StorageVolumeId(hsvVdId,
						"Unknown", myStorageSystem.getStorageSystemId(), new WWN128(0L, 0L),
						StorageVolumeType.ORIGINAL, spid);

				BorgStorageVolume bsv = (BorgStorageVolume) myStorageSystem.myStorageVolumesCache.get(svid);
				if (bsv == null) {
					RaidLevel rl = BorgMessages.getRaidLevelFromBorgString(BorgMessages
							.getFirstElementValue(mInfo, "redundancy", true));
					bsv = myStorageSystem.addConstructingVolume(svid,
							StorageVolumeType.ORIGINAL,
							rl,
							spid, true);
				}
				if (bsv != null) {
					// A constructing volume is refreshed from the array. A failed refresh leaves
					// it as is, and it is still added as a member.
					if (!bsv.isDeleted()
							&& bsv.getState().equals(
									StorageObjectStateEnum.CONSTRUCTING)) {

						try {
							bsv.refreshFromArray();
						} catch (SalServerException ignore) {
						}
					}
					synchronized (myStorageVolumes) {
						if (!bsv.isDeleted()) {
							bsv.setDrmGroup(this);
							if (myStorageVolumes.contains(bsv)) {
								cullableVols.remove(bsv);
							} else {
								sl.log3("Added StorageVolume "
										+ bsv.getName() + " to DRM Group "
										+ this.getName());
								myStorageVolumes.add(bsv);
							}
						}
					}
				}
			} catch (BorgNoSuchElementException bnse) {
				sl.logException("DrmGroup.updateMembers() error - ", bnse);
				// A member without an objectid aborts the whole update before the cull loop, so a
				// malformed reply never drops known members.
				return;
			}
		}
		Iterator cullIt = cullableVols.iterator();
		while (cullIt.hasNext()) {
			BorgStorageVolume gone = (BorgStorageVolume) cullIt.next();
			// If the state is constructing, don't cull yet.
			if (!gone.getState().equals(
					StorageObjectStateEnum.CONSTRUCTING)) {
				sl.eventable(gone.getStorageObjectId(), SalEventableEnum.
						OBJECT_WENT_AWAY, null);
				synchronized (myStorageVolumes) {
					myStorageVolumes.remove(gone);
				}
				BorgStorageVolume bsv = (BorgStorageVolume) myStorageSystem.
						myStorageVolumesCache.get(gone.getStorageVolumeId());
				if (bsv != null)
					bsv.setDrmGroup(null);
			}
		}
	}

	/**
	 * Adds the volume to this group if absent, creating and refreshing a cache entry when none
	 * exists. A null spid means the ungrouped pool.
	 */
	void addMemberIfNotAlreadyPresent(BorgConnection connection,
			String hsvVdId, String name, String path, WWN128 wwn,
			StoragePoolId spid, RaidLevel raidlevel) {
		SalLoggerI sl = myStorageSystem.getRefreshLogger();
		StoragePoolId useSpId = BorgStoragePool.
				getFabricatedUngroupedStoragePoolId(myStorageSystem);
		if (spid != null)
			useSpId = spid;
		StorageVolumeId svid = new StorageVolumeId(hsvVdId,
				name, path, myStorageSystem.getStorageSystemId(), wwn,
				StorageVolumeType.ORIGINAL, useSpId);
		BorgStorageVolume bsv = (BorgStorageVolume) myStorageSystem.myStorageVolumesCache.get(svid);
		if (bsv == null) {
			bsv = myStorageSystem.addConstructingVolume(svid,
					StorageVolumeType.ORIGINAL, raidlevel,
					useSpId, true);
			bsv.refreshFromArray(connection);
		}
		bsv.setDrmGroup(this);
		// Adding a member revives a group that was marked deleted when it emptied.
		setUnDeleted();
		sl.log3("Added StorageVolume "
				+ bsv.getName() + " to DRM Group "
				+ this.getName());
		synchronized (myStorageVolumes) {
			if (!myStorageVolumes.contains(bsv))
				myStorageVolumes.add(bsv);
		}
	}

	/**
	 * A volume not found is ignored silently. The group is marked deleted once its last member is
	 * gone.
	 */
	void removeMemberIfNotAlreadyRemoved(StorageVolumeId svid,
			boolean delete) {
		SalLoggerI sl = myStorageSystem.getRefreshLogger();
		BorgStorageVolume gone = null;
		try {
			gone = (BorgStorageVolume) myStorageSystem.getStorageVolume(svid);
		} catch (SystemElementNotFoundException ignore) {
		}
		if (gone != null) {
			sl.eventable(gone.getStorageObjectId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
			synchronized (myStorageVolumes) {
				myStorageVolumes.remove(gone);
			}
			gone.removeRemoteInfo();
			if (delete)
				gone.setDeleted();
			List mbrs = null;
			mbrs = this.listMembers();
			if (mbrs.size() < 1)
				this.setDeleted();
		}
	}

	private void updateStorageSynchronized(String linkInfo) {
		SalLoggerI sl = myStorageSystem.getRefreshLogger();
		checkStorageSynchronized();
		List links = BorgMessages.listElementValues(linkInfo, "link");
		Iterator lIt = links.iterator();
		while (lIt.hasNext()) {
			String lInfo = (String) lIt.next();
			try {
				// First looks for an existing synchronized object keyed only by the remote
				// invariant id, before building a new one below.
				if (myBstsy == null) {
					StorageSynchronizedId curStsyId = genStSyId(
							myRemInvariantId, null, null, "");
					myBstsy = (BorgStorageSynchronized) myStorageSystem
							.getCvInstance().getBorgStorageSynchronized(
									curStsyId);
				}
				myTargCellHsvId = BorgMessages.getFirstElementValue(lInfo,
						"scellid");
				mySuspendstateStr = BorgMessages.getFirstElementValue(lInfo,
						"suspendstate");
				sl.log4("Refreshed suspendstate for "
						+ myStorageSystem.getName() + ":" + this.getName()
						+ " = " + mySuspendstateStr);
				String logState = BorgMessages.getFirstElementValue(lInfo,
						"logstate", true);
				myLogstateStr = logState;
				sl.log4("Refreshed logstate for "
						+ myStorageSystem.getName() + ":" + this.getName()
						+ " = " + logState);
				String writeMode = BorgMessages.getFirstElementValue(lInfo,
						"writemode");
				String requestedwriteMode = BorgMessages.getFirstElementValue(
						lInfo, "writemoderequested", true);
				BorgDrmGroup otherBdrg = null;
				BorgStorageSystem tBss = myStorageSystem.myCvInstance
						.getBorgStorageSystemByHsvId(myTargCellHsvId);
				if (tBss != null) {
					List tBdrgIds = tBss.listBorgDrmGroupIds();
					Iterator tBdgrIdIt = tBdrgIds.iterator();
					while (tBdgrIdIt.hasNext()) {
						BorgDrmGroup candidateBdrg = (BorgDrmGroup) tBss
								.getBorgDrmGroup((StorageObjectId) tBdgrIdIt
										.next());
						if (candidateBdrg != null) {
							// The peer group is the first group on the target cell with the same
							// remote invariant id.
							if (myRemInvariantId
									.compareTo(candidateBdrg.myRemInvariantId) == 0) {
								otherBdrg = candidateBdrg;
								break;
							}
						}
					}
				}
				String stsyName;
				// The name is always source then target. With source group G1 on A and target G2
				// on B, it is "A:G1_B:G2". A missing peer shows as "unknown", e.g. "unknown_B:G2"
				// on the target side.
				if (this.getLatestIAmSource()) {
					stsyName = myStorageSystem.getName() + ":"
							+ this.getName();
					if (otherBdrg != null) {
						stsyName += ("_" + tBss.getName() + ":" + otherBdrg
								.getName());
					} else
						stsyName += "_unknown";
				} else {
					if (otherBdrg == null)
						stsyName = "unknown";
					else
						stsyName = tBss.getName() + ":" + otherBdrg.getName();
					stsyName += "_" + myStorageSystem.getName() + ":"
							+ this.getName();
				}
				String mySuspendState = getLatestSuspendstateStr();
				boolean myAmSourceFlag = getLatestIAmSource();
				String myLogState = getLatestLogstateStr();
				boolean suspended = mySuspendState
						.equalsIgnoreCase("suspend");
				boolean resumed = mySuspendState.equalsIgnoreCase("resume");
				if (myBstsy == null) {
					StorageSynchronizedId stsyId;
					if (myAmSourceFlag) {
						stsyId = genStSyId(myRemInvariantId, this,
								otherBdrg, stsyName);
						myBstsy = new BorgStorageSynchronized(stsyId, this,
								otherBdrg);
						sl.eventable(myBstsy.getStorageSynchronizedId(),
								SalEventableEnum.OBJECT_FOUND, "(source end)");
					} else {
						stsyId = genStSyId(myRemInvariantId, otherBdrg,
								this, stsyName);
						myBstsy = new BorgStorageSynchronized(stsyId,
								otherBdrg, this);
						sl.eventable(myBstsy.getStorageSynchronizedId(),
								SalEventableEnum.OBJECT_FOUND, "(target end)");
					}
					myStorageSystem.getCvInstance().addBorgStorageSynchronized(
							myBstsy);
					// Both ends share one synchronized object once the peer is known.
					if (otherBdrg != null)
						otherBdrg.myBstsy = myBstsy;
					// A new link starts suspended only when suspendstate is "suspend". Any other
					// value means resynching.
					if (suspended)
						myBstsy.setSuspended();
					else
						myBstsy.setResynching();
					myWritemodeStr = writeMode;
					myWritemoderequestedStr = requestedwriteMode;
					if (myStorageSystem
							.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION)) {
						// EA mode holds only when the array has the advanced async feature and the
						// write mode is not "synchronous" (case-insensitive).
						myModeIsEA = !myWritemodeStr
								.equalsIgnoreCase("synchronous");
					} else
						myModeIsEA = false;
				} else {
					StorageSynchronizedId curStsyId = myBstsy
							.getStorageSynchronizedId();
					try {
						if (myBstsy.getName().compareTo(stsyName) != 0) {
							sl.eventable(myBstsy.getStorageSynchronizedId(),
									SalEventableEnum.OBJECT_PROPERTY_CHANGED,
									"name changed from "
											+ myBstsy.getName() + " to "
											+ stsyName);
							myBstsy.setName(stsyName);
							curStsyId.setName(stsyName);
						}
						if (myAmSourceFlag) {
							myBstsy.setSourceBorgDrmGroup(this);
							myBstsy.setTargetBorgDrmGroup(otherBdrg);
							curStsyId.setSourceStorageObjectId(this
									.getStorageObjectId());
							if (otherBdrg != null) {
								curStsyId
										.setTargetStorageObjectId(otherBdrg
												.getStorageObjectId());
								otherBdrg.myBstsy = myBstsy;
							} else {
								curStsyId
										.setTargetStorageObjectId(null);
							}
						} else {
							myBstsy.setSourceBorgDrmGroup(otherBdrg);
							myBstsy.setTargetBorgDrmGroup(this);
							curStsyId.setTargetStorageObjectId(this
									.getStorageObjectId());
							if (otherBdrg != null) {
								curStsyId.setSourceStorageObjectId(otherBdrg
										.getStorageObjectId());
								otherBdrg.myBstsy = myBstsy;
							}
						}
						// Only "suspend" or "resume" change the state. Other values leave it, and
						// no event is raised unless the state actually flips.
						if ((suspended || resumed)
								&& (myBstsy.isSuspended() != suspended)) {
							if (suspended) {
								myBstsy.setSuspended();
								sl.eventable(
										myBstsy.getStorageSynchronizedId(),
										SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"replication suspended");
							} else {
								myBstsy.setResynching();
								sl.eventable(
										myBstsy.getStorageSynchronizedId(),
										SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"replication resumed");
							}
						}
						if (myLogState.compareTo(logState) != 0) {
							// An empty previous value means first fill, so no change event is
							// raised.
							if (myLogState.length() > 0)
								sl.eventable(
										myBstsy.getStorageSynchronizedId(),
										SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"log state changed to " + logState);
							myLogState = logState;
						}
						if (myWritemoderequestedStr
								.compareTo(requestedwriteMode) != 0) {
							// As with log state, the first value seen raises no event.
							if (myWritemoderequestedStr.length() > 0)
								sl
										.eventable(
												myBstsy
														.getStorageSynchronizedId(),
												SalEventableEnum.OBJECT_PROPERTY_CHANGED,
												"requested write mode changed to "
														+ requestedwriteMode);
							myWritemoderequestedStr = requestedwriteMode;
						}
						if (myWritemodeStr.compareTo(writeMode) != 0) {
							if (myWritemodeStr.length() > 0)
								sl.eventable(
										myBstsy.getStorageSynchronizedId(),
										SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"write mode changed to " + writeMode);
							myWritemodeStr = writeMode;
							if (myStorageSystem
									.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION)) {
								myModeIsEA = !myWritemodeStr
										.equalsIgnoreCase("synchronous");
							} else
								myModeIsEA = false;
						}
					} catch (Exception ignore) {
						// A failure while updating an existing link is logged, and the loop moves
						// on to the next link.
						sl.logIgnoredException(ignore);
					}
				}
			} catch (BorgNoSuchElementException bnse) {
				// Unlike updateMembers, a missing element only skips this link and the remaining
				// links are still processed.
				sl.logException("DrmGroup.updateStorageSynchronized() warning - ",
						bnse);
			}
		}
	}

}
