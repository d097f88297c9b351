package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageVolumeId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BorgStorageSystem extends BaseStorageSystem implements
        StorageSystem {

    private SalLoggerI myLogger;
    private SalLoggerI myRefreshLogger;
    CvInstance myCvInstance;

    private long myDeletedTime = 0;

    private long myRefreshCount = 0;
    private String myBridgeUid = "";

    private String myComments = "";

    UnlockableProtectedHashMap myHostComputerSystemsCache = new UnlockableProtectedHashMap();
 
    UnlockableProtectedHashMap myStorageCabinetCache = new UnlockableProtectedHashMap();

    UnlockableProtectedHashMap myStorageVolumesCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myFolderCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStorageDiskDriveCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStorageDiskShelfCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStorageControllerShelfCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStorageControllerCache = new UnlockableProtectedHashMap();

    UnlockableProtectedHashMap myStoragePoolsCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myDrmGroupsCache = new UnlockableProtectedHashMap();

    private UnlockableProtectedHashMap myRefreshInfo = new UnlockableProtectedHashMap();

    private UnlockableProtectedHashMap myStorageSynchronizedCache = new UnlockableProtectedHashMap();

    @Override
    public void setName(String name) throws SalServerException {
        // A disabled appliance ends the call with a log entry only; no exception reaches the
        // caller.
        if (myCvInstance.isDisabled()) {
            myLogger.log1("Set name failed for StorageSystem: " + getName()
                    + " appliance is disabled");
            return;
        }
        // The thread name carries the system name and operation so log lines can be traced to this
        // call. It is not restored afterwards.
        Thread.currentThread().setName(getName() + ":" + "setName");
        int retryCount = 0;
        BorgConnection conn = null; 
        try {
            try {
                // get a connection
                conn = getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
                if (!conn.connect()) {
                    throwSSEConnectionException("set name", null);
                } 
                BorgTransaction trans = new BorgTransaction(conn);
                // set in the borg
                for (;;) {
                    // The counter is bumped before the check, so with "<= 2" there are at most
                    // three attempts and two 5 s sleeps. Attempt 1 gives 1 and attempt 2 gives 2,
                    // both of which retry; attempt 3 gives 3 and ends the loop.
                    retryCount++;             
                    if (trans.execTransaction(BorgMessages.getSetPropertyChangeRequest(this,
                            "storagecell", getHsvId(), "objectname",
                            name))) {
                        // only if set is successful update the cache 
                        updateName(name);
                        return;
                    } else if (trans.getResponseCode() == 60018 && retryCount <= 2) {  
                        if(trans.getResponseCode() == 600054) {
                            setUnmanaged();
                        }
                        myLogger.log3("Changing name of StorageSystem: " + getName() + " is failing with " +CvInstance.ourExtApiName + " error code=" + trans.getResponseCode() + " - retrying after 5s sleep");
                        try {
                            Thread.sleep(5*1000);
                        } catch(InterruptedException ignore) {}
                    } else {
                        break;
                    }
                }
                SalServerException sse = new SalServerException( "Set name failed for StorageSystem: " + getName() +
                        " - " + CvInstance.ourExtApiName + " error: Code=" + trans.getResponseCode() +
                                ", Description=" + trans.getResponseDecription(), 2310399385399197732L);
                myLogger.logException("setName()", sse);
            } catch(BadConnection bc) {
                throwSSEConnectionException("set name", bc);
            }
        } finally {
            // The connection is released on every exit path, including exceptions thrown while
            // connecting.
            if (conn != null) { 
                conn.disconnect();
            } 
            // Change notification is sent only after at least one refresh has run.
            if(myRefreshCount>0) {
                setSsUpdated();
            }
        }
    }

    void updateName(String name) {
        // also update cache
        String curName = getName();
        // The update is skipped only when the new name equals a non-empty current name. A null or
        // empty current name is always overwritten, even with the same value.
        if (curName == null || curName.length() < 1 || !name.equals(curName)) {
            // The id object is renamed before the superclass call. A failure there is printed and
            // swallowed, so the id may carry the new name even though the superclass kept the old
            // one.
            StorageSystemId ssid = getStorageSystemId();
            ssid.setName(name);
            try {
                super.setName(name);
                // The change event is sent whenever a previous name existed, even an empty one.
                if (curName != null) {
                    myLogger.eventable(
                            ssid,
                            SalEventableEnum.OBJECT_PROPERTY_CHANGED,
                            "name changed from:" + curName + ", to:" + name);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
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

    public void setComments(String comment) throws SalServerException {
        if (myCvInstance.isDisabled()) {
            myLogger.log1("setComments failed for StorageSystem: " + getName()
                    + " appliance is disabled");
            return;
        }
        Thread.currentThread().setName(getName() + ":" + "setComments");
        BorgConnection conn = null;
        try {
            try {
                // get a connection
                conn = getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
                if (!conn.connect()) {
                    throwSSEConnectionException("set comments", null);
                } 
                BorgTransaction trans = new BorgTransaction(conn);
                int retryCount = 0;
                // set in the borg
                for (;;) {
                    retryCount++;
                    if (trans.execTransaction(BorgMessages.getSetPropertyChangeRequest(this,
                            "storagecell", getHsvId(), "comments",
                            comment))) {
                        // only if set is successful set in the cache
                        myComments = comment;
                        myLogger.log3("Changed comments of StorageSystem: " + getName() + ", to: " + comment);
                        return;
                    } else if (trans.getResponseCode() == 60018 && retryCount <= 2) {
                        if(trans.getResponseCode() == 600054) {
                            setUnmanaged();
                        }
                        myLogger.log3("Changing comments of StorageSystem: " + getName() + " is failing with " +CvInstance.ourExtApiName + " error code=" + trans.getResponseCode() + " - retrying after 5s sleep");
                        try {
                            Thread.sleep(5*1000);
                        } catch(InterruptedException ignore) {}
                    } else {
                        break;
                    }
                }
                SalServerException sse = new SalServerException( "Set comments failed for StorageSystem: " + getName() +
                     " - " + CvInstance.ourExtApiName + " error: Code=" + trans.getResponseCode() +
                     ", Description=" + trans.getResponseDecription(), 2310399385399197734L);
                myLogger.logException("setComments()", sse);    
                // A failure after the retries is thrown to the caller after logging.
                throw sse;
            } catch(BadConnection bc) {
                throwSSEConnectionException("set comments", bc);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if(myRefreshCount>0) {
                setSsUpdated();
            }
        }
    }

    String getBridgeUid() {
        return myBridgeUid;
    }

    SalLoggerI getRefreshLogger() {
        return myRefreshLogger;
    }

    List listBorgDrmGroupIds() {
        // A copy of the key set is returned so callers can iterate while the cache changes.
        return new ArrayList(myDrmGroupsCache.keySet());
    }

    BorgDrmGroup getBorgDrmGroup(StorageObjectId soid) {
        return (BorgDrmGroup)myDrmGroupsCache.get(soid);
    }

    void putBorgDrmGroup(StorageObjectId soid, BorgDrmGroup drg) {
        myDrmGroupsCache.put(soid, drg);
        setDrUpdated();
    }

    void deleteBorgDrmGroup(StorageObjectId soid) {
        // The group is marked deleted before it leaves the cache. The update flag is set even when
        // no group was found.
        BorgDrmGroup drg = (BorgDrmGroup) myDrmGroupsCache.get(soid);
        if(drg != null) {  
            drg.setDeleted();
            myDrmGroupsCache.remove(soid);
        } 
        setDrUpdated();
    }

    public void deleteConsistencySet(StorageObjectId replicationGroupId, boolean deleteDestStorageVolumes) 
    throws SystemElementNotFoundException, SalServerException,  SalServerException {
        if (myCvInstance.isDisabled()) {
            // Unlike setName and setComments, which log and return, a disabled appliance makes
            // this call fail with an exception.
            throw new SalServerException( "Appliance disabled", 2310399385399197731L);
        }
        try {

            BorgDrmGroup cs = getBorgDrmGroup(replicationGroupId);
            SalServerException sme = null;
            if(cs == null) {
                throw new SystemElementNotFoundException(replicationGroupId.getName()+" Not found.", 2310364201027109635L);
            } 
            
            boolean isSource = false;
            boolean srcSSOperational = false;
            boolean destSSOperational = false;
            BorgStorageSynchronized stsy = cs.myBstsy;
        
            try {
                if (cs.isSource() == true) {
                    isSource = true;
                    srcSSOperational = getState().isStateOperational();
                    if (stsy != null) {
                        BorgDrmGroup drg = stsy.getTargetBorgDrmGroup();
                        if (drg == null) {
                            ;
                        } else {
                            if(drg.myStorageSystem.getState().isStateOperational()) {
                                destSSOperational = true;
                            }    
                        }
                    }
                } else  {
                    // it is the destination cell
                    destSSOperational = getState().isStateOperational();
                    if(stsy != null) {
                        BorgDrmGroup drg = stsy.getSourceBorgDrmGroup();
                        if (drg == null) {
                            ;
                        } else {
                            if(drg.myStorageSystem.getState().isStateOperational()) {
                                srcSSOperational = true;
                            }
                        }
                    }
                }
            } catch(Exception ex) {
                // Any failure while reading either side's state aborts the delete before anything
                // is changed.
                sme = new SalServerException(ex.toString(), 2310364201027109889L);
                myLogger.log1(sme.toString());
                throw sme;
            }
            if(isSource == false && srcSSOperational == true) {  
                // the source side is operational, so the delete is done there
                myLogger.log3("calling deleteConsistencySet() on the active source side");
                // stsy is non-null here because srcSSOperational only becomes true on the
                // destination branch when stsy is set. The whole request, including
                // deleteDestStorageVolumes, is handed to the source system and nothing is done on
                // this side.
                BorgDrmGroup srcCs = stsy.getSourceBorgDrmGroup();
                srcCs.myStorageSystem.deleteConsistencySet(srcCs.getStorageObjectId(), deleteDestStorageVolumes);
                return; 
            }
            try { 
                // Presented destination volumes are only checked when the destination is
                // operational; an unreachable destination does not block the delete.
                if (destSSOperational == true) {
                    if(cs.anyDestStorageVolumePresented()) {
                        sme = new SalServerException("cannot delete because a destination VD is presented", 2310364201027109424L);
                        myLogger.log1(sme.toString());
                        throw sme;
                    }
                }
            } catch(SalServerException ex) {
                sme = new SalServerException(ex.toString(), 2310364201027109889L);
                myLogger.log1(sme.toString());
                throw sme;
            }
            if(deleteDestStorageVolumes == true) {
                // Removing members and their replicas needs both systems operational. Without that
                // flag the group is deleted with whichever side is reachable.
                if(srcSSOperational == false || destSSOperational == false) {
                    sme = new SalServerException("cannot delete and remove members when source or destination system in inoperative", 2310364201027109424L);
                    myLogger.log1(sme.toString());
                    throw sme;
                }
                try {
                    List svids =  cs.listMembers();  
                    Iterator svidIt = svids.iterator();
                    while(svidIt.hasNext()) {
                        StorageVolumeId svid = (StorageVolumeId)svidIt.next();
                        myLogger.log3("calling "+cs.getName()+".removeMemberDeleteReplica(" + svid.getName() +")");
                        cs.removeMemberDeleteReplica(svid);
                    }
                } catch(SalServerException sse) {
                    throw new SalServerException(sse.toString(), 2310364201027109889L);
                }
            } else {
                // When deleteDestStorageVolumes is false, the group is deleted regardless of which side is reachable.
            
                Thread.currentThread().setName(getName() + ":" + "deleteConsistencySet");
                int retryCount = 0;
                BorgConnection conn = null;
                boolean deleted = false;
                try {
                    // get a connection  
                    conn = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
                    if (!conn.connect()) {  
                        throwSSEConnectionException("delete replication group", null);
                    }  
                    for (; ; ) {
                        retryCount++;
                        // A fresh transaction is built for every attempt, unlike setName and
                        // setComments, which reuse one across retries.
                        BorgTransaction trans = new BorgTransaction(conn);
                        if (trans.execTransaction(BorgMessages.getDeleteDrGroupRequest(getHsvId(), replicationGroupId.getId().toString()))) {
                            // mark these objects as deleted
                            synchronized(cs.myStorageVolumes) {
                                Iterator svIt = cs.myStorageVolumes.iterator();
                                while(svIt.hasNext()) {
                                    BorgStorageVolume bsv = (BorgStorageVolume)svIt.next();
                                    bsv.removeRemoteInfo();
                                    cs.myStorageSystem.setSvUpdated();
                                }
                            }
                            cs.setDeleted();
                            deleted = true;
                            // if I am the source, then mark all the dest 
                            // objects as deleted also  
                            if(isSource == true && stsy != null) {
                                BorgDrmGroup destCs = stsy.getTargetBorgDrmGroup();
                                if(destCs != null && destCs.isDeleted() == false) {
                                    // Destination objects are only marked deleted here when the
                                    // destination system is reachable over this connection;
                                    // otherwise they are left as they are.
                                    if(destCs.myStorageSystem.isReachable(conn) == true) {
                                        // mark these objects as deleted now too.
                                        synchronized(destCs.myStorageVolumes) {
                                            Iterator svIt = destCs.myStorageVolumes.iterator();
                                            while(svIt.hasNext()) {
                                                BorgStorageVolume bsv = (BorgStorageVolume)svIt.next();
                                                bsv.removeRemoteInfo();
                                                destCs.myStorageSystem.setSvUpdated();
                                            }
                                        }
                                        destCs.setDeleted();
                                    } 
                                }
                            }
                            break;
                        } else if ((trans.getResponseCode() == 60018 || trans.getResponseCode() == 600019) && retryCount <= 2) {
                            if(trans.getResponseCode() == 600054) {
                                setUnmanaged();
                            }
                            myLogger.log3("deleteConsistencySet from StorageSystem: " + getName() + " is failing with " +CvInstance.ourExtApiName + " error code=" + trans.getResponseCode() + " - retrying after 5s sleep");
                            try {
                                if (trans.getResponseCode() != 60019) {
                                    Thread.sleep(50*1000);  // wait for a bit 
                                }
                                Thread.sleep(5*1000);
                            } catch(InterruptedException ignore) {}  
                        } else {
                            SalServerException sse = new SalServerException( "deleteConsistencySet, for StorageSystem: " + getName() +
                                " - " + CvInstance.ourExtApiName + " error: Code=" + trans.getResponseCode() +
                                ", Description=" + trans.getResponseDecription(), 2310399385399197747L);
                            myLogger.logException("deleteConsistencySet()", sse);    
                            throw sse;
                        }
                    }
                } catch(BadConnection bce) {
                    throwSSEConnectionException("delete replication group", bce);
                } finally {
                    // The cache entry is dropped only after a confirmed delete, so a failed or
                    // retried delete leaves the group cached.
                    if (deleted == true) {
                        myDrmGroupsCache.remove(replicationGroupId);
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            if (sme != null) {
                throw sme;
            }


        } finally {
            // Runs on every exit, including the early return after delegating and every thrown
            // exception.
            setDrUpdated();
        }
    }
    
    void putRefreshInfo(String key, String info) {
        myRefreshInfo.put(key, info);
    }

    String getRefreshInfo(String key) {
        return (String)myRefreshInfo.get(key);
    }
    
    private void clearRefreshInfo() {
        myRefreshInfo.clear();
    }

   

    /**
     * A null volume id matches any volume on that side; deleted entries are never listed.
     */
    public List listStorageSynchronizedIds(StorageVolumeId sSvid, 
                                           StorageVolumeId tSvid) {
        ArrayList list = new ArrayList();
        Iterator stsyIt = myStorageSynchronizedCache.keySet().iterator();
        while(stsyIt.hasNext()) {
            BorgStorageSynchronized bstsy = 
                    (BorgStorageSynchronized)myStorageSynchronizedCache.get
                    (stsyIt.next());
            if(bstsy != null && bstsy.isDeleted() == false) {
                if((sSvid==null ||
                    sSvid.equals(bstsy.getSourceBorgStorageVolume().
                                 getStorageVolumeId()))
                   && (tSvid==null || 
                       tSvid.equals(bstsy.getTargetBorgStorageVolume().
                                    getStorageVolumeId())))
                    list.add(bstsy.getStorageSynchronizedId());
            }
        }
        return list;               
    }

    BorgStorageSynchronized getBorgStorageSynchronized(StorageSynchronizedId 
                                                       stsyId) {
        return (BorgStorageSynchronized)myStorageSynchronizedCache.get(stsyId);
    }

    void addBorgStorageSynchronized(BorgStorageSynchronized bss) {
        myStorageSynchronizedCache.put(bss.getStorageSynchronizedId(), bss);
        setSvUpdated();
    }

    /**
     * The entry is marked deleted and removed by key. The update flag is set only when an entry
     * was found.
     */
    void removeBorgStorageSynchronized(StorageSynchronizedId stsyId) {
        BorgStorageSynchronized candidate = (BorgStorageSynchronized)
                myStorageSynchronizedCache.get(stsyId);
        if(candidate != null) {
            try {
                candidate.setDeleted();
                myStorageSynchronizedCache.remove(stsyId);
            } finally {
                // Sets the update flag even if marking the entry deleted throws.
                setDrUpdated();
            }
        }
    }

    void removeBorgStorageSynchronized(StorageObjectId stoId) {
        try {
            Iterator stsyIt = myStorageSynchronizedCache.keySet().iterator();
            while(stsyIt.hasNext()) {
                BorgStorageSynchronized candidate = (BorgStorageSynchronized)
                        myStorageSynchronizedCache.get(stsyIt.next());
                if(candidate != null) {
                    if(stoId.equals(candidate.getStorageSynchronizedId().
                                    getSourceStorageObjectId()) ||
                       stoId.equals(candidate.getStorageSynchronizedId().
                                    getTargetStorageObjectId())) {
                        myRefreshLogger.log3("Deleting StorageSynchronized: "
                                            +candidate.getName());
                        candidate.setDeleted();
                        // Removing through the iterator keeps this scan valid. The by-id overload
                        // removes from the map directly, so callers iterating the map must restart
                        // after it.
                        stsyIt.remove();
                    }
                }
            }
        } finally {
            setDrUpdated();
        }
    }

    /**
     * Marks all cached objects of this storage system as deleted and clears
     * the caches.
     */

    synchronized void setDeleted() {
        try {
            myLogger.log1("deleting StorageSystem: " + getName() + ", starting.");
            // Records when this system was marked deleted.
            myDeletedTime = System.currentTimeMillis();
            updateLinkedSystems();

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting HostComputerSystems");
            Iterator hit = myHostComputerSystemsCache.keySet().iterator();
            while (hit.hasNext()) {
                BorgHostComputerSystem bhcs = (BorgHostComputerSystem) myHostComputerSystemsCache.get(hit.next());
                bhcs.setDeleted();
            }
            myHostComputerSystemsCache.clear();

            
            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StoragePools");
            // Each pool gets its volume membership removed before the volumes themselves are
            // marked deleted below.
            Iterator pit = myStoragePoolsCache.keySet().iterator();
            while (pit.hasNext()) {
                BorgStoragePool sp = (BorgStoragePool) myStoragePoolsCache.get(pit.next());
                sp.setDeleted();
                List members = sp.listStorageVolumes();
                Iterator vit = members.iterator();
                while (vit.hasNext()) {
                    StorageVolumeId svid = (StorageVolumeId) vit.next();
                    sp.removeStorageVolume(svid);
                }
            }
            myStoragePoolsCache.clear();

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageVolumes");
            Iterator it = myStorageVolumesCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageVolume sv = (BorgStorageVolume) myStorageVolumesCache.get(it.next());
                sv.setDeleted();
            }
            myStorageVolumesCache.clear();

           
            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageDiskDrives");
            it = myStorageDiskDriveCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageDiskDrive sd = (BorgStorageDiskDrive) myStorageDiskDriveCache.get(it.next());
                sd.setDeleted();
            }
            myStorageDiskDriveCache.clear();

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageDiskShelves");
            it = myStorageDiskShelfCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageDiskShelf sh = (BorgStorageDiskShelf) myStorageDiskShelfCache.get(it.next());
                sh.setDeleted();
            }
            myStorageDiskShelfCache.clear();

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageControllerShelves");
            it = myStorageControllerShelfCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageControllerShelf sh = (BorgStorageControllerShelf) myStorageControllerShelfCache.get(it.next());
                sh.setDeleted();
            }
            myStorageControllerShelfCache.clear();
            
            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageCabinet");
            it = myStorageCabinetCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageCabinet sc = (BorgStorageCabinet) myStorageCabinetCache.get(it.next());
                sc.setDeleted();
            }
            myStorageCabinetCache.clear();

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageController");
            it = myStorageControllerCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageController sc = (BorgStorageController) myStorageControllerCache.get(it.next());
                sc.setDeleted();
            }
            myStorageControllerCache.clear();


            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting DRGroups");
            // The DR group and folder caches are also locked on the map object itself while being
            // cleared.
            synchronized (myDrmGroupsCache) {
                it = myDrmGroupsCache.keySet().iterator();
                while (it.hasNext()) {
                    BorgDrmGroup drg = (BorgDrmGroup) myDrmGroupsCache.get(it.next());
                    drg.setDeleted();
                }
                myDrmGroupsCache.clear();
            }


            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting Folders");
            synchronized (myFolderCache) {
                it = myFolderCache.keySet().iterator();
                while (it.hasNext()) {
                    BorgFolder f = (BorgFolder) myFolderCache.get(it.next());
                    f.setDeleted();
                }
                myFolderCache.clear();
            }

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageSynchronized");
            // Each non-null entry is removed by its own id and the loop starts over. This relies
            // on every key being the entry's own StorageSynchronizedId, as
            // addBorgStorageSynchronized stores them; each pass shrinks the map until only null
            // values are left.
            it = myStorageSynchronizedCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageSynchronized stsy = (BorgStorageSynchronized) myStorageSynchronizedCache.get(it.next());
                if (stsy != null) {
                    removeBorgStorageSynchronized(stsy.getStorageSynchronizedId());
                    // restart iteration, the map was modified; otherwise concurrent modification exception
                    it = myStorageSynchronizedCache.keySet().iterator();
                }
            }

            // Drops any keys whose value was null, which the loop above skips without removing.
            myStorageSynchronizedCache.clear();

            if(myRefreshCount>0) {
                setSsUpdated();
            }   

            myLogger.log1("deleting StorageSystem: " + getName() +", done.");

        } catch(Exception ignore) {
            myLogger.logIgnoredException(ignore);
        }
    } 




}
