package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageVolume;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN128;
import java.util.Iterator;
import java.util.List;

/**
 * A volume on a Borg storage system. Replica creation (snapshot, snapclone, replicate to
 * container) sends one array transaction at a time per volume, guarded by syncObject. Every such
 * path marks the system's volume list as updated, even when it fails.
 */
public class BorgStorageVolume extends BaseStorageVolume implements StorageVolume
{
    private SalLoggerI              myLogger;
    BorgStorageSystem               myStorageSystem;
    StorageVolumeType               myType;
    private String                  myHsvHexId = "";
    String                          myCloneSrcVdHexId = "";
    String                          myFamilyName = "";
    BorgStorageVolume               myCloneSrc = null;
    boolean                         myAmCopying = false;
    String                          myParentId = "";  //last known parent folder id

    private Object                  syncObject = new Object();     //serializes transactions against the array
    private long                    myDeletedTime = 0;

    /**
     * Polls the clone source every 5 seconds until it leaves COPYING or waitSec runs out, and
     * marks cloning complete only if the source is no longer copying. With no clone source this
     * only marks the volume list updated. waitSec*1000 is computed as an int before widening, so
     * waitSec must stay below 2147484. For example, waitSec 120 gives 120000 ms, about 24 polls.
     */
    private void waitForCloneSourceToUnshare(int waitSec)
    {
        myStorageSystem.setSvUpdated();
        long waitms = waitSec*1000;
        if (myCloneSrc != null)
        {
            try
            {
                if (myCloneSrc.getState().equals(StorageObjectStateEnum.COPYING))
                {
                    // Refresh before the first loop test so the decision uses array state, not the
                    // cached state that made it look copying.
                    myCloneSrc.refreshFromArray();
                    long stTime = System.currentTimeMillis();
                    while (myCloneSrc.getState().equals(StorageObjectStateEnum.COPYING) && (System.currentTimeMillis()-stTime < waitms))
                    {
                        myLogger.log4("Waiting for source of clone '" + getName() + "' to show non copy state");
                        try
                        {
                            // Interrupts are swallowed, so an interrupted thread keeps polling
                            // until the deadline.
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException ex1)
                        {
                            //ignore
                        }
                        myCloneSrc.refreshFromArray();
                    }
                    if (myCloneSrc.getState().equals(StorageObjectStateEnum.COPYING))
                    {
                        myLogger.log4("After 2 min, the source of clone '" + getName() + "' is still showing copy state - not waiting any longer");
                    }
                }
                // Also reached when the source was never copying; cloning is then marked complete
                // without waiting.
                if (!myCloneSrc.getState().equals(StorageObjectStateEnum.COPYING))
                {
                    setCloningComplete();
                }
            }
            catch(SalServerException ex)
            {
                myLogger.logIgnoredException(ex);
            }
        }
    }

    void setUnDeleted()
    {
        // A deleted time of 0 means not deleted; any nonzero value means deleted.
        myDeletedTime = 0;
    }
    boolean isDeleted()
    {
        return (myDeletedTime != 0);
    }
    long getDeletedTime()
    {
        return myDeletedTime;
    }

    /**
     * Creates a snapshot of this volume and returns its synchronized id. A given name only has to
     * be unique among this volume's replicas. When block is set, waits up to 600000 ms (10
     * minutes) for the replica to finish constructing. Throws if the copy type is not available.
     */
    private StorageSynchronizedId doSnapshot(BorgConnection connection, String targetVolName, CopyType ct, boolean block) throws SalServerException
    {
        if (copyTypeIsAvailable(ct))
        {
            BorgTransaction transaction = new BorgTransaction(connection);

            CopyType ctToUse = ct;
            // Stays null for copy types outside the two snapshot families, so the new id and
            // constructing volume then carry no type.
            StorageVolumeType ty = null;
            String tVolName = targetVolName;

            // reject a given name that is already used by another replica
            if ((tVolName != null) && (tVolName.length() > 0) &&
                !myStorageSystem.isVdNameUnique(tVolName, listReplicas()))
            {
                SalServerException e = new SalServerException("Snapshot failed for: " + getName()
                                                                      + "snapshot name = '"
                                                                      + tVolName
                                                                      + "' - snapshot name already in use",
                                                              2310364201027108886L);
                myLogger.logException("snapshot failed", e);
                throw (e);
            }

            // SNAPSHOT_DEFAULT prefers fully allocated and falls back to space efficient. If
            // neither is available it stays fully allocated and the array request decides.
            if (ct.equals(CopyType.SNAPSHOT_DEFAULT))
            {
                ctToUse = CopyType.SNAPSHOT_FULLY_ALLOCATED;
                ty = StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
                if (! copyTypeAvailable(ctToUse))
                {
                    if (copyTypeAvailable(CopyType.SNAPSHOT_SPACE_EFFICIENT))
                    {
                        ctToUse = CopyType.SNAPSHOT_SPACE_EFFICIENT;
                        ty = StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT;
                    }
                }
            }
            else if (   ctToUse.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED) ||
                        ctToUse.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0) ||
                        ctToUse.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1) ||
                        ctToUse.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5))

            {
                ty = StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
            }
            else if (   ctToUse.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT) ||
                        ctToUse.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID0) ||
                        ctToUse.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID1) ||
                        ctToUse.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5))
            {
                ty = StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT;
            }

            BorgStorageVolume replicaBsv = null;
            StorageSynchronizedId stsyId = null;
            StorageVolumeId newSvid = null;
            try
            {
                // The array request and the cache update run under one lock, so another
                // transaction on this volume cannot slip in between them.
                synchronized (syncObject)
                {
                    if (! transaction.execTransaction(BorgMessages.getSnapshotRequest(ctToUse, myStorageSystem, this, tVolName, null)))
                    {
                        // Response code 600054 makes the storage system unmanaged before the
                        // failure is raised.
                        if (transaction.getResponseCode() == 600054)
                        {
                            myStorageSystem.setUnmanaged();
                        }
                        String msg = "replication failed for volume: " + getName() +
                              " - " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() +
                              ", Description=" + transaction.getResponseDecription();
                        myLogger.log1(msg);
                        SalServerException e = new SalServerException(msg, 2310399385399197744L);
                        throw (e);
                    }

                    try
                    {
                        String svBorgName = BorgMessages.getFirstElementValue(transaction, "objectname");
                        String objName = "unknown";
                        // Names of 15 characters or fewer become "unknown". A 20-character object
                        // name keeps its last 5 characters.
                        if (svBorgName.length() > 15)       //strip the fixed-length prefix
                        {
                            objName = svBorgName.substring(15);
                        }
                        String hsvSvId = BorgMessages.getFirstElementValue(transaction, "objectid");
                        // The WWN starts as zero. doSnapclone treats an all-zero WWN as not yet
                        // refreshed from the array.
                        newSvid = new StorageVolumeId(hsvSvId, getNameFromObjectName(objName), getPathFromObjectName(objName), myStorageSystem.getStorageSystemId(), new WWN128(0L, 0L), ty, null);
                        myLogger.log3("replication created new volume: " + newSvid.getName());
                        replicaBsv = myStorageSystem.addConstructingVolume(newSvid, ty, ctToUse, getStoragePoolId(), this, block);

                        //propagate my old family name as his new family name, unless I am an mc...
                        String snapFamilyName = myFamilyName;
                        // A mirror clone starts a new family named after itself; any other source
                        // passes its own family name on.
                        if (myType.equals(StorageVolumeType.MIRROR_CLONE))
                        {
                            snapFamilyName = getName(); //self is root of mc family
                        }
                        replicaBsv.myFamilyName = snapFamilyName;

                        stsyId = genStSyId(replicaBsv, ctToUse);
                        // Reconcile synchronized entries now that the array reports a new replica
                        // for this volume.
                        updateStorageSynchronized();
                    }
                    catch (BorgNoSuchElementException bnse)
                    {
                        String msg = "replication failed for volume: " + getName();
                        myLogger.logException(msg, bnse);
                        SalServerException e = new SalServerException(msg + bnse.toString(), 2310399385399197743L);
                        throw (e);
                    }
                }
            }
            catch (BadConnection bc)
            {
                throwRFEConnectionException("replication", bc);
            }
            finally
            {
                // Runs on success, failure and connection errors alike.
                myStorageSystem.setSvUpdated();
            }
            // When blocking succeeds, the returned id points at the active volume. On timeout it
            // falls through and returns the id of the still-constructing replica.
            if (stsyId != null && block)
            {
                StorageVolumeId activeSvid = blockUntilAvailable(replicaBsv.getStorageVolumeId(), 600000L);
                if (activeSvid != null)
                {
                    stsyId.setTargetStorageObjectId(activeSvid);
                    return stsyId;
                }
                else
                {
                    String msg = "Replica " + newSvid.getName() + " did not complete constructing during maximum blocking time";
                    myLogger.log3(msg);
                }
            }
            else if (replicaBsv != null)
            {
                try
                {
                    replicaBsv.refreshFromArray();
                }
                catch(SalServerException ex)
                {
                    myLogger.logIgnoredException(ex);
                }
            }
            // The folder tree refresh starts at the replica's parent folder, or this volume's
            // folder if the replica has none yet.
            String parentId = replicaBsv.myParentId;        //prefer the replica's parent folder
            if (parentId == null || parentId.length() < 1)
            {
                parentId = myParentId;                      //if not, use self info
            }
            BorgFolder.refreshFolderTreeFromId(myStorageSystem, connection, parentId, "");
            return (stsyId);
        }
        else
        {
            SalServerException e = new SalServerException("Snapshot failed for: " + getName()
                                                                      + "' - copy type "
                                                                      + ct.toString()
                                                                      + " not available",
                                                    2310364201027109429L);
            myLogger.logException("Snapshot rejected: ", e);
            throw (e);
        }
    }

    /**
     * Replicates this volume into an existing container volume. MIRROR_CLONE uses the mirror
     * request; every other copy type uses the replicate request. When block is set, waits up to
     * 3600000 ms (one hour) for the container.
     */
    private StorageSynchronizedId doReplicateToContainer(BorgConnection connection, BorgStorageVolume container, CopyType ct, boolean block) throws SalServerException
    {
        BorgTransaction transaction = new BorgTransaction(connection);

        StorageSynchronizedId stsyId = null;

        try
        {
            synchronized (syncObject)
            {
                try
                {
                    myLogger.log3("Replicating '" + getName() + "', to container: " + container.getName());
                    if (ct.equals(CopyType.MIRROR_CLONE))
                    {
                        if (! transaction.execTransaction(BorgMessages.getMirrorToContainerRequest(myStorageSystem, this, container)))
                        {
                            if (transaction.getResponseCode() == 600054)
                            {
                                myStorageSystem.setUnmanaged();
                            }
                            SalServerException e = new SalServerException("replication failed for : " + getName() +
                                                                " - " + CvInstance.ourExtApiName +
                                                                " error: Code=" + transaction.getResponseCode() +
                                                                ", Description=" + transaction.getResponseDecription(),
                                                                2310399385399197760L);
                            myLogger.log1(e.toString());
                            throw (e);
                        }
                    }
                    else
                    {
                        if (! transaction.execTransaction(BorgMessages.getReplicateToContainerRequest(myStorageSystem, this, container, ct)))
                        {
                            if (transaction.getResponseCode() == 600054)
                            {
                                myStorageSystem.setUnmanaged();
                            }
                            SalServerException e = new SalServerException("replication failed for : " + getName() +
                                                                " - " + CvInstance.ourExtApiName +
                                                                " error: Code=" + transaction.getResponseCode() +
                                                                ", Description=" + transaction.getResponseDecription(),
                                                                2310399385399197760L);
                            myLogger.log1(e.toString());
                            throw (e);
                        }
                    }

                    // Both volumes are refreshed before container.myCloneSrc is read. If a refresh
                    // fails, the cached state is used.
                    try
                    {
                        container.refreshFromArray();
                        refreshFromArray();
                    }
                    catch (SalServerException ignore)
                    {
                        myLogger.logIgnoredException(ignore);
                    }

                    // Clone bookkeeping is done only when the container does not already name a
                    // clone source.
                    if (container.myCloneSrc == null)
                    {
                        // Only an EVA_CONTAINER is retyped by copy-type family; a container of any
                        // other type keeps its type.
                        if (container.getType().equals(StorageVolumeType.EVA_CONTAINER))
                        {
                            if (ct.equals(CopyType.MIRROR_CLONE))
                            {
                               container.updateType(StorageVolumeType.MIRROR_CLONE);
                            }
                            else if (ct.isSnapshotFullyAllocatedFamily())
                            {
                               container.updateType(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED);
                            }
                            else if (ct.isSnapshotSpaceEfficientFamily())
                            {
                               container.updateType(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT);
                            }
                            else if (ct.isSnapcloneFamily())
                            {
                               container.updateType(StorageVolumeType.ORIGINAL);
                            }
                        }
                        // Marks the container as cloning from this volume and this volume as
                        // copying, so doSnapclone rejects further clones until a refresh clears
                        // it.
                        container.setCloningInProgress(this);
                        myAmCopying = true;
                        setState(StorageObjectStateEnum.COPYING);
                        setUpdated(System.currentTimeMillis());
                    }

                    // The synchronized entry and its OBJECT_CREATED event are produced whether or
                    // not the clone bookkeeping above ran.
                    stsyId = genStSyId(container, ct);
                    BorgStorageSynchronized bstsy = new BorgStorageSynchronized(stsyId, this, container);
                    myStorageSystem.addBorgStorageSynchronized(bstsy);
                    myLogger.eventable(bstsy.getStorageSynchronizedId(), SalEventableEnum.OBJECT_CREATED, null);
                }
                catch (BadConnection bc)
                {
                    throwRFEConnectionException("replication", bc);
                }
                finally
                {
                    myStorageSystem.setSvUpdated();
                }
            }
        }
        finally
        {
            myStorageSystem.setSvUpdated();
        }

        if (block)
        {
            StorageVolumeId activeSvid = blockUntilAvailable(container.getStorageVolumeId(), 3600000L);
            if (activeSvid != null)
            {
                stsyId.setTargetStorageObjectId(activeSvid);
                return stsyId;
            }
            else
            {
                String msg = "Replica " + container.getName() + " did not complete constructing during maximum blocking time";
                myLogger.log1(msg);
            }
        }

        return (stsyId);
    }

    /**
     * Reconciles the cached synchronized ids for this source with its current replica list. It
     * runs only for a non-deleted ORIGINAL or MIRROR_CLONE volume. Replicas with no entry get a
     * new one and an OBJECT_FOUND event. Cached entries whose target is missing from the volume
     * cache or deleted are dropped with OBJECT_WENT_AWAY.
     */
    void updateStorageSynchronized()
    {
        SalLoggerI sl = myStorageSystem.getRefreshLogger();
        if (!isDeleted() &&
             (getType().equals(StorageVolumeType.ORIGINAL) || getType().equals(StorageVolumeType.MIRROR_CLONE))
           )
        {
            //update StorageSynchronized objects from source replica lists
            try
            {
                List stsyIdList = myStorageSystem.listStorageSynchronizedIds(getStorageVolumeId(), null);     //get all out of cache
                List replicas = listReplicas();                                                           //get list from source

                //add new or existing
                Iterator replicaIt = replicas.iterator();
                while (replicaIt.hasNext())
                {
                    StorageVolumeId replicaSvid = (StorageVolumeId)replicaIt.next();
                    try
                    {
                        //if this replica is not found, we throw-and-ignore

                        BorgStorageVolume replicaBsv = (BorgStorageVolume)myStorageSystem.getStorageVolume(replicaSvid);
                        Iterator stsyIdIt = stsyIdList.iterator();
                        BorgStorageSynchronized bstsy = null;
                        while (stsyIdIt.hasNext())
                        {
                            StorageSynchronizedId stsyId = (StorageSynchronizedId)stsyIdIt.next();
                            // An entry matches only when both source and target match, so entries
                            // from other sources are never claimed here.
                            if (stsyId.getSourceStorageObjectId().equals(getStorageObjectId()) && stsyId.getTargetStorageObjectId().equals(replicaSvid))
                            {
                                bstsy = myStorageSystem.getBorgStorageSynchronized(stsyId);
                                break;
                            }
                        }
                        // A new entry takes its copy type from the replica's type. Anything that
                        // is not a snapshot or mirror clone is recorded as CLONE. A matched entry
                        // is removed from the working list, which keeps it out of the removal pass
                        // below.
                        if (bstsy == null)
                        {
                            //add new StorageSynchronizedId to cache
                            CopyType ct = CopyType.SNAPSHOT_DEFAULT;
                            if (replicaBsv.getType().equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED))
                            {
                                ct = CopyType.SNAPSHOT_FULLY_ALLOCATED;
                            }
                            else if (replicaBsv.getType().equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT))
                            {
                                ct = CopyType.SNAPSHOT_SPACE_EFFICIENT;
                            }
                            else if (replicaBsv.getType().equals(StorageVolumeType.MIRROR_CLONE))
                            {
                                ct = CopyType.MIRROR_CLONE;
                            }
                            else
                            {
                                ct = CopyType.CLONE;
                            }
                            StorageSynchronizedId stsyId = genStSyId(replicaBsv, ct);
                            bstsy = new BorgStorageSynchronized(stsyId, this, replicaBsv);
                            myStorageSystem.addBorgStorageSynchronized(bstsy);
                            sl.eventable(bstsy.getStorageSynchronizedId(), SalEventableEnum.OBJECT_FOUND, null);
                        }
                        else
                        {
                            //Remove found stsyId from fetched stsyids. This stsyId will not be seen in the next block - it will be retained.
                            stsyIdIt.remove();
                        }
                    }
                    catch(SystemElementNotFoundException ignore)
                    {
                        //ignore item that was deleted between getting and refreshing the replica list
                    }
                }

                //remove unfound stsyId from cache
                Iterator stsyIdIt = stsyIdList.iterator();
                while (stsyIdIt.hasNext())
                {
                    StorageSynchronizedId stsyId = (StorageSynchronizedId)stsyIdIt.next();
                    // The cache is read directly so a missing target yields null instead of an
                    // exception. An entry whose target still exists but is no longer listed as a
                    // replica is kept.
                    BorgStorageVolume bsv = (BorgStorageVolume)myStorageSystem.myStorageVolumesCache.get(stsyId.getTargetStorageObjectId());
                    if (bsv == null || bsv.isDeleted())
                    {
                        myStorageSystem.removeBorgStorageSynchronized(stsyId);                  //remove dead StSyId from cache
                        sl.eventable(stsyId, SalEventableEnum.OBJECT_WENT_AWAY, null);
                    }
                }
            }
            finally
            {
                myStorageSystem.setSvUpdated();
            }
        }
    }

    /**
     * The uid is built only from the replica's identifier, so each replica gets at most one entry
     * whatever its copy type. A snapshot replica's type wins over ct. For example, a
     * SNAPSHOT_SPACE_EFFICIENT replica with ct CLONE yields SNAPSHOT_SPACE_EFFICIENT. A copy type
     * outside the mirror clone and snapclone families yields SNAPSHOT_DEFAULT.
     */
    StorageSynchronizedId genStSyId(BorgStorageVolume replicaBsv, CopyType ct)
    {
        String uid = "BorgStSy:" + replicaBsv.getIdentifier().toString();
        if (replicaBsv.getType().equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED))
        {
            return new StorageSynchronizedId(uid, replicaBsv.getName(), getStorageObjectId(), replicaBsv.getStorageObjectId(), CopyType.SNAPSHOT_FULLY_ALLOCATED);
        }
        else if (replicaBsv.getType().equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT))
        {
            return new StorageSynchronizedId(uid, replicaBsv.getName(), getStorageObjectId(), replicaBsv.getStorageObjectId(), CopyType.SNAPSHOT_SPACE_EFFICIENT);
        }
        else if (ct.isMirrorcloneFamily())
        {
            return new StorageSynchronizedId(uid, replicaBsv.getName(), getStorageObjectId(), replicaBsv.getStorageObjectId(), CopyType.MIRROR_CLONE);
        }
        else if (ct.isSnapcloneFamily())
        {
            return new StorageSynchronizedId(uid, replicaBsv.getName(), getStorageObjectId(), replicaBsv.getStorageObjectId(), CopyType.CLONE);
        }
        else
        {
            return new StorageSynchronizedId(uid, replicaBsv.getName(), getStorageObjectId(), replicaBsv.getStorageObjectId(), CopyType.SNAPSHOT_DEFAULT);
        }
    }

    /**
     * Creates a full clone of this volume in targetSpid, or in this volume's own pool when
     * targetSpid is null. The name must be unique across every cached volume on the system. When
     * block is set, waits up to 3600000 ms for the clone to finish constructing.
     */
    private StorageSynchronizedId doSnapclone(BorgConnection connection, StoragePoolId targetSpid, String targetVolName, CopyType ct, boolean block) throws SalServerException
    {
        try
        {
            myLogger.log3("Refreshing SV :" + getName() + " to get status of previous Clone operation ");
            // Refresh first so myAmCopying reflects whether the previous clone has finished; a
            // failed refresh falls back to cached state.
            this.refreshFromArray();
        }
        catch (SalServerException ex)
        {
            myLogger.logIgnoredException(ex);
        }
        // Only one clone from this volume may be in progress at a time.
        if (myAmCopying)
        {
            SalServerException e = new SalServerException("Snapclone failed for: " + getName()
                                                                      + "' - copy type "
                                                                      + ct.toString()+". Previous Clone opertion still in progress.",
                                                    2310364201027109432L);
            myLogger.logException("Snapclone rejected: ", e);
            throw (e);
        }

        if (copyTypeIsAvailable(ct))
        {
            BorgTransaction transaction = new BorgTransaction(connection);

            StoragePoolId spid = targetSpid;
            if (spid == null)
            {
                spid = getStoragePoolId();
            }
            BorgStorageVolume replicaBsv = null;
            StorageSynchronizedId stsyId = null;
            StorageVolumeId newSvid = null;

            String tVolName = targetVolName;
            // reject a given name that is already used by another volume
            if ((tVolName != null) && (tVolName.length() > 0) &&
                !myStorageSystem.isVdNameUnique(tVolName, myStorageSystem.myStorageVolumesCache, true))
            {
                SalServerException e = new SalServerException("Snapclone failed for: " + getName()
                                                                          + "clone name = '"
                                                                          + tVolName
                                                                          + "' - clone name already in use",
                                                                  2310364201027108886L);
                myLogger.logException("snapshot failed", e);
                throw (e);
            }

            try
            {
                synchronized (syncObject)
                {
                    if (! transaction.execTransaction(BorgMessages.getSnapcloneRequest(myStorageSystem, this, spid, tVolName, null, ct, false)))
                    {
                        if (transaction.getResponseCode() == 600054)
                        {
                            myStorageSystem.setUnmanaged();
                        }
                        SalServerException e = new SalServerException("replication failed for volume: " + getName() +
                                                              " - " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() +
                                                              ", Description=" + transaction.getResponseDecription(),
                                                              2310399385399197744L);
                        myLogger.log1(e.toString());
                        throw (e);
                    }

                    try
                    {
                        String svBorgName = BorgMessages.getFirstElementValue(transaction, "objectname");
                        String objName = "unknown";
                        if (svBorgName.length() > 15)       //strip the fixed-length prefix
                        {
                            objName = svBorgName.substring(15);
                        }
                        String hsvSvId = BorgMessages.getFirstElementValue(transaction, "objectid");
                        newSvid = new StorageVolumeId(hsvSvId, getNameFromObjectName(objName), getPathFromObjectName(objName), myStorageSystem.getStorageSystemId(), new WWN128(0L, 0L), StorageVolumeType.ORIGINAL, null);
                        myLogger.log3("replication created new volume: " + newSvid.getName());
                        replicaBsv = myStorageSystem.addConstructingVolume(newSvid, StorageVolumeType.ORIGINAL, ct, spid, this, block);
                        // The new clone records its source volume and the source's array id; this
                        // volume is marked copying until a refresh shows the copy done.
                        replicaBsv.setCloningInProgress(this);
                        replicaBsv.myCloneSrcVdHexId = this.myHsvHexId;
                        myAmCopying = true;
                        setState(StorageObjectStateEnum.COPYING);

                        stsyId = genStSyId(replicaBsv, ct);
                        BorgStorageSynchronized bstsy = new BorgStorageSynchronized(stsyId, this, replicaBsv);
                        myStorageSystem.addBorgStorageSynchronized(bstsy);
                        setUpdated(System.currentTimeMillis());
                        myLogger.eventable(bstsy.getStorageSynchronizedId(), SalEventableEnum.OBJECT_CREATED, null);
                    }
                    catch (BorgNoSuchElementException bnse)
                    {
                        String msg = "replication failed for volume: " + getName();
                        myLogger.logException(msg, bnse);
                        throw new SalServerException(msg + bnse.toString(), 2310399385399197743L);
                    }
                }
            }
            catch (BadConnection bc)
            {
                throwRFEConnectionException("replication", bc);
            }
            finally
            {
                myStorageSystem.setSvUpdated();
            }

            if (block)
            {
                StorageVolumeId activeSvid = blockUntilAvailable(replicaBsv.getStorageVolumeId(), 3600000L);
                if (activeSvid != null)
                {
                    stsyId.setTargetStorageObjectId(activeSvid);
                    return stsyId;
                }
                else
                {
                    String msg = "Replica " + newSvid.getName() + " did not complete constructing during maximum blocking time";
                    myLogger.log1(msg);
                }
            }
            else
            {
                // When not blocking, the array is asked again only if the WWN is still the zero
                // value set at creation.
                if (replicaBsv.getWwn().getHiVal() == 0 && replicaBsv.getWwn().getLoVal() == 0)
                {
                    try
                    {
                        replicaBsv.refreshFromArray();
                    }
                    catch(SalServerException ex)
                    {
                        myLogger.logIgnoredException(ex);
                    }
                }
            }

            // The folder refresh uses the clone's parent folder as it stands after the refresh
            // above, with no fallback to this volume's folder.
            BorgFolder.refreshFolderTreeFromId(myStorageSystem, connection, replicaBsv.myParentId, "");
            return (stsyId);
        }
        else
        {
            SalServerException e = new SalServerException("Snapclone failed for: " + getName()
                    + "' - copy type "
                    + ct.toString()
                    + " not available",
                    2310364201027109429L);
            myLogger.logException("Snapclone rejected: ", e);
            throw (e);
        }
    }
}
