/*
 * Mirrors one disk group of a storage system as a pool object in the pool cache shared with its
 * BorgStorageSystem, and keeps it in step with the array through request/response transactions.
 * The background refresh runs in steps: gatherRefreshPoolInfo fetches the pool enumeration and
 * stores it under spInfo with its gathering time. refreshAllStoragePools then applies each object
 * through refreshStoragePool and drops pools not stamped since that time. The two membership
 * methods rebuild each pool's volume and disk id sets from the system caches. Each pool's myRTime
 * and myDeletedTime decide whether older data is skipped and whether a deleted pool comes back.
 * Setters open a MANAGE connection, send a property change for object type diskgroup, retry on
 * some reply codes, and change local state only after the array accepts.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStoragePool;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.AccessPoint;
import com.hp.nss.storage.EvaStoragePoolSparePolicyEnum;
import com.hp.nss.storage.StorageDiskDrive;
import com.hp.nss.storage.StorageDiskDriveId;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StoragePool;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class BorgStoragePool extends BaseStoragePool implements StoragePool {
	/**
	 * Assigns myStorageSystem before calling setUpdated, because setUpdated also flags the
	 * system's pool data as updated through that field; the creation-time stamp is later replaced
	 * by the gathering time passed to refreshStoragePool.
	 */
	public BorgStoragePool(StoragePoolId spid, BorgStorageSystem storageSystem) {
		super(spid);
		myStorageSystem = storageSystem;
		myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
		setUpdated(System.currentTimeMillis());
	}

	/**
	 * Looks the access point up on the owning system by this pool's array-side id string.
	 */
	public AccessPoint getAccessPoint() {
		return myStorageSystem.getAccessPoint(getHsvId());
	}

	public String getHsvId() {
		return getIdentifier().toString();
	}

	/**
	 * Megabytes, already divided down from the 512-byte block count in refreshStoragePool; stays 0
	 * while no size has parsed.
	 */
	public long getCapacity() {
		return myCapacityInMb;
	}

	/**
	 * Opens a view-only connection for a single refresh and disconnects it even when the refresh
	 * throws; the boolean result of the package-level overload is dropped here.
	 */
	public void refreshFromArray() throws com.hp.nss.sal.exception.SalServerException {
		BorgConnection connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger,
				SalUserRoleEnum.VIEW_ONLY);
		try {
			refreshFromArray(connection);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Returns true only when pool data was fetched and applied. The fabricated pool is only
	 * restamped and never queried. Otherwise one properties request is sent; on success its first
	 * object element is applied with the current time as gathering time. Reply code 600054 marks
	 * the whole system unmanaged, and exceptions are printed and end in false.
	 */
	boolean refreshFromArray(BorgConnection connection) {
		if (getIdentifier().equals(BorgStoragePool.getFabricatedUngroupedStoragePoolId(myStorageSystem))) {
			// this is a fake storage pool there is nothing to do
			setUpdated(System.currentTimeMillis());
			return true;
		}
		BorgTransaction transaction = new BorgTransaction(connection);

		try {
			if (transaction.execTransaction(BorgMessages.getStoragePoolPropertiesRequest(myStorageSystem, getHsvId())))
				return refreshStoragePool(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem,
						myLogger, System.currentTimeMillis());
			if (transaction.getResponseCode() == 600054)
				myStorageSystem.setUnmanaged();
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return false;
	}

	/**
	 * Fetches the pool enumeration and stores it under the key spInfo for refreshAllStoragePools.
	 * Up to three attempts share one transaction. A reply whose first objecttype is not diskgroup
	 * is retried after five seconds, while a reply with no objecttype at all is accepted.
	 * BadConnection or an interrupted sleep stops all attempts, and the method returns true only
	 * after storing the data.
	 */
	public static boolean gatherRefreshPoolInfo(BorgStorageSystem storageSystem, BorgConnection connection) {
		SalLoggerI sl = storageSystem.getRefreshLogger();

		BorgTransaction transaction = new BorgTransaction(connection);
		try {
			for (int retries = 0; retries < 3; retries++) {
				if (retries > 0)
					sl.log4("gatherRefreshPoolInfo() retry " + retries);
				if (transaction.execRefreshTransaction(BorgMessages.getEnumerateStoragePoolsRequest(storageSystem
						.getHsvId()))) {
					StringBuffer data = new StringBuffer();
					// Taken after the reply arrived; refreshAllStoragePools reads it back as rTime
					// and compares each pool's stamp against it.
					data.append("<spInfoGatherTime>" + System.currentTimeMillis() + "</spInfoGatherTime>");
					List objtypes = BorgMessages.listElementValues(transaction, "objecttype");
					Iterator objtypeIt = objtypes.iterator();
					if (objtypeIt.hasNext()) {
						String actualObjType = (String) objtypeIt.next();
						boolean validObjectType = actualObjType.compareTo("diskgroup") == 0;
						if (!validObjectType) {
							sl.log1("gatherRefreshPoolInfo() " + CvInstance.ourExtApiName + " returned '"
									+ actualObjType + "' instead of 'diskgroup'");
							Thread.sleep(5000);
							continue;
						}
					}
					data.append(transaction.getSOAPResponse());
					storageSystem.putRefreshInfo("spInfo", data.toString());
					return true;
				}
				// 600054 marks the system unmanaged but still uses up one of the three attempts;
				// other codes are logged and retried at once, with no pause.
				if (transaction.getResponseCode() == 600054)
					storageSystem.setUnmanaged();
				else {
					sl.log1("gatherRefreshPoolInfo() failed with " + CvInstance.ourExtApiName + " error: Code="
							+ transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription());
				}
			}
		} catch (BadConnection bc) {
			sl.logException("Failure during gatherRefreshPoolInfo()", bc);
		} catch (InterruptedException ie) {
			sl.logException("Failure during gatherRefreshPoolInfo()", ie);
		}
		sl.log1("Failed to gatherRefreshPoolInfo()");
		return false;
	}

	/**
	 * Applies the stored spInfo: every object in it goes through refreshStoragePool with the
	 * gathering time as rTime. Then any pool stamped earlier than that time, other than the
	 * fabricated one, is dropped from the cache and reported gone, and the volumes it listed are
	 * marked deleted in the system volume cache. Always returns true, and setSpUpdated runs even
	 * if something throws.
	 */
	public static boolean refreshAllStoragePools(BorgStorageSystem storageSystem) {
		SalLoggerI sl = storageSystem.getRefreshLogger();

		try {
			String spInfo = storageSystem.getRefreshInfo("spInfo");

			// Falls back to the current time when nothing is stored or the gathering time can't be
			// parsed. With nothing stored no pool is applied, so every pool stamped before this
			// moment, except the fabricated one, is removed below.
			long rTime = System.currentTimeMillis();
			String spInfoGatherTime = null;
			if (spInfo != null && spInfo.length() > 0) {
				try {
					spInfoGatherTime = BorgMessages.getFirstElementValue(spInfo, "spInfoGatherTime");
					rTime = Long.parseLong(spInfoGatherTime);
				} catch (Exception ex) {
					sl.logException("refreshAllStoragePools", ex);
				}
				List objects = BorgMessages.listElementValues(spInfo, "object");
				Iterator objIt = objects.iterator();
				while (objIt.hasNext()) {
					String objInfo = (String) objIt.next();
					refreshStoragePool(objInfo, storageSystem, sl, rTime);
				}
			}
			// remove everything that did not appear in this refresh - if it is
			// updated
			List plit = new ArrayList(storageSystem.myStoragePoolsCache.keySet());
			Iterator pit = plit.iterator();
			while (pit.hasNext()) {
				StoragePoolId removalCandidateId = (StoragePoolId) pit.next();
				BorgStoragePool removalCandidate = (BorgStoragePool) storageSystem.myStoragePoolsCache
						.get(removalCandidateId);
				// make sure that it wasn't refreshed after gathering time and
				// is not our Fabricated StoragePool
				if (removalCandidate != null
						&& removalCandidate.myRTime < rTime
						&& !removalCandidate.getIdentifier().equals(
								BorgStoragePool.getFabricatedUngroupedStoragePoolId(storageSystem))) {
					storageSystem.myStoragePoolsCache.remove(removalCandidateId);
					sl.eventable(removalCandidate.getStorageObjectId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
					// Walks the removed pool's own volume ids; that map is left as it is, and only
					// the volume objects in the system cache are flagged.
					Iterator svIdIt = removalCandidate.myStorageVolumes.keySet().iterator();
					while (svIdIt.hasNext()) {
						StorageVolumeId svid = (StorageVolumeId) svIdIt.next();
						BorgStorageVolume bsv = (BorgStorageVolume) removalCandidate.myStorageSystem.myStorageVolumesCache
								.get(svid);
						if (bsv != null && !bsv.isDeleted())
							bsv.setDeleted();
					}
				}
			}
		} finally {
			storageSystem.setSpUpdated();
		}
		return true;
	}

	/**
	 * refreshStoragePool sets this field when it first caches a pool whose object id equals
	 * getFabricatedUngroupedUid.
	 */
	static StoragePoolId getFabricatedUngroupedStoragePoolId(BorgStorageSystem storageSystem) {
		return storageSystem.myFabricatedUngoupedPoolId;
	}

	/**
	 * Returns null when no pool is cached under the fabricated id.
	 */
	static BorgStoragePool getFabricatedUngroupedStoragePool(BorgStorageSystem storageSystem) {
		return (BorgStoragePool) storageSystem.myStoragePoolsCache.get(storageSystem.myFabricatedUngoupedPoolId);
	}

	/**
	 * Only restamps the placeholder with the current time, and does nothing while it does not
	 * exist.
	 */
	static void updateFabricatedUngroupedStoragePool(BorgStorageSystem storageSystem) {
		BorgStoragePool bsp = getFabricatedUngroupedStoragePool(storageSystem);
		if (bsp != null)
			bsp.setUpdated(System.currentTimeMillis());
	}

	/**
	 * Builds an object element with zero space, alarm level 100 and spare policy NONE and feeds it
	 * through refreshStoragePool. refreshStoragePool recognises the id and records it as the
	 * fabricated pool id instead of raising OBJECT_FOUND. The leading backslash in the name makes
	 * the tokenizer there yield Ungrouped Disks as the pool name.
	 */
	static void createFabricatedUngroupedStoragePool(BorgStorageSystem storageSystem) {
		// creates the placeholder pool for ungrouped disks, only once

		if (storageSystem.myFabricatedUngoupedPoolId == null) {
			SalLoggerI sl = storageSystem.getRefreshLogger();
			try {
				String fabricatedUnGroupedSpName = "\\Ungrouped Disks";
				String ungroupedSpData = "<object>" + "<objectid>" + getFabricatedUngroupedUid(storageSystem)
						+ "</objectid>" + "<objectname>" + fabricatedUnGroupedSpName + "</objectname>"
						+ "<comments>Place holder for VD's reported from CommandView with no disk group</comments>"
						+ "<totalstoragespace>0</totalstoragespace>" + "<usedstoragespace>0</usedstoragespace>"
						+ "<occupancyalarmlevel>100</occupancyalarmlevel>" + "<requestedsparepolicy>"
						+ EvaStoragePoolSparePolicyEnum.NONE.toString() + "</requestedsparepolicy>" + "</object>";
				refreshStoragePool(ungroupedSpData, storageSystem, sl, System.currentTimeMillis());
			} catch (Exception ignore) {
				sl.logIgnoredException(ignore);
			} finally {
				storageSystem.setSpUpdated();
			}
		}
	}

	/**
	 * The system's array id with the suffix _usp; refreshStoragePool compares each object id
	 * against this to spot the placeholder.
	 */
	static String getFabricatedUngroupedUid(BorgStorageSystem storageSystem) {
		return storageSystem.getHsvId() + "_usp";
	}

	/**
	 * Applies one object element under ssCacheSync, creating and caching a new pool or updating
	 * the cached one. rTime is when the data was gathered and becomes the pool's stamp; for a
	 * cached pool, data older than its stamp is skipped and true is returned. Only
	 * BorgNoSuchElementException is caught, turning into false. Unparsable capacity, alarm level
	 * or spare policy is logged and leaves 0, 0 and NONE.
	 */
	public static boolean refreshStoragePool(String info, BorgStorageSystem storageSystem, SalLoggerI sl, long rTime) {
		synchronized (storageSystem.ssCacheSync) {
			try {
				String hsvId = BorgMessages.getFirstElementValue(info, "objectid");
				String spBorgName = BorgMessages.getFirstElementValue(info, "objectname");
				String parentId = BorgMessages.getFirstElementValue(info, "objectparentid", true);
				String comments = BorgMessages.getFirstElementValue(info, "comments", true);
				String spCapacityStr = BorgMessages.getFirstElementValue(info, "totalstoragespace");
				String occupancyalarmlevelStr = BorgMessages.getFirstElementValue(info, "occupancyalarmlevel");
				String requestedsparepolicyStr = BorgMessages.getFirstElementValue(info, "requestedsparepolicy");

				long capacityMb = 0;
				try {
					// size is reported in 512 byte blocks, 2048 blocks = 1Mb
					capacityMb = Long.parseLong(spCapacityStr) / 2048;
					sl.log4("Reported StoragePool capacity for " + spBorgName + " = " + Long.toString(capacityMb)
							+ "(Mb)");
				} catch (Exception ex) {// IGNORE EXCEPTIONS GETTING SIZE
					sl.logIgnoredException(ex);
				}

				int occAlarm = 0;
				try {
					occAlarm = Integer.parseInt(occupancyalarmlevelStr);
					sl.log4("Reported occupancy alarm for " + spBorgName + " = " + Integer.toString(occAlarm) + "%");
				} catch (Exception ex) {
					sl.logIgnoredException(ex);
				}

				EvaStoragePoolSparePolicyEnum sPolicy = EvaStoragePoolSparePolicyEnum.NONE;
				try {
					sPolicy = EvaStoragePoolSparePolicyEnum.enumOf(requestedsparepolicyStr);
					sl.log4("Reported spare policy for " + spBorgName + " = " + sPolicy.toString());
				} catch (Exception ex) {
					sl.logIgnoredException(ex);
				}

				String spName = "unknown";
				// StringTokenizer skips empty tokens, so a name \Group 1 gives Group 1 and \A\B
				// gives B. Components after the second are ignored, and a name with no tokens
				// keeps unknown.
				StringTokenizer st = new StringTokenizer(spBorgName, "\\");
				if (st.hasMoreTokens()) {
					spName = st.nextToken();
					if (st.hasMoreTokens())
						spName = st.nextToken(); // the second path component is the pool name
				}

				StoragePoolId spid = new StoragePoolId(hsvId, spName, storageSystem.getStorageSystemId());

				BorgStoragePool bsp = null;
				bsp = (BorgStoragePool) storageSystem.myStoragePoolsCache.get(spid);
				// A new pool gets every field, capacity and comments included, before it is
				// cached, and the older-data check below does not apply to it.
				if (bsp == null) {
					bsp = new BorgStoragePool(spid, storageSystem);
					synchronized (bsp.myAdditionalInfo) {
						bsp.myAdditionalInfo = "<object>\n" + info + "\n</object>";
					}
					bsp.myParentId = parentId;
					bsp.setCapacity(capacityMb);
					bsp.myOccupancyAlarm = occAlarm;
					bsp.mySparePolicy = sPolicy;
					bsp.myComments = comments;
					if (BorgStoragePool.getFabricatedUngroupedUid(storageSystem).equals(hsvId)) {
						storageSystem.myFabricatedUngoupedPoolId = spid;
					} else {
						sl.eventable(spid, SalEventableEnum.OBJECT_FOUND, null);
					}
					storageSystem.myStoragePoolsCache.put(spid, bsp);
				} else {
					// Example: a pool deleted at time 1000 has myRTime 1000. Data gathered at 900
					// is skipped here, data gathered at 1000 is applied but leaves it deleted, and
					// data gathered at 1200 undeletes it below because the array still reports it.
					if (rTime < bsp.myRTime) {
						sl.log3("Background refresh skip of " + bsp.getName() + ", reason: old gathered data.");
						return true;
					}
					synchronized (bsp.myAdditionalInfo) {
						bsp.myAdditionalInfo = "<object>\n" + info + "\n</object>";
					}
					bsp.myParentId = parentId;
					bsp.myOccupancyAlarm = occAlarm;
					bsp.mySparePolicy = sPolicy;
					// Only data gathered strictly after the delete request revives the pool, and
					// the failed delete is logged.
					if (bsp.isDeleted() && bsp.myDeletedTime < rTime) {
						bsp.setUnDeleted();
						sl.log1("StoragePool " + bsp.getName() + " failed to delete");
					}
					bsp.myComments = comments;
					bsp.setCapacity(capacityMb);
					// Renames through updateName so the id's name and the base-class name change
					// together and an OBJECT_PROPERTY_CHANGED event is raised.
					if (bsp.getName().compareTo(spName) != 0)
						bsp.updateName(spName);
				}
				// Both paths stamp the pool with the gathering time, which refreshAllStoragePools
				// compares against when deciding what to remove.
				bsp.setUpdated(rTime);
				return true;
			} catch (BorgNoSuchElementException bnse) {
				sl.logException("refreshAllStoragePools()", bnse);
				return false;
			} finally {
				storageSystem.setSpUpdated();
			}
		}
	}

	/**
	 * Rebuilds each pool's volume id set from the system volume cache. First every non-deleted
	 * volume is added to the pool its getStoragePoolId names. Then each pool silently drops ids
	 * that listStorageVolumes omits, that is ids missing from the cache or marked deleted. An
	 * exception while adding one volume skips only that volume, any other ends the pass, and true
	 * is always returned.
	 */
	public static boolean updateStoragePoolMembership(BorgStorageSystem storageSystem) {
		SalLoggerI sl = storageSystem.getRefreshLogger();
		try {
			// first tell all the Storage Volumes how they belong
			ArrayList svids = new ArrayList(storageSystem.myStorageVolumesCache.keySet());
			ArrayList spids = new ArrayList(storageSystem.myStoragePoolsCache.keySet());

			Iterator vit = svids.iterator();
			while (vit.hasNext()) {
				StorageVolumeId svid = (StorageVolumeId) vit.next();
				BorgStorageVolume bsv = (BorgStorageVolume) storageSystem.myStorageVolumesCache.get(svid);
				if (!bsv.isDeleted()) {
					try {
						StoragePoolId spid = ((StorageVolume) (storageSystem.myStorageVolumesCache.get(svid)))
								.getStoragePoolId();
						BorgStoragePool sp = (BorgStoragePool) storageSystem.myStoragePoolsCache.get(spid);
						// Volumes naming a pool that is not cached are left out of every pool.
						if (sp != null)
							sp.addStorageVolume(svid, sl);
					} catch (Exception ex) {
						sl.logIgnoredException(ex);
					}
				}
			}
			// now remove storage volumes that do not belong
			Iterator spit = spids.iterator();
			while (spit.hasNext()) {
				ArrayList toDelete = new ArrayList();
				StoragePoolId spid = (StoragePoolId) spit.next();
				BorgStoragePool sp = (BorgStoragePool) storageSystem.myStoragePoolsCache.get(spid);
				List spVolList = sp.listStorageVolumes();
				Iterator locIt = sp.myStorageVolumes.keySet().iterator();
				while (locIt.hasNext()) {
					StorageVolumeId svId = (StorageVolumeId) locIt.next();
					if (!spVolList.contains(svId))
						toDelete.add(svId);
				}
				Iterator delIt = toDelete.iterator();
				while (delIt.hasNext())
					sp.removeStorageVolume((StorageVolumeId) delIt.next(), sl, true);
			}
		} catch (Exception ex) {
			sl.logIgnoredException(ex);
		}
		return true;
	}

	/**
	 * Same two passes for disk drives, except that pruning also drops disks whose cached entry now
	 * names another pool, and each removal raises an event.
	 */
	public static boolean updateStoragePoolDiskMembership(BorgStorageSystem storageSystem) {
		SalLoggerI sl = storageSystem.getRefreshLogger();
		try {
			// first tell all the Storage Disks how they belong
			ArrayList sdids = new ArrayList(storageSystem.myStorageDiskDriveCache.keySet());
			ArrayList spids = new ArrayList(storageSystem.myStoragePoolsCache.keySet());

			Iterator dit = sdids.iterator();
			while (dit.hasNext()) {
				StorageDiskDriveId sdid = (StorageDiskDriveId) dit.next();
				BorgStorageDiskDrive bsd = (BorgStorageDiskDrive) storageSystem.myStorageDiskDriveCache.get(sdid);
				if (!bsd.isDeleted()) {
					try {
						StoragePoolId spid = ((StorageDiskDrive) (storageSystem.myStorageDiskDriveCache.get(sdid)))
								.getStoragePoolId();
						BorgStoragePool sp = (BorgStoragePool) storageSystem.myStoragePoolsCache.get(spid);
						if (sp != null)
							sp.addStorageDiskDrive(sdid, sl);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			// now remove storage disks that do not belong
			Iterator spit = spids.iterator();
			while (spit.hasNext()) {
				ArrayList toDelete = new ArrayList();
				StoragePoolId spid = (StoragePoolId) spit.next();
				BorgStoragePool sp = (BorgStoragePool) storageSystem.myStoragePoolsCache.get(spid);
				// listStorageDiskDrives omits disks missing from the cache or marked deleted.
				// Those are removed below, and so are disks that now belong to another pool.
				List spDList = sp.listStorageDiskDrives();
				Iterator locIt = sp.myStorageDiskDrives.keySet().iterator();
				while (locIt.hasNext()) {
					StorageDiskDriveId ddId = (StorageDiskDriveId) locIt.next();
					// The left test short-circuits for disks absent from the cache, so the cache
					// lookup on the right runs only for disks that listStorageDiskDrives found
					// there.
					if (!spDList.contains(ddId) || !spid.equals(((StorageDiskDrive) storageSystem.myStorageDiskDriveCache.get(ddId)).getStoragePoolId()))
						toDelete.add(ddId);
				}
				Iterator delIt = toDelete.iterator();
				while (delIt.hasNext())
					sp.removeStorageDiskDrive((StorageDiskDriveId) delIt.next(), sl, false);
			}
		} catch (Exception ex) {
			sl.logIgnoredException(ex);
		}
		return true;
	}

	/**
	 * Returns ids taken from the cached volume objects, not the keys of this pool's map; the map
	 * itself is not pruned here.
	 */
	public List listStorageVolumes() {
		// prune the volumes that are known to be deleted
		ArrayList list = new ArrayList(myStorageVolumes.size());
		Iterator it = myStorageVolumes.keySet().iterator();
		while (it.hasNext()) {
			StorageVolumeId svid = (StorageVolumeId) it.next();
			BorgStorageVolume bsv = (BorgStorageVolume) myStorageSystem.myStorageVolumesCache.get(svid);
			if (bsv != null && !bsv.isDeleted())
				list.add(bsv.getStorageVolumeId());
		}
		return list;
	}

	/**
	 * Same rule for disks: ids missing from the system disk cache or marked deleted are left out,
	 * and the pool map is not changed.
	 */
	public List listStorageDiskDrives() {
		// prune the disks that are known to be deleted
		ArrayList list = new ArrayList(myStorageDiskDrives.size());
		Iterator it = myStorageDiskDrives.keySet().iterator();
		while (it.hasNext()) {
			StorageDiskDriveId sdid = (StorageDiskDriveId) it.next();
			BorgStorageDiskDrive bsd = (BorgStorageDiskDrive) myStorageSystem.myStorageDiskDriveCache.get(sdid);
			if (bsd != null && !bsd.isDeleted())
				list.add(bsd.getStorageDiskDriveId());
		}
		return list;
	}

	/**
	 * Always throws; no volume is created through this pool.
	 */
	public com.hp.nss.storage.StorageVolume createStorageVolume(String name, long capacity)
			throws com.hp.nss.sal.exception.SalServerException {
		String tmpMsg = "Not implemented for " + CvInstance.ourExtApiName;
		throw new SalServerException(tmpMsg, 2310399385399197766L);
	}

	/**
	 * Uses the pool's own logger; refresh code calls the two-argument form with the refresh logger
	 * instead.
	 */
	public void addStorageVolume(StorageVolumeId svid) {
		addStorageVolume(svid, myLogger);
	}

	/**
	 * The public remove is not silent, so it raises an event when the id was a member.
	 */
	public void removeStorageVolume(StorageVolumeId svid) {
		removeStorageVolume(svid, myLogger, false);
	}

	/**
	 * Does nothing when the id is not a member; silent suppresses the OBJECT_PROPERTY_CHANGED
	 * event, which membership pruning relies on.
	 */
	private void removeStorageVolume(StorageVolumeId svid, SalLoggerI sl, boolean silent) {
		try {
			if (myStorageVolumes.keySet().contains(svid)) {
				if (!silent)
					sl.eventable(getStoragePoolId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "StorageVolume "
							+ svid.getName() + " removed");
				myStorageVolumes.remove(svid);
			}
		} catch (Exception ex) {
			myLogger.logIgnoredException(ex);
		}
	}

	public BorgStorageSystem getStorageSystem() {
		return myStorageSystem;
	}

	/**
	 * Besides the stamp, flags the system's pool data as updated, so every path that stamps a pool
	 * also raises that flag.
	 */
	public void setUpdated(long rTime) {
		myRTime = rTime;
		myStorageSystem.setSpUpdated();
	}

	/**
	 * Holds the last applied object element wrapped in one more object element, and is empty until
	 * the first refresh.
	 */
	public String getAdditionalInfo() {
		synchronized (myAdditionalInfo) {
			return myAdditionalInfo;
		}
	}

	/**
	 * Only name and comment changes are offered, and actionsAvailable maps exactly these.
	 */
	public List relevantActions() {
		ArrayList actions = new ArrayList();
		actions.add(StorageObjectActionEnum.SET_NAME);
		actions.add(StorageObjectActionEnum.SET_COMMENTS);
		return actions;
	}

	public List actionsAvailable() {
		java.util.Iterator actionIt;
		ArrayList avail = new ArrayList();
		actionIt = relevantActions().iterator();
		while (actionIt.hasNext()) {
			StorageObjectActionEnum action = (StorageObjectActionEnum) actionIt.next();
			// Action values 1 and 2 become availability entries; any other value adds nothing.
			switch (action.getValue()) {
			case 1:
				avail.add(StorageObjectActionAvailabilityEnum.SET_NAME_AVAILABLE);
				break;
			case 2:
				avail.add(StorageObjectActionAvailabilityEnum.SET_COMMENTS_AVAILABLE);
				break;
			}
		}
		return avail;
	}

	/**
	 * The pool's own actions come first, followed by the owning system's.
	 */
	public java.util.List assocActionsAvailable() {
		List l1 = actionsAvailable();
		List l2 = myStorageSystem.actionsAvailable();
		return StorageObjectActionAvailabilityEnum.concatLists(l1, l2);
	}

	public boolean canSetName() {
		return true;
	}

	/**
	 * Needs a MANAGE connection; a failed connect throws through throwSSEConnectionException. On
	 * success only the local name changes, through updateName. When the retries end, the last
	 * reply code and description go into the thrown exception, and the connection is disconnected
	 * on every path.
	 */
	public void setName(String name) throws SalServerException {
		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (connection.connect() == false)
				throwSSEConnectionException("set name", null);
			BorgTransaction transaction = new BorgTransaction(connection);
			int count = 0;
			while (true) {
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "diskgroup",
						getHsvId(), "objectname", name))) {
					updateName(name);
					return;
				}
				if (transaction.getResponseCode() == 600054) {
					myStorageSystem.setUnmanaged();
					if (count > 2)
						break;
					continue;
				}
				// count is 1 on the first send. A 60018 reply is re-sent after a 5 s pause while
				// count is at most 2, so at most 3 sends end in 60018. Any other failing code ends
				// the loop at once. 600054 marks the system unmanaged and re-sends without a
				// pause while count is at most 2.
				if ((transaction.getResponseCode() != 60018) || (count > 2))
					break;
				// error code 60018: retry after a pause
				myLogger.log3("Changing name of StoragePool: " + getName() + " is failing with "
						+ CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode()
						+ " - retrying after 5s sleep");
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException ignore) {
				}
			}
			// Reached only through a break, so the transaction still holds the reply that ended
			// the loop.
			SalServerException ex = new SalServerException(
					"Set name failed for StoragePool: "
					+ getName() + ", " + CvInstance.ourExtApiName + " error: Code="
							+ transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(),
					2310399385399197698L);
			myLogger.logException("setComments()", ex);
			throw ex;
		} catch (BadConnection bc) {
			throwSSEConnectionException("set name", bc);
			// never gets here
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Changes the name on the pool id object and in the base class, then raises
	 * OBJECT_PROPERTY_CHANGED; exceptions are printed and swallowed, so callers see no failure.
	 */
	void updateName(String name) {
		try {
			StoragePoolId spid = getStoragePoolId();
			spid.setName(name);
			super.setName(name);
			myLogger.eventable(spid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "name changed to " + name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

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
	 * Same connect, retry and disconnect pattern as setName; myComments changes only after the
	 * array accepts, so a thrown exception leaves the old comment in place.
	 */
	public void setComments(String comment) throws SalServerException {
		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (connection.connect() == false)
				throwSSEConnectionException("set comments", null);
			BorgTransaction transaction = new BorgTransaction(connection);

			int count = 0;
			while (true) {
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "diskgroup",
						getHsvId(), "comments", comment))) {
					myComments = comment;
					myLogger.log3("Changed comments of StoragePool: " + getName() + ", to: " + comment);
					return;
				}
				if (transaction.getResponseCode() == 600054) {
					myStorageSystem.setUnmanaged();
					if (count > 2)
						break;
					continue;
				}
				if ((transaction.getResponseCode() != 60018) || (count > 2))
					break;
				// error code 60018: retry after a pause
				myLogger.log3("Changing comments of StoragePool: " + getName() + " is failing with "
						+ CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode()
						+ " - retrying after 5s sleep");
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException ignore) {
				}
			}
			SalServerException ex = new SalServerException(
					"Set comments failed for StoragePool: "
					+ getName() + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode()
							+ ", Description=" + transaction.getResponseDecription(), 2310399385399197738L);
			myLogger.logException("setComments()", ex);
			throw ex;
		} catch (BadConnection bc) {
			throwSSEConnectionException("set comments", bc);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Looks the disk up on the system before any request, then sends its array id as this pool's
	 * ungroupdiskid property. After success the pool and then the disk are refreshed over the same
	 * connection. Only when the disk refresh returns true are disk membership and the folder tree
	 * under myParentId recomputed.
	 */
	public void ungroupDisk(StorageDiskDriveId sdd) throws SystemElementNotFoundException, SalServerException {
		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (connection.connect() == false)
				throwSSEConnectionException("ungroupDisk", null);
			BorgTransaction transaction = new BorgTransaction(connection);

			BorgStorageDiskDrive dd = (BorgStorageDiskDrive) myStorageSystem.getStorageDiskDrive(sdd);

			int count = 0;
			while (true) {
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "diskgroup",
						getHsvId(), "ungroupdiskid", dd.getHsvId()))) {
					// The refreshes reuse the open connection; the finally block closes it after
					// they finish.
					refreshFromArray(connection);
					if (dd.refreshKnownDiskDrive(connection)) {
						// update the membership
						BorgStoragePool.updateStoragePoolDiskMembership(myStorageSystem);
						BorgFolder.refreshFolderTreeFromId(myStorageSystem, connection, myParentId, "");
					}
					myLogger.log3("Successfull ungroupDisk on StoragePool: " + getName() + ", disk: " + sdd.getName());
					return;
				}
				if (transaction.getResponseCode() == 600054) {
					myStorageSystem.setUnmanaged();
					if (count > 2)
						break;
					continue;
				}
				if ((transaction.getResponseCode() != 60018) || (count > 2))
					break;
				// error code 60018: retry after a pause
				myLogger.log3("Changing comments of StoragePool: " + getName() + " is failing with "
						+ CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode()
						+ " - retrying after 5s sleep");
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException ignore) {
				}
			}
			SalServerException ex = new SalServerException(
					"Set comments failed for StoragePool: "
					+ getName() + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode()
							+ ", Description=" + transaction.getResponseDecription(), 2310364201027109889L);
			myLogger.logException("setComments()", ex);
			throw ex;
		} catch (BadConnection bc) {
			throwSSEConnectionException("set comments", bc);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Mirrors ungroupDisk but sends the disk's array id as groupdiskid, followed by the same
	 * refresh sequence on success.
	 */
	public void groupDisk(StorageDiskDriveId sdd) throws SystemElementNotFoundException, SalServerException {
		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (connection.connect() == false)
				throwSSEConnectionException("groupDisk", null);
			BorgTransaction transaction = new BorgTransaction(connection);

			BorgStorageDiskDrive dd = (BorgStorageDiskDrive) myStorageSystem.getStorageDiskDrive(sdd);

			int count = 0;
			while (true) {
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "diskgroup",
						getHsvId(), "groupdiskid", dd.getHsvId()))) {
					refreshFromArray(connection);
					if (dd.refreshKnownDiskDrive(connection)) {
						BorgStoragePool.updateStoragePoolDiskMembership(myStorageSystem);
						BorgFolder.refreshFolderTreeFromId(myStorageSystem, connection, myParentId, "");
					}
					myLogger.log3("Successfull groupDisk on StoragePool: " + getName() + ", disk: " + sdd.getName());
					return;
				}
				if (transaction.getResponseCode() == 600054) {
					myStorageSystem.setUnmanaged();
					if (count > 2)
						break;
					continue;
				}
				if ((transaction.getResponseCode() != 60018) || (count > 2))
					break;
				// error code 60018: retry after a pause
				myLogger.log3("Adding disk to StoragePool: " + getName() + " is failing with "
						+ CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode()
						+ " - retrying after 5s sleep");
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException ignore) {
				}
			}
			SalServerException ex = new SalServerException(
					"groupDisk failed for StoragePool: "
					+ getName() + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode()
							+ ", Description=" + transaction.getResponseDecription(), 2310364201027109889L);
			myLogger.logException("setComments()", ex);
			throw ex;
		} catch (BadConnection bc) {
			throwSSEConnectionException("diskgroup", bc);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Sends only the requested count as the groupdisks property, so no disk ids are known here. On
	 * success every disk drive is refreshed, not one, before membership and the folder tree are
	 * recomputed.
	 */
	public void expand(int numberOfDisksToAdd) throws SalServerException {
		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (connection.connect() == false)
				throwSSEConnectionException("expand", null);
			BorgTransaction transaction = new BorgTransaction(connection);

			// remember the current disk members
			ArrayList initialMembers = new ArrayList();
			initialMembers.addAll(myStorageDiskDrives.keySet());

			int count = 0;
			while (true) {
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "diskgroup",
						getHsvId(), "groupdisks", Integer.toString(numberOfDisksToAdd)))) {
					refreshFromArray(connection);
					BorgStorageDiskDrive.refreshAllDiskDrivesFromArray(myStorageSystem, connection);
					BorgStoragePool.updateStoragePoolDiskMembership(myStorageSystem);
					BorgFolder.refreshFolderTreeFromId(myStorageSystem, connection, myParentId, "");
					myLogger.log3("Successfull expand on StoragePool: " + getName() + ", added some disks");
					return;
				}
				if (transaction.getResponseCode() == 600054) {
					myStorageSystem.setUnmanaged();
					if (count > 2)
						break;
					continue;
				}
				if ((transaction.getResponseCode() != 60018) || (count > 2))
					break;
				// error code 60018: retry after a pause
				myLogger.log3("Adding disks to StoragePool: " + getName() + " is failing with "
						+ CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode()
						+ " - retrying after 5s sleep");
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException ignore) {
				}
			}
			SalServerException ex = new SalServerException(
					"expand failed for StoragePool: "
					+ getName() + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode()
							+ ", Description=" + transaction.getResponseDecription(), 2310364201027109889L);
			myLogger.logException("setComments()", ex);
			throw ex;
		} catch (BadConnection bc) {
			throwSSEConnectionException("diskgroup", bc);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Percent last read from the array or last set successfully; 0 when the reported value could
	 * not be parsed.
	 */
	public int getOccupancyAlarm() {
		return myOccupancyAlarm;
	}

	/**
	 * Sends the percent as a decimal string; the local value changes only after the array accepts
	 * it.
	 */
	public void setOccupancyAlarm(int percent) throws SalServerException {
		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (connection.connect() == false)
				throwSSEConnectionException("setOccupancyAlarm", null);
			BorgTransaction transaction = new BorgTransaction(connection);
			int count = 0;
			while (true) {
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "diskgroup",
						getHsvId(), "occupancyalarmlevel", Integer.toString(percent)))) {
					myOccupancyAlarm = percent;
					myLogger.log3("Changed occupancy alarm of StoragePool: " + getName() + ", to: " + percent);
					return;
				}
				if (transaction.getResponseCode() == 600054) {
					myStorageSystem.setUnmanaged();
					if (count > 2)
						break;
					continue;
				}
				if ((transaction.getResponseCode() != 60018) || (count > 2))
					break;
				// error code 60018: retry after a pause
				myLogger.log3("setOccupancyAlarm for StoragePool: " + getName() + " is failing with "
						+ CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode()
						+ " - retrying after 5s sleep");
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException ignore) {
				}
			}
			SalServerException ex = new SalServerException(
					"setOccupancyAlarm failed for StoragePool: "
					+ getName() + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode()
							+ ", Description=" + transaction.getResponseDecription(), 2310364201027109889L);
			myLogger.logException("setOccupancyAlarm()", ex);
			throw ex;
		} catch (BadConnection bc) {
			throwSSEConnectionException("setOccupancyAlarm", bc);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Returns the cached policy; no array request is made here.
	 */
	public EvaStoragePoolSparePolicyEnum getSparePolicy() throws SalServerException {
		return mySparePolicy;
	}

	/**
	 * Sends the enum's string form, the same form refreshStoragePool parses back with enumOf, and
	 * stores the new policy only on success.
	 */
	public void setSparePolicy(EvaStoragePoolSparePolicyEnum sparePolicy) throws SalServerException {
		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (connection.connect() == false)
				throwSSEConnectionException("setSparePolicy", null);
			BorgTransaction transaction = new BorgTransaction(connection);
			int count = 0;
			while (true) {
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "diskgroup",
						getHsvId(), "sparepolicy", sparePolicy.toString()))) {
					mySparePolicy = sparePolicy;
					myLogger.log3("Changed spare policy of StoragePool: " + getName() + ", to: "
							+ sparePolicy.toString());
					return;
				} else {
					if (transaction.getResponseCode() == 600054) {
						myStorageSystem.setUnmanaged();
						if (count > 2)
							break;
						continue;
					}
					if ((transaction.getResponseCode() != 60018) || (count > 2))
						break;
					// error code 60018: retry after a pause
					myLogger.log3("setSparePolicy for StoragePool: " + getName() + " is failing with "
							+ CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode()
							+ " - retrying after 5s sleep");
					try {
						Thread.sleep(5 * 1000);
					} catch (InterruptedException ignore) {
					}
				}
			}
			SalServerException ex = new SalServerException(
					"setSparePolicy failed for StoragePool: "
					+ getName() + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode()
							+ ", Description=" + transaction.getResponseDecription(), 2310364201027109889L);
			myLogger.logException("setOccupancyAlarm()", ex);
			throw ex;
		} catch (BadConnection bc) {
			throwSSEConnectionException("setSparePolicy", bc);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	public long getUpdatedRefreshNum() {
		return myLastUpdateRefresh;
	}

	/**
	 * Reports the pool's object id to the logger when the object is collected, and runs the base
	 * finalizer even if that report throws.
	 */
	protected void finalize() throws Throwable {
		try {
			myLogger.garbageCollected(getStorageObjectId());
		} finally {
			super.finalize();
		}
	}

	/**
	 * Members are tracked as map keys with null values; an id already present is ignored, so the
	 * added event fires once per id.
	 */
	void addStorageVolume(StorageVolumeId svid, SalLoggerI sl) {
		try {
			if (!myStorageVolumes.keySet().contains(svid)) {
				myStorageVolumes.put(svid, null); // only the id is kept
				sl.eventable(getStoragePoolId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "StorageVolume "
						+ svid.getName() + " added");
			}
		} catch (Exception ex) {
			myLogger.logIgnoredException(ex);
		}
	}

	/**
	 * Same rule for disk drives: a repeated id is ignored and raises no second event.
	 */
	void addStorageDiskDrive(StorageDiskDriveId sdid, SalLoggerI sl) {
		try {
			if (!myStorageDiskDrives.keySet().contains(sdid)) {
				myStorageDiskDrives.put(sdid, null); // only the id is kept
				sl.eventable(getStoragePoolId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "StorageDiskDrive "
						+ sdid.getName() + " added");
			}
		} catch (Exception ex) {
			myLogger.logIgnoredException(ex);
		}
	}

	/**
	 * Stops at the first equal key; the event is raised only for an actual removal and only when
	 * silent is false.
	 */
	private void removeStorageDiskDrive(StorageDiskDriveId sdid, SalLoggerI sl, boolean silent) {
		try {
			Iterator dit = myStorageDiskDrives.keySet().iterator();
			while (dit.hasNext()) {
				StorageDiskDriveId candidate = (StorageDiskDriveId) dit.next();
				if (candidate.equals(sdid)) {
					myStorageDiskDrives.remove(candidate);
					if (!silent)
						sl.eventable(getStoragePoolId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "StorageDiskDrive "
								+ sdid.getName() + " removed");
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void setCapacity(long mb) {
		myCapacityInMb = mb;
	}

	/**
	 * Stamps deletion time and myRTime with the same moment. refreshStoragePool then skips data
	 * gathered earlier and revives the pool only from data gathered strictly later. The member
	 * sets are cleared under ssCacheSync together with the stamp.
	 */
	void setDeleted() {
		synchronized (myStorageSystem.ssCacheSync) {
			myDeletedTime = System.currentTimeMillis();
			myRTime = myDeletedTime;
			myLogger.eventable(getStoragePoolId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
			myStorageSystem.setSpUpdated();
			myStorageVolumes.clear();
			myStorageDiskDrives.clear();
		}
	}

	void setUnDeleted() {
		myDeletedTime = 0L;
	}

	/**
	 * A deletion time of 0 means not deleted; setUnDeleted resets it to 0.
	 */
	boolean isDeleted() {
		return myDeletedTime != 0L;
	}

	long getDeletedTime() {
		return myDeletedTime;
	}

	/**
	 * Always throws, so callers use it where control must not continue; the BadConnection goes
	 * into the message text, not the exception.
	 */
	private void throwSSEConnectionException(String operation, BadConnection ex) throws SalServerException {
		SalServerException e = new SalServerException(connectionFailureMessage(operation, ex),
				2310399385399197740L);
		throw e;
	}

	/**
	 * Logs the message at level 1 before returning it, so each connection failure reaching here is
	 * logged once.
	 */
	private String connectionFailureMessage(String operation, BadConnection ex) {
		StringBuffer error = new StringBuffer(CvInstance.ourExtApiName + " communication error for storage pool "
				+ getName() + " performing " + operation);
		if (ex != null)
			error.append(", details: " + ex.toString());
		myLogger.log1(error.toString());
		return error.toString();
	}

	private long myLastUpdateRefresh = 0;
	private long myCapacityInMb = 0;
	private int myOccupancyAlarm = 0;
	private EvaStoragePoolSparePolicyEnum mySparePolicy = EvaStoragePoolSparePolicyEnum.NONE;
	private final BorgStorageSystem myStorageSystem;
	/**
	 * Keys are this pool's volume ids with null values; rebuilt by updateStoragePoolMembership and
	 * cleared by setDeleted.
	 */
	private UnlockableProtectedHashMap myStorageVolumes = new UnlockableProtectedHashMap();
	/**
	 * Keys are this pool's disk ids with null values; rebuilt by updateStoragePoolDiskMembership
	 * and cleared by setDeleted.
	 */
	private UnlockableProtectedHashMap myStorageDiskDrives = new UnlockableProtectedHashMap();
	private SalLoggerI myLogger;
	private String myComments = "";
	private String myAdditionalInfo = "";
	/**
	 * Zero while the pool is not deleted; otherwise the time setDeleted ran.
	 */
	private long myDeletedTime = 0L;
	/**
	 * Array id of the parent object from objectparentid; disk operations use it as the start of
	 * the folder-tree refresh.
	 */
	String myParentId = "";

	// time of the data this pool was last refreshed from
	private long myRTime = 0L;
}
