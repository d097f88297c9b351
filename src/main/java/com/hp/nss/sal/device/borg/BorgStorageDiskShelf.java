/*
 * Represents one disk shelf of a Borg storage system and keeps it in step with the array. A
 * system-wide refresh first calls gatherRefreshDiskShelfInfo, which enumerates shelves over a
 * connection and stores their property XML in the system under the "dshInfo" key.
 * refreshAllDiskShelves later replays that XML through the static refresh, which creates or
 * updates cached shelves and links cached disk drives to them by WWN, then re-queries or drops
 * shelves the pass did not touch. A single shelf can also be refreshed on demand through
 * refreshFromArray. The shelf cache, drive cache and ssCacheSync lock belong to the
 * BorgStorageSystem, and myRTime timestamps decide whether incoming data is newer than what a
 * shelf already holds.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageDiskShelf;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.AccessPoint;
import com.hp.nss.storage.StorageDiskDrive;
import com.hp.nss.storage.StorageDiskDriveId;
import com.hp.nss.storage.StorageDiskShelf;
import com.hp.nss.storage.StorageDiskShelfId;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectCanDeleteEnum;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.util.WWN128;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BorgStorageDiskShelf extends BaseStorageDiskShelf implements StorageDiskShelf {

	public BorgStorageDiskShelf(StorageDiskShelfId shid, BorgStorageSystem storageSystem) {
		super(shid);
		// The system must be assigned before setUpdated below, because setUpdated calls
		// setHwUpdated on it.
		myStorageSystem = storageSystem;
		myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
		setUpdated(System.currentTimeMillis());
	}

	/* (non-Javadoc)
	 * @see com.hp.nss.storage.StorageDiskShelf#listStorageDiskDrives()
	 */
	public List listStorageDiskDrives() {
		// Copies the drive ids under the list's lock, so callers get a snapshot that stays stable
		// while the static refresh clears and rebuilds myDiskIds.
		ArrayList ret = new ArrayList();
		synchronized (myDiskIds) {
			Iterator dit = myDiskIds.iterator();
			while (dit.hasNext()) {
				ret.add(dit.next());
			}
		}
		return ret;
	}

	public StorageDiskDrive getStorageDiskDrive(StorageDiskDriveId sdid) throws SystemElementNotFoundException {
		// Looks the drive up in the whole storage system; it does not check that the drive belongs
		// to this shelf.
		return myStorageSystem.getStorageDiskDrive(sdid);
	}

	/*
	 * @see com.hp.nss.sal.BaseStorageDiskShelf#getHsvId()
	 */
	public String getHsvId() {
		// This string form of the identifier is the id sent in disk shelf property requests and
		// used for the access point lookup.
		return getIdentifier().toString();
	}

	String getHsvHexId() {
		return myHsvHexId;
	}

	String getParentHsvHexId() {
		return myParentHsvHexId;
	}

	/*
	 * @see com.hp.nss.sal.BaseStorageDiskShelf#getStorageSystem()
	 */
	public BorgStorageSystem getStorageSystem() {
		return myStorageSystem;
	}

	/*
	 * @see com.hp.nss.sal.BaseStorageDiskShelf#getState()
	 */
	public StorageObjectStateEnum getState() {
		return myState;
	}

	void setState(StorageObjectStateEnum state) {
		if (myState != null) {
			myState = state;
		}
	}

	public void setUpdated(long rTime) {
		// Records the time of the data last applied; refreshAllDiskShelves and the static refresh
		// compare against it to spot stale shelves and older data.
		myRTime = rTime;
		myStorageSystem.setHwUpdated();
	}

    public long getUpdatedRefreshNum() {
		return myLastUpdateRefresh;
    }

	/**
	 * Returns the text after the last backslash, e.g. "\Hardware\Shelf 3" gives "Shelf 3". A
	 * backslash only at index 0 is kept, so "\Shelf" comes back unchanged, and null comes back as
	 * null.
	 */
	public static String getNameFromObjectName(String objName) {
		String name = objName;
		if (name != null) {
			int stfn = name.lastIndexOf("\\");
			if (stfn > 0)
				name = name.substring(stfn + 1);
		}
		if (name == "\\") {
			System.out.print(name);
		}
		return name;
	}

	/**
	 * Returns everything before the name, always starting with a backslash. Example:
	 * "\Hardware\Shelf 3" has the name at index 10, giving substring(0, 9) = "\Hardware";
	 * "Hardware\Shelf 3" gives "\" + "Hardware". A name with no backslash after its first
	 * character matches at index 0 and yields "\". Null returns null.
	 */
	public static String getPathFromObjectName(String objName) {
		String path = objName;
		String fn = objName;
		if (path != null) {
			fn = getNameFromObjectName(path);
			int i = path.lastIndexOf(fn);
			if (i == 0)
				path = "\\";
			else if (i > 0) {
				if (path.startsWith("\\")) {
					path = path.substring(0, i - 1);
				} else
					path = "\\" + path.substring(0, i - 1);
			}
		}
		return path;
	}
    
    /*
     * Returns the properties last received from the array, wrapped in an object element.
     */
    public String getAdditionalInfo() {
        String ret;
        
		String info = myAdditionalInfo;
		synchronized (info) {
	        if (info.length() < 1) {
	            // Shelves created but not yet given array properties still hold the empty initial
	            // string.
	            return "<object>No "+CvInstance.ourExtApiName+" info yet </object>";
	        }
	        
	        StringBuffer also = new StringBuffer();
	        
	        // Any extra text is spliced in just before the final closing object tag, so the result
	        // stays a single object element.
	        int i = info.lastIndexOf("</object>");
	        if (i > 0) {
	            ret = info.substring(0, i) + also.toString() + "</object>";
	        }
	        else {
	            ret = info + also.toString();
	        }
		}
        
        return ret;
    }
    
    /**
     * Gives the master list of relevant actions - used optionally for building user
     * interfaces.
     * 
     * @return					List containing the applicable of the StorageObjectActionEnum values.
     * 
     * @see com.hp.nss.storage.StorageObjectActionEnum
     */
    public List relevantActions() {
        // Only these two actions are offered; actionsAvailable maps exactly these to their
        // availability values.
        ArrayList actions = new ArrayList();
        actions.add(StorageObjectActionEnum.SET_NAME);
        actions.add(StorageObjectActionEnum.LOW_LEVEL_REFRESH);
        return actions;
    }
    
    public List actionsAvailable() {
        List avail = new ArrayList();
        // Each relevant action is translated by its numeric value; values without a case
        // contribute nothing to the result.
        Iterator actionIt = relevantActions().iterator();
        while (actionIt.hasNext()) {
            StorageObjectActionEnum action = (StorageObjectActionEnum)actionIt.next();
            switch(action.getValue()) {
            case 1: // SET_NAME
                avail.add(StorageObjectActionAvailabilityEnum.SET_NAME_AVAILABLE);
                break;
            case 3: // LOW_LEVEL_REFRESH
                avail.add(StorageObjectActionAvailabilityEnum.LOW_LEVEL_REFRESH_AVAILABLE);
                break;
            default:
                break;
            }
        }
        return avail;
    }

    
    public java.util.List assocActionsAvailable() {
        List l = new ArrayList();
        // Unlike actionsAvailable, this passes the whole relevant list to the shared helper in
        // StorageObjectActionAvailabilityEnum.
        addAllActionsAsAvailable(l,relevantActions());
        return l;
    }
    
    private void addAllActionsAsAvailable(List l, List actions) {
    	StorageObjectActionAvailabilityEnum.addAllActionsAsAvailable(l, actions);
    }
	
	public AccessPoint getAccessPoint() {
		return myStorageSystem.getAccessPoint(getHsvId());
	}

	public boolean canSetName() {
		return (true);
	}

	void updatePath(String path) {
        // The id object is updated in place, so every holder of this shelf's id sees the new path;
        // an OBJECT_PROPERTY_CHANGED event is logged with it.
        StorageDiskShelfId shid = getStorageDiskShelfId();
		shid.setPath(path);
		myLogger.eventable(shid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "path changed to " + path);
	}

	/**
	 * @see com.hp.nss.sal.BaseStorageObject#canGetComments()
	 */
	public boolean canGetComments()
	{
		return false;
	}

	/**
	 * @see com.hp.nss.sal.BaseStorageObject#getComments()
	 */
	public String getComments()
	{
		return "";
	}

	/**
	 * @see com.hp.nss.sal.BaseStorageObject#canSetComments()
	 */
	public boolean canSetComments()
	{
		return false;
	}

    /**
     * @see com.hp.nss.sal.BaseStorageObject#canDelete()
     */
    public StorageObjectCanDeleteEnum canDelete() {
    	return StorageObjectCanDeleteEnum.CANNOT_DELETE;
    }
	    
     /**
	 * @see com.hp.nss.storage.StorageObject#setComments(String)
	 */
	public void setComments( String comment ) throws com.hp.nss.sal.exception.SalServerException
	{
	}

	/**
	 * @throws SalServerException
	 * @see com.hp.nss.storage.StorageDiskShelf#refreshFromArray()
	 */
	public void refreshFromArray() throws SalServerException {
		// Opens a fresh view-only connection for this single refresh; the finally block
		// disconnects it whether the refresh succeeds or throws.
		BorgConnection connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
		try {
			// A connect that returns false has no BadConnection to report, so null is passed and
			// the message carries no details.
			if (!connection.connect())
				throwSSEConnectionException("low level refresh", null);
			refreshFromArray(connection);
		} catch (BadConnection ex) {
			throwSSEConnectionException("low level refresh", ex);
		} finally {
			connection.disconnect();
		}
	}

	void refreshFromArray(BorgConnection connection) throws SalServerException	{
			myLogger.log4("Refreshing StorageDiskShelf " + getName() + " from array - starting");
			String error = null;
			try {
				BorgTransaction transaction = new BorgTransaction(connection);
				// Response code 600018 leads to setDeleted and 600054 to setUnmanaged; any other
				// failure code becomes a SalServerException carrying the code and description.
				if (transaction.execTransaction(BorgMessages.getDiskShelfPropertiesRequest(myStorageSystem, getHsvId()))) {
					setManaged();
					try {
					    // Data fetched directly is stamped with the current time, so the static
					    // refresh applies it unless the shelf holds a later timestamp.
					    refresh(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem, System.currentTimeMillis());
					} catch (BorgNoSuchElementException ex1) {
						error = 
							"low level refresh failed for " + getName() + " with unexpected error - no data returned by "+
							CvInstance.ourExtApiName;
					}
				} else if (transaction.getResponseCode() == 600018) {
					setDeleted();
				} else if (transaction.getResponseCode() == 600054) {
					setUnmanaged();
				} else {
					error = 
						"low level refresh failed for " + getName() + " with unexpected "+
						CvInstance.ourExtApiName+" error code="+transaction.getResponseCode() + ", description=" + transaction.getResponseDecription();
				}
			} catch (BadConnection ex) {
				throwSSEConnectionException("low level refresh", ex);
			}
			// The error is logged before throwing so the failure is recorded even if the caller
			// discards the exception.
			if (error != null) {				
				myLogger.log1(error);
				throw new SalServerException(error, 3463285705633955860L);
			}
			myLogger.log4("Refreshing StorageDiskShelf " + getName() + " from array - finished");
	}

	/**
	 * Builds one string of the form <dshInfoGatherTime>t</dshInfoGatherTime> followed by one
	 * <object>props<gatherTime>t</gatherTime></object> per shelf, and stores it as "dshInfo" for
	 * refreshAllDiskShelves. Returns true once the enumeration succeeds, even if some shelves
	 * failed; returns false if enumeration fails or the connection breaks.
	 */
	static boolean gatherRefreshDiskShelfInfo(BorgStorageSystem storageSystem, BorgConnection connection) {
		SalLoggerI sl = storageSystem.getRefreshLogger();
		 BorgTransaction transaction = new BorgTransaction(connection);
		 try {
			 StringBuffer data = new StringBuffer();
			 // The same transaction object is reused for the enumeration and for every per-shelf
			 // request, so it is cleared before each use.
			 transaction.clear();
			 
			 sl.log4("getting objectList of disk shelves for " + storageSystem.getName());
			 transaction.registerRefreshingSystem(storageSystem);
			 if (transaction.execRefreshTransaction(BorgMessages.getEnumerateDiskShelfRequest(storageSystem.getHsvId()))) {
				 // This outer timestamp is what refreshAllDiskShelves later uses as the pass time
				 // for deciding which cached shelves were not updated.
				 data.append("<dshInfoGatherTime>" + System.currentTimeMillis() + "</dshInfoGatherTime>");
				 storageSystem.setManaged();
				 List objList = BorgMessages.listElementValues(transaction, "object");
				 Iterator objListIt = objList.iterator();
				 while (objListIt.hasNext()) {
					 try {
						 String objData = (String)objListIt.next();
						 String hsvSdid = BorgMessages.getFirstElementValue(objData, "objectid");
						 StorageDiskShelfId shid = new StorageDiskShelfId(hsvSdid, "", storageSystem.getStorageSystemId());
					 	// The cache is looked up with a key built from the array id alone; the
					 	// full id built just above is not used for this lookup.
					 	BorgStorageDiskShelf bsh = (BorgStorageDiskShelf)storageSystem.myStorageDiskShelfCache.get(new StorageDiskShelfId(hsvSdid));
						 transaction.clear();
						 sl.log4("getting object properties of Disk Shelf for " + storageSystem.getName() + ":" + BorgMessages.getFirstElementValue(objData, "objectname", true));
						 if (transaction.execTransaction(BorgMessages.getDiskShelfPropertiesRequest(storageSystem, hsvSdid))) {
							 data.append("<object>");
							 data.append(BorgMessages.getFirstElementValue(transaction, "object"));
							 data.append("<gatherTime>" + System.currentTimeMillis() + "</gatherTime>");
							 data.append("</object>");
						 } else if (transaction.getResponseCode() == 600054) {
							 storageSystem.setUnmanaged();
							 break;
						 } else if (bsh == null) {
							 try {
								 String objName = BorgMessages.getFirstElementValue(objData, "objectname");
								 shid = new StorageDiskShelfId(hsvSdid, getNameFromObjectName(objName),  storageSystem.getStorageSystemId());
								 bsh = new BorgStorageDiskShelf(shid, storageSystem);
								 bsh.setState(StorageObjectStateEnum.FAILED);
								 bsh.myDataFoundOnArray =  true;
								 sl.eventable(shid, SalEventableEnum.OBJECT_FOUND, "");
								 storageSystem.myStorageDiskShelfCache.put(shid, bsh);
							 } catch (Exception ignore) {
								 sl.logIgnoredException(ignore);
							 }
						 } else if (transaction.getResponseCode() == 600018) {
							 bsh.setDeleted();
						 } else {
							 bsh.setState(StorageObjectStateEnum.FAILED);
						 }
					} catch (BadConnection bc) {
						bc.printStackTrace();
						break;
					} catch (Exception ignore) {
						ignore.printStackTrace();
					}
				 }
				 storageSystem.putRefreshInfo("dshInfo", data.toString());
				 return true;
			 } else if (transaction.getResponseCode() == 600054) {
				 storageSystem.setUnmanaged();
			 } else {
				 sl.log1("gatherRefreshDiskShelfInfo(), brief list, failed with " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription());
			 }
		 } catch (BadConnection bc) {
			 sl.logException("Communication failure during gatherRefreshDiskShelfInfo()", bc);
		 } finally {
			 sl.log4("gatherRefreshDiskShelfInfo() done for " + storageSystem.getName());
		 }
		 sl.log1("Failed to gatherRefreshDiskShelfInfo()");
		 return false;
	 }

	/**
	 * Replays gathered XML, then handles cached shelves whose myRTime is older than the pass time.
	 * Those not already deleted are re-queried one by one over a single lazily opened connection;
	 * any shelf that still cannot be refreshed is removed from the cache. Always returns true.
	 */
	static boolean refreshAllDiskShelves(BorgStorageSystem storageSystem) {
		SalLoggerI sl = storageSystem.getRefreshLogger();
		String dshInfo = storageSystem.getRefreshInfo("dshInfo");
		String dshInfoGatherTime;
		// Falls back to now if no gather time can be parsed, which makes every shelf not refreshed
		// in this call look stale.
		long rTime = System.currentTimeMillis();
		
		if (dshInfo != null && dshInfo.length() > 0) {
			try {
				dshInfoGatherTime = BorgMessages.getFirstElementValue(dshInfo, "dshInfoGatherTime");
				rTime = Long.parseLong(dshInfoGatherTime);
			} catch (Exception ex) {
				sl.logException("refreshAllDiskShelves", ex);
			}
			List objects = BorgMessages.listElementValues(dshInfo, "object");
			Iterator objit = objects.iterator();
			while (objit.hasNext()) {
				String objInfo = (String)objit.next();
				refresh(objInfo, storageSystem, rTime);
			}
		}
		// find any disk shelves which did not get updated
		ArrayList dlit = new ArrayList(storageSystem.myStorageDiskShelfCache.keySet());
		Iterator dit = dlit.iterator();
	 	BorgConnection connection = null;
		
		while (dit.hasNext()) {
			StorageDiskShelfId sdsid = (StorageDiskShelfId)dit.next();
			BorgStorageDiskShelf dsh = (BorgStorageDiskShelf)storageSystem.myStorageDiskShelfCache.get(sdsid);
			if (dsh != null && dsh.myRTime < rTime) {
				boolean needsDeleting = true;
				try {
					if (!dsh.isDeleted()) {
						if (connection == null)
							connection = storageSystem.myCvInstance.getNewBorgConnection(sl, SalUserRoleEnum.VIEW_ONLY);
						needsDeleting = !dsh.refresh(connection);
					}
				} catch (Exception ignore) {
					sl.logIgnoredException(ignore);
				}
				
				if (needsDeleting && !dsh.myDataFoundOnArray) {
					sl.log1("StorageDiskShelf: " + dsh.getName() + " not showing " +
							"up at CommandView API although otherwise referenced");
				}
				if (needsDeleting) {
					storageSystem.myStorageDiskShelfCache.remove(dsh.getStorageDiskShelfId());
					// Deleted shelves are skipped here because setDeleted already raised
					// OBJECT_WENT_AWAY for them.
					if (!dsh.isDeleted()) {
						sl.eventable(dsh.getStorageDiskShelfId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
					}
				}
			}
		}
		if (connection != null)
			connection.disconnect();
		return true;
	}

	/**
	 * Returns true only when fresh properties were applied; a deleted or unmanaged response or any
	 * exception returns false, which makes refreshAllDiskShelves remove the shelf.
	 */
	boolean refresh(BorgConnection connection) {
		BorgTransaction transaction = new BorgTransaction(connection);
		try {
			if (transaction.execTransaction(BorgMessages.getDiskShelfPropertiesRequest(myStorageSystem, getHsvId()))) {
				setManaged();
			    return refresh(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem, System.currentTimeMillis());
			} else if (transaction.getResponseCode() == 600018) {
				setDeleted();
			} else if (transaction.getResponseCode() == 600054) {
				setUnmanaged();
			}
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return false;
	}

	
    /**
     * Applies one shelf's property XML under the system's ssCacheSync lock, creating and caching
     * the shelf on first sight. A gatherTime inside the props overrides rTime, and data older than
     * the shelf's myRTime is skipped yet still counts as success. Returns false if a required
     * element is missing or anything else is thrown; setHwUpdated runs in every case.
     */
    static boolean refresh(String props, BorgStorageSystem storageSystem, long rTime) {
		synchronized (storageSystem.ssCacheSync) {
			SalLoggerI sl = storageSystem.getRefreshLogger();
			StorageDiskShelfId shid;
			String dshBorgName;
			String ddOpState;
			String ddOpStateDetail;
			String objName;
			BorgStorageDiskShelf bsh;
			try {
				try {
				    String gatherTimeStr = BorgMessages.getFirstElementValue(props, "gatherTime", true);
				    // When the gatherTime element yields one character or none, the caller's rTime
				    // is kept.
				    if (gatherTimeStr.length() > 1) {
					    long gTime = Long.parseLong(gatherTimeStr);
					    rTime = gTime;    
				    }
				} catch (Exception ex) {
					sl.logIgnoredException(ex);
				}				
				
				dshBorgName = BorgMessages.getFirstElementValue(props, "objectname");
				sl.log4("current disk shelf name reported for " + storageSystem.getName() + ":" + dshBorgName);
				objName = "unknown";
				// Only names longer than 13 characters contribute a name, taken from index 13 on;
				// shorter ones leave "unknown".
				if (dshBorgName.length() > 13)
					objName = dshBorgName.substring(13);
				
				String hsvSdid = BorgMessages.getFirstElementValue(props, "objectid");
				
				bsh = (BorgStorageDiskShelf)storageSystem.myStorageDiskShelfCache.get(new StorageDiskShelfId(hsvSdid));
				String hsvHexId = BorgMessages.getFirstElementValue(props, "objecthexuid");
				String hsvParentHexId = BorgMessages.getFirstElementValue(props, "objectparenthexuid");
				ddOpState = BorgMessages.getFirstElementValue(props, "operationalstate");
				ddOpStateDetail = BorgMessages.getFirstElementValue(props, "operationalstatedetail", true);
				// The new id with its name is only used when the shelf is first created; an
				// existing shelf keeps its current id and name.
				shid = new StorageDiskShelfId(hsvSdid, getNameFromObjectName(objName),  storageSystem.getStorageSystemId());
				if (bsh == null) {
					bsh = new BorgStorageDiskShelf(shid, storageSystem);
					synchronized (bsh.myAdditionalInfo) {
					    bsh.myAdditionalInfo = "<object>" + props + "</object>";
					}
				    bsh.setState(BorgMessages.calcDdState(ddOpState, ddOpStateDetail));
					bsh.myDataFoundOnArray = true;
					sl.eventable(shid, SalEventableEnum.OBJECT_FOUND, "");
					storageSystem.myStorageDiskShelfCache.put(shid, bsh);
				}
				else {
	                if (rTime < bsh.myRTime) {
		                sl.log4("Skipping update of DiskShelf " + bsh.getName() + ", reason: data is older than last update.");
	                    // Returns true so the caller does not treat the shelf as missing; its
	                    // existing data and timestamp stay as they are.
	                    return true;
	                }
					synchronized (bsh.myAdditionalInfo) {
					    bsh.myAdditionalInfo = "<object>" + props + "</object>";
					}
					bsh.myDataFoundOnArray = true;

					StorageObjectStateEnum curState = BorgMessages.calcDdState(ddOpState, ddOpStateDetail);
					bsh.setState(curState);
				}
				bsh.myRTime = rTime;
				ArrayList dsXmlList = BorgMessages.listElementValues(props, "diskslot");
				Iterator dsIt = dsXmlList.iterator();
				// The list is rebuilt from scratch, so a drive no longer reported in a slot drops
				// out of this shelf's list.
				synchronized (bsh.myDiskIds) {
					bsh.myDiskIds .clear();
					while (dsIt.hasNext()) {
						String ds = (String)dsIt.next();
						try {
							String diskWwnStr = BorgMessages.getFirstElementValue(ds, "diskwwn");
							WWN128 diskWwn = new WWN128(diskWwnStr);
							// A WWN whose high and low halves are both zero is skipped without
							// linking any drive.
							if (diskWwn.getHiVal() == 0 && diskWwn.getLoVal() == 0)
								continue;
							BorgStorageDiskDrive drv = null;
							// The drive cache is searched linearly by WWN for each slot; slots
							// whose drive is not cached are skipped.
							Iterator dit = storageSystem.myStorageDiskDriveCache.keySet().iterator();
							while (dit.hasNext()) {
								StorageDiskDriveId drvId = (StorageDiskDriveId)dit.next();
								if (drvId.getWwn().equals(diskWwn)) {
									drv = (BorgStorageDiskDrive)storageSystem.myStorageDiskDriveCache.get(drvId);
									break;
								}
							}
							if (drv != null) {
								String diskSlotName = BorgMessages.getFirstElementValue(ds, "name");
								drv.setDiskSlotName(diskSlotName);
								drv.setDiskShelfId(bsh.getStorageDiskShelfId());
								bsh.myDiskIds.add(drv.getStorageDiskDriveId());
							}
						} catch (Exception badDiskInfo) {
							sl.logIgnoredException(badDiskInfo);
						}
					}
				}
				// Stored in normalized form, e.g. "ab-cd-01" becomes "ABCD01".
				bsh.myHsvHexId = tidyHexId(hsvHexId);
				bsh.myParentHsvHexId = tidyHexId(hsvParentHexId);
				
				bsh.setUpdated(rTime);
				
				return true;
			} catch (BorgNoSuchElementException bnse) {
				sl.logException("StorageDiskShelf.refresh()", bnse);
				return false;
			} catch (Throwable t) {
				t.printStackTrace();
				return false;
			} finally {
				storageSystem.setHwUpdated();
			}
		}
    }

    void setDeleted() {
		synchronized (myStorageSystem.ssCacheSync) {
			myDeletedTime = System.currentTimeMillis();
			// Setting myRTime to the deletion time makes the static refresh ignore any property
			// data gathered before this moment.
			myRTime = myDeletedTime;
			myLogger.eventable(getStorageDiskShelfId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
			myStorageSystem.setHwUpdated();
		}
    }

	void setUnDeleted() {
		myDeletedTime = 0;
	}

    boolean isDeleted() {
        // Zero means not deleted; setUnDeleted restores that value.
        return myDeletedTime != 0;
    }

	long getDeletedTime() {
	    return myDeletedTime;
	}

    /**
     * Reports the garbage collection of this shelf to its logger; super.finalize runs even if that
     * report throws.
     */
    protected void finalize() throws Throwable {
        try {
            myLogger.garbageCollected(getStorageObjectId());
        } finally {
            super.finalize();
        }
    }
    /**
     * Upper-cases the id and drops every hyphen, keeping all other characters.
     */
    private static String tidyHexId(String hexId) {
        String sUpperHexId = hexId.toUpperCase();
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < sUpperHexId.length(); i++) {
                char c = sUpperHexId.charAt(i);
                switch(c) {
                        case '-': /* do nothing */
                        break;
                        default:
                        sb.append(c);
                        break;
                }
        }
        return sb.toString();
    }

	private void setUnmanaged() {
		// Writes UNKNOWN directly rather than through setState, and marks the whole storage system
		// unmanaged.
		myState = StorageObjectStateEnum.UNKNOWN;
		myStorageSystem.setUnmanaged();
	}
	
	private void setManaged() {
		myStorageSystem.setManaged();
	}
	private void throwSSEConnectionException(String operation, BadConnection ex) throws SalServerException {
		SalServerException e = 
			new SalServerException(connectionFailureMessage(operation, ex), 2310399385399197740L);
		throw e;
	}
	/**
	 * Builds the message and logs it in one step; ex is null when connect simply returned false.
	 */
	private String connectionFailureMessage(String operation, BadConnection ex) {
		StringBuffer error = 
			new StringBuffer(CvInstance.ourExtApiName+" communication error for StorageDiskShelf " + getName() + " performing " + operation);
		if (ex != null)
			error.append(", details: " + ex.toString());
		myLogger.log1(error.toString());
		return error.toString();
	}

	/**
	 * Set once property data for this shelf has been read; refreshAllDiskShelves logs an extra
	 * line when it removes a shelf without it.
	 */
	private boolean myDataFoundOnArray = false;
	private SalLoggerI myLogger;
	BorgStorageSystem myStorageSystem;
	private StorageObjectStateEnum myState = StorageObjectStateEnum.UNKNOWN; //Until Queried
	private long myLastUpdateRefresh = 0;
	private long myDeletedTime = 0;
	private String myHsvHexId = "";
	private String myParentHsvHexId = "";
	String myFamilyName = "";
	/**
	 * Holds the last property XML wrapped in an object element; getAdditionalInfo returns it.
	 */
	private String myAdditionalInfo = "";
	/**
	 * Holds StorageDiskDriveId values; all access goes through synchronized blocks on this list.
	 */
	private ArrayList myDiskIds = new ArrayList();
	/**
	 * Timestamp of the data last applied to this shelf, in milliseconds since the epoch.
	 */
	private long myRTime = 0;
}
