/*
 * Keeps a cached SAL view of one virtual disk on a Borg array. gatherRefreshVolumeInfo collects
 * per-volume XML into the system's "svInfo" refresh info. refreshAllVolumes then feeds each entry
 * to refresh, which creates or updates the cached instance, and afterwards drops entries that no
 * pass has stamped. Instance operations (present, unpresent, rename, comments, size, mode, WWN,
 * LUN access, type change, snapshot, snapclone, copy to container, restore) each open their own
 * connection, send a transaction and then refresh the volume or mark the volume list changed.
 * Replica lists, offered copy types and action availability are computed on demand from the
 * system's volume cache, licences, array features, the DR group link and the mirror relationship.
 * A clone is tied to its source through myCloneSrc and myAmCopying, and the link is cleared only
 * once the source no longer shows COPYING.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageVolume;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.AccessPoint;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.LunAccessEnum;
import com.hp.nss.storage.Presentation;
import com.hp.nss.storage.PresentationId;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectCanDeleteEnum;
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
import java.util.StringTokenizer;

/**
 * The representation of an EVA storage volume in SAL: a cached view of one virtual disk (volume)
 * on a Borg storage system. Instances are created and updated only through refresh(), which keys
 * them in the storage system's volume cache by StorageVolumeId.
 * Covers volume replication / clone waiting, LUN access, type and mode changes, WWN updates,
 * and DRM group membership. Copy operations open their own MANAGE connection per call, and the
 * copy types offered come from the licences, array features and existing replicas. Replica
 * creation (snapshot, snapclone, replicate to container) sends one array transaction at a time
 * per volume, guarded by syncObject. Every such path marks the system's volume list as updated,
 * even when it fails.
 * Its action availability depends on the owning system's licences and limits, its DR group, its
 * mirror relationship and its presentations.
 * The presentation list is guarded by locking on myPresentationsList itself. Every read or write
 * of that list holds the lock.
 */
public class BorgStorageVolume extends BaseStorageVolume implements
		StorageVolume {

	/**
	 * doSnapshot, doSnapclone and doReplicateToContainer hold this lock while they send the copy
	 * request and register the new replica and relationship, so two copy requests on one volume
	 * cannot interleave their request and bookkeeping.
	 */
	private Object                  syncObject = new Object();     //serializes transactions against the array
	/**
	 * Zero means not deleted. setDeleted stores the current time here and isDeleted tests for a
	 * non-zero value. refresh undoes a deletion through setUnDeleted when the array reports the
	 * volume again with data gathered after this time.
	 */
	private long myDeletedTime = 0L;

	private SalLoggerI myLogger;

	/**
	 * Pool of the volume. refresh falls back to the fabricated ungrouped pool when the reported
	 * disk group id is 15 characters or shorter. updatePool keeps this field and the id's pool in
	 * step.
	 */
	private StoragePoolId myStoragePoolId;

	/**
	 * Package-visible owner. Connections, licence and feature checks, the volume cache and the
	 * updated flag (setSvUpdated) are all reached through it.
	 */
	BorgStorageSystem myStorageSystem;

	/**
	 * Volume kind, taken from the id at construction (UNKNOWN when the id has none) and changed
	 * through updateType so that the cache key's type follows. listReplicas, the copy type lists
	 * and all action rules branch on it.
	 */
	StorageVolumeType myType;
	/**
	 * Mirror relationship last chosen by getMirrorStsy. It is reused until it reports BROKEN, and
	 * is then replaced by the first non-broken one the system lists.
	 */
	private BorgStorageSynchronized myStsy = null;
	/**
	 * Counts the refreshes applied to this object. foundOnArray treats any non-zero count as proof
	 * the array has reported the volume, and refreshAllVolumes grants its ten-minute grace only to
	 * volumes never found this way.
	 */
	private long myRefreshCount = 0L;

	/**
	 * Raw state from the last refresh. getState can report BLOCKED instead while the DR group's
	 * pMask says so, and setUnmanaged resets this field to UNKNOWN.
	 */
	private StorageObjectStateEnum myState = StorageObjectStateEnum.UNKNOWN;
	/**
	 * Holds BorgHostPresentation entries, deleted ones included until they are removed. present
	 * and removePresentions iterate copies from getPresentationsListClone, so their array calls
	 * run outside this lock.
	 */
	private ArrayList myPresentationsList = new ArrayList();

	/**
	 * Creation time in ms: the array's creationdatetime when reported, otherwise the time of first
	 * sight. listReplicas uses it to order two clones of each other, and refreshAllVolumes uses it
	 * for the ten-minute grace.
	 */
	private long myCreationTimestamp;
	// Write cache enabled.
	private boolean myWriteCacheRequestedEnabled = true;
	/**
	 * Both cache flags start true and are reported as-is in getAdditionalInfo.
	 * Write cache is assumed on until a refresh says otherwise. The read cache, mirror cache and
	 * preferred path defaults below start off or none.
	 */
	private boolean myWriteCacheActualEnabled = true;

	/**
	 * Passed to the performance monitor together with the volume id.
	 * HSV VD id needed for some operations.
	 */
	private String myHsvHexId = "";

	/**
	 * Hex uid of the volume this one was cloned from, in the dash-free upper case that tidyHexId
	 * produces. listReplicas matches it against a source's myHsvHexId to find snapclones and
	 * mirror clones, and doSnapclone sets it on a new replica before the array reports it.
	 */
	String myCloneSrcVdHexId = "";

	/**
	 * Snapshot family name as the array reports it. listReplicas picks snapshots whose family
	 * matches (a mirror clone matches on its own name instead), and listFamilyMembers groups
	 * volumes by it for the family-deleting checks.
	 */
	String myFamilyName = "";
	/**
	 * Corresponding VD id in a remote replication relationship between EVAs. An empty string means
	 * no remote copy. Both ids, this and myRemoteScHsvId, must be non-empty for getRemoteVd to look
	 * one up.
	 */
	String myRemoteVdHsvId = "";	// non blank if this is a Remote VD 
	/**
	 * Remote copy name, reported by getRemoteStorageVolumeIds as the remote id's name.
	 * removeRemoteInfo leaves it in place while clearing the other remote fields.
	 */
	String myRemoteVdName = "";
	/**
	 * Id of the remote storage cell. refresh clears all remote fields when the reported value is
	 * shorter than two characters, and getRemoteVd finds the remote storage system by it.
	 */
	String myRemoteScHsvId = "";
	/**
	 * Copy state from the remote block. normalizing treats "fullcopy", in any letter case, as
	 * still normalizing.
	 */
	String myRemoteCopyState = "";
	/**
	 * Stored next to the copy state by refresh and cleared by removeRemoteInfo.
	 */
	String myRemoteCopyStateComplete = "";
	/**
	 * Source volume while this volume is a clone in progress. setCloningInProgress sets it, and
	 * setCloningComplete clears it once the source stops showing COPYING. A non-null value also
	 * exempts the volume from the constructing and copying delete bans in canDelete.
	 */
	BorgStorageVolume myCloneSrc = null;

	/**
	 * True while this volume takes part in a copy, as source or target. It is set when the state
	 * turns COPYING or a clone starts, and cleared only in setCloningComplete. While set, local
	 * copies, expand, shrink and delete are refused.
	 */
	boolean myAmCopying = false;

	/**
	 * Parent Borg Drm Group. Null while this SV is not a member of one (in no DR group). Every DR
	 * group rule in assocActionsAvailable keys off this.
	 */
	BorgDrmGroup myBdrg = null;

	/**
	 * Capacity in MB, which refresh computes as the requested capacity in GB times 1024 (for
	 * containers, the allocated capacity). For example, 50 GB gives 51200.
	 */
	private long myCapacityInMb = 0;
	/**
	 * NOT_DEFINED until the first refresh. After that it is READ_WRITE when writeprotect is
	 * "disable" and READ otherwise.
	 */
	private LunAccessEnum myLae = LunAccessEnum.NOT_DEFINED;
	/**
	 * Comment text last reported by the array. setComments writes through the array and then
	 * refreshes to pick the new value up.
	 */
	private String myComments = "";
	// Extra info from CV; empty until it has been filled in.
	private String myAdditionalInfo = "";

	/**
	 * RAID level reported by refresh, with an event on each change. getAvailableSnaps uses its
	 * numeric value to choose which vraid snapshot types to offer.
	 */
	private RaidLevel myRedundancy;
	/**
	 * Array modify timestamp from the last full refresh. With HeavyLoadOptimizations on,
	 * gatherRefreshVolumeInfo skips the detailed query when the array reports the same value.
	 */
	private long myBorgModifyTime = 0L;
	private String myOSUnitID = "";
	/**
	 * False only when the array reports sharingrelationship as exactly "none". While true, the
	 * mirror cache mode cannot be changed.
	 */
	private boolean myIsSharing = false;
	// Progress percent for either transition or replication.
	private int myMirrorProgPercent = 0;
	/**
	 * True when readcache is "enable". listModes reports it, and listAvailableModes offers the
	 * opposite setting.
	 */
	private boolean myReadCacheEnabled = false; // default values
	/**
	 * True when mirrorcache is "mirrored". listAvailableModes offers the change only while the
	 * volume is unpresented and not sharing.
	 */
	private boolean myMirrorCacheEnabled = false;
	/**
	 * One of the five preferred path modes. Any preferredpath value refresh does not recognise
	 * maps to PREFERRED_PATH_NONE.
	 */
	private StorageVolumeMode myPreferredPathMode = StorageVolumeMode.PREFERRED_PATH_NONE;
	/**
	 * refreshAllVolumes refreshes this folder when it removes the volume, as long as the id has
	 * more than one character. doSnapshot falls back to this volume's parent when the new replica
	 * has none.
	 */
	String                          myParentId = "";  //last known parent folder id
	BorgFolder myFolder = null;

	/**
	 * setState clears it for any state other than CONSTRUCTING, and refresh clears it when it
	 * creates the object.
	 */
	boolean myConstructorIsBlocking = false;
	/**
	 * Time of the data last applied to this object, set through setUpdated and setDeleted. refresh
	 * ignores data gathered before it, and refreshAllVolumes treats a value below the pass's
	 * gather time as not seen in that pass.
	 */
	private long myRTime = 0;


	/**
	 * Sets only identity and owner fields. State, capacity and array properties stay at their
	 * defaults until refresh, or the caller that built the object, fills them in.
	 */
	public BorgStorageVolume(StorageVolumeId svid, StoragePoolId spid,
			BorgStorageSystem storageSystem, RaidLevel redundancy, long creationTime) {
		super(svid);
		myRedundancy = redundancy;
		myStoragePoolId = spid;
		myStorageSystem = storageSystem;

		myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
		myType = svid.getType(); // indicates snapshot, clone, etc.
		// A null type in the id becomes UNKNOWN, so later equals calls on myType cannot throw and
		// updateType treats the first real type as the initial one, without an event.
		if (myType == null)
			myType = StorageVolumeType.UNKNOWN;

		myCreationTimestamp = creationTime;
		// Stamps the object with the current time, so a refresh pass that began before the object
		// was built does not treat it as stale.
		setUpdated(System.currentTimeMillis());
	}

	/**
	 * The array object id as a string. Property change requests and presentation ids are keyed by
	 * it.
	 */
	public String getHsvId() {
		return getIdentifier().toString();
	}

	/**
	 * Dash-free upper-case hex uid, set by each refresh and empty until the first one.
	 */
	public String getHsvHexId() {
		return myHsvHexId;
	}

	/**
	 * Returns true for every type, containers included, although present itself rejects
	 * containers.
	 */
	public boolean isPresentationEnabled() {
		return true;
	}

	public StoragePoolId getStoragePoolId() {
		return myStoragePoolId;
	}

	/** Set the storage pool ID. */
	public void setStoragePoolId(StoragePoolId spid) {
		myStoragePoolId = spid;
	}

	public BorgStorageSystem getStorageSystem() {
		return myStorageSystem;
	}
	/**
	 * @param raidLevel
	 *            is sometimes used to specify that the vraid level of the
	 *            replication target should be different from the level used by
	 *            the source volume.
	 */
	public StorageSynchronizedId replicate(StoragePoolId targetSpid, String targetVolName, CopyType ct,
			RaidLevel raidLevel, boolean block) throws SalServerException {
		// extendedCt starts as ct, so a null raidLevel keeps the caller's copy type unchanged.
		CopyType extendedCt = ct;
		// Maps a generic copy type plus a target RAID level to the vraid-specific copy type. Raid
		// values 1, 2 and 4 select the VRAID0, VRAID1 and VRAID5 variants, and any other value or
		// copy type leaves ct unchanged. For example, SNAPSHOT_SPACE_EFFICIENT with a raid value
		// of 4 becomes SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5.
		if (raidLevel != null) {
			if (ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED)) {
				switch (raidLevel.getValue()) {
				case 1:
					extendedCt = CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0;
					break;
				case 2:
					extendedCt = CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1;
					break;
				case 4:
					extendedCt = CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5;
					break;
				}
			} else if (ct.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT)) {
				switch (raidLevel.getValue()) {
				case 1:
					extendedCt = CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID0;
					break;
				case 2:
					extendedCt = CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID1;
					break;
				case 4:
					extendedCt = CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5;
					break;
				}
			} else if (ct.equals(CopyType.CLONE)) {
				switch (raidLevel.getValue()) {
				case 1:
					extendedCt = CopyType.CLONE_TO_VRAID0;
					break;
				case 2:
					extendedCt = CopyType.CLONE_TO_VRAID1;
					break;
				case 4:
					extendedCt = CopyType.CLONE_TO_VRAID5;
					break;
				}
			}

		}
		// Connect to the Borg
		BorgConnection connection = null;
		try {
			// A MANAGE connection is opened per call. The finally block disconnects it and marks
			// the volume list updated, whether the copy succeeds or throws.
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger,
					SalUserRoleEnum.MANAGE);
			// throwRFEConnectionException always throws, so a failed connect never reaches the
			// copy request.
			if (!connection.connect()) {
				throwRFEConnectionException("replication", null);
			}
			// Every snapshot variant goes to doSnapshot and every clone variant to doSnapclone.
			// MIRROR_CLONE, REMOTE_COPY_DEFAULT and any other type fall to the unsupported-type
			// error.
			if (extendedCt.equals(CopyType.SNAPSHOT_DEFAULT)
					|| extendedCt.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED)
					|| extendedCt.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0)
					|| extendedCt.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1)
					|| extendedCt.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5)
					|| extendedCt.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT)
					|| extendedCt.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID0)
					|| extendedCt.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID1)
					|| extendedCt.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5)) {
				return(doSnapshot(connection, targetVolName, extendedCt, block));
			} else if (extendedCt.equals(CopyType.CLONE)
					|| extendedCt.equals(CopyType.CLONE_TO_VRAID0)
					|| extendedCt.equals(CopyType.CLONE_TO_VRAID1)
					|| extendedCt.equals(CopyType.CLONE_TO_VRAID5)) {
				return doSnapclone(connection, targetSpid, targetVolName, extendedCt, block);
			} else {
				SalServerException e = new SalServerException("Volume replication failed for: "
						+ getName() + " - Unsupported copy type (for this method): " + extendedCt.toString(),
						2310364201027109406L);
				throw e;
			}
		} catch (BadConnection ex) {
			throwRFEConnectionException("replication", ex);
			// Unreachable, because the throw helper above never returns normally. It only
			// completes the method's paths.
			return null;
		} finally {
			// always disconnect from the Borg
			if (connection != null)
				connection.disconnect();
			// mark the Storage System's "UpdatedTime"
			myStorageSystem.setSvUpdated();
		}
	}

	/**
	 * Replicates this volume into an existing container volume.
	 */
	public StorageSynchronizedId replicateToContainer(StorageVolumeId containerSvid, CopyType ct,
			boolean block) throws SalServerException, SalServerException {

		// A container may act as the source only when the array has the snapshot-to-container
		// feature.
		if (myType.equals(StorageVolumeType.EVA_CONTAINER) &&
				!myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER)) {
			SalServerException e = new SalServerException("Snapshot to container failed for container "
					+ getName() + " as source", 2310364201027109150L);
			myLogger.log1(e.toString());
			throw e;
		}

		// Checks the type carried in the caller's id before any cache lookup. The cached
		// container's own type is checked again further down, because the caller's id may be
		// stale.
		if (!containerSvid.getType().equals(StorageVolumeType.EVA_CONTAINER)) {
			SalServerException e = new SalServerException("replication failed for volume: "
					+ containerSvid.getName() + " - Target must be a container", 2310364201027109428L);
			myLogger.log1(e.toString());
			throw e;
		}

		// Only types outside this list pass. SNAPSHOT_FULLY_ALLOCATED additionally needs the
		// snapshot-to-container feature and MIRROR_CLONE the mirror clone feature, while every
		// listed snapshot type is refused as inappropriate in the else branch. So CLONE passes
		// here, and SNAPSHOT_SPACE_EFFICIENT is refused.
		if (!ct.equals(CopyType.SNAPSHOT_DEFAULT) &&
				!ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0) &&
				!ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1) &&
				!ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5) &&
				!ct.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT) &&
				!ct.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID0) &&
				!ct.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID1) &&
				!ct.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5)) {
			if (ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED)
					&& !myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER)) {
				SalServerException e = new SalServerException("Snapshot to container failed for volume: " + getName()
						+ " - not supported.", 2310364201027109420L);
				myLogger.log1(e.toString());
				throw e;
			}
			if (ct.equals(CopyType.MIRROR_CLONE)
					&& ! myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE)) {
				SalServerException e = new SalServerException("Mirrorclone to container failed for volume: "
						+ getName() + " - not supported.", 2310364201027109420L);
				myLogger.log1(e.toString());
				throw e;
			}


		} else {
				SalServerException e =
					new SalServerException("Snapshot to container failed for volume " + getName()
						+ " - inappropriate copy type.", 2310364201027108865L);
				myLogger.log1(e.toString());
				throw e;
				}

		// Connect to the Borg
		BorgConnection connection = null;
		try {
			// Find the target container.

			BorgStorageVolume container = null;
			try {
				// getStorageVolume throws when the container is not cached, and that is turned
				// into a replication failure.
				container = (BorgStorageVolume)myStorageSystem.getStorageVolume(containerSvid);
			} catch ( SystemElementNotFoundException ex) {
				SalServerException e = new SalServerException("replication failed for volume: "
						+ getName() + " - Failed to find container", 2310364201027109428L);
				myLogger.log1(e.toString());
				throw e;
			}
			// Re-checks against the cached object, whose type refresh keeps current.
			if (! container.myType.equals(StorageVolumeType.EVA_CONTAINER)) {
				SalServerException e = new SalServerException("replication failed for volume: "
						+ getName() + " - Target must be a container", 2310364201027109428L);
				myLogger.log1(e.toString());
				throw e;
			}

			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger,
					SalUserRoleEnum.MANAGE);
			if (!connection.connect()) {
				throwRFEConnectionException("replication", null);
			}

			// doReplicateToContainer sends the request under syncObject and, if block is set,
			// waits for the container to become usable.
			return doReplicateToContainer(connection, container, ct, block);

		} catch (BadConnection ex) {
			throwRFEConnectionException("replication", ex);
			return null;
		} finally {
			// always disconnect from the Borg
			if (connection != null)
				connection.disconnect();
			// mark the Storage System's "UpdatedTime"
			myStorageSystem.setSvUpdated();
		}
	}

	public long getCreationTime() {
		return myCreationTimestamp;
	}

	/**
	 * The value is in MB, as refresh stores it.
	 */
	public long getCapacity() {
		return myCapacityInMb;
	}

	public StorageVolumeType getType() {

		return myType;
	}

	/**
	 * A DR group whose pMask equals "dr_blocked", in any letter case, overrides the stored state
	 * with BLOCKED. The group is read once into a local, so a concurrent setDrmGroup(null) cannot
	 * change it between the two checks.
	 */
	public StorageObjectStateEnum getState() {
		BorgDrmGroup drg = myBdrg;
		if (drg != null && drg.myPMask != null ) {
			if (drg.myPMask.equalsIgnoreCase("dr_blocked") ) {
				return StorageObjectStateEnum.BLOCKED;
			}
		}
		return myState;
	}

	/**
	 * Besides storing the state, detects copy transitions. Entering COPYING sets myAmCopying.
	 * Moving, while copying, to any state other than CONSTRUCTING or COPYING runs
	 * setCloningComplete, which may wait up to 120 s for a clone source. Each real change raises a
	 * property event.
	 */
	void setState(StorageObjectStateEnum state) {

		if (myState != null) {
			// Any state other than CONSTRUCTING clears the blocking flag, even when the state
			// itself is unchanged.
			if (!state.equals(StorageObjectStateEnum.CONSTRUCTING)) {
				myConstructorIsBlocking = false;
			}
			if (! myState.equals(state)) {
				// Example: a clone target in COPYING that the array now reports NORMAL triggers
				// setCloningComplete, while a move from CONSTRUCTING to COPYING only sets
				// myAmCopying.
				if (myAmCopying && ! (state.equals(StorageObjectStateEnum.CONSTRUCTING)
									 || state.equals(StorageObjectStateEnum.COPYING)) ) {
					setCloningComplete();
				} else if (state.equals(StorageObjectStateEnum.COPYING)) {
					myAmCopying = true;
				}
				myStorageSystem.getRefreshLogger().eventable(getStorageObjectId(),SalEventableEnum.OBJECT_PROPERTY_CHANGED, " state changed to " + state);
			}
		}
		myState = state;
	}

	/**
	 * Records the time of the last refresh of this volume and marks the
	 * storage system as updated.
	 */
	public void setUpdated(long rTime) {
		// Callers pass either the current time or the data's gather time. refreshAllVolumes
		// compares this value with the pass's gather time to find stale volumes.
		myRTime = rTime;
		myStorageSystem.setSvUpdated();
	}

	/**
	 * Returns replica ids only for an ORIGINAL or a MIRROR_CLONE, by scanning the system's volume
	 * cache; any other type gets an empty list. Clones and mirror clones are matched through the
	 * replica's clone-source hex id and snapshots through the family name. Deleted entries and
	 * this volume itself are skipped, and an error during the scan is logged and the partial list
	 * returned.
	 */
	public List listReplicas() {
		ArrayList replicas = new ArrayList();

		myType = getType(); // just to be safe
		if (myType.equals(StorageVolumeType.ORIGINAL) ||
				myType.equals(StorageVolumeType.MIRROR_CLONE)) {
			try {
				// Copies the keys first, so the cache can change during the loop without breaking
				// the iterator. An entry removed in the meantime comes back null and is skipped.
				List svids = new ArrayList(myStorageSystem.myStorageVolumesCache.keySet());
				Iterator vit = svids.iterator();
				while (vit.hasNext()) {
					StorageVolumeId svid = (StorageVolumeId)vit.next();
					BorgStorageVolume bsv = (BorgStorageVolume)myStorageSystem.myStorageVolumesCache.get(svid);
					// no deleted volumes:
					if (bsv == null || bsv.isDeleted())
						continue;
					// make sure it's not me:
					if (bsv.myHsvHexId.equals(myHsvHexId))
						continue;

					// A clone-source match yields replicas only when this volume is ORIGINAL. A
					// mirror clone lists no clones of itself here, and a matching entry never
					// reaches the snapshot branch.
					if (myHsvHexId.equals(bsv.myCloneSrcVdHexId)) {
						if (myType.equals(StorageVolumeType.ORIGINAL)) {
							// we want mirror clones in the list:
							if (bsv.getType().equals(StorageVolumeType.MIRROR_CLONE)) {
								// Mirror clones of an original are listed whatever their age.
								replicas.add(svid);
							} else if (bsv.getType().equals(StorageVolumeType.ORIGINAL)) {
								// snapclones:
								if (myCloneSrcVdHexId.equals(bsv.myHsvHexId)) {
									// both are clones of each other: list it only
									// if it is not older than me.
									if (myCreationTimestamp <= bsv.myCreationTimestamp) {
										// When two originals each name the other as clone source,
										// each lists the other only if it is not older, by
										// creation time. So the younger one appears under the
										// older, and with equal times each lists the other.
										replicas.add(svid);
									}
								} else {
									// An ORIGINAL cloned from this volume that is not also this
									// volume's source is an ordinary snapclone replica.
									replicas.add(svid);
								}

							}
						}
					} else {
						// In this section, we are handling snapshots. Make sure
						// the snapshot belongs to myFamily. Mirror clone family
						// names are their own names.
						String familyNameToMatch = myFamilyName;
						// A mirror clone is the root of its own snapshot family. This matches
						// doSnapshot, which gives the snapshots of a mirror clone that clone's
						// name as family.
						if (myType.equals(StorageVolumeType.MIRROR_CLONE)) {
							familyNameToMatch = getName();
						}
						if (bsv.myFamilyName.equals(familyNameToMatch)) {
							// Only the two snapshot types count, so a volume of another type with
							// a matching family name is ignored.
							if (bsv.getType().equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED)  ||
									bsv.getType().equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT) ) {
								replicas.add(svid);
							}
						}
					}
				}
			} catch ( Exception e ) {
				myLogger.logException("Unexpected exception in listReplicas: ", e);
			}
		}
		return replicas;
	}

	/**
	 * Offers copy types only for an ORIGINAL or MIRROR_CLONE, from its replicas, licences and
	 * array features; other types get an empty list. An ORIGINAL without snapshots gets clone,
	 * mirror clone and snapshot types when bcLicensed() holds and it is neither copying nor
	 * mirrored. It gets REMOTE_COPY_DEFAULT under caLicensed() when it is in no live DR group and
	 * is presented, or the array replicates unpresented disks.
	 */
	public List listAvailableCopyTypes() {
		ArrayList list = new ArrayList();

		List replicas = listReplicas();
		Iterator rit = replicas.iterator();
		int numSnaps = 0;
		boolean demand_allocated = false;
		// Counts snapshots of both kinds and notes whether any is space efficient, so
		// getAvailableSnaps can keep new snapshots to the kind already in use.
		while (rit.hasNext()) {
			StorageVolumeType repType = ((StorageVolumeId)rit.next()).getType();
			if (repType.equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED)) {
				numSnaps += 1;
			}
			if (repType.equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)) {
				demand_allocated = true;
				numSnaps += 1;
			}
		}
		// Evaluated once, because it may search the system's mirror relationships.
		boolean hasMirrorRelationship = hasMirrorRelationship();
		// First, no snapshots of snapshots:
		if (getType().equals(StorageVolumeType.ORIGINAL)) {
			if (numSnaps == 0) {
				if (myStorageSystem.bcLicensed()) {
					// No local copies of VDs which are being copied.

					if (!myAmCopying && !hasMirrorRelationship ) {
						list.add(CopyType.CLONE);
						// some EVAs can do snapclones to other vraid types:
						if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPCLONE_DIFFERENT_VRAID)) {
							list.add(CopyType.CLONE_TO_VRAID5);
							list.add(CopyType.CLONE_TO_VRAID1);
							list.add(CopyType.CLONE_TO_VRAID0);
						}
						if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE)) {
							list.add(CopyType.MIRROR_CLONE);
						}
						// With numSnaps at zero here, getAvailableSnaps offers the full snapshot
						// set.
						list.addAll(getAvailableSnaps(numSnaps, demand_allocated, replicas));
					}
				}
				if (myStorageSystem.caLicensed()) {
					BorgDrmGroup drg = myBdrg;
					// A DR group that is itself deleted counts as no group.
					if ( (drg == null || drg.isDeleted()) && !myAmCopying
							&& myType.equals(StorageVolumeType.ORIGINAL)
							&& ( myStorageSystem.arrayFeatureAvailable(
							StorageArrayFeatureEnum.REMOTE_REPLICATION_OF_UNPRESENTED_VDS) || hasPresentations())) {
						list.add(CopyType.REMOTE_COPY_DEFAULT);
					}
				}
			} else {
				// Once snapshots exist, only further snapshot types are offered. No clone, mirror
				// clone or remote copy is added, and no licence is checked on this path.
				list.addAll(getAvailableSnaps(numSnaps, demand_allocated, replicas));
			}
		}
		// A mirror clone gets snapshot types only, with no licence or copying check here.
		if (getType().equals(StorageVolumeType.MIRROR_CLONE)) {
			list.addAll(getAvailableSnaps(numSnaps, demand_allocated, replicas));
		}
		return list;
	}
	/**
	 * Lists snapshot copy types for a volume that already has numSnaps snapshots. With none, the
	 * three generic types are offered, plus vraid-specific ones picked from this volume's
	 * redundancy when the array supports them. Below the system's snapshot limit, only
	 * SNAPSHOT_DEFAULT and the kind already in use are offered, with the vraid variant matching
	 * the first replica's redundancy. At or above the limit the list is empty.
	 */
	private ArrayList getAvailableSnaps(int numSnaps,
			boolean demand_allocated, List replicas) {
		ArrayList list = new ArrayList();
		if (numSnaps == 0) {
			list.add(CopyType.SNAPSHOT_DEFAULT);
			list.add(CopyType.SNAPSHOT_FULLY_ALLOCATED);
			list.add(CopyType.SNAPSHOT_SPACE_EFFICIENT);
			// some EVAs can do snapshots to different vraids
			if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_DIFFERENT_VRAID)) {
				// Redundancy value 1 adds nothing before the VRAID0 pair. Value 2 adds the VRAID1
				// pair and falls through to the VRAID5 pair, and value 4 adds the VRAID5 pair; all
				// three then add the VRAID0 pair. So value 2 yields six vraid types and value 1
				// yields two.
				switch ( myRedundancy.getValue()) {
				case 1:
					break;
				case 2:
					list.add(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1);
					list.add(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID1);
					// fall through:
				case 4:
					list.add(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5);
					list.add(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5);
					break;
				// An unrecognised redundancy returns at once with the three generic types and no
				// VRAID0 pair.
				default:
					return list;
				}
				// vraid 0 is allowed:
				list.add(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0);
				list.add(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID0);
			}

		} else if (numSnaps < myStorageSystem.getMaxSnapshots()){
			list.add(CopyType.SNAPSHOT_DEFAULT);
			// A vdisk cannot have both space efficient and fully
			// allocated snapshot siblings.
			if (demand_allocated) {
				list.add(CopyType.SNAPSHOT_SPACE_EFFICIENT);
				if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_DIFFERENT_VRAID)) {
					// The first replica in the list supplies the redundancy. Value 1, 2 or 4 adds
					// the matching VRAID0, VRAID1 or VRAID5 space efficient type, and any other
					// value adds nothing.
					StorageVolumeId firstSnapSvid = (StorageVolumeId)replicas.get(0);
					try {
						BorgStorageVolume firstSnap = (BorgStorageVolume) myStorageSystem.getStorageVolume(firstSnapSvid);
						switch ( firstSnap.getRedundancy().getValue()) {
						case 1:
							list.add(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID0);
							break;
						case 2:
							list.add(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID1);
							break;
						case 4:
							list.add(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5);
							break;
						}
					} catch (SystemElementNotFoundException ignore) {
						// If the replica has left the cache, no vraid variant is offered and the
						// generic types remain.
						myLogger.logIgnoredException(ignore);
					}
				}
			} else {
				list.add(CopyType.SNAPSHOT_FULLY_ALLOCATED);
				if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_DIFFERENT_VRAID)) {
					// Same rule as above for the fully allocated kind, keyed by the first
					// replica's redundancy.
					StorageVolumeId firstSnapSvid = (StorageVolumeId)replicas.get(0);
					try {
						BorgStorageVolume firstSnap = (BorgStorageVolume) myStorageSystem.getStorageVolume(firstSnapSvid);
						switch ( firstSnap.getRedundancy().getValue()) {
						case 1:
							list.add(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0);
							break;
						case 2:
							list.add(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1);
							break;
						case 4:
							list.add(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5);
							break;
						}
					} catch (SystemElementNotFoundException ignore) {
						myLogger.logIgnoredException(ignore);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Rebuilds the whole available list on each call, which rescans the volume cache through
	 * listReplicas. It gives the same answer as copyTypeAvailable.
	 */
	private boolean copyTypeIsAvailable(CopyType ct) {
		boolean available = false;

		List aList = listAvailableCopyTypes();
		Iterator it = aList.iterator();
		while (it.hasNext()) {
			if (((CopyType) it.next()).equals(ct)) {
				available = true;
				break;
			}
		}
		return available;
	}

	/**
	 * Returns the last path element of an array object name after dropping a trailing "\ACTIVE".
	 * For example, "\Vols\db\vol1\ACTIVE" becomes "vol1", and null returns null. A backslash only
	 * at index 0 is kept, because the split needs an index above 0, so "\vol1" stays as it is.
	 */
	public static  String getNameFromObjectName(String objName) {
		String name = objName;
		if (name != null) {
			int i = objName.lastIndexOf("\\ACTIVE");
			// The suffix is cut only when it ends the string: its index must equal the length
			// minus 7, which is the length of "\ACTIVE".
			if (i > 0 && i == objName.length() - 7) {
				name = name.substring(0,i);
			}
			int stfn = name.lastIndexOf("\\");
			if (stfn > 0) {
				name = name.substring(stfn + 1);
			}
		}
		if (name == "\\") {
			System.out.print(name);
		}
		return name;
	}

	/**
	 * Returns the folder part of an object name with a leading backslash, using
	 * getNameFromObjectName. For example, "db\vol1" and "\db\vol1" both give "\db", a bare "vol1"
	 * gives "\", and null returns null.
	 */
	public static  String getPathFromObjectName(String objName) {
		String path = objName;
		String fn = objName;
		if (path != null) {
			fn = getNameFromObjectName(path);
			int i = path.lastIndexOf(fn);
			// An index of 0 means the whole string is the name, which stands for the root folder.
			if (i == 0) {
				path = "\\";
			} else if (i > 0) {
				if (path.startsWith("\\")) {
					// i - 1 drops the backslash in front of the name. A path without a leading
					// backslash gets one added below.
					path = path.substring(0,i -1);
				} else {
					// add the missing leading backslash
					path = "\\" + path.substring(0,i -1);
				}
			}
		}
		return path;
	}

    /**
     * This method gets a presentation by id
     *
     * @param pid     - PresentationId
     * @return presentation
     */
    public Presentation getPresentation(PresentationId pid)
        throws com.hp.nss.sal.exception.SystemElementNotFoundException  {
       // Deleted entries count as missing, just like absent ones.
       BorgHostPresentation bhp = getPresentationsFromList(pid);
       if(bhp == null || bhp.isDeleted())
            throw new SystemElementNotFoundException
            	("Presentation not found.",
                 2310364201027109636L);
       // An unconfirmed presentation triggers one VIEW_ONLY refresh of all presentations. The same
       // object is returned either way, whether or not that refresh confirmed it.
       if(!bhp.isConfirmed()) {
    	   // Refresh presentations from the array until this one is confirmed
           BorgConnection connection = null;
    	   try {
    	       connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
    	       BorgHostPresentation.refreshAllPresentationsFromArray(myStorageSystem, connection);
    	   }
    	   finally {
    		   if (connection != null)
    			   connection.disconnect();
    		   myStorageSystem.setSvUpdated();
    	   }
    	    	   
       }
       return bhp;
    }

    /**
     * This method presents a storage volume to the selected Presentation Targets
     * @param targets  - list of targets, list is supported here, because some
     *                   storage types may need to present one lun to multiple
     *                   targets for example: all servers that are part of a cluster
     *
     * @param lunNumber   - number representing the LUN
     *	
     * @param lae - LUN access to be set after presenting
     *
     * @return PresentationId of the last created or already existing Presentation
     */
    public PresentationId present(List targets,
                                  int lunNumber, LunAccessEnum lae)
        throws com.hp.nss.sal.exception.SalServerException {
    	// A null or empty target list returns null without contacting the array or changing LUN
    	// access.
    	if(targets == null || targets.size() == 0)
    		return null;
       	// Containers cannot be presented, and this check runs before any connection is made.
       	if(myType.equals(StorageVolumeType.EVA_CONTAINER)) {
      		 SalServerException e = new SalServerException("Present action inapropriate for container: " + getName(),
      				 2310364201027109150L);
      	     myLogger.log1(e.toString());
      		 throw e;
   	   }
    	PresentationId lastPresentationId = null;
    	BorgConnection connection = null;
    	try 
    	{
    		// One MANAGE connection serves every target in the call, and the finally block closes
    		// it.
    		connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
    		if(!connection.connect())
    			throwPFEConnectionException("presentation",null);
    		Iterator prIt = targets.iterator();
    		while(prIt.hasNext())
    		{
    			PresentationTargetId ptid = (PresentationTargetId)prIt.next();
    			// Each target is checked against a fresh copy, so presentations removed for an
    			// earlier target are no longer seen.
    			ArrayList currentPresentations = getPresentationsListClone();
    			Iterator prLocIt = currentPresentations.iterator();
    			boolean skipPresentation = false;
    			while(prLocIt.hasNext())
    			{
    				BorgHostPresentation localHp = (BorgHostPresentation)prLocIt.next();
    				// see if this PresentationId already exists
    				if(ptid.equals(localHp.getPresentedToTargetId()))
    				{
    					if(localHp.isDeleted())
    					{
    						prLocIt.remove();
    						continue;
    					}
    					// If the LUN number cannot be read it counts as 0, so any requested LUN
    					// other than 0 causes that presentation to be replaced.
    					int curLunN = 0;
    					try
    					{
    						curLunN = localHp.getLunNumber();
    					}
    					catch (Exception ex)
    					{
    						ex.printStackTrace();
    					}
    					// Same target with a different LUN: the old presentation is unpresented
    					// first (removePresentions opens its own connection), and a new one is
    					// created below. Same target and same LUN reuses the existing id and sends
    					// nothing to the array.
    					if( curLunN != lunNumber)
    					{
    						ArrayList remList = new ArrayList();
    						remList.add(localHp.getPresentationId());
    						myLogger.log(3, "Removing '" + localHp.getName() + "' (being replaced)", this, "present");
    						removePresentions(remList);
    						continue;
    					}
    					lastPresentationId = localHp.getPresentationId();
    					skipPresentation = true;	// no need to call present API for this one
  
    				}
    			}
    			if ( ! skipPresentation)
    			{
    				BorgTransaction transaction = new BorgTransaction(connection);

    				if(transaction.execTransaction(BorgMessages.getPresentRequest(myStorageSystem, getStorageVolumeId(), ptid, lunNumber)))
    				{
    					// The id is built locally as the volume's array id + "_" + target id, and
    					// the name as volume name + "_" + target name. The entry is added to the
    					// local list at once, so later calls see it before the next refresh.
    					PresentationId prid = new PresentationId(getHsvId() + "_" + ptid.getId().toString(),
    							getName() + "_" + ptid.getName(), myStorageSystem.getStorageSystemId(),
    							getStorageObjectId(), ptid);
    					lastPresentationId = prid;
    					addPresentationToList(new BorgHostPresentation(prid, myStorageSystem, this, lunNumber, ""));
    					myLogger.log(3, "Created presentation " + prid.getName(), this, "present");
    				}
    				else
    				{
    					// Response code 600054 marks the whole storage system unmanaged before the
    					// failure is thrown. Presentations already made for earlier targets stay
    					// in place.
    					if(transaction.getResponseCode() == 600054)
    						myStorageSystem.setUnmanaged();
    					
    					SalServerException e = new SalServerException("Present failed for volume " + getName() +
                                " to host " + ptid.getName() + " - " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + 
    							", Description=" + transaction.getResponseDecription(), 2310399385399197741L);
                        myLogger.log1(e.toString());
                        throw e;
    				}
    			}
    		}
    		try
    		{
    			// LUN access is applied once, after all targets. A member of a destination DR
    			// group is skipped, because setLunAccess would refuse it. A failure there is
    			// rethrown even though the presentations already exist.
    			if (isMemberOfRemoteDRGroup())
    			{
    				myLogger.log(3, "Ignoring LUN access because this VD is a member of a destination ConsistencySet", this, "present");
    			}
    			else
    			{
    				setLunAccess(lae);
    			}
    		}
    		catch (SalServerException sse)
    		{
    			SalServerException e = new SalServerException("Failed to set LUN access: " + sse.toString(),
                        2310364201027109146L);
    			myLogger.log3("Presention failed for " + getName() + ": " + e.toString());
        		throw e;
    		}
    	}
    	catch (BadConnection bc)
    	{
    		throwPFEConnectionException("presentation", bc);
    	}
    	finally {
    		if(connection != null)
    			connection.disconnect();
    		myStorageSystem.setSvUpdated(); // Force an update
    	}
		// Returns the id for the last target handled, whether it was created or reused.
		return lastPresentationId;
    }

    /**
     *  This routine deletes the presentations from the array
     *
     * @param presentationIds - list of com.hp.nss.storage.PresentationId
     *
     * @throws SalServerException
     */
    public void removePresentions(List presentationIds)
	    throws SalServerException {
    	// A null or empty list returns at once without connecting.
    	if(presentationIds == null || presentationIds.size() == 0)
    		return;
    	if(myType.equals(StorageVolumeType.EVA_CONTAINER)) {
    		SalServerException e = new SalServerException("Unpresent action inapropriate for container: " + getName(),
    				2310364201027109150L);
 	        myLogger.log1(e.toString());
    		throw e;
    	}
    	BorgConnection connection = null;
    	try 
    	{
    		connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
    		if(!connection.connect())
    			throwPFEConnectionException("remove presentation",null);
    		Iterator prIt = presentationIds.iterator();
     		// refreshCount is shared by all ids in the call, so the roughly 15 s confirmation
     		// budget applies to the whole call, not to each presentation.
     		int refreshCount = 0;
    		while(prIt.hasNext())
    		{
				PresentationId pid = (PresentationId)prIt.next();
    			ArrayList currentPresentations = getPresentationsListClone();
    			Iterator prLocIt = currentPresentations.iterator();
    			while(prLocIt.hasNext())
    			{
    				BorgHostPresentation localHp = (BorgHostPresentation)prLocIt.next();
    				// see if this PresentationId still exists
    				if(pid.equals(localHp.getPresentationId()))
    				{
    					if(localHp.isDeleted())
    					{
    						continue;
    					}
    					// The unpresent request needs the array's id for the presentation, which
    					// exists only once a refresh has confirmed it. Trace: the first pass
    					// refreshes at once, the second and third sleep 5 s before refreshing, and
    					// the fourth sleeps 5 s and throws. That is about 15 s and three
    					// refreshes.
    					while ( ! localHp.isConfirmed())
        				{
    						if(++refreshCount > 1)
    						{
    							try
    							{
    								Thread.sleep(5000);
    							}
    							catch(InterruptedException unlikely) {}
    						}
    	    				if(refreshCount >= 4) // Give up after about 15 seconds of waiting for confirmation
    	    				{
    	    					SalServerException e = new SalServerException("unPresent for '" + localHp.getName()
    	    								+ "' cannot be done yet, because it has not been confirmed by the array.",
    	    								2310364201027109147L);
    	    						myLogger.log1(e.toString());
    	    						throw e;
    	    				}
    	    				myLogger.log2("unPresent for '" + localHp.getName()
    	    						+ "' cannot be done yet - trying refresh (" + refreshCount + ") to get id needed for unpresent");
    	    				try {
    	    					BorgHostPresentation.refreshAllPresentationsFromArray(myStorageSystem, connection);
    	    					// New BorgHostPresentations may be created when the above method is call.
    	    					currentPresentations = getPresentationsListClone();
        						prLocIt = currentPresentations.iterator();
    	    				}
    	    				finally {
    	    					myStorageSystem.setSvUpdated();
    	    				}
        				}
    					
   				           				
    					BorgTransaction transaction = new BorgTransaction(connection);

    					// Unpresents by the presentation's own array id. On success the entry is
    					// removed from the local list and marked deleted, and the scan for this id
    					// stops.
    					if(transaction.execTransaction(BorgMessages.getUnPresentRequest(myStorageSystem,
    							localHp.getHsvId())))
    					{
   							myLogger.log3("removed presentation " + localHp.getName());
   							removePresentationFromList(localHp.getPresentationId());
   							break;
    					}	
    					else
    					{
    						// 600054 marks the system unmanaged, as in present.
    						if(transaction.getResponseCode() == 600054)
    							myStorageSystem.setUnmanaged();
    						
    						SalServerException e = new SalServerException("unPresent failed for " + localHp.getName() +
                                    ", " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + 
    								", Description=" + transaction.getResponseDecription(), 2310399385399197742L);
    	                    myLogger.log1(e.toString());
    	                    throw e;
    					}
    				}
    			}
    		}             		 
    	}
    	catch (BadConnection bc)
    	{
    		throwPFEConnectionException("remove presentation", bc);
    	}
        finally {
        	if(connection != null)
        		connection.disconnect();
        	myStorageSystem.setSvUpdated(); // Force an update
        }
    }

    public String getPerformanceInfo(long maxMsOld) throws SalServerException
    {
    	// The system's performance monitor is cast to BorgPerformanceMonitor and given both the
    	// volume id and the hex uid. maxMsOld is passed through unchanged.
    	BorgPerformanceMonitor bpm = (BorgPerformanceMonitor)myStorageSystem.getPerformanceMonitor();
    	return(bpm.getVdPerformanceInfo(getStorageVolumeId(), myHsvHexId, maxMsOld));
    }

    /*
     * Return additional CV info with the volume's own details appended.
     */
	public String getAdditionalInfo() {
		String info = myAdditionalInfo;
		// Locks the string instance read at entry. refresh locks the instance it is about to
		// replace, so both sides synchronise on the same object only while it is still the current
		// one.
		synchronized(info)
		{
			// Empty info means no refresh has stored properties yet, so a placeholder element is
			// returned.
			if(info.length() < 1)
				return("<object>" +"No " + CvInstance.ourExtApiName + " info yet </object>");
			StringBuffer also = new StringBuffer();
			also.append("<raidlevel>" + getRedundancy().toString() + "</raidlevel>");
			also.append("<writecacheRequestedenabled>" + Boolean.toString(myWriteCacheRequestedEnabled) + "</writecacheRequestedenabled>");
			also.append("<writecacheActualenabled>" + Boolean.toString(myWriteCacheActualEnabled) + "</writecacheActualenabled>");
			// familyMemberDeleting scans the whole volume cache on each call.
			also.append("<familymemberdeleting>" + Boolean.toString(familyMemberDeleting()) + "</familymemberdeleting>");
			also.append("<mirrorprogpercent>" + myMirrorProgPercent + "</mirrorprogpercent>");
			String ret;
			// The extra elements are spliced in before the last "</object>", so they stay inside
			// the element refresh wrapped around the properties. For example, "<object>P</object>"
			// becomes
			// "<object>P<raidlevel>…</raidlevel>…<mirrorprogpercent>0</mirrorprogpercent></object>".
			int i = info.lastIndexOf("</object>");
			if(i > 0)
				ret = info.substring(0, i) + also.toString() + "</object>";
			else  // Not complete presumably so </object> not found
				ret = info + also.toString();
			return(ret);
		}
	}
	
	
    /**
     *
     * @return the actions relevant for this storage volume
     */
    public List relevantActions() {
       // Four base actions apply to every volume type, containers included. Copy, presentation,
       // remote replication and mode actions are added only for ORIGINAL, MIRROR_CLONE and the two
       // snapshot types, many of them gated on array features. Whether each action can run now is
       // decided later by actionsAvailable and assocActionsAvailable.
       ArrayList actions = new ArrayList();

       //All vds can set name comments and refresh
       actions.add(StorageObjectActionEnum.SET_NAME);
       actions.add(StorageObjectActionEnum.SET_COMMENTS);
       actions.add(StorageObjectActionEnum.LOW_LEVEL_REFRESH);
       // All arrays can delete a VD
       actions.add(StorageObjectActionEnum.DELETE_STORAGE_VOLUME);
       
       // Most VD's relevant actions depend on array features
       if(getType().equals(StorageVolumeType.ORIGINAL)  ||
    		getType().equals(StorageVolumeType.MIRROR_CLONE) ||
    		getType().equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED) ||
    		getType().equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)) {	

		   // Remote replication, presentation and the three basic local copy actions are listed
		   // without any feature check.
		   actions.add(StorageObjectActionEnum.CREATE_EVA_REMOTE_REPLICA);
		   actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_ADD_MEMBER);
		   actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_REMOVE_MEMBER);
		   actions.add(StorageObjectActionEnum.ADD_PRESENTATION);
		   actions.add(StorageObjectActionEnum.REMOVE_PRESENTATION);
		   
		   actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPCLONE);
		   actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED);
		   actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT);
			
		   if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER)) {
		      actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER);
		   }
		   if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPCLONE_TO_EVA_CONTAINER)) {
		      actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER);
		   }
		   if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER)) {
		      actions.add(StorageObjectActionEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER);
		   }
		   if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER_NON_VALIDATED)) {
		      actions.add(StorageObjectActionEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED);
		   }
		
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.STORAGE_VOLUME_WRITE_CACHE_CONTROL))
		      actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_WRITE_CACHE_MODE);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.STORAGE_VOLUME_READ_CACHE_CONTROL))
		      actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_READ_CACHE_MODE);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.STORAGE_VOLUME_MIRROR_CACHE_CONTROL))
		      actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_MIRROR_CACHE_MODE);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.STORAGE_VOLUME_SET_WWN))
		      actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_WWN);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.STORAGE_VOLUME_PREFERRED_PATH_CONTROL))
			actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_PREFERRED_PATH_MODE);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_SNAPSHOT_RESTORE))
		      actions.add(StorageObjectActionEnum.EVA_SNAPSHOT_RESTORE);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.CREATE_EVA_CONTAINER))
              actions.add(StorageObjectActionEnum.CONVERT_EVA_VD_TO_CONTAINER);
		   // The two mirror restore actions each need their own feature on top of
		   // EVA_MIRROR_CLONE. Create, break, fracture and resync need only EVA_MIRROR_CLONE.
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE)) {
		   		// If the array can do mirror cloning then the mirror clone
		   		// actions should be available.      
			  if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_SNAPSHOT_RESTORE))
			     actions.add(StorageObjectActionEnum.EVA_MIRROR_SNAPSHOT_RESTORE);
			  if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE_RESTORE))
			     actions.add(StorageObjectActionEnum.EVA_MIRROR_RESTORE);
		      actions.add(StorageObjectActionEnum.CREATE_EVA_MIRROR_CLONE);
		      actions.add(StorageObjectActionEnum.EVA_MIRROR_BREAK);
		      actions.add(StorageObjectActionEnum.EVA_MIRROR_FRACTURE);
		      actions.add(StorageObjectActionEnum.EVA_MIRROR_RESYNC);
		   }
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_LUN_EXPAND)) {
			   actions.add(StorageObjectActionEnum.STORAGE_VOLUME_EXPAND);
		   }
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_LUN_SHRINK)) {
			   actions.add(StorageObjectActionEnum.STORAGE_VOLUME_SHRINK);
                   }
       }
       return actions;
    }

    /**
     *
     * @return the availability of each relevant action
     */
    public List actionsAvailable() {
       // Maps each relevant action to a single availability value by its numeric code, as named in
       // the trailing comments. The result can be shorter than relevantActions.
       // assocActionsAvailable gives the fuller, reason-bearing view.
       ArrayList avail = new ArrayList();
       // Examine each storage system object action relevant for storagevolume
       // Actions without a case here get no availability entry.
       Iterator actionIt = relevantActions().iterator();
       while(actionIt.hasNext()) {
          StorageObjectActionEnum action = (StorageObjectActionEnum)actionIt.next();
          switch(action.getValue()) {
             case 1: // SET_NAME
                avail.add(StorageObjectActionAvailabilityEnum
                          .SET_NAME_AVAILABLE);
                break;
             case 2: // SET_COMMENTS
                avail.add(StorageObjectActionAvailabilityEnum
                          .SET_COMMENTS_AVAILABLE);
                break;
             case 3: // LOW_LEVEL_REFRESH
                avail.add(StorageObjectActionAvailabilityEnum
                          .LOW_LEVEL_REFRESH_AVAILABLE);
                break;
             case 7: // DELETE_STORAGE_VOLUME
            	// Delete checks run in priority order and only the first one that fails is
            	// reported: DR group or remote copy, then presentations, then a family member
            	// being deleted. A DR group link alone is enough for the first refusal.
            	if (myBdrg != null  || (myRemoteVdHsvId != null && myRemoteVdHsvId.length() > 0))
            	{
                    avail.add(StorageObjectActionAvailabilityEnum
                            .CANNOT_DELETE_SV_IS_IN_DRGROUP);
            		break;
            	}
            	if(hasPresentations())
            	{
            		avail.add(StorageObjectActionAvailabilityEnum
            				.CANNOT_DELETE_SV_IS_PRESENTED);
            		break;
            	}
            	if(familyMemberDeleting())
            	{
            		avail.add(StorageObjectActionAvailabilityEnum
            				.CANNOT_DELETE_SV_ANOTHER_FAMILY_MEMBER_IS_DELETING);
            		break;
            	}
            	// Any type other than ORIGINAL and MIRROR_CLONE, containers included, is deletable
            	// at this point.
            	if(myType != StorageVolumeType.ORIGINAL && myType != StorageVolumeType.MIRROR_CLONE)
            	{
            		// It is a clone or snapshot
            		avail.add(StorageObjectActionAvailabilityEnum
            				.DELETE_STORAGE_VOLUME_AVAILABLE);
            		break;
            	}
            	// It is a VD original or a mirror clone
             	// See if it has snapshots
            	if(hasSnapshots())
            	{
            		// hasSnapshots counts only for an ORIGINAL, so a mirror clone is never refused
            		// here.
            		avail.add(StorageObjectActionAvailabilityEnum
            				.CANNOT_DELETE_SV_WITH_SNAPSHOT);
            		break;
            	}
                avail.add(StorageObjectActionAvailabilityEnum
                         .DELETE_STORAGE_VOLUME_AVAILABLE);
                break;      
             
             // Most actions should be ignored if this vd is not an ORIGINAL
             
             case 10: // SET_STORAGE_VOLUME_WRITE_CACHE_MODE
                // The mode, size and WWN actions below get an availability entry only for an
                // ORIGINAL. relevantActions may list them for other types, but nothing is added
                // for those.
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                    .SET_STORAGE_VOLUME_WRITE_CACHE_MODE_AVAILABLE);
                }
                break;
             case 15: // SET_STORAGE_VOLUME_READ_CACHE_MODE
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                   .SET_STORAGE_VOLUME_READ_CACHE_MODE_AVAILABLE);
                }
                break;
             case 16: // SET_STORAGE_VOLUME_MIRROR_CACHE_MODE
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                   .SET_STORAGE_VOLUME_MIRROR_CACHE_MODE_AVAILABLE);
                }
                break;
             case 17: // SET_STORAGE_VOLUME_PREFERRED_PATH_MODE
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                   .SET_STORAGE_VOLUME_PREFERRED_PATH_MODE_AVAILABLE);
                }
                break;
             case 18: // STORAGE_VOLUME_EXPAND
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                   .STORAGE_VOLUME_EXPAND_AVAILABLE);
                }
                break;
             case 110: // STORAGE_VOLUME_SHRINK
            	if(getType().equals(StorageVolumeType.ORIGINAL)) {
            		avail.add(StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_AVAILABLE);
                }
            	break;
             case 19: // SET_STORAGE_VOLUME_WWN
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                   .STORAGE_VOLUME_SET_WWN_AVAILABLE);
                }
                break;
          }
       }
       return avail;
    }

    // Builds the list of actions for this volume, marking each one that is not available
    // with the reason, based on type, state, licensing, mirror, DR group, snapshots and
    // presentations.
    public List assocActionsAvailable()
    {
        List l = new ArrayList();
        // Starts with every relevant action available. Each block below then records a reason for
        // each action that cannot run in the current situation.
        addAllActionsAsAvailable(l, relevantActions());

        // nSnaps and nMirrors stay zero for types other than ORIGINAL and MIRROR_CLONE. snapType
        // ends as the kind of the last snapshot counted.
        int nSnaps = 0;
        int nMirrors = 0;
        StorageVolumeType snapType = StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
        if (myType == StorageVolumeType.ORIGINAL ||
            myType == StorageVolumeType.MIRROR_CLONE)
        {
            List replicas = listReplicas();
            Iterator rit = replicas.iterator();
            while (rit.hasNext())
            {
                StorageVolumeType svType =
                    ((StorageVolumeId) rit.next()).getType();
                if (svType.equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED) ||
                    svType.equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT))
                {
                    snapType = svType;
                    nSnaps++;
                }
                else if (svType.equals(StorageVolumeType.MIRROR_CLONE))
                {
                    nMirrors++;
                }
            }
        }

        // A violated capacity licence blocks new local copies only for volumes without snapshots
        // or mirror clones. A volume that has replicas skips this block and falls to the
        // not-licensed check instead.
        if (myStorageSystem.bcLicCapacityViolated() &&
            nMirrors == 0 &&
            nSnaps == 0 &&
            (myType == StorageVolumeType.ORIGINAL ||
             myType == StorageVolumeType.MIRROR_CLONE))
        {
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_AVAILABLE_CAPACITY_VIOLATED);
            // Restore is blocked as well when bcLicensed() is also false.
            if (!myStorageSystem.bcLicensed()) {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_LICENSED);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_LICENSED);
            }
        }
        else if (!myStorageSystem.bcLicensed() &&
                 (myType == StorageVolumeType.ORIGINAL ||
                  myType == StorageVolumeType.MIRROR_CLONE))
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_LICENSED);
        }

        // Remote replica checks apply to every type. A capacity violation takes precedence over a
        // missing licence.
        if (myStorageSystem.caLicCapacityViolated()) {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_CAPACITY_VIOLATED);
        }
        else if (!myStorageSystem.caLicensed())
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_NOT_LICENSED);
        }

        // Snapshots, mirror clones and containers can never be expanded or shrunk.
        if (myType == StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED ||
            myType == StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_ON_SNAPSHOT);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_ON_SNAPSHOT);
        }

        else if (myType == StorageVolumeType.MIRROR_CLONE)
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_ON_MIRROR_CLONE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_ON_MIRROR_CLONE);
        }
        else if (myType == StorageVolumeType.EVA_CONTAINER)
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_ON_CONTAINER);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_ON_CONTAINER);
        }
        else if (myType == StorageVolumeType.ORIGINAL)
        {
            // An ORIGINAL cannot be resized while it has snapshots or mirror clones. Failing that,
            // it cannot be resized while allocating, constructing or copying.
            if (nSnaps > 0 || nMirrors > 0)
            {
                setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_HAS_REPLICAS);
                setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_HAS_REPLICAS);
            }
            else if (getState().equals(StorageObjectStateEnum.ALLOCATING) ||
                getState().equals(StorageObjectStateEnum.CONSTRUCTING) ||
                myAmCopying)
            {
                setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_WHILE_ALLOCATING);
                setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_WHILE_ALLOCATING);
            }
        }

        // Expanding a DR group member needs a source group that is not suspended and whose
        // destination group is reachable. Shrinking is refused for any member.
        if (myBdrg != null) {
            if (!myBdrg.isSource()) {
                setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_ON_MEMBER_OF_DESTINATION_DRGROUP);
            }
            else
            {
                // Expand only allowed if:
                //  1) target DR group exists
                //  2) DR Group is not suspended
                BorgStorageSynchronized tmpBstsy =
                    myBdrg.getBorgStorageSynchronized();
                if (tmpBstsy.isSuspended()) {
                    // if we're suspended...
                    setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_ON_MEMBER_OF_SUSPENDED_DRGROUP);
                }
                else if (tmpBstsy.getTargetBorgDrmGroup() == null) {
                    setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_DESTINATION_DRGROUP_NOT_REACHABLE);
                }

            }
            setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_ON_MEMBER_OF_DRGROUP);
        }

        // While allocating or constructing, no copies, restores or container conversion are
        // allowed.
        if (getState().equals(StorageObjectStateEnum.ALLOCATING) ||
            getState().equals(StorageObjectStateEnum.CONSTRUCTING))
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_WHILE_CONSTRUCTING);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_WHILE_CONSTRUCTING);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_WHILE_CONSTRUCTING);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_WHILE_CONSTRUCTING);
        }

        // A mirrored ORIGINAL on an array that can mirror clone DR group members keeps the remote
        // replication and DR group actions. Every other mirrored volume loses those as well.
        if (myType == StorageVolumeType.ORIGINAL && hasMirrorRelationship() &&
            myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.
                                                  EVA_CREATE_MIRROR_CLONE_ON_DRGROUP))
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_DELETE_SV_WITH_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
        }
        else if (hasMirrorRelationship())
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_DELETE_SV_WITH_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_TO_DRGROUP_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_ADVANCED_ASYNC_REMOTE_REPLICATION_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
        }

        // With no relationship object, the sync state stays UNKNOWN and the mirror is treated as
        // fractured.
        if (hasMirrorRelationship())
        {
            SyncState syncState = SyncState.UNKNOWN;
            boolean fractured = true;
            BorgStorageSynchronized stsy = getMirrorStsy();

            if (stsy != null) {
                syncState = stsy.getSyncState();
                fractured = syncState.equals(SyncState.FRACTURED);
            }

            // A mirror clone can be fractured only in STEADY_STATE and never gets its own mirror
            // clone. Until fractured, it cannot be resynced, broken, restored or snapshotted.
            if (myType == StorageVolumeType.MIRROR_CLONE)
            {
                if (!syncState.equals(SyncState.STEADY_STATE))
                {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                             EVA_MIRROR_FACTURE_NOT_AVAILABLE_UNLESS_IN_SYNC);
                }
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_ON_MIRRORCLONE);
                if (!fractured) {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_RESYNC_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_BREAK_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_RESYNC_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRRORCLONE_RESTORE_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_UNLESS_FRACTURED);
                }
            }
            else
            {
                // The source side cannot fracture, break, resync or take snapshots. A further
                // mirror clone is refused only once the system's mirror limit is reached.
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_FRACTURE_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_BREAK_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_RESYNC_NOT_AVAILABLE_ON_MIRROR_SOURCE);

                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                if (nMirrors >= myStorageSystem.getMaxMirrors())
                {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_MAX_REACHED);
                }
            }
        }
        else
        {
            // Without a mirror relationship, none of the mirror actions apply.
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_BREAK_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_FRACTURE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_RESTORE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_RESYNC_NOT_AVAILABLE);
        }

        // At the system's snapshot limit, clone and snapshot creation get limit reasons. With a
        // limit of 0, this block applies even to volumes without snapshots.
        if (nSnaps >= myStorageSystem.getMaxSnapshots())
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_SNAPSHOTS_EXIST);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_MAX_SNAPS_REACHED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_MAX_SNAPS_REACHED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE);
            if (myType == StorageVolumeType.ORIGINAL)
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_SNAPSHOTS_EXIST);
            }
            else
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE);
            }
        }

        // Only one snapshot kind may exist, so the other kind is refused. Clones, mirror clones
        // and container conversion are refused once any snapshot exists.
        if (nSnaps > 0)
        {
            if (snapType.equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED))
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_FULLY_ALLOCATED_EXISTS);
            }
            else
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_SPACE_EFFICIENT_EXISTS);
            }
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_SNAPSHOTS_EXIST);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE_SNAPSHOTS_EXIST);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_SNAPSHOTS_EXIST);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_SNAPSHOTS_EXIST);
        }

        // A deleting family member blocks delete. Copying blocks every local copy, restore and
        // conversion for an ORIGINAL.
        if (myType == StorageVolumeType.ORIGINAL)
        {
            if (familyMemberDeleting())
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                         CANNOT_DELETE_SV_ANOTHER_FAMILY_MEMBER_IS_DELETING);
            }
            if (myAmCopying) {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                           CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_WHILE_COPYING);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                           CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_WHILE_COPYING);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                           CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_WHILE_COPYING);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_AVAILABLE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                           CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_WHILE_COPYING);
            }
        }

        // Snapshots and containers get no local copies, mirror clones, remote replicas or
        // container conversion.
        if (myType != StorageVolumeType.ORIGINAL &&
            myType != StorageVolumeType.MIRROR_CLONE)
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE);
        }

        // remote replication referencing the VD's DR group members
        if (myBdrg != null) {
            // A DR group member cannot be added again, converted, deleted or snapshot-restored. It
            // cannot be mirror cloned either unless the array supports mirror clones on DR groups.
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_ALREADY_A_MEMBER);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_ALREADY_A_MEMBER);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_PART_OF_REMOTE_REPLICATION);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_DELETE_SV_IS_IN_DRGROUP);
            if (!myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.
                                             EVA_CREATE_MIRROR_CLONE_ON_DRGROUP)) {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_WHILE_IN_DRGROUP);
            }
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE_TO_A_DRGROUP_MEMBER);

            // At the source, a BLOCKED state stops member removal and replica deletion. getState
            // reports BLOCKED when the group's pMask is dr_blocked. At the destination, members
            // cannot be removed at all.
            if (myBdrg.isSource()) {
                if (getState().equals(StorageObjectStateEnum.BLOCKED)) {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.REMOTE_REPLICATION_REMOVE_MEMBER_NOT_AVAILABLE);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_NOT_AVAILABLE);
                }
            }
            else {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_REMOVE_MEMBER_AT_DESTINATION);
            }

        }
        else {
            // Outside a DR group, only an ORIGINAL in NORMAL state can join one. It must be
            // presented unless the array replicates unpresented disks, and the system must be
            // below its DR group limit.
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.REMOTE_REPLICATION_REMOVE_MEMBER_NOT_AVAILABLE);
            if (myType == StorageVolumeType.ORIGINAL) {
                if (myState.equals(StorageObjectStateEnum.NORMAL))
                {
                    if (listPresentationIds().size() < 1 &&
                        // unpresented VDs can only be replicated where the array supports it
                        !myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.
                                                              REMOTE_REPLICATION_OF_UNPRESENTED_VDS))
                    {
                        setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_MUST_BE_PRESENTED);
                    }
                    else if (!myStorageSystem.maxDrGroupsReached()) {
                        if (getState().equals(StorageObjectStateEnum.BLOCKED)) {
                            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE_INCOMPATIBLE_STATE);
                            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_INCOMPATIBLE_STATE);
                        }
                    }
                    else {
                        setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_REACHED_CAPACITY_FOR_STORAGE_SYSTEM);
                        setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_MAX_MEMBERS_REACHED);
                    }
                }
                else
                {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE_INCOMPATIBLE_STATE);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_INCOMPATIBLE_STATE);
                }
            }
            else {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.REMOTE_REPLICATION_ADD_MEMBER_NOT_AVAILABLE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE);
            }
        }

        // Counted once under the list lock. Deleted entries still in the list are included.
        int presentations = presentations();
        if (myType == StorageVolumeType.ORIGINAL ||
            myType == StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED ||
            myType == StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT ||
            myType == StorageVolumeType.MIRROR_CLONE)
        {
            // Reads as this volume BLOCKED, or (in a group and that group BLOCKED), because &&
            // binds tighter than ||.
            if (myState.equals(StorageObjectStateEnum.BLOCKED) ||
                (myBdrg != null) &&
                myBdrg.getState().equals(StorageObjectStateEnum.BLOCKED)) {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.ADD_PRESENTATION_NOT_AVAILABLE_WHILE_BLOCKED);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.REMOVE_PRESENTATION_NOT_AVAILABLE);
            }

            if (myType == StorageVolumeType.MIRROR_CLONE)
            {
                // A mirror clone can be presented only while fractured. When it is fractured, a
                // presented relationship target blocks resync and restore.
                if (getMirrorSyncState() != SyncState.FRACTURED)
                {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                             ADD_PRESENTATION_NOT_AVAILABLE_UNLESS_MIRROR_IS_FRACTURED);
                }
                else
                {
                    boolean mirrorPresented = false;
                    BorgStorageSynchronized stsy = getMirrorStsy();
                    if (stsy != null)
                    {
                        BorgStorageVolume mirror =
                            stsy.getTargetBorgStorageVolume();
                        if (mirror != null)
                        {
                            mirrorPresented = mirror.presentations() > 0;
                        }
                    }
                    if (mirrorPresented)
                    {
                        setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                                 EVA_MIRROR_RESYNC_NOT_AVAILABLE_WHILE_MIRROR_PRESENTED);
                        setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                                 EVA_MIRROR_RESTORE_NOT_AVAILABLE_WHILE_MIRROR_PRESENTED);
                    }
                }
            }
            // With no hosts cached, nothing can be unpresented. With as many presentations as
            // cached hosts, no target is left: for example, 3 hosts and 3 presentations block
            // ADD_PRESENTATION, and so do 0 hosts and 0 presentations.
            if (myStorageSystem.myHostComputerSystemsCache.size() < 1)
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                         REMOVE_PRESENTATION_NOT_AVAILABLE_NO_PRESENTATIONS);
            }
            if (presentations >= myStorageSystem.myHostComputerSystemsCache.size())
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                         ADD_PRESENTATION_NOT_AVAILABLE_NO_TARGETS);
            }
            if (presentations < 1)
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                            REMOVE_PRESENTATION_NOT_AVAILABLE_NO_PRESENTATIONS);
            }
            // A presented volume cannot be converted, have its mirror cache changed or be deleted,
            // and a presented snapshot cannot be restored.
            if (presentations > 0)
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_PRESENTED);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.SET_STORAGE_VOLUME_MIRROR_CACHE_MODE_NOT_AVAILABLE_PRESENTATION_EXISTS);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                         CANNOT_DELETE_SV_IS_PRESENTED);

                if (myType == StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED ||
                    myType == StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)
                {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                             EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE_WHILE_PRESENTED);
                }
            }
            // hasSnapshots is true only for an ORIGINAL, so the MIRROR_CLONE half of the test adds
            // nothing there.
            if ((myType == StorageVolumeType.ORIGINAL ||
                 myType == StorageVolumeType.MIRROR_CLONE) &&
                hasSnapshots())
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                         CANNOT_DELETE_SV_WITH_SNAPSHOT);
            }
        }
        else
        {
            // Containers and any other types are never presented or converted.
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.ADD_PRESENTATION_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.REMOVE_PRESENTATION_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE);
        }

        // A sharing volume cannot change its mirror cache mode. This matches listAvailableModes.
        if (myIsSharing) {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.SET_STORAGE_VOLUME_MIRROR_CACHE_MODE_NOT_AVAILABLE_DURING_REPLICATION);
        }

        return l;
    }

	/**
	 * Thin wrappers around static helpers on StorageObjectActionAvailabilityEnum, used throughout
	 * the rules above.
	 */
	private void addAllActionsAsAvailable(List l, List actions) {
		StorageObjectActionAvailabilityEnum.addAllActionsAsAvailable(l, actions);
	}
	
	private void setNonAvailabilityReason(List l, StorageObjectActionAvailabilityEnum nonAvailabilityReason) {
		StorageObjectActionAvailabilityEnum.setNonAvailabilityReason(l, nonAvailabilityReason);
	}
	
	public AccessPoint getAccessPoint() {
		// The access point is looked up on the system by this volume's array id.
		return myStorageSystem.getAccessPoint(getHsvId());
	}
	
	public boolean canSetName()  {
		return true;
	}

	/**
	 * Sets the array objectname, then refreshes on the same connection so the cached name and the
	 * cache key follow through updateName. Response 60018 is retried after a 5 s sleep while count
	 * is at most 2, so there are three tries in all. Any other failure throws.
	 */
	@Override
	public void setName(String name) throws SalServerException {
		BorgConnection connection=null;
        try {
        	int count = 0;
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (!connection.connect()) {
				throwSNConnectionException("set name", null);
			}
		
			BorgTransaction transaction = new BorgTransaction(connection);	
			for (;;) {			
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "virtualdisk",getHsvId(), "objectname", name))) {
					// refresh applies the new name as the array reports it, rather than trusting
					// the argument.
					refreshFromArray(connection);
					return;
				}
					
				if ((transaction.getResponseCode()==60018) && (count <= 2)) {
					// retryable response - try again
				} else {
					SalServerException ex = new SalServerException("Set name failed for StorageVolume: " + getName() + " - " + CvInstance.ourExtApiName + " error: Code=" +
							transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(), 2310399385399197720L);
					throw(ex);
				}
				if (transaction.getResponseCode() == 600054) {
					// mark the array unmanaged and let the next refresh cycle sort it out
					myStorageSystem.setUnmanaged();					
					return;
				}				
				myLogger.log3("Changing name of StorageVolume: " + getName() + " is failing with " + CvInstance.ourExtApiName + 
						" error code=" + transaction.getResponseCode() + " - retrying after 5s sleep");
				// An interruption during the sleep is ignored and the retry proceeds.
				try {Thread.sleep(5000);} catch (InterruptedException ignore) {}
			}
		} catch(BadConnection bc) {
			throwSNConnectionException("set name", bc);
		} finally {
			if (connection!=null) connection.disconnect();
			// Runs after both a success and a throw.
			myStorageSystem.setSvUpdated();
		}
	}
	
	/**
	 * Sets requestedcapacity to sizeInGb with the same three-try loop as setName, except the
	 * retried response code is 600018. On success it refreshes through refreshFromArray(), which
	 * opens a second, VIEW_ONLY connection and also refreshes any clone source first.
	 */
	public void setSize(long sizeInGb) throws SalServerException {
		BorgConnection connection=null;
        try {
        	int count = 0;
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (!connection.connect()) {
				throwSSEConnectionException("set size", null);
			}
		
			BorgTransaction transaction = new BorgTransaction(connection);	
			for (;;) {			
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "virtualdisk",getHsvId(), "requestedcapacity", String.valueOf(sizeInGb)))) {
					refreshFromArray();
					return;
				}
					
				if ((transaction.getResponseCode()==600018) && (count <= 2)) {
					// retryable response - try again
				} else {
					SalServerException ex = new SalServerException("Set size failed for StorageVolume: " + getName() + " - " + CvInstance.ourExtApiName + " Error: " +
							transaction.getResponseDecription(), 2310399385399197776L);
					throw(ex);
				}
				if (transaction.getResponseCode() == 600054) {
					// mark the array unmanaged and let the next refresh cycle sort it out
					myStorageSystem.setUnmanaged();					
					return;
				}				
				myLogger.log3("Changing size of StorageVolume: " + getName() + " is failing with " + CvInstance.ourExtApiName + 
						" error code=" + transaction.getResponseCode() + " - retrying after 5s sleep");
				try {Thread.sleep(5000);} catch (InterruptedException ignore) {}
			}
		} catch(BadConnection bc) {
			throwSSEConnectionException("set size", bc);
		} finally {
			if (connection!=null) connection.disconnect();
			myStorageSystem.setSvUpdated();
		}
	}
			
	
	/**
	 * Applies a name the array reported. It renames this object, raises an event only when a
	 * previous name existed, and renames the matching cache key in place. Exceptions are logged
	 * and ignored.
	 */
	void updateName(String name) {
		try {
			// only need to do this if the name actually changed
			if (!name.equals(getName())) {								
				if (getName().length() > 0) {
					super.setName(name);
					myLogger.eventable(getStorageVolumeId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "name changed to " + name);
				} else {
					super.setName(name);
				}
				
				// now update the StorageVolumeId keys of the cache for this StorageVolume;
				// work on a copy of the keys so that the cache can change while looping
				ArrayList keys = new ArrayList(myStorageSystem.myStorageVolumesCache.keySet());
				Iterator kit = keys.iterator();
				// The id object is renamed before the loop. If it is itself the cache key, the
				// loop just sets the same name again.
				getStorageVolumeId().setName(name);
				StorageVolumeId myId = getStorageVolumeId();
				while (kit.hasNext()) {
					StorageVolumeId iSvid = (StorageVolumeId)kit.next();
					// do not compare name as the entry being compared could have the old name
					if (iSvid.equals(myId)) {
						iSvid.setName(name);
						break;
					}
				}
			}
		} catch (Exception ex) {
			myLogger.logIgnoredException(ex);
		}
	}	
	
	/**
	 * Changes myType and the matching cache key's type together. The first change away from
	 * UNKNOWN is silent, and later changes raise a property event.
	 */
	void updateType(StorageVolumeType svType) {
		if (!svType.equals(myType)) {
			// log an event when the type changes after the initial type is set
			if (!myType.equals(StorageVolumeType.UNKNOWN)) {
				myType = svType;
				myStorageSystem.getRefreshLogger().eventable(getStorageObjectId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, " type changed to " + svType.toString());
			} else {
				myType = svType;
			}
			// update the StorageVolumeId keys of the cache for this StorageVolume;
			// work on a copy of the keys so that the cache can change while looping
			ArrayList keys = new ArrayList(myStorageSystem.myStorageVolumesCache.keySet());
			Iterator kit = keys.iterator();
			getStorageVolumeId().setType(svType);
			StorageVolumeId myId = getStorageVolumeId();
			while (kit.hasNext()) {
				StorageVolumeId iSvid = (StorageVolumeId)kit.next();
				if (iSvid.equals(myId)) {
					iSvid.setType(svType);
					break;							
				}
			}
		}
	}
	
	/**
	 * Always raises an event. refresh calls it only when the reported path differs.
	 */
	void updatePath(String path) {		
		StorageVolumeId svid = getStorageVolumeId();
		svid.setPath(path);
		myLogger.eventable(svid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "path changed to " + path);
	}
	
	/**
	 * Called by refresh when the reported WWN differs, and by setWwn after the array accepts a new
	 * one. Failures are printed, not thrown.
	 */
	void updateWwn(WWN128 svWwn) {
		try {
			StorageVolumeId svid = getStorageVolumeId();
			svid.setWwn(svWwn);
			myLogger.eventable(svid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "WWN changed to " + svWwn);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	//update the virtual disk groups/storage pools
	void updatePool(StoragePoolId spid) {
		// spid must be non-null, because its name goes into the event text.
		StorageVolumeId svid = getStorageVolumeId();
		svid.setStoragePoolId(spid);
		setStoragePoolId(spid);
		myLogger.eventable(svid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "StoragePool changed to " + spid.getName());
	}
	/**
	 * The first capacity raises no event while the stored value is still 0. For example, 0 to
	 * 51200 is silent, but 51200 to 102400 raises an event.
	 */
	void updateCapacity(long mb) {		
		// log capacity changes once an initial capacity is known
		if (myCapacityInMb != 0) {
			myLogger.eventable(getStorageObjectId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "Capacity has changed to " + mb + " (MB)");
		}		
		myCapacityInMb = mb;
	}
	void updateAccess(LunAccessEnum lae) {
		// Always raises an event. refresh calls it only when access differs.
		myLae = lae;
		myLogger.eventable(getStorageObjectId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "Access changed to " + lae.toString());
	}
	
	public boolean canGetComments() {
		return true;
	}
	public String getComments() {
		return myComments;
	}
	
	public boolean canSetComments() {
		return true;
	}
	
	/**
	 * Returns the first blocking reason, in this order: allocating or constructing (an original or
	 * container that is not a clone target), remote copy set, presented, family member deleting,
	 * copying as a clone source, existing snapshots. Unlike actionsAvailable, DR membership is
	 * tested here only through the remote disk id.
	 */
	public StorageObjectCanDeleteEnum canDelete() {
		if ((myCloneSrc == null) && 
				(myType.equals(StorageVolumeType.ORIGINAL) || myType.equals(StorageVolumeType.EVA_CONTAINER)) &&
				(getState().equals(StorageObjectStateEnum.ALLOCATING) ||
						getState().equals(StorageObjectStateEnum.CONSTRUCTING))) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_WHILE_CONSTRUCTING;
		}
		if (myRemoteVdHsvId != null && myRemoteVdHsvId.length() > 0) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_VD_IN_DRGROUP;
		}
		if (hasPresentations()) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_PRESENTED_VD;
		}
		if (familyMemberDeleting()) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_VD_WHILE_ANOTHER_FAMILY_MEMBER_IS_DELETING ;
		}
		// A clone target that is still copying has myCloneSrc set, so this check does not hold it
		// back.
		if (myAmCopying && (myCloneSrc == null)) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_VD_WHILE_COPYING;
		}
		int numSnaps = 0;
		StorageVolumeType repType = StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
		// Snapshots are counted for an ORIGINAL only, so other types skip the final ban.
		if (myType == StorageVolumeType.ORIGINAL) {			
			List replicas = listReplicas();
			
			Iterator rit = replicas.iterator();
			while (rit.hasNext()) {
				// count the snapshots among the replicas
				repType = ((StorageVolumeId)rit.next()).getType();
				if (repType.equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED) ||
					repType.equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)) {
					numSnaps++;
				}				
			}	
		}
		if (numSnaps > 0) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_VD_WITH_SNAPSHOT;
		}
		return StorageObjectCanDeleteEnum.CAN_DELETE;
	}

	
	/**
	 * Writes the comments property with the same three-try loop on 60018 as setName. On success it
	 * logs and refreshes on the same connection so myComments picks up the array's value.
	 */
	public void setComments(String comment) throws SalServerException {
		BorgConnection connection=null;
        try {
        	int count = 0;
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (!connection.connect()) {
				throwSSEConnectionException("set comments", null);
			}
		
			BorgTransaction transaction = new BorgTransaction(connection);	
			for (;;) {			
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "virtualdisk",getHsvId(), "comments", comment))) {
					myLogger.log3("Changed comments of StorageVolume: " + getName() + ", to: " + comment);
					refreshFromArray(connection);
					return;
				}
				
				if ((transaction.getResponseCode()==60018) && (count <= 2)) {
					// retryable response - try again
				} else {					
					SalServerException ex = new SalServerException("Set comments failed for StorageVolume: " + getName() + " - " + CvInstance.ourExtApiName + " error: Code=" +
								transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(), 2310399385399197722L);
					myLogger.logException("setComments()", ex);
					throw(ex);
				}
				if (transaction.getResponseCode() == 600054) {
					// mark the array unmanaged and let the next refresh cycle sort it out
					myStorageSystem.setUnmanaged();
					return;
				}
				myLogger.log3("Changing comments of StorageVolume: " + getName() + " is failing with " + CvInstance.ourExtApiName + 
						" error code=" + transaction.getResponseCode() + " - retrying after 5s sleep");
				try {Thread.sleep(5000);} catch (InterruptedException ignore) {}
			}
		} catch(BadConnection bc) {
			throwSSEConnectionException("set comments", bc);
		} finally {
			if (connection!=null) connection.disconnect();
			myStorageSystem.setSvUpdated();
		}
	}

	
	/**
	 * Writes osunitid with the same three-try loop as setComments, then refreshes on the same
	 * connection.
	 */
	public void setOSUnitID(String id) throws SalServerException {
		BorgConnection connection=null;
        try {
        	int count = 0;
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (!connection.connect()) {
				throwSSEConnectionException("set comments", null);
			}
		
			BorgTransaction transaction = new BorgTransaction(connection);	
			for (;;) {			
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "virtualdisk",getHsvId(), "osunitid", id))) {
					myLogger.log3("Changed OS Unit ID of StorageVolume: " + getName() + ", to: " + id);
					refreshFromArray(connection);
					return;
				}
				
				if ((transaction.getResponseCode()==60018) && (count <= 2)) {
					// retryable response - try again
				} else {					
					SalServerException ex = new SalServerException("Set OS Unit ID failed for StorageVolume: " + getName() + " - " + CvInstance.ourExtApiName + " error: Code=" +
								transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(), 2310399385399197763L);
					myLogger.logException("setOSUnitID()", ex);
					throw(ex);
				}
				if (transaction.getResponseCode() == 600054) {
					// mark the array unmanaged and let the next refresh cycle sort it out
					myStorageSystem.setUnmanaged();
					return;
				}
				myLogger.log3("Changing OS Unit ID of StorageVolume: " + getName() + " is failing with " + CvInstance.ourExtApiName + 
						" error code=" + transaction.getResponseCode() + " - retrying after 5s sleep");
				try {Thread.sleep(5000);} catch (InterruptedException ignore) {}
			}
		} catch(BadConnection bc) {
			throwSSEConnectionException("set comments", bc);
		} finally {
			if (connection!=null) connection.disconnect();
			myStorageSystem.setSvUpdated();
		}
	}

	
	/**
	 * Public full refresh. It refreshes any clone source first, ignoring its errors, then fetches
	 * this volume's properties on a new VIEW_ONLY connection and applies them through refresh.
	 * 600018 marks the volume deleted, 600054 marks it unmanaged, and any other failure throws
	 * after the connection is closed.
	 */
	public void refreshFromArray() throws SalServerException {
		myLogger.log4("Refreshing StorageVolume " + getName() + " from array - starting");
		// Refreshing the source first means the clone-complete check in setState sees the source's
		// current state.
		if (myCloneSrc != null) {				
			try {
				myCloneSrc.refreshFromArray();
			} catch (SalServerException ex) {
				myLogger.logIgnoredException(ex);
			}
		}		
	
				
		String error = null;
		BorgConnection connection=null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
			if (!connection.connect()) {
				throwSSEConnectionException("low level refresh", null);
			}
		
			BorgTransaction transaction = new BorgTransaction(connection);			
			if (transaction.execTransaction(BorgMessages.getStorageVolumePropertiesRequest(myStorageSystem, getHsvId()))) {
				// the array answered, so mark it managed again
				setManaged();	
				try {
					// The wait runs only when refresh succeeded and this copying volume is now
					// deleted or DELETING. refresh returns true after setting DELETING for a
					// deletion in progress.
					if (refresh(BorgMessages.getFirstElementValue(transaction,"object"), myStorageSystem,System.currentTimeMillis()) &&
							myAmCopying && (this.isDeleted() || myState.equals(StorageObjectStateEnum.DELETING))) {
						// a copy could still be in progress - we are gone but the src vd needs to be updated
						if (myAmCopying) {
							myLogger.log4(getName() + " has a clone in progress - waitForCloneSourceToUnshare(120)");
							waitForCloneSourceToUnshare(120);
						}
					}					
				} catch(BorgNoSuchElementException ex) {					
					error = "low level refresh failed for " + getName() + " with unexpected error - no data returned by " +
					CvInstance.ourExtApiName;
				}
			} else {
				// The volume is only marked deleted here. It stays cached until refreshAllVolumes
				// removes it.
				if (transaction.getResponseCode() == 600018) {
					// sv was wiped out on the array
					setDeleted();					
				} else if (transaction.getResponseCode() == 600054) {
					// mark unmanaged and let the next refresh cycle sort it out
					setUnmanaged();					
				} else {
					error = "low level refresh failed for " + getName() + " with unexpected " +
						CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode() + ", description=" + transaction.getResponseDecription();	
					// Even after an unexpected error, a copying volume waits up to 10 s for its
					// clone source before the error is thrown.
					if (myAmCopying) {
						myLogger.log4(getName() + " has a clone in progress - waitForCloneSourceToUnshare(10)");
						waitForCloneSourceToUnshare(10);
					}
				}				
			}
		} catch(BadConnection ex) {
			throwSSEConnectionException("low level refresh", ex);
		} finally {
			if (connection!=null) connection.disconnect();
		} 
		
		if (error != null) {
			myLogger.log1(error);
			// Thrown only after the finally block has disconnected.
			throw(new SalServerException(error,3463285705633955860L));
		}
		myLogger.log4("Refreshing StorageVolume " + getName() + " from array - "+"finished");
	}

  /**
   * Gather info on all the Storage Volumes known at CommandView.
   * @param storageSystem BorgStorageSystem getting volume info from
   * @param connection BorgConnection for exterior communications
   * @return true if info gathered w/o error, false otherwise
   */
  static boolean gatherRefreshVolumeInfo(BorgStorageSystem storageSystem, BorgConnection connection) {
    // Builds one string of <object> elements for refreshAllVolumes and stores it as "svInfo". Each
    // fully fetched entry carries its own <gatherTime>. Unchanged volumes under heavy-load
    // optimisation get a <skip>true</skip> entry with only the summary data.
    SalLoggerI sl = storageSystem.getRefreshLogger();
    boolean heavyLoadOptimizations = false;
    {
      // HeavyLoadOptimizations comes from the general properties of getCvInstance(). Only the
      // string "true", in any letter case, turns it on.
      Object heavyLoadOptimizationsStr = storageSystem.getCvInstance().getGeneralProperties().get("HeavyLoadOptimizations");
      if (heavyLoadOptimizationsStr != null && ((String)heavyLoadOptimizationsStr).equalsIgnoreCase("true"))
        heavyLoadOptimizations = true;
    }

      BorgTransaction transaction = new BorgTransaction(connection);
      try
      {
        StringBuffer data = new StringBuffer();
        //optimizations:
        // don't check volumes with a modify time that hasn't changed.

        // get list of volumes from CommandView
        transaction.clear();
        sl.log4("getting objectList of VDs for " + storageSystem.getName());
        transaction.registerRefreshingSystem(storageSystem);
        if (transaction.execRefreshTransaction(BorgMessages.getEnumerateStorageVolumesRequest(storageSystem.getHsvId())))
        {
          // Taken before any detailed query. refreshAllVolumes uses it as the pass time, so every
          // volume fully refreshed in this pass ends up stamped later than it.
          data.append ("<svInfoGatherTime>" + System.currentTimeMillis() + "</svInfoGatherTime>");
          storageSystem.setManaged();

          List objList = BorgMessages.listElementValues(transaction, "object");
          Iterator objListIt = objList.iterator();
          while (objListIt.hasNext()) {
            try {
              String objData = (String)objListIt.next();
              // get detailed info on each volume individually
              String hsvSvid = BorgMessages.getFirstElementValue(objData, "objectid");
              String modify_ts = BorgMessages.getFirstElementValue(objData, "timestampmodify", true);
              String svBorgName = BorgMessages.getFirstElementValue(objData, "objectname");
              String objName = "unknown";
              // Drops the first 15 characters of the array name. Shorter names become "unknown".
              if (svBorgName.length() > 15)
                  objName = svBorgName.substring(15);

              // A lookup key carrying only the array id. A full id is built later if the volume
              // turns out to be new.
              StorageVolumeId svid = new StorageVolumeId(hsvSvid, "", "", storageSystem.getStorageSystemId(), new WWN128(0L, 0L), StorageVolumeType.UNKNOWN, null);

              // check if modify time has changed.
              // if not, there is no more info needed
              BorgStorageVolume bsv = null;
              boolean getFullInfo = true;
              // With the optimisation on and a modify time reported, a cached volume is only
              // stamped and marked skip when its modify time and path are unchanged and its state
              // is operational and not allocating or constructing. That saves one properties query
              // per unchanged volume.
              if (heavyLoadOptimizations && modify_ts.length() > 0)
              {
                long modifyTime;
                try
                {
                  modifyTime = Long.parseLong(modify_ts);
                  bsv = (BorgStorageVolume) storageSystem.getStorageVolume(svid);
                  if (bsv.myBorgModifyTime == modifyTime && (!bsv.getState().equals(StorageObjectStateEnum.ALLOCATING)) &&
                      (!bsv.getState().equals(StorageObjectStateEnum.CONSTRUCTING)) && (bsv.getState().isStateOperational()) && bsv.getPath().equals(getPathFromObjectName(objName)) ) {
                    getFullInfo = false;
                    // Stamping here keeps refreshAllVolumes from treating the skipped volume as
                    // stale.
                    bsv.setUpdated(System.currentTimeMillis());
                    data.append("<object><skip>true</skip>" + objData + "</object>");
                  }
                } catch (SystemElementNotFoundException senf) {
                  //just means that this is a new volume.
                }
                catch(Exception ignore)
                {
                  // Any other lookup failure is printed, and the volume is then fetched in full.
                  ignore.printStackTrace();
                }
              }
              // end modify time check

              if(!getFullInfo)
                continue;

              transaction.clear();
              sl.log4("getting object properties of VD for " + storageSystem.getName() + ":" +
                      BorgMessages.getFirstElementValue(objData, "objectname", true));
              // One properties query per volume, which is the costly step the skip path avoids.
              if (transaction.execTransaction(BorgMessages.getStorageVolumePropertiesRequest(storageSystem, hsvSvid)))
              {
                data.append ("<object>");
                data.append(BorgMessages.getFirstElementValue(transaction, "object"));
                data.append ("<gatherTime>" + System.currentTimeMillis()+"</gatherTime>");
                data.append ("</object>");
              }
              else if (transaction.getResponseCode() != 600054)
              {
                // The properties query failed with a code other than 600054. A volume not yet
                // cached is added straight to the cache in FAILED state, built from the summary's
                // type, WWN and name, with the ungrouped pool, unknown RAID level and family
                // "unknown".
                if(bsv == null){
                  // volume not known yet: add it in the FAILED state
                  try
                  {
                    String objType = BorgMessages.getFirstElementValue(objData, "objecttype");
                    StorageVolumeType vdType = BorgMessages.calcSVType(objType, "virtualdisk");

                    WWN128 svWwn = new WWN128(0L, 0L);
                    // Containers get a zero WWN. Other volumes fall back to zero when objectwwn
                    // cannot be read.
                    if (!vdType.equals(StorageVolumeType.EVA_CONTAINER))
                    {
                        try
                        {
                            String objWwn = BorgMessages.getFirstElementValue(objData, "objectwwn");
                            svWwn = new WWN128(objWwn);
                        }
                        catch(Exception ex)
                        {
                            // don't set the WWN, presumed to be unset
                            ex.printStackTrace();
                            svWwn = new WWN128(0L, 0L);
                        }
                    }
                    long creationTime = System.currentTimeMillis();
                    svid = new StorageVolumeId(hsvSvid, getNameFromObjectName(objName), getPathFromObjectName(objName),
                        storageSystem.getStorageSystemId(), svWwn, vdType, BorgStoragePool.getFabricatedUngroupedStoragePoolId(storageSystem));
                    bsv = new BorgStorageVolume(svid, BorgStoragePool.getFabricatedUngroupedStoragePoolId(storageSystem), storageSystem, RaidLevel.UNKNOWN, creationTime);
                    bsv.updateType(svid.getType());
                    bsv.setState(StorageObjectStateEnum.FAILED);
                    bsv.myFamilyName = "unknown";
                    bsv.myBorgModifyTime = creationTime;
                    bsv.setUpdated(System.currentTimeMillis());
                    sl.eventable(svid, SalEventableEnum.OBJECT_FOUND," type: " + bsv.getType().toString());
                    // Cached immediately with myRTime set to now, so refreshAllVolumes keeps it in
                    // this pass.
                    storageSystem.myStorageVolumesCache.put(svid, bsv);
                  }
                  catch(Exception ignore)
                  {
                    sl.logIgnoredException(ignore);
                  }
                  continue;
                }

                // For a cached volume, 600018 marks it deleted. Any other code marks it FAILED and
                // stamps it so it is not removed as stale.
                if (transaction.getResponseCode() == 600018) {
                  bsv.setDeleted();
                }
                else //otherwise just update and continue.
                {
                  bsv.setState(StorageObjectStateEnum.FAILED);
                  bsv.setUpdated(System.currentTimeMillis());
                  continue;
                }
              }
              else
              {
                // if we can't talk to CV, skip refresh for this storage system
                storageSystem.setUnmanaged();
                break;
              }
            }
            catch (BadConnection bc)
            {
              // if we can't talk to CV, skip refresh for this storage system
              // and get out of loop
              bc.printStackTrace();
              // A connection failure also ends the loop with the partial data stored. Any other
              // exception skips only the current volume.
              break;
            }
            catch(Exception ignore)
            {
              ignore.printStackTrace();
            }
          }// end-of while loop

          // put the collected volume info, converted to a String, into the
          //  storage system
          storageSystem.putRefreshInfo("svInfo", data.toString());

          return true;
        }

        // The enumeration itself failed, so nothing is stored and false is returned.
        if (transaction.getResponseCode() == 600054) {
          storageSystem.setUnmanaged();
        }
        else
        {
          sl.log1("gatherRefreshVolumeInfo(), brief list, failed with " + CvInstance.ourExtApiName + " error: Code="+
                  transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription());
        }
      }
      catch (BadConnection bc)
      {
          sl.logException("Communication failure during gatherRefreshVolumeInfo()", bc);
      }
      finally{
        sl.log4("gatherRefreshVolumeInfo() done for " + storageSystem.getName());
      }
      sl.log1("Failed to gatherRefreshVolumeInfo()");
      return false;
  }

  /**
   * Look through a refresh info object, which contains info on all the
   *  volumes in a storage system, digest what it contains and apply it to
   *  the volumes of the storage system.
   * @param storageSystem BorgStorageSystem object to refresh volumes for
   * @return true
   */
  static boolean refreshAllVolumes(BorgStorageSystem storageSystem) {
    // Applies the gathered "svInfo" to the cache, then settles every cached volume not stamped in
    // this pass. Such a volume is queried once more and removed, together with its relationships
    // and its folder entry, unless that query succeeds or it was never seen on the array and is
    // under ten minutes old. Volumes stamped in this pass get their replica relationships
    // reconciled.
    SalLoggerI sl = storageSystem.getRefreshLogger();
    String svInfo = storageSystem.getRefreshInfo("svInfo");
    // Defaults to now when svInfo is missing or has no parsable gather time. Then every volume not
    // stamped after this moment is queried again.
    long rTime = System.currentTimeMillis();

    // refresh all volumes based on the refresh info
    if (svInfo != null && svInfo.length() > 0) {
      List objects = BorgMessages.listElementValues(svInfo, "object");
      try {
        String svInfoGatherTime = BorgMessages.getFirstElementValue(svInfo, "svInfoGatherTime");
        rTime = Long.parseLong(svInfoGatherTime);
      }
      catch(Exception ex)
      {
        sl.logException("refreshAllVolumes", ex);

      }
      Iterator objit = objects.iterator();
      while (objit.hasNext()) {
        String objInfo = (String)objit.next();
        // refresh's return value is ignored here. Any volume it failed to stamp is handled as
        // stale below.
        refresh(objInfo, storageSystem, rTime);
      }
    }
    // remove volumes that haven't been updated

    List vlit = new ArrayList(storageSystem.myStorageVolumesCache.keySet());
    Iterator vit = vlit.iterator();
    BorgConnection connection = null;
    while (vit.hasNext()) {
      StorageVolumeId svidId = (StorageVolumeId) vit.next();
      BorgStorageVolume sv = (BorgStorageVolume) storageSystem.myStorageVolumesCache.get(svidId);
      if (sv == null) continue;
      if ( sv.myRTime < rTime) {
        // not updated by this refresh
        boolean needsDeleting = true;
        try
        {
          // A volume already marked deleted is not queried again and goes straight to removal.
          if(!sv.isDeleted())
          {
              // One VIEW_ONLY connection is created lazily and shared by all stale volumes and
              // folder refreshes, then closed at the end.
              if (connection == null)
              {
                  connection = storageSystem.myCvInstance.getNewBorgConnection(sl, SalUserRoleEnum.VIEW_ONLY);
              }
              // mark deleted if needed
              needsDeleting = !sv.refreshFromArray(connection);
          }
        }
        catch(Exception ignore)
        {
          sl.logIgnoredException(ignore);
        }

        // leave newly created volumes alone for 10 minutes.
        if (needsDeleting && !sv.foundOnArray())
        {
          // Example: a volume reported as created 4 minutes ago and never refreshed stays; at 11
          // minutes it is removed with a log line. A volume refreshed at least once gets no grace.
          if (System.currentTimeMillis() - sv.myCreationTimestamp < 600000)
            needsDeleting = false;
          else
            sl.log1("StorageVolume: " + sv.getName() + " not showing up at CommandView API more than 10min after reported as constructed");
        }

        if (needsDeleting)
        {
          // need to delete
          sv.getStorageSystem().removeBorgStorageSynchronized(sv.getStorageVolumeId());

          // A parent id of one character or less is treated as no folder.
          String pid = sv.myParentId;
          if (pid != null && pid.length() > 1 ){
            // tell system to remove the SV from the Folder tree.
            if (connection == null)
            {
                connection = storageSystem.myCvInstance.getNewBorgConnection(sl, SalUserRoleEnum.VIEW_ONLY);
            }
            BorgFolder.refreshFolderTreeFromId(sv.myStorageSystem, connection, pid, "");
          }

          // remove from systems cache
          storageSystem.myStorageVolumesCache.remove(sv.getStorageVolumeId());
          // The went-away event is raised here only if setDeleted has not already raised it.
          if(!sv.isDeleted())
            sl.eventable(sv.getStorageVolumeId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
        }

      }
      else {
        // updated by this refresh: update any associated structures.
        sv.updateStorageSynchronized();
      }
    }

    if (connection != null)
    {
        connection.disconnect();
    }
    return true;
  }

  /**
   * Refresh this Storage Volume object with fresh info from CommandView/array
   * @param connection BorgConnection for exterior communications
   * @return true if refresh successful, false otherwise
   */
  boolean refreshFromArray(BorgConnection connection) {

      // Refresh on the caller's connection. It returns refresh's result on success and false on
      // any failure, after marking the volume deleted on 600018 or unmanaged on 600054. Exceptions
      // are printed, not thrown, and unlike the public overload it neither refreshes nor waits for
      // a clone source.
      BorgTransaction transaction = new BorgTransaction(connection);
      try
      {
        if (transaction.execTransaction(BorgMessages.getStorageVolumePropertiesRequest(myStorageSystem, getHsvId())))
        {
          setManaged();
          return refresh(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem, System.currentTimeMillis());
        }
        else
        {
          if(transaction.getResponseCode() == 600018)
          {
            setDeleted();
          }
          else if(transaction.getResponseCode() == 600054)
          {
            // if we can't talk to CV, just bail
            setUnmanaged();
          }
        }
      }
      catch(Exception ignore)
      {
        ignore.printStackTrace();
      }
      return false;

  }

	/**
	 * Creates or updates the cached volume described by the given properties.
	 * Synchronizes on the storage system.
	 */
	static boolean refresh(String props, BorgStorageSystem storageSystem, 
			long rTime)
	{
		// Concurrent refresh calls for one system run one at a time. false is returned only for an
		// unknown type or a parse failure. Stale data, skip entries and volumes being deleted
		// return true without a full update.
		synchronized(storageSystem)
		{
			SalLoggerI sl = storageSystem.getRefreshLogger();

			try
			{
				String svBorgName = BorgMessages.getFirstElementValue(props, "objectname");
				sl.log4("current VD name reported for " +
						storageSystem.getName() + ":" + svBorgName);
				String objName = "unknown";
				// Drops the first 15 characters of the array name, as gatherRefreshVolumeInfo
				// does.
				if (svBorgName.length() > 15) {
					objName = svBorgName.substring(15);
				}
				String name = getNameFromObjectName(objName);
	
				String skip = BorgMessages.
				getFirstElementValue(props, "skip", true);

				String hsvSvid = BorgMessages.getFirstElementValue(props, "objectid");
				String parentId = BorgMessages.getFirstElementValue(props, "objectparentid", true);
				String sharingStr = BorgMessages.getFirstElementValue(props, "sharingrelationship", true);
				// Use the StorageSystem update time if not otherwise given
				try
				{
					// A per-object <gatherTime> overrides the pass time, and a value of one
					// character or less is ignored. Skip entries carry none, so they use the pass
					// time.
					String gatherTimeStr = BorgMessages.getFirstElementValue(props, "gatherTime", true);
					if (gatherTimeStr.length()> 1)
					{
						long gTime = Long.parseLong(gatherTimeStr);
						rTime = gTime;
					}
				}
				catch (Exception ex)
				{
					sl.logIgnoredException(ex);
				}
				boolean sharing = true;
				// Any value other than exactly "none" counts as sharing.
				if (sharingStr.equals("none")) {
					sharing = false;
				}

				// The key carries only the array id. The cached entry is found as far as key
				// equality rests on that id.
				BorgStorageVolume bsv = (BorgStorageVolume) storageSystem.myStorageVolumesCache.
					get(new StorageVolumeId(hsvSvid,"","",null,null,
							null,null));	// Throwaway, just for key.
				// Data gathered before the last applied update is dropped. For example, data from
				// time 1000 arriving after an update stamped 1500 changes nothing and still
				// returns true.
				if ((bsv != null) && (rTime < bsv.myRTime))
				{
					sl.log4("Skipping update of StorageVolume " +
							bsv.getName() + 
							", reason: data is older than last update.");
					return true;
				}

				// A skip entry only advances the stamp and applies a name change; every other
				// property keeps its cached value. For an uncached volume a skip entry does
				// nothing.
				if (skip.equals("true"))
				{
					sl.log4("skipping update of VD " + storageSystem.getName() 
							+ ":" + svBorgName + " (same timestamp)");
					if (bsv != null) {
						if (rTime < bsv.myRTime)
						{
							sl.log4("Skipping update of StorageVolume " +
									bsv.getName() + 
									", reason: data is older than last update.");
							return true;
						}
						bsv.myRTime = rTime;
						// Renames the matching cache key and the object, raising the event against
						// the key.
						if(! bsv.getName().equals(name)) { 
							ArrayList keys = new ArrayList(storageSystem.myStorageVolumesCache.keySet());
							for(Iterator kit = keys.iterator(); kit.hasNext(); ) {
								StorageVolumeId iSvid = (StorageVolumeId) kit.next();
								if(iSvid.equals(bsv.getStorageVolumeId())) {
									sl.eventable(iSvid, SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"name changed to " + name);
									iSvid.setName(name);
									bsv.updateName(name); // Set the cached object.
								}
							}
						}
					}
					return true;
				}

				String vdOpStateDetail = BorgMessages.
				getFirstElementValue(props, "operationalstatedetail", true);
				// A volume being deleted only has its state set to DELETING, if cached. Its stamp
				// is not advanced, so refreshAllVolumes queries it again as stale.
				if (vdOpStateDetail.equalsIgnoreCase("deletion_in_progress")) {
					if (bsv != null) {
						bsv.setState(StorageObjectStateEnum.DELETING);
					}
					return true;
				}
	
				long svAllocCapGb = 0;	
				long svReqCapGb = 0;
				
				String hsvHexId = BorgMessages.getFirstElementValue(props, "objecthexuid");
				String objType = BorgMessages.getFirstElementValue(props, "objecttype");
				String vdTypeS = BorgMessages.getFirstElementValue(props, "virtualdisktype", true);
				StorageVolumeType vdType = BorgMessages.calcSVType(objType, vdTypeS);
				// An unrecognised type marks a cached volume deleted and returns false, which
				// makes refreshFromArray report failure.
				if(vdType.equals(StorageVolumeType.UNKNOWN)) {
					if (bsv != null) {
						bsv.setDeleted();
					}
					return false;
				}

				// calcSVState receives "mirrorclone" as the disk type for every mirror clone,
				// whatever string was reported.
				if (vdType.equals(StorageVolumeType.MIRROR_CLONE)) {
					vdTypeS = "mirrorclone";
				}
	
				String redundancyStr = BorgMessages.getFirstElementValue(props, "redundancy", true);
				RaidLevel redundancy = BorgMessages.getRaidLevelFromBorgString(redundancyStr);
				String vdOpState = BorgMessages.getFirstElementValue(props, "operationalstate");
				String vdSecState = BorgMessages.
				getFirstElementValue(props, "vdisksecondarystate", true);
				String modify_ts = BorgMessages.getFirstElementValue(props, "timestampmodify",
 						true);
				
				// pMask comes from the cached object's DR group, so a volume seen for the first
				// time is evaluated without a mask.
				String pMask = "";
				if (bsv != null) {
					BorgDrmGroup drg = bsv.myBdrg;
					if ((drg != null) && (drg.myPMask != null)) {
						pMask = drg.myPMask;
					}
				}
				// A missing or unparsable modify time stays 0.
				long modifyTime = 0;
				if (modify_ts.length() > 0) {
					try {
						modifyTime = Long.parseLong(modify_ts);
					}
					catch (Exception ignore)
					{
						ignore.printStackTrace();
					}
				}
	
				String restoreProg = BorgMessages.getFirstElementValue(props, "restoreprogress",
						true);
				int restorePercent = 0;
				// "n/a", a missing value or an unparsable restore progress all count as 0 percent.
				if ((restoreProg.length()> 0)  && (!restoreProg.equals("n/a"))) {
					try
					{
						restorePercent = Integer.parseInt(restoreProg);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				String svSharing = "";
				String wProtect = "";
				String readCache = "";
				String mirrorCache = "";
				String preferredPath = "";
				String writeCacheActual = "";
				String writeCacheRequested = "";
				String remoteVdBlock = "";
				String comments = "";
				String srcVdHexId = "";
				String familyName = "";
				WWN128 svWwn;
				// Containers get a zero WWN, use allocated capacity as requested capacity and read
				// only comments. Their other strings keep their defaults, so a container reports
				// READ access and all caches off.
				if (vdType.equals(StorageVolumeType.EVA_CONTAINER))
				{
					// Set phony WWN for all EVA containers
					svWwn = new WWN128(0,0);
					
					try
					{
						// Use the allocated capacity as the requested capacity
						String svReqCapacity = BorgMessages.getFirstElementValue(props, "allocatedcapacity");
						svReqCapGb = Long.parseLong(svReqCapacity);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
					// Get contents of comments element for EVA storage container
					comments = BorgMessages.getFirstElementValue(props, "comments", true);
				}
				else
				{
					try {
						// An unreadable wwlunid falls back to a zero WWN instead of failing the
						// refresh.
						svWwn = new WWN128(BorgMessages.getFirstElementValue(props, "wwlunid"));
					}
					catch (Exception ex) {
						ex.printStackTrace();
						svWwn = new WWN128(0,0);
					}
					svSharing = BorgMessages.getFirstElementValue(props, "sharingrelationship", true);
					
					try {
						String svAllocCapacity = BorgMessages.getFirstElementValue(props, "allocatedcapacity");
						svAllocCapGb = Long.parseLong(svAllocCapacity);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					
					try {
						String svReqCapacity = BorgMessages.getFirstElementValue(props, "requestedcapacity");
						svReqCapGb = Long.parseLong(svReqCapacity);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					wProtect = BorgMessages.getFirstElementValue(props, "writeprotect", true);
					readCache = 
						BorgMessages.getFirstElementValue(props, "readcache", true);
					mirrorCache = 
						BorgMessages.getFirstElementValue(props, "mirrorcache", true);
					preferredPath = 
						BorgMessages.getFirstElementValue(props, "preferredpath", true);
					writeCacheRequested = 
						BorgMessages.getFirstElementValue(props, "writecache", true);
					writeCacheActual = 
						BorgMessages.getFirstElementValue(props, "writecacheactual", true);
					remoteVdBlock = BorgMessages.getFirstElementValue(props, "remotevdisk", true);
					comments = BorgMessages.getFirstElementValue(props, "comments", true);
					srcVdHexId = 
						BorgMessages.getFirstElementValue(props, "previousclonesourcevdiskhexuid", true);
					// Normalised so that listReplicas can compare it directly with another
					// volume's myHsvHexId.
					srcVdHexId = tidyHexId(srcVdHexId);
					
					if(! srcVdHexId.endsWith("000000000")) {
						System.out.println("*** clone of " + svBorgName + " = " + srcVdHexId);
					}
					familyName = BorgMessages.getFirstElementValue(props, "familyname", true);
				} // OK, not EVA container
				String remoteVdHsvId = "";
				String remoteVdName = "";
				String remoteScHsvId = "";
				String remoteCopyState = "";
				String remoteCopyStateComplete = "";
				// The remote block's fields are read only when it is present. Otherwise all remote
				// strings stay at their defaults.
				if(remoteVdBlock.length() > 0) {
					remoteVdHsvId = BorgMessages.getFirstElementValue(remoteVdBlock,
							"remotevirtualdiskid", true);
					remoteVdName = BorgMessages.getFirstElementValue(remoteVdBlock,
							"remotevirtualdiskname", true);
					remoteScHsvId = BorgMessages.getFirstElementValue(remoteVdBlock,
							"remotescellid", true);
					remoteCopyState = BorgMessages.getFirstElementValue(remoteVdBlock,
							"copystate", true);
					remoteCopyStateComplete = BorgMessages.getFirstElementValue(
							remoteVdBlock,
							"copystatecomplete", true);
				}
				
				
				// "disable" gives READ_WRITE. Any other writeprotect value, including a missing
				// one, gives READ.
				LunAccessEnum lae = LunAccessEnum.READ;	
	
				if ( wProtect.compareTo("disable") == 0 ) {
					lae = LunAccessEnum.READ_WRITE;
				}
				
				boolean readCacheEnabled = false;
				if (readCache.compareTo("enable") == 0) 
				{
					readCacheEnabled = true;
				}

				boolean mirrorCacheEnabled = false;
				if (mirrorCache.compareTo("mirrored") == 0) 
				{
					mirrorCacheEnabled = true;
				}

				StorageVolumeMode preferredPathMode = StorageVolumeMode.PREFERRED_PATH_NONE;
				if (preferredPath.compareTo("a_failover") == 0) 
				{
					preferredPathMode = StorageVolumeMode.PREFERRED_PATH_A_FAILOVER;
				}
				else if (preferredPath.compareTo("a_failover_failback") == 0) 
				{
					preferredPathMode = StorageVolumeMode.PREFERRED_PATH_A_FAILOVER_FAILBACK;
				}
				else if (preferredPath.compareTo("b_failover") == 0) 
				{
					preferredPathMode = StorageVolumeMode.PREFERRED_PATH_B_FAILOVER;
				}
				else if (preferredPath.compareTo("b_failover_failback") == 0) 
				{
					preferredPathMode = StorageVolumeMode.PREFERRED_PATH_B_FAILOVER_FAILBACK;
				}

				// Defaults to the fabricated ungrouped pool. A disk group id longer than 15
				// characters replaces it, named by the second backslash-separated token of
				// diskgroupname when there is one, else the first; "\Groups\Default" gives
				// "Default".
				StoragePoolId spid = BorgStoragePool.getFabricatedUngroupedStoragePoolId(storageSystem);
				
				String hsvSpid = BorgMessages.getFirstElementValue(props, "diskgroupid");
				if (hsvSpid.length() > 15) {
					String spBorgName = BorgMessages.getFirstElementValue(props, "diskgroupname");
					String spName = "unknown";
					StringTokenizer stp = new StringTokenizer(spBorgName, "\\");
					if (stp.hasMoreTokens()) {
						spName = stp.nextToken();
						if (stp.hasMoreTokens()) {
							spName = stp.nextToken();
						}
					}
					spid = new StoragePoolId(hsvSpid, spName, storageSystem.getStorageSystemId());
				}
 
				// With the current name, path, WWN, type and pool, this id becomes the cache key
				// for a new volume. For an existing volume it is used to find the matching key.
				StorageVolumeId svid =
					new StorageVolumeId(hsvSvid, getNameFromObjectName(objName),
							getPathFromObjectName(objName), storageSystem.getStorageSystemId(),
							svWwn, vdType, spid);		
								
				if (bsv == null) {
					long creationTime = 0;

					// A reported creation time is decoded. Otherwise the first time the volume is
					// seen serves as its creation time.
					String crts = BorgMessages.getFirstElementValue(props, "creationdatetime", true);
					if (crts.length() > 0) {
						creationTime = BorgMessages.decodeBorgTime(crts);
					}
					else {
						// No creation time reported; use now.
						creationTime = System.currentTimeMillis();
					}
					bsv = new BorgStorageVolume(svid, spid, storageSystem, 
							redundancy, creationTime);
					synchronized(bsv.myAdditionalInfo) {
						bsv.myAdditionalInfo = "<object>\n" + props + "\n</object>";
					}

					bsv.updateType(svid.getType());
	
					bsv.setState(BorgMessages.calcSVState(objType, vdTypeS, svSharing, vdOpState, 
							vdOpStateDetail, vdSecState, svReqCapGb, svAllocCapGb, pMask));
					// Requested GB times 1024, the same conversion the update path applies.
					bsv.myCapacityInMb = svReqCapGb * 1024;
					bsv.myLae = lae;
					// Remote fields are cleared when the remote cell id is shorter than two
					// characters, and copied from the remote block otherwise.
					if(remoteScHsvId.length() < 2) {
						bsv.myRemoteVdHsvId = "";
						bsv.myRemoteVdName = "";
						bsv.myRemoteScHsvId = "";
						bsv.myRemoteCopyState = "";
						bsv.myRemoteCopyStateComplete = "";
					}
					else {
						bsv.myRemoteVdHsvId = remoteVdHsvId;
						bsv.myRemoteVdName = remoteVdName;
						bsv.myRemoteScHsvId = remoteScHsvId;
						bsv.myRemoteCopyState = remoteCopyState;
						bsv.myRemoteCopyStateComplete = remoteCopyStateComplete;
					}
					bsv.myComments = comments;
					bsv.myCloneSrcVdHexId = srcVdHexId;
					bsv.myFamilyName = familyName;
					
					bsv.myParentId = parentId;
					bsv.myBorgModifyTime = modifyTime;
					
					bsv.myMirrorProgPercent = restorePercent;
					
					bsv.myReadCacheEnabled = readCacheEnabled;
					bsv.myMirrorCacheEnabled = mirrorCacheEnabled;
					bsv.myPreferredPathMode = preferredPathMode;
					bsv.myIsSharing = sharing;
					
					// Only "writeback", in any letter case, counts as enabled, for both the
					// requested and the actual setting.
					if (writeCacheRequested.equalsIgnoreCase("writeback")) {
						bsv.myWriteCacheRequestedEnabled = true;
					}
					else {
						bsv.myWriteCacheRequestedEnabled = false;
					}

					if (writeCacheActual.equalsIgnoreCase("writeback")) {
						bsv.myWriteCacheActualEnabled = true;
					}
					else {
						bsv.myWriteCacheActualEnabled = false;
					}

					bsv.myConstructorIsBlocking = false;
					sl.eventable(svid, SalEventableEnum.OBJECT_FOUND, 
							" type: " + bsv.getType().toString());
					// Put under the new full id, after all fields are set, so readers of the cache
					// never see a half-built object.
					storageSystem.myStorageVolumesCache.put(svid, bsv);
				}
				else {
					// Existing volume: the same properties are copied over. Name, WWN, path, pool,
					// RAID level, write cache, capacity and access are compared first, so each
					// real change raises one event.
					synchronized(bsv.myAdditionalInfo) {
						bsv.myAdditionalInfo = "<object>\n" + props + "\n</object>";
					}
					if (remoteScHsvId.length() < 2) {
						bsv.myRemoteVdHsvId = "";
						bsv.myRemoteScHsvId = "";
						bsv.myRemoteCopyState = "";
						bsv.myRemoteCopyStateComplete = "";
					}
					else {
						bsv.myRemoteVdHsvId = remoteVdHsvId;
						// myRemoteVdName is set on creation only
						bsv.myRemoteScHsvId = remoteScHsvId;
						bsv.myRemoteCopyState = remoteCopyState;
						bsv.myRemoteCopyStateComplete = remoteCopyStateComplete;
					}
					bsv.myComments = comments;
					bsv.myCloneSrcVdHexId = srcVdHexId;
					bsv.myFamilyName = familyName;
					
					bsv.myParentId = parentId;
					bsv.myBorgModifyTime = modifyTime;
					bsv.myMirrorProgPercent = restorePercent;
					
					bsv.myReadCacheEnabled = readCacheEnabled;
					bsv.myMirrorCacheEnabled = mirrorCacheEnabled;
					bsv.myPreferredPathMode = preferredPathMode;
					bsv.myIsSharing = sharing;
					
					StorageObjectStateEnum curState = BorgMessages.calcSVState(objType, vdTypeS, svSharing,
							vdOpState, vdOpStateDetail, vdSecState, 
							svReqCapGb, svAllocCapGb, pMask);
					// setState may end a clone in progress and wait up to 120 s for its source
					// while this thread holds the storage system lock.
					bsv.setState(curState);
					// A volume marked deleted that the array still reports, with data newer than
					// the deletion, is restored and logged as having failed to delete.
					if((bsv.isDeleted() == true)
						&& (bsv.myDeletedTime < rTime)) {
						bsv.setUnDeleted();
						sl.log1("StorageVolume " + bsv.getName() + " failed to delete");
					}
	
					bsv.updateType(vdType);
	
					// Name and WWN changes are pushed into the matching cache key as well as the
					// object.
					if ((bsv.getName().compareTo(name) != 0) || !bsv.getWwn().equals(svWwn) )
		        	{
		        		ArrayList keys = new ArrayList(storageSystem.myStorageVolumesCache.keySet());
		    			for(Iterator kit = keys.iterator(); kit.hasNext(); )
		    			{
		    				StorageVolumeId iSvid = (StorageVolumeId) kit.next();
		    				if(iSvid.equals(svid))
		    				{
		    					if (bsv.getName().compareTo(name) != 0) 
		    					{
		    						sl.eventable(iSvid, SalEventableEnum.OBJECT_PROPERTY_CHANGED,
		    								"name changed to " + name);
		    						iSvid.setName(name);
		    						bsv.updateName(name); // Set the cached object.
		    					}
		    					if(!bsv.getWwn().equals(svWwn))
		    					{
		    						iSvid.setWwn(svWwn);
		    						bsv.updateWwn(svWwn);
		    					}
		    				}
		    			}
		        	}

					// RAID level changes raise an event. getAvailableSnaps reads the new value on
					// its next call.
					if(! bsv.myRedundancy.equals(redundancy)) {
						bsv.myRedundancy = redundancy;
						sl.eventable(bsv.getStorageVolumeId(), 
								SalEventableEnum.OBJECT_PROPERTY_CHANGED,
								"RaidLevel setting changed to " + redundancy.toString());
					}
					
					// Each write cache flag is compared separately, so a change in either raises
					// its own event.
					boolean wCacheRequestedEnabled = false, wCacheActualEnabled = false;
					if (writeCacheActual.equalsIgnoreCase("writeback")) {
						wCacheActualEnabled = true;
					}

					if (bsv.myWriteCacheActualEnabled != wCacheActualEnabled) {
						bsv.myWriteCacheActualEnabled = wCacheActualEnabled;
						sl.eventable(bsv.getStorageVolumeId(), 
								SalEventableEnum.OBJECT_PROPERTY_CHANGED,
								"Write cache actual enabled setting changed to " + 
								Boolean.toString(wCacheActualEnabled));
					}

					if (writeCacheRequested.equalsIgnoreCase("writeback")) {
						wCacheRequestedEnabled = true;
					}	
					
					if (bsv.myWriteCacheRequestedEnabled != wCacheRequestedEnabled) {
						bsv.myWriteCacheRequestedEnabled = wCacheRequestedEnabled;
						sl.eventable(bsv.getStorageVolumeId(), 
								SalEventableEnum.OBJECT_PROPERTY_CHANGED,
								"Write cache requested enabled setting changed to " + 
								Boolean.toString(wCacheRequestedEnabled)); 
					}
	
					// Update the path if it changed.
					String currentPath = bsv.getStorageVolumeId().getPath();
					
					// The path is compared with the one derived from the current object name. A
					// change updates the key and raises an event.
					if (currentPath.compareTo(getPathFromObjectName(objName)) != 0)
		        	{
		        		ArrayList keys = new ArrayList(storageSystem.myStorageVolumesCache.keySet());
		    			for(Iterator kit = keys.iterator(); kit.hasNext(); )
		    			{
		    				StorageVolumeId iSvid = (StorageVolumeId) kit.next();
		    				if(iSvid.equals(svid))
		    				{
		    					iSvid.setPath(getPathFromObjectName(objName));
								bsv.updatePath(getPathFromObjectName(objName)); // Set the cached object.
								sl.eventable(iSvid, SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"path changed to " + getPathFromObjectName(objName));
		    				}
		    			}
		        	}

					// A null or different pool is replaced through updatePool.
					if (bsv.getStoragePoolId() == null ||
							!bsv.getStoragePoolId().equals(spid)) {
						bsv.updatePool(spid);
					}
	
	
					// Example: requested capacity 100 GB gives 102400 MB, and updateCapacity is
					// called only if the stored value differs.
					long svCapMb = svReqCapGb * 1024; 
					if (bsv.myCapacityInMb != svCapMb) {
						bsv.updateCapacity(svCapMb);
					}
					
					if (!bsv.myLae.equals(lae)) {
						bsv.updateAccess(lae);
					}
				}

				// Refreshed for new and existing volumes alike, in dash-free upper case.
				bsv.myHsvHexId = tidyHexId(hsvHexId);

				// The stamp is the data's gather time, which the age check above compares on the
				// next refresh.
				bsv.setUpdated(rTime);		// Update timestamp.
				bsv.myRefreshCount++;
			}
			catch (BorgNoSuchElementException bnse)
			{
				sl.logException("StorageVolume.refresh()", bnse);
				return false;
			}
			catch(Throwable t){
				// Any other failure, runtime errors included, is printed and reported as false.
				// The finally block still marks volumes updated.
				t.printStackTrace();
				return false;
			}
			finally
			{
				storageSystem.setSvUpdated();
			}
			
			return true;
		}
	}
	
	/**
	 * Sets the deleted timestamp and removes the volume from its storage system.
	 * Synchronized on the storage system cache.
	 */
	
	void setDeleted()
	{
		// Only marks the volume: the object stays in the volume cache until refreshAllVolumes
		// removes it, while its relationships are removed at once.
		synchronized (myStorageSystem.ssCacheSync)
		{
			myDeletedTime = System.currentTimeMillis();
			myRTime = myDeletedTime; // Newer than any previous found data.

			// A copying volume first waits up to 120 s for its clone source, while ssCacheSync is
			// held.
			if (myAmCopying) {
				myLogger.log4(getName() + " has a clone in progress - "
						+ "waitForCloneSourceToUnshare(10)");
				waitForCloneSourceToUnshare(120); // Seconds.
			}

			myLogger.eventable(getStorageVolumeId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
			myStorageSystem.removeBorgStorageSynchronized(getStorageVolumeId());
			myStorageSystem.setSvUpdated();
		}
	}

    /**
     * Polls the clone source every 5 s, refreshing it from the array each time, until it leaves
     * COPYING or waitSec seconds pass. If it has left COPYING, the clone is marked complete. With
     * waitSec 120 that is about 24 polls after the first refresh, and a refresh error ends the
     * wait quietly.
     */
    private void waitForCloneSourceToUnshare(int waitSec)
    {
        myStorageSystem.setSvUpdated();
        long waitms = waitSec*1000;
        // Does nothing except mark the system updated when no clone source is known.
        if (myCloneSrc != null)
        {
            try
            {
                if (myCloneSrc.getState().equals(StorageObjectStateEnum.COPYING))
                {
                    myCloneSrc.refreshFromArray();
                    long stTime = System.currentTimeMillis();
                    while (myCloneSrc.getState().equals(StorageObjectStateEnum.COPYING) && (System.currentTimeMillis()-stTime < waitms))
                    {
                        myLogger.log4("Waiting for source of clone '" + getName() + "' to show non copy state");
                        try
                        {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException ex1)
                        {
                            //ignore
                        }
                        myCloneSrc.refreshFromArray();
                    }
                    if (myCloneSrc.getState().equals(StorageObjectStateEnum.COPYING))
                    {
                        myLogger.log4("After 2 min, the source of clone '" + getName() + "' is still showing copy state - not waiting any longer");
                    }
                }
                if (!myCloneSrc.getState().equals(StorageObjectStateEnum.COPYING))
                {
                    setCloningComplete();
                }
            }
            catch(SalServerException ex)
            {
                myLogger.logIgnoredException(ex);
            }
        }
    }

    void setUnDeleted()
    {
        myDeletedTime = 0;
    }
    boolean isDeleted()
    {
        return (myDeletedTime != 0);
    }
    long getDeletedTime()
    {
        return myDeletedTime;
    }

    private StorageSynchronizedId doSnapshot(BorgConnection connection, String targetVolName, CopyType ct, boolean block) throws SalServerException
    {
        // The requested type must be among those listAvailableCopyTypes offers now. Otherwise the
        // else branch throws before any array call.
        if (copyTypeIsAvailable(ct))
        {
            BorgTransaction transaction = new BorgTransaction(connection);

            CopyType ctToUse = ct;
            StorageVolumeType ty = null;
            String tVolName = targetVolName;

            // reject a given name that is already used by another replica
            if ((tVolName != null) && (tVolName.length() > 0) &&
                !myStorageSystem.isVdNameUnique(tVolName, listReplicas()))
            {
                // A non-empty requested name must not already be used by this volume's replicas. A
                // null or empty name is sent as given.
                SalServerException e = new SalServerException("Snapshot failed for: " + getName()
                                                                      + "snapshot name = '"
                                                                      + tVolName
                                                                      + "' - snapshot name already in use",
                                                              2310364201027108886L);
                myLogger.logException("snapshot failed", e);
                throw (e);
            }

            // SNAPSHOT_DEFAULT resolves to fully allocated unless only space efficient is offered,
            // in which case that is used. If neither is offered, the fully allocated request is
            // still sent.
            if (ct.equals(CopyType.SNAPSHOT_DEFAULT))
            {
                ctToUse = CopyType.SNAPSHOT_FULLY_ALLOCATED;
                ty = StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
                if (! copyTypeAvailable(ctToUse))
                {
                    if (copyTypeAvailable(CopyType.SNAPSHOT_SPACE_EFFICIENT))
                    {
                        ctToUse = CopyType.SNAPSHOT_SPACE_EFFICIENT;
                        ty = StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT;
                    }
                }
            }
            else if (   ctToUse.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED) ||
                        ctToUse.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0) ||
                        ctToUse.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1) ||
                        ctToUse.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5))

            {
                // ty is the volume type given to the constructing replica and used when building
                // its id.
                ty = StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
            }
            else if (   ctToUse.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT) ||
                        ctToUse.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID0) ||
                        ctToUse.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID1) ||
                        ctToUse.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5))
            {
                ty = StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT;
            }

            BorgStorageVolume replicaBsv = null;
            StorageSynchronizedId stsyId = null;
            StorageVolumeId newSvid = null;
            try
            {
                synchronized (syncObject)
                {
                    // The request and the replica's registration happen under syncObject, so a
                    // second copy on this volume waits for both.
                    if (! transaction.execTransaction(BorgMessages.getSnapshotRequest(ctToUse, myStorageSystem, this, tVolName, null)))
                    {
                        if (transaction.getResponseCode() == 600054)
                        {
                            myStorageSystem.setUnmanaged();
                        }
                        String msg = "replication failed for volume: " + getName() +
                              " - " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() +
                              ", Description=" + transaction.getResponseDecription();
                        myLogger.log1(msg);
                        SalServerException e = new SalServerException(msg, 2310399385399197744L);
                        throw (e);
                    }

                    try
                    {
                        // The response names the new volume, and its name and path are derived the
                        // same way refresh does.
                        String svBorgName = BorgMessages.getFirstElementValue(transaction, "objectname");
                        String objName = "unknown";
                        if (svBorgName.length() > 15)       //strip the fixed-length prefix
                        {
                            objName = svBorgName.substring(15);
                        }
                        String hsvSvId = BorgMessages.getFirstElementValue(transaction, "objectid");
                        newSvid = new StorageVolumeId(hsvSvId, getNameFromObjectName(objName), getPathFromObjectName(objName), myStorageSystem.getStorageSystemId(), new WWN128(0L, 0L), ty, null);
                        myLogger.log3("replication created new volume: " + newSvid.getName());
                        // Registers the replica as a constructing volume. The blocking flag is
                        // passed along.
                        replicaBsv = myStorageSystem.addConstructingVolume(newSvid, ty, ctToUse, getStoragePoolId(), this, block);

                        //propagate my old family name as his new family name, unless I am an mc...
                        String snapFamilyName = myFamilyName;
                        // Snapshots of a mirror clone take the clone's own name as family,
                        // matching listReplicas.
                        if (myType.equals(StorageVolumeType.MIRROR_CLONE))
                        {
                            snapFamilyName = getName(); //self is root of mc family
                        }
                        replicaBsv.myFamilyName = snapFamilyName;

                        // genStSyId picks the relationship copy type from the replica's type.
                        // updateStorageSynchronized then reconciles this volume's relationships
                        // with listReplicas.
                        stsyId = genStSyId(replicaBsv, ctToUse);
                        updateStorageSynchronized();
                    }
                    catch (BorgNoSuchElementException bnse)
                    {
                        String msg = "replication failed for volume: " + getName();
                        myLogger.logException(msg, bnse);
                        SalServerException e = new SalServerException(msg + bnse.toString(), 2310399385399197743L);
                        throw (e);
                    }
                }
            }
            catch (BadConnection bc)
            {
                throwRFEConnectionException("replication", bc);
            }
            finally
            {
                myStorageSystem.setSvUpdated();
            }
            // Blocking waits up to 600000 ms (10 minutes), then returns with the target replaced
            // by the volume's current id, which may have changed name or type while constructing.
            if (stsyId != null && block)
            {
                StorageVolumeId activeSvid = blockUntilAvailable(replicaBsv.getStorageVolumeId(), 600000L);
                if (activeSvid != null)
                {
                    stsyId.setTargetStorageObjectId(activeSvid);
                    return stsyId;
                }
                else
                {
                    String msg = "Replica " + newSvid.getName() + " did not complete constructing during maximum blocking time";
                    myLogger.log3(msg);
                }
            }
            else if (replicaBsv != null)
            {
                try
                {
                    // Without blocking, the replica is refreshed once so its array properties are
                    // known before returning.
                    replicaBsv.refreshFromArray();
                }
                catch(SalServerException ex)
                {
                    myLogger.logIgnoredException(ex);
                }
            }
            // The replica's folder is preferred, and this volume's folder is used when the replica
            // has none yet.
            String parentId = replicaBsv.myParentId;        //prefer the replica's parent folder
            if (parentId == null || parentId.length() < 1)
            {
                parentId = myParentId;                      //if not, use self info
            }
            // Reuses the caller's connection, which replicate disconnects afterwards.
            BorgFolder.refreshFolderTreeFromId(myStorageSystem, connection, parentId, "");
            return (stsyId);
        }
        else
        {
            SalServerException e = new SalServerException("Snapshot failed for: " + getName()
                                                                      + "' - copy type "
                                                                      + ct.toString()
                                                                      + " not available",
                                                    2310364201027109429L);
            myLogger.logException("Snapshot rejected: ", e);
            throw (e);
        }
    }

    /**
     * Sends a mirror-to-container or replicate-to-container request under syncObject and refreshes
     * both volumes. Unless the container already tracks a clone source, it then retypes the
     * container to match the copy and marks the pair as copying. A relationship is registered on
     * success, and with block set the call waits up to an hour.
     */
    private StorageSynchronizedId doReplicateToContainer(BorgConnection connection, BorgStorageVolume container, CopyType ct, boolean block) throws SalServerException
    {
        BorgTransaction transaction = new BorgTransaction(connection);

        StorageSynchronizedId stsyId = null;

        try
        {
            synchronized (syncObject)
            {
                try
                {
                    myLogger.log3("Replicating '" + getName() + "', to container: " + container.getName());
                    if (ct.equals(CopyType.MIRROR_CLONE))
                    {
                        if (! transaction.execTransaction(BorgMessages.getMirrorToContainerRequest(myStorageSystem, this, container)))
                        {
                            if (transaction.getResponseCode() == 600054)
                            {
                                myStorageSystem.setUnmanaged();
                            }
                            SalServerException e = new SalServerException("replication failed for : " + getName() +
                                                                " - " + CvInstance.ourExtApiName +
                                                                " error: Code=" + transaction.getResponseCode() +
                                                                ", Description=" + transaction.getResponseDecription(),
                                                                2310399385399197760L);
                            myLogger.log1(e.toString());
                            throw (e);
                        }
                    }
                    else
                    {
                        if (! transaction.execTransaction(BorgMessages.getReplicateToContainerRequest(myStorageSystem, this, container, ct)))
                        {
                            if (transaction.getResponseCode() == 600054)
                            {
                                myStorageSystem.setUnmanaged();
                            }
                            SalServerException e = new SalServerException("replication failed for : " + getName() +
                                                                " - " + CvInstance.ourExtApiName +
                                                                " error: Code=" + transaction.getResponseCode() +
                                                                ", Description=" + transaction.getResponseDecription(),
                                                                2310399385399197760L);
                            myLogger.log1(e.toString());
                            throw (e);
                        }
                    }

                    try
                    {
                        // Both refreshes may fail quietly. The container's type then comes from
                        // the retyping below.
                        container.refreshFromArray();
                        refreshFromArray();
                    }
                    catch (SalServerException ignore)
                    {
                        myLogger.logIgnoredException(ignore);
                    }

                    // A container that already tracks a clone source is left alone. Otherwise it
                    // takes the type implied by the copy family, so a MIRROR_CLONE copy turns an
                    // EVA_CONTAINER into a MIRROR_CLONE, and this volume starts copying.
                    if (container.myCloneSrc == null)
                    {
                        if (container.getType().equals(StorageVolumeType.EVA_CONTAINER))
                        {
                            if (ct.equals(CopyType.MIRROR_CLONE))
                            {
                               container.updateType(StorageVolumeType.MIRROR_CLONE);
                            }
                            else if (ct.isSnapshotFullyAllocatedFamily())
                            {
                               container.updateType(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED);
                            }
                            else if (ct.isSnapshotSpaceEfficientFamily())
                            {
                               container.updateType(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT);
                            }
                            else if (ct.isSnapcloneFamily())
                            {
                               container.updateType(StorageVolumeType.ORIGINAL);
                            }
                        }
                        container.setCloningInProgress(this);
                        myAmCopying = true;
                        // Setting COPYING also raises a state event.
                        setState(StorageObjectStateEnum.COPYING);
                        setUpdated(System.currentTimeMillis());
                    }

                    stsyId = genStSyId(container, ct);
                    BorgStorageSynchronized bstsy = new BorgStorageSynchronized(stsyId, this, container);
                    myStorageSystem.addBorgStorageSynchronized(bstsy);
                    myLogger.eventable(bstsy.getStorageSynchronizedId(), SalEventableEnum.OBJECT_CREATED, null);
                }
                catch (BadConnection bc)
                {
                    throwRFEConnectionException("replication", bc);
                }
                finally
                {
                    myStorageSystem.setSvUpdated();
                }
            }
        }
        finally
        {
            myStorageSystem.setSvUpdated();
        }

        if (block)
        {
            // Waits up to 3600000 ms (one hour), because filling a container can take far longer
            // than a snapshot.
            StorageVolumeId activeSvid = blockUntilAvailable(container.getStorageVolumeId(), 3600000L);
            if (activeSvid != null)
            {
                stsyId.setTargetStorageObjectId(activeSvid);
                return stsyId;
            }
            else
            {
                String msg = "Replica " + container.getName() + " did not complete constructing during maximum blocking time";
                myLogger.log1(msg);
            }
        }

        return (stsyId);
    }

    /**
     * Reconciles the system's relationship objects for this source with listReplicas. A
     * relationship is created for each replica that has none, and those whose target has left the
     * cache or is deleted are removed. Only live ORIGINAL and MIRROR_CLONE volumes do this.
     */
    void updateStorageSynchronized()
    {
        SalLoggerI sl = myStorageSystem.getRefreshLogger();
        if (!isDeleted() &&
             (getType().equals(StorageVolumeType.ORIGINAL) || getType().equals(StorageVolumeType.MIRROR_CLONE))
           )
        {
            //update StorageSynchronized objects from source replica lists
            try
            {
                List stsyIdList = myStorageSystem.listStorageSynchronizedIds(getStorageVolumeId(), null);     //get all out of cache
                List replicas = listReplicas();                                                           //get list from source

                //add new or existing
                Iterator replicaIt = replicas.iterator();
                while (replicaIt.hasNext())
                {
                    StorageVolumeId replicaSvid = (StorageVolumeId)replicaIt.next();
                    try
                    {
                        //if this replica is not found, we throw-and-ignore

                        BorgStorageVolume replicaBsv = (BorgStorageVolume)myStorageSystem.getStorageVolume(replicaSvid);
                        Iterator stsyIdIt = stsyIdList.iterator();
                        BorgStorageSynchronized bstsy = null;
                        while (stsyIdIt.hasNext())
                        {
                            StorageSynchronizedId stsyId = (StorageSynchronizedId)stsyIdIt.next();
                            // A relationship matches on both source and target object ids.
                            if (stsyId.getSourceStorageObjectId().equals(getStorageObjectId()) && stsyId.getTargetStorageObjectId().equals(replicaSvid))
                            {
                                bstsy = myStorageSystem.getBorgStorageSynchronized(stsyId);
                                break;
                            }
                        }
                        if (bstsy == null)
                        {
                            //add new StorageSynchronizedId to cache
                            CopyType ct = CopyType.SNAPSHOT_DEFAULT;
                            // A replica without a relationship that is neither a snapshot nor a
                            // mirror clone is treated as a clone.
                            if (replicaBsv.getType().equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED))
                            {
                                ct = CopyType.SNAPSHOT_FULLY_ALLOCATED;
                            }
                            else if (replicaBsv.getType().equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT))
                            {
                                ct = CopyType.SNAPSHOT_SPACE_EFFICIENT;
                            }
                            else if (replicaBsv.getType().equals(StorageVolumeType.MIRROR_CLONE))
                            {
                                ct = CopyType.MIRROR_CLONE;
                            }
                            else
                            {
                                ct = CopyType.CLONE;
                            }
                            StorageSynchronizedId stsyId = genStSyId(replicaBsv, ct);
                            bstsy = new BorgStorageSynchronized(stsyId, this, replicaBsv);
                            myStorageSystem.addBorgStorageSynchronized(bstsy);
                            sl.eventable(bstsy.getStorageSynchronizedId(), SalEventableEnum.OBJECT_FOUND, null);
                        }
                        else
                        {
                            //Remove found stsyId from fetched stsyids. This stsyId will not be seen in the next block - it will be retained.
                            stsyIdIt.remove();
                        }
                    }
                    catch(SystemElementNotFoundException ignore)
                    {
                        //ignore item that was deleted between getting and refreshing the replica list
                    }
                }

                //remove unfound stsyId from cache
                Iterator stsyIdIt = stsyIdList.iterator();
                // Relationships still in the list had no matching replica, but they are removed
                // only if their target is missing or deleted. One whose target still exists stays.
                while (stsyIdIt.hasNext())
                {
                    StorageSynchronizedId stsyId = (StorageSynchronizedId)stsyIdIt.next();
                    BorgStorageVolume bsv = (BorgStorageVolume)myStorageSystem.myStorageVolumesCache.get(stsyId.getTargetStorageObjectId());
                    if (bsv == null || bsv.isDeleted())
                    {
                        myStorageSystem.removeBorgStorageSynchronized(stsyId);                  //remove dead StSyId from cache
                        sl.eventable(stsyId, SalEventableEnum.OBJECT_WENT_AWAY, null);
                    }
                }
            }
            finally
            {
                myStorageSystem.setSvUpdated();
            }
        }
    }

    /**
     * The uid is "BorgStSy:" plus the replica's identifier, so each replica maps to one uid. The
     * replica's snapshot type wins over ct; after that, ct's mirror clone or snapclone family
     * decides, and anything else becomes SNAPSHOT_DEFAULT.
     */
    StorageSynchronizedId genStSyId(BorgStorageVolume replicaBsv, CopyType ct)
    {
        String uid = "BorgStSy:" + replicaBsv.getIdentifier().toString();
        if (replicaBsv.getType().equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED))
        {
            return new StorageSynchronizedId(uid, replicaBsv.getName(), getStorageObjectId(), replicaBsv.getStorageObjectId(), CopyType.SNAPSHOT_FULLY_ALLOCATED);
        }
        else if (replicaBsv.getType().equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT))
        {
            return new StorageSynchronizedId(uid, replicaBsv.getName(), getStorageObjectId(), replicaBsv.getStorageObjectId(), CopyType.SNAPSHOT_SPACE_EFFICIENT);
        }
        else if (ct.isMirrorcloneFamily())
        {
            return new StorageSynchronizedId(uid, replicaBsv.getName(), getStorageObjectId(), replicaBsv.getStorageObjectId(), CopyType.MIRROR_CLONE);
        }
        else if (ct.isSnapcloneFamily())
        {
            return new StorageSynchronizedId(uid, replicaBsv.getName(), getStorageObjectId(), replicaBsv.getStorageObjectId(), CopyType.CLONE);
        }
        else
        {
            return new StorageSynchronizedId(uid, replicaBsv.getName(), getStorageObjectId(), replicaBsv.getStorageObjectId(), CopyType.SNAPSHOT_DEFAULT);
        }
    }

    private StorageSynchronizedId doSnapclone(BorgConnection connection, StoragePoolId targetSpid, String targetVolName, CopyType ct, boolean block) throws SalServerException
    {
        try
        {
            myLogger.log3("Refreshing SV :" + getName() + " to get status of previous Clone operation ");
            // Refreshing first lets a finished earlier clone clear myAmCopying. If the volume is
            // still copying, the request is refused.
            this.refreshFromArray();
        }
        catch (SalServerException ex)
        {
            myLogger.logIgnoredException(ex);
        }
        if (myAmCopying)
        {
            SalServerException e = new SalServerException("Snapclone failed for: " + getName()
                                                                      + "' - copy type "
                                                                      + ct.toString()+". Previous Clone opertion still in progress.",
                                                    2310364201027109432L);
            myLogger.logException("Snapclone rejected: ", e);
            throw (e);
        }

        // Same availability rule as doSnapshot: the type must be offered by
        // listAvailableCopyTypes.
        if (copyTypeIsAvailable(ct))
        {
            BorgTransaction transaction = new BorgTransaction(connection);

            StoragePoolId spid = targetSpid;
            // A null target pool means this volume's own pool.
            if (spid == null)
            {
                spid = getStoragePoolId();
            }
            BorgStorageVolume replicaBsv = null;
            StorageSynchronizedId stsyId = null;
            StorageVolumeId newSvid = null;

            String tVolName = targetVolName;
            // reject a given name that is already used by another volume
            if ((tVolName != null) && (tVolName.length() > 0) &&
                !myStorageSystem.isVdNameUnique(tVolName, myStorageSystem.myStorageVolumesCache, true))
            {
                // A non-empty clone name must be unique across the whole system cache, not just
                // among replicas.
                SalServerException e = new SalServerException("Snapclone failed for: " + getName()
                                                                          + "clone name = '"
                                                                          + tVolName
                                                                          + "' - clone name already in use",
                                                                  2310364201027108886L);
                myLogger.logException("snapshot failed", e);
                throw (e);
            }

            try
            {
                synchronized (syncObject)
                {
                    // The request, the replica's registration and the copy flags are set under
                    // syncObject.
                    if (! transaction.execTransaction(BorgMessages.getSnapcloneRequest(myStorageSystem, this, spid, tVolName, null, ct, false)))
                    {
                        if (transaction.getResponseCode() == 600054)
                        {
                            myStorageSystem.setUnmanaged();
                        }
                        SalServerException e = new SalServerException("replication failed for volume: " + getName() +
                                                              " - " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() +
                                                              ", Description=" + transaction.getResponseDecription(),
                                                              2310399385399197744L);
                        myLogger.log1(e.toString());
                        throw (e);
                    }

                    try
                    {
                        String svBorgName = BorgMessages.getFirstElementValue(transaction, "objectname");
                        String objName = "unknown";
                        if (svBorgName.length() > 15)       //strip the fixed-length prefix
                        {
                            objName = svBorgName.substring(15);
                        }
                        String hsvSvId = BorgMessages.getFirstElementValue(transaction, "objectid");
                        newSvid = new StorageVolumeId(hsvSvId, getNameFromObjectName(objName), getPathFromObjectName(objName), myStorageSystem.getStorageSystemId(), new WWN128(0L, 0L), StorageVolumeType.ORIGINAL, null);
                        myLogger.log3("replication created new volume: " + newSvid.getName());
                        // The new volume is registered as a constructing ORIGINAL in the chosen
                        // pool.
                        replicaBsv = myStorageSystem.addConstructingVolume(newSvid, StorageVolumeType.ORIGINAL, ct, spid, this, block);
                        replicaBsv.setCloningInProgress(this);
                        // Set right away, so listReplicas finds the clone before the array reports
                        // its source.
                        replicaBsv.myCloneSrcVdHexId = this.myHsvHexId;
                        // Both ends are now copying, which blocks further local copies on this
                        // volume until the clone completes.
                        myAmCopying = true;
                        setState(StorageObjectStateEnum.COPYING);

                        stsyId = genStSyId(replicaBsv, ct);
                        BorgStorageSynchronized bstsy = new BorgStorageSynchronized(stsyId, this, replicaBsv);
                        myStorageSystem.addBorgStorageSynchronized(bstsy);
                        setUpdated(System.currentTimeMillis());
                        myLogger.eventable(bstsy.getStorageSynchronizedId(), SalEventableEnum.OBJECT_CREATED, null);
                    }
                    catch (BorgNoSuchElementException bnse)
                    {
                        String msg = "replication failed for volume: " + getName();
                        myLogger.logException(msg, bnse);
                        throw new SalServerException(msg + bnse.toString(), 2310399385399197743L);
                    }
                }
            }
            catch (BadConnection bc)
            {
                throwRFEConnectionException("replication", bc);
            }
            finally
            {
                myStorageSystem.setSvUpdated();
            }

            if (block)
            {
                // Waits up to one hour. A successful wait returns at once, without the folder
                // refresh below.
                StorageVolumeId activeSvid = blockUntilAvailable(replicaBsv.getStorageVolumeId(), 3600000L);
                if (activeSvid != null)
                {
                    stsyId.setTargetStorageObjectId(activeSvid);
                    return stsyId;
                }
                else
                {
                    String msg = "Replica " + newSvid.getName() + " did not complete constructing during maximum blocking time";
                    myLogger.log1(msg);
                }
            }
            else
            {
                if (replicaBsv.getWwn().getHiVal() == 0 && replicaBsv.getWwn().getLoVal() == 0)
                {
                    try
                    {
                        replicaBsv.refreshFromArray();
                    }
                    catch(SalServerException ex)
                    {
                        myLogger.logIgnoredException(ex);
                    }
                }
            }

            // Refreshes the new volume's folder on the caller's connection.
            BorgFolder.refreshFolderTreeFromId(myStorageSystem, connection, replicaBsv.myParentId, "");
            return (stsyId);
        }
        else
        {
            SalServerException e = new SalServerException("Snapclone failed for: " + getName()
                    + "' - copy type "
                    + ct.toString()
                    + " not available",
                    2310364201027109429L);
            myLogger.logException("Snapclone rejected: ", e);
            throw (e);
        }
    }

    /**
     * Polls every 15 s while the volume is CONSTRUCTING, UNINITIALIZED or CLEARING, refreshing it
     * from the array before each check, until msMax elapses. Any exception, including the volume
     * missing from the cache, ends the wait. Returns the cached volume's current id, or svid if it
     * was never found, so the result is never null for a non-null svid.
     */
    private StorageVolumeId blockUntilAvailable ( 
            StorageVolumeId svid, long msMax )
    {
        long msCheckInterval = 15000;
        long giveUpTime = System.currentTimeMillis() + msMax;
        BorgStorageVolume sv = null;
        StorageObjectStateEnum curState = StorageObjectStateEnum.UNINITIALIZED;
        while ( System.currentTimeMillis() < giveUpTime )
        {
            try
            {
                sv = (BorgStorageVolume) myStorageSystem.getStorageVolume ( 
                        svid );
                curState = sv.getState();
                if (curState.equals(StorageObjectStateEnum.CONSTRUCTING) ||
                        curState.equals(StorageObjectStateEnum.UNINITIALIZED) ||
                        curState.equals(StorageObjectStateEnum.CLEARING) )
                {
                    sv.refreshFromArray();
                    curState = sv.getState();
                }
                if (curState.equals(StorageObjectStateEnum.CONSTRUCTING) ||
                        curState.equals(StorageObjectStateEnum.UNINITIALIZED) ||
                        curState.equals(StorageObjectStateEnum.CLEARING) )
                {
                    myLogger.log3 ( "Blocking refresh waiting for " + 
                            sv.getPath() + "/" + sv.getName() + 
                            " to finish initialization" );
                    Thread.sleep ( msCheckInterval );
                }
                else
                {
                    break;
                }
            }
            catch ( Exception e )
            {
                myLogger.log4 ( "blockUntilActive waiting for: " + 
                        svid.getName() );
                myLogger.logIgnoredException ( e );
                break;
            }
        }
        // Only UNINITIALIZED is reported as a timeout. A volume still CONSTRUCTING at the deadline
        // is returned without a warning.
        if (curState.equals(StorageObjectStateEnum.UNINITIALIZED))
        {
            myLogger.log3 ( "Warning: replica " + svid.getName() + 
                    " did not finish initializing within " + msMax + "ms");
        }
        if ( sv != null )
        {
            return sv.getStorageVolumeId();
        }
        else
        {
            return svid;
        }
    }

    /**
     * Like blockUntilAvailable, but polls every second, refreshes on every pass and waits only
     * while CLEARING. changeType uses it after turning a disk into a container.
     */
    private StorageVolumeId blockForClearing ( 
            StorageVolumeId svid, long msMax )
    {
        long msCheckInterval = 1000;
        long giveUpTime = System.currentTimeMillis() + msMax;
        BorgStorageVolume sv = null;
        StorageObjectStateEnum curState = StorageObjectStateEnum.CLEARING;
        while ( System.currentTimeMillis() < giveUpTime )
        {
            try
            {
                sv = (BorgStorageVolume) myStorageSystem.getStorageVolume ( 
                        svid );
                curState = sv.getState();
                sv.refreshFromArray();
                curState = sv.getState();
                if (curState.equals(StorageObjectStateEnum.CLEARING) )
                {
                    myLogger.log3 ( "Blocking refresh waiting for " + 
                            sv.getPath() + "/" + sv.getName() + 
                            " to finish clearing" );
                    Thread.sleep ( msCheckInterval );
                }
                else
                {
                    break;
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                break;
            }
        }
        if (curState.equals(StorageObjectStateEnum.CLEARING))
        {
            myLogger.log3 ( "Warning: container " + svid.getName() + 
                    " did not finish clearing within " + msMax + "ms");
        }
        if ( sv != null )
        {
            return sv.getStorageVolumeId();
        }
        else
        {
            return svid;
        }
    }

    /**
     * Same result as copyTypeIsAvailable, which also rebuilds the list on each call.
     */
    private boolean copyTypeAvailable ( CopyType ct )
    {
        List avail = listAvailableCopyTypes();
        for ( Iterator ait = avail.iterator(); ait.hasNext(); )
        {
            if ( ct.equals ( (CopyType)ait.next() ) )
            {
                return true;
            }
        }
        return false;
    }

    LunAccessEnum getAccess()
    {
        return myLae;
    }

    /**
     * Null whenever getRemoteVd finds no cached remote copy.
     */
    StorageVolumeId getRemoteVdSvid()
    {
        BorgStorageVolume remBsv = getRemoteVd();
        if (remBsv == null)
        {
            return null;
        }
        return remBsv.getStorageVolumeId();
    }

    /**
     * Looks the remote copy up in the remote storage system's cache by id. If the first lookup
     * misses, this volume is refreshed and the lookup repeated once. Returns null when either
     * remote id is empty, the remote system is unknown to this CV instance, or the copy is still
     * not cached.
     */
    BorgStorageVolume getRemoteVd()
    {
        if (myRemoteVdHsvId.length() >= 1 && myRemoteScHsvId.length() >= 1)
        {
            BorgStorageSystem remSs = myStorageSystem.myCvInstance.
                    getBorgStorageSystemByHsvId(myRemoteScHsvId);
            if (remSs == null)
            {
                return null; // remote not managed by this CV
            }
            // A key carrying only the remote disk id, used purely for the cache lookup.
            StorageVolumeId svid = new StorageVolumeId(myRemoteVdHsvId, "", 
                    null, null, null, null);
            BorgStorageVolume remBsv = null;
            try
            {
                remBsv = (BorgStorageVolume)remSs.getStorageVolume(svid);
            }
            catch (SystemElementNotFoundException ex)
            {
            }
            if (remBsv == null)
            {
                try
                {
                    refreshFromArray();
                }
                catch (SalServerException ex1)
                {
                }
                svid = new StorageVolumeId(myRemoteVdHsvId, "", 
                        null, null, null, null);
                try
                {
                    remBsv = (BorgStorageVolume)remSs.getStorageVolume(svid);
                }
                catch (SystemElementNotFoundException ex)
                {
                }
            }
            return remBsv;
        }
        else
        {
            return null;
        }
    }

    String getRemoteVdHsvId()
    {
        return myRemoteVdHsvId;
    }

    public boolean supportsLunAccess()
    {
        return true;
    }

    public LunAccessEnum getLunAccess()
    {
        return myLae;
    }

    public List listLunAccessOptions()
    {
        List list = new ArrayList();
        list.add ( LunAccessEnum.READ );
        list.add ( LunAccessEnum.READ_WRITE );
        return list;
    }

    /**
     * READ turns write protect on and anything else turns it off, so READ_WRITE sends false.
     * Members of a destination DR group are refused before any connection. On success the volume
     * is refreshed on the same connection, so myLae follows the array.
     */
    public void setLunAccess ( com.hp.nss.storage.LunAccessEnum lae ) 
            throws com.hp.nss.sal.exception.SalServerException, 
            SalServerException
    {
        if (isMemberOfRemoteDRGroup())
        {
            SalServerException e = new SalServerException("LUN access " +
                    "cannot be set for : " + this.getName() + 
                    " - it is a member of a destination ConsistencySet", 
                    2310399385399197724L);
            myLogger.log1 ( e.toString() );
            throw e;
        }
        BorgConnection connection = null;
        try
        {
            connection = myStorageSystem.getCvInstance().
                    getNewBorgConnection ( myLogger, SalUserRoleEnum.MANAGE );
            if ( ! connection.connect() )
            {
                throwSSEConnectionException ( "set LUN access", null );
            }
            BorgTransaction transaction = new BorgTransaction ( connection );
            myLogger.log3 ( "Setting write protect for StorageVolume: " + 
                    getName() + ", to: " + lae.toString() );
            boolean wpEnable = false;
            if (lae.equals(LunAccessEnum.READ))
            {
                wpEnable = true;
            }            
            if (!transaction.execTransaction ( 
                    BorgMessages.getVdWriteProtectRequest(
                    myStorageSystem.getHsvId(), getStorageVolumeId(), 
                    wpEnable)))
            {
                if ( transaction.getResponseCode() == 600054 )
                {
                    myStorageSystem.setUnmanaged();
                }
                SalServerException e = new SalServerException ( 
                        "Set LUN access failed for : " + this.getName() + 
                        " - " + CvInstance.ourExtApiName + " error: Code=" + 
                        transaction.getResponseCode() + ", Description=" + 
                        transaction.getResponseDecription(), 
                        2310399385399197726L);
                myLogger.log1 ( e.toString() );
                throw e;
            }

            this.refreshFromArray(connection);
        }
        catch ( BadConnection bc )
        {
            throwSSEConnectionException ( "set LUN access", bc );
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
            myStorageSystem.setSvUpdated();
        }
    }

    /**
     * Offers only EVA_CONTAINER, and only for an ORIGINAL without snapshots that is not in a
     * destination DR group, on arrays with the container feature. Otherwise the list is empty.
     */
    public List availableTypeModifications()
    {
        ArrayList list = new ArrayList();
        if ( myStorageSystem.arrayFeatureAvailable(
                StorageArrayFeatureEnum.CREATE_EVA_CONTAINER ) )
        {
            // Cannot change type if there are snapshots.
            int numSnaps = 0;
            StorageVolumeType repType = 
                    StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
            if (myType == StorageVolumeType.ORIGINAL)
            {
                List replicas = listReplicas();
                Iterator rit = replicas.iterator();
                while (rit.hasNext())
                {
                    repType = ((StorageVolumeId)rit.next()).getType();
                    if ( repType.equals(
                            StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED) ||
                            repType.equals(
                            StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT) )
                    {
                        numSnaps++;
                    }
                }
            }
    
            // Also cannot change type if this vol is a member of a
            // destination DR grp.
            if (!isMemberOfRemoteDRGroup() && numSnaps < 1 && 
                    myType.equals(StorageVolumeType.ORIGINAL))
            {
                list.add ( StorageVolumeType.EVA_CONTAINER );
            }
        }
        return list;
    }

    /**
     * Accepts only the single type availableTypeModifications offers. It sends the
     * change-into-container request, waits up to 2 minutes for clearing, then retries the refresh
     * until one succeeds.
     */
    public void changeType ( StorageVolumeType requestedNewSvType )
            throws com.hp.nss.sal.exception.SalServerException, 
            SalServerException
    {
        ArrayList available = (ArrayList) availableTypeModifications();
        if (available.size() < 1 || !((StorageVolumeType) 
                available.get(0)).equals(requestedNewSvType))
        {
            SalServerException e = new SalServerException ( 
                    "changeType failed for : " + this.getName() + 
                    "- new type not valid for this StorageVolume",
                    2310364201027109900L );
            myLogger.log1 ( e.toString() );
            throw e;
        }
        BorgConnection connection = null;
        try
        {
            connection = myStorageSystem.getCvInstance().
                    getNewBorgConnection ( myLogger, SalUserRoleEnum.MANAGE );
            if ( ! connection.connect() )
            {
                throwSMEConnectionException ( "type change", null );
            }
            BorgTransaction transaction = new BorgTransaction ( connection );
            myLogger.log3 ( "Changing type of StorageVolume: " + 
                    this.getName() + ", to: " + requestedNewSvType.toString() );
            if (!transaction.execTransaction ( 
                    BorgMessages.getVdChangeIntoConatinerRequest (
                    myStorageSystem, this )))
            {
                if ( transaction.getResponseCode() == 600054 )
                {
                    myStorageSystem.setUnmanaged();
                }
                SalServerException e = new SalServerException ( 
                        "change type failed for : " + this.getName() + 
                        " - " + CvInstance.ourExtApiName + " error: Code=" + 
                        transaction.getResponseCode() + ", Description=" + 
                        transaction.getResponseDecription(), 
                        2310399385399197758L);
                myLogger.log1 ( e.toString() );
                throw e;
            }
            // now wait for the array to finish clearing the volume
            blockForClearing(getStorageVolumeId(), 120000);
            // Up to 10 refresh attempts with 5 s sleeps between them, so about 50 s after the
            // clearing wait if the array keeps failing.
            for (int i = 0; i < 10 && !this.refreshFromArray(connection); i++)
            {
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException ex1)
                {
                }
            }
        }
        catch ( BadConnection bc )
        {
            throwSMEConnectionException ( "type change", null );
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
            myStorageSystem.setSvUpdated();
        }
    }

    /**
     * For an ORIGINAL, offers the opposite of each cache setting whose control feature exists, and
     * every preferred path mode except the current one. Mirror cache changes are offered only
     * while unpresented and not sharing. Other types get an empty list.
     */
    public List listAvailableModes()
    {
        ArrayList list = new ArrayList();
        if (this.getType().equals(StorageVolumeType.ORIGINAL) &&
                this.getType().equals(StorageVolumeType.ORIGINAL))
        {
            if ( myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_WRITE_CACHE_CONTROL ) )
            {
                // Write cache follows the actual setting, not the requested one. For example,
                // actual enabled offers WRITE_CACHE_DISABLED.
                if (myWriteCacheActualEnabled)
                {
                    list.add ( StorageVolumeMode.WRITE_CACHE_DISABLED );
                }
                else
                {
                    list.add ( StorageVolumeMode.WRITE_CACHE_ENABLED );
                }
            }
            if ( myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_READ_CACHE_CONTROL ) )
            {
                if (myReadCacheEnabled)
                {
                    list.add ( StorageVolumeMode.READ_CACHE_DISABLED );
                }
                else
                {
                    list.add ( StorageVolumeMode.READ_CACHE_ENABLED );
                }
            }
            if ( myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_MIRROR_CACHE_CONTROL ) 
                    && !this.hasPresentations() && !myIsSharing)
            {
                if (myMirrorCacheEnabled)
                {
                    list.add ( StorageVolumeMode.MIRROR_CACHE_NOT_MIRRORED );
                }
                else
                {
                    list.add ( StorageVolumeMode.MIRROR_CACHE_MIRRORED );
                }
            }
            if ( myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_PREFERRED_PATH_CONTROL ) )
            {
                if (!myPreferredPathMode.
                        equals(StorageVolumeMode.PREFERRED_PATH_A_FAILOVER))
                {
                    list.add ( StorageVolumeMode.PREFERRED_PATH_A_FAILOVER );
                }
                if (!myPreferredPathMode.
                        equals(StorageVolumeMode.
                        PREFERRED_PATH_A_FAILOVER_FAILBACK))
                {
                    list.add ( StorageVolumeMode.
                            PREFERRED_PATH_A_FAILOVER_FAILBACK );
                }
                if (!myPreferredPathMode.
                        equals(StorageVolumeMode.PREFERRED_PATH_B_FAILOVER))
                {
                    list.add ( StorageVolumeMode.PREFERRED_PATH_B_FAILOVER );
                }
                if (!myPreferredPathMode.
                        equals(StorageVolumeMode.
                        PREFERRED_PATH_B_FAILOVER_FAILBACK))
                {
                    list.add ( StorageVolumeMode.
                            PREFERRED_PATH_B_FAILOVER_FAILBACK );
                }
                if (!myPreferredPathMode.
                        equals(StorageVolumeMode.PREFERRED_PATH_NONE))
                {
                    list.add ( StorageVolumeMode.PREFERRED_PATH_NONE );
                }
            }
        }
        return list;
    }

    /**
     * Current settings of an ORIGINAL as four modes: write cache (actual), read cache, mirror
     * cache and preferred path. Other types get an empty list.
     */
    public List listModes()
    {
        ArrayList list = new ArrayList();
        if (this.getType().equals(StorageVolumeType.ORIGINAL))
        {
            if (myWriteCacheActualEnabled)
            {
                list.add ( StorageVolumeMode.WRITE_CACHE_ENABLED );
            }
            else
            {
                list.add ( StorageVolumeMode.WRITE_CACHE_DISABLED );
            }
            if (myReadCacheEnabled)
            {
                list.add ( StorageVolumeMode.READ_CACHE_ENABLED );
            }
            else
            {
                list.add ( StorageVolumeMode.READ_CACHE_DISABLED );
            }
            if (myMirrorCacheEnabled)
            {
                list.add ( StorageVolumeMode.MIRROR_CACHE_MIRRORED );
            }
            else
            {
                list.add ( StorageVolumeMode.MIRROR_CACHE_NOT_MIRRORED );
            }
            list.add ( myPreferredPathMode );
        }
        return list;
    }

    public void setMode ( com.hp.nss.storage.StorageVolumeMode mode ) 
            throws com.hp.nss.sal.exception.SalServerException, 
            SalServerException
    {
        // check validity first
        boolean opIsValid = false;
        // Checks only that the array has the control feature for the mode's group, by numeric
        // value. 1 and 2 are write cache; 4, 8, 16, 32 and 64 are preferred path; 128 and 256 are
        // read cache; 512 and 1024 are mirror cache. Any other value is rejected. Type,
        // presentations and sharing are not checked here.
        switch (mode.getValue())
        {
            case 1:
            case 2:
            opIsValid = myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_WRITE_CACHE_CONTROL );
                break;
            case 4:
            case 8:
            case 16:
            case 32:
            case 64:
            opIsValid = myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_PREFERRED_PATH_CONTROL );
                break;
            case 128:
            case 256:
            opIsValid = myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_READ_CACHE_CONTROL );
                break;
            case 512:
            case 1024:
            opIsValid = myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_MIRROR_CACHE_CONTROL );
                break;
        }
        if (!opIsValid)
        {
            SalServerException e = new SalServerException ( 
                    "setMode failed for : " + this.getName() + 
                    "- mode '" + mode.toString() + 
                    "' not valid for this StorageVolume",
                    2310364201027109901L );
            myLogger.log1 ( e.toString() );
            throw e;
        }

        BorgConnection connection = null;
        try
        {
            connection = myStorageSystem.getCvInstance().
                    getNewBorgConnection ( myLogger, SalUserRoleEnum.MANAGE );
            if ( ! connection.connect() )
            {
                throwSMEConnectionException ( "set mode", null );
            }
            BorgTransaction transaction = new BorgTransaction ( connection );
            myLogger.log3 ( "Changing mode of StorageVolume: " + 
                    this.getName() + ", to: " + mode.toString() );
            if (!transaction.execTransaction ( 
                    BorgMessages.getVdChangeModeRequest (
                    myStorageSystem, this, mode )))
            {
                if ( transaction.getResponseCode() == 600054 )
                {
                    myStorageSystem.setUnmanaged();
                }
                SalServerException e = new SalServerException ( 
                        "change mode to '" + mode.toString() + 
                        "' failed for : " + this.getName() + 
                        " - " + CvInstance.ourExtApiName + 
                        " error: Code=" + 
                        transaction.getResponseCode() + 
                        ", Description=" + 
                        transaction.getResponseDecription(), 
                        2310399385399197761L);
                myLogger.log1 ( e.toString() );
                throw e;
            }

            // Refreshing on the same connection makes the mode lists reflect the array's answer.
            this.refreshFromArray(connection);
        }
        catch ( BadConnection bc )
        {
            throwSMEConnectionException ( "set mode", null );
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
            myStorageSystem.setSvUpdated();
        }
    }

    /**
     * Writes wwlunid from wwn.toString(). On success it updates the cached id and raises an event
     * through updateWwn, without refreshing from the array.
     */
    public void setWwn(WWN128 wwn) throws SalServerException
    {
        BorgConnection connection = null;
        try
        {
            connection = myStorageSystem.getCvInstance().
                    getNewBorgConnection ( myLogger, SalUserRoleEnum.MANAGE );
            if ( ! connection.connect() )
            {
                throwSMEConnectionException ( "set mode", null );
            }
            BorgTransaction transaction = new BorgTransaction ( connection );
            myLogger.log3 ( "Changing WWN of StorageVolume: " + 
                    this.getName() + ", to: " + wwn.toString() );
            if (!transaction.execTransaction ( 
                    BorgMessages.getSetPropertyChangeRequest (
                    myStorageSystem, "virtualdisk", this.getHsvId(), 
                    "wwlunid", wwn.toString())))
            {
                if ( transaction.getResponseCode() == 600054 )
                {
                    myStorageSystem.setUnmanaged();
                }
                SalServerException e = new SalServerException ( 
                        "set wwn to '" + wwn.toString() + 
                        "' failed for StorageVolume: " + this.getName() + 
                        " - " + CvInstance.ourExtApiName + " error: Code=" + 
                        transaction.getResponseCode() + ", Description=" + 
                        transaction.getResponseDecription(), 
                        2310399385399197777L);
                myLogger.log1 ( e.toString() );
                throw e;
            }
            updateWwn(wwn);
        }
        catch ( BadConnection bc )
        {
            throwSMEConnectionException ( "set mode", null );
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
            myStorageSystem.setSvUpdated();
        }
    }

    /**
     * Scans every DR group of the system and returns true if this volume's id is a member of a
     * non-source group. This does not rely on myBdrg. A lookup error for one group is logged and
     * that group is skipped.
     */
    private boolean isMemberOfRemoteDRGroup()
    {
        StorageVolumeId myId = this.getStorageVolumeId();
        List bdrgIds = myStorageSystem.listBorgDrmGroupIds();
        Iterator bdrgIdIt = bdrgIds.iterator();
        while (bdrgIdIt.hasNext())
        {
            try
            {
                BorgDrmGroup bdg = myStorageSystem.getBorgDrmGroup(
                        (StorageObjectId)bdrgIdIt.next());
                if (!bdg.isSource())
                {
                    // check if we are a member
                    List members = bdg.listMembers();
                    Iterator mit = members.iterator();
                    StorageVolumeId memId;
                    while (mit.hasNext())
                    {
                        memId = (StorageVolumeId)mit.next();
                        if (memId.equals(myId))
                        {
                            return true;
                        }
                    }
                }
            }
            catch (Exception unexpected)
            {
                myLogger.logIgnoredException(unexpected);
            }
        }
        return false;
    }

    /**
     * Makes this volume a clone of src and marks it copying. doSnapclone and
     * doReplicateToContainer call it on the new target.
     */
    void setCloningInProgress(BorgStorageVolume src)
    {
        myCloneSrc = src;
        myAmCopying = true;
    }

    /**
     * Clears the clone link. While the source still shows COPYING, it first waits up to 120 s if
     * this volume is still copying, and then returns without clearing, leaving a later state
     * change to try again. Without a source, it clears at once.
     */
    private void setCloningComplete()
    {
        if (myCloneSrc != null)
        {
            if (myAmCopying && myCloneSrc.getState().
                    equals(StorageObjectStateEnum.COPYING))
            {
                myLogger.log4(getName() + " has a clone in progress - " +
                        "waitForCloneSourceToUnshare(120)");
                waitForCloneSourceToUnshare(120);
            }
            if (myCloneSrc.getState().
                    equals(StorageObjectStateEnum.COPYING))
            {
                myLogger.log4("setCloningComplete() being ignored because " +
                        "source still shows as cloning");
                return;
            }
        }
        myAmCopying = false;
        myCloneSrc = null;
        myStorageSystem.setSvUpdated();
    }

    void setDrmGroup(BorgDrmGroup bdrg)
    {
        // Marks the system updated, because DR group membership feeds getState and the action
        // rules.
        myBdrg = bdrg;
        myStorageSystem.setSvUpdated();
    }

    BorgDrmGroup getDrmGroup()
    {
        return myBdrg;
    }

    /**
     * Logs collection of the object through the logger before normal finalisation.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            myLogger.garbageCollected(this.getStorageObjectId());
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Upper-cases and drops dashes: "ab-12-cd" becomes "AB12CD". A null argument throws.
     */
    private static String tidyHexId(String hexId)
    {
        String sUpperHexId = hexId.toUpperCase();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sUpperHexId.length(); i++) {
            char c = sUpperHexId.charAt(i);
            if (c != '-')
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True if any non-deleted volume with this volume's family name, this one included, reports
     * DELETING.
     */
    boolean familyMemberDeleting()
    {
        boolean familyMemberIsDeleting = false;
        List family = this.listFamilyMembers();
        Iterator familyIt = family.iterator();
        while ( familyIt.hasNext() ) 
        {
            BorgStorageVolume bsv = (BorgStorageVolume) familyIt.next();
            if ( bsv.getState().equals( 
                    StorageObjectStateEnum.DELETING ) )
            {
                familyMemberIsDeleting = true;
                break;
            }
        }
        return familyMemberIsDeleting;
    }

	/**
	 * Includes this volume itself. Volumes are grouped by family name value alone.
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
	 * Drops the DR group link and the remote ids, but keeps myRemoteVdName.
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
	 * A shallow copy taken under the list lock. The entries themselves are shared with the list.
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
	 * Returns the first entry with that id, deleted or not. getPresentation filters deleted ones.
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
	 * Replaces any entry with the same id, so the list holds at most one per id. The found event
	 * is raised after the lock is released.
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

		myLogger.eventable(pid, SalEventableEnum.OBJECT_FOUND, "");
	}

	/**
	 * bhp is reset to null after each non-matching entry, so it is non-null after the loop only
	 * when a match was removed. Only then is the entry marked deleted and the event raised.
	 */
	void removePresentationFromList(PresentationId pid) {
		BorgHostPresentation bhp = null;

		synchronized (myPresentationsList) {
			Iterator it = myPresentationsList.iterator();
			while (it.hasNext()) {
				bhp = (BorgHostPresentation) it.next();
				if (bhp.getPresentationId().equals(pid)) {
					myPresentationsList.remove(bhp);
					break;
				}

				bhp = null;
			}
		}

		if (bhp != null) {
			bhp.setDeleted();
			myStorageSystem.setSvUpdated();

			myLogger.eventable(pid, SalEventableEnum.OBJECT_WENT_AWAY, "");
		}

	}

	/**
	 * Lists only live entries, while presentations() counts all entries, deleted ones included.
	 */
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
	 * Collects replicas this volume can be restored from: mirror replicas from its relationships
	 * while the mirror is fractured, snapshots whose own availability allows restore, and
	 * snapclones whose availability allows snapclone to container. Snapshot restore and the plain
	 * mirror path need an ORIGINAL outside any DR group. Mirror restore as a source DR group
	 * member also needs mirror clones on DR groups.
	 */
	public List listRestorableReplicaIds() {
		ArrayList restorableIds = new ArrayList();
		boolean canRestoreSnapshot = false;
		boolean canRestoreMirror = false;
		boolean canRestoreMirror_fromDRGroup = false;
		boolean canConvertToContainer = false;

		// relevantActions lists these actions only when the matching array features exist, so each
		// flag is a feature check plus the type and group rules.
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

		// The DR group path is taken only when its feature and flag both hold. Otherwise the plain
		// mirror path applies, which requires no DR group.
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
						// Each relationship supplies its own restorable replicas.
						restorableIds.addAll(stsy.listRestorableReplicaIds());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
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
						// A snapshot qualifies when its own assocActionsAvailable contains
						// EVA_SNAPSHOT_RESTORE_AVAILABLE.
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
						// A snapclone original qualifies when its own availability allows
						// snapclone to container.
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

	/**
	 * Restores this volume from a replica that listRestorableReplicaIds offers. Otherwise it
	 * throws with the closest availability reason from the replica's own list, when the replica is
	 * a mirror clone or snapshot. On success both volumes are refreshed on the same connection.
	 */
	public void restore(StorageVolumeId replicaId, boolean retainNewer)
			throws SalServerException {
		BorgStorageSystem ss = myStorageSystem;
		BorgConnection connection = null;
		try {
			List restorableIds = listRestorableReplicaIds();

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
			// A replica missing from the cache becomes a generic restore error.
			throw new SalServerException(
					"ERROR: restore(), could not find replica",
					2310364201027109430L);
		} catch (SalServerException sse) {
			myLogger.logException("Exception during restore", sse);
			throw sse;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return;
	}

	public StorageObjectId getConsistencySetId() {
		BorgDrmGroup drg = myBdrg;

		if (drg == null) {
			return null;
		}

		return drg.getStorageObjectId();
	}

	/**
	 * Resets this volume's state to UNKNOWN as well as marking the system unmanaged. setManaged
	 * only touches the system.
	 */
	private void setUnmanaged() {
		myState = StorageObjectStateEnum.UNKNOWN;
		myStorageSystem.setUnmanaged();
	}

	private void setManaged() {
		myStorageSystem.setManaged();
	}

	/**
	 * Builds a one-element list with an id for the remote copy, using the remote system's id and
	 * no WWN or pool. It is empty if either id field is null, and any lookup error also leaves it
	 * empty.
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
	 * All five throw helpers build the same logged message and throw with the same exception id.
	 * None of them returns normally.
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
	 * Logs the message at level 1 before returning it, so each connection failure is logged here
	 * once.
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

	/**
	 * Counts deleted entries still in the list, unlike listPresentationIds.
	 */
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
	 * True for a live volume whose remote copy state is "fullcopy" or that is allocating or
	 * constructing.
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
	 * Counts only for an ORIGINAL, so a mirror clone with snapshots reports false here.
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
	 * A BROKEN sync state rules out a relationship first, even for a mirror clone. Otherwise a
	 * mirror clone always has one, and any other volume has one only if its partner is a mirror
	 * clone.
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

	/**
	 * A mirror clone derives its sync state from its own volume state through calcSyncState. Other
	 * volumes read it from the relationship, or get UNKNOWN without one.
	 */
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
	 * Returns the other end of the mirror relationship, or null. If this volume were both ends,
	 * the later test would leave the source.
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
	 * The cached relationship is kept until it reports BROKEN. If every listed relationship is
	 * broken, the broken cached one is returned unchanged.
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
	 * Maps mirror clone states: MIRROR_SUSPENDED to FRACTURED, synching or attaching to
	 * SYNC_IN_PROGRESS, restoring to RESTORE_IN_PROGRESS, fracturing to FRACTURE_IN_PROGRESS and
	 * detaching to BROKEN. Any other state, NORMAL or FAILED for example, maps to STEADY_STATE.
	 * Volumes that are not mirror clones are BROKEN.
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
	 * True after any successful refresh of this object.
	 */
	boolean foundOnArray() {
		return myRefreshCount > 0;
	}
} // End of BorgStorageVolume class
