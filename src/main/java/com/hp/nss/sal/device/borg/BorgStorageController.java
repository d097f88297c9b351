/*
 * Represents one controller of a storage system reached over a connection: its state, name, hex id
 * and the raw property text last read for it, kept in step with the storage system's controller
 * cache. A periodic refresh runs in two steps. First, gatherRefreshControllerInfo lists the
 * controllers, queries each one and stores the combined property text under the key
 * controllerInfo. Later, refreshAllControllers reads that text back, applies each controller's
 * properties through the static refresh, and then re-queries or drops the cached controllers the
 * pass did not touch. A single controller can also be refreshed on demand through
 * refreshFromArray. Updates in refresh and setDeleted run under the storage system's ssCacheSync
 * lock, and each one marks the system's hardware as updated.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageController;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.AccessPoint;
import com.hp.nss.storage.StorageControllerId;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectCanDeleteEnum;
import com.hp.nss.storage.StorageObjectStateEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Timestamps decide which data wins: myRTime holds the time of the data last applied, the static
 * refresh skips data older than it, and refreshAllControllers treats a controller whose myRTime
 * stays below the pass time as not seen in that pass.
 */
public class BorgStorageController extends BaseStorageController implements
		com.hp.nss.storage.StorageController {

	public BorgStorageController(StorageControllerId scid,
			BorgStorageSystem storageSystem) {
		super(scid);
		// The storage system must be assigned before setUpdated runs below, because setUpdated
		// calls into it.
		myStorageSystem = storageSystem;
		myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);

        setUpdated(System.currentTimeMillis());
	}

	// accessor methods and implementations for StorageController interface
	public String getHsvId() {
		// The identifier's string form is also the key passed to the storage system when looking
		// up the access point.
		return getIdentifier().toString();
	}

	/**
	 * Returns the hex id of the controller as reported by the array,
	 * upper case and without dashes.
	 */
	public String getHsvHexId() {
		return myHsvHexId;
	}

	/**
	 * This method returns the storagesystem associated with the
	 * storageController.
	 */
	public BorgStorageSystem getStorageSystem() {
		return myStorageSystem;
	}

	public StorageObjectStateEnum getState() {
		return myState;
	}

	/**
	 * Only replaces the state while the current one is non-null; the field starts as UNKNOWN, so
	 * normal calls go through.
	 */
	void setState(StorageObjectStateEnum state) {
		if ( myState == null )
			return;
		myState = state;
	}

	/**
	 * Besides recording the data time, this marks the whole storage system's hardware as updated
	 * so observers of the system see the change.
	 */
	public void setUpdated(long rTime) {
        myRTime = rTime;
        myStorageSystem.setHwUpdated();
	}

	public long getUpdatedRefreshNum() {
		return myLastUpdateRefresh;
	}

	/**
	 * Keeps the part after the last backslash, e.g. "\Hardware\ctrl A" gives "ctrl A". A backslash
	 * at index 0 only, as in "\X", is not cut, and null comes back as null.
	 */
	public static String getNameFromObjectName(String objName) {
		String name = objName;
		if ( name != null ) {
			int stfn = name.lastIndexOf("\\");
			if ( stfn > 0 ) {
				name = name.substring(stfn+1);
			}
		}
		if ( name == "\\" ) System.out.print(name);
		return name;
	}


	/**
	 * Returns the part before the name, always starting with a backslash. For "\Hardware\ctrl A",
	 * fn is "ctrl A", i is 10 and the result is "\Hardware". "Hardware\ctrl" gives "\Hardware" via
	 * the prefix branch. A name with no backslash, found at index 0, gives "\". Null is returned
	 * unchanged.
	 */
	public static String getPathFromObjectName(String objName) {
		String path = objName;
		String fn = objName;
		if ( path != null ) {
			fn = getNameFromObjectName(path);
			int i = path.lastIndexOf(fn);

			if ( i == 0 ) {
				path = "\\";
			} else if ( i > 0 ) {
				if ( path.startsWith("\\") ) {
					path = path.substring(0, i-1);
				} else {
					path = "\\"+path.substring(0, i-1);
				}
			}
		}
		return path;
	}

	public String getAdditionalInfo() {
		String info = myAdditionalInfo;
		synchronized (info) {
			// The stored text stays empty until the static refresh stores a controller's
			// properties, so a placeholder object is returned before the first refresh.
			if ( info.length() < 1 ) {
				return "<object>No "+CvInstance.ourExtApiName+" info yet "+"</object>";
			} else {
				StringBuffer also = new StringBuffer();
				
				String ret;
				// The stored text is split at its last closing object tag and rebuilt around it;
				// text without that tag past index 0 is returned as is.
				int i = info.lastIndexOf("</object>");
				if ( i > 0 ) {
					ret = info.substring(0, i) + also.toString() + "</object>";
				} else {
					ret = info + also.toString();
				}
				return ret;	
			}
		}
	}

	/**
	 * Only these two actions are offered; actionsAvailable and assocActionsAvailable both derive
	 * their lists from this one.
	 */
	public java.util.List relevantActions() {
		ArrayList actions = new ArrayList();
		actions.add(StorageObjectActionEnum.SET_NAME);
		// TODO check if we have to support the change path operation
		actions.add(StorageObjectActionEnum.LOW_LEVEL_REFRESH);
		return actions;
	}

	public java.util.List actionsAvailable() {
		ArrayList avail = new ArrayList();
		Iterator actionIt = relevantActions().iterator();
		while(actionIt.hasNext()) {
			StorageObjectActionEnum action = (StorageObjectActionEnum)actionIt.next();
			// Maps each relevant action by its numeric value to the matching availability value;
			// an action with any other value adds nothing.
			switch(action.getValue()) {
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

	public List assocActionsAvailable() {
		List l = new ArrayList();
		addAllActionsAsAvailable(l, relevantActions());
		return l;
	}
	
    private void addAllActionsAsAvailable (List l, List actions) {
    	StorageObjectActionAvailabilityEnum.addAllActionsAsAvailable(l,actions);
    }

	public AccessPoint getAccessPoint() {
		return myStorageSystem.getAccessPoint(getHsvId());
	}


	public boolean canSetName() {
		return true;
	}

	/**
	 * Changes the path on the id object itself and reports it as a property change.
	 */
	void updatePath(String path) {
		StorageControllerId shid = getStorageControllerId();
		shid.setPath(path);
			myLogger.eventable(shid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "path changed to " + path);
	}
	
	/**
	 * Does nothing when the name is unchanged. An exception anywhere in the update is printed and
	 * swallowed.
	 */
	void updateName(String name) {
		try {
			if ( ! name.equals(getName()) ) {
				// A name change is only reported when there was a previous name, so the first
				// assignment to an unnamed controller stays silent.
				if ( getName().length() > 0 ) {
					super.setName(name);
					myLogger.eventable(getStorageControllerId(),SalEventableEnum.OBJECT_PROPERTY_CHANGED,"name changed to "+name );
				} else {
					super.setName(name);
				}
				// The keys are copied first so the search below does not walk the live key set.
				// The matching key object stored in the cache is renamed as well.
				ArrayList keys = new ArrayList(myStorageSystem.myStorageControllerCache.keySet());
				Iterator kit = keys.iterator();
				getStorageControllerId().setName(name);

				StorageControllerId myId = getStorageControllerId();

				while(kit.hasNext()) {
					StorageControllerId iShid = (StorageControllerId) kit.next();
					if ( iShid.equals(myId)) {
						iShid.setName(name);
						 break;
					}
				}
				// -1 puts the data time below any real refresh time, so the next refresh is never
				// skipped as older; the static refresh overwrites it right after calling this.
				setUpdated(-1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean canGetComments() {
		return false;
	}

	public String getComments() {
		return "";
	}

	public boolean canSetComments() {
		return false;
	}
	
    public StorageObjectCanDeleteEnum canDelete() {
    	return StorageObjectCanDeleteEnum.CANNOT_DELETE;
    }


	/**
	 * Intentionally empty: canSetComments returns false.
	 */
	public void setComments(String comment) throws SalServerException {
	}

	/**
	 * Opens its own view-only connection, which the finally block always closes, whether
	 * connecting fails, the refresh throws or it succeeds.
	 */
	public void refreshFromArray() throws com.hp.nss.sal.exception.SalServerException {
		BorgConnection connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger,SalUserRoleEnum.VIEW_ONLY);
		try {
			if ( ! connection.connect() ) {
				throwSSEConnectionException("low level refresh",null);
			}
			refreshFromArray(connection);
		} catch (BadConnection ex) {
			throwSSEConnectionException("low level refresh",ex);
		} finally {
			connection.disconnect();
		}
	}
	/**
	 * Uses the caller's connection and leaves it open. Success applies the returned properties.
	 * Two specific response codes mark this controller deleted or the system unmanaged. Any other
	 * failure, or a reply without an object element, is logged and thrown as a SalServerException.
	 */
	void refreshFromArray(BorgConnection connection) throws com.hp.nss.sal.exception.SalServerException {
    	myLogger.log4("Refreshing StorageController "+getName()+" from array - starting");
    	String error = null;
		try {
			BorgTransaction transaction = new BorgTransaction(connection);
			// TODO calculate a performance parameter for this property
			if (transaction.execTransaction(BorgMessages.getControllerRequest(myStorageSystem, getHsvId())) ) {
				setManaged();
			    try {
			    	refresh(BorgMessages.getFirstElementValue(transaction, "object"),myStorageSystem,System.currentTimeMillis());
			    } catch (BorgNoSuchElementException ex1 ) {
			    	error = "low level refresh failed for " + getName() + " with unexpected error - no data returned by "+CvInstance.ourExtApiName;
			    }
			} else if (transaction.getResponseCode() == 600018) {
				setDeleted();
			} else if (transaction.getResponseCode() ==600054) {
				setUnmanaged();
			} else {
				error = "low level refresh failed for " + getName() + " with unexpected "+CvInstance.ourExtApiName+" error code=" +
					transaction.getResponseCode() + ", description=" +
					transaction.getResponseDecription();
			}
		} catch (BadConnection ex) {
			throwSSEConnectionException("low level refresh",ex);
		}
		if (error!= null) {
			myLogger.log1(error);
			throw new com.hp.nss.sal.exception.SalServerException(error,3463285705633955860L);
		}
    	myLogger.log4("Refreshing StorageController "+getName()+" from array - finished");
	}
	
	/**
	 * Each queried controller is added to one buffer as an object element carrying its own
	 * gatherTime, and a controllerInfoGatherTime element closes it. The buffer is stored under
	 * controllerInfo for refreshAllControllers. Returns true once the listing succeeds, even if
	 * later per-controller queries fail; returns false if the listing fails or the connection
	 * breaks outside the loop.
	 */
	static boolean gatherRefreshControllerInfo(BorgStorageSystem storageSystem, BorgConnection connection) {
		
		SalLoggerI sl = storageSystem.getRefreshLogger();
		BorgTransaction transaction = new BorgTransaction(connection);
		try {
			StringBuffer data = new StringBuffer();
			
			transaction.clear();
			sl.log4("getting objectList of Controllers for "+storageSystem.getName());
			transaction.registerRefreshingSystem(storageSystem);
			if ( transaction.execRefreshTransaction(BorgMessages.getEnumerateControllerRequest(storageSystem.getHsvId()))) {
				storageSystem.setManaged();
		        List objList = BorgMessages.listElementValues(transaction,"object");
		        Iterator objListIt = objList.iterator();
		        while(objListIt.hasNext()) {
		            try {
		            
			            String objData = (String) objListIt.next();
			            String hsvSdid = BorgMessages.getFirstElementValue(objData,"objectid");
			            StorageControllerId shid = new StorageControllerId(hsvSdid,"",storageSystem.getStorageSystemId());
			            // The lookup needs only the object id, so a cached controller is found
			            // whatever its current name.
			            BorgStorageController bsh = (BorgStorageController) storageSystem.myStorageControllerCache.get(new StorageControllerId(hsvSdid));
						transaction.clear();
						sl.log4("getting object properties of Controller for "+storageSystem.getName()+":"+BorgMessages.getFirstElementValue(objData,"objectname",true));

						if (transaction.execTransaction(BorgMessages.getControllerRequest(storageSystem, hsvSdid))) {
							data.append("<object>");
							data.append(BorgMessages.getFirstElementValue(transaction, "object"));
							data.append("<gatherTime>"+System.currentTimeMillis()+"</gatherTime>");
							data.append("</object>");
			            } else if (transaction.getResponseCode() == 600054) {
			                storageSystem.setUnmanaged();
			                break;
			            } else {
			            	// A controller that was listed but could not be queried is still
			            	// cached, as a FAILED placeholder named from the listing, so it
			            	// appears and counts as found on the array.
			            	if ( bsh == null ) {
			            		try {
				            
			            			String objName = BorgMessages.getFirstElementValue(objData,"objectname");
			            			shid = new StorageControllerId(hsvSdid,
			            					getNameFromObjectName(objName),
											storageSystem.getStorageSystemId());
			            			bsh = new BorgStorageController(shid,storageSystem);
			            			bsh.setState(StorageObjectStateEnum.FAILED);
			            			bsh.myDataFoundOnArray=true;
			            			bsh.setUpdated(System.currentTimeMillis());
			            			sl.eventable(shid,SalEventableEnum.OBJECT_FOUND,"");
			            			storageSystem.myStorageControllerCache.put(shid,bsh);
			            		} catch ( Exception ignore ) {
			            			sl.logIgnoredException(ignore);
			            		}
			            	} else if (transaction.getResponseCode() == 600018) {
			            		bsh.setDeleted();
			            	} else {
			            		bsh.setState(StorageObjectStateEnum.FAILED);
			            		bsh.setUpdated(System.currentTimeMillis());
			            	}
			                
			            }
		            } catch (BadConnection bc) {
	                   bc.printStackTrace();
	                   break;
	                } catch ( Exception ignore ) {
	                    ignore.printStackTrace();
	                }
		        }
	            data.append("<controllerInfoGatherTime>"+ System.currentTimeMillis()+"</controllerInfoGatherTime>");
	            storageSystem.putRefreshInfo("controllerInfo",data.toString());

				return true;
			} else {
				if (transaction.getResponseCode() == 600054) {
					storageSystem.setUnmanaged();
				} else {
					sl.log1("gatherRefreshControllerInfo(), brief list, failed with "+CvInstance.ourExtApiName+" error: Code="+
					    transaction.getResponseCode() + ", Description=" +
					    transaction.getResponseDecription());				
				}
			}
		} catch (BadConnection bc) {
			sl.logException("Communication failure during gatherRefreshControllerInfo()",bc);
		} finally {
            sl.log4("gatherRefreshControllerInfo() done for " + storageSystem.getName());
		}
		sl.log1("Failed to gatherRefreshControllerInfo()");
		return false;
	}

    /**
     * Depends on gatherRefreshControllerInfo having stored controllerInfo first. If that text or
     * its gather time cannot be read, the current time is used as the pass time.
     */
    static boolean refreshAllControllers(BorgStorageSystem storageSystem,
            BorgConnection existingConnection) {
        SalLoggerI sl = storageSystem.getRefreshLogger();

        String controllerInfo = storageSystem.getRefreshInfo("controllerInfo");

        long rTime=0;
        try {
            String controllerInfoGatherTime = BorgMessages.getFirstElementValue(controllerInfo,"controllerInfoGatherTime");
            rTime = Long.parseLong(controllerInfoGatherTime);
        } catch (Exception ex) {
            sl.logException("refreshAllControllers", ex);
            rTime = System.currentTimeMillis();
        }
        List objects = BorgMessages.listElementValues(controllerInfo, "object");
        Iterator objit = objects.iterator();
        
        while(objit.hasNext()) {
            String objInfo = (String) objit.next();
            refresh(objInfo,storageSystem,rTime);
        }
        
        // After the gathered data is applied, any cached controller still older than the pass time
        // was not in that data and gets one direct query before it is dropped.
        List dlit = new ArrayList(storageSystem.myStorageControllerCache.keySet());
        Iterator dit = dlit.iterator();
        
        BorgConnection connection = existingConnection;
        
        while (dit.hasNext()) {
            StorageControllerId sdid = (StorageControllerId) dit.next();
            BorgStorageController dsh = (BorgStorageController) storageSystem.myStorageControllerCache.get(sdid);
            if ( dsh != null && dsh.myRTime < rTime) {
                boolean needsDeleting = true;
                try {
                    // A controller already marked deleted is not re-queried and is removed below.
                    // No second went-away event is sent, since setDeleted already sent one.
                    if ( ! dsh.isDeleted() ) {
                        if ( connection == null ) {
                            // A connection is opened only when one is needed and none was passed
                            // in.
                            connection =  storageSystem.myCvInstance.getNewBorgConnection(sl, SalUserRoleEnum.VIEW_ONLY);
                        }
                        needsDeleting = ! dsh.refresh(connection);
                    }
                } catch (Exception ignore) {
                    sl.logIgnoredException(ignore);
                }
                if ( needsDeleting && ! dsh.myDataFoundOnArray)
                    sl.log1("StorageController: " + 
                            dsh.getName() +
                            " not showing up at CommandView API although otherwise referenced");
                if ( needsDeleting ) {
                    storageSystem.myStorageControllerCache.remove(dsh.getStorageControllerId());
                    if ( ! dsh.isDeleted() ) {
                        sl.eventable(dsh.getStorageControllerId(),SalEventableEnum.OBJECT_WENT_AWAY, null);
                    }
                }
            }
        }
        // Only a connection opened here is closed; the caller's stays open.
        if ( connection != null && connection != existingConnection ) {
            connection.disconnect();
        }
        return true;
    } 
    
    /**
     * Returns true only when the query succeeds and its properties are applied; deletion,
     * unmanaged and other failure codes, and any exception, return false, which
     * refreshAllControllers reads as needing removal.
     */
    boolean refresh(BorgConnection connection) {
        BorgTransaction transaction = new BorgTransaction(connection);
        try {
            if ( transaction.execTransaction(BorgMessages.getControllerRequest(myStorageSystem, getHsvId())) ) {
                setManaged();
                return refresh(BorgMessages.getFirstElementValue(transaction, "object"),myStorageSystem,System.currentTimeMillis());
            } else if (transaction.getResponseCode() == 600018) {
                setDeleted();
            } else if (transaction.getResponseCode() == 600054) {
                setUnmanaged();
            }
        } catch(Exception ignore) {
            ignore.printStackTrace();
        }
        return false;
    }

    /**
     * Runs under the cache lock so cache lookups, inserts and timestamp checks do not interleave
     * with other refreshes. A gatherTime element in the properties, when present and longer than
     * one character, replaces rTime. Returns false only when a required element is missing or
     * another error is thrown.
     */
    static boolean refresh(String props, BorgStorageSystem storageSystem, long rTime){
    	synchronized(storageSystem.ssCacheSync) {
		SalLoggerI sl = storageSystem.getRefreshLogger();
		try {
			try {
				String gatherTimeStr = BorgMessages.getFirstElementValue(props, "gatherTime",true);
				if ( gatherTimeStr.length() > 1) {
					long gTime = Long.parseLong(gatherTimeStr);
					rTime = gTime;
				}
			} catch (Exception ex) {
				sl.logIgnoredException(ex);
			}
			String dshBorgName = BorgMessages.getFirstElementValue(props, "objectname");
			sl.log4("current Controller name reported for "+storageSystem.getName()+":"+dshBorgName);
			String objName = "unknown";
			// Object names of 13 characters or fewer give the name "unknown"; longer ones drop
			// their first 13 characters before the last path part is taken.
			if ( dshBorgName.length() > 13 ) {
				objName = dshBorgName.substring(13);
			}
			String name = getNameFromObjectName(objName);
			String hsvSdid = BorgMessages.getFirstElementValue(props, "objectid");

			BorgStorageController bsh = (BorgStorageController)
				storageSystem.myStorageControllerCache.get(new StorageControllerId(hsvSdid));

			String hsvHexId = BorgMessages.getFirstElementValue(props, "objecthexuid");

			// TODO more sophisiticated state calculation
			String ddOpState = BorgMessages.getFirstElementValue(props,"operationalstate");
			String ddOpStateDetail = BorgMessages.getFirstElementValue(props,"operationalstatedetail",true);

			StorageControllerId shid = new StorageControllerId(hsvSdid,getNameFromObjectName(objName),
					storageSystem.getStorageSystemId());
			if ( bsh == null ) {
				bsh = new BorgStorageController(shid,storageSystem);
				bsh.setState(BorgMessages.calcDdState(ddOpState,ddOpStateDetail));
				String parentId = BorgMessages.getFirstElementValue(props, "objectparentid",true);
				bsh.myParentId = parentId;
				sl.eventable(shid,SalEventableEnum.OBJECT_FOUND,"");
				storageSystem.myStorageControllerCache.put(shid,bsh);
			} else {
				// Equal times still update; only strictly older data is skipped, and it still
				// counts as success.
				if ( rTime < bsh.myRTime ) {
					// don't update object where there
					// is already info from a
					// later refresh
					sl.log4("Skipping update of Controller "+bsh.getName()+", reason: data is older than last update.");
					return true;
				}
				StorageObjectStateEnum curState = 
					BorgMessages.calcDdState(ddOpState,ddOpStateDetail);
				bsh.setState(curState);
			}
			// The property text is kept wrapped in an object element, which getAdditionalInfo
			// relies on when splitting at its last closing tag.
			synchronized(bsh.myAdditionalInfo) {
				bsh.myAdditionalInfo = "<object>" + props + "</object>";
			}

			bsh.myDataFoundOnArray = true;
			if ( ! bsh.getName().equals(name) ) {
				bsh.updateName(name);
			}
			// The hex id is stored upper case without dashes, e.g. "ab-cd" becomes "ABCD".
			bsh.myHsvHexId  = tidyHexId(hsvHexId);
			bsh.setUpdated(rTime);
			return true;
		} catch (BorgNoSuchElementException bnse) {
			sl.logException("StorageController.refresh()",bnse);
			return false;
		} catch (Throwable t ) {
			t.printStackTrace();
			return false;
		} finally {
			// The hardware-updated mark is set on every exit, including skips and failures.
			storageSystem.setHwUpdated();
		}
    	}
    }


    /**
     * Setting myRTime to the deletion time makes refreshAllControllers treat the controller as
     * stale in any later pass whose time is past it.
     */
    void setDeleted() {
		synchronized(myStorageSystem.ssCacheSync) {
			myDeletedTime = System.currentTimeMillis();
			myRTime = myDeletedTime;
			myLogger.eventable(getStorageControllerId(),SalEventableEnum.OBJECT_WENT_AWAY, null);
            myStorageSystem.setHwUpdated();
		}
    }

    void setUnDeleted() {
		myDeletedTime = 0;
    }

    boolean isDeleted() {
		// Zero is the "not deleted" marker, so setUnDeleted only needs to clear the time.
		return myDeletedTime != 0;
    }

    long getDeletedTime() {
		return myDeletedTime;
    }

    String getParentId() {
		return myParentId;
    }
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// Reports collection of this object to its logger; the finally block ensures the
			// superclass finalizer still runs if logging throws.
			myLogger.garbageCollected(getStorageObjectId());
		} finally {
			super.finalize();	
		}
	}
	private static String tidyHexId(String hexId) {
		String sUpperHexId = hexId.toUpperCase();
		StringBuffer sb = new StringBuffer();
		for(int i=0;i < sUpperHexId.length(); i++) {
			char c = sUpperHexId.charAt(i);
			if ( c != '-' ) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Besides marking the whole system unmanaged, this controller's own state is reset to UNKNOWN.
	 */
	private void setUnmanaged() {
        myState = StorageObjectStateEnum.UNKNOWN;
        myStorageSystem.setUnmanaged();
	}

	private void setManaged() {
        myStorageSystem.setManaged();
	}

	/**
	 * Always throws; the message is logged at level 1 while it is built.
	 */
	private void throwSSEConnectionException(String operation, BadConnection ex) throws SalServerException {
        SalServerException e = new SalServerException(connectionFailureMessage(operation,ex),2310399385399197740L);
        throw e;
	}

	private String connectionFailureMessage(String operation, BadConnection ex) {
        // For example, "... performing low level refresh", followed by ", details: " and the
        // exception text when an exception is given.
        StringBuffer error = new StringBuffer(CvInstance.ourExtApiName+" communication error for StorageController " + getName()+ " performing " + operation);
        if ( ex != null ) {
            error.append(", details: "+ex.toString());
        }
        //Log
        myLogger.log1(error.toString());
        return error.toString();

	}
	
	/**
	 * Set once this controller's data has been seen on the array; refreshAllControllers logs an
	 * extra warning when it removes a controller never seen there.
	 */
	private boolean myDataFoundOnArray=false;
    private SalLoggerI myLogger;
    BorgStorageSystem myStorageSystem;

    private StorageObjectStateEnum myState = StorageObjectStateEnum.UNKNOWN;
    private long myLastUpdateRefresh=0;
    /**
     * Zero means not deleted; otherwise it holds the time setDeleted ran.
     */
    private long myDeletedTime=0;
    private String myHsvHexId = "";
    String myFamilyName = "";
    /**
     * Empty until the static refresh stores the controller's properties wrapped in an object
     * element.
     */
    private String myAdditionalInfo = "";
    private String myParentId = "";
    /**
     * Time of the data last applied, compared against new data and against each refresh pass time.
     */
    private long myRTime=0;
}
