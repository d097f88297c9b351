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
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A volume on a Borg storage system. Copy operations open their own MANAGE connection per call,
 * and the copy types offered come from the licences, array features and existing replicas.
 */
public class BorgStorageVolume extends BaseStorageVolume implements
		StorageVolume {

	private SalLoggerI myLogger;

	private StoragePoolId myStoragePoolId;

	BorgStorageSystem myStorageSystem;

	StorageVolumeType myType;

	private StorageObjectStateEnum myState = StorageObjectStateEnum.UNKNOWN;

	private long myCreationTimestamp;

	private String myHsvHexId = "";

	String myCloneSrcVdHexId = "";

	String myFamilyName = "";

	boolean myAmCopying = false;

	BorgDrmGroup myBdrg = null;

	private long myCapacityInMb = 0;

	private RaidLevel myRedundancy;

	boolean myConstructorIsBlocking = false;
	private long myRTime = 0;


	public BorgStorageVolume(StorageVolumeId svid, StoragePoolId spid,
			BorgStorageSystem storageSystem, RaidLevel redundancy, long creationTime) {
		super(svid);
		myRedundancy = redundancy;
		myStoragePoolId = spid;
		myStorageSystem = storageSystem;

		myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
		myType = svid.getType(); // indicates snapshot, clone, etc.
		// getType() never returns null.
		if (myType == null)
			myType = StorageVolumeType.UNKNOWN;

		myCreationTimestamp = creationTime;
		// This must come after myStorageSystem is set, since setUpdated marks the storage system.
		setUpdated(System.currentTimeMillis());
	}

	public String getHsvId() {
		return getIdentifier().toString();
	}

	public String getHsvHexId() {
		return myHsvHexId;
	}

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
		CopyType extendedCt = ct;
		if (raidLevel != null) {
			if (ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED)) {
				// raidLevel value 1 maps to the VRAID0 variant, 2 to VRAID1 and 4 to VRAID5. Any
				// other value, a null raidLevel, or a copy type outside these three families
				// leaves the copy type unchanged.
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
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger,
					SalUserRoleEnum.MANAGE);
			if (!connection.connect()) {
				throwRFEConnectionException("replication", null);
			}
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
			// This line is reached only if throwRFEConnectionException returns normally.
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

		if (myType.equals(StorageVolumeType.EVA_CONTAINER) &&
				!myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER)) {
			SalServerException e = new SalServerException("Snapshot to container failed for container "
					+ getName() + " as source", 2310364201027109150L);
			myLogger.log1(e.toString());
			throw e;
		}

		if (!containerSvid.getType().equals(StorageVolumeType.EVA_CONTAINER)) {
			SalServerException e = new SalServerException("replication failed for volume: "
					+ containerSvid.getName() + " - Target must be a container", 2310364201027109428L);
			myLogger.log1(e.toString());
			throw e;
		}

		// Every snapshot type in this list is rejected for a container. Other copy types go on to
		// the array, but SNAPSHOT_FULLY_ALLOCATED and MIRROR_CLONE also need their array feature.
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
			// Lookups and checks run before a connection is opened, so these failures leave
			// connection null and nothing is disconnected.
			try {
				container = (BorgStorageVolume)myStorageSystem.getStorageVolume(containerSvid);
			} catch ( SystemElementNotFoundException ex) {
				SalServerException e = new SalServerException("replication failed for volume: "
						+ getName() + " - Failed to find container", 2310364201027109428L);
				myLogger.log1(e.toString());
				throw e;
			}
			// The id's type was checked above, but the cached object's own type is checked again
			// before connecting.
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

	public long getCapacity() {
		return myCapacityInMb;
	}

	public StorageVolumeType getType() {

		return myType;
	}

	public StorageObjectStateEnum getState() {
		BorgDrmGroup drg = myBdrg;
		// A DR group whose mask is "dr_blocked", in any case, reports BLOCKED over the stored
		// state. myBdrg is read once so both checks see the same group.
		if (drg != null && drg.myPMask != null ) {
			if (drg.myPMask.equalsIgnoreCase("dr_blocked") ) {
				return StorageObjectStateEnum.BLOCKED;
			}
		}
		return myState;
	}

	void setState(StorageObjectStateEnum state) {

		if (myState != null) {
			// Any state but CONSTRUCTING ends a blocking constructor.
			if (!state.equals(StorageObjectStateEnum.CONSTRUCTING)) {
				myConstructorIsBlocking = false;
			}
			// Side effects and the change event fire only on a real transition. Once COPYING is
			// seen, moving to any state other than CONSTRUCTING or COPYING marks cloning complete.
			// state must not be null.
			if (! myState.equals(state)) {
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
		myRTime = rTime;
		myStorageSystem.setSvUpdated();
	}

	public List listReplicas() {
		ArrayList replicas = new ArrayList();

		myType = getType(); // just to be safe
		if (myType.equals(StorageVolumeType.ORIGINAL) ||
				myType.equals(StorageVolumeType.MIRROR_CLONE)) {
			try {
				// The loop runs over a copy of the cache keys, and entries gone by lookup time
				// come back null and are skipped.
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

					if (myHsvHexId.equals(bsv.myCloneSrcVdHexId)) {
						if (myType.equals(StorageVolumeType.ORIGINAL)) {
							// we want mirror clones in the list:
							if (bsv.getType().equals(StorageVolumeType.MIRROR_CLONE)) {
								replicas.add(svid);
							} else if (bsv.getType().equals(StorageVolumeType.ORIGINAL)) {
								// snapclones:
								if (myCloneSrcVdHexId.equals(bsv.myHsvHexId)) {
									// both are clones of each other: list it only
									// if it is not older than me.
									if (myCreationTimestamp <= bsv.myCreationTimestamp) {
										replicas.add(svid);
									}
								} else {
									replicas.add(svid);
								}

							}
						}
					} else {
						// In this section, we are handling snapshots. Make sure
						// the snapshot belongs to myFamily. Mirror clone family
						// names are their own names.
						String familyNameToMatch = myFamilyName;
						// A mirror clone's snapshots carry the mirror clone's own name as family
						// name.
						if (myType.equals(StorageVolumeType.MIRROR_CLONE)) {
							familyNameToMatch = getName();
						}
						if (bsv.myFamilyName.equals(familyNameToMatch)) {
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

	public List listAvailableCopyTypes() {
		ArrayList list = new ArrayList();

		List replicas = listReplicas();
		Iterator rit = replicas.iterator();
		// numSnaps counts both snapshot kinds. demand_allocated is true if any snapshot is space
		// efficient.
		int numSnaps = 0;
		boolean demand_allocated = false;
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
						list.addAll(getAvailableSnaps(numSnaps, demand_allocated, replicas));
					}
				}
				if (myStorageSystem.caLicensed()) {
					BorgDrmGroup drg = myBdrg;
					// Remote copy needs no live DR group, no copy in progress, and either
					// presentations or array support for unpresented volumes.
					if ( (drg == null || drg.isDeleted()) && !myAmCopying
							&& myType.equals(StorageVolumeType.ORIGINAL)
							&& ( myStorageSystem.arrayFeatureAvailable(
							StorageArrayFeatureEnum.REMOTE_REPLICATION_OF_UNPRESENTED_VDS) || hasPresentations())) {
						list.add(CopyType.REMOTE_COPY_DEFAULT);
					}
				}
			} else {
				list.addAll(getAvailableSnaps(numSnaps, demand_allocated, replicas));
			}
		}
		if (getType().equals(StorageVolumeType.MIRROR_CLONE)) {
			list.addAll(getAvailableSnaps(numSnaps, demand_allocated, replicas));
		}
		return list;
	}
	private ArrayList getAvailableSnaps(int numSnaps,
			boolean demand_allocated, List replicas) {
		ArrayList list = new ArrayList();
		if (numSnaps == 0) {
			list.add(CopyType.SNAPSHOT_DEFAULT);
			list.add(CopyType.SNAPSHOT_FULLY_ALLOCATED);
			list.add(CopyType.SNAPSHOT_SPACE_EFFICIENT);
			// some EVAs can do snapshots to different vraids
			if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_DIFFERENT_VRAID)) {
				// Fall-through is deliberate. A source at value 2 is offered VRAID1, VRAID5 and
				// then VRAID0; value 4 gets VRAID5 and VRAID0; value 1 gets only VRAID0. Any other
				// value returns at once with no vraid-targeted types.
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
					// The vraid-targeted type follows the redundancy of the first listed replica.
					// If that volume is not found, only the plain types are offered.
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
						myLogger.logIgnoredException(ignore);
					}
				}
			} else {
				list.add(CopyType.SNAPSHOT_FULLY_ALLOCATED);
				if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_DIFFERENT_VRAID)) {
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

	public static  String getNameFromObjectName(String objName) {
		String name = objName;
		if (name != null) {
			// A trailing "\ACTIVE" (7 characters) is dropped only when it ends the string and is
			// not at index 0. For example, "\Virtual Disks\vd1\ACTIVE" gives "vd1". A null objName
			// returns null.
			int i = objName.lastIndexOf("\\ACTIVE");
			if (i > 0 && i == objName.length() - 7) {
				name = name.substring(0,i);
			}
			int stfn = name.lastIndexOf("\\");
			// A backslash at index 0 alone keeps the whole name.
			if (stfn > 0) {
				name = name.substring(stfn + 1);
			}
		}
		if (name == "\\") {
			System.out.print(name);
		}
		return name;
	}

	public static  String getPathFromObjectName(String objName) {
		String path = objName;
		String fn = objName;
		if (path != null) {
			fn = getNameFromObjectName(path);
			// The path is whatever comes before the last occurrence of the name, without the
			// separating backslash. For example, "\Virtual Disks\vd1\ACTIVE" has name "vd1" at 15
			// and gives "\Virtual Disks". A name at index 0 gives the root "\". A null objName
			// returns null.
			int i = path.lastIndexOf(fn);
			if (i == 0) {
				path = "\\";
			} else if (i > 0) {
				if (path.startsWith("\\")) {
					path = path.substring(0,i -1);
				} else {
					// add the missing leading backslash
					path = "\\" + path.substring(0,i -1);
				}
			}
		}
		return path;
	}

}
