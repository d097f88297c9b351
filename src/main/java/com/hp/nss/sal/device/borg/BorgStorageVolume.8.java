package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageVolume;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.LunAccessEnum;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeMode;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN128;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Volume replication / clone waiting, LUN access, type and mode changes, WWN updates, and DRM group membership.
public class BorgStorageVolume extends BaseStorageVolume implements StorageVolume
{
    private SalLoggerI myLogger;
    BorgStorageSystem myStorageSystem;
    StorageVolumeType myType;
    /**
     * Write cache is assumed on until a refresh says otherwise. The read cache, mirror cache and
     * preferred path defaults below start off or none.
     */
    private boolean myWriteCacheActualEnabled = true;
    /**
     * An empty string means no remote copy. Both ids must be non-empty for getRemoteVd to look one
     * up.
     */
    String myRemoteVdHsvId = "";
    String myRemoteScHsvId = "";
    BorgStorageVolume myCloneSrc = null;
    boolean myAmCopying = false;
    BorgDrmGroup myBdrg = null;
    private LunAccessEnum myLae = LunAccessEnum.NOT_DEFINED;
    private boolean myIsSharing = false;
    private boolean myReadCacheEnabled = false; // default values
    private boolean myMirrorCacheEnabled = false;
    private StorageVolumeMode myPreferredPathMode = 
            StorageVolumeMode.PREFERRED_PATH_NONE;

    /**
     * Polls every 15 s until the volume leaves CONSTRUCTING, UNINITIALIZED or CLEARING, or msMax
     * elapses. The array is queried only while the cached state is still one of those. Any
     * exception stops the wait. Returns the looked-up volume's id, or svid when no lookup
     * succeeded.
     */
    private StorageVolumeId blockUntilAvailable ( 
            StorageVolumeId svid, long msMax )
    {
        long msCheckInterval = 15000;
        long giveUpTime = System.currentTimeMillis() + msMax;
        BorgStorageVolume sv = null;
        StorageObjectStateEnum curState = StorageObjectStateEnum.UNINITIALIZED;
        while ( System.currentTimeMillis() < giveUpTime )
        {
            try
            {
                sv = (BorgStorageVolume) myStorageSystem.getStorageVolume ( 
                        svid );
                curState = sv.getState();
                if (curState.equals(StorageObjectStateEnum.CONSTRUCTING) ||
                        curState.equals(StorageObjectStateEnum.UNINITIALIZED) ||
                        curState.equals(StorageObjectStateEnum.CLEARING) )
                {
                    sv.refreshFromArray();
                    curState = sv.getState();
                }
                if (curState.equals(StorageObjectStateEnum.CONSTRUCTING) ||
                        curState.equals(StorageObjectStateEnum.UNINITIALIZED) ||
                        curState.equals(StorageObjectStateEnum.CLEARING) )
                {
                    myLogger.log3 ( "Blocking refresh waiting for " + 
                            sv.getPath() + "/" + sv.getName() + 
                            " to finish initialization" );
                    Thread.sleep ( msCheckInterval );
                }
                else
                {
                    break;
                }
            }
            catch ( Exception e )
            {
                myLogger.log4 ( "blockUntilActive waiting for: " + 
                        svid.getName() );
                myLogger.logIgnoredException ( e );
                break;
            }
        }
        // Only UNINITIALIZED triggers the warning. A volume still CONSTRUCTING or CLEARING at the
        // deadline returns silently. With msMax <= 0 the loop never runs and the warning is always
        // logged.
        if (curState.equals(StorageObjectStateEnum.UNINITIALIZED))
        {
            myLogger.log3 ( "Warning: replica " + svid.getName() + 
                    " did not finish initializing within " + msMax + "ms");
        }
        if ( sv != null )
        {
            return sv.getStorageVolumeId();
        }
        else
        {
            return svid;
        }
    }

    /**
     * Unlike blockUntilAvailable, this refreshes from the array on every pass and polls every
     * second.
     */
    private StorageVolumeId blockForClearing ( 
            StorageVolumeId svid, long msMax )
    {
        long msCheckInterval = 1000;
        long giveUpTime = System.currentTimeMillis() + msMax;
        BorgStorageVolume sv = null;
        // Starts as CLEARING so that a wait that never runs (msMax <= 0) still reports the timeout
        // warning.
        StorageObjectStateEnum curState = StorageObjectStateEnum.CLEARING;
        while ( System.currentTimeMillis() < giveUpTime )
        {
            try
            {
                sv = (BorgStorageVolume) myStorageSystem.getStorageVolume ( 
                        svid );
                curState = sv.getState();
                sv.refreshFromArray();
                curState = sv.getState();
                if (curState.equals(StorageObjectStateEnum.CLEARING) )
                {
                    myLogger.log3 ( "Blocking refresh waiting for " + 
                            sv.getPath() + "/" + sv.getName() + 
                            " to finish clearing" );
                    Thread.sleep ( msCheckInterval );
                }
                else
                {
                    break;
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                break;
            }
        }
        if (curState.equals(StorageObjectStateEnum.CLEARING))
        {
            myLogger.log3 ( "Warning: container " + svid.getName() + 
                    " did not finish clearing within " + msMax + "ms");
        }
        if ( sv != null )
        {
            return sv.getStorageVolumeId();
        }
        else
        {
            return svid;
        }
    }

    /**
     * Linear search by equals over the array's current copy types. An empty list gives false.
     */
    private boolean copyTypeAvailable ( CopyType ct )
    {
        List avail = listAvailableCopyTypes();
        for ( Iterator ait = avail.iterator(); ait.hasNext(); )
        {
            if ( ct.equals ( (CopyType)ait.next() ) )
            {
                return true;
            }
        }
        return false;
    }

    LunAccessEnum getAccess()
    {
        return myLae;
    }

    StorageVolumeId getRemoteVdSvid()
    {
        BorgStorageVolume remBsv = getRemoteVd();
        if (remBsv == null)
        {
            return null;
        }
        return remBsv.getStorageVolumeId();
    }

    BorgStorageVolume getRemoteVd()
    {
        // A remote copy exists only when both remote ids are non-empty. The result is null when
        // either id is empty, when the remote system is not managed by this CV instance, or when
        // both lookups miss.
        if (myRemoteVdHsvId.length() >= 1 && myRemoteScHsvId.length() >= 1)
        {
            BorgStorageSystem remSs = myStorageSystem.myCvInstance.
                    getBorgStorageSystemByHsvId(myRemoteScHsvId);
            if (remSs == null)
            {
                return null; // remote not managed by this CV
            }
            StorageVolumeId svid = new StorageVolumeId(myRemoteVdHsvId, "", 
                    null, null, null, null);
            BorgStorageVolume remBsv = null;
            try
            {
                remBsv = (BorgStorageVolume)remSs.getStorageVolume(svid);
            }
            catch (SystemElementNotFoundException ex)
            {
            }
            if (remBsv == null)
            {
                try
                {
                    refreshFromArray();
                }
                catch (SalServerException ex1)
                {
                }
                // The id is rebuilt after the refresh because refreshFromArray may have replaced
                // myRemoteVdHsvId. A failed refresh is ignored and the lookup is still retried
                // once.
                svid = new StorageVolumeId(myRemoteVdHsvId, "", 
                        null, null, null, null);
                try
                {
                    remBsv = (BorgStorageVolume)remSs.getStorageVolume(svid);
                }
                catch (SystemElementNotFoundException ex)
                {
                }
            }
            return remBsv;
        }
        else
        {
            return null;
        }
    }

    String getRemoteVdHsvId()
    {
        return myRemoteVdHsvId;
    }

    public boolean supportsLunAccess()
    {
        return true;
    }

    public LunAccessEnum getLunAccess()
    {
        return myLae;
    }

    /**
     * Only READ and READ_WRITE are offered, although getLunAccess may report NOT_DEFINED.
     */
    public List listLunAccessOptions()
    {
        List list = new ArrayList();
        list.add ( LunAccessEnum.READ );
        list.add ( LunAccessEnum.READ_WRITE );
        return list;
    }

    public void setLunAccess ( com.hp.nss.storage.LunAccessEnum lae ) 
            throws com.hp.nss.sal.exception.SalServerException, 
            SalServerException
    {
        // Volumes in a destination ConsistencySet are rejected before any connection is made.
        if (isMemberOfRemoteDRGroup())
        {
            SalServerException e = new SalServerException("LUN access " +
                    "cannot be set for : " + this.getName() + 
                    " - it is a member of a destination ConsistencySet", 
                    2310399385399197724L);
            myLogger.log1 ( e.toString() );
            throw e;
        }
        BorgConnection connection = null;
        try
        {
            connection = myStorageSystem.getCvInstance().
                    getNewBorgConnection ( myLogger, SalUserRoleEnum.MANAGE );
            if ( ! connection.connect() )
            {
                throwSSEConnectionException ( "set LUN access", null );
            }
            BorgTransaction transaction = new BorgTransaction ( connection );
            myLogger.log3 ( "Setting write protect for StorageVolume: " + 
                    getName() + ", to: " + lae.toString() );
            // Only READ turns write protection on. READ_WRITE, and any other value such as
            // NOT_DEFINED, clears it.
            boolean wpEnable = false;
            if (lae.equals(LunAccessEnum.READ))
            {
                wpEnable = true;
            }            
            if (!transaction.execTransaction ( 
                    BorgMessages.getVdWriteProtectRequest(
                    myStorageSystem.getHsvId(), getStorageVolumeId(), 
                    wpEnable)))
            {
                // Response code 600054 marks the whole storage system unmanaged before the
                // exception is thrown.
                if ( transaction.getResponseCode() == 600054 )
                {
                    myStorageSystem.setUnmanaged();
                }
                SalServerException e = new SalServerException ( 
                        "Set LUN access failed for : " + this.getName() + 
                        " - " + CvInstance.ourExtApiName + " error: Code=" + 
                        transaction.getResponseCode() + ", Description=" + 
                        transaction.getResponseDecription(), 
                        2310399385399197726L);
                myLogger.log1 ( e.toString() );
                throw e;
            }

            // The refresh reuses the open connection, so it must stay before the disconnect in the
            // finally block.
            this.refreshFromArray(connection);
        }
        catch ( BadConnection bc )
        {
            throwSSEConnectionException ( "set LUN access", bc );
        }
        finally
        {
            // On every path, success or failure, the connection is closed and the system is told
            // its volumes changed.
            if ( connection != null )
            {
                connection.disconnect();
            }
            myStorageSystem.setSvUpdated();
        }
    }

    public List availableTypeModifications()
    {
        ArrayList list = new ArrayList();
        if ( myStorageSystem.arrayFeatureAvailable(
                StorageArrayFeatureEnum.CREATE_EVA_CONTAINER ) )
        {
            // Cannot change type if there are snapshots.
            int numSnaps = 0;
            // The initial value is overwritten by each replica's type. It only matters when there
            // are no replicas.
            StorageVolumeType repType = 
                    StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
            // Snapshots are counted only for ORIGINAL volumes, and only ORIGINAL volumes can
            // become containers anyway.
            if (myType == StorageVolumeType.ORIGINAL)
            {
                List replicas = listReplicas();
                Iterator rit = replicas.iterator();
                while (rit.hasNext())
                {
                    repType = ((StorageVolumeId)rit.next()).getType();
                    if ( repType.equals(
                            StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED) ||
                            repType.equals(
                            StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT) )
                    {
                        numSnaps++;
                    }
                }
            }
    
            // Also cannot change type if this vol is a member of a
            // destination DR grp.
            if (!isMemberOfRemoteDRGroup() && numSnaps < 1 && 
                    myType.equals(StorageVolumeType.ORIGINAL))
            {
                list.add ( StorageVolumeType.EVA_CONTAINER );
            }
        }
        return list;
    }

    public void changeType ( StorageVolumeType requestedNewSvType )
            throws com.hp.nss.sal.exception.SalServerException, 
            SalServerException
    {
        // Only the first entry of the available list is compared, which holds because
        // availableTypeModifications returns an ArrayList with at most one element, EVA_CONTAINER.
        // Anything else, or an empty list, is rejected before any connection is opened.
        ArrayList available = (ArrayList) availableTypeModifications();
        if (available.size() < 1 || !((StorageVolumeType) 
                available.get(0)).equals(requestedNewSvType))
        {
            SalServerException e = new SalServerException ( 
                    "changeType failed for : " + this.getName() + 
                    "- new type not valid for this StorageVolume",
                    2310364201027109900L );
            myLogger.log1 ( e.toString() );
            throw e;
        }
        BorgConnection connection = null;
        try
        {
            connection = myStorageSystem.getCvInstance().
                    getNewBorgConnection ( myLogger, SalUserRoleEnum.MANAGE );
            if ( ! connection.connect() )
            {
                throwSMEConnectionException ( "type change", null );
            }
            BorgTransaction transaction = new BorgTransaction ( connection );
            myLogger.log3 ( "Changing type of StorageVolume: " + 
                    this.getName() + ", to: " + requestedNewSvType.toString() );
            if (!transaction.execTransaction ( 
                    BorgMessages.getVdChangeIntoConatinerRequest (
                    myStorageSystem, this )))
            {
                if ( transaction.getResponseCode() == 600054 )
                {
                    myStorageSystem.setUnmanaged();
                }
                SalServerException e = new SalServerException ( 
                        "change type failed for : " + this.getName() + 
                        " - " + CvInstance.ourExtApiName + " error: Code=" + 
                        transaction.getResponseCode() + ", Description=" + 
                        transaction.getResponseDecription(), 
                        2310399385399197758L);
                myLogger.log1 ( e.toString() );
                throw e;
            }
            // now wait for the array to finish clearing the volume
            blockForClearing(getStorageVolumeId(), 120000);
            // Then retries the refresh up to 10 times, 5000 ms apart (about 50 s at most), until
            // it reports success. Interrupts during the sleep are swallowed so the retries
            // continue.
            for (int i = 0; i < 10 && !this.refreshFromArray(connection); i++)
            {
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException ex1)
                {
                }
            }
        }
        catch ( BadConnection bc )
        {
            throwSMEConnectionException ( "type change", null );
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
            myStorageSystem.setSvUpdated();
        }
    }

    /**
     * Each cache setting offers only the opposite of its current value. Preferred path offers
     * every path mode except the current one. Non-ORIGINAL volumes get an empty list.
     */
    public List listAvailableModes()
    {
        ArrayList list = new ArrayList();
        if (this.getType().equals(StorageVolumeType.ORIGINAL) &&
                this.getType().equals(StorageVolumeType.ORIGINAL))
        {
            if ( myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_WRITE_CACHE_CONTROL ) )
            {
                if (myWriteCacheActualEnabled)
                {
                    list.add ( StorageVolumeMode.WRITE_CACHE_DISABLED );
                }
                else
                {
                    list.add ( StorageVolumeMode.WRITE_CACHE_ENABLED );
                }
            }
            if ( myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_READ_CACHE_CONTROL ) )
            {
                if (myReadCacheEnabled)
                {
                    list.add ( StorageVolumeMode.READ_CACHE_DISABLED );
                }
                else
                {
                    list.add ( StorageVolumeMode.READ_CACHE_ENABLED );
                }
            }
            // The mirror-cache toggle is withheld while the volume has presentations or is shared.
            if ( myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_MIRROR_CACHE_CONTROL ) 
                    && !this.hasPresentations() && !myIsSharing)
            {
                if (myMirrorCacheEnabled)
                {
                    list.add ( StorageVolumeMode.MIRROR_CACHE_NOT_MIRRORED );
                }
                else
                {
                    list.add ( StorageVolumeMode.MIRROR_CACHE_MIRRORED );
                }
            }
            if ( myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_PREFERRED_PATH_CONTROL ) )
            {
                if (!myPreferredPathMode.
                        equals(StorageVolumeMode.PREFERRED_PATH_A_FAILOVER))
                {
                    list.add ( StorageVolumeMode.PREFERRED_PATH_A_FAILOVER );
                }
                if (!myPreferredPathMode.
                        equals(StorageVolumeMode.
                        PREFERRED_PATH_A_FAILOVER_FAILBACK))
                {
                    list.add ( StorageVolumeMode.
                            PREFERRED_PATH_A_FAILOVER_FAILBACK );
                }
                if (!myPreferredPathMode.
                        equals(StorageVolumeMode.PREFERRED_PATH_B_FAILOVER))
                {
                    list.add ( StorageVolumeMode.PREFERRED_PATH_B_FAILOVER );
                }
                if (!myPreferredPathMode.
                        equals(StorageVolumeMode.
                        PREFERRED_PATH_B_FAILOVER_FAILBACK))
                {
                    list.add ( StorageVolumeMode.
                            PREFERRED_PATH_B_FAILOVER_FAILBACK );
                }
                if (!myPreferredPathMode.
                        equals(StorageVolumeMode.PREFERRED_PATH_NONE))
                {
                    list.add ( StorageVolumeMode.PREFERRED_PATH_NONE );
                }
            }
        }
        return list;
    }

    /**
     * Reports one current value per category (write cache, read cache, mirror cache, then
     * preferred path) regardless of array features. The list is empty for non-ORIGINAL volumes.
     */
    public List listModes()
    {
        ArrayList list = new ArrayList();
        if (this.getType().equals(StorageVolumeType.ORIGINAL))
        {
            if (myWriteCacheActualEnabled)
            {
                list.add ( StorageVolumeMode.WRITE_CACHE_ENABLED );
            }
            else
            {
                list.add ( StorageVolumeMode.WRITE_CACHE_DISABLED );
            }
            if (myReadCacheEnabled)
            {
                list.add ( StorageVolumeMode.READ_CACHE_ENABLED );
            }
            else
            {
                list.add ( StorageVolumeMode.READ_CACHE_DISABLED );
            }
            if (myMirrorCacheEnabled)
            {
                list.add ( StorageVolumeMode.MIRROR_CACHE_MIRRORED );
            }
            else
            {
                list.add ( StorageVolumeMode.MIRROR_CACHE_NOT_MIRRORED );
            }
            list.add ( myPreferredPathMode );
        }
        return list;
    }

    public void setMode ( com.hp.nss.storage.StorageVolumeMode mode ) 
            throws com.hp.nss.sal.exception.SalServerException, 
            SalServerException
    {
        // check validity first
        boolean opIsValid = false;
        // Mode values are bit flags grouped by the setting they control. 1 and 2 are write cache,
        // 4 to 64 are preferred path, 128 and 256 are read cache, and 512 and 1024 are mirror
        // cache. Any other value leaves opIsValid false and is rejected.
        switch (mode.getValue())
        {
            case 1:
            case 2:
            opIsValid = myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_WRITE_CACHE_CONTROL );
                break;
            case 4:
            case 8:
            case 16:
            case 32:
            case 64:
            opIsValid = myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_PREFERRED_PATH_CONTROL );
                break;
            case 128:
            case 256:
            opIsValid = myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_READ_CACHE_CONTROL );
                break;
            case 512:
            case 1024:
            opIsValid = myStorageSystem.arrayFeatureAvailable(
                    StorageArrayFeatureEnum.
                    STORAGE_VOLUME_MIRROR_CACHE_CONTROL );
                break;
        }
        if (!opIsValid)
        {
            SalServerException e = new SalServerException ( 
                    "setMode failed for : " + this.getName() + 
                    "- mode '" + mode.toString() + 
                    "' not valid for this StorageVolume",
                    2310364201027109901L );
            myLogger.log1 ( e.toString() );
            throw e;
        }

        BorgConnection connection = null;
        try
        {
            connection = myStorageSystem.getCvInstance().
                    getNewBorgConnection ( myLogger, SalUserRoleEnum.MANAGE );
            if ( ! connection.connect() )
            {
                throwSMEConnectionException ( "set mode", null );
            }
            BorgTransaction transaction = new BorgTransaction ( connection );
            myLogger.log3 ( "Changing mode of StorageVolume: " + 
                    this.getName() + ", to: " + mode.toString() );
            if (!transaction.execTransaction ( 
                    BorgMessages.getVdChangeModeRequest (
                    myStorageSystem, this, mode )))
            {
                if ( transaction.getResponseCode() == 600054 )
                {
                    myStorageSystem.setUnmanaged();
                }
                SalServerException e = new SalServerException ( 
                        "change mode to '" + mode.toString() + 
                        "' failed for : " + this.getName() + 
                        " - " + CvInstance.ourExtApiName + 
                        " error: Code=" + 
                        transaction.getResponseCode() + 
                        ", Description=" + 
                        transaction.getResponseDecription(), 
                        2310399385399197761L);
                myLogger.log1 ( e.toString() );
                throw e;
            }

            this.refreshFromArray(connection);
        }
        catch ( BadConnection bc )
        {
            throwSMEConnectionException ( "set mode", null );
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
            myStorageSystem.setSvUpdated();
        }
    }

    public void setWwn(WWN128 wwn) throws SalServerException
    {
        BorgConnection connection = null;
        try
        {
            connection = myStorageSystem.getCvInstance().
                    getNewBorgConnection ( myLogger, SalUserRoleEnum.MANAGE );
            if ( ! connection.connect() )
            {
                throwSMEConnectionException ( "set mode", null );
            }
            BorgTransaction transaction = new BorgTransaction ( connection );
            myLogger.log3 ( "Changing WWN of StorageVolume: " + 
                    this.getName() + ", to: " + wwn.toString() );
            // The WWN is written as the "wwlunid" property of the virtual disk, using its toString
            // form.
            if (!transaction.execTransaction ( 
                    BorgMessages.getSetPropertyChangeRequest (
                    myStorageSystem, "virtualdisk", this.getHsvId(), 
                    "wwlunid", wwn.toString())))
            {
                if ( transaction.getResponseCode() == 600054 )
                {
                    myStorageSystem.setUnmanaged();
                }
                SalServerException e = new SalServerException ( 
                        "set wwn to '" + wwn.toString() + 
                        "' failed for StorageVolume: " + this.getName() + 
                        " - " + CvInstance.ourExtApiName + " error: Code=" + 
                        transaction.getResponseCode() + ", Description=" + 
                        transaction.getResponseDecription(), 
                        2310399385399197777L);
                myLogger.log1 ( e.toString() );
                throw e;
            }
            // The local WWN changes only after the array accepted the request. No refresh from the
            // array follows.
            updateWwn(wwn);
        }
        catch ( BadConnection bc )
        {
            throwSMEConnectionException ( "set mode", null );
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
            myStorageSystem.setSvUpdated();
        }
    }

    /**
     * Only destination (non-source) groups are searched, and members are matched by
     * StorageVolumeId equality. A group that cannot be read is logged and skipped, so lookup
     * failures count as not a member.
     */
    private boolean isMemberOfRemoteDRGroup()
    {
        StorageVolumeId myId = this.getStorageVolumeId();
        List bdrgIds = myStorageSystem.listBorgDrmGroupIds();
        Iterator bdrgIdIt = bdrgIds.iterator();
        while (bdrgIdIt.hasNext())
        {
            try
            {
                BorgDrmGroup bdg = myStorageSystem.getBorgDrmGroup(
                        (StorageObjectId)bdrgIdIt.next());
                if (!bdg.isSource())
                {
                    // check if we are a member
                    List members = bdg.listMembers();
                    Iterator mit = members.iterator();
                    StorageVolumeId memId;
                    while (mit.hasNext())
                    {
                        memId = (StorageVolumeId)mit.next();
                        if (memId.equals(myId))
                        {
                            return true;
                        }
                    }
                }
            }
            catch (Exception unexpected)
            {
                myLogger.logIgnoredException(unexpected);
            }
        }
        return false;
    }

    /**
     * Records the clone source. The flags stay set until setCloningComplete clears them.
     */
    void setCloningInProgress(BorgStorageVolume src)
    {
        myCloneSrc = src;
        myAmCopying = true;
    }

    /**
     * When the source still shows COPYING after the wait, the clone fields are kept, so a later
     * call can try again. Only a completed clear marks the volumes updated.
     */
    private void setCloningComplete()
    {
        if (myCloneSrc != null)
        {
            if (myAmCopying && myCloneSrc.getState().
                    equals(StorageObjectStateEnum.COPYING))
            {
                myLogger.log4(getName() + " has a clone in progress - " +
                        "waitForCloneSourceToUnshare(120)");
                // The volume waits only while it is copying and its source reports COPYING.
                waitForCloneSourceToUnshare(120);
            }
            if (myCloneSrc.getState().
                    equals(StorageObjectStateEnum.COPYING))
            {
                myLogger.log4("setCloningComplete() being ignored because " +
                        "source still shows as cloning");
                return;
            }
        }
        myAmCopying = false;
        myCloneSrc = null;
        myStorageSystem.setSvUpdated();
    }

    /**
     * Assigning the group, including null, marks the system's volumes as updated.
     */
    void setDrmGroup(BorgDrmGroup bdrg)
    {
        myBdrg = bdrg;
        myStorageSystem.setSvUpdated();
    }

    BorgDrmGroup getDrmGroup()
    {
        return myBdrg;
    }

    /**
     * super.finalize runs even if the logger call throws.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            myLogger.garbageCollected(this.getStorageObjectId());
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Upper-cases the id and removes hyphens, for example "ab-12-cd" becomes "AB12CD". A null id
     * throws NullPointerException.
     */
    private static String tidyHexId(String hexId)
    {
        String sUpperHexId = hexId.toUpperCase();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sUpperHexId.length(); i++) {
            char c = sUpperHexId.charAt(i);
            if (c != '-')
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True as soon as any family member is in DELETING. An empty family gives false.
     */
    boolean familyMemberDeleting()
    {
        boolean familyMemberIsDeleting = false;
        List family = this.listFamilyMembers();
        Iterator familyIt = family.iterator();
        while ( familyIt.hasNext() ) 
        {
            BorgStorageVolume bsv = (BorgStorageVolume) familyIt.next();
            if ( bsv.getState().equals( 
                    StorageObjectStateEnum.DELETING ) )
            {
                familyMemberIsDeleting = true;
                break;
            }
        }
        return familyMemberIsDeleting;
    }

}
