package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseConsistencySet;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.ConsistencySetSourceMode;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageSystemStateEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is one replication group on a Borg array. Most queries depend on whether it is currently
 * the source side. Destination-side calls often delegate to the source group found through
 * myBstsy.
 */
public class BorgDrmGroup extends BaseConsistencySet implements ConsistencySet
{
    /**
      * Delay before commands are issued after changing group membership.
      */
    private int myBorgDelayAfterAddMember = 10 * 1000;


    /** Time of last membership change for this group. */
    private long myLastMemberChangeTime = System.currentTimeMillis();


    /** Reference to the StorageSystem to which we belong. */
    final BorgStorageSystem myStorageSystem;

    /** Parsed list of member [target] StorageVolumes. */
    ArrayList myStorageVolumes = new ArrayList(50);

    /** The current logger. */
    private SalLoggerI myLogger;

    /** Reference to our BorgStorageSynchronized (if we have one). */
    BorgStorageSynchronized myBstsy = null;

    private String myComments = "";
    byte[] myMetadata = null;
    private int myMetadataLen;

    @Override
    public void setComments(String comment) throws SalServerException
    {
        actionAvailable("setComments", StorageObjectActionEnum.SET_COMMENTS, true);

        // Ensure that we have attached to our array and that we believe our latest data is good.
        checkStorageSynchronized();

        BorgConnection c = null;
        try
        {
            int retryCount = 0;
            c = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!c.connect())      // connect to the array and log in
                throwSSEConnectionException("set comments", null);
            BorgTransaction t = new BorgTransaction(c);
            // The current cached metadata is encoded once, before the loop. The BORG_V3 request
            // sends it back unchanged next to the new comment, so the comment change does not
            // alter the metadata.
            String sMetadata = encodeMetadata(myMetadata);
            // Each pass is one attempt. Response 60018 is retried while retryCount is at most 2,
            // so there are at most three attempts with a 5 s sleep between them. Any other failure
            // code throws on the first attempt.
            while (true)
            {
                retryCount++;
                //Sleep before trying a change in state/config once a membership change
                while (System.currentTimeMillis() - myLastMemberChangeTime < myBorgDelayAfterAddMember)
                {
                    try
                    {
                        Thread.sleep(1000);             // 1 sec sleep
                    }
                    catch (InterruptedException ignore)
                    {
                    }
                }


                // With the BORG_V3 protocol comments and metadata are set together.
                if (myStorageSystem.getCvInstance().getBorgProtocol().equals(ProtocolEnum.BORG_V3))
                {
                    if (t.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "drmgroup",
                        getHsvId(), "comments", comment, "metadata", sMetadata)))
                    {
                        // Only the V3 path updates myComments directly. The other path reads the
                        // new value back through refresh(c) instead.
                        myComments = comment;
                        myLogger.log3("Changed comments of DrmGroup: " + getName() + ", to: " + comment);
                        break;
                    }
                    if (t.getResponseCode() == 60018 && retryCount <= 2)
                    {
                        myLogger.log3("Changing comments of DrmGroup: " + getName() + ", comment:'" + comment
                            + "' is failing with " + CvInstance.ourExtApiName + " error code="
                            + t.getResponseCode() + " - retrying after 5s sleep");
                        try
                        {
                            Thread.sleep(5 * 1000); // try sleeping and retry again
                        }
                        catch (InterruptedException ignore)
                        { }
                    }
                    else
                    {
                      SalServerException ex = new SalServerException("Set comments failed for DrmGroup: " + getName()
                        + "- " + CvInstance.ourExtApiName + " error: Code=" + t.getResponseCode() + ", Description="
                        + t.getResponseDecription(), 2310399385399197707L);
                      myLogger.logException("setComments()", ex);
                      throw ex;  
                    }
                    
                }
                else
                {
                    if (t.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "drmgroup",
                        getHsvId(), "drcomments", comment)))
                    {
                        myLogger.log3("Changed comments of DrmGroup: " + getName() + ", to: " + comment);
                        refresh(c);
                        break;
                    }
                    
                    if (t.getResponseCode() != 60018 || retryCount > 2)   //  General error - this is not recoverable.
                    {
                        SalServerException ex = new SalServerException("Set comments failed for DrmGroup: " + getName()
                            + "- " + CvInstance.ourExtApiName + " error: Code=" + t.getResponseCode() + ", Description="
                            + t.getResponseDecription(), 2310399385399197707L);
                        myLogger.logException("setComments()", ex);
                        throw ex;
                    }
                    
                    
                    if (t.getResponseCode() == 600054)
                    {
                        myStorageSystem.setUnmanaged();
                        return;
                    }
                    
                    myLogger.log3("Changing comments of DrmGroup: " + getName() + ", comment:'" + comment
                            + "' is failing with " + CvInstance.ourExtApiName + " error code="
                            + t.getResponseCode() + " - retrying after 5s sleep");
                    
                    try
                    {
                        Thread.sleep(5 * 1000); // try sleeping and retry again
                    }
                    catch (InterruptedException ignore)
                    { }
                }
            }
        }
        catch (BadConnection bc)
        {
            throwSSEConnectionException("set comments", bc);
        }
        finally
        {
            // A connection is opened for each call and always closed here, including when an
            // exception is thrown. c is still null if getNewBorgConnection threw.
            if (c != null)
                c.disconnect();
        }
                        
    }

    public boolean canSetMaxLogSize()
    {
        // The dynamic log control feature must be available on both the source and the target array.
        return featureAvailableBothEnds(StorageArrayFeatureEnum.REMOTE_REPLICATION_DYNAMIC_LOG_CONTROL);
    }

    /**
     * This returns false on the destination side and whenever the target group or its storage
     * system is unknown. The feature must be reported by both arrays.
     */
    private boolean featureAvailableBothEnds(StorageArrayFeatureEnum feat)
    {
        if (getLatestIAmSource())
        {
            if (myStorageSystem.arrayFeatureAvailable(feat))
            {
                if (myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null)
                {
                    BorgStorageSystem targetSys = myBstsy.getTargetBorgDrmGroup().getStorageSystem();
                    if (targetSys != null && targetSys.arrayFeatureAvailable(feat))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * The limit is the smaller of the two arrays' per-set maximums, minus the current member
     * count. For example, a source limit of 256, a target limit of 128 and 100 members give 28.
     * The result is 0 on the destination side, and it is negative if membership already exceeds
     * the limit.
     */
    private int getMaxAdditionalMembers()
    {
        int additionalMembers = 0;
        if (getLatestIAmSource())
        {
            int limitForBoth = myStorageSystem.getMaxStorageVolumesInConsistencySet();
            if (myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null)
            {
                BorgStorageSystem targetSs = myBstsy.getTargetBorgDrmGroup().getStorageSystem();
                if (targetSs != null)
                {
                    if (targetSs.getMaxStorageVolumesInConsistencySet() < limitForBoth)
                    {
                        limitForBoth = targetSs.getMaxStorageVolumesInConsistencySet();
                    }
                }
            }
            // The member list is read under its own lock. Code that modifies myStorageVolumes must
            // take the same lock, or iteration here can fail with ConcurrentModificationException.
            synchronized (myStorageVolumes)
            {
                additionalMembers = limitForBoth - myStorageVolumes.size();
            }
        }
        return additionalMembers;
    }


    @Override
    public void setMaxLogSize(long maxLogSzMb) throws SalServerException
    {
        modificationActionAvailable("setMaxLogSize", StorageObjectActionEnum.SET_REPLICATION_MAX_LOG_SIZE, true);

        // Ensure that we have attached to our array and that we believe our latest data is good.
        checkStorageSynchronized();

        // The feature is checked on both arrays after the action gate. A destination group, or a
        // source with no known target group, is rejected here before any connection is opened.
        if (!canSetMaxLogSize())
        {
            SalServerException ex = new SalServerException("Set max log size not available for DrmGroup: " + getName(), 2310399385399197753L);
            myLogger.logException("setMaxLogSize()", ex);
            throw ex;
        }

        BorgConnection c = null;
        try
        {
            int retryCount = 0;
            c = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!c.connect())      // connect to the array and log in
                throwSSEConnectionException("set max log size", null);
            // The 2048 factor converts MB to 512-byte blocks. 1 MB is 1048576 bytes, which is
            // 1048576 / 512 = 2048 blocks, so 100 MB is sent as 204800.
            BorgTransaction t = new BorgTransaction(c);
            //  The size is sent in 512-byte blocks, not MB
            if (t.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "drmgroup", getHsvId(), "drmlogsize", Long.toString(maxLogSzMb * 2048))))
            {
                //  Re-refresh this DRG to get the new drmlogsize
                refresh(c);
                
                //  Re-refresh the target DRG as well if there is one.
                if (myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null)
                    myBstsy.getTargetBorgDrmGroup().refresh(c);
            }
            else if (t.getResponseCode() != 60018 || retryCount > 2)   //  General error - this is not recoverable.
            {
                SalServerException ex = new SalServerException("Set maxLogSize failed for DrmGroup: " + getName()
                    + "- " + CvInstance.ourExtApiName + " error: Code=" + t.getResponseCode() + ", Description="
                    + t.getResponseDecription(), 2310399385399197753L);
                myLogger.logException("setMaxLogSize()", ex);
                throw ex;
            }
        }
        catch (BadConnection bc)
        {
            throwSSEConnectionException("set max log size", bc);
        }
        finally
        {
            if (c != null)
                c.disconnect();
        }
    }
    
    public int metaDataStorageCapacity()
    {
        // This returns the stored capacity value, not the length of the current metadata array.
        return myMetadataLen;
    }

    public byte[] getMetaData()
    {
        // The field itself is returned, so a caller changing this array changes the group's cached
        // metadata.
        return myMetadata;
    }

    private void setMetaDataOnArray(byte[] data) throws SalServerException
    {
        // Ensure that we have attached to our array and that we believe our latest data is good.
        checkStorageSynchronized();

        // The data is encoded before a connection is opened. Setting metadata has no retry: any
        // failed response throws immediately.
        String sMetadata = encodeMetadata(data);
        BorgConnection c = null;
        try
        {
            c = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!c.connect())      // connect to the array and log in
                throwSSEConnectionException("set DRG meta data", null);
            BorgTransaction t = new BorgTransaction(c);

            //Sleep before trying a change in metadata once a membership change
            while (System.currentTimeMillis() - myLastMemberChangeTime < myBorgDelayAfterAddMember)
            {
                try
                {
                    Thread.sleep(1000);             // 1 sec sleep
                }
                catch (InterruptedException ignore)
                {
                }
            }

            myLogger.log4("Setting metadata on array for " + getName() + " = " + sMetadata);

            if (!t.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "drmgroup",
                    getHsvId(), "metadata", sMetadata)))
            {
                SalServerException ex = new SalServerException("Set metadata failed for DrmGroup: " + getName()
                        + "- " + CvInstance.ourExtApiName + " error: Code=" + t.getResponseCode() + ", Description="
                        + t.getResponseDecription(), 2310399385399197710L);
                myLogger.logException("setMetaData()", ex);
                throw ex;    
            }

            myLogger.log3("Changed metadata of DrmGroup: " + getName() + ", to: " + sMetadata);
            refresh(c);
        }
        catch (BadConnection bc)
        {
            throwSSEConnectionException("set DRG meta data", bc);
        }
        finally
        {
            if (c != null)
                c.disconnect();
        }
    }

    public boolean failsafeModeEnabled()
    {
        // This is an exact, case-sensitive match. Any other string, including "Enable", counts as
        // disabled.
        if (getFailsafeString().compareTo("enable") == 0)
            return true;
        return false;
    }

    public boolean canSetFailsafeMode()
    {
        // Only allowed on the source group when it is not suspended and the write mode is synchronous.
        boolean gNotSuspended = !getLatestSuspendstateStr().equalsIgnoreCase("suspend");
        // The name is inverted: gAsyncOn is true for any write mode other than "synchronous",
        // compared case-insensitively.
        boolean gAsyncOn = !getLatestWritemodeStr().equalsIgnoreCase("synchronous");
        // Failsafe mode can only be set on the source group, when it is not suspended and its
        // write mode is synchronous.
        if (gNotSuspended && !gAsyncOn)
        {
            if (getLatestIAmSource())
                return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void setFailsafeMode(boolean enable) throws SalServerException
    {
        if (enable)
        {
            // With false as the last argument the availability result is returned rather than
            // thrown. An unavailable action makes this call return without contacting the array.
            if (!modificationActionAvailable("setFailsafeMode", StorageObjectActionEnum.ENABLE_REPLICATION_FAILSAFE_MODE, false))
               return;
        }
        else
        {
            if (!modificationActionAvailable("setFailsafeMode", StorageObjectActionEnum.DISABLE_REPLICATION_FAILSAFE_MODE, false))
                return;
        }

        checkStorageSynchronized();
        BorgConnection c = null;
        try
        {
            c = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!c.connect())      // connect to the array and log in
                throwSSEConnectionException("set failsafe mode", null);
            BorgTransaction trans = new BorgTransaction(c);
            String failsafeStr = "enable";
            if (!enable)
                failsafeStr = "disable";
            encodeMetadata(myMetadata);


            // Sleep before trying a change in state/config once a membership change
            while (System.currentTimeMillis() - myLastMemberChangeTime < myBorgDelayAfterAddMember)
            {
                try
                {
                    Thread.sleep(1000);             // 1 sec sleep
                }
                catch (InterruptedException ignore)
                {
                }
            }

            if (!trans.execTransaction(BorgMessages.getSetPropertyChangeRequest(getStorageSystem(), "drmgroup", getHsvId(), "failsafe", failsafeStr)))
            {
                SalServerException e = new SalServerException("setFailsafeMode failed for DrmGroup " + getName()
                  + "- " + CvInstance.ourExtApiName + " error: Code = " + trans.getResponseCode() + ", Description = "
                  + trans.getResponseDecription(), 2310399385399197750L);
                myLogger.log1(e.toString());
                throw e;
            }

            //  Aggressively Refresh change to cached data
            refresh(c);
        }
        catch (BadConnection bc)
        {
            throwSSEConnectionException("set failsafe mode", bc);
        }
        finally
        {
            if (c != null)
                c.disconnect();
        }
    }

    @Override
    public boolean canFailover()
    {
        // Only a destination group can fail over.
        if (getLatestIAmSource())
            return false;
        if (myBstsy != null)
        {
            BorgDrmGroup srcCs = myBstsy.getSourceBorgDrmGroup();
            if (srcCs != null)
            {
                if (srcCs.getStorageSystem().isOperational())
                {
                    // Failover is refused only when the link is suspended while the source array
                    // is still operational. With the source down, or its group unknown, suspension
                    // does not block failover.
                    if (myBstsy.isSuspended())
                    {
                        // Not while suspended with an operational source StorageSystem.
                        return false;
                    }
                }
            }
        }

        //  Not while members are still normalizing
        if (normalizing())
        {
            return false;
        }
        return true;
    }

    // Returns whether we are actively doing a fullCopy.
    public boolean fullCopyEnabled()
    {
        // True as soon as any member's remote copy state is "fullcopy", compared
        // case-insensitively. An empty group gives false.
        synchronized (myStorageVolumes)
        {
            boolean result = false;
            Iterator iv = myStorageVolumes.iterator();
            while (iv.hasNext())
            {
                BorgStorageVolume bsv = (BorgStorageVolume) iv.next();
                if (bsv.myRemoteCopyState.equalsIgnoreCase("fullcopy"))
                {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    boolean normalizing()
    {
        synchronized (myStorageVolumes)
        {
            Iterator iv = myStorageVolumes.iterator();
            while (iv.hasNext())
            {
                BorgStorageVolume bsv = (BorgStorageVolume) iv.next();
                if (bsv.normalizing())
                    return true;
            }
            return false;
        }
    }

    // This does not indicate that we are currently in full copy, but instead if we are in enabled or disabled state.
    @Override
    public boolean canDoFullCopy()
    {
        if (getLatestIAmSource())
        {
            if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FULL_COPY_CONTROL))
            {
                // Unlike featureAvailableBothEnds, an unknown target here does not block the
                // operation. The source array's support alone is then enough.
                BorgStorageSystem targetSys = null;
                if (myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null)
                {
                    targetSys = myBstsy.getTargetBorgDrmGroup().getStorageSystem();
                }
                if (targetSys == null
                    || targetSys.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FULL_COPY_CONTROL))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void doFullCopy() throws SalServerException
    {
        checkStorageSynchronized();
        modificationActionAvailable("doFullCopy", StorageObjectActionEnum.SET_REPLICATION_FULL_COPY_MODE, true);
        // The full copy has to be initiated from the source group.
        if (!getLatestIAmSource())
        {
            // Locate the source consistency set.
            if (myBstsy != null)
            {
                BorgDrmGroup destCs = myBstsy.getSourceBorgDrmGroup();
                if (destCs != null)
                {
                    // The found group must itself claim to be source before we delegate. Otherwise
                    // two groups that both see themselves as destination would call each other's
                    // doFullCopy without end.
                    if (destCs.getLatestIAmSource())
                    {
                        destCs.doFullCopy();
                        return;
                    }
                }
            }
            // This is reached on the destination side when there is no synchronization object, no
            // source group, or a source group that does not report itself as source.
            throw new SalServerException(
                "ERROR: fullCopy() not available in current state - source DRGroup not be located",
                2310364201027108871L);
        }

        BorgConnection c = null;
        try
        {
            c = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!c.connect())      // connect to the array and log in
                throwSSEConnectionException("initiate full copy", null);
            BorgTransaction t = new BorgTransaction(c);
            // Invalidating the replication log on the source is the request that starts the full
            // copy. The cached state is then refreshed and the storage system is flagged via
            // setDrUpdated.
            if (!t.execTransaction(BorgMessages.getDrmGroupInvalidateLogRequest(myStorageSystem.getHsvId(),
                getHsvId())))
            {
                SalServerException e = new SalServerException("doFullCopy failed for DrmGroup " + getName()
                      + "- " + CvInstance.ourExtApiName + " error: Code = " + t.getResponseCode() + ", Description = "
                      + t.getResponseDecription(), 2310399385399197757L);
                myLogger.log1(e.toString());
                throw e;
            }

            //  Aggressively Refresh change to cached data
            refresh(c);

            myStorageSystem.setDrUpdated();
        }
        catch (BadConnection bc)
        {
            throwSSEConnectionException("initiate full copy", bc);
        }
        finally
        {
            if (c != null)
                c.disconnect();
        }
    }


    /** 
     *  Detect whether any member StorageVolume of the destination consistency set is presented.
     *    @return true if a non-deleted, non-failed destination member has presentations.
     */
    boolean anyDestStorageVolumePresented() throws SalServerException
    {
        checkStorageSynchronized();
        StorageSystemStateEnum ssState;

        if (getLatestIAmSource())
        {
            // Ask the destination side consistency set.
            if (myBstsy != null)
            {
                BorgDrmGroup destCs = myBstsy.getTargetBorgDrmGroup();
                try
                {
                    if (destCs == null || destCs.isDeleted() || destCs.getState().equals(StorageObjectStateEnum.FAILED))
                    {
                        // If we don't have a destination.
                        return false;
                    }

                    // A target that also reports itself as source would send the recursive call
                    // back here. This check stops that, and the exception it throws is caught
                    // below and turned into false.
                    if (destCs.getLatestIAmSource())
                    {
                        throw new SalServerException("Bad intermediate state: 2 source DRGroups",
                            2310399385399197712L);
                    }
                    return destCs.anyDestStorageVolumePresented();
                }
                catch (Exception ignored)
                {
                    myLogger.logIgnoredException(ignored);
                    return false;
                }
            }
            return false;
        }

        // Check if any of the members are presented - only while our StorageSystem is operational
        ssState = StorageSystemStateEnum.UNKNOWN;
        try
        {
            ssState = myStorageSystem.getState();
        }
        catch (Exception ignore)
        {
            myLogger.logIgnoredException(ignore);
        }

        if (ssState.isStateOperational())
        {
            synchronized (myStorageVolumes)
            {
                Iterator iv = myStorageVolumes.iterator();
                while (iv.hasNext())
                {
                    BorgStorageVolume bsv = (BorgStorageVolume) iv.next();
                    // Deleted or FAILED members are skipped, so their presentations never count.
                    // An empty member list gives false.
                    if (!bsv.isDeleted() && !bsv.getState().equals(StorageObjectStateEnum.FAILED))
                    {
                        List presentations = bsv.listPresentationIds();
                        if (presentations.size() > 0)
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        else
            return false;
    }

    @Override
    public void failover() throws SalServerException
    {
        checkStorageSynchronized();
        modificationActionAvailable("failover", StorageObjectActionEnum.REPLICATION_FAILOVER, true);

        List conSets = new ArrayList();
        conSets.add(getStorageObjectId());

        // The single group is wrapped in a list because the storage system fails over sets of
        // groups. The link is not suspended.
        myStorageSystem.failover(conSets, false, null);
    }

    @Override
    public void failover(boolean suspendLink) throws SalServerException
    {
        checkStorageSynchronized();

        // Failover should only be invoked from the destination consistency set.
        if (getLatestIAmSource())
        {
            throw new SalServerException("ERROR: failover() must initiated on a destination ConsistencySet",
                2310399385399197746L);
        }
        List conSets = new ArrayList();
        conSets.add(getStorageObjectId());

        myStorageSystem.failover(conSets, suspendLink, null);
    }

    @Override
    public List listSupportedSourceModes()
    {
        checkStorageSynchronized();
        // These modes are meaningful only on the source group.
        if (getLatestIAmSource())
        {
            ArrayList avail = new ArrayList();
            if (myBstsy != null)
            {
                BorgDrmGroup targetDrmGroup = myBstsy.getTargetBorgDrmGroup();
                if (targetDrmGroup != null)
                {
                    BorgStorageSystem targetSys = targetDrmGroup.getStorageSystem();
                    
                    // Only modes available on both ends are listed.
                    myStorageSystem.addCsSourceModeIfAvailableForBothEnds(targetSys, avail, 
                        ConsistencySetSourceMode.ASYNCHRONOUS_DEST_WRITES);
                    myStorageSystem.addCsSourceModeIfAvailableForBothEnds(targetSys, avail, 
                        ConsistencySetSourceMode.AUTO_SUSPEND_ON_LINK_DOWN);
                    myStorageSystem.addCsSourceModeIfAvailableForBothEnds(targetSys, avail, 
                        ConsistencySetSourceMode.FAILSAFE);
                    myStorageSystem.addCsSourceModeIfAvailableForBothEnds(targetSys, avail, 
                        ConsistencySetSourceMode.FAST_SYNC_ON_LOG_FULL);
                    myStorageSystem.addCsSourceModeIfAvailableForBothEnds(targetSys, avail, 
                        ConsistencySetSourceMode.NO_AUTO_SUSPEND_ON_LINK_DOWN);
                    myStorageSystem.addCsSourceModeIfAvailableForBothEnds(targetSys, avail, 
                        ConsistencySetSourceMode.NO_FAILSAFE);
                    myStorageSystem.addCsSourceModeIfAvailableForBothEnds(targetSys, avail, 
                        ConsistencySetSourceMode.NO_FAST_SYNC_ON_LOG_FULL);
                    myStorageSystem.addCsSourceModeIfAvailableForBothEnds(targetSys, avail, 
                        ConsistencySetSourceMode.SYNCHRONOUS_DEST_WRITES);
                }
            }
            return avail;
        }
        else
        {
            // On the destination side the source group answers. If it cannot be found, an empty
            // list is returned rather than an exception.
            if (myBstsy != null)
            {
                BorgDrmGroup destCs = myBstsy.getSourceBorgDrmGroup();
                if (destCs != null)
                    return destCs.listSupportedSourceModes();
            }

            // We want to avoid throwing an exception from this API.
            String msg = "Unable to locate Source ConsistencySet";
            myLogger.log2(msg);
            return new ArrayList();
        }
    }

    @Override
    public List listRequestedSourceModes()
    {
        // Only the source side represents the requested state.
        if (getLatestIAmSource())
        {
            // The list returned by listSourceModes is cast to ArrayList and then modified in
            // place.
            ArrayList list = (ArrayList) listSourceModes();
            String myRequestedWriteMode = getLatestWritemoderequestedStr();
            // An empty or one-character requested write mode leaves the current modes unchanged.
            // Any requested value other than "synchronous" is treated as asynchronous.
            if (myRequestedWriteMode.length() > 1)
            {
                //  replace the current write mode with the requested one
                Iterator it = list.iterator();
                while (it.hasNext())
                {
                    ConsistencySetSourceMode sm = (ConsistencySetSourceMode) it.next();
                    if (sm.equals(ConsistencySetSourceMode.SYNCHRONOUS_DEST_WRITES)
                     || sm.equals(ConsistencySetSourceMode.ASYNCHRONOUS_DEST_WRITES)
                        )
                    {
                        // Only the first synchronous or asynchronous entry is removed before the
                        // requested mode is appended.
                        list.remove(sm);
                        break;
                    }
                }
                //  re-add the requested mode from the array
                if (myRequestedWriteMode.equalsIgnoreCase("synchronous"))
                    list.add(ConsistencySetSourceMode.SYNCHRONOUS_DEST_WRITES);
                else
                    list.add(ConsistencySetSourceMode.ASYNCHRONOUS_DEST_WRITES);
            }
            return list;
        }
        else
        {
            if (myBstsy != null)
            {
                BorgDrmGroup srcCs = myBstsy.getSourceBorgDrmGroup();
                if (srcCs != null)
                    return srcCs.listRequestedSourceModes();
            }

            // We want to avoid throwing an exception from this API.
            String msg = "Unable to locate Source ConsistencySet";
            myLogger.log2(msg);
            return new ArrayList();
        }
    }

}
