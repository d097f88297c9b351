package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseConsistencySet;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.ConsistencySetOperationalState;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageObjectType;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A DR group seen as a consistency set. Its members are the BorgStorageVolume objects in
 * myStorageVolumes. Each member points back to its group through myBdrg. The group is linked to
 * its remote counterpart through myBstsy.
 */
public class BorgDrmGroup extends BaseConsistencySet implements ConsistencySet {

    /**
     * The minimum gap, in milliseconds, that addMember keeps between member changes on this group
     * (10000 ms = 10 s).
     */
    private int myBorgDelayAfterAddMember = 10000;
    private long myLastMemberChangeTime = System.currentTimeMillis();

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /* static methods for populating objects and handling refresh actions.
     */
    static public boolean refreshAllDrmGroups(BorgStorageSystem storageSystem) {
        // Reconciles the cached DR groups with the latest drInfo report. Groups in the report are
        // created, undeleted or refreshed. Every cached group whose last update time is older than
        // the report's gather time is then removed. Always returns true.
        SalLoggerI sl = storageSystem.getRefreshLogger();

        // Get DRM info from refresh info
        String drInfo = storageSystem.getRefreshInfo("drInfo");
        // This cutoff falls back to the current time when the report has no usable
        // drInfoGatherTime. If drInfo is null or empty, every group updated before now is treated
        // as gone by the removal pass below.
        long drgTime = System.currentTimeMillis();

        // get DRG info
        if ((drInfo != null) && (drInfo.length() > 0)) {
            if (drInfo != null) {
                try {
                    String drInfoGatherTime = BorgMessages.getFirstElementValue(drInfo, "drInfoGatherTime");
                    drgTime = Long.parseLong(drInfoGatherTime);
                } catch (Exception ex) {
                    sl.logException("refreshAllDrmGroups", ex);
                }
            }

            // get object level info
            List objects = BorgMessages.listElementValues(drInfo, "object");
            Iterator objIt = objects.iterator();
            while (objIt.hasNext()) {
                String objInfo = (String) objIt.next();

                // get drm group refresh time
                long rTime = drgTime;
                try {
                    try {
                        // A per-object gatherTime is only used when it is longer than one
                        // character, so a value such as "0" keeps the report-wide time. A parse
                        // failure is logged and also keeps the report-wide time.
                        String gatherTimeStr = BorgMessages.getFirstElementValue(objInfo, "gatherTime", true);
                        if (gatherTimeStr.length() > 1) {
                            long gTime = Long.parseLong(gatherTimeStr);
                            rTime = gTime;
                        }
                    } catch (Exception ex) {
                        sl.logIgnoredException(ex);
                    }

                    // get id and create sobjid
                    String hsvId = BorgMessages.getFirstElementValue(objInfo, "objectid");
                    String parentId = BorgMessages.getFirstElementValue(objInfo, "objectparentid", true);
                    String dgBorgName = BorgMessages.getFirstElementValue(objInfo, "objectname");
                    String logDiskGroupId = BorgMessages.getFirstElementValue(objInfo, "drmlogdiskgroupid", true);
                    String dgName = "unknown";
                    // The group name is the second backslash-separated token when there is one,
                    // otherwise the first. For example, "A\Grp1" gives "Grp1", "A\B\C" gives "B",
                    // and "Grp1" gives "Grp1". A name made only of backslashes stays "unknown".
                    StringTokenizer st = new StringTokenizer(dgBorgName, "\\");
                    if (st.hasMoreTokens()) {
                        dgName = st.nextToken();
                        if (st.hasMoreTokens()) {
                            dgName = st.nextToken();
                        }
                    }
                    StorageObjectId soid = new StorageObjectId(hsvId, dgName, storageSystem.getStorageSystemId(), StorageObjectType.STORAGE_CONSISTENCY_SET);

                    // find existing object ... if no match create new object
                    BorgDrmGroup bdrg = null;
                    bdrg = storageSystem.getBorgDrmGroup(soid);
                    if (bdrg == null) {
                        bdrg = new BorgDrmGroup(soid, storageSystem);
                        bdrg.refresh(objInfo, rTime);
                        bdrg.mySrcLogDiskId = logDiskGroupId;
                        sl.eventable(soid, SalEventableEnum.OBJECT_FOUND, null);
                        storageSystem.putBorgDrmGroup(soid, bdrg);
                    }

                    if (bdrg != null) {
                        bdrg.myParentId = parentId;

                        // A group marked deleted that the array still reports with a newer time
                        // than its last update was not actually deleted, so it is brought back.
                        if (bdrg.isDeleted() && bdrg.myRTime < rTime) {
                            bdrg.setUnDeleted();
                            sl.log1("DrmGroup " + bdrg.getName() + " failed to delete");
                        }

                        if (!bdrg.isDeleted()) {
                            bdrg.refresh(objInfo, rTime);
                        }
                    }
                } catch (BorgNoSuchElementException bnse) {
                    sl.logException("DrmGroup.refreshAllDrmGroups()", bnse);
                }
            }
        }

        List roids = storageSystem.listBorgDrmGroupIds();
        Iterator rit = roids.iterator();
        while (rit.hasNext()) {
            StorageObjectId removalCandidateId = (StorageObjectId) rit.next();
            BorgDrmGroup removalCandidate = storageSystem.getBorgDrmGroup(removalCandidateId);
            // The member list is copied under its lock. removeRemoteInfo is then called on each
            // volume with that lock released.
            if (removalCandidate != null && removalCandidate.myRTime < drgTime) {
                // clear the remote info of the members if drm gone
                ArrayList updateSvList = new ArrayList();
                synchronized (removalCandidate.myStorageVolumes) {
                    Iterator sit = removalCandidate.myStorageVolumes.iterator();
                    while (sit.hasNext()) {
                        updateSvList.add(sit.next());
                    }
                }
                Iterator svIt = updateSvList.iterator();
                while (svIt.hasNext()) {
                    BorgStorageVolume bsv = (BorgStorageVolume) svIt.next();
                    bsv.removeRemoteInfo();
                }
                storageSystem.deleteBorgDrmGroup(removalCandidateId);

                sl.eventable(removalCandidateId, SalEventableEnum.OBJECT_WENT_AWAY, null);
                storageSystem.getCvInstance().removeBorgStorageSynchronized(removalCandidateId);
            }
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /* ConsistencySet methods
     */
    public StorageObjectId getStorageObjectId() {
        return (StorageObjectId) (Object) getIdentifier();
    }

    public BorgStorageSystem getStorageSystem() {
        return myStorageSystem;
    }

    private StorageObjectStateEnum myOperationalState = StorageObjectStateEnum.UNKNOWN;

    /**
     * Only operational states are refined, in priority order: a failed link gives DEGRADED, then
     * full copy gives COPYING, then a failsafe lock gives DEGRADED. Any other state is returned
     * unchanged.
     */
    public StorageObjectStateEnum getState() {
        checkStorageSynchronized();
        if (myOperationalState.isStateOperational()) {
            String linkStateStr = getLatestLinkstateStr();
            if (linkStateStr != null && linkStateStr.equalsIgnoreCase("failed")) {
                return StorageObjectStateEnum.DEGRADED;
            }
            if (fullCopyEnabled()) {
                return StorageObjectStateEnum.COPYING;
            } else if (getFailsafeLockString() != null && getFailsafeLockString().equalsIgnoreCase("yes")) {
                return StorageObjectStateEnum.DEGRADED;
            }
        }
        return myOperationalState;
    }

    public List listOperationalStates() {
        checkStorageSynchronized();
        ArrayList arr = new ArrayList();
        String logStateStr = getLatestLogstateStr();
        String linkStateStr = getLatestLinkstateStr();
        boolean amSrc = getLatestIAmSource();
        // An empty or null log state adds nothing. A log state other than logging, merging or
        // normal adds nothing on the source side.
        if (logStateStr != null && logStateStr.length() > 0) {
            if (amSrc == false) {
                // the log is only in use on the source side
                arr.add(ConsistencySetOperationalState.LOG_NOT_IN_USE);
            } else if (logStateStr.equalsIgnoreCase("logging")) {
                arr.add(ConsistencySetOperationalState.LOGGING);
            } else if (logStateStr.equalsIgnoreCase("merging")) {
                arr.add(ConsistencySetOperationalState.MERGING);
            } else if (logStateStr.equalsIgnoreCase("normal")) {
                arr.add(ConsistencySetOperationalState.LOG_NORMAL);
            }
        }
        if (getFailsafeLockString() != null && getFailsafeLockString().equalsIgnoreCase("yes")) {
            arr.add(ConsistencySetOperationalState.FAILSAFE_LOCK);
        }

        // A null link state adds nothing. Any non-null value other than "good" counts as a failed
        // link.
        if (linkStateStr != null && !linkStateStr.equalsIgnoreCase("good")) {
            arr.add(ConsistencySetOperationalState.LINK_FAILED);
        }
        return arr;
    }

    /**
     * This sums every member, including members marked deleted, which listMembers leaves out.
     */
    public long getCapacity() {
        checkStorageSynchronized();

        long cap = 0;
        synchronized (myStorageVolumes) {
            Iterator it = myStorageVolumes.iterator();
            while (it.hasNext()) {
                BorgStorageVolume bsv = (BorgStorageVolume) it.next();
                cap += bsv.getCapacity();
            }
        }
        return cap;
    }

    public List listMembers() {
        checkStorageSynchronized();
        List list;
        synchronized (myStorageVolumes) {
            list = new ArrayList(myStorageVolumes.size());
            Iterator it = myStorageVolumes.iterator();
            while (it.hasNext()) {
                BorgStorageVolume bsv = (BorgStorageVolume) it.next();
                if (bsv.isDeleted() == false) {
                    list.add(bsv.getStorageVolumeId());
                }
            }
        }
        return list;
    }

    public List listPotentialAdditionalMembers() {
        checkStorageSynchronized();
        List potential = new ArrayList();

        // A candidate must be an ORIGINAL volume in NORMAL state and must not belong to any group.
        // Property 1 of its object type must match this group's. It must also be presented, unless
        // the array supports replicating unpresented volumes.
        if (getMaxAdditionalMembers() > 0) {
            List svids;
            boolean meTub = getStorageObjectId().getStorageObjectType().hasProperty(1);
            // The cache keys are copied first. A key may no longer map to a volume by the time it
            // is looked up, hence the null check.
            svids = new ArrayList(myStorageSystem.myStorageVolumesCache.keySet());
            Iterator it = svids.iterator();
            while (it.hasNext()) {
                StorageVolumeId svid = (StorageVolumeId) it.next();
                // the potential virtual disk has to be normal type.
                if (svid.getType() == StorageVolumeType.ORIGINAL && meTub == svid.getStorageObjectType().hasProperty(1)) {
                    BorgStorageVolume sv = (BorgStorageVolume) myStorageSystem.myStorageVolumesCache.get(svid);
                    if (sv != null && sv.getState().equals(StorageObjectStateEnum.NORMAL) && sv.myBdrg == null) {
                        if ((sv.listPresentationIds().size() > 0) ||
                            myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_OF_UNPRESENTED_VDS)) {
                            potential.add(svid);
                        }
                    }
                }
            }
        }
        return potential;
    }

    public List listRemoteMembers() throws SalServerException, SalServerException {
        checkStorageSynchronized();
        List list;
        synchronized (myStorageVolumes) {
            list = new ArrayList(myStorageVolumes.size());
            Iterator it = myStorageVolumes.iterator();
            while (it.hasNext()) {
                BorgStorageVolume bsv = (BorgStorageVolume) it.next();
                if (bsv.isDeleted() == false) {
                    list.add(bsv.getRemoteVdSvid());
                }
            }
        }
        return list;
    }

    boolean drRemoteInfoIsComplete() {
        synchronized (myStorageVolumes) {
            Iterator svIt = myStorageVolumes.iterator();
            // An empty group, or any member still lacking a remote virtual disk id, means the
            // remote side is not fully known yet.
            if (!svIt.hasNext()) {
                // no members, so no remote info yet
                return false;
            }
            while (svIt.hasNext()) {
                BorgStorageVolume bsv = (BorgStorageVolume) svIt.next();
                if (bsv.myRemoteVdHsvId.length() < 1) {
                    return false;
                }
            }
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////

    public List listStorageSynchronized(boolean asSource, boolean asTarget) {
        checkStorageSynchronized();
        ArrayList arr = new ArrayList();
        boolean isSrc = getLatestIAmSource();
        // An empty list comes back when only the role this side does not have is requested. For
        // example, asSource=true and asTarget=false on a target side (isSrc false) gives an empty
        // list. Otherwise the list holds at most one id.
        if ((asSource != isSrc) && (asTarget == isSrc)) {
            return arr;
        }

        if (myBstsy == null) {
            return arr;
        }

        arr.add(myBstsy.getStorageSynchronizedId());
        return arr;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /* Borg specific methods
     */

    private SalLoggerI myLogger;
    final BorgStorageSystem myStorageSystem;
    ArrayList myStorageVolumes = new ArrayList(50);

    BorgStorageSynchronized myBstsy = null;
    private String mySrcLogDiskId = "";
    String myParentId = "";

    private long myRTime = 0;

    public void setUpdated(long rTime) {
        myRTime = rTime;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /* ConsistencySet methods that operate on members.
     */
    public void addMember(StorageVolumeId svid) throws SalServerException {
        // All addMember overloads end in the four-argument form. Defaults are a null target pool,
        // a null target name and RaidLevel.SAME.
        checkStorageSynchronized();
        addMember(svid, null, null);
    }

    public void addMember(StorageVolumeId svid, RaidLevel raidlevel) throws SalServerException {
        checkStorageSynchronized();
        addMember(svid, null, null, raidlevel);
    }

    public void addMember(StorageVolumeId svid, StoragePoolId targetSpid, String targetVolName)
        throws SalServerException {
            addMember(svid, targetSpid, targetVolName, RaidLevel.SAME);
        }    
    
    public void addMember(StorageVolumeId svid, StoragePoolId targetSpid, String targetVolName, RaidLevel raidlevel)
        throws SalServerException {
        checkStorageSynchronized();

        // A member can only be added when the linked target group is known, since the replica is
        // created there.
        if (myBstsy == null || myBstsy.getTargetBorgDrmGroup() == null) {
            SalServerException e = new SalServerException("DR replication failed for: " + getName() + " - Unable to locate target StorageSystem in SAL", 2310364201027109409L);
            throw e;
        }

        // The target name defaults to the source volume's name. A non-empty targetVolName replaces
        // it through getNameFromObjectName.
        String tVolName = svid.getName();
        if (targetVolName != null && targetVolName.length() > 0) {
            tVolName = BorgStorageVolume.getNameFromObjectName(targetVolName);
        }
        if (tVolName == null) {
            tVolName = "";
        }

        String tVolPath = svid.getPath();
        if (tVolPath == null || tVolPath.length() == 0) {
            tVolPath = "\\";
        }

        // Check if volume to add is valid
        BorgStorageVolume bsv;
        try {
            bsv = (BorgStorageVolume) myStorageSystem.getStorageVolume(svid);
            if (bsv.isDeleted()) {
                throw new SalServerException("StorageVolume not found", 2310399385399197700L);
            }
        } catch (SystemElementNotFoundException senf) {
            throw new SalServerException("StorageVolume not found", 2310399385399197700L);
        }

        // check if the volume is in a drmgroup
        BorgDrmGroup bdrg = bsv.getDrmGroup();
        if (bdrg != null && !bdrg.isDeleted()) {
            throw new SalServerException("StorageVolume is already a member of " + bdrg.getName() + ", the EVA only allows a volume to be a member of one DR Group", 2310399385399197701L);
        }

        // get a pool if the caller did not suggest one
        if (targetSpid == null && myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null) {
            // With no pool given, the pool of the target group's last member is used. If the
            // target group has no members, the pool stays null.
            synchronized (myBstsy.getTargetBorgDrmGroup().myStorageVolumes) {
                int memSize = myBstsy.getTargetBorgDrmGroup().myStorageVolumes.size();
                if (memSize > 0) {
                    targetSpid = ((BorgStorageVolume) myBstsy.getTargetBorgDrmGroup().myStorageVolumes.get(memSize - 1)).getStorageVolumeId().getStoragePoolId();
                }
            }
        }

        BorgStorageSystem tBss = myBstsy.getTargetBorgDrmGroup().myStorageSystem;
        if (tBss == null) {
            SalServerException e = new SalServerException(
                "DR replication failed for: " + getName()
                + " - Unable to locate target StorageSystem in SAL", 2310364201027109409L);
            throw e;
        }

        // The name is checked against the target system's cache before any array request is made.
        if (!myStorageSystem.isVdNameUnique(tVolName, tBss.myStorageVolumesCache, true)) {
            SalServerException e = new SalServerException(
                "DR replication failed for: " + getName()
                + "VD name '" + tVolName + "' - VD name not unique on target system", 2310364201027108886L);
            myLogger.logException("createReplica failed", e);
            throw e;
        }

        // Builds the remote name under "\Virtual Disks" and ends it with "\ACTIVE". Path "\" with
        // name "vd1" gives "\Virtual Disks\vd1\ACTIVE". Path "Apps" with name "vd1" gives
        // "\Virtual Disks\Apps\vd1\ACTIVE". An empty name leaves the string empty.
        String borgRemVolName = "";
        if (tVolName != null && tVolName.length() > 0) {
            if (tVolPath.equals("\\")) {
                if (!tVolName.startsWith("\\")) {
                    borgRemVolName = tVolPath;
                }
            } else {
                // build the path
                if (tVolPath.startsWith("\\")) {
                    borgRemVolName = tVolPath;
                } else {
                    borgRemVolName = "\\" + tVolPath;
                }

                // if the leaf is not absolute ...
                if (!tVolName.startsWith("\\")) {
                    borgRemVolName = borgRemVolName + "\\";
                }
            }

            // build the relative path
            borgRemVolName = borgRemVolName + tVolName;

            borgRemVolName = "\\Virtual Disks" + borgRemVolName + "\\ACTIVE";
        }

        BorgConnection connection = null;
        try {
            // The timestamp is reset just before the wait loop below, so every add sleeps about
            // myBorgDelayAfterAddMember before the request is sent. Interrupts do not end that
            // wait.
            myLastMemberChangeTime = System.currentTimeMillis();
            connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!connection.connect()) {
                throwSSEConnectionException("add member", null);
            }

            // begin transaction
            BorgTransaction transaction = new BorgTransaction(connection);

            // wait until the delay since the last member change has passed
            while (System.currentTimeMillis() - myLastMemberChangeTime < myBorgDelayAfterAddMember) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
            }

            myLogger.log3("Attempting to add StorageVolume: " + svid.getName() + ", to DrmGroup: " + this.getName());

            // check response for failure
            if (!transaction.execTransaction(BorgMessages.getAddVdToDrmGroupRequest(
                                                 getStorageObjectId(), myStorageSystem, bsv, targetSpid, borgRemVolName, raidlevel))) {
                // Besides failing the add, response code 600054 switches this whole storage system
                // to the unmanaged state.
                if (transaction.getResponseCode() == 600054) {
                    myStorageSystem.setUnmanaged();
                }
                SalServerException e = new SalServerException(
                    "DR replication failed (while adding StorageVolume: " + svid.getName() + ") for DR Group: " + getName()
                    + "- " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode()
                    + ", Description=" + transaction.getResponseDecription(), 2310399385399197736L);
                myLogger.log1(e.toString());
                throw e;
            }

            setUnDeleted();

            // populate the bsv ... this enables discovery of the resultant remote volume
            bsv.refreshFromArray(connection);

            // add the remote volume to the remote drm group as required
            String remHsvId = bsv.getRemoteVdHsvId();
            // The remote replica is added to the remote group only once the local refresh has
            // reported its id. Failures while refreshing the remote side are only logged and do
            // not fail the add.
            if (myBstsy != null && remHsvId.length() > 0) {
                BorgDrmGroup remDrg = myBstsy.getTargetBorgDrmGroup();
                if (remDrg != null) {
                    remDrg.addMemberIfNotAlreadyPresent(connection, remHsvId, tVolName, tVolPath, bsv.getWwn(), targetSpid, raidlevel);

                    try {
                        remDrg.refreshFromArray(connection, false);
                        BorgFolder.refreshFolderTreeFromId(remDrg.myStorageSystem, connection, remDrg.myParentId, "");
                    } catch (Exception ex) {
                        myLogger.log2("Remote DRG refresh failed with: " + ex.toString());
                    }
                }
            } else {
                myLogger.log2("Remote DRG info not available for: " + this.getName());
            }

            // add the vd as a member
            synchronized (myStorageVolumes) {
                // The contains check keeps a member from being listed twice. Setting myBdrg marks
                // the volume as grouped, which excludes it from listPotentialAdditionalMembers.
                if (!myStorageVolumes.contains(bsv)) {
                    myStorageVolumes.add(bsv);
                    bsv.myBdrg = this;
                }
            }
            myLogger.log3("Volume: " + svid.getName() + " successfully added to DrmGroup: " + this.getName());
        } catch (BadConnection bc) {
            throwSSEConnectionException("add member", bc);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The timestamp is also reset on failure, so the next add on this group waits the full
            // delay again.
            myLastMemberChangeTime = System.currentTimeMillis();
        }
    }

    public void removeMember(StorageVolumeId svid)
        throws SalServerException {
            // removeMember and removeMemberDeleteReplica differ only in the flag passed to
            // removeVd.
            removeVd(svid, false);
        }

    public boolean canRemoveMemberDeleteReplica() {
        return true;
    }

    public void removeMemberDeleteReplica(StorageVolumeId svid) throws SalServerException {
        removeVd(svid, true);
    }
    
}
