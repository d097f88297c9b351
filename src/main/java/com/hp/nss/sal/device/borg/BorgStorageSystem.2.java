package com.hp.nss.sal.device.borg;
import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.EvaStoragePoolDiskTypeEnum;
import com.hp.nss.storage.EvaStoragePoolSparePolicyEnum;
import com.hp.nss.storage.Folder;
import com.hp.nss.storage.FolderId;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.StorageCabinet;
import com.hp.nss.storage.StorageCabinetId;
import com.hp.nss.storage.StorageController;
import com.hp.nss.storage.StorageControllerId;
import com.hp.nss.storage.StorageControllerShelf;
import com.hp.nss.storage.StorageControllerShelfId;
import com.hp.nss.storage.StorageDiskDrive;
import com.hp.nss.storage.StorageDiskDriveId;
import com.hp.nss.storage.StorageDiskShelf;
import com.hp.nss.storage.StorageDiskShelfId;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.SystemId;
import com.hp.nss.util.WWN128;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Storage system view built from per-type caches keyed by the matching id class. Entries flagged
 * deleted stay in their cache but are hidden from every list and get method. While the CvInstance
 * is disabled, list methods return an empty list and get methods throw
 * SystemElementNotFoundException.
 */
public class BorgStorageSystem extends BaseStorageSystem implements StorageSystem
{
	private SalLoggerI myLogger;
        private SalLoggerI myRefreshLogger;

        CvInstance myCvInstance;

        UnlockableProtectedHashMap myStorageCabinetCache = new UnlockableProtectedHashMap();
        UnlockableProtectedHashMap myStorageVolumesCache = new UnlockableProtectedHashMap();
        UnlockableProtectedHashMap myFolderCache = new UnlockableProtectedHashMap();
        UnlockableProtectedHashMap myStorageDiskDriveCache = new UnlockableProtectedHashMap();
        UnlockableProtectedHashMap myStorageDiskShelfCache = new UnlockableProtectedHashMap();
        UnlockableProtectedHashMap myStorageControllerShelfCache = new UnlockableProtectedHashMap();
        UnlockableProtectedHashMap myStorageControllerCache = new UnlockableProtectedHashMap();
        UnlockableProtectedHashMap myStoragePoolsCache = new UnlockableProtectedHashMap();
        /**
         * Maps a WWN128 LUN id to its StorageVolumeId; read by getStorageVolumeId.
         */
        private ProtectedHashMap myStorageVolumesLunIdIndex = new ProtectedHashMap();

    List listStorageDiskShelves() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        // The keys are copied before the loop so the cache can change while it runs. A key removed
        // after the copy comes back null from get and is skipped by the null check.
        List sdids = new ArrayList(myStorageDiskShelfCache.keySet());
        Iterator dit = sdids.iterator();
        while( dit.hasNext() ) {
            StorageDiskShelfId sdid = (StorageDiskShelfId) dit.next();
            BorgStorageDiskShelf bsd = (BorgStorageDiskShelf) myStorageDiskShelfCache.get(sdid);
            if( (bsd != null) && !bsd.isDeleted() )
                list.add(sdid);
        }

        return list;
    }

    public List listStorageControllerShelves() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List sdids = new ArrayList(myStorageControllerShelfCache.keySet());
        Iterator dit = sdids.iterator();
        while( dit.hasNext() ) {
            StorageControllerShelfId sdid = (StorageControllerShelfId) dit.next();
            BorgStorageControllerShelf bsd = (BorgStorageControllerShelf) myStorageControllerShelfCache.get(sdid);
            if( (bsd != null) && !bsd.isDeleted() )
                list.add(sdid);
        }

        return list;
    }

    public List listStorageControllers() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List scids = new ArrayList(myStorageControllerCache.keySet());
        Iterator cit = scids.iterator();
        while( cit.hasNext() ) {
            StorageControllerId scid = (StorageControllerId) cit.next();
            BorgStorageController bsc = (BorgStorageController) myStorageControllerCache.get(scid);
            if( (bsc != null) && !bsc.isDeleted() )
                list.add(scid);
        }

        return list;
    }

    public List listStorageCabinets() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List scids = new ArrayList(myStorageCabinetCache.keySet());
        Iterator cit = scids.iterator();
        while( cit.hasNext() ) {
            StorageCabinetId scid = (StorageCabinetId) cit.next();
            BorgStorageCabinet bsc = (BorgStorageCabinet) myStorageCabinetCache.get(scid);
            if( (bsc != null) && !bsc.isDeleted() )
                list.add(scid);
        }

        return list;
    }

    public List listAllFolderIds() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List fs = new ArrayList(myFolderCache.keySet());
        Iterator fit = fs.iterator();
        while( fit.hasNext() ) {
            FolderId fid = (FolderId) fit.next();
            BorgFolder f = (BorgFolder) myFolderCache.get(fid);
            if( (f != null) && !f.isDeleted()) 
                list.add(fid);
        }

        return list;
    }


    /**
     * Never returns null. It throws when the appliance is disabled or when the volume is missing
     * or flagged deleted.
     */
    public StorageVolume getStorageVolume(StorageVolumeId svid)
        throws SystemElementNotFoundException {

        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgStorageVolume bsv = (BorgStorageVolume) myStorageVolumesCache.get(svid);
        if( (bsv != null) && !bsv.isDeleted())
            return bsv;

        throw new SystemElementNotFoundException(svid.getName() +
						 " StorageVolume Not found.", 2310399385399197700L);
    }

    public StorageDiskDrive getStorageDiskDrive(StorageDiskDriveId sdid) 
        throws SystemElementNotFoundException {

        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgStorageDiskDrive bsd = (BorgStorageDiskDrive) myStorageDiskDriveCache.get(sdid);
        if( (bsd != null) && !bsd.isDeleted())
            return bsd;

        throw new SystemElementNotFoundException(sdid.getName() +
						 " Not found.", 2310399385399197765L);
    }
    StorageDiskShelf getStorageDiskShelf(StorageDiskShelfId shid)
        throws SystemElementNotFoundException {

        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgStorageDiskShelf bsd = (BorgStorageDiskShelf) myStorageDiskShelfCache.get(shid);
        if( (bsd != null) && !bsd.isDeleted())
            return bsd;

        throw new SystemElementNotFoundException(shid.getName() +
						 " Not found.", 2310364201027109411L);
    }

    StorageControllerShelf getStorageControllerShelf(StorageControllerShelfId shid)
        throws SystemElementNotFoundException {

        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgStorageControllerShelf bsd = (BorgStorageControllerShelf) myStorageControllerShelfCache.get(shid);
        if( (bsd != null) && !bsd.isDeleted() )
            return bsd;

        throw new SystemElementNotFoundException(shid.getName() +
						 " Not found.", 2310364201027109411L);
    }

    public StorageCabinet getStorageCabinet(StorageCabinetId scid) throws SystemElementNotFoundException {
        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgStorageCabinet bsc = (BorgStorageCabinet) myStorageCabinetCache.get(scid);
        if( (bsc != null) && !bsc.isDeleted() )
            return bsc;

        throw new SystemElementNotFoundException(scid.getName() +
						 " Not found.", 2310364201027109411L);
    }

    public StorageController getStorageController(StorageControllerId scid) throws SystemElementNotFoundException {
        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);
        
        BorgStorageController bsc = (BorgStorageController) myStorageControllerCache.get(scid);
        if( (bsc != null) && !bsc.isDeleted() )
            return bsc;
                                                     
        throw new SystemElementNotFoundException(scid.getName() +
                                                 " Not found.", 2310364201027109411L);
    }


    /* Folder Methods */

    public List listRootFolders() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List fs = new ArrayList(myFolderCache.keySet());
        Iterator fit = fs.iterator();
        while( fit.hasNext() ) {
            FolderId fid = (FolderId) fit.next();
            BorgFolder f = (BorgFolder) myFolderCache.get(fid);
            if( (f != null) && !f.isDeleted() && f.isRootFolder() )
                list.add(fid);
        }

        return list;
    }


    public Folder getFolder(FolderId fid) throws SystemElementNotFoundException {
        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgFolder f = (BorgFolder) myFolderCache.get(fid);
        if( (f != null) && !f.isDeleted() )
            return f;

        throw new SystemElementNotFoundException(fid.getName() + " Not found.",
						 2310364201027109414L);
    }

    /* Folder creation and deletion */

     public FolderId createFolder(String name, FolderId parentId)
	throws SystemElementNotFoundException, SalServerException {

	 if( myCvInstance.isDisabled() )
	     throw new SalServerException("Appliance disabled", 2310399385399197731L);
         
         // Renames the calling thread to "<system name>:createFolder". The name is not restored on
         // return.
         Thread.currentThread().setName(getName() + ":" + "createFolder");
         BorgConnection connection = null;
	 try {
	     connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	     // The return after this call in the BadConnection handler is reached only if
	     // throwSSEConnectionException returns without throwing.
	     if( ! connection.connect() )
		 throwSSEConnectionException("create folder", null);
	     BorgTransaction transaction = new BorgTransaction(connection);

	     if( ! transaction.execTransaction(BorgMessages.getCreateFolderRequest(getHsvId(),
                                                                                   (String) parentId.getId(), name))) {
                 // A failure with response code 600054 also marks this system unmanaged, and the
                 // SalServerException is still thrown after that.
                 if( transaction.getResponseCode() == 600054) {
                     setUnmanaged();
                 }
		 SalServerException e =
		     new SalServerException("create folder failed: "
                                            + " - " + CvInstance.ourExtApiName + " error: Code="
					    + transaction.getResponseCode() +
					    ", Description=" + transaction.getResponseDecription(),
					    2310364201027109427L);
		 myLogger.log1(e.toString());
		 throw e;
	     }

	     // The new folder's id is the "objectid" value from the create response, paired with the
	     // requested name.
	     String hsvId = BorgMessages.getFirstElementValue(transaction, "objectid");
	     FolderId fid = new FolderId(hsvId, name, getStorageSystemId());
	     BorgFolder bf = new BorgFolder(fid, this);
	     bf.refreshFromArray(connection);

	     // The id is returned from the cached entry, not from bf. This relies on refreshFromArray
	     // having stored the folder under fid; otherwise get returns null here.
	     bf = (BorgFolder) myFolderCache.get(fid);
	     return bf.getFolderId();

	 }
	 catch( BadConnection bce) {
		 throwSSEConnectionException("create folder", bce);
		 return null;
	 }
         catch( BorgNoSuchElementException bnse ) {
	     String msg = "createFolder " + getName();
	     myLogger.logException(msg, bnse);
	     SalServerException sme =
		 new SalServerException(msg + ", NoSuchElementException exception: " 
				   + bnse.toString(), 2310399385399197743L);
	     throw sme;
	 }
	 finally {
		// Runs on success and on every failure path, so the connection is closed and folders are
		// flagged updated even when the create fails.
		if( connection != null )
			connection.disconnect();
                setFoldersUpdated();
         }
	
     }


    public void deleteFolder(FolderId folderId)
	throws SystemElementNotFoundException, SalServerException {

	 if( myCvInstance.isDisabled() )
	     throw new SalServerException("Appliance disabled", 2310399385399197731L);
         // Resolved before any connection is opened, so an unknown or already deleted folder fails
         // with SystemElementNotFoundException and never reaches the array.
         BorgFolder folder = (BorgFolder) getFolder(folderId);
         Thread.currentThread().setName(getName() + ":" + "deleteFolder");
         BorgConnection connection = null;
	 try {
	     connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	     if( ! connection.connect() )
		 throwSSEConnectionException("delete folder", null);
	     BorgTransaction transaction = new BorgTransaction(connection);

	     if( ! transaction.execTransaction(BorgMessages.getDeleteFolderRequest(getHsvId(),
										folderId.getId().toString()))) {
                 if( transaction.getResponseCode() == 600054) {
                     setUnmanaged();
                 }
		 SalServerException e =
		     new SalServerException("delete folder failed: "
                                            + " - " + CvInstance.ourExtApiName + " error: Code="
					    + transaction.getResponseCode() +
					    ", Description=" + transaction.getResponseDecription(),
					    2310399385399197768L);
		 myLogger.log1(e.toString());
		 throw e;
	     }

	    // The local entry is flagged deleted only after the array accepts the request. The tree is
	    // then reloaded from the deleted folder's parent.
	    folder.setDeleted();
	    BorgFolder.refreshFolderTreeFromId(this, connection, folder.myParentIdStr, "");	     
	 }
	 catch( BadConnection bce) {
		 throwSSEConnectionException("delete folder", bce);
		 return;
	 }
	 finally {
         if( connection != null )
             connection.disconnect();
         setFoldersUpdated();
	 }


     }


    /* Storage Pools */


    public StoragePoolId createEvaStoragePool(String name,
		      int numberOfDisks,
		      EvaStoragePoolSparePolicyEnum sparePolicy,
		      EvaStoragePoolDiskTypeEnum dType,
		      int occupancyAlarmPercent,
              String comments)
              throws SalServerException {

	 if( myCvInstance.isDisabled() )
	     throw new SalServerException("Appliance disabled", 2310399385399197731L);

         // Looked up before the create, so its disk list is the pre-create membership. Those
         // drives are refreshed after the create. It is null when no cached pool has that name in
         // any letter case, and then that refresh is skipped.
         BorgStoragePool ungrouped = getStoragePoolByName("Ungrouped Disks");

        Thread.currentThread().setName(getName() + ":" + "createEvaStoragePool");
        BorgConnection connection = null;
	 try {
	     connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	     if( ! connection.connect() )
		 throwSSEConnectionException("create storage pool", null);

	     BorgTransaction transaction = new BorgTransaction(connection);
	     if( ! transaction.execTransaction(BorgMessages.getCreateStoragePoolRequest(getHsvId(),
                                                                                        name, numberOfDisks,
                                                                                        sparePolicy, dType,
                                                                                        occupancyAlarmPercent, comments))) {
                 if( transaction.getResponseCode() == 600054) {
                     setUnmanaged();
                 }
		 SalServerException e =
		     new SalServerException("create storage pool failed: "
                                            + " - " + CvInstance.ourExtApiName + " error: Code="
					    + transaction.getResponseCode() +
					    ", Description=" + transaction.getResponseDecription(),
					    2310364201027109427L);
		 myLogger.log1(e.toString());
		 throw e;
	     }

	     String hsvId = BorgMessages.getFirstElementValue(transaction, "objectid");
	     StoragePoolId spid = new StoragePoolId(hsvId, name, getStorageSystemId());
	     BorgStoragePool sp = new BorgStoragePool(spid, this);
	     sp.refreshFromArray(connection);

	     // sp is replaced by the cached instance; its myParentId is used below for the folder tree
	     // refresh.
	     sp = (BorgStoragePool) myStoragePoolsCache.get(spid);
             // Drives must be refreshed before updateStoragePoolDiskMembership runs, which
             // recomputes pool membership from the drive cache state.
             if( ungrouped != null ) {
                 List ugl = ungrouped.listStorageDiskDrives();
                 BorgStorageDiskDrive.refreshSelectedDiskDrives(this, connection, ugl);
             }

             BorgStoragePool.updateStoragePoolDiskMembership(this);
             BorgFolder.refreshFolderTreeFromId(this, connection, sp.myParentId, "");

	     return sp.getStoragePoolId();

	 }
	 catch( BadConnection bce) {
		 throwSSEConnectionException("create storage pool", bce);
		 return null;
	 }
         catch( BorgNoSuchElementException bnse ) {
	     String msg = "createEvaStoragePool " + getName();
	     myLogger.logException(msg, bnse);
	     SalServerException sme =
		 new SalServerException(msg + ", NoSuchElementException exception: "
				   + bnse.toString(), 2310399385399197743L);
	     throw sme;
	 }
	 finally {
		if( connection != null )
			connection.disconnect();
                // Runs on success and failure alike, so pools are always flagged updated after a
                // create attempt.
                setSpUpdated();
         }
     }

    /**
     * Case-insensitive match on the pool name; the first match in key iteration order wins.
     * Deleted pools are not filtered out and the disabled flag is not checked. Returns null when
     * no name matches. The live key set is iterated, not a copy.
     */
    BorgStoragePool getStoragePoolByName(String poolName)
	{

		Iterator spidIt = myStoragePoolsCache.keySet().iterator();
		while (spidIt.hasNext()) {
			StoragePoolId spid = (StoragePoolId) spidIt.next();
			if (spid.getName().equalsIgnoreCase(poolName))
				return (BorgStoragePool) myStoragePoolsCache.get(spid);
		}
		return null;

	}


    public void deleteStoragePool(StoragePoolId spid)
	throws SystemElementNotFoundException, SalServerException {

	 if( myCvInstance.isDisabled() )
	     throw new SalServerException("Appliance disabled", 2310399385399197731L);
         // Throws before connecting if the pool is unknown, so no request is sent for it.
         BorgStoragePool pool = (BorgStoragePool) getStoragePool(spid);
         // The member disks are captured before the delete, so they can still be refreshed after
         // the pool is gone.
         List disks = pool.listStorageDiskDrives();
         Thread.currentThread().setName(getName() + ":" + "deleteStoragePool");
        BorgConnection connection = null;
	 try {
	     connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	     if( ! connection.connect() )
		 throwSSEConnectionException("delete storage pool", null);
	     BorgTransaction transaction = new BorgTransaction(connection);

	     if( ! transaction.execTransaction(BorgMessages.getDeleteStoragePoolRequest(getHsvId(),
										spid.getId().toString()))) {
                 if( transaction.getResponseCode() == 600054) {
                     setUnmanaged();
                 }
		 SalServerException e =
		     new SalServerException("delete storage pool failed: "
                                            + " - " + CvInstance.ourExtApiName + " error: Code="
					    + transaction.getResponseCode() +
					    ", Description=" + transaction.getResponseDecription(),
					    2310399385399197775L);
		 myLogger.log1(e.toString());
		 throw e;
	     }

	    // The order is: flag the pool deleted, refresh its former disks, recompute membership,
	    // then reload the folder tree from the pool's parent.
	    pool.setDeleted();
            BorgStorageDiskDrive.refreshSelectedDiskDrives(this, connection, disks);
            BorgStoragePool.updateStoragePoolDiskMembership(this);
            BorgFolder.refreshFolderTreeFromId(this, connection, pool.myParentId, "");
	 }
	 catch( BadConnection bce) {
		 throwSSEConnectionException("delete storage pool", bce);
		 return;
	 }
	 finally {
		if( connection != null )
			connection.disconnect();
                setSpUpdated();
         }
     }

     public void moveToFolder(SystemId sid, FolderId destId)
	throws SystemElementNotFoundException, SalServerException {

	 if( myCvInstance.isDisabled() )
	     throw new SalServerException("Appliance disabled", 2310399385399197731L);
         BorgStorageVolume bsv =  null;
         BorgHostComputerSystem bhcs = null;
         String originalParentId = "";
         String objectId = "";

         // Exact class comparison: a subclass of StorageVolumeId or PresentationTargetId falls
         // through to the unsupported branch.
         if( ((Object) sid).getClass() == StorageVolumeId.class) {
             bsv = (BorgStorageVolume) getStorageVolume((StorageVolumeId) (Object) sid);
             if( bsv == null )
                 throw new SalServerException("StorageVolume not found in cache", 2310364201027109411L);
             // For a volume the object sent to the array is bsv.myParentId, not the volume id. For
             // a presentation target it is the target id itself.
             objectId = bsv.myParentId;
             // originalParentId holds the parent of the object's current folder, or "" when it has
             // no folder. It is taken before the move so the old location can be refreshed
             // afterwards.
             if( bsv.myFolder != null )
                 originalParentId = bsv.myFolder.myParentIdStr;
         }
         else if( ((Object) sid).getClass() == PresentationTargetId.class) {
             bhcs = (BorgHostComputerSystem) getPresentationTarget((PresentationTargetId) sid);
             if( bhcs == null )
                 throw new SalServerException("PresentationTarget not found in cache", 2310364201027109411L);
             objectId = (String) sid.getId();
             if( bhcs.myFolder != null )
                 originalParentId = bhcs.myFolder.myParentIdStr;
         }
         else
             throw new SalServerException("Only moving StorageVolumeId and PresentationTargetId are supported.", 2310364201027108865L);

         Thread.currentThread().setName(getName() + ":" + "moveToFolder");
         BorgConnection connection = null;
	 try {
	     connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	     if( ! connection.connect() )
		 throwSSEConnectionException("moving to folder", null);
	     BorgTransaction transaction = new BorgTransaction(connection);

	     if( ! transaction.execTransaction(BorgMessages.getMoveToFolderRequest(getHsvId(),
                                                                                   objectId,
                                                                                   (String) destId.getId()))) {
                 if( transaction.getResponseCode() == 600054) {
                     setUnmanaged();
                 }
		 SalServerException e =
		     new SalServerException("move to folder failed: "
                                            + " - " + CvInstance.ourExtApiName + " error: Code="
					    + transaction.getResponseCode() +
					    ", Description=" + transaction.getResponseDecription(),
					    2310399385399197769L);
		 myLogger.log1(e.toString());
		 throw e;
	     }
             // Refreshes the moved object and then the folder it now reports. Exactly one of bsv
             // and bhcs is non-null here.
             if (bsv != null) {
                 bsv.refreshFromArray(connection);
                 if( bsv.myFolder != null )
                    bsv.myFolder.refreshFromArray(connection);
             }
             else if( bhcs != null ) {
                 bhcs.refreshFromArray(connection);
                 if( bhcs.myFolder != null )
                    bhcs.myFolder.refreshFromArray(connection);
            }
             // Reloads the tree from the pre-move folder's parent id captured above.
             BorgFolder.refreshFolderTreeFromId(this, connection, originalParentId, "");
	 }
	 catch( BadConnection bce) {
		 throwSSEConnectionException("move to folder", bce);
		 return;
	 }
	 finally {
		if( connection != null )
			connection.disconnect();
                // Folders are flagged updated whether or not the move succeeded.
                setFoldersUpdated();
         }
     }


     /**
      * Returns null when the LUN id is not indexed. Any exception from the lookup is logged to the
      * refresh logger and also yields null.
      */
     StorageVolumeId getStorageVolumeId(WWN128 lunId) {
         StorageVolumeId ret = null;
         try {
             ret = (StorageVolumeId) myStorageVolumesLunIdIndex.get(lunId);
         }
         catch( Exception ex) {
             myRefreshLogger.logIgnoredException(ex);
         }

         return ret;
     }

}
