package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageVolume;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.LunAccessEnum;
import com.hp.nss.storage.PresentationId;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeMode;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.storage.SyncState;
import com.hp.nss.util.WWN128;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Volume wrapper whose presentation list is guarded by locking on myPresentationsList itself.
 * Every read or write of that list holds the lock.
 */
public class BorgStorageVolume extends BaseStorageVolume implements StorageVolume {
	/**
	 * Returns every non-deleted cached volume with the same family name, this one included.
	 * Volumes with a null family name are skipped, and if this volume's name is null the result is
	 * empty.
	 */
	List listFamilyMembers() {
		ArrayList family = new ArrayList();

		Iterator svidIt = myStorageSystem.myStorageVolumesCache.keySet()
				.iterator();
		while (svidIt.hasNext()) {
			StorageVolumeId svid = (StorageVolumeId) svidIt.next();
			BorgStorageVolume bsv = (BorgStorageVolume) myStorageSystem.myStorageVolumesCache
					.get(svid);

			if (bsv.myFamilyName != null) {
				if (!bsv.isDeleted()) {
					if (bsv.myFamilyName.equals(myFamilyName)) {
						family.add(bsv);
					}
				}
			}
		}
		return family;
	}

	/**
	 * Drops the DR group link and resets the remote fields to empty strings rather than null, then
	 * flags the system's volume data as changed.
	 */
	void removeRemoteInfo() {
		myBdrg = null;

		myRemoteVdHsvId = "";
		myRemoteScHsvId = "";
		myRemoteCopyState = "";
		myRemoteCopyStateComplete = "";
		myStorageSystem.setSvUpdated();
	}

	public RaidLevel getRedundancy() {
		return myRedundancy;
	}

	/**
	 * Copies the list under the lock so callers can iterate the copy without holding it.
	 */
	ArrayList getPresentationsListClone() {
		ArrayList clone = new ArrayList();

		synchronized (myPresentationsList) {
			Iterator it = myPresentationsList.iterator();
			while (it.hasNext()) {
				clone.add(it.next());
			}
		}
		return clone;
	}

	/**
	 * Returns the first entry with this id, even one marked deleted, or null if none matches.
	 */
	BorgHostPresentation getPresentationsFromList(PresentationId pid) {
		synchronized (myPresentationsList) {
			Iterator it = myPresentationsList.iterator();
			while (it.hasNext()) {
				BorgHostPresentation bhp = (BorgHostPresentation) it.next();
				if (bhp.getPresentationId().equals(pid)) {
					return bhp;
				}
			}
		}

		return null;
	}

	/**
	 * Replaces any entry with the same id, so the list holds at most one entry per id. The loop
	 * breaks right after remove so the iterator is never advanced over the changed list.
	 */
	void addPresentationToList(BorgHostPresentation bhp) {
		PresentationId pid = bhp.getPresentationId();

		synchronized (myPresentationsList) {
			Iterator it = myPresentationsList.iterator();
			while (it.hasNext()) {
				BorgHostPresentation bhp2 = (BorgHostPresentation) it.next();
				if (bhp2.getPresentationId().equals(pid)) {
					myPresentationsList.remove(bhp2);
					break;
				}
			}
			myPresentationsList.add(bhp);
			myStorageSystem.setSvUpdated();
		}

		// Logged outside the lock, and logged on replacement as well as on first add.
		myLogger.eventable(pid, SalEventableEnum.OBJECT_FOUND, "");
	}

	void removePresentationFromList(PresentationId pid) {
		BorgHostPresentation bhp = null;

		synchronized (myPresentationsList) {
			Iterator it = myPresentationsList.iterator();
			while (it.hasNext()) {
				// bhp is reset on every miss, so after the loop it is non-null only when an entry
				// was removed.
				bhp = (BorgHostPresentation) it.next();
				if (bhp.getPresentationId().equals(pid)) {
					myPresentationsList.remove(bhp);
					break;
				}

				bhp = null;
			}
		}

		// The removed entry is marked deleted so anyone still holding it sees it as gone. An
		// unknown id changes nothing and raises no event.
		if (bhp != null) {
			bhp.setDeleted();
			myStorageSystem.setSvUpdated();

			myLogger.eventable(pid, SalEventableEnum.OBJECT_WENT_AWAY, "");
		}

	}

	public List listPresentationIds() {
		ArrayList ret = new ArrayList();

		synchronized (myPresentationsList) {
			Iterator it = myPresentationsList.iterator();
			while (it.hasNext()) {
				BorgHostPresentation bhp = (BorgHostPresentation) it.next();
				if (!bhp.isDeleted()) {
					ret.add(bhp.getPresentationId());
				}
			}
		}

		return ret;
	}

	/**
	 * Snapshot and plain mirror restores need the volume outside any DR group. Inside one, a
	 * mirror restore needs the group to be the source and the array feature to be present. Mirror
	 * targets count only while the mirror is FRACTURED. An ORIGINAL replica counts when
	 * convert-to-container is allowed.
	 */
	public List listRestorableReplicaIds() {
		ArrayList restorableIds = new ArrayList();
		boolean canRestoreSnapshot = false;
		boolean canRestoreMirror = false;
		boolean canRestoreMirror_fromDRGroup = false;
		boolean canConvertToContainer = false;

		canRestoreSnapshot = this.myType.equals(StorageVolumeType.ORIGINAL)
				&& relevantActions().contains(
						StorageObjectActionEnum.EVA_SNAPSHOT_RESTORE)
				&& myBdrg == null;

		canRestoreMirror = this.myType.equals(StorageVolumeType.ORIGINAL)
				&& relevantActions().contains(
						StorageObjectActionEnum.EVA_MIRROR_RESTORE)
				&& myBdrg == null;

		canConvertToContainer = this.myType.equals(StorageVolumeType.ORIGINAL)
				&& relevantActions()
						.contains(
								StorageObjectActionEnum.CONVERT_EVA_VD_TO_CONTAINER);

		if (myBdrg != null) {
			canRestoreMirror_fromDRGroup = this.myType
					.equals(StorageVolumeType.ORIGINAL)
					&& relevantActions().contains(
							StorageObjectActionEnum.EVA_MIRROR_RESTORE)
					&& myBdrg.isSource();
		}

		if (myStorageSystem
				.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_CREATE_MIRROR_CLONE_ON_DRGROUP)
				&& canRestoreMirror_fromDRGroup && hasMirrorRelationship()) {
			if (getMirrorSyncState().equals(SyncState.FRACTURED)) {
				List stsyList = myStorageSystem.listStorageSynchronizedIds(
						getStorageVolumeId(), null);
				Iterator stsyIt = stsyList.iterator();
				while (stsyIt.hasNext()) {
					BorgStorageSynchronized stsy;
					try {
						stsy = (BorgStorageSynchronized) myStorageSystem
								.getStorageSynchronized((StorageSynchronizedId) stsyIt
										.next());
						restorableIds.addAll(stsy.listRestorableReplicaIds());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Reached also when the DR group feature is absent. canRestoreMirror is then false for
			// a DR group member, so it gets no mirror targets.
			if (canRestoreMirror && hasMirrorRelationship()
					&& getMirrorSyncState().equals(SyncState.FRACTURED)) {
				List stsyList = myStorageSystem.listStorageSynchronizedIds(
						getStorageVolumeId(), null);
				Iterator stsyIt = stsyList.iterator();
				while (stsyIt.hasNext()) {
					BorgStorageSynchronized stsy;
					try {
						stsy = (BorgStorageSynchronized) myStorageSystem
								.getStorageSynchronized((StorageSynchronizedId) stsyIt
										.next());
						restorableIds.addAll(stsy.listRestorableReplicaIds());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		List replicas = listReplicas();
		BorgStorageVolume sv = null;
		Iterator rIt = replicas.iterator();
		while (rIt.hasNext()) {
			StorageVolumeId svId = (StorageVolumeId) rIt.next();
			if (svId.getType().equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED)
					|| svId.getType().equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)) {
				if (canRestoreSnapshot) {
					try {
						sv = (BorgStorageVolume) myStorageSystem
								.getStorageVolume(svId);
						if (sv.assocActionsAvailable()
								.contains(
										StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_AVAILABLE)) {
							restorableIds.add(svId);
						}
					} catch (Exception ex) {
						myLogger.logIgnoredException(ex);
					}
				}
			} else if (svId.getType().equals(StorageVolumeType.ORIGINAL)) {
				if (canConvertToContainer) {
					try {
						sv = (BorgStorageVolume) myStorageSystem
								.getStorageVolume(svId);
						if (sv
								.assocActionsAvailable()
								.contains(
										StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_AVAILABLE)) {
							restorableIds.add(svId);
						}
					} catch (Exception ex) {
						myLogger.logIgnoredException(ex);
					}
				}
			}
		}
		return restorableIds;
	}

	public void restore(StorageVolumeId replicaId, boolean retainNewer)
			throws SalServerException {
		BorgStorageSystem ss = myStorageSystem;
		BorgConnection connection = null;
		try {
			List restorableIds = listRestorableReplicaIds();

			// Builds the most specific reason available. If the replica lookup fails, the generic
			// message is kept.
			if (!restorableIds.contains(replicaId)) {
				String reason = "ERROR: not a restorable replica";
				try {
					BorgStorageVolume replica = (BorgStorageVolume) myStorageSystem
							.getStorageVolume(replicaId);
					if (replica != null) {
						if (replica.getType().equals(
								StorageVolumeType.MIRROR_CLONE)) {
							StorageObjectActionAvailabilityEnum en = StorageObjectActionAvailabilityEnum
									.closestEnum(replica
											.assocActionsAvailable(),
											StorageObjectActionEnum.EVA_MIRROR_RESTORE);
							reason = en.toString();
						} else if (replica.getType().equals(
								StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED)
								|| replica
										.getType()
										.equals(
												StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)) {
							StorageObjectActionAvailabilityEnum en = StorageObjectActionAvailabilityEnum
									.closestEnum(replica
											.assocActionsAvailable(),
											StorageObjectActionEnum.EVA_SNAPSHOT_RESTORE);
							reason = en.toString();
						}
					}
				} catch (Exception ex) {
					;
				}
				throw new SalServerException(reason, 2310364201027108871L);
			}

			connection = ss.getCvInstance().getNewBorgConnection(
					myLogger, SalUserRoleEnum.MANAGE);
			// do a connect, so we have a valid session id for calls
			if (!connection.connect()) {
				throwSMEConnectionException("restore", null);
			}

			BorgTransaction transaction = new BorgTransaction(connection);

			myLogger.log3("restoring to: " + getName());

			BorgStorageVolume replicaSv = (BorgStorageVolume) ss
					.getStorageVolume(replicaId);

			if (transaction
					.execTransaction(BorgMessages.getRestoreRequest(ss, this,
							replicaSv, retainNewer == false))) {
				// refresh both volumes right after the restore
				replicaSv.refreshFromArray(connection);

				refreshFromArray(connection);
			} else {
				SalServerException e = new SalServerException(
						"Restore failed for: " + getName() + " "
								+ CvInstance.ourExtApiName + " "
								+ "error: Code=" + transaction.getResponseCode()
								+ ", Description="
								+ transaction.getResponseDecription(),
						52776558133248L);
				myLogger.log1(e.toString());
				throw e;
			}
		} catch (BadConnection bc) {
			throwSMEConnectionException("restore", bc);
		} catch (SystemElementNotFoundException senf) {
			myLogger.logException("Exception during restore", senf);
			throw new SalServerException(
					"ERROR: restore(), could not find replica",
					2310364201027109430L);
		} catch (SalServerException sse) {
			myLogger.logException("Exception during restore", sse);
			throw new SalServerException(
					"ERROR: restore(), could not find replica",
					17592186044416L);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return;
	}

	public StorageObjectId getConsistencySetId() {
		// myBdrg is read once so a concurrent clear cannot cause a null dereference between the
		// check and the call.
		BorgDrmGroup drg = myBdrg;

		if (drg == null) {
			return null;
		}

		return drg.getStorageObjectId();
	}

	private void setUnmanaged() {
		myState = StorageObjectStateEnum.UNKNOWN;
		myStorageSystem.setUnmanaged();
	}

	private void setManaged() {
		myStorageSystem.setManaged();
	}

	/**
	 * Yields at most one id, with no WWN, no pool and type UNKNOWN. Any lookup failure yields an
	 * empty list.
	 */
	public List getRemoteStorageVolumeIds() {
		ArrayList list = new ArrayList();
		StorageVolumeId remSvid = null;

		String remScHsvid = myRemoteScHsvId;
		String remVdHsvId = myRemoteVdHsvId;
		String remVdName = myRemoteVdName;

		if (remScHsvid == null) {
			return list;
		}

		if (remVdHsvId == null) {
			return list;
		}

		try {
			BorgStorageSystem remBss = myStorageSystem.myCvInstance.myDeviceHandler
					.getBorgStorageSystem(myRemoteScHsvId);

			StoragePoolId remSpId = null;
			WWN128 remVdWwn = null;

			remSvid = new StorageVolumeId(remVdHsvId, remVdName, remBss
					.getStorageSystemId(), remVdWwn,
					StorageVolumeType.UNKNOWN, remSpId);
			list.add(remSvid);
		} catch (Exception e) {
		}

		return list;
	}

	/**
	 * The five throw helpers differ only in name. Each logs the message and throws with the same
	 * code.
	 */
	private void throwSSEConnectionException(String operation, BadConnection ex)
			throws SalServerException {
		String errorMsg = connectionFailureMessage(operation, ex);
		SalServerException e = new SalServerException(errorMsg,
				2310399385399197740L);
		throw e;
	}

	private void throwSMEConnectionException(String operation, BadConnection ex)
			throws SalServerException {
		String errorMsg = connectionFailureMessage(operation, ex);
		SalServerException e = new SalServerException(errorMsg,
				2310399385399197740L);
		throw e;
	}

	private void throwRFEConnectionException(String operation, BadConnection ex)
			throws SalServerException {
		String errorMsg = connectionFailureMessage(operation, ex);
		SalServerException e = new SalServerException(errorMsg,
				2310399385399197740L);
		throw e;
	}

	private void throwPFEConnectionException(String operation, BadConnection ex)
			throws SalServerException {
		String errorMsg = connectionFailureMessage(operation, ex);
		SalServerException e = new SalServerException(errorMsg,
				2310399385399197740L);
		throw e;
	}

	private void throwSNConnectionException(String operation, BadConnection ex)
			throws SalServerException {
		String errorMsg = connectionFailureMessage(operation, ex);
		SalServerException e = new SalServerException(errorMsg,
				2310399385399197740L);
		throw e;
	}

	/**
	 * Logs at level 1 as a side effect. For operation "restore" on volume v1 the text reads "<api>
	 * communication error for StorageVolume v1 performing restore", followed by ", details: ..."
	 * when ex is non-null.
	 */
	private String connectionFailureMessage(String operation, BadConnection ex) {
		StringBuffer error = new StringBuffer(CvInstance.ourExtApiName
				+ " communication error for " + "StorageVolume " + getName()
				+ " performing " + operation);
		if (ex != null) {
			error.append(", details: " + ex.toString());
		}
		myLogger.log1(error.toString());
		return error.toString();
	}

	boolean hasPresentations() {
		return presentations() > 0;
	}

	int presentations() {
		int size;

		synchronized (myPresentationsList) {
			size = myPresentationsList.size();
		}

		return size;
	}

	/**
	 * A deleted volume is never normalizing. myRemoteCopyState must be non-null here, and
	 * "fullcopy" is matched ignoring case.
	 */
	boolean normalizing() {
		if (!isDeleted()) {
			StorageObjectStateEnum svState = getState();

			if (myRemoteCopyState.equalsIgnoreCase("fullcopy")
					|| svState.equals(StorageObjectStateEnum.ALLOCATING)
					|| svState.equals(StorageObjectStateEnum.CONSTRUCTING)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only ORIGINAL volumes can answer true. The initial repType is never read.
	 */
	boolean hasSnapshots() {
		/**
		 * very simply answers when it has any snaps
		 */
		StorageVolumeType repType = StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;

		if (myType == StorageVolumeType.ORIGINAL) {
			List replicas = listReplicas();

			Iterator rit = replicas.iterator();
			while (rit.hasNext()) {
				repType = ((StorageVolumeId) rit.next()).getType();
				if (repType.equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED)
						|| repType.equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A BROKEN state is checked first, so a broken mirror clone still answers false.
	 */
	boolean hasMirrorRelationship() {
		if (getMirrorSyncState().equals(SyncState.BROKEN)) {
			return false;
		}

		if (myType.equals(StorageVolumeType.MIRROR_CLONE)) {
			return true;
		}

		BorgStorageVolume bsv = getReplicaPartner();
		if (bsv != null && bsv.myType.equals(StorageVolumeType.MIRROR_CLONE)) {
			return true;
		}

		return false;
	}

	SyncState getMirrorSyncState() {
		if (getType().equals(StorageVolumeType.MIRROR_CLONE)) {
			return calcSyncState();
		}

		BorgStorageSynchronized stsy = getMirrorStsy();
		if (stsy != null) {
			return stsy.getSyncState();
		}

		return SyncState.UNKNOWN;
	}

	/**
	 * Returns the other end of the mirror relationship, or null if there is none or this volume is
	 * at neither end.
	 */
	BorgStorageVolume getReplicaPartner() {
		BorgStorageSynchronized stsy = getMirrorStsy();
		StorageVolumeId mySvid = getStorageVolumeId();
		BorgStorageVolume otherSv = null;

		if (stsy != null) {
			BorgStorageVolume src = stsy.getSourceBorgStorageVolume();
			BorgStorageVolume targ = stsy.getTargetBorgStorageVolume();
			if (src != null && mySvid.equals(src.getStorageVolumeId())) {
				otherSv = targ;
			}
			if (targ != null && mySvid.equals(targ.getStorageVolumeId())) {
				otherSv = src;
			}
		}

		return otherSv;
	}

	/**
	 * Re-scans only while the cached relationship is missing or broken. If no unbroken one is
	 * found, the old value, possibly broken or null, is returned.
	 */
	BorgStorageSynchronized getMirrorStsy() {
		if (myStsy == null || myStsy.getSyncState().equals(SyncState.BROKEN)) {
			/**
			 * A source SV can have many targets, so take the first
			 * relationship that is not broken.
			 */
			List stsys = myStorageSystem
					.listMirrorStorageSynchronizedForSv(getStorageVolumeId());
			Iterator stsyIt = stsys.iterator();

			while (stsyIt.hasNext()) {
				BorgStorageSynchronized bstsy = (BorgStorageSynchronized) stsyIt
						.next();
				if (!bstsy.getSyncState().equals(SyncState.BROKEN)) {
					myStsy = bstsy;
					break;
				}
			}
		}

		return myStsy;
	}

	/**
	 * Detaching maps to BROKEN. Any unlisted state of a mirror clone maps to STEADY_STATE, and
	 * non-clones are always BROKEN.
	 */
	SyncState calcSyncState() {
		if (getType().equals(StorageVolumeType.MIRROR_CLONE)) {
			StorageObjectStateEnum curState = getState();
			if (curState.equals(StorageObjectStateEnum.MIRROR_SUSPENDED)) {
				return SyncState.FRACTURED;
			}

			if (curState.equals(StorageObjectStateEnum.MIRROR_SYNCHING)
					|| curState
							.equals(StorageObjectStateEnum.MIRROR_ATTACHING)) {
				return SyncState.SYNC_IN_PROGRESS;
			}

			if (curState.equals(StorageObjectStateEnum.MIRROR_RESTORING)) {
				return SyncState.RESTORE_IN_PROGRESS;
			}

			if (curState.equals(StorageObjectStateEnum.MIRROR_FRACTURING)) {
				return SyncState.FRACTURE_IN_PROGRESS;
			}

			if (curState.equals(StorageObjectStateEnum.MIRROR_DETACHING)) {
				return SyncState.BROKEN;
			}

			return SyncState.STEADY_STATE;
		}

		return SyncState.BROKEN;
	}

	/**
	 * True once at least one refresh from the array has counted.
	 */
	boolean foundOnArray() {
		return myRefreshCount > 0;
	}

	private Object syncObject = new Object();
	private long myDeletedTime = 0L;
	private SalLoggerI myLogger;
	private StoragePoolId myStoragePoolId;
	BorgStorageSystem myStorageSystem;
	StorageVolumeType myType;
	private BorgStorageSynchronized myStsy = null;
	private long myRefreshCount = 0L;
	private StorageObjectStateEnum myState = StorageObjectStateEnum.UNKNOWN;
	private ArrayList myPresentationsList = new ArrayList();
	private long myCreationTimestamp;
	private boolean myWriteCacheRequestedEnabled = true;
	private boolean myWriteCacheActualEnabled = true;
	private String myHsvHexId = "";
	String myCloneSrcVdHexId = "";
	String myFamilyName = "";
	String myRemoteVdHsvId = "";
	String myRemoteVdName = "";
	String myRemoteScHsvId = "";
	String myRemoteCopyState = "";
	String myRemoteCopyStateComplete = "";
	BorgStorageVolume myCloneSrc = null;
	boolean myAmCopying = false;
	BorgDrmGroup myBdrg = null;
	private long myCapacityInMb = 0L;
	private LunAccessEnum myLae = LunAccessEnum.NOT_DEFINED;
	private String myComments = "";
	private String myAdditionalInfo = "";
	private RaidLevel myRedundancy;
	private long myBorgModifyTime = 0L;
	private String myOSUnitID = "";
	private boolean myIsSharing = false;
	private int myMirrorProgPercent = 0;
	private boolean myReadCacheEnabled = false;
	private boolean myMirrorCacheEnabled = false;
	private StorageVolumeMode myPreferredPathMode = StorageVolumeMode.PREFERRED_PATH_NONE;
	String myParentId = "";
	BorgFolder myFolder = null;
	boolean myConstructorIsBlocking = false;
	private long myRTime = 0L;

}
