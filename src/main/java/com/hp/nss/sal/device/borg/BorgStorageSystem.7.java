package com.hp.nss.sal.device.borg;
import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.device.SalManagementPath;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.PerformanceMonitor;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageObjectType;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSynchronized;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BorgStorageSystem extends BaseStorageSystem implements StorageSystem
{

    protected SalManagementPath mySmp;

    private String myHsvId;

    /**
     * Lock for the per-type timestamps and the refresh duration read in getAdditionalInfo.
     */
    private Object myTimestampUpdateSyncObj = new Object();

    private long mySsLastUpdateTimestamp = 0;

    private long mySvLastUpdateTimestamp = 0;

    private long mySpLastUpdateTimestamp = 0;

    private long myDdLastUpdateTimestamp = 0;

    private long myHostsLastUpdateTimestamp = 0;

    private long myFoldersLastUpdateTimestamp = 0;

    private long myHwLastUpdateTimestamp = 0;

    private long myDrLastUpdateTimestamp = 0;

    private long myLastRefreshElapsed_ms = 0;

    private boolean myChangesOnlyMode = false;

    private SalLoggerI myLogger;

    private SalLoggerI myRefreshLogger;

    CvInstance myCvInstance;

    private String myUnmanaged_firmwareversion = "";

    private String myUnmanaged_internalstatus = "";

    private boolean myIsManagedFlag = true; // false when the storage system is
                                            // managed by another agent

    private long myRefreshCount = 0;

    private long myRefreshCompleteCount = 0;

    private BorgPerformanceMonitor myPerfMon;

    private boolean myStorageCellIncomunicado = false;

    UnlockableProtectedHashMap myStorageVolumesCache = new UnlockableProtectedHashMap();

    UnlockableProtectedHashMap myDrmGroupsCache = new UnlockableProtectedHashMap();

    private UnlockableProtectedHashMap myAdditionalInfo = new UnlockableProtectedHashMap();

    private UnlockableProtectedHashMap myStorageSynchronizedCache = new UnlockableProtectedHashMap();

    /**
     * Update internal representation of StorageSynchronized objects, and remove any
     * that have become invalid.
     *
     */
    private void updateStorageSynchronized()
    {
        try
        {
            // Iterates over a copy of the keys, so the removals made during this pass cannot break
            // the iteration. An entry may still be gone by the time it is fetched, which is why
            // null is skipped.
            List svids = new ArrayList(myStorageVolumesCache.keySet());
            Iterator vit = svids.iterator();
            while (vit.hasNext())
            {
                StorageVolumeId svid = (StorageVolumeId) vit.next();
                BorgStorageVolume bsv = (BorgStorageVolume) myStorageVolumesCache.get(svid);
                if (bsv != null)
                {
                    bsv.updateStorageSynchronized();
                }
            }

            List stSyncIds = new ArrayList(myStorageSynchronizedCache.keySet());
            Iterator stsyncit = stSyncIds.iterator();
            while (stsyncit.hasNext())
            {
                StorageSynchronizedId stsyncid = (StorageSynchronizedId) stsyncit.next();
                BorgStorageSynchronized stsync = (BorgStorageSynchronized) myStorageSynchronizedCache.get(stsyncid);
                if (stsync != null)
                {
                    BorgStorageVolume src = stsync.getSourceBorgStorageVolume();
                    BorgStorageVolume trg = stsync.getTargetBorgStorageVolume();
                    // A pair is dropped when either endpoint is missing or deleted. Volumes are
                    // updated in the loop above first, so their deleted state is current when this
                    // check runs.
                    if ((src == null) || (trg == null) || src.isDeleted() || trg.isDeleted())
                    {
                        // source or target volume is gone
                        myStorageSynchronizedCache.remove(stsyncid);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // log + ignore
            myLogger.logIgnoredException(ex);
        }
    }

    private void doUnmanagedFastUpdate(BorgConnection con)
    {
        myRefreshLogger.log4("StorageSystem " + getName() + " - attempting to get fastscellproperties of unmanged SS");
        if (myCvInstance.isDisabled())
        {
            // Returns before the finally block, so the timestamp is not updated.
            return; // don't do this if this appliance disabled
        }
        BorgConnection connection = con;
        try
        {
            if (connection == null)
            {
                connection = getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            }
            if (connection.connect())
            {
                BorgTransaction transaction = new BorgTransaction(connection);
                if (transaction.execRefreshTransaction(BorgMessages.getFastStorageCellPropertiesRequest(getWwn())))
                {
                    String objInfo = BorgMessages.getFirstElementValue(transaction, "NsaServerOperationResponse");
                    myUnmanaged_firmwareversion = BorgMessages.getFirstElementValue(objInfo, "firmwareversion", true);
                    myUnmanaged_internalstatus = BorgMessages.getFirstElementValue(objInfo, "internalstatus", true);
                }
            }
        }
        catch (Exception e)
        {
            myLogger.logIgnoredException(e);
        }
        finally
        {
            if (con != null)
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            // Runs whether or not the request succeeded. Only the disabled check above returns
            // without touching the storage-system timestamp.
            setSsUpdated();
        }
    }

    public void refreshFromArray() throws SalServerException
    {
        if (myCvInstance.isDisabled())
        {
            throw new SalServerException("Appliance disabled", 2310399385399197731L);
        }
        // The thread keeps this name after the call returns.
        Thread.currentThread().setName(getName() + ":" + "refreshFromArray");
        BorgConnection connection = null;
        try
        {
            connection = getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!connection.connect())
            {
                throwSSEConnectionException("refreshFromArray", null);
            }

            BorgTransaction transaction = new BorgTransaction(connection);

            if (transaction.execRefreshTransaction(BorgMessages.getStorageCellPropertiesRequest(getHsvId())))
            {
                String storageSystemData = BorgMessages.getFirstElementValue(transaction, "object");
                updateAdditionalInfo(connection, storageSystemData);

            } else
            {
                // The response description is matched here, not a response code. The phrase must
                // start after the first character to count.
                if (transaction.getResponseDecription().indexOf("managed by another agent") > 0)
                {
                    // The flag is cleared and logged only on the transition. It is set back to
                    // true only by the invalidation branch below.
                    if (myIsManagedFlag)
                    {
                        myIsManagedFlag = false;
                        myRefreshLogger.log1("StorageSystem " + getName() + " managed by another agent");
                    }

                    doUnmanagedFastUpdate(connection);
                } else
                {
                    // The log below reports these three response codes as the object data having
                    // been invalidated. This instance and its management path are marked deleted,
                    // and the exception stops the caller. Any other failure code falls through
                    // without changing state.
                    if ((transaction.getResponseCode() == 600003) || (transaction.getResponseCode() == 600018)
                            || (transaction.getResponseCode() == 600013))
                    {
                        myIsManagedFlag = true;
                        myStorageCellIncomunicado = true;
                        setDeleted();
                        mySmp.setDeleted();

                        myRefreshLogger.log2(
                                "destroying this StorageSystem instance - " + CvInstance.ourExtApiName + " has invalidated the object data for : " + myCvInstance.getName() + getName());
                        throw new SalServerException("Array cannot be contacted.", 2310364201027108890L);
                    }
                }
            }
        }
        catch (BadConnection bc)
        {
            throwSSEConnectionException("refreshFromArray", bc);
        }
        catch (BorgNoSuchElementException bnse)
        {
            // The successful response had no "object" element.
            throw new SalServerException("No array property data.", 2310399385399197743L);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
            // Skipped while myRefreshCount is 0. Otherwise it runs on every exit, including
            // failures and thrown exceptions.
            if (myRefreshCount > 0)
            {
                setSsUpdated();
            }
        }
    }

    boolean isReachable(BorgConnection connection)
    {
        BorgTransaction transaction = new BorgTransaction(connection);
        try
        {
            if (transaction.execRefreshTransaction(BorgMessages.getStorageCellPropertiesRequest(getHsvId())))
            { // happy dayz, we're still talking
                return true;
            } else
            {
                // Same classification as in refreshFromArray. Here an invalidated object is marked
                // deleted but nothing is thrown, and every path except success returns false.
                if (transaction.getResponseDecription().indexOf("managed by another agent") > 0)
                {
                    if (myIsManagedFlag)
                    {
                        myIsManagedFlag = false;
                        myRefreshLogger.log1("StorageSystem " + getName() + " managed by another agent");
                    }
                } else
                {
                    if ((transaction.getResponseCode() == 600003) || (transaction.getResponseCode() == 600018)
                            || (transaction.getResponseCode() == 600013))
                    {
                        myIsManagedFlag = true;
                        myStorageCellIncomunicado = true;
                        setDeleted();
                        mySmp.setDeleted();
                        myRefreshLogger.log2("destroying this StorageSystem instance - " + CvInstance.ourExtApiName + " has invalidated the object data for : " + myCvInstance.getName() + getName());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a connection error, is logged and reported as unreachable.
            myRefreshLogger.logException("isReachable() failed for '" + myCvInstance.getName() + ":" + getName(), ex);
        }
        return false;

    }

    void updateLinkedSystems()
    {
        List sss = listLinkedSystems();
        Iterator it = sss.iterator();
        while (it.hasNext())
        {
            // Entries can be null. A refresh failure on one linked system is ignored so the rest
            // are still refreshed.
            BorgStorageSystem bss = (BorgStorageSystem) it.next();
            try
            {
                if (bss != null)
                {
                    bss.mySmp.refresh(true, false);
                }
            }
            catch (SalServerException ignore)
            {
                // ignored
            }
        }
    }

    boolean anyLinkedSystemsInoperative()
    {
        List sss = listLinkedSystems();
        Iterator it = sss.iterator();
        while (it.hasNext())
        {
            BorgStorageSystem bss = (BorgStorageSystem) it.next();
            // A linked system that cannot be resolved counts as inoperative.
            if ((bss == null) || !bss.getState().isStateOperational())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one entry per destination id in the same order. An id the appliance cannot resolve
     * appears as null.
     */
    List listLinkedSystems()
    {
        List stsyIds = listCurrentRemoteReplicationDestinationSystemIds();
        ArrayList linkedSystems = new ArrayList();
        Iterator it = stsyIds.iterator();
        while (it.hasNext())
        {
            StorageSystemId ssid = (StorageSystemId) it.next();
            BorgStorageSystem bss = myCvInstance.getBorgStorageSystem(ssid);
            linkedSystems.add(bss);
        }
        return linkedSystems;
    }

    public String getPerformanceInfo(List svids, long maxMsOld) throws SalServerException
    {
        if (myCvInstance.isDisabled())
        {
            throw new SalServerException("Appliance disabled", 2310399385399197731L);
        }
        // maxMsOld is passed through unchanged to the performance monitor.
        return myPerfMon.listVdPerformanceInfo(svids, maxMsOld);
    }

    public PerformanceMonitor getPerformanceMonitor() throws SalServerException
    {
        return myPerfMon;
    }

    public String getHsvId()
    {
        return myHsvId;
    }

    public CvInstance getCvInstance()
    {
        return myCvInstance;
    }

    BorgStorageVolume addConstructingVolume(StorageVolumeId svid, StorageVolumeType svType, RaidLevel redundancy, StoragePoolId spid, boolean constructorIsBlocking)
    {
        // An existing cached volume is reused as is. Type, state and the blocking flag are set
        // only for a new one.
        BorgStorageVolume bsv = (BorgStorageVolume) myStorageVolumesCache.get(svid);
        if (bsv == null)
        {
            bsv = new BorgStorageVolume(svid, spid, this, redundancy, System.currentTimeMillis());
            bsv.updateType(svType);
            bsv.setState(StorageObjectStateEnum.CONSTRUCTING);
            bsv.myConstructorIsBlocking = constructorIsBlocking;

            myLogger.log3("Constructing StorageVolume: " + svid.getName() + "type: " + bsv.getType().toString());
            myStorageVolumesCache.put(svid, bsv);
        }
        // Pool membership is recomputed and the update time bumped even when the volume already
        // existed.
        BorgStoragePool.updateStoragePoolMembership(this);

        bsv.setUpdated(System.currentTimeMillis());
        return bsv;
    }

    BorgStorageVolume addConstructingVolume(StorageVolumeId svid, StorageVolumeType svType, CopyType ct, StoragePoolId spid, BorgStorageVolume parentBsv,
            boolean constructorIsBlocking)
    {
        // parentBsv must not be null. By default the volume takes the parent's redundancy, and
        // only the copy type values listed below override it.
        RaidLevel raidLevel = parentBsv.getRedundancy();
        switch (ct.getValue())
        {
            case 6:
            case 10:
            case 14:
                raidLevel = RaidLevel.RAID0;
                break;
            case 7:
            case 11:
            case 15:
                raidLevel = RaidLevel.RAID1;
                break;
            case 8:
            case 12:
            case 16:
                raidLevel = RaidLevel.RAID5;
                break;
            default:
                break;
        }
        return addConstructingVolume(svid, svType, raidLevel, spid, constructorIsBlocking);
    }

    /**
     * Lists the StorageSynchronizedIds of this storage system: those the appliance
     * knows with this system as source or as target, and this system's own ones.
     */
    public List listStorageSynchronized()
    {
        // A disabled appliance yields an empty list rather than an exception. The three sources
        // are concatenated without removing duplicates.
        ArrayList list = new ArrayList();
        if (myCvInstance.isDisabled())
        {
            return list;
        }
        // look for remote copies that are involved with this system
        list.addAll(myCvInstance.listStorageSynchronizedIds(getStorageSystemId(), null, true));
        list.addAll(myCvInstance.listStorageSynchronizedIds(null, getStorageSystemId(), true));
        list.addAll(listStorageSynchronizedIds(null, null));
        return list;
    }

    public StorageSynchronized getStorageSynchronized(StorageSynchronizedId ssid) throws SystemElementNotFoundException
    {
        if (myCvInstance.isDisabled())
        {
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);
        }
        StorageSynchronized stsy = null;
        // ssid must not be null. The source side is checked before the target side, and a
        // consistency set on either side sends the lookup to the appliance.
        if ((ssid.getSourceStorageObjectId() != null)
                && ssid.getSourceStorageObjectId().getStorageObjectType().equals(StorageObjectType.STORAGE_CONSISTENCY_SET))
        {
            // consistency sets are looked up at appliance level
            stsy = myCvInstance.getBorgStorageSynchronized(ssid);
        } else if ((ssid.getTargetStorageObjectId() != null)
                && ssid.getTargetStorageObjectId().getStorageObjectType().equals(StorageObjectType.STORAGE_CONSISTENCY_SET))
        {
            // consistency sets are looked up at appliance level
            stsy = myCvInstance.getBorgStorageSynchronized(ssid);
        } else
        {
            // look up in this storage system
            stsy = getBorgStorageSynchronized(ssid);
            if (stsy == null)
            {
                throw new SystemElementNotFoundException(("not found in storage system: " + getName()), 2310364201027109410L);
            }
        }
        // just in case...
        if (stsy == null)
        {
            // Reached only when the appliance-level lookup found nothing. It reuses the error code
            // of the storage-system case.
            throw new SystemElementNotFoundException("not found in appliance: " + getCvInstance().getName(), 2310364201027109410L);
        }
        return stsy;
    }

    public String getAdditionalInfo()
    {
        StringBuffer info = new StringBuffer();
        // first append contents from the refresh transaction, ie.
        // object element

        synchronized (myAdditionalInfo)
        {
            // Refresh data is kept under the single key "info".
            String storedInfo = (String) myAdditionalInfo.get("info");
            if (storedInfo == null)
            {
                // With no stored refresh data, a fresh element is opened. It is closed at the end
                // like the stored one.
                info.append("<object>\n");
            } else
            {
                // Cuts off the stored closing tag so the SAL fields are appended inside the same
                // element. Stored text without that tag is appended whole, and so is text where
                // the tag sits at position 0.
                int storedInfoEnd = storedInfo.lastIndexOf("</object>");
                if (storedInfoEnd > 0)
                {
                    info.append(storedInfo.substring(0, storedInfoEnd));
                } else
                {
                    info.append(storedInfo);
                }
            }
        }
        // append the SAL state data; the per-type timestamps are 0 until
        // a refresh has completed

        long timeNow = System.currentTimeMillis();
        // Outside changes-only mode every category reports the current time, so callers see
        // everything as changed on each call. The refresh duration stays 0.
        long ssLastUpdateTimestamp = timeNow;
        long svLastUpdateTimestamp = timeNow;
        long spLastUpdateTimestamp = timeNow;
        long ddLastUpdateTimestamp = timeNow;
        long hostsLastUpdateTimestamp = timeNow;
        long drLastUpdateTimestamp = timeNow;
        long foldersLastUpdateTimestamp = timeNow;
        long hwLastUpdateTimestamp = timeNow;
        long lastRefreshElapsed_ms = 0;

        if (myChangesOnlyMode)
        {
            // Copies all timestamps under one lock, so the reported set comes from a single
            // consistent moment.
            synchronized (myTimestampUpdateSyncObj)
            {
                ssLastUpdateTimestamp = mySsLastUpdateTimestamp;
                svLastUpdateTimestamp = mySvLastUpdateTimestamp;
                spLastUpdateTimestamp = mySpLastUpdateTimestamp;
                ddLastUpdateTimestamp = myDdLastUpdateTimestamp;
                hostsLastUpdateTimestamp = myHostsLastUpdateTimestamp;
                drLastUpdateTimestamp = myDrLastUpdateTimestamp;
                foldersLastUpdateTimestamp = myFoldersLastUpdateTimestamp;
                hwLastUpdateTimestamp = myHwLastUpdateTimestamp;
                lastRefreshElapsed_ms = myLastRefreshElapsed_ms;
            }

            // use the latest change time of the locally cached DrmGroups
            Iterator drIt = myDrmGroupsCache.keySet().iterator();
            while (drIt.hasNext())
            {
                BorgDrmGroup drg = (BorgDrmGroup) myDrmGroupsCache.get(drIt.next());
                long last = drg.getLastDrChangeTime();
                if (last > drLastUpdateTimestamp)
                {
                    drLastUpdateTimestamp = last;
                }
            }
        }

        info.append("  <RefreshTick>" + Long.toString(myRefreshCompleteCount) + "</RefreshTick>\n");
        info.append("  <SsLastUpdateTime>" + Long.toString(ssLastUpdateTimestamp) + "</SsLastUpdateTime>\n");

        // Before the first completed refresh, every per-type time except the storage-system one is
        // reported as 0.
        if (myRefreshCompleteCount < 1)
        {
            info.append("  <SvLastUpdateTime>0</SvLastUpdateTime>\n");
            info.append("  <SpLastUpdateTime>0</SpLastUpdateTime>\n");
            info.append("  <DdLastUpdateTime>0</DdLastUpdateTime>\n");
            info.append("  <HostsLastUpdateTime>0</HostsLastUpdateTime>\n");
            info.append("  <DrLastUpdateTime>0</DrLastUpdateTime>\n");
            info.append("  <FoLastUpdateTime>0</FoLastUpdateTime>\n");
            info.append("  <HwLastUpdateTime>0</HwLastUpdateTime>\n");
            info.append("  <LastRefreshTook_s>0</LastRefreshTook_s>\n");
        } else
        {
            info.append("  <SvLastUpdateTime>" + Long.toString(svLastUpdateTimestamp) + "</SvLastUpdateTime>\n");
            info.append("  <SpLastUpdateTime>" + Long.toString(spLastUpdateTimestamp) + "</SpLastUpdateTime>\n");
            info.append("  <DdLastUpdateTime>" + Long.toString(ddLastUpdateTimestamp) + "</DdLastUpdateTime>\n");
            info.append("  <HostsLastUpdateTime>" + Long.toString(hostsLastUpdateTimestamp) + "</HostsLastUpdateTime>\n");
            info.append("  <DrLastUpdateTime>" + Long.toString(drLastUpdateTimestamp) + "</DrLastUpdateTime>\n");
            info.append("  <FoLastUpdateTime>" + Long.toString(foldersLastUpdateTimestamp) + "</FoLastUpdateTime>\n");
            info.append("  <HwLastUpdateTime>" + Long.toString(hwLastUpdateTimestamp) + "</HwLastUpdateTime>\n");
            // Milliseconds are truncated to whole seconds, e.g. 2999 ms is reported as 2.
            info.append("  <LastRefreshTook_s>" + Long.toString(lastRefreshElapsed_ms / 1000) + "</LastRefreshTook_s>\n");
        }

        // These values stay empty strings until a fast update has succeeded.
        if (!myIsManagedFlag)
        {
            // unmanaged storage systems
            info.append("  <firmwareversion>" + myUnmanaged_firmwareversion + "</firmwareversion>\n");
            info.append("  <internalstatus>" + myUnmanaged_internalstatus + "</internalstatus>\n");
        }

        info.append("  <salmanagementpath>" + getManagementPath().getPathDescription() + "</salmanagementpath>\n");

        info.append("</object>\n");

        return info.toString();
    }

}
