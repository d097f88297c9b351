package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageVolume;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.AccessPoint;
import com.hp.nss.storage.LunAccessEnum;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectCanDeleteEnum;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN128;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BorgStorageVolume extends BaseStorageVolume implements StorageVolume {
	private SalLoggerI myLogger;
	BorgStorageSystem myStorageSystem;
	StorageVolumeType myType;
	private StorageObjectStateEnum myState=StorageObjectStateEnum.UNKNOWN;
	String myRemoteVdHsvId = "";	// non blank if this is a Remote VD 
	BorgStorageVolume myCloneSrc = null; 
	boolean myAmCopying = false;	
	private long myCapacityInMb = 0;
	private LunAccessEnum myLae = LunAccessEnum.NOT_DEFINED;
	private String myComments="";
	
	/**
	 * Thin wrapper that delegates to StorageObjectActionAvailabilityEnum so that callers in this
	 * class need no qualified name.
	 */
	private void addAllActionsAsAvailable(List l, List actions) {
		StorageObjectActionAvailabilityEnum.addAllActionsAsAvailable(l, actions);
	}
	
	private void setNonAvailabilityReason(List l, StorageObjectActionAvailabilityEnum nonAvailabilityReason) {
		StorageObjectActionAvailabilityEnum.setNonAvailabilityReason(l, nonAvailabilityReason);
	}
	
	public AccessPoint getAccessPoint() {
		return myStorageSystem.getAccessPoint(getHsvId());
	}
	
	public boolean canSetName()  {
		return true;
	}

	@Override
	public void setName(String name) throws SalServerException {
		// Each setter opens its own MANAGE-role connection and releases it in the finally block,
		// whether the update succeeds or throws.
		BorgConnection connection=null;
        try {
        	int count = 0;
			connection = ((CvInstance)myStorageSystem.getCvInstance()).getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (!connection.connect()) {
				throwSNConnectionException("set name", null);
			}
		
			BorgTransaction transaction = new BorgTransaction(connection);	
			// A success returns at once. A failure with the retryable code is retried while count
			// is 1 or 2, so at most three attempts are made with a 5s sleep between them. Any
			// other code throws at once.
			for (;;) {			
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "virtualdisk",getHsvId(), "objectname", name))) {
					// Reloads this volume's properties over the connection that is still open, so
					// the cached name matches the array.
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
					((BorgStorageSystem)myStorageSystem).setUnmanaged();					
					return;
				}				
				myLogger.log3("Changing name of StorageVolume: " + getName() + " is failing with " + CvInstance.ourExtApiName + 
						" error code=" + transaction.getResponseCode() + " - retrying after 5s sleep");
				try {Thread.sleep(5000);} catch (InterruptedException ignore) {}
			}
		} catch(BadConnection bc) {
			throwSNConnectionException("set name", bc);
		} finally {
			if (connection!=null) connection.disconnect();
			myStorageSystem.setSvUpdated();
		}
	}
	
	public void setSize(long sizeInGb) throws SalServerException {
		BorgConnection connection=null;
        try {
        	int count = 0;
			connection = ((CvInstance)myStorageSystem.getCvInstance()).getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (!connection.connect()) {
				throwSSEConnectionException("set size", null);
			}
		
			BorgTransaction transaction = new BorgTransaction(connection);	
			for (;;) {			
				count++;
				if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "virtualdisk",getHsvId(), "requestedcapacity", String.valueOf(sizeInGb)))) {
					// This refresh opens a second, VIEW_ONLY connection while the MANAGE
					// connection above is still open.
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
					((BorgStorageSystem)myStorageSystem).setUnmanaged();					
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
			
	
	void updateName(String name) {
		// Any exception while renaming is logged and swallowed, so callers never see a rename
		// failure.
		try {
			// only need to do this if the name actually changed
			if (!name.equals(getName())) {								
				// An empty current name means the volume is being named for the first time, so no
				// property-changed event is raised for it.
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
	
	void updateType(StorageVolumeType svType) {
		// svType must be non-null, and myType is dereferenced below.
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
	
	void updatePath(String path) {		
		// The id is changed in place, so anything holding this StorageVolumeId sees the new path.
		StorageVolumeId svid = getStorageVolumeId();
		svid.setPath(path);
		myLogger.eventable(svid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "path changed to " + path);
	}
	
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
		// The pool is recorded both on the id and on the volume itself so the two stay in step.
		StorageVolumeId svid = getStorageVolumeId();
		svid.setStoragePoolId(spid);
		setStoragePoolId(spid);
		myLogger.eventable(svid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "StoragePool changed to " + spid.getName());
	}
	/**
	 * A stored value of 0 means no capacity is known yet. For example, 0 to 2048 raises no event,
	 * but 2048 to 4096 does.
	 */
	void updateCapacity(long mb) {		
		// log capacity changes once an initial capacity is known
		if (myCapacityInMb != 0) {
			myLogger.eventable(getStorageObjectId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "Capacity has changed to " + mb + " (MB)");
		}		
		myCapacityInMb = mb;
	}
	void updateAccess(LunAccessEnum lae) {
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
	 * The checks run in priority order and the first match decides the reason returned. A volume
	 * that is constructing and also presented reports CANNOT_DELETE_WHILE_CONSTRUCTING.
	 */
	public StorageObjectCanDeleteEnum canDelete() {
		// The constructing rule applies only to non-clone ORIGINAL or EVA_CONTAINER volumes in
		// ALLOCATING or CONSTRUCTING state.
		if ((myCloneSrc == null) && 
				(myType.equals(StorageVolumeType.ORIGINAL) || myType.equals(StorageVolumeType.EVA_CONTAINER)) &&
				(getState().equals(StorageObjectStateEnum.ALLOCATING) ||
						getState().equals(StorageObjectStateEnum.CONSTRUCTING))) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_WHILE_CONSTRUCTING;
		}
		// A non-blank remote id marks a remote VD, which may not be deleted while it is in a DR
		// group.
		if (myRemoteVdHsvId != null && myRemoteVdHsvId.length() > 0) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_VD_IN_DRGROUP;
		}
		if (hasPresentations()) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_PRESENTED_VD;
		}
		if (familyMemberDeleting()) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_VD_WHILE_ANOTHER_FAMILY_MEMBER_IS_DELETING ;
		}
		// A clone target that is copying falls through to the later checks, because only a
		// non-clone copy blocks deletion.
		if (myAmCopying && (myCloneSrc == null)) {
			return StorageObjectCanDeleteEnum.CANNOT_DELETE_VD_WHILE_COPYING;
		}
		int numSnaps = 0;
		StorageVolumeType repType = StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
		// Replicas are inspected only for ORIGINAL volumes, so other types never hit the snapshot
		// rule. One snapshot of either kind is enough to block deletion.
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

	
	public void setComments(String comment) throws SalServerException {
		BorgConnection connection=null;
        try {
        	int count = 0;
			connection = ((CvInstance)myStorageSystem.getCvInstance()).getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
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
				
				// Retries follow the same rule as setName: at most three attempts, 5s apart.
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
					((BorgStorageSystem)myStorageSystem).setUnmanaged();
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

	
	public void setOSUnitID(String id) throws SalServerException {
		BorgConnection connection=null;
        try {
        	int count = 0;
			connection = ((CvInstance)myStorageSystem.getCvInstance()).getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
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
					((BorgStorageSystem)myStorageSystem).setUnmanaged();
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
	 * The clone source is refreshed first, and its failure is only logged, so this volume's own
	 * refresh still runs.
	 */
	public void refreshFromArray() throws SalServerException {
		myLogger.log4("Refreshing StorageVolume " + getName() + " from array - starting");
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
			// A read-only refresh needs only the VIEW_ONLY role.
			connection = ((CvInstance)myStorageSystem.getCvInstance()).getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
			if (!connection.connect()) {
				throwSSEConnectionException("low level refresh", null);
			}
		
			BorgTransaction transaction = new BorgTransaction(connection);			
			if (transaction.execTransaction(BorgMessages.getStorageVolumePropertiesRequest(myStorageSystem, getHsvId()))) {
				// the array answered, so mark it managed again
				setManaged();	
				try {
					// The wait is reached only when the parsed refresh returns true and this
					// volume is copying and is deleted or deleting. The source VD stays shared
					// until the copy ends.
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
				// Here this response code means the volume no longer exists on the array, so it is
				// marked deleted without raising an error.
				if (transaction.getResponseCode() == 600018) {
					// sv was wiped out on the array
					setDeleted();					
				} else if (transaction.getResponseCode() == 600054) {
					// mark unmanaged and let the next refresh cycle sort it out
					setUnmanaged();					
				} else {
					error = "low level refresh failed for " + getName() + " with unexpected " +
						CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode() + ", description=" + transaction.getResponseDecription();	
					if (myAmCopying) {
						myLogger.log4(getName() + " has a clone in progress - waitForCloneSourceToUnshare(10)");
						waitForCloneSourceToUnshare(10);
					}
				}				
			}
		} catch(BadConnection ex) {
			throwSSEConnectionException("low level refresh", ex);
		} 
		
		// Errors are collected during the exchange and thrown only after it, so the clone wait
		// above still happens before the exception.
		if (error != null) {
			myLogger.log1(error);
			throw(new SalServerException(error,3463285705633955860L));
		}
		myLogger.log4("Refreshing StorageVolume " + getName() + " from array - "+"finished");
	}
	
}
