package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.device.SalManagementPath;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.FolderId;
import com.hp.nss.storage.Presentation;
import com.hp.nss.storage.PresentationId;
import com.hp.nss.storage.PresentationTarget;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN128;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Storage system reached through Borg connections. It caches host computer systems by
 * PresentationTargetId and all storage volumes by StorageVolumeId.
 */
public class BorgStorageSystem extends BaseStorageSystem  implements StorageSystem{
    
    protected SalManagementPath mySmp;
    private SalLoggerI myLogger;
    
   CvInstance myCvInstance;
  

    // cache for host_computer systems
    UnlockableProtectedHashMap myHostComputerSystemsCache = new UnlockableProtectedHashMap();
    /// cache for ALL storage_volumes on the array
    UnlockableProtectedHashMap myStorageVolumesCache = new UnlockableProtectedHashMap();


    public StorageVolumeId createStorageVolume(long sizeInMb, StorageVolumeType svt, RaidLevel raid, String name,
                                               StoragePoolId spid, FolderId fid, boolean block)
            throws SalServerException {
        // The firmware or protocol feature check applies only to ORIGINAL and EVA_CONTAINER volume
        // types. Any other type skips it.
        if ((svt.equals(StorageVolumeType.ORIGINAL) && !arrayFeatureAvailable(StorageArrayFeatureEnum.CREATE_EVA_STORAGE_VOLUME)) ||
            (svt.equals(StorageVolumeType.EVA_CONTAINER) && !arrayFeatureAvailable(StorageArrayFeatureEnum.CREATE_EVA_CONTAINER))) {
            throw new SalServerException("Creation not supported by this EVA firmware or " +
                                                             myCvInstance.getBorgProtocol().toString() + " protocol",
                                                             2310364201027109425L);
        }
        if (spid == null) {
            throw new SalServerException("StoragePoolId was null", 2310364201027109426L);
        }

        BorgStoragePool sp = null;

        // validate storage pool
        try {
            sp = (BorgStoragePool) getStoragePool(spid);
        }
        catch (SystemElementNotFoundException senf) {
            throw new SalServerException("StoragePool not found", 2310364201027109411L);
        }

        BorgConnection connection = null;
        StorageVolumeId newSvid = null;
        if  ((name == null) || (name.length() < 1)){
            throw new SalServerException("StorageVolume name was not specified",
                    2310364201027109426L );
        }
         if (!isVdNameUnique(name, myStorageVolumesCache,true)){
             SalServerException e = new SalServerException("createStorageVolume failed for: " + getName() + " name = '" + name + "' - name already in use",
                                                           2310364201027108886L);
             myLogger.logException("createStorageVolume failed", e);
             throw e;
        }

        // The minimum is 1024 MB because the request below is sent in whole GB.
        if (sizeInMb < 1024l) {
            throw new SalServerException("Creation size too small (min 1GB) ", 2310364201027108887L);
        }

        try {
            connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!connection.connect()) {
                throwSSEConnectionException("creating storage volume", null);
            }
            BorgTransaction transaction = new BorgTransaction(connection);
            // Integer division truncates the size, so 2047 MB is requested as 1 GB.
            if ( transaction.execTransaction(BorgMessages.getCreateVdRequest(this, svt, raid, name, sp, sizeInMb / 1024, fid))) {
                // operation succeeded, now we just need to waitfor the object to
                // show up on the refresh. if this is a blocking call

                try {

                    // now get the name which will be in the response
                    // message. This name should be sufficient to
                    // name this volume
                    String svBorgName = BorgMessages.getFirstElementValue(transaction, "objectname");
                    String svName = "unknown";
                    // The first 15 characters of the returned object name are dropped. A name of
                    // 15 characters or fewer leaves svName as "unknown".
                    if (svBorgName.length() > 15) {
                        svName = svBorgName.substring(15);
                    }
                    String hsvSvId = BorgMessages.getFirstElementValue(transaction, "objectid");
                    newSvid = new StorageVolumeId(hsvSvId,
                                                  BorgStorageVolume.getNameFromObjectName(svName),
                                                          BorgStorageVolume.getPathFromObjectName(svName),
                                                          getStorageSystemId(),  new WWN128(0, 0), svt, sp.getStoragePoolId());

                    myLogger.log3("created new volume: " + newSvid.getName());

                   // The volume is registered before it is found on the array, so the polling loop
                   // below has an object to refresh.
                   BorgStorageVolume bsv = addConstructingVolume(newSvid, svt, raid, spid, block);

                    // Non-blocking calls make one refresh pass. Blocking calls refresh every 5 s
                    // until the volume is found or more than 120000 ms (2 min) have passed.
                    long stWaitTime = System.currentTimeMillis();

                    while (true) {
                        // A refresh failure is only logged, so one transient error does not abort
                        // the wait. The loop's exit checks still run.
                        try {
                            bsv.refreshFromArray(connection);
                            // Update SP since free space will
                            // have changed
                            sp.refreshFromArray(connection);
                            // The folder tree is refreshed from the new volume's parent, so the
                            // volume appears under its folder.
                            BorgFolder.refreshFolderTreeFromId(this, connection, bsv.myParentId, name);
                        }
                        catch (Exception ex1) {
                            myLogger.log3("Refresh failed for created storage volume : " +  bsv.getName());
                        };

                        if (!block) {
                            break;
                        }
                        if (bsv.foundOnArray()) {
                            break;
                        }
                        if (System.currentTimeMillis() - stWaitTime > 120000) {
                            break;
                        }
                        try {
                            // An interrupt is swallowed, and polling goes on to the next pass.
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException ex1) {
                        };


                    }
                    // Only a blocking call fails on timeout. A non-blocking call returns the new
                    // id even if the volume has not shown up yet.
                    if (block && (!bsv.foundOnArray())){
                        String msg = "creation failed for volume: " + name + " - did not show up on array after 2min";
                        myLogger.log1(msg);
                        throw new SalServerException(msg, 2310364201027109427L);
                    }
                }
                catch (BorgNoSuchElementException bnse) {
                    String msg = "creation failed for volume: " +  getName();
                    myLogger.logException(msg, bnse);
                    throw new SalServerException(msg +  bnse.toString(), 2310399385399197743L);
                }

            }
            else {
                // Response code 600054 marks this system unmanaged before the failure is thrown.
                if (transaction.getResponseCode()  == 600054) {
                    setUnmanaged();
                }

                SalServerException e = new SalServerException("create failed: " + " - " +
                                                              CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" +
                                                              transaction.getResponseDecription(), 2310364201027109427L);
                myLogger.log1(e.toString());
                throw e;
            }



        }
        catch (BadConnection bc) {
            throwSSEConnectionException("creating storage volume", bc);
        }
        finally {
            // This runs on success and on failure. The connection is always released and the
            // volume state is always flagged as updated.
            if (connection != null) {
                connection.disconnect();
            }
            setSvUpdated();

        }



        return newSvid;
    }

     public void deletePresentationTarget(PresentationTargetId ptid) throws
            SystemElementNotFoundException, SalServerException {
        if (myCvInstance.isDisabled()) {
            throw new SalServerException("Appliance disabled", 2310399385399197731L);
        }

        // The thread name stays set to this system and operation after the method returns.
        Thread.currentThread().setName(getName() + ":" + "deletePresentationTarget");
        BorgConnection connection = null;
        int count = 0;
        BorgTransaction transaction;

        try {
            connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!connection.connect()) {
                throwSSEConnectionException("delete presentation target", null);
            }

            // Only response code 60018 is retried, with 5 s between attempts. Because count <= 2
            // allows two retries, there are at most 3 attempts.
            do {
                count++;
                transaction = new BorgTransaction(connection);
                if (transaction.execTransaction(BorgMessages.getDeleteHostRequest(getHsvId(), ptid.getId().toString()))) {
                    // On success the host is dropped from the cache right away, without waiting
                    // for a refresh.
                    myHostComputerSystemsCache.remove(ptid);
                    return;
                }
                if ((transaction.getResponseCode() == 60018) && count <= 2) {
                    if (transaction.getResponseCode()  == 600054) {
                        setUnmanaged();
                    }

                    myLogger.log3("deletePresentationTarget from StorageSystem: " + getName() +
                                 " is failing with " + CvInstance.ourExtApiName + " error code=" +
                                  transaction.getResponseCode() + " - retrying after 5s sleep");
                    try { Thread.sleep(5000); }
                    catch (InterruptedException ignore) { };

                }
                else {
                    break;
                }
            }
            while (true);

            SalServerException ex = new SalServerException("deletePresentationTarget, for StorageSystem: " + getName() + " - " +
                                                          CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" +
                                                          transaction.getResponseDecription(), 2310399385399197730L);
            myLogger.logException("setComments()", ex);

        }

        catch (BadConnection bce) {
            throwSSEConnectionException("delete presentation target", bce);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Hosts are flagged as updated whether the delete succeeded or not.
            setHostsUpdated();
        }
    }


    public List listPresentationTargetIds() {
        ArrayList list = new ArrayList();

        if (!myCvInstance.isDisabled()) {
            // Iteration runs over a copy of the keys, so the cache can change during the loop. An
            // entry can vanish between the copy and get(), so null and deleted entries are
            // skipped.
            List hcs = new ArrayList(myHostComputerSystemsCache.keySet());
            for (Iterator hit = hcs.iterator(); hit.hasNext(); ) {
                PresentationTargetId ptid = (PresentationTargetId) hit.next();
                BorgHostComputerSystem bhcs = (BorgHostComputerSystem) myHostComputerSystemsCache.get(ptid);
                if (bhcs == null || bhcs.isDeleted()) {
                    continue;
                }
                list.add(ptid);
            }
        }
        return list;
    }
    
    public PresentationTarget getPresentationTarget(PresentationTargetId ptid) throws SystemElementNotFoundException {
        // A disabled appliance is reported as not found, so callers handle it the same way as a
        // missing target.
        if (myCvInstance.isDisabled()) {
            throw new SystemElementNotFoundException(ptid.getName() + " Appliance disabled",
                                                     2310399385399197731L);
        }
        BorgHostComputerSystem hcs = (BorgHostComputerSystem) myHostComputerSystemsCache.get(ptid);
        if (hcs == null) {
            throw new SystemElementNotFoundException(ptid.getName() + " Not found.",
                                                     2310364201027109411L);
        }
        return hcs;
    }



        
    // convenience return of all Presentations for this system
        public List listPresentationIds() {
            ArrayList list = new ArrayList();
            
            // A disabled appliance yields an empty list rather than an error.
            if (myCvInstance.isDisabled()) {
                return list;
            }
            
            List svids = new ArrayList(myStorageVolumesCache.keySet());
            for (Iterator vit = svids.iterator(); vit.hasNext();) {
                StorageVolumeId svid = (StorageVolumeId) vit.next();
                BorgStorageVolume bsv = (BorgStorageVolume) myStorageVolumesCache.get(svid);
                if (bsv == null || bsv.isDeleted()) {
                    continue;
                }

                list.addAll(bsv.listPresentationIds());
            }
            
            return list;
        }
        
        // Convenience return of the Presentation with this id
        public Presentation getPresentation(PresentationId pid) throws SystemElementNotFoundException {
            if (myCvInstance.isDisabled()) {
                throw new SystemElementNotFoundException(" Appliance disabled",
                                                         2310399385399197731L);
            }
            
            // all presentations are against vols
            if (((Object) pid.getPresentedObjectId()).getClass() != StorageVolumeId.class) {
                throw new SystemElementNotFoundException("Only StorageVolumes are presented by HSV",
                                                         2310364201027109411L);
            }
            StorageVolumeId svid = (StorageVolumeId) pid.getPresentedObjectId();
            
            BorgStorageVolume bsv = (BorgStorageVolume) getStorageVolume(svid);
            
            return bsv.getPresentation(pid);
        }
        
    public void refresh(boolean full, boolean block)throws SalServerException{
        // Refresh is delegated entirely to the management path.
        mySmp.refresh(full, block);
    }
        
}
