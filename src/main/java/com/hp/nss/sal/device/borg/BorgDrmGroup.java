package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseConsistencySet;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.AccessPoint;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Consistency set for one DR group on a BorgStorageSystem. Member volumes live in
 * myStorageVolumes, and code copies that list while holding its lock before walking it.
 */
public class BorgDrmGroup extends BaseConsistencySet implements ConsistencySet
{
    private int myBorgProtocolVal = 0;
    private long myBorgModifyTime = 0;
    private int myBorgDelayAfterAddMember = 10000;//default ten seconds
    /**
     * Starts at construction time, so the first refreshFromArray on a new group waits out the full
     * add-member delay.
     */
    private long myLastMemberChangeTime = System.currentTimeMillis();
    private long myDeletedTime = 0;
    private int myMetadataLen;

    private String mySrcLogDiskId = "";
    private String myDestnLogDiskId = "";

    public String getSrcLogDiskId() { return mySrcLogDiskId; }
    public String getDestnLogDiskId() { return myDestnLogDiskId; }

    public String getHsvId()
    {
        return getIdentifier().toString();
    }
    public AccessPoint getAccessPoint()
    {
        return myStorageSystem.getAccessPoint(getHsvId());
    }

    final BorgStorageSystem myStorageSystem;
    ArrayList myStorageVolumes = new ArrayList(50);
    private SalLoggerI myLogger;

    public BorgDrmGroup(StorageObjectId soid, BorgStorageSystem storageSystem)
    {
        super(soid);
        myStorageSystem = storageSystem;

        myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);

        //get the timeout value in seconds from the CV properties
        int borgDelaySecAfterAddMember = 10;
        Object myBorgDelaySecAfterAddMemberStr = storageSystem.getCvInstance().getGeneralProperties().get("BorgDelaySecAfterAddMember");
        // The property must be a whole number of seconds held as a String. A bad number or a
        // non-String value falls back to 10 seconds. For example, "30" becomes 30000 ms. Values
        // above 2147483 overflow the int when multiplied, and zero or negative values mean no
        // wait.
        if(myBorgDelaySecAfterAddMemberStr != null)
        {
            try {
                borgDelaySecAfterAddMember = Integer.parseInt((String)myBorgDelaySecAfterAddMemberStr);
            } catch (Exception ignore)
            {
                myLogger.logIgnoredException(ignore);
                borgDelaySecAfterAddMember = 10;
            }
        }

        //convert into milliseconds before storing.
        myBorgDelayAfterAddMember = borgDelaySecAfterAddMember * 1000;
        myMetadataLen = 64; // default metadata length
        myBorgProtocolVal = storageSystem.myCvInstance.getBorgProtocol().getValue();
        setUpdated(System.currentTimeMillis());
    }

    /*if refresh information is needed:
     * 1. gather information on all the DR groups.
     * 2. store the refresh information on all the DR groups.
     */
    static boolean gatherRefreshDrGroupInfo(BorgStorageSystem storageSystem, BorgConnection connection)
    {
        String data = null;
        // Taken before any request, so every stored drInfo entry carries the start time of the
        // gather.
        long gTime = System.currentTimeMillis();

        //gather refresh information all at once
        data = gatherRefreshDrGroupInfo_Singly(storageSystem, connection, true);

        // Null means the enumeration failed or the connection broke. An empty string is not null,
        // so an array with no DR groups still stores drInfo and returns true.
        if(data != null){
            //store the drInfo data as well as the individual drInfo:<hsvId> entries
            storageSystem.putRefreshInfo("drInfo", data+"<drInfoGatherTime>"+gTime+"</drInfoGatherTime>");

            // Each group is also stored under "drInfo:" plus its object id. An object with no
            // objectid is logged and skipped, and the rest are still stored.
            List objects = BorgMessages.listElementValues(data, "object");
            Iterator objIt = objects.iterator();
            while(objIt.hasNext()){
                try
                {
                    String objInfo = (String) objIt.next();
                    String hsvId = BorgMessages.getFirstElementValue(objInfo, "objectid");
                    storageSystem.putRefreshInfo("drInfo:"+hsvId, objInfo+"<drInfoGatherTime>"+gTime+"</drInfoGatherTime>");
                }
                catch (BorgNoSuchElementException bnse)
                {
                    connection.getLogger().logException("Warning: Exception in gatherRefreshDrGroupInfo: ", bnse);
                }
            }

            return true;
        }
        return false;
    }
    /*
     * Builds the refresh info for all DR groups, skipping unchanged ones when timestampFiltering is set.
     */
    private static String gatherRefreshDrGroupInfo_Singly(BorgStorageSystem storageSystem, BorgConnection connection, boolean timestampFiltering)
    {
        BorgTransaction transaction = new BorgTransaction(connection);
        transaction.registerRefreshingSystem(storageSystem);
        SalLoggerI sl = storageSystem.getRefreshLogger();
        try {
            sl.log4("getting objectList of DRGroups for "+storageSystem.getName());
            if (transaction.execRefreshTransaction(
                        BorgMessages.getEnumerateDrmGroupsRequest(storageSystem.getHsvId())))
            {
                StringBuffer sb = new StringBuffer();
                String getDrResp = transaction.getSOAPResponse();

                List objects = BorgMessages.listElementValues(getDrResp, "object");
                Iterator objIt = objects.iterator();
                while (objIt.hasNext()) {
                    try {
                        String objInfo = (String) objIt.next();
                        String hsvId = BorgMessages.getFirstElementValue(objInfo, "objectid");
                        String modify_ts = BorgMessages.getFirstElementValue(objInfo, "timestampmodify", true);
                        boolean getFullInfo = true;
                        // An empty timestamp, or filtering turned off, always takes the full
                        // properties path.
                        if( timestampFiltering && (modify_ts.length() > 0))
                        {
                            try
                            {
                                long modifyTime = Long.parseLong(modify_ts);
                                //to lookup the BorgDrmGroup, we need to construct a
                                //StorageObjectId; the name is left empty
                                StorageObjectId soid = new StorageObjectId(
                                    hsvId,//objectid
                                    "",   //unused name
                                    storageSystem.getStorageSystemId(),
                                    StorageObjectType.STORAGE_CONSISTENCY_SET);

                                // Only a group already known to the storage system can be skipped.
                                // An unknown group needs full properties so it can be created.
                                BorgDrmGroup bdr = storageSystem.getBorgDrmGroup(soid);
                                //if bdr == null, we need to getDrmGroupProperties to create it
                                if(bdr != null) //bdr may exist already
                                {
                                    // Skip only when the array's modify time matches the stored
                                    // one and no update is pending. The skipped entry still gets
                                    // an <object> with <skip>true</skip>, so readers of the
                                    // refresh info know the group is still present.
                                    if((bdr.myBorgModifyTime == modifyTime) &&
                                      !bdr.updateNeeded()
                                       )//ignore this drmgroup.
                                    {
                                        //we will still leave a <object></object>
                                        //construct in the refresh info to indicate that the
                                        //DrmGroup is still valid.
                                        getFullInfo = false;
                                        bdr.setUpdated(System.currentTimeMillis());
                                        sb.append("<object><skip>true</skip>");
                                        sb.append("<drInfoGatherTime>"+System.currentTimeMillis()+"</drInfoGatherTime>");
                                        sb.append(objInfo + "</object>");
                                    }
                                }
                            } catch (Exception ignore)
                            {
                                ignore.printStackTrace();
                            }
                        }

                        if(getFullInfo)
                        {
                            sl.log4("getting DRGroup properties for "+storageSystem.getName() +":"+BorgMessages.getFirstElementValue(objInfo, "objectname", true));
                            // If the properties request fails, only a log line is written and no
                            // <object> is added for that group.
                            if (transaction.execRefreshTransaction(
                                        BorgMessages.getDrmGroupPropertiesRequest(storageSystem, hsvId)))
                            {
                                sb.append("<object>");
                                sb.append("<gatherTime>"+System.currentTimeMillis()+"</gatherTime>");
                                sb.append(BorgMessages.getFirstElementValue(transaction, "object"));
                                sb.append("</object>");
                            }
                            else
                            {
                                connection.getLogger().log1("gatherRefreshDrGroupInfo() failed with "+CvInstance.ourExtApiName+" error: Code=" +  transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription());
                            }
                        }
                    } catch (BorgNoSuchElementException bnse) {
                        connection.getLogger().logException("Warning: Exception in gatherRefreshDrGroupInfo: ", bnse);
                    } catch (BadConnection bc) {
                        connection.getLogger().logException("Connection failure during gatherRefreshDrGroupInfo()", bc);
                        return null;
                    }
                }

                return sb.toString();

            } else {
                if (transaction.getResponseCode() == 600054) {
                    //this system has been disconnected; mark it unmanaged.
                    storageSystem.setUnmanaged();
                }
                connection.getLogger().log1("gatherRefreshDrGroupInfo() failed with "+CvInstance.ourExtApiName+" error: Code=" +  transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription());
            }
        } catch (BadConnection bc) {
            connection.getLogger().logException("Failure during gatherRefreshDrGroupInfo()", bc);
        } finally {
            sl.log4("gatherRefreshDrGroupInfo() done for "+storageSystem.getName());
        }
        // Reached on every path that does not return the gathered text. The finally block above
        // has already logged completion.
        connection.getLogger().log1("Failed to gatherRefreshDrGroupInfo()");
        return null;
    }
    /**
     * Returns true only when the properties request succeeds and the parsed refresh accepts the
     * data. Every failure, including a lost connection, returns false.
     */
    boolean refresh(BorgConnection connection)
    {
        BorgTransaction transaction = new BorgTransaction(connection);
        try {
            if (transaction.execRefreshTransaction(
                    BorgMessages.getDrmGroupPropertiesRequest(
                    myStorageSystem, getHsvId())))
            {
                String objPropInfo = BorgMessages.getFirstElementValue(transaction, "object");
                return refresh(objPropInfo, System.currentTimeMillis());
            } else {
                if(transaction.getResponseCode() == 600054) {
                    myStorageSystem.setUnmanaged();
                }
            }
        }
        catch (BorgNoSuchElementException bnse)
        {
            connection.getLogger().logException("Warning: Exception in gatherRefreshDrGroupInfo: ", bnse);
        } catch (BadConnection bc) {
            connection.getLogger().logException("Warning: Communication error in gatherRefreshDrGroupInfo: ", bc);
        }
        return false;
    }

    /**
     * Refreshes the first group whose short name matches drGrName, ignoring case. The short name
     * is the second backslash-separated token of objectname, or the only token if there is just
     * one. For example, "a\b" gives "b". StringTokenizer drops empty tokens, so "\b" also gives
     * "b". A name with no tokens becomes "unknown".
     */
    static void refreshDrgByName(BorgStorageSystem storageSystem, BorgConnection connection, String drGrName, SalLoggerI sl)
    {
        BorgTransaction transaction = new BorgTransaction(connection);
        try {
            if (transaction.execRefreshTransaction(
                    BorgMessages.getEnumerateDrmGroupsRequest(storageSystem.getHsvId())))
            {
                long rTime = System.currentTimeMillis();
                String getDrResp = transaction.getSOAPResponse();

                List objects = BorgMessages.listElementValues(getDrResp, "object");
                Iterator objIt = objects.iterator();
                while (objIt.hasNext()) {
                    String objInfo = (String) objIt.next();
                    String dgBorgName = BorgMessages.getFirstElementValue(objInfo, "objectname");

                    String dgName = "unknown";
                    StringTokenizer st = new StringTokenizer(dgBorgName, "\\");
                    if (st.hasMoreTokens()) {
                        dgName = st.nextToken();
                        if (st.hasMoreTokens())
                            dgName = st.nextToken();
                    }
                    if (dgName.equalsIgnoreCase(drGrName))
                    {
                        String hsvId = BorgMessages.getFirstElementValue(objInfo, "objectid");
                        // If the properties request fails, the scan moves on to the next object.
                        // The method returns only after a match whose properties were fetched.
                        if (transaction.execRefreshTransaction(BorgMessages.getDrmGroupPropertiesRequest(storageSystem, hsvId)))
                        {
                            // Re-read after the properties call so the deleted-time check below
                            // compares against the moment the array still reported the group.
                            rTime = System.currentTimeMillis();
                            objInfo = BorgMessages.getFirstElementValue(transaction, "object");

                            //Possible addition of a replicated drgroup
                            StorageObjectId soid = new StorageObjectId(
                                        hsvId, dgName,
                                        storageSystem.getStorageSystemId(),
                                        StorageObjectType.STORAGE_CONSISTENCY_SET);

                            BorgDrmGroup bdrg = null;

                            bdrg = storageSystem.getBorgDrmGroup(soid);

                            // A newly created group is registered here and then goes through the
                            // deleted and member checks below like an existing one.
                            if(bdrg == null)
                            {
                                bdrg = new BorgDrmGroup(soid, storageSystem);
                                bdrg.refresh(objInfo, rTime);
                                sl.eventable(soid, SalEventableEnum.OBJECT_FOUND, null);
                                storageSystem.putBorgDrmGroup(soid, bdrg);
                            }
                            if(bdrg != null)
                            {
                                // A group marked deleted before this read but still reported by
                                // the array is revived. A deletion stamped after rTime is kept.
                                if(bdrg.isDeleted() && bdrg.myDeletedTime < rTime)
                                {
                                    bdrg.setUnDeleted();
                                    sl.log1("DrmGroup "+bdrg.getName() +" failed to delete");
                                }
                                if(!bdrg.isDeleted())
                                {
                                    bdrg.refresh(objInfo, rTime);
                                    //verify that members exist
                                    ArrayList updateSvList = new ArrayList();
                                    // The members are copied under the lock so the per-volume
                                    // array calls below run without holding it and are unaffected
                                    // by concurrent changes to the list.
                                    synchronized(bdrg.myStorageVolumes)
                                    {
                                        Iterator sit = bdrg.myStorageVolumes.iterator();
                                        while(sit.hasNext())
                                        {
                                            updateSvList.add(sit.next());
                                        }
                                    }

                                    Iterator svIt = updateSvList.iterator();
                                    while(svIt.hasNext())
                                    {
                                        BorgStorageVolume bsv = (BorgStorageVolume)svIt.next();
                                        bsv.refreshFromArray(connection);
                                    }
                                }
                            }
                            return;
                        }
                    }
                }

            } else {
                if(transaction.getResponseCode() == 600054) {
                    storageSystem.setUnmanaged();
                }

            }
        }
        catch (BorgNoSuchElementException bnse)
        {
            connection.getLogger().logException("Warning: Exception in gatherRefreshDrGroupInfo: ", bnse);
        } catch (BadConnection bc) {
            connection.getLogger().logException("Communication failure during gatherRefreshDrGroupInfo()", bc);
        }
    }
    /**
     * Opens its own view-only connection and always checks member state.
     */
    public void refreshFromArray() throws SalServerException {
        refreshFromArray(true);
    }
    private void refreshFromArray(boolean memberStateCheck) throws SalServerException {
        BorgConnection connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
        refreshFromArray(connection, memberStateCheck);
    }

    void refreshFromArray(BorgConnection connection) throws SalServerException {
        refreshFromArray(connection, true);
    }

    private void refreshFromArray(BorgConnection connection, boolean memberStateCheck) throws SalServerException {
        myLogger.log4("Refreshing ConsistencySet "+getName()+" from array - starting");
        //do refresh with a transaction so we can log our status and all
        BorgTransaction transaction = new BorgTransaction(connection);
        String error = null;

        try {
            //wait until the delay after the last member change has passed
            while(System.currentTimeMillis() - myLastMemberChangeTime < myBorgDelayAfterAddMember)
            {
                try{
                    Thread.sleep(1000);
                } catch (InterruptedException ignore){}
            }
            //prepend the "readTime" to the incoming obj for remove svs below.
            String ts = "<readts>"+System.currentTimeMillis()+"</readts>";
            if (transaction.execTransaction(
                    BorgMessages.getDrmGroupPropertiesRequest(
                        myStorageSystem, getHsvId()))) {
                String objPropInfo = BorgMessages.getFirstElementValue(transaction, "object");
                refresh(ts+objPropInfo, System.currentTimeMillis());
                if(memberStateCheck)
                {
                    //verify dr group items
                    ArrayList updateSvList = new ArrayList();
                    synchronized(myStorageVolumes)
                    {
                        Iterator sit = myStorageVolumes.iterator();
                        while(sit.hasNext())
                        {
                            updateSvList.add(sit.next());
                        }
                    }

                    Iterator svIt = updateSvList.iterator();
                    while(svIt.hasNext())
                    {
                        BorgStorageVolume bsv = (BorgStorageVolume)svIt.next();
                        // Deleted volumes are not refreshed. A volume that is deleted, or becomes
                        // deleted during its refresh, triggers a member update from this same
                        // response, once for each such volume.
                        if(!bsv.isDeleted()){
                            bsv.refreshFromArray(connection);
                        }
                        if (bsv.isDeleted()) {
                            updateMembers(BorgMessages.getFirstElementValue(objPropInfo, "membervirtualdisks"));
                        }
                    }
                }
                // The updated time is set only after a successful read. Failure paths leave it
                // unchanged.
                setUpdated(System.currentTimeMillis());
            } else {
                // -1 is treated as a connection failure. 600054 marks the system unmanaged, 600018
                // and 600016 end silently, and any other code is logged and thrown as a
                // SalServerException.
                if(transaction.getResponseCode() == -1) {
                    throwSSEConnectionException("low level refresh", null);
                } else if (transaction.getResponseCode() == 600054) {
                    myStorageSystem.setUnmanaged();
                } else if (transaction.getResponseCode() == 600018) {
                    // no error reported for this code
                } else if (transaction.getResponseCode() == 600016) {
                    // no error reported for this code either
                } else {
                    error = "low level refresh failed for " + getName()
                        + " with unexpected " + CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode()
                        + ", description=" + transaction.getResponseDecription();
                }
            }

        } catch (BadConnection ex) {
            throwSSEConnectionException("low level refresh", ex);
        } catch (BorgNoSuchElementException bnse) {
            // A response without the expected element is reported as an error, not ignored.
            error = "low level refresh failed for " + getName() + CvInstance.ourExtApiName + " returned no data";
        }
        if(error != null) {
            myLogger.log1(error);
            throw new SalServerException(error, 3463285705633955860L);
        }
        myLogger.log4("Refreshing ConsistencySet "+getName()+" from array - finished");
    }
}
