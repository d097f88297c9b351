/*
 * Models one storage cabinet, kept in its storage system's cabinet cache and updated from property
 * text returned by transactions over a BorgConnection. Periodic refresh runs in two steps. First,
 * gatherRefreshCabinetInfo enumerates cabinets over an open connection and stores their properties
 * under the "cabInfo" refresh key. Then refreshAllCabinets parses that text and updates the cache
 * through the static refresh, adds placeholder cabinets for disk shelves whose parent hex id
 * matches no cabinet, and re-queries or removes cabinets the pass did not touch. Timestamps in
 * myRTime decide whether incoming data is newer than what a cabinet already holds, and shelf lists
 * are built on demand by scanning the system's shelves.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageCabinet;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.StorageCabinet;
import com.hp.nss.storage.StorageCabinetId;
import com.hp.nss.storage.StorageControllerShelf;
import com.hp.nss.storage.StorageControllerShelfId;
import com.hp.nss.storage.StorageDiskShelf;
import com.hp.nss.storage.StorageDiskShelfId;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectCanDeleteEnum;
import com.hp.nss.storage.StorageObjectStateEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * class represents an HSV storage cabinet
 */

public class BorgStorageCabinet extends BaseStorageCabinet implements StorageCabinet {
	//has the current storage cabinet data been found on the array
	private boolean myDataFoundOnArray = false;

	private SalLoggerI myLogger;
    
    //storage system for this cabinet
    BorgStorageSystem  myStorageSystem;
	
    //cabinet state
	private StorageObjectStateEnum myState = StorageObjectStateEnum.UNKNOWN;
    	
	//last use refresh id which updated this cabinet
	private long myLastUpdateRefresh = 0;  

	//the time this object was noticed as having gone away 
	private long myDeletedTime = 0;

	//hsv hex id of the storage cabinet
	private String myHsvHexId = "";

	String myFamilyName = "";

	//additional info/properties reported by the array 
	private String myAdditionalInfo = "";
	
    //refresh time to catch re-processing
    private long myRTime = 0L;
    

	/**
	 * Sets the construction time as the cabinet's update time, which also flags the owning
	 * system's hardware as updated; storageSystem must be non-null because setUpdated dereferences
	 * it.
	 */
	public BorgStorageCabinet(StorageCabinetId scid, BorgStorageSystem storageSystem) { 
		super(scid); 
		myStorageSystem = storageSystem;
		myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
		setUpdated(System.currentTimeMillis());
	}
		
	/**
	 * Keeps the disk shelves whose parent hex id equals this cabinet's tidied hex id, so a cabinet
	 * whose hex id is still empty matches only shelves that report an empty parent id.
	 */
	public List listStorageDiskShelves() {
		//iterate over disk shelves and find ones with me as parent!
		ArrayList<StorageDiskShelfId> ret = new ArrayList<StorageDiskShelfId>();
		List dss = myStorageSystem.listStorageDiskShelves();
		Iterator dsit = dss.iterator();
		
		while(dsit.hasNext()) {
			try {
				// A shelf that vanished between listing and lookup throws
				// SystemElementNotFoundException; it is skipped and the scan goes on.
				BorgStorageDiskShelf ds = (BorgStorageDiskShelf) myStorageSystem.getStorageDiskShelf((StorageDiskShelfId) dsit.next());
				if(ds.getParentHsvHexId().equals(myHsvHexId)) {
					ret.add(ds.getStorageDiskShelfId());
				}
			} catch (SystemElementNotFoundException ex) {
				//it got deleted just while we were doing the list :-(
			}
		}
		return ret;	
	}
	
	/**
	 * Controller shelves are matched by parent rack name against this cabinet's name, not by hex
	 * id as disk shelves are.
	 */
	public List listStorageControllerShelves() {
		//iterate over controller shelves and find ones with me as parent!
		ArrayList<StorageControllerShelfId> ret = new ArrayList<StorageControllerShelfId>();
		List css = myStorageSystem.listStorageControllerShelves();
		Iterator csit = css.iterator();
		
		while(csit.hasNext()) {
			try {
				BorgStorageControllerShelf cs = (BorgStorageControllerShelf) myStorageSystem.getStorageControllerShelf((StorageControllerShelfId) csit.next());
				if(cs.getParentRackName().equals(getName())) {
					ret.add(cs.getStorageControllerShelfId());
				} else {
					//if we only have one cabinet then assume the controller shelf is in that cabinet
					if(myStorageSystem.myStorageCabinetCache.keySet().size() < 2) {
						myLogger.log3("Assuming controller shelf is in the only reported cabinet.");
						ret.add(cs.getStorageControllerShelfId());
					}
				}
			} catch (SystemElementNotFoundException ex) {
				//it got deleted just while we were doing the list :-(
			}
		}
		return ret;	
	}
	
	public StorageDiskShelf getStorageDiskShelf(StorageDiskShelfId shid) throws SystemElementNotFoundException {
		return myStorageSystem.getStorageDiskShelf(shid);	
	}
	
	public StorageControllerShelf getStorageControllerShelf(StorageControllerShelfId shid) throws SystemElementNotFoundException {
		return myStorageSystem.getStorageControllerShelf(shid);	
	}
	
	/**
	 * The identifier's string form is the object id sent in getCabinetRequest, so direct queries
	 * target the id the cabinet was built with.
	 */
	public String getHsvId() {
		return getIdentifier().toString();
	}
	
	public String getHsvHexId() {
		return myHsvHexId;
	}
	
	public BorgStorageSystem getStorageSystem() {
		return myStorageSystem;
	}
	
	public StorageObjectStateEnum getState() {
		return myState;
	}
	
	void setState(StorageObjectStateEnum state) {
		if(myState != null) myState = state;
	}

	/**
	 * rTime becomes the freshness stamp that the static refresh and refreshAllCabinets compare
	 * against gather times; the system's hardware is flagged as updated on every call.
	 */
	public void setUpdated(long rTime) {
		myRTime = rTime;
		myStorageSystem.setHwUpdated(); 
	}
	
	public long getUpdatedRefreshNum() {
		return myLastUpdateRefresh;
	}
	
	//CONVERT name seen by Borg to a name in the cabinet hierarchy (no leading \)
	public static String getNameFromObjectName(String objName) {
		// For "\Rack\Cab1" the last backslash is at index 5 and the result is "Cab1"; a name with
		// no backslash, or with only a leading one at index 0 such as "\Cab1", comes back
		// unchanged, and null stays null.
		String name = objName; //assume name is simple if no \ in it!!!
		if(name != null) {
			int sepIndex = name.lastIndexOf("\\");
			if(sepIndex > 0) name = name.substring(sepIndex+1);
		}
		if(name == "\\") {
			System.out.print(name);
		}
		return name;
	}

	//CONVERT name seen by Borg to a path in the cabinet hierarchy (\ for top level path)
	public static String getPathFromObjectName(String objName) {
		String path = objName; //assume name is simple if no \ in it!!!
		String fileName = objName;
		if(path != null) {
			fileName = getNameFromObjectName(path);			
			// Traces: "\Rack\Cab1" finds "Cab1" at 6 and gives "\Rack"; "Rack\Cab1" finds it at 5
			// and gives "\" plus "Rack"; "Cab1" and "\Cab1" both give "\" because the name starts
			// at index 0.
			int i = path.lastIndexOf(fileName);
			if(i == 0) {
				path = "\\";  //top level object
			} else if (i > 0) {
				if(path.startsWith("\\")) {
					path = path.substring(0, i-1);
				} else {
					path = "\\"+path.substring(0, i-1);
				}
			}
		}
		return path;
	}
	
	/**
	 * With nothing stored yet, a placeholder object element naming the external API is returned.
	 * Otherwise the text is cut at its last "</object>" and closed again with the empty buffer in
	 * between, so text ending in that tag comes back unchanged and anything after the tag is
	 * dropped.
	 */
	public String getAdditionalInfo() {
		String info = myAdditionalInfo;
		synchronized(info) {
			if(info.length() < 1) return "<object>No "+CvInstance.ourExtApiName+" info yet </object>";
			StringBuffer also = new StringBuffer();
			int i = info.lastIndexOf("</object>");
			String ret;
			if(i > 0) {
				ret = info.substring(0,i)+also.toString()+"</object>";
			} else {
				ret = info+also.toString();
			}
			return ret;
		}	
	}
	
	/**
	 * Only SET_NAME and LOW_LEVEL_REFRESH are listed; actionsAvailable and assocActionsAvailable
	 * both build their answers from this list.
	 */
	public List relevantActions()  {
		ArrayList actions = new ArrayList();
		
		//add the one's we support
		actions.add(StorageObjectActionEnum.SET_NAME);
		actions.add(StorageObjectActionEnum.LOW_LEVEL_REFRESH);

		return actions;
	}

	public List actionsAvailable()  {
		ArrayList avail = new ArrayList();
		Iterator actionIt = relevantActions().iterator();
		while(actionIt.hasNext()) {
			StorageObjectActionEnum action = (StorageObjectActionEnum) actionIt.next();
			 // Dispatches on the action's numeric value: 1 yields SET_NAME_AVAILABLE and 3 yields
			 // LOW_LEVEL_REFRESH_AVAILABLE, and any other value adds nothing.
			 switch (action.getValue()) {				    
				case 1: //set name
					avail.add(StorageObjectActionAvailabilityEnum.SET_NAME_AVAILABLE);
					break;
				case 3: //low level refresh
					avail.add(StorageObjectActionAvailabilityEnum.LOW_LEVEL_REFRESH_AVAILABLE);
					break;
			}			
		}
		return avail;
	}

	//add all the actions as available
	public List assocActionsAvailable() {	
		List l = new ArrayList();	
		// Unlike actionsAvailable, this marks every relevant action as available through the
		// enum's shared helper, without per-action checks.
		addAllActionsAsAvailable(l, relevantActions());
		return l;
	}

	private void addAllActionsAsAvailable(List l, List actions) {
		StorageObjectActionAvailabilityEnum.addAllActionsAsAvailable(l, actions);
	}

	public boolean canSetName() {
		return true;
	}
	
	//called when we notice the path has changed
	void updatePath(String path) {
		// The id object is changed in place rather than replaced, and OBJECT_PROPERTY_CHANGED is
		// logged on every call, even when the path is the same.
		StorageCabinetId shid = getStorageCabinetId();
		shid.setPath(path);
		myLogger.eventable(shid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "path changed to "+path);
	}
	
	//called when we notice the name has changed maintaining all the data structures
	void updateName(String name) {
		try {
			// A null name makes equals throw here; the catch below only logs it, so nothing
			// changes.
			if(!name.equals(getName())) {
				//first update superclass    
				if(getName().length() > 0) {          
					super.setName(name);
					myLogger.eventable(getStorageCabinetId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "name changed to "+name);
				} else { //dont fire event - initial discovery
					super.setName(name);
				}
	
				//update the name held by the matching cabinet cache key
				ArrayList keys = new ArrayList(myStorageSystem.myStorageCabinetCache.keySet());
				Iterator kit = keys.iterator();
	
				//hack: ids are updated in place
				getStorageCabinetId().setName(name);
				StorageCabinetId myId = getStorageCabinetId();
	
				while(kit.hasNext()) {
					StorageCabinetId iShid = (StorageCabinetId) kit.next();
					if(iShid.equals(myId)) {
						iShid.setName(name);
						break;
					}
				}
				// end hack
				setUpdated(System.currentTimeMillis());
			}
		} catch (Exception ex) {
			myLogger.logIgnoredException(ex);
		}
	}
	
	public boolean canGetComments() {
		return false; //cabinets don't support comments
	}

	public String getComments() {
		return "";//cabinets don't support comments
	}

	public boolean canSetComments() {
		return false; //cabinets don't support comments
	}

	public StorageObjectCanDeleteEnum canDelete() {
		return StorageObjectCanDeleteEnum.CANNOT_DELETE;
	}

	public void setComments(String comment) throws SalServerException {
		//cabinets don't support comments
	}

	/**
	 * Opens a view-only connection for an on-demand refresh. A false connect() or a BadConnection
	 * becomes a SalServerException, and the finally block disconnects in every case, including
	 * after throwSSEConnectionException throws.
	 */
	public void refreshFromArray() throws SalServerException {
		BorgConnection connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
		try {
			if(connection.connect()==false) throwSSEConnectionException("low level refresh", null);
			refreshFromArray(connection);
		} catch (BadConnection ex) {
			throwSSEConnectionException("low level refresh", ex);
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * On success the first object element is parsed and applied through the static refresh; 600018
	 * marks this cabinet deleted; 600054 marks the system unmanaged. Any other code, or success
	 * with no object element, is logged and thrown as SalServerException once the try block ends.
	 */
	void refreshFromArray(BorgConnection connection) throws SalServerException {
		myLogger.log4("Refreshing StorageCabinet "+getName()+" from array - starting");
		BorgTransaction transaction;
		String error = null;
		try {
			transaction= new BorgTransaction(connection);			
			if(transaction.execTransaction(BorgMessages.getCabinetRequest(myStorageSystem, getHsvId()))) {
				setManaged();
				try {
					refresh(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem, System.currentTimeMillis());
				} catch (BorgNoSuchElementException ex) {
					error = "low level refresh failed for "+getName()+" with unexpected error - no data returned by "+CvInstance.ourExtApiName;
				}
			} else if(transaction.getResponseCode()==600018) { //object not found
				setDeleted();
			} else if(transaction.getResponseCode()==600054) { //SES system not managed 
				setUnmanaged();
			} else {
				error = "low level refresh failed for "+getName()+" with unexpected "+CvInstance.ourExtApiName+
						" error code="+transaction.getResponseCode()+", description="+transaction.getResponseDecription();
			}
		} catch (BadConnection ex) {
			throwSSEConnectionException("low level refresh", ex);
		}

		if(error != null) {
			myLogger.log1(error);
			throw new SalServerException(error, 3463285705633955860L);
		}

		myLogger.log4("Refreshing StorageCabinet "+getName()+" from array - finished");
	}
	
	/*
	 * Gather the cabinet information for a specific array using an already open connection
	 * used by refresh code
	 */
	static boolean gatherRefreshCabinetInfo(BorgStorageSystem storageSystem, BorgConnection connection) {
		SalLoggerI sl = storageSystem.getRefreshLogger();
	
		// One transaction object serves the enumeration and every per-cabinet query, and it is
		// cleared before each request.
		BorgTransaction transaction = new BorgTransaction(connection);
		try {
			StringBuffer data = new StringBuffer();
			//enumerate the cabinets
			transaction.clear();
			sl.log4("getting objectList of cabinets for "+storageSystem.getName());
			transaction.registerRefreshingSystem(storageSystem);
			if(transaction.execRefreshTransaction(BorgMessages.getEnumerateCabinetRequest(storageSystem.getHsvId()))) {
				// This timestamp, taken before any per-cabinet query, becomes the pass time in
				// refreshAllCabinets; each object also gets its own gatherTime below, which the
				// static refresh prefers.
				data.append("<cabInfoGatherTime>"+System.currentTimeMillis()+"</cabInfoGatherTime>");
				storageSystem.setManaged();
				Iterator objListIt = BorgMessages.listElementValues(transaction,"object").iterator();
				while(objListIt.hasNext()) {
					try {
						String objData = (String) objListIt.next();
						String hsvSdid = BorgMessages.getFirstElementValue(objData, "objectid");
						
						// shid starts with an empty name and is rebuilt with the parsed name only
						// if a FAILED placeholder has to be created.
						StorageCabinetId shid = new StorageCabinetId(hsvSdid,"",storageSystem.getStorageSystemId());	
						BorgStorageCabinet bsh = (BorgStorageCabinet) storageSystem.myStorageCabinetCache.get(new StorageCabinetId(hsvSdid));
						transaction.clear();
						sl.log4("getting object properties of Cabinet for "+storageSystem.getName()+":"+BorgMessages.getFirstElementValue(objData, "objectname",true));
						if(transaction.execTransaction(BorgMessages.getCabinetRequest(storageSystem, hsvSdid))){
							data.append("<object>");
							data.append(BorgMessages.getFirstElementValue(transaction, "object"));
							data.append("<gatherTime>"+System.currentTimeMillis()+"</gatherTime>");
							data.append("</object>");
						} else if(transaction.getResponseCode()==600054) { //SES system not managed
							 storageSystem.setUnmanaged();
							 break;
						} else if (bsh == null) {
							try {
								String objName = BorgMessages.getFirstElementValue(objData, "objectname");
								shid = new StorageCabinetId(hsvSdid, getNameFromObjectName(objName), storageSystem.getStorageSystemId());
								bsh = new BorgStorageCabinet(shid, storageSystem);
								bsh.setState(StorageObjectStateEnum.FAILED);
								bsh.myDataFoundOnArray = true;
								bsh.setUpdated(System.currentTimeMillis());
								sl.eventable(shid, SalEventableEnum.OBJECT_FOUND, "");
								storageSystem.myStorageCabinetCache.put(shid, bsh);
							} catch (Exception ignore) {
								sl.logIgnoredException(ignore);
							}
						} else {
							// An existing cabinet is marked deleted on 600018. For other failures
							// it becomes FAILED with a fresh timestamp, which is later than the
							// gather time, so refreshAllCabinets won't count it as stale in this
							// pass.
							if(transaction.getResponseCode()==600018) {
								bsh.setDeleted();
							} else {
								bsh.setState(StorageObjectStateEnum.FAILED);
								bsh.setUpdated(System.currentTimeMillis());
							}
						}
					} catch (BadConnection bc) {
						// A connection failure ends the loop early, but the data gathered so far
						// is still stored and the method still returns true.
						bc.printStackTrace();
						break;
					} catch (Exception ignore) {
						ignore.printStackTrace();
					}
				}
				// Partial data is also stored when the loop stopped because the system became
				// unmanaged.
				storageSystem.putRefreshInfo("cabInfo",data.toString());
				return true;
			} else if(transaction.getResponseCode()==600054) {
				 storageSystem.setUnmanaged();
			} else {
				sl.log1("gatherRefreshCabinetInfo(), brief list, failed with "+CvInstance.ourExtApiName+" error: Code="+transaction.getResponseCode()+", Description="+transaction.getResponseDecription());
			}
		} catch (BadConnection bc) {
			sl.logException("Communication failure during gatherRefreshCabinetInfo()", bc);
		} finally {
			sl.log4("gatherRefreshCabinetInfo() done for "+storageSystem.getName());
		}
		// Reached when the enumeration fails with any code, including 600054, or when the
		// connection breaks outside the per-object loop.
		sl.log1("Failed to gatherRefreshCabinetInfo()");
		return false;
	}
		
	/*
	 * Refresh all cabinets of a specific array from the gathered cabinet information
	 * used by refresh code
	 */
	static boolean refreshAllCabinets(BorgStorageSystem storageSystem) {
		SalLoggerI sl = storageSystem.getRefreshLogger();
		String dshInfo = storageSystem.getRefreshInfo("cabInfo");
		
		// Defaults to now and is replaced by the recorded gather time. Cabinets whose myRTime is
		// earlier than this value were not updated by this pass.
		long rTime = System.currentTimeMillis();
		if(dshInfo != null && dshInfo.length() > 0) {
			try {
				String cabInfoGatherTime = BorgMessages.getFirstElementValue(dshInfo, "cabInfoGatherTime");
				rTime = Long.parseLong(cabInfoGatherTime);
			} catch (Exception ex) {
				sl.logException("refreshAllCabinets", ex);
				//ignore - time not reported by the instance so we must use time now!!
			}

			List objects = BorgMessages.listElementValues(dshInfo,"object");
			Iterator objit= objects.iterator();
			while(objit.hasNext()) {
				String objInfo = (String)  objit.next();
				// Each gathered object goes through the static refresh, which applies its own
				// gatherTime and skips data older than the cabinet's last update.
				refresh(objInfo, storageSystem, rTime);
			}
		}
		

		//noticed all disk shelves that have no reported cabinet!!!
		List dss = storageSystem.listStorageDiskShelves();
		Iterator dsit = dss.iterator();
		while(dsit.hasNext()) {
			try {
				BorgStorageDiskShelf ds = (BorgStorageDiskShelf) storageSystem.getStorageDiskShelf((StorageDiskShelfId) dsit.next());
				String dsHexId = ds.getParentHsvHexId();
				boolean cabExists = false;
				Iterator cabIdIt = storageSystem.myStorageCabinetCache.keySet().iterator();
				while(cabIdIt.hasNext()) {
					BorgStorageCabinet cab = (BorgStorageCabinet) storageSystem.myStorageCabinetCache.get(cabIdIt.next());
					if(cab != null && dsHexId.equals(cab.getHsvHexId())) { 
						cabExists = true;
						break;
					}
				}
				
				if(!cabExists) { //then create one!
					StorageCabinetId cabid = new StorageCabinetId(dsHexId, "Hardware", storageSystem.getStorageSystemId());
					BorgStorageCabinet bsc = new BorgStorageCabinet(cabid,storageSystem);
					synchronized(bsc.myAdditionalInfo) {					
						bsc.myAdditionalInfo = "<object>Not reported by "+CvInstance.ourExtApiName+"</object>";
					}
					bsc.setState(StorageObjectStateEnum.NORMAL);
					// Leaving this false keeps synthetic cabinets out of the stale-removal loop
					// below, so that loop never removes them.
					bsc.myDataFoundOnArray = false;
					bsc.myHsvHexId = tidyHexId(dsHexId);
					bsc.setUpdated(System.currentTimeMillis());
					storageSystem.myStorageCabinetCache.put(cabid, bsc);
				}
			} catch (Exception ignore) {
				sl.logIgnoredException(ignore);
			}
		}
				
		// The keys are copied so entries can be removed from the cache while looping.
		List dlit = new ArrayList(storageSystem.myStorageCabinetCache.keySet());
		Iterator dit = dlit.iterator();
		BorgConnection connection = null;
		while(dit.hasNext()) {
			StorageCabinetId sdid = (StorageCabinetId) dit.next();
			BorgStorageCabinet dsh = (BorgStorageCabinet) storageSystem.myStorageCabinetCache.get(sdid);
			// Only cabinets seen on the array whose timestamp is earlier than this pass are
			// checked. Each one not already deleted gets a direct query over a connection opened
			// on first need, shared by all such cabinets and closed after the loop.
			if(dsh != null && dsh.myDataFoundOnArray && dsh.myRTime < rTime) { //then it wasnt refreshed!!
				boolean needsDeleting = true;
				try {
					if(!dsh.isDeleted()) {
						if(connection == null) connection = storageSystem.myCvInstance.getNewBorgConnection(sl, SalUserRoleEnum.VIEW_ONLY);
						needsDeleting = !dsh.refresh(connection);
					} 
				} catch (Exception ignore) {
					//ignore and allow it to be deleted
					sl.logIgnoredException(ignore);
				}
				// Removal follows a failed or throwing query. OBJECT_WENT_AWAY fires here only if
				// setDeleted has not already fired it, so a not-found answer gives a single event.
				if(needsDeleting) {
					storageSystem.myStorageCabinetCache.remove(dsh.getStorageCabinetId());
					if(!dsh.isDeleted()) sl.eventable(dsh.getStorageCabinetId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
				}
			} 
		}
		if(connection != null) connection.disconnect();
		return true;
	}
	
	/*
	 * Refresh this cabinet
	 * used by refresh code
	 */
	boolean refresh(BorgConnection connection) {
	    
	    // Returns true only when both the query and the parse succeed; not found marks the cabinet
	    // deleted, unmanaged flags the system, and any exception is printed and gives false.
	    BorgTransaction transaction = new BorgTransaction(connection);
		try {
						
			if(transaction.execTransaction(BorgMessages.getCabinetRequest(myStorageSystem, getHsvId()))) {
				setManaged();
				return refresh(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem, System.currentTimeMillis());
			} else if(transaction.getResponseCode()==600018) { //object not found
				setDeleted();
			} else if(transaction.getResponseCode()==600054) { //SES system not managed 
				 setUnmanaged();
			} 

		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return false;
	}
	
	/*
	 * refresh the info for a Cabinet from the properties reported by the storage system
	 */
	static boolean refresh(String props, BorgStorageSystem storageSystem, long rTime) {
		// All cache changes run under the system's ssCacheSync lock; the age check below relies on
		// these calls not overlapping.
		synchronized(storageSystem.ssCacheSync) {
			SalLoggerI sl = storageSystem.getRefreshLogger(); //log in to refresh systems place
			try {			
				try {
					// A gatherTime longer than one character overrides the rTime passed in; if it
					// is missing or unparsable, the ignored exception leaves rTime as given.
					String gatherTimeStr = BorgMessages.getFirstElementValue(props, "gatherTime", true);
					if(gatherTimeStr.length() > 1) {
						long gTime = Long.parseLong(gatherTimeStr);
						rTime = gTime;
					}
				} catch (Exception ex) {
					sl.logIgnoredException(ex);
					//ignore - time not reported by the instance so we must use time now!!
				}
				
				String dshBorgName =  BorgMessages.getFirstElementValue(props, "objectname");
				sl.log4("current cabinet name reported for "+storageSystem.getName()+":"+dshBorgName);
				String objName = "unknown";
				// The first ten characters of objectname are dropped, and a name of ten characters
				// or fewer becomes "unknown"; for example, a 14-character name keeps its last four
				// characters before the last-segment cut.
				if(dshBorgName.length() > 10) objName = dshBorgName.substring(10);
				String hsvSdid =  BorgMessages.getFirstElementValue(props, "objectid");	
							
				BorgStorageCabinet bsh = (BorgStorageCabinet) storageSystem.myStorageCabinetCache.get(new StorageCabinetId(hsvSdid));
				String hsvHexId = BorgMessages.getFirstElementValue(props, "objecthexuid");
				String ddOpState = BorgMessages.getFirstElementValue(props, "operationalstate");        
				String ddOpStateDetail = BorgMessages.getFirstElementValue(props, "operationalstatedetail",true);        
				StorageCabinetId shid = new StorageCabinetId(hsvSdid, getNameFromObjectName(objName), storageSystem.getStorageSystemId());	
				if(bsh == null) { //then create one!
					bsh = new BorgStorageCabinet(shid,storageSystem);
					synchronized(bsh.myAdditionalInfo) {					
						bsh.myAdditionalInfo = "<object>"+props+"</object>";
					}
					bsh.setState(BorgMessages.calcDdState(ddOpState, ddOpStateDetail));
					bsh.myDataFoundOnArray = true;
					sl.eventable(shid, SalEventableEnum.OBJECT_FOUND, "");
					storageSystem.myStorageCabinetCache.put(shid, bsh);
				} else {
					// Data gathered before this cabinet's last update is dropped but still
					// reported as success; equal timestamps go ahead.
					if(rTime < bsh.myRTime) {
						// this is older information so ignore it!!! assumes this routine is called in a synchronized manner
						sl.log4("Skipping update of Cabinet "+bsh.getName()+", reason: data is older than last update.");
						return true;
					}				
					
					synchronized(bsh.myAdditionalInfo) {					
						bsh.myAdditionalInfo = "<object>"+props+"</object>";
					}
					bsh.myDataFoundOnArray = true;                
					StorageObjectStateEnum curState =  BorgMessages.calcDdState(ddOpState, ddOpStateDetail);
					bsh.setState(curState);
				}
				// Runs for both new and existing cabinets, and the timestamp set next is the one
				// that later passes compare against.
				bsh.myHsvHexId = tidyHexId(hsvHexId);
				bsh.setUpdated(rTime);
				return true;        
			} catch (BorgNoSuchElementException bnse) {
				sl.logException("StorageCabinet.refresh()", bnse);
				return false;
			} catch (Throwable t) {
				t.printStackTrace();
				return false;
			} finally {
				storageSystem.setHwUpdated();
			}
		}
	}
		
	/**
	 * Stamps myRTime with the deletion time as well. A later pass with a newer gather time then
	 * finds the cabinet stale and, since it is already deleted, removes it without a second event.
	 */
	void setDeleted() {
		synchronized(myStorageSystem.ssCacheSync) {
			myDeletedTime = System.currentTimeMillis();
			myRTime = myDeletedTime; 		
			myLogger.eventable(getStorageCabinetId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
			myStorageSystem.setHwUpdated();
		}
	}
	
	void setUnDeleted() {
		myDeletedTime = 0;
	}

	boolean isDeleted() {
		// Zero means not deleted, which is also the value setUnDeleted restores.
		return myDeletedTime != 0;
	}
	
	long getDeletedTime() {
		return myDeletedTime;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// Reports collection of this object to the logger before the superclass finalizer
			// runs.
			myLogger.garbageCollected(getStorageObjectId());
		} finally {
			super.finalize();
		}
	}		

	//tidy the hex id returned by the borg: upper case without dashes
    private static String tidyHexId(String hexId) {
		// Upper-cases the id and strips dashes, so "ab-12-cd" becomes "AB12CD"; a null hexId
		// throws here.
		String sUpperHexId = hexId.toUpperCase();
		StringBuffer sb = new StringBuffer();
		
		for(int i=0; i<sUpperHexId.length(); i++) {
			char c = sUpperHexId.charAt(i);
			if(c != '-') {
			    sb.append(c);
			}
		}
		return sb.toString();
    }
    
	private void setUnmanaged() {
		// Sets the field directly rather than through setState, then marks the whole system
		// unmanaged.
		this.myState = StorageObjectStateEnum.UNKNOWN;
		myStorageSystem.setUnmanaged();
	}

	private void setManaged() {
		myStorageSystem.setManaged();
	}	

	/**
	 * This method always throws; the message is built and logged at level 1 by
	 * connectionFailureMessage.
	 */
	private void throwSSEConnectionException(String operation, BadConnection ex) throws SalServerException {
        SalServerException e =
            new SalServerException(connectionFailureMessage(operation,ex), 2310399385399197740L);
		throw e;
	}

	private String connectionFailureMessage(String operation, BadConnection ex) {
		StringBuffer error = new StringBuffer(CvInstance.ourExtApiName+" communication error for StorageCabinet "+getName() + " performing "+operation);
		// ex is null when connect() returned false without an exception, and then no details are
		// appended.
		if(ex != null) error.append(", details: "+ex.toString());
        myLogger.log1(error.toString());		
		return error.toString();
	}

}
