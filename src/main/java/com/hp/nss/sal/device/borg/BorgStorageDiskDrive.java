/*
 * Models one physical disk drive of a BorgStorageSystem and keeps it in step with the array
 * through request/response transactions. gatherRefreshDiskDriveInfo enumerates the disks, fetches
 * each disk's properties and stores them as one "ddInfo" refresh-info string. refreshAllDiskDrives
 * later parses that string and passes each object to the static refresh(String, ...), which
 * creates or updates cached drives, then removes drives the refresh no longer confirms. Instance
 * methods such as refreshFromArray and refresh(connection) query a single disk and feed its
 * properties into the same static refresh. Drives are shared through the storage system's
 * myStorageDiskDriveCache map and its ssCacheSync lock, and each drive's myRTime timestamp decides
 * whether incoming data is newer than what it already holds.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageDiskDrive;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.StorageDiskDrive;
import com.hp.nss.storage.StorageDiskDriveId;
import com.hp.nss.storage.StorageDiskDriveType;
import com.hp.nss.storage.StorageDiskShelfId;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectCanDeleteEnum;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.util.WWN128;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/*
 * Represents a physical Hard Disk Drive
 */
public class BorgStorageDiskDrive extends BaseStorageDiskDrive implements StorageDiskDrive
{
    /**
     * Assigns myStorageSystem before calling setUpdated, because setUpdated calls
     * myStorageSystem.setDdUpdated() and would fail on a null field. When the id carries no type,
     * the type defaults to UNKNOWN through super.setType, so no type-change event is logged. The
     * timestamp starts at construction time instead of 0.
     */
    public BorgStorageDiskDrive(StorageDiskDriveId sdid, BorgStorageSystem storageSystem) {
        super(sdid);
        myStorageSystem = storageSystem;
        myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
        if ( getType() == null ) {
           super.setType(StorageDiskDriveType.UNKNOWN);
        }
        setUpdated(System.currentTimeMillis());
    }

	/**
	 * This string form of the identifier is the disk id sent in property requests and used to
	 * rebuild cache lookup ids.
	 */
	public String getHsvId() {
		return getIdentifier().toString();
	}

	/**
	 * The value is empty until refresh stores the objecthexuid after passing it through tidyHexId.
	 */
	public String getHsvHexId() {
		return myHsvHexId;
	}

	public BorgStorageSystem getStorageSystem() {
		return myStorageSystem;
	}

	/**
	 * The value is in MB, derived in refresh as formattedcapacity / 2048. It is 0 until the first
	 * successful refresh.
	 */
	public long getCapacity() {
		return myCapacityInMb;
	}

	public StorageObjectStateEnum getState() {
		return myState;
	}
	
	/**
	 * Package-private and used by the refresh paths to store the state that
	 * BorgMessages.calcDdState derives from the operational-state fields.
	 */
	void setState(StorageObjectStateEnum state) {
	    if ( myState != null) {
	        myState = state;
	    }
	}

	/**
	 * myRTime is the timestamp of the data last applied to this drive. The static refresh compares
	 * it with an incoming rTime to skip older data, and refreshAllDiskDrives compares it with the
	 * gather time to find drives this refresh did not touch. The storage system is flagged on
	 * every call.
	 */
	public void setUpdated(long rTime) {
		 myRTime = rTime;
		 myStorageSystem.setDdUpdated();
	}

	public long getUpdatedRefreshNum() {
		return myLastUpdateRefresh;
	}

	/**
	 * Keeps only the text after the last backslash, and only when that backslash is past index 0.
	 * For example, "\\Disks\\Disk 001" gives "Disk 001". "\\Disk" is returned unchanged because
	 * its only backslash is at index 0. null is returned as null.
	 */
	public static String getNameFromObjectName(String objName) {
		String name = objName;    

        if (name != null) {
        	// Removing the leading folder path from the name
        	int stfn = name.lastIndexOf("\\");
        	if (stfn > 0) {
        		name = name.substring(stfn + 1);
        	}
        }     
        if ( name == "\\") {
        	System.out.print(name);
        }
        return name;		
	}
	
	/**
	 * Derives the folder part, always with a leading backslash. For example, "\\Disks\\Disk 001"
	 * gives name "Disk 001" found at index 7, so substring(0, 6) = "\\Disks". "Disks\\Disk 001"
	 * finds the name at index 6 and gives "\\" + "Disks". A bare "Disk 001" is found at index 0
	 * and gives "\\". null gives null.
	 */
	public static String getPathFromObjectName(String objName) {
		String path = objName;  
		String fn = objName;
		
        if (path != null) {
        	fn = getNameFromObjectName(path);
        	int i = path.lastIndexOf(fn);
        	if (i == 0) {
        		path = "\\";
        	} else if (i > 0) {
        		if (path.startsWith("\\")) {
        			path = path.substring(0, i - 1);
        				
        		} else {
        			path = "\\" + path.substring(0, i - 1);
        		}
        	}
        }

		return path;
	}
	
	/**
	 * Returns the "<object>...</object>" text stored by refresh. The text before the last closing
	 * tag is joined with the buffer and the tag is added back. Because the buffer is empty, the
	 * result equals the stored text.
	 */
	public String getAdditionalInfo() {
		// The additional info is read once, so one consistent value is used while it is being replaced.
		String info = myAdditionalInfo;
		synchronized (info) {
			// The field starts as "", so an empty value means refresh has not stored properties
			// for this drive yet.
			if (info.length() < 1) {
				return "<object>No " + CvInstance.ourExtApiName + " info yet </object>";
			} else {
				StringBuffer also = new StringBuffer();
				String ret = null;

				int i = info.lastIndexOf("</object>");
				if (i > 0) {
					ret = info.substring(0, i) + also.toString() + "</object>";
				} else {
					ret = info + also.toString();
				}
				
				return ret;
			}
		}
	}

	/**
	 * Only renaming and low-level refresh apply to a disk drive. Both actionsAvailable and
	 * assocActionsAvailable build on this list.
	 */
	public List relevantActions() {
		ArrayList actions = new ArrayList();
		actions.add(StorageObjectActionEnum.SET_NAME);
        actions.add(StorageObjectActionEnum.LOW_LEVEL_REFRESH);
		return actions;
	}
	
	/**
	 * Each relevant action is mapped by its numeric getValue(). Only the values 1 and 3 produce an
	 * availability entry, and any other value is skipped without error.
	 */
	public List actionsAvailable() {
		ArrayList avail = new ArrayList();
		Iterator actionIt = relevantActions().iterator();   	
		while (actionIt.hasNext()) {
			StorageObjectActionEnum action = (StorageObjectActionEnum)actionIt.next(); 
			switch (action.getValue()) {
			case 1: // set name
				avail.add(StorageObjectActionAvailabilityEnum.SET_NAME_AVAILABLE);
				break;
           case 3: // low level refresh
                avail.add(StorageObjectActionAvailabilityEnum.LOW_LEVEL_REFRESH_AVAILABLE);
                break;
			}
		}
		
		return avail;
	}
	
    /**
     * Unlike actionsAvailable, this lets the shared enum helper mark every relevant action as
     * available in the new list.
     */
    public List assocActionsAvailable() {
        List l = new ArrayList();
        addAllActionsAsAvailable(l, relevantActions());
        return l;
    }
    
    private void addAllActionsAsAvailable(List l, List actions){
        StorageObjectActionAvailabilityEnum.addAllActionsAsAvailable(l, actions);
    }

	
	/**
	 * Always true, which is consistent with SET_NAME being in relevantActions.
	 */
	public boolean canSetName() {
		return true;
	}
	
    public String getDiskSlotName() {
    	return myDiskSlotName;
    }

    /**
     * The value is null until setDiskShelfId is called.
     */
    public StorageDiskShelfId getDiskShelfId() {
    	return myDiskShelfId;
    }

    void setDiskSlotName(String diskSlotName) {
    	myDiskSlotName = diskSlotName;
    }

    void setDiskShelfId(StorageDiskShelfId shelfId) {
    	myDiskShelfId = shelfId;
    }
    
	/**
	 * The "Removed" event is logged only when the drive had a pool and the new one is null, before
	 * the id is changed. The new pool is then written to both the id object and the base-class
	 * field so they agree. A change to a non-null pool is always logged with the new pool's name.
	 */
	void updatePool(StoragePoolId spid) {
        StorageDiskDriveId sdid = getStorageDiskDriveId();
        if (spid == null && getStoragePoolId() != null) {
        	myLogger.eventable(sdid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "Removed from StoragePool");
        }
		sdid.setStoragePoolId(spid);
		setStoragePoolId(spid);
		if (spid != null) {
			// don't tell them about it becoming less than nothing
		    myLogger.eventable(sdid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "StoragePool changed to " + spid.getName());
		}

	}

	/**
	 * Only this drive's own id gets the new path. The static refresh sets the matching cache key
	 * separately before calling this.
	 */
	void updatePath(String path) {
	    StorageDiskDriveId sdid = getStorageDiskDriveId();
        sdid.setPath(path);
        myLogger.eventable(sdid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "path changed to " + path);
	}


    /**
     * No change event is logged when the previous name was empty, so a newly built drive getting
     * its first name is not reported. The drive's own id and the cached key equal to it are both
     * renamed, because the map may hold a different id object. Any exception, including the
     * NullPointerException from a null name, is logged and ignored.
     */
    void updateName(String name) {
        try {
            if (!name.equals(getName())) {
                if ( getName().length() > 0 ) {
                    super.setName(name);
                    myLogger.eventable(getStorageDiskDriveId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "name changed to " + name);
                } else {
                    super.setName(name);
                }
                // The key set is copied so the cache is not iterated directly while ids are being
                // modified.
                ArrayList keys = new ArrayList(myStorageSystem.myStorageDiskDriveCache.keySet());
                Iterator kit = keys.iterator();
                getStorageDiskDriveId().setName(name);

                StorageDiskDriveId iSdid;
                StorageDiskDriveId myId = getStorageDiskDriveId();
                while (kit.hasNext()) {
                    iSdid = (StorageDiskDriveId) kit.next();
                    if (iSdid.equals(myId)) {
                        iSdid.setName(name);
                        break;
                    }
                }
                // Marks the rename as the newest data for this drive.
                setUpdated(System.currentTimeMillis());
            }
        } catch (Exception ex) {
            myLogger.logIgnoredException(ex);
        }
        return;
    }


    /**
     * ddType must be non-null, because equals is called on it. A change to a known type is logged
     * through the storage system's refresh logger, while a change to UNKNOWN is applied silently.
     * As in updateName, both the drive's id and the equal cached key get the new type.
     */
    void updateType(StorageDiskDriveType ddType) {
        if (!ddType.equals(getType())) {
            if (!ddType.equals(StorageDiskDriveType.UNKNOWN)) {
                setType(ddType);
                myStorageSystem.getRefreshLogger().eventable(
                        getStorageObjectId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, " type changed to " + ddType.toString());
            } else {
                setType(ddType);
            }
            // re-key in cache
            ArrayList keys = new ArrayList(myStorageSystem.myStorageDiskDriveCache.keySet());
            Iterator kit = keys.iterator();
            getStorageDiskDriveId().setType(ddType);

            StorageDiskDriveId iSdid;
            StorageDiskDriveId myId = getStorageDiskDriveId();
            while (kit.hasNext()) {
                iSdid = (StorageDiskDriveId) kit.next();
                if (iSdid.equals(myId)) {
                    iSdid.setType(ddType);
                    break;
                }
            }
        }
    }

    /**
     * No event is logged while the stored capacity is still 0, so the first known capacity is not
     * reported as a change.
     */
    void updateCapacity(long mb) {
        if (myCapacityInMb != 0) {
            myLogger.eventable(getStorageObjectId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "Capacity has changed to " + mb + " (MB)");
        }
        myCapacityInMb = mb;
    }

    /* Not supported yet */
    public boolean canGetComments() {
        return false;
    }

    /* Not supported yet */
    public String getComments()	{
        return "";
    }

    /* Not supported yet */
    public boolean canSetComments()	{
        return false;
    }

    /**
     * Physical drives are never deletable through this object.
     */
    public StorageObjectCanDeleteEnum canDelete() {
        return StorageObjectCanDeleteEnum.CANNOT_DELETE;
    }

    /* Not supported yet */
    public void setComments(String comment) throws SalServerException	{

        return;
    }

    /*  Refresh values from the array link
     */
    public void refreshFromArray() throws SalServerException {
        BorgConnection connection = myStorageSystem.getCvInstance().getNewBorgConnection(
        		                                           myLogger, SalUserRoleEnum.VIEW_ONLY);
        try {
            if (!connection.connect()) {
                throwSSEConnectionException("low level refresh", null);
            } else {
                refreshFromArray(connection);
            }
        } catch (BadConnection ex) {
            throwSSEConnectionException("low level refresh", ex);
        } finally {
            connection.disconnect();
        }

    }

    // connection must be under user control for this one
    void refreshFromArray(BorgConnection connection) throws SalServerException {
        myLogger.log4("Refreshing StorageDiskDrive " + getName() + " from array - starting");

        String error = null;
        try {
        	BorgTransaction transaction = new BorgTransaction(connection);
        	if (transaction.execTransaction(
        			BorgMessages.getDiskPropertiesRequest(myStorageSystem, getHsvId()))) {

        	    setManaged();

        	    try {
        	        refresh(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem, System.currentTimeMillis());
                } catch (BorgNoSuchElementException ex1) {
					error = "low level refresh failed for " + getName() +
				   " with unexpected error - no data returned by " + CvInstance.ourExtApiName;
        	    }
        	} else {
        		if (transaction.getResponseCode() == 600018) { // object not found
        			setDeleted();
        		} else if (transaction.getResponseCode() == 600054) { // array offline
        			setUnmanaged();
        		} else {
					error = "low level refresh failed for " + getName() + " with unexpected " +
			                 CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode()
							 + ", description=" + transaction.getResponseDecription();
				}
        	}

        } catch (BadConnection ex) {
            throwSSEConnectionException("low level refresh", ex);
        }

        // we let the connection propagate, but if we ran into problems during processing, we'll throw here
        if (error != null) {
			myLogger.log1(error);
			throw new SalServerException(error, 3463285705633955860L);
		}

        myLogger.log4("Refreshing StorageDiskDrive " + getName() + " from array - finished");
    }


    /**
     * Builds the "ddInfo" string as a leading ddInfoGatherTime element followed by one
     * "<object>props<gatherTime>t</gatherTime></object>" entry per disk whose properties were
     * fetched. It returns true once the enumeration succeeds, even if some disks failed, and false
     * when the enumeration fails or hits a BadConnection.
     */
    static boolean gatherRefreshDiskDriveInfo(BorgStorageSystem storageSystem, BorgConnection connection) {
        SalLoggerI sl = storageSystem.getRefreshLogger();
        BorgTransaction transaction = new BorgTransaction(connection);
        try {
            StringBuffer data = new StringBuffer();
            // Clears the transaction so it starts empty, because this same transaction is reused
            // for every request in the method.
            transaction.clear();
            sl.log4("getting objectList of DDs for " + storageSystem.getName());
            transaction.registerRefreshingSystem(storageSystem);
            if (transaction.execRefreshTransaction(
                    BorgMessages.getEnumerateDiskRequest(storageSystem.getHsvId()))) {
            	
            	// The overall gather time is written before any disk is queried.
            	// refreshAllDiskDrives treats it as the cutoff for stale drives.
            	data.append("<ddInfoGatherTime>" + System.currentTimeMillis() + "</ddInfoGatherTime>");
                storageSystem.setManaged();

                List objList = BorgMessages.listElementValues(transaction, "object");
                Iterator objListIt = objList.iterator();
                while (objListIt.hasNext()) {

                	try {
	                    String objData = (String) objListIt.next();
	                    String hsvSdid = BorgMessages.getFirstElementValue(objData, "objectid");
	                    
	                    StorageDiskDriveId sdid = new StorageDiskDriveId(hsvSdid, "", null,
		                            storageSystem.getStorageSystemId(),
		                            StorageDiskDriveType.UNKNOWN, null);
	                    
	                    // Looks up the cache with an id built from the object id alone, the same
	                    // way the static refresh does. A null result means the disk is not yet
	                    // known.
	                    BorgStorageDiskDrive bsd = (BorgStorageDiskDrive) storageSystem.myStorageDiskDriveCache.get(new StorageDiskDriveId(hsvSdid));
	
	                    // get full info on a disk
	                    transaction.clear();
	                    sl.log4("getting object properties of DD for " + storageSystem.getName() + ":" + BorgMessages.getFirstElementValue(objData, "objectname", true));
	                    if (transaction.execTransaction(
	                    		BorgMessages.getDiskPropertiesRequest(storageSystem, hsvSdid))) {
	                            data.append("<object>");
	                        	data.append(BorgMessages.getFirstElementValue(transaction, "object"));
	                        	// The per-disk gatherTime lets the static refresh timestamp each
	                        	// disk with the moment its own properties were fetched.
	                        	data.append("<gatherTime>" + System.currentTimeMillis() + "</gatherTime>");
	                        	data.append("</object>");
	                		
	                	} else {
	                		// array offline
	                		if ( transaction.getResponseCode() == 600054) {
	                			storageSystem.setUnmanaged();
	                			// Stops the whole loop, because no further disk can be queried.
	                			// The objects collected so far are still stored below.
	                			break;
	                		}
	                		// this disk doesn't have properties resolvable at this instant
	                		if (bsd == null) {
	                			// this is a new disk, we need a better id than what we got above
	                			try {
	                				// set a failed state and sometime in the future - properties may do better
		                			String objName = BorgMessages.getFirstElementValue(objData, "objectname");
		                            String diskType = BorgMessages.getFirstElementValue(objData, "disktype");
		                            StorageDiskDriveType ddType = BorgMessages.calcDDType(diskType);
                                    String wwnStr = BorgMessages.getFirstElementValue(objData, "nodewwid");
                                    // A new disk whose properties cannot be read is still cached,
                                    // with the details from the enumeration entry, in the
                                    // ungrouped pool and in FAILED state. Any parse error here
                                    // only skips that disk.
                                    WWN128 nodeWwn = new WWN128(wwnStr);
		                            sdid = new StorageDiskDriveId(hsvSdid, BorgStorageDiskDrive.getNameFromObjectName(objName), nodeWwn,
		                                    storageSystem.getStorageSystemId(),
		                                    ddType, BorgStoragePool.getFabricatedUngroupedStoragePoolId(storageSystem));
		                            bsd = new BorgStorageDiskDrive(sdid, storageSystem);
		                            bsd.setState(StorageObjectStateEnum.FAILED);
		                            // Setting myDataFoundOnArray stops refreshAllDiskDrives from
		                            // logging the "not showing up" message for this drive.
		                            bsd.myDataFoundOnArray = true;
		                            // This timestamp is later than ddInfoGatherTime. Because of
		                            // that, the stale-drive pass in refreshAllDiskDrives does not
		                            // query or remove this placeholder.
		                            bsd.setUpdated(System.currentTimeMillis());
		                            sl.eventable(sdid, SalEventableEnum.OBJECT_FOUND, " type: " + bsd.getType().toString());
		                            storageSystem.myStorageDiskDriveCache.put(sdid,bsd);
	                			} catch (Exception ignore) {
	                				sl.logIgnoredException(ignore);
	                			}
	                			
	                		} else {
	                			// we know about this disk, lets make a note that "it failed" there.
	 	                        if (transaction.getResponseCode() == 600018) { // object not found
		                             // For response code 600018 setDeleted also logs
		                             // OBJECT_WENT_AWAY. Any other failure only marks the known
		                             // drive FAILED and refreshes its timestamp.
		                             bsd.setDeleted();
	 	                        } else {
		                            bsd.setState(StorageObjectStateEnum.FAILED);
		                            bsd.setUpdated(System.currentTimeMillis());
	 	                        }
	                		}
	                	}
                	} catch(BadConnection bc) {
                		bc.printStackTrace();
                		// A BadConnection ends the loop, while any other exception only skips the
                		// current disk.
                		break;
                	} catch (Exception ignore) {
                		ignore.printStackTrace();
                	}
                }
                // The data is stored even when the loop ended early, so the next phase works with
                // whatever was gathered.
                storageSystem.putRefreshInfo("ddInfo", data.toString());
                return true;
            } else {
                // discovery refresh failed
                if (transaction.getResponseCode() == 600054) { // array offline
                    storageSystem.setUnmanaged();
                } else {
                    sl.log1("gatherRefreshDiskDriveInfo(), brief list, failed with "
                            + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode()
                            + ", Description=" + transaction.getResponseDecription());
                }
            }

        } catch (BadConnection bc) {
            sl.logException("Communication failure during gatherRefreshDiskDriveInfo()", bc);
        } finally {
            sl.log4("gatherRefreshDiskDriveInfo() done for " + storageSystem.getName());
        }

        // Reached only when the enumeration failed or threw a BadConnection.
        sl.log1("Failed to gatherRefreshDiskDriveInfo()");
        return false;

    }

    /**
     * diskList holds cache keys, and every drive is refreshed over the caller's shared connection.
     * A SalServerException for one drive is logged and the loop goes on. A key missing from the
     * cache yields a null drive, and the resulting NullPointerException leaves the method.
     */
    static void refreshSelectedDiskDrives(BorgStorageSystem ss, BorgConnection connection, List diskList) {
    	Iterator ddIt = diskList.iterator();
    	while (ddIt.hasNext()) {
    	    BorgStorageDiskDrive dd = (BorgStorageDiskDrive)
    	                                ss.myStorageDiskDriveCache.get(ddIt.next());

    	    try {
                dd.refreshFromArray(connection);
            } catch (SalServerException ignore) {
                dd.myLogger.logIgnoredException(ignore);
            }

    	}

    }

    /**
     * Enumerates the disks and refreshes each cached one over the caller's connection. Any
     * exception, including a disk missing from the cache or a failed refresh, ends the loop and is
     * logged, so the remaining disks are left unrefreshed.
     */
    static void refreshAllDiskDrivesFromArray(BorgStorageSystem storageSystem, BorgConnection connection) {
        SalLoggerI sl = storageSystem.getRefreshLogger();
        BorgTransaction transaction = new BorgTransaction(connection);
        try {
            sl.log4("refreshAllDiskDrivesFromArray() for " + storageSystem.getName());
            transaction.registerRefreshingSystem(storageSystem);
            if (transaction.execRefreshTransaction(
                    BorgMessages.getEnumerateDiskRequest(storageSystem.getHsvId()))) {
                storageSystem.setManaged();

                List objList = BorgMessages.listElementValues(transaction, "object");
                Iterator objListIt = objList.iterator();
                while (objListIt.hasNext()) {
                    String objData = (String) objListIt.next();
                    String hsvSdid = BorgMessages.getFirstElementValue(objData, "objectid");
                    
                    BorgStorageDiskDrive bsd = (BorgStorageDiskDrive) storageSystem.myStorageDiskDriveCache.get(new StorageDiskDriveId(hsvSdid));
                    bsd.refreshFromArray(connection);
                }
            }
        } catch(Exception ignore) {
            sl.logIgnoredException(ignore);
        }
    }

    /** Adds, updates and removes disk drive records
     * from the gathered refresh info
     */
    static boolean refreshAllDiskDrives(BorgStorageSystem storageSystem) {
        SalLoggerI sl = storageSystem.getRefreshLogger();

        try {
            String ddInfo = storageSystem.getRefreshInfo("ddInfo");
            // in case we fail to get gatherTime or there is none
            long rTime = System.currentTimeMillis();
            // With no ddInfo, rTime stays at the current time, so the cleanup below re-checks
            // every drive last updated before now.
            if (ddInfo != null && ddInfo.length() > 0 ) {
            	try {
            		String ddInfoGatherTime = BorgMessages.getFirstElementValue(ddInfo, "ddInfoGatherTime");
                    rTime = Long.parseLong(ddInfoGatherTime);
            	} catch (Exception ex) {
             		sl.logException("refreshAllDiskDrives", ex);
            	}
            	
            	List objects = BorgMessages.listElementValues(ddInfo, "object");
            	Iterator objit = objects.iterator();
            	while (objit.hasNext()) {
            		String objInfo = (String) objit.next();
                    refresh(objInfo, storageSystem, rTime);
                }

            }

            // clean up any stale data from cache
            List dlit = new ArrayList(storageSystem.myStorageDiskDriveCache.keySet());
            Iterator dit = dlit.iterator();
            BorgConnection connection = null;
            while (dit.hasNext()) {
                StorageDiskDriveId sdid = (StorageDiskDriveId) dit.next();
                BorgStorageDiskDrive dd =
                        (BorgStorageDiskDrive) storageSystem.myStorageDiskDriveCache.get(sdid);
                // For example, with a gather time of 1000 a drive stamped 900 was not confirmed by
                // this refresh. A drive stamped 1000 or later is left alone.
                if (dd != null && dd.myRTime < rTime) {
                    // not updated by this refresh: check whether it still exists on the array
                    boolean needsDeleting = true;

                    try {
                    	if (!dd.isDeleted()) {
                            // The connection is opened only when the first stale, non-deleted
                            // drive is found. It is then shared by all later checks.
                            if (connection == null) {
                                connection = storageSystem.myCvInstance.getNewBorgConnection(
                                						sl, SalUserRoleEnum.VIEW_ONLY);
                            }
                            // returns false if physical disk went away at CommandView level
                            needsDeleting = !dd.refresh(connection);
                    	}
                    } catch (Exception ignore) {
                        sl.logIgnoredException(ignore);
                    }

                    // Only a drive never filled from array data is reported here. The drive is
                    // still removed below either way.
                    if (needsDeleting && !dd.myDataFoundOnArray) {
                        sl.log1("StorageDiskDrive: " + dd.getName() + " not showing "
                                + "up at CommandView API although otherwise referenced");
                    }

                    // A drive already marked deleted is removed without being queried again. A
                    // failed or throwing refresh also leaves needsDeleting true.
                    if (needsDeleting) {
                        storageSystem.myStorageDiskDriveCache.remove(dd.getStorageDiskDriveId());
                        // record there has been a transition to not existing
                        if (!dd.isDeleted()) {
                            // The event is skipped for deleted drives because setDeleted has
                            // already logged OBJECT_WENT_AWAY.
                            sl.eventable(dd.getStorageDiskDriveId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
                        }
                    }
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            return true;
        } catch (Exception ex) {
            sl.logIgnoredException(ex);
            return false;
        }

    }

    /**
     * Like refresh(connection), but it makes no managed, unmanaged or deleted changes on failure.
     * It returns true only when the properties were fetched and applied, and logs any exception.
     */
    boolean refreshKnownDiskDrive(BorgConnection connection) {
        myLogger.log4("Refreshing StorageDiskDrive " + getName() + " from array - starting");
        try {
        	BorgTransaction transaction = new BorgTransaction(connection);
        	if (transaction.execTransaction(
        			BorgMessages.getDiskPropertiesRequest(myStorageSystem, getHsvId()))) {
        	    if (refresh(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem, System.currentTimeMillis())) {
        	    	return true;
        	    }
        	} 
        } catch(Exception ex) {
            myLogger.logIgnoredException(ex);
        }
        return false;
    }



    /**
     * Returns true only when the properties were fetched and the static refresh applied them. For
     * response codes 600018 and 600054 the drive is marked deleted or unmanaged and false is
     * returned. Exceptions are printed and also give false.
     */
    boolean refresh(BorgConnection connection) {
        BorgTransaction transaction = new BorgTransaction(connection);
        try {
        	if (transaction.execTransaction(
        			BorgMessages.getDiskPropertiesRequest(myStorageSystem, getHsvId()))) {
        	    setManaged();
        	    return refresh(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem,
        	    		System.currentTimeMillis());
                        	    	
        	} else if (transaction.getResponseCode() == 600018) { // object not found
    			setDeleted();
        	} else if (transaction.getResponseCode() == 600054) { // array offline
        		setUnmanaged();
        	}
        } catch (Exception ignore) {
        	ignore.printStackTrace();
        }
        
        return false;
    }


    /**
     *  Refresh calls are synchronized on the StorageSystem as the StorageDiskDrive needs 
     *  to refer to other disks and the StorageSystem as a whole.
     * @param props from CommandView API table
     * @param storageSystem the borg storage system the disk drive belongs to
     * @param rTime a finish time to avoid old data to over write new data
     * @return true/false refresh succeeded or not
     */
    static boolean refresh(String props, BorgStorageSystem storageSystem, long rTime) {
    	
    	synchronized (storageSystem.ssCacheSync) {
            SalLoggerI sl = storageSystem.getRefreshLogger();
            try {
                // if there is no gatherTime (only for handle requests), use passed parameter
                try {
                    String gatherTimeStr = BorgMessages.getFirstElementValue(props, "gatherTime", true);
                    if (gatherTimeStr.length() > 1) {
                        long gTime = Long.parseLong(gatherTimeStr);
                        rTime = gTime;
                    }

                } catch (Exception ex) {
                	sl.logIgnoredException(ex);  // worth saying something if we can't get this
                }
                    
                String ddBorgName = BorgMessages.getFirstElementValue(props, "objectname");
                sl.log4("current disk name reported for " + storageSystem.getName() + ":" + ddBorgName);
                String objName = "unknown";
                // Drops the first 13 characters of the reported name. A name of 13 characters or
                // fewer becomes "unknown", which gives the name "unknown" and the path "\\".
                if (ddBorgName.length() > 13) {
                    objName = ddBorgName.substring(13);
                }
                String name = getNameFromObjectName(objName);

                String hsvSdid = BorgMessages.getFirstElementValue(props, "objectid");
                BorgStorageDiskDrive bsd =
                        (BorgStorageDiskDrive) storageSystem.myStorageDiskDriveCache.get(new StorageDiskDriveId(hsvSdid));

                long ddCapMb = 0;
                String hsvHexId = BorgMessages.getFirstElementValue(props, "objecthexuid");
                String ddTypeS = BorgMessages.getFirstElementValue(props, "disktype", true);
                StorageDiskDriveType ddType = BorgMessages.calcDDType(ddTypeS);
                String ddOpState = BorgMessages.getFirstElementValue(props, "operationalstate");
                String ddOpStateDetail = BorgMessages.getFirstElementValue(props, "operationalstatedetail", true);
                
                String wwnStr = BorgMessages.getFirstElementValue(props, "nodewwid");
                WWN128 nodeWwn = new WWN128(wwnStr);

                try {
                    String ddFormattedCapacity = BorgMessages.getFirstElementValue(props, "formattedcapacity");
                    // For example, a formattedcapacity of "4194304" gives 4194304 / 2048 = 2048
                    // MB. A missing or unparsable value prints the trace and leaves 0.
                    ddCapMb = Long.parseLong(ddFormattedCapacity) / 2048;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                StoragePoolId spid = BorgStoragePool.getFabricatedUngroupedStoragePoolId(storageSystem);
                String hsvSpid = BorgMessages.getFirstElementValue(props, "diskgroupid");
                // A real pool is used only for a diskgroupid longer than 15 characters that
                // differs from the given constant. Its name is the second backslash-separated
                // token of diskgroupname, or the first if there is only one. For example,
                // "\\Groups\\Group A" gives "Group A". Otherwise the drive falls into the
                // fabricated ungrouped pool.
                if (hsvSpid.length() > 15 && !hsvSpid.equals("0707070707070707070707070707070707070707")) {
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
                // This id carries the new name, type, path source and pool. It becomes the cache
                // key for a new disk and serves as the equality probe for re-keying an existing
                // one.
                StorageDiskDriveId sdid = new StorageDiskDriveId(hsvSdid, BorgStorageDiskDrive.getNameFromObjectName(objName), nodeWwn,
                        storageSystem.getStorageSystemId(),
                        ddType, spid);

                // A new disk's capacity is assigned directly rather than through updateCapacity,
                // so no change event accompanies its OBJECT_FOUND event.
                if (bsd == null) {  // new disk
                
                    bsd = new BorgStorageDiskDrive(sdid, storageSystem);

                    // Locks the current info string, the same object getAdditionalInfo locks,
                    // while the field is replaced.
                    synchronized (bsd.myAdditionalInfo) {
                        bsd.myAdditionalInfo = "<object>" + props + "</object>";
                    }

                    bsd.updateType(sdid.getType());
                    bsd.setState(BorgMessages.calcDdState(ddOpState, ddOpStateDetail));
                    bsd.myCapacityInMb = ddCapMb;
                    bsd.myDataFoundOnArray = true;

                    sl.eventable(sdid, SalEventableEnum.OBJECT_FOUND, " type: "
                            + bsd.getType().toString());
                    storageSystem.myStorageDiskDriveCache.put(sdid,bsd);

                } else {  // existing disk drive, may be ok to update
                	// but only if rTime indicates later information

                	if (rTime < bsd.myRTime){
                		sl.log4("Skipping update of DiskDrive " + bsd.getName() + ", reason: data is older than last update.");
                		return true;
                	}
                	
                	// ok to proceed with update
                	synchronized (bsd.myAdditionalInfo) {
                        bsd.myAdditionalInfo = "<object>" + props + "</object>";
                    }

                    bsd.myDataFoundOnArray = true;
                    StorageObjectStateEnum curState = BorgMessages.calcDdState(ddOpState, ddOpStateDetail);
                    bsd.setState(curState);

                    bsd.updateType(ddType);
                    // On a rename, the cached key equal to the new id is renamed and the event is
                    // logged before the change. updateName then renames the drive and its own id.
                    if (bsd.getName().compareTo(name) != 0) {
                        // re-key name in DiskDrive repository
                        ArrayList keys = new ArrayList(storageSystem.myStorageDiskDriveCache.keySet());
                        Iterator kit = keys.iterator();

                        StorageDiskDriveId iSdid;
                        while (kit.hasNext()) {
                            iSdid = (StorageDiskDriveId) kit.next();
                            if (iSdid.equals(sdid)) {
                                // we are now ok to update internal id
                                if (bsd.getName().compareTo(name) != 0) {

                                    // log that change has happened in id before updating
                                    sl.eventable(iSdid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "name changed to " + name);
                                    iSdid.setName(name);
                                    bsd.updateName(name);
                                }
                                break;
                            }
                        }
                    }

                    // get the current path recorded for this id
                    String currentPath = bsd.getStorageDiskDriveId().getPath();
                    // if path is not same update the cache
                    if (currentPath.compareTo(getPathFromObjectName(objName)) != 0) {

                        // Get a list of the keys from the cache
                        ArrayList keys = new ArrayList(storageSystem.myStorageDiskDriveCache.keySet());
                        Iterator kit = keys.iterator();

                        StorageDiskDriveId iSdid;
                        while (kit.hasNext()) {

                            iSdid = (StorageDiskDriveId) kit.next();
                            if (iSdid.equals(sdid)) {

                                iSdid.setPath(getPathFromObjectName(objName));
                                bsd.updatePath(getPathFromObjectName(objName));
                                sl.eventable(iSdid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "path changed to " + getPathFromObjectName(objName));
                                break;
                            }
                        }
                    }

                    // A drive with no pool yet, or a different one, is moved. updatePool handles
                    // the events.
                    if (bsd.getStoragePoolId() == null || !bsd.getStoragePoolId().equals(spid)) {
                        bsd.updatePool(spid);
                    }


                    // set updated capacity (if it has changed)
                    if (bsd.myCapacityInMb != ddCapMb) {
                        bsd.updateCapacity(ddCapMb);
                    }
                }

                bsd.myHsvHexId = BorgStorageDiskDrive.tidyHexId(hsvHexId);
                // The drive is stamped with the data's gather time rather than the current time,
                // so a later refresh carrying older data is skipped.
                bsd.setUpdated(rTime);
                return true;

            } catch (BorgNoSuchElementException bnse) {
                sl.logException("StorageDiskDrive.refresh()", bnse);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                storageSystem.setDdUpdated();
            }

            return false;
        }
    }

    /* set the physical device as having gone away */
    void setDeleted() {
        synchronized (myStorageSystem.ssCacheSync) {
            myDeletedTime = System.currentTimeMillis();
            // set the rtime so that the lru algorithm will remove this eventually
            // without retry attempts & a device exists check
            myRTime = myDeletedTime;
            myLogger.eventable(getStorageDiskDriveId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
            myStorageSystem.setDdUpdated();
        }
    }

    /* set the physical device as having undeleted status */
    void setUnDeleted() {
        myDeletedTime = 0;
    }

    /**
     * A deletion time of 0 means the drive is not deleted.
     */
    boolean isDeleted() {
        return myDeletedTime != 0;
    }

    long getDeletedTime() {
        return myDeletedTime;
    }

    /**
     * Reports the collection of this drive's object id to the logger. super.finalize still runs if
     * logging throws.
     */
    protected void finalize() throws Throwable {
        try {
            myLogger.garbageCollected(getStorageObjectId());
        } finally {
            super.finalize();
        }
    }

    /**
     * Uppercases the id and removes every hyphen. For example, "ab-cd-12" gives "ABCD12".
     */
    private static String tidyHexId(String hexId) {
        String sUpperHexId = hexId.toUpperCase();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < sUpperHexId.length(); i++) {
            char c = sUpperHexId.charAt(i);
            if (c != '-') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // we can't connect to this system or it doesn't exist
    // and thus we cannot have any information on it
    private void setUnmanaged() {
        // The drive's state is set directly rather than through setState, and the whole storage
        // system is also marked unmanaged.
        myState = StorageObjectStateEnum.UNKNOWN;
        myStorageSystem.setUnmanaged();
    }

    /**
     * Managed status is kept only at the storage-system level, and the drive's own state is left
     * unchanged.
     */
    private void setManaged() {
        myStorageSystem.setManaged();
    }

    /**
     * Always throws. The message is built, and logged, by connectionFailureMessage.
     */
    private void throwSSEConnectionException(String operation, BadConnection ex) throws SalServerException {
        SalServerException e = new SalServerException(connectionFailureMessage(operation, ex),
                2310399385399197740L);
        throw e;
    }

    /**
     * Produces text such as "<api name> communication error for StorageDiskDrive Disk 001
     * performing low level refresh", plus ", details: ..." when an exception is given. The text is
     * also logged at level 1.
     */
    private String connectionFailureMessage(String operation, BadConnection ex) {
        StringBuffer error =
                new StringBuffer(CvInstance.ourExtApiName
                + " communication error for StorageDiskDrive " + getName()
                + " performing " + operation);
        if (ex != null) {
            error.append(", details: " + ex.toString());
        }
        myLogger.log1(error.toString());

        return error.toString();
    }

    /**
     * Set true whenever array data is applied to this drive. refreshAllDiskDrives reads it only to
     * decide whether to log the "not showing up" message.
     */
    private boolean myDataFoundOnArray = false;
    private SalLoggerI myLogger;
    /**
     * Package-visible, so sibling classes and the static methods here can reach the owning
     * system's cache and lock.
     */
    BorgStorageSystem myStorageSystem;
    /**
     * Starts as UNKNOWN. It is replaced from the array's operational state, or set to FAILED or
     * UNKNOWN by the failure paths.
     */
    private StorageObjectStateEnum myState = StorageObjectStateEnum.UNKNOWN;
    private long myLastUpdateRefresh = 0;
    /**
     * Milliseconds of deletion, where 0 means not deleted.
     */
    private long myDeletedTime = 0;
    private String myHsvHexId = "";
    String myFamilyName = "";
    private long myCapacityInMb = 0;
    /**
     * Holds "<object>props</object>" once refreshed. Both readers and writers lock on the current
     * string object.
     */
    private String myAdditionalInfo = "";
    private String myDiskSlotName = "";
    private StorageDiskShelfId myDiskShelfId = null;
    /**
     * Timestamp of the newest data applied. It is compared with rTime in refresh and with the
     * gather time in refreshAllDiskDrives.
     */
    private long myRTime = 0;
}
