/*
 * Models one replication relationship on a storage array, either between two remote-replication
 * groups (group mode, chosen by the BorgDrmGroup constructor) or between a source and target
 * volume such as a mirror clone, clone or snapshot (volume mode). The constructor fixes myDrmFlag,
 * and nearly every query and action branches on it: group mode reads link, log, failsafe and
 * suspend strings from the groups, while volume mode reads the target volume's state. getSyncState
 * and isFractured derive the current state, and the can* checks rely on it. Each action calls its
 * can* check first, then opens a managed connection, sends one BorgMessages transaction, refreshes
 * the affected objects over that same connection and disconnects in a finally block. mySyncTime,
 * the deletion time and the cached transition progress persist between calls.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageSynchronized;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.ReplicaType;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageSynchronized;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.storage.SyncState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BorgStorageSynchronized extends BaseStorageSynchronized implements StorageSynchronized {
    
    /**
     * Group mode: myDrmFlag becomes true, so every later branch uses the two groups and the volume
     * fields stay null. myType is copied from the id once.
     */
    public BorgStorageSynchronized (StorageSynchronizedId stsyId, BorgDrmGroup source, BorgDrmGroup target){
        super(stsyId);
        myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
        mySourceDrmGroup = source;
        myTargetDrmGroup = target;
        myDrmFlag = true;
        myType = stsyId.getType();
    }

    /**
     * Volume mode: myDrmFlag becomes false and the group fields stay null, so failover and the
     * group-only branches are never taken.
     */
    public BorgStorageSynchronized (StorageSynchronizedId stsyId, BorgStorageVolume source, BorgStorageVolume target){
        super(stsyId);
        myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
        mySourceVolume = source;
        myTargetVolume = target;
        myDrmFlag = false;
        myType = stsyId.getType();
    }

    /**
     * Maps the copy-type family of the id to a replica type. The checks run in order (snapshot,
     * mirrorclone, snapclone, remote copy) and the first match wins. A type in none of these
     * families gives NOT_SPECIFIED. The id is read on every call rather than myType.
     */
    public ReplicaType getReplicaType() {
        ReplicaType replicaType;
        StorageSynchronizedId stsyId = getStorageSynchronizedId();
        if (stsyId.getType().isSnapshotFamily()){
            replicaType = ReplicaType.EVA_SNAPSHOT;
        } else if (stsyId.getType().isMirrorcloneFamily()){
            replicaType = ReplicaType.EVA_MIRROR;
        } else if (stsyId.getType().isSnapcloneFamily()){
            replicaType = ReplicaType.EVA_SNAPCLONE;
        } else if (stsyId.getType().isRemoteCopyFamily()){
            replicaType = ReplicaType.EVA_REMOTE;
        } else {
            replicaType = ReplicaType.NOT_SPECIFIED;
        }
        return replicaType;
    }

    /**
     * Returns a fixed empty info element whatever the state.
     */
    public String getAdditionalInfo () {
        return "<info></info>";
    }


    /**
     * fracture sets mySyncTime to the wall clock. A value of 0 means no fracture has happened on
     * this object, so the target's creation time is reported instead.
     */
    public long getSyncTime (){
        if (mySyncTime != 0) {
            return mySyncTime;
        } else {
            return getCreationTime();
        }
    }

    /**
     * Volume mode uses the target volume's creation time. Group mode uses the first member listed
     * by the target group, looked up through its storage system. Any exception, such as next() on
     * an empty member list, gives 0. It also returns 0 when neither target is set.
     */
    public long getCreationTime (){
        if (myTargetVolume != null){
            return myTargetVolume.getCreationTime();
        } else if (myTargetDrmGroup != null){
            try {
                List tvolIds = myTargetDrmGroup.listMembers();
                Iterator tvolIt = tvolIds.iterator();
                StorageVolumeId svid = (StorageVolumeId) tvolIt.next();
                BorgStorageVolume sv = (BorgStorageVolume) myTargetDrmGroup.getStorageSystem().getStorageVolume(svid);
                return sv.getCreationTime();
            } catch (Exception ignore){
                return 0;
            }
        }
        return 0;
    }
        
    /**
     * True for every group pair and for mirror clones. Plain clones, snapshots and untyped volume
     * pairs return false.
     */
    public boolean isSyncMaintained (){
        if (myDrmFlag || (myType != null && myType.equals(CopyType.MIRROR_CLONE))){
            return true;
        } else {
            return false;
        }            
    }

    /**
     * Group mode gives BROKEN when the source group is missing or deleted, or unless the failsafe
     * lock is not "yes" and the link is "good". Otherwise it gives FRACTURED if suspended,
     * SYNC_IN_PROGRESS while the log state is logging or merging, and STEADY_STATE in every other
     * case. Volume mode hands a mirror clone to the target volume's calcSyncState, falling back to
     * the source volume. A clone under construction reports SYNC_IN_PROGRESS, and every other
     * volume pair reports BROKEN.
     */
    public SyncState getSyncState(){
        SyncState syState;

        if (myDrmFlag){
            if ((mySourceDrmGroup == null) || (mySourceDrmGroup.isDeleted())){
                syState = SyncState.BROKEN;
            } else if (!mySourceDrmGroup.getFailsafeLockString().equals("yes") 
                       && mySourceDrmGroup.getLinkState().equals("good")){
                // Suspension is tested before the log state, so a suspended group reads FRACTURED
                // even while it is logging.
                if (isSuspended()){
                    syState = SyncState.FRACTURED;
                }else if (mySourceDrmGroup.getLogState().equals("logging") || mySourceDrmGroup.getLogState().equals("merging")) {
                    syState = SyncState.SYNC_IN_PROGRESS;
                }else{
                    syState = SyncState.STEADY_STATE;
                }
            } else {
                syState = SyncState.BROKEN;
            }
        } else {
            if (myType != null && myType.equals (CopyType.MIRROR_CLONE)){        
                SyncState targetSyncState = SyncState.UNKNOWN;
                SyncState sourceSyncState = SyncState.UNKNOWN;        
                // The target volume is preferred. The source is used only once myTargetVolume is
                // null, for example after setDeleted has cleared it.
                if (myTargetVolume != null){
                    syState = myTargetVolume.calcSyncState();
                } else if (mySourceVolume != null) {
                    syState = mySourceVolume.calcSyncState();
                } else if (eitherStateIs (targetSyncState, sourceSyncState, SyncState.SYNC_IN_PROGRESS)){
                    syState = SyncState.SYNC_IN_PROGRESS;
                } else if (eitherStateIs (targetSyncState, sourceSyncState, SyncState.RESTORE_IN_PROGRESS)){
                    syState = SyncState.RESTORE_IN_PROGRESS;
                } else if (eitherStateIs (targetSyncState, sourceSyncState, SyncState.FRACTURE_IN_PROGRESS)){
                    syState = SyncState.FRACTURE_IN_PROGRESS;
                } else if (eitherStateIs (targetSyncState, sourceSyncState, SyncState.FRACTURED)){
                    syState = SyncState.FRACTURED;
                } else if (eitherStateIs (targetSyncState, sourceSyncState, SyncState.BROKEN)){
                    syState = SyncState.BROKEN;
                } else if (eitherStateIs (targetSyncState, sourceSyncState, SyncState.RESYNC_IN_PROGRESS)){
                    syState = SyncState.RESYNC_IN_PROGRESS;                   
                } else if (eitherStateIs (targetSyncState, sourceSyncState, SyncState.STEADY_STATE)){
                    syState = SyncState.STEADY_STATE;
                } else {
                    syState = SyncState.UNKNOWN;
                }
            } else if (myType != null && myType.equals(CopyType.CLONE) && myTargetVolume != null && ! myTargetVolume.isDeleted() && myTargetVolume.getState().equals(StorageObjectStateEnum.CONSTRUCTING)) {
                syState = SyncState.SYNC_IN_PROGRESS;
            } else {
                syState = SyncState.BROKEN;
            } 
        }
        return syState;
    }

    /**
     * True when either of the two states equals test.
     */
    private boolean eitherStateIs (SyncState ss1, SyncState ss2, SyncState test){
        if (ss1.equals (test) || ss2.equals (test)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Group mode allows a detach only in STEADY_STATE or SYNC_IN_PROGRESS. Volume mode allows it
     * only for a mirror-type replica that is FRACTURED. Snapshots, clones and remote types always
     * return false here.
     */
    public boolean canDetach() {
        if (myDrmFlag){
            SyncState curState = getSyncState();
            if (curState.equals (SyncState.STEADY_STATE) || curState.equals (SyncState.SYNC_IN_PROGRESS)) {
                return true;
            }       
        } else {
            if (getReplicaType().equals(ReplicaType.EVA_MIRROR)){
                SyncState syState = getSyncState();
                if (syState.equals(SyncState.FRACTURED)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls canDetach first and throws when it fails, so callers get no partial action from a
     * disallowed state. Group mode removes the source group's members one at a time. If one
     * removal fails, the earlier removals stay done and the error is rewrapped with a prefixed
     * message. Volume mode sends a detach-mirror request for the target volume.
     */
    public void detach() throws SalServerException {
        if (! canDetach()){
            throw new SalServerException ("ERROR: detach() not available in current state",2310364201027109891L );
        }
        
        if (myDrmFlag){
            try {
                if (mySourceDrmGroup != null && ! mySourceDrmGroup.isDeleted()){
                    List vols = mySourceDrmGroup.listMembers();
                    Iterator volIdIt = vols.iterator();
                    while (volIdIt.hasNext()){
                        mySourceDrmGroup.removeMember((StorageVolumeId)volIdIt.next());
                    } 
                }
            } catch (SalServerException se){
                throw new SalServerException("SalServerException: " + se.toString(), 2310364201027109889L );
            }
        } else {
            
            BorgConnection connection = null;
            BorgStorageSystem ss = myTargetVolume.getStorageSystem();
            
            try {
                // The connection uses the MANAGE role. When connect() returns false,
                // throwSMEConnectionException always throws, so the transaction only runs on a
                // connected session.
                connection = ss.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
                if (!connection.connect()){
                    throwSMEConnectionException("detach", null);
                }
                BorgTransaction transaction = new BorgTransaction (connection);
                myLogger.log3("detach: "+getName());
                // On failure, the exception carries the array's response code and description. It
                // is logged at level 1 before being thrown.
                if (! transaction.execTransaction(BorgMessages.getDetachMirrorRequest(ss,myTargetVolume))){
                    SalServerException e = new SalServerException("Detach failed for: " + getName() + " "  + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(),52776558133248L);
                    myLogger.log1(e.toString());
                    throw e;
                } else {
		    // Both volumes are refreshed over the still-open connection, so their cached state
		    // reflects the detach before the finally block disconnects.
		    myTargetVolume.refreshFromArray(connection);
		    if (mySourceVolume != null){
		        mySourceVolume.refreshFromArray(connection);
		    }
		}
            } catch (BadConnection bc){
                throwSMEConnectionException("detach", bc);
            } finally {
                // Runs on success, on failure and on a thrown exception. connection stays null
                // only when getNewBorgConnection itself threw.
                if (connection != null){
                    connection.disconnect();
                }
            }   
        }
    }

    /**
     * Group mode uses the same STEADY_STATE or SYNC_IN_PROGRESS rule as canDetach. Volume mode
     * only needs a target volume that exists and is not deleted, whatever its sync state.
     */
    public boolean canDetachDeleteReplica () {
        if (myDrmFlag){
            SyncState curState = getSyncState();
            if (curState.equals (SyncState.STEADY_STATE) || curState.equals (SyncState.SYNC_IN_PROGRESS)) {
                return true;
            }       
        } else {
            if (myTargetVolume != null && ! myTargetVolume.isDeleted()) {
                return true;
            }
        }       
        return false;
    }


    /**
     * Group mode removes each member of the source group through removeMemberDeleteReplica. Volume
     * mode deletes the target volume through its storage system. Any exception there is printed
     * and wrapped in a SalServerException.
     */
    public void detachDeleteReplica () throws SalServerException {
        if (! canDetachDeleteReplica()){
            throw new SalServerException ("ERROR: canDetachDeleteReplica() not available in current state",2310364201027109891L );
        }
        
        if (myDrmFlag){
            try {
                if (mySourceDrmGroup != null && ! mySourceDrmGroup.isDeleted()){
                    List vols = mySourceDrmGroup.listMembers();
                    Iterator volIdIt = vols.iterator();
                    while (volIdIt.hasNext()){
                        mySourceDrmGroup.removeMemberDeleteReplica((StorageVolumeId)volIdIt.next());
                    } 
                }
            } catch (SalServerException se){
                throw new SalServerException("SalServerException: " + se.toString(), 2310364201027109889L );
            }
        } else {
            try {
                myTargetVolume.getStorageSystem().deleteStorageVolume(myTargetVolume.getStorageVolumeId());
            } catch (Exception e){
                e.printStackTrace();
                throw new SalServerException("Unexpected exception: " + e.toString(), 3463285705633955860L);
            }
        }
    }


    /**
     * Group mode needs a live source group with failsafe mode off that is not already suspended.
     * Volume mode needs an unfractured mirror clone in STEADY_STATE. For example, a mirror clone
     * still in SYNC_IN_PROGRESS returns false until it settles.
     */
    public boolean canFracture() {
        if (myDrmFlag){
            if (mySourceDrmGroup == null || mySourceDrmGroup.isDeleted()){
                return false;
            }
            if (mySourceDrmGroup.failsafeModeEnabled()){
                return false;
            }
            if (isSuspended()){
                return false;
            }        
            return true;
        } else {
            if (myType != null && myType.equals(CopyType.MIRROR_CLONE) && ! isFractured() && getSyncState().equals(SyncState.STEADY_STATE)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Suspends replication (group mode) or fractures the mirror clone (volume mode). On success it
     * records the current time as mySyncTime, which getSyncTime then reports.
     */
    public void fracture() throws SalServerException {
        if (! canFracture()){
            throw new SalServerException ("ERROR: canFracture() not available in current state",2310364201027108871L );
        }
        BorgConnection connection = null;
        BorgStorageSystem ss = null;
        // The storage system that receives the request comes from the source group in group mode
        // and from the target volume in volume mode.
        if (myDrmFlag){
            ss = mySourceDrmGroup.getStorageSystem();
        } else {
            ss = myTargetVolume.getStorageSystem();
        }
        try {
            connection = ss.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!connection.connect()){
                throwSMEConnectionException("suspend", null);
            }
            BorgTransaction transaction = new BorgTransaction (connection);
            if (myDrmFlag){
                myLogger.log3("Fracturing: "+getName());
                // Sets the group's "suspend" property to "suspend", addressed by the source
                // group's HSV id.
                if (! transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(ss, "drmgroup", mySourceDrmGroup.getHsvId(), "suspend", "suspend" ))){
                    SalServerException e = new SalServerException("Fracture failed for: " + getName() + " "  + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(),2310399385399197748L);
                    myLogger.log1(e.toString());
                    throw e;
                } 
                // The group is refreshed from the array first. If isSuspended still reads false,
                // requestUpdate asks for a later refresh instead of failing the call.
                mySourceDrmGroup.refresh(connection);
                if (! isSuspended()){
                    mySourceDrmGroup.requestUpdate();
                }
                // The cached suspend string is written after the refresh, so the refresh cannot
                // overwrite it.
                mySourceDrmGroup.mySuspendstateStr = "suspend";
                mySyncTime = System.currentTimeMillis();
                
            } else {
                myLogger.log3("Fracturing: "+getName());
                // Volume mode sends a fracture-mirror request that names the target volume.
                if (! transaction.execTransaction(BorgMessages.getFractureMirrorRequest(ss,myTargetVolume))){
                    SalServerException e = new SalServerException("Fracture failed for: " + getName() + " "  + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(),2310399385399197748L);
                    myLogger.log1(e.toString());
                    throw e;
                } else {
		    myTargetVolume.refreshFromArray(connection);
		    if (mySourceVolume != null){
		        mySourceVolume.refreshFromArray(connection);
		    }
                    // mySyncTime is set only after the transaction has succeeded and both volumes
                    // have been refreshed.
                    mySyncTime = System.currentTimeMillis();
                }
            }
        } catch (BadConnection bc){
            throwSMEConnectionException("suspend", bc);
        } finally {
            if (connection != null){
                connection.disconnect();
            }
        }   
    }
    

    /**
     * Group mode returns false when there is no source group, or when the source is deleted and
     * the target group is also absent or deleted. Otherwise it returns true only while suspended.
     * Volume mode allows a resync only for a fractured mirror clone whose target has no
     * presentations.
     */
    public boolean canResync() {
        if (myDrmFlag){
            if (mySourceDrmGroup == null || (mySourceDrmGroup.isDeleted() && (myTargetDrmGroup == null || myTargetDrmGroup.isDeleted()))){
                return false;
            }
            if (isSuspended()){
                return true;
            }
        } else {
            if (myType != null && myType.equals(CopyType.MIRROR_CLONE)){
                boolean mirrorPresented = false;
                if (myTargetVolume != null && myTargetVolume.hasPresentations()){
                    mirrorPresented = true;
                }
                if (isFractured() && !mirrorPresented){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Group mode tries to resume both groups. The second attempt runs even if the first one threw.
     * The first exception is kept and rethrown after both attempts. setResumed skips groups that
     * are not in the source role or not suspended, so a group that is not the current source is
     * left alone.
     */
    public void resync() throws SalServerException {
        if (! canResync()){
            throw new SalServerException ("ERROR: canResync() not available in current state",2310364201027108871L );
        }

        if (myDrmFlag){
            SalServerException sme = null;
            try {
                setResumed (mySourceDrmGroup);
            } catch (SalServerException ex){
                sme = ex;
            }
            try {
                setResumed (myTargetDrmGroup);
            } catch (SalServerException ex){
                if (sme == null){
                    sme = ex;
                }
            }
            if (sme != null){
                throw sme;
            }
            
        } else {
            // The connection is created before the try block, so a failure in getNewBorgConnection
            // propagates directly and finally is never reached.
            BorgStorageSystem ss = myTargetVolume.getStorageSystem();
            BorgConnection connection = ss.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            try {
                if (!connection.connect()){
                    throwSMEConnectionException("resync", null);
                }
                BorgTransaction transaction = new BorgTransaction (connection);
                myLogger.log3("resyncing: "+getName());
                if (! transaction.execTransaction(BorgMessages.getResyncMirrorRequest(ss, myTargetVolume))){
                    SalServerException e = new SalServerException("Resync failed for: " + getName() + " "  + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(),2310399385399197749L);
                    myLogger.log1(e.toString());
                    throw e;
                } else {
		    // Both volumes are refreshed over the open connection so the resync is visible before
		    // disconnecting.
		    myTargetVolume.refreshFromArray(connection);
		    if (mySourceVolume != null){
		        mySourceVolume.refreshFromArray(connection);
		    }
                }
            } catch (BadConnection bc){
                throwSMEConnectionException("resync", bc);
            } finally {
                if (connection != null){
                    connection.disconnect();
                }
            }   
        }
    }

    /**
     * Returns quietly when the group is null, is not in the source role, or does not have a latest
     * suspend string of "suspend" (case-insensitive). Otherwise it sets the suspend property to
     * "resume" and checks the result.
     */
    private void setResumed (BorgDrmGroup drg) throws SalServerException {    

        if (drg == null || (! drg.isSource()) || (! drg.getLatestSuspendstateStr().equalsIgnoreCase("suspend"))){
            return;
        }

        BorgStorageSystem ss = drg.getStorageSystem();
        BorgConnection connection = ss.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
        try {
            if (!connection.connect()){
                throwSMEConnectionException("resync", null);
            }
            BorgTransaction transaction = new BorgTransaction (connection);
            myLogger.log3("resuming: "+drg.getName());
            if (!transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(mySourceDrmGroup.getStorageSystem(), "drmgroup", mySourceDrmGroup.getHsvId(), "suspend", "resume" ))){
                SalServerException e = new SalServerException("resync failed for: " + getName() + " "  + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(),2310399385399197749L);
                myLogger.log1(e.toString());
                throw e;
            } 

            // The array may not report the resume at once. The code refreshes once, waits 2
            // seconds, refreshes again, and if the group still reads suspended, it marks it for a
            // later update instead of throwing. An interrupted sleep is ignored, and the second
            // refresh then simply runs early.
            myLogger.log1("refresh source DRGroup from array");
            mySourceDrmGroup.refresh(connection);
            if (isSuspended()){
                myLogger.log1("correct state not showing on array yet - wait 2sec and try again");
                try {
                    Thread.sleep (2000);
                } catch (InterruptedException ex){}

                myLogger.log1("refresh source DRGroup from array, second chance");
                mySourceDrmGroup.refresh(connection);
                if (isSuspended()){
                    myLogger.log1("still inconsistent - marking as incomplete update");
                    mySourceDrmGroup.requestUpdate();
                }
            }
        } catch (BadConnection bc){
            throwSMEConnectionException("resume", bc);
        } finally {
            if (connection != null){
                connection.disconnect();
            }
        }   
    }

    /**
     * Only a fractured mirror clone in volume mode can be restored. Group mode always returns
     * false.
     */
    public boolean canRestore() {
        if (!myDrmFlag && myType != null && myType.equals(CopyType.MIRROR_CLONE) && isFractured()){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Returns an empty list when there is no target volume. A mirror-clone target is listed when
     * the mirror-restore action is available. A snapshot target is listed when the
     * mirror-snapshot-restore action is available. For other target types, when the relationship
     * is a fractured mirrorclone family and relevantActions contains mirror-snapshot-restore, the
     * target is listed along with each of its snapshot replicas that offers snapshot restore.
     */
    public List listRestorableReplicaIds() {
        ArrayList restorableIds = new ArrayList();
        if (myTargetVolume != null) {
            if (myTargetVolume.getType().equals(StorageVolumeType.MIRROR_CLONE)) {
                if (StorageObjectActionAvailabilityEnum.actionAvailable(myTargetVolume.assocActionsAvailable(), StorageObjectActionEnum.EVA_MIRROR_RESTORE)) {
                    restorableIds.add(myTargetVolume.getStorageVolumeId());
                }
            } else if (myTargetVolume.getType().equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED) || (myTargetVolume.getType().equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT))) {
                if (StorageObjectActionAvailabilityEnum.actionAvailable(myTargetVolume.assocActionsAvailable(), StorageObjectActionEnum.EVA_MIRROR_SNAPSHOT_RESTORE)) {
                    restorableIds.add(myTargetVolume.getStorageVolumeId());
                }
            } else if (relevantActions().contains(StorageObjectActionEnum.EVA_MIRROR_SNAPSHOT_RESTORE) && myType.isMirrorcloneFamily() && isFractured()) {
                restorableIds.add(myTargetVolume.getStorageVolumeId());
                List mirrorReplicas = myTargetVolume.listReplicas();
                Iterator mrIt = mirrorReplicas.iterator();
                while (mrIt.hasNext()) {
                    StorageVolumeId svId = (StorageVolumeId) mrIt.next();
                    if (svId.getType().equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED) || (svId.getType().equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT))) {
                        try {
                            // If one replica lookup fails, the failure is logged and skipped, so
                            // the other replicas are still checked.
                            BorgStorageVolume sv = (BorgStorageVolume) myTargetVolume.myStorageSystem.getStorageVolume(svId);
                            if (sv.assocActionsAvailable().contains(StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_AVAILABLE)) {
                                restorableIds.add(svId);
                            }
                        } catch (Exception ex) {
                            myLogger.logIgnoredException(ex);
                        }                        
                    }
                }
            }
        }
        return restorableIds;
    }

    /**
     * Does not call canRestore. Group mode always throws. Volume mode passes the replica id, cast
     * to StorageVolumeId, and retainNewer to the source volume's restore. When there is no source
     * volume, it does nothing.
     */
    public void restore(StorageObjectId replicaId, boolean retainNewer) throws SalServerException {
        if (myDrmFlag) {
            throw new SalServerException("restore() currently not available for remote replicas", 2310364201027108871L);
        }
        if (mySourceVolume != null){
            mySourceVolume.restore((StorageVolumeId)replicaId, retainNewer);
        }
    }

    /**
     * True whenever a target group is set, whatever the sync state. Volume mode never has one, so
     * it returns false.
     */
    public boolean canFailover() {
        if (myTargetDrmGroup != null){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Hands the failover to the target group. It throws when there is no target group, matching
     * canFailover.
     */
    public void failover() throws SalServerException {
        if (myTargetDrmGroup != null){
            myTargetDrmGroup.failover();
        } else {
            throw new SalServerException("ERROR: failover() not available in current state",2310364201027108871L );
        }
    }
    
    /**
     * Same as failover(), but also passes whether to suspend after failing over.
     */
    public void failover(boolean suspendAfterFailover) throws SalServerException {
        if (myTargetDrmGroup != null){
            myTargetDrmGroup.failover(suspendAfterFailover);
        } else {
            throw new SalServerException("ERROR: failover(boolean suspendAfterFailover) not available in current state",2310364201027108871L );
        }        
    }
    
    /**
     * Writes the inherited name and the id's name, so getName and the id stay the same.
     */
    public void setName (String name) throws SalServerException {
        super.name = name;
        getStorageSynchronizedId().setName(name);
    }


    /**
     * Package-private accessors and setters, so other classes in this package can read or rebind
     * the groups and volumes.
     */
    BorgDrmGroup getSourceBorgDrmGroup () {
        return mySourceDrmGroup;
    }

    void setSourceBorgDrmGroup (BorgDrmGroup bdg) {
        mySourceDrmGroup = bdg;
    }
    
    BorgDrmGroup getTargetBorgDrmGroup () {
        return myTargetDrmGroup;
    }

    void setTargetBorgDrmGroup (BorgDrmGroup bdg) {
        myTargetDrmGroup = bdg;
    }
    
    BorgStorageVolume getSourceBorgStorageVolume () {
        return mySourceVolume;
    }

    BorgStorageVolume getTargetBorgStorageVolume () {
        return myTargetVolume;
    }
    
    /**
     * Only the first call records a time, so repeated calls keep the original deletion time.
     * Clearing myTargetVolume makes volume-mode getSyncState fall back to the source volume, and
     * canDetachDeleteReplica returns false in volume mode.
     */
    public void setDeleted () {
        if (myDeletedTime == 0) {
            myDeletedTime = System.currentTimeMillis();
            myTargetVolume = null;
        } 
    }

    /**
     * Resets the deletion time to 0, which isDeleted treats as live. Because setDeleted clears
     * myTargetVolume, the volume branch only acts when the target was never cleared.
     */
    public void setUnDeleted () {
        // Also undeletes the target drm group or volume if they were marked deleted.
        myDeletedTime = 0;
        if (myTargetDrmGroup != null && myTargetDrmGroup.isDeleted()){
            myTargetDrmGroup.setUnDeleted();
        }
        if (myTargetVolume != null && myTargetVolume.isDeleted()){
            myTargetVolume.setUnDeleted();
        }
    }

    /**
     * A nonzero deletion time is the only mark of deletion.
     */
    public boolean isDeleted () {
        if (myDeletedTime != 0) {
            return true;
        } else {
            return false;
        }
    }

    public long getDeletedTime(){
        return myDeletedTime;
    }

    /**
     * Same as isFractured; canFracture, canResync and getSyncState use this name.
     */
    public boolean isSuspended(){
        return (isFractured());
    }

    /**
     * Group mode uses the first group that is present, not deleted and currently in the source
     * role, checking the source group first, and compares its latest suspend string with "suspend"
     * case-insensitively. Volume mode tests the target for MIRROR_SUSPENDED. When no such group or
     * target volume exists, it falls back to myIsFracturedFlag.
     */
    public boolean isFractured(){

        if (myDrmFlag){
            if (mySourceDrmGroup != null && ! mySourceDrmGroup.isDeleted() && mySourceDrmGroup.isSource() ){
                return mySourceDrmGroup.getLatestSuspendstateStr().equalsIgnoreCase("suspend");
            } else if (myTargetDrmGroup != null && ! myTargetDrmGroup.isDeleted() && myTargetDrmGroup.isSource()) {
                return myTargetDrmGroup.getLatestSuspendstateStr().equalsIgnoreCase("suspend");
            }
        } else {
            if (myTargetVolume != null){
                return myTargetVolume.getState().equals(StorageObjectStateEnum.MIRROR_SUSPENDED);
            }
        }

        return myIsFracturedFlag;
    }
    
    /**
     * Group mode always lists failover, suspend and resume. It adds failover-and-suspend when the
     * storage system, taken from the source group or else the target group, supports a forced
     * suspend on failover. Volume mode adds restore actions by replica type and array feature.
     * With no storage system, volume mode returns an empty list.
     */
    public List relevantActions() {
        ArrayList actions = new ArrayList();
        BorgStorageSystem myStorageSystem = null;
        if (myDrmFlag) {
            if (mySourceDrmGroup != null) {
                myStorageSystem = mySourceDrmGroup.myStorageSystem;
            } else if (myTargetDrmGroup != null) {
                myStorageSystem = myTargetDrmGroup.myStorageSystem;
            }
            actions.add(StorageObjectActionEnum.REPLICATION_FAILOVER);
            actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_SUSPEND);
            actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_RESUME);
            if (myStorageSystem != null && myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER)) {
                actions.add(StorageObjectActionEnum.REPLICATION_FAILOVER_AND_SUSPEND);
            }
        } else {
            if (mySourceVolume != null) {
                myStorageSystem = mySourceVolume.myStorageSystem;
            } else if (myTargetVolume != null) {
                myStorageSystem = myTargetVolume.myStorageSystem;
            }
            ReplicaType replicaType = getReplicaType();
            if (myStorageSystem != null) {
                if (replicaType.equals(ReplicaType.EVA_MIRROR)) {
                    if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE)) {
                        actions.add(StorageObjectActionEnum.EVA_MIRROR_RESTORE);
                    }
                    if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_SNAPSHOT_RESTORE)) {
                        actions.add(StorageObjectActionEnum.EVA_SNAPSHOT_RESTORE);
                    }
                }
                if (replicaType.equals(ReplicaType.EVA_SNAPSHOT) && myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_SNAPSHOT_RESTORE)) {
                    actions.add(StorageObjectActionEnum.EVA_SNAPSHOT_RESTORE);
                }
            }
        }
        return actions;
    }

    /**
     * Always returns a new empty list.
     */
    public List actionsAvailable() {
        ArrayList list = new ArrayList();
        return list;
    }
   
    
    /**
     * Progress is cached for at least 5 seconds. For example, maxSecOld 2 gives 2000 ms, which is
     * raised to 5000, while 30 gives 30000. A change of sync state resets the timestamp to 0,
     * which forces a fresh calculation on this call.
     */
    public int getTransitionProgress(int maxSecOld) throws SalServerException {
        long maxAge = maxSecOld * 1000;
        if (maxAge < 5000) {
            maxAge = 5000;
        }
        SyncState currentSyncState = getSyncState();
        if (!myTransitionSyncType.equals(currentSyncState)) {
            myTransitionSyncType = currentSyncState;
            myTransitionProgressTimestamp = 0;
        }        
        if (System.currentTimeMillis() - myTransitionProgressTimestamp > maxAge) {
	    // A fracture in progress always reports 0.
	    if (currentSyncState.equals(SyncState.FRACTURE_IN_PROGRESS)){
	        myTransitionProgress = 0;
            } else if (currentSyncState.equals(SyncState.SYNC_IN_PROGRESS)) {
                // Group sync reports 0. A mirror clone refreshes its target and parses
                // "mirrorprogpercent" from the target's additional info, and any parse or refresh
                // error is logged and reported as 0. A clone reports 0, and other types report
                // 100.
                if (myDrmFlag) {
                myTransitionProgress = 0;
                } else if (myType != null && myType.equals(CopyType.MIRROR_CLONE)) {
                    int percent = 0;
                    try {
                        if (myTargetVolume != null) {
                            myTargetVolume.refreshFromArray();
                            String restoreProg = BorgMessages.getFirstElementValue(myTargetVolume.getAdditionalInfo(), "mirrorprogpercent", true);
                            percent = Integer.parseInt(restoreProg);
                        }
                    } catch (Exception ex) {
                        myLogger.logIgnoredException(ex);
                    }
                myTransitionProgress = percent;
                } else if (myType != null && myType.equals(CopyType.CLONE)){
	            myTransitionProgress = 0;
	        } else {
                    myTransitionProgress = 100;
                }
	    } else if (currentSyncState.equals(SyncState.RESTORE_IN_PROGRESS)) {
                // Restore progress is read from the source volume's info, after refreshing the
                // target and then the source.
                if (myType != null && myType.equals(CopyType.MIRROR_CLONE)) {
                    int percent = 0;
                    try {
                        if (myTargetVolume != null) {
                            myTargetVolume.refreshFromArray();
                        }
                        if (mySourceVolume != null) {
                            mySourceVolume.refreshFromArray();
                            String restoreProg = BorgMessages.getFirstElementValue(mySourceVolume.getAdditionalInfo(), "mirrorprogpercent", true);
                            percent = Integer.parseInt(restoreProg);
                        }
                    } catch (Exception ex) {
                        myLogger.logIgnoredException(ex);
                    }
                    myTransitionProgress = percent;
                } else {
                myTransitionProgress = 100;
                }	        
	    } else if (currentSyncState.equals(SyncState.RESYNC_IN_PROGRESS)) {
                // Resync progress is read from the target volume's info, as for sync.
                if (myType != null && myType.equals(CopyType.MIRROR_CLONE)) {
                    int percent = 0;
                    try {
                        if (myTargetVolume != null) {
                            myTargetVolume.refreshFromArray();
                            String restoreProg = BorgMessages.getFirstElementValue(myTargetVolume.getAdditionalInfo(), "mirrorprogpercent", true);                            
                            percent = Integer.parseInt(restoreProg);
                        }
                    } catch (Exception ex) {
                        myLogger.logIgnoredException(ex);
                    }
                    myTransitionProgress = percent;
                } else {
                myTransitionProgress = 100;
                }                
	    } else {
	        // Steady, broken, fractured and unknown states all report 100.
	        myTransitionProgress = 100;
	    }
            // The timestamp changes only when progress is recalculated, so calls within maxAge
            // return the cached value.
            myTransitionProgressTimestamp = System.currentTimeMillis();
        }
        return myTransitionProgress;    
    }
    
    /**
     * Sets the fallback flag that isFractured uses only when no live source-role group and no
     * target volume exist.
     */
    void setSuspended (){
        myIsFracturedFlag = true;
    }
    
    /**
     * Clears the same fallback flag.
     */
    void setResynching () {
        myIsFracturedFlag = false;
    }
    
    boolean isDrm (){
        return myDrmFlag;
    }


   
    /**
     * Always throws. Callers rely on this after a failed connect(), because the code after the
     * call assumes a connected session.
     */
    private void throwSMEConnectionException (String operation, BadConnection ex) throws SalServerException {
        SalServerException e = new SalServerException(connectionFailureMessage(operation, ex),2310399385399197740L);
        throw e;
    }
    
    /**
     * Builds the message, logs it at level 1 and returns it. Details are added only when ex is not
     * null.
     */
    private String connectionFailureMessage (String operation, BadConnection ex){
        StringBuffer error = new StringBuffer(CvInstance.ourExtApiName + " communication error for storage synchronized " + getName() + " performing " + operation);
        if (ex != null){
            error.append(", details: " + ex.toString());
        }
        myLogger.log1(error.toString());
        return error.toString();
    }

    /**
     * Tells the logger which id was collected, then always runs the superclass finalize in
     * finally.
     */
    protected void finalize() throws Throwable
    {
        try {
            myLogger.garbageCollected(getStorageSynchronizedId());
        } finally {
            super.finalize();
        }
    }

    
    /**
     * Fallback fracture state, used by isFractured only when no group or volume can answer.
     */
    private boolean myIsFracturedFlag = false;
    private SalLoggerI myLogger;
    /**
     * Time of the last successful fracture. A value of 0 means none, and getSyncTime then uses the
     * creation time.
     */
    private long mySyncTime = 0;
    /**
     * A value of 0 means not deleted. Otherwise it holds the time of the first setDeleted call.
     */
    private long myDeletedTime = 0;
    /**
     * The constructors fill only the pair that matches myDrmFlag. The group pair can later be
     * rebound through the package setters.
     */
    private BorgDrmGroup mySourceDrmGroup = null;
    private BorgDrmGroup myTargetDrmGroup = null;
    private BorgStorageVolume mySourceVolume = null;
    private BorgStorageVolume myTargetVolume = null;    
    /**
     * Copy type taken from the id, which can be null. Every comparison guards against that.
     */
    private CopyType myType;
    private boolean myDrmFlag;
    /**
     * Cache for getTransitionProgress: the last state seen, its progress and when it was
     * calculated.
     */
    private SyncState myTransitionSyncType = SyncState.UNKNOWN;
    private int myTransitionProgress = 100;
    private long myTransitionProgressTimestamp = 0;
    
}
