/*
 * Keeps an in-memory entry for each host defined on a storage array, builds and refreshes these
 * entries from property XML read off the array, and pushes name, OS mode and port changes back to
 * the array. gatherRefreshHostInfo lists the hosts, fetches each host's properties and stores the
 * combined XML under the "hcsInfo" refresh key. refreshAllHostComputerSystems later parses that
 * text and hands each object to refreshHost, which creates or updates entries in
 * storageSystem.myHostComputerSystemsCache while holding ssCacheSync. It then evicts every entry
 * whose refresh stamp (myRTime) is older than the gather time. The mutators open their own MANAGE
 * connection and send one set-property request, retrying on response code 60018. Each then
 * disconnects and calls setHostsUpdated on every exit path.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseFcPort;
import com.hp.nss.sal.BasePresentationTargetSet;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.FcPort;
import com.hp.nss.storage.OsModeEnum;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.PresentationTargetSet;
import com.hp.nss.storage.PresentationTargetType;
import com.hp.nss.storage.SystemId;
import com.hp.nss.util.NoSuchEnum;
import com.hp.nss.util.WWN64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One host on one storage system: its name and id live in the PresentationTargetId, and its FC
 * ports are held as BaseFcPort members in myPorts. The entry also keeps the raw property XML, the
 * OS mode, and the timestamps that decide whether newer array data may overwrite it.
 */
public class BorgHostComputerSystem extends BasePresentationTargetSet implements
		PresentationTargetSet {

	/**
	 * Binds the entry to its storage system and logger. The refresh stamp starts at the current
	 * time, and refreshHost overwrites it with the gather time once the fields are filled in.
	 */
	public BorgHostComputerSystem(PresentationTargetId ptid,
			String ipAddress, BorgStorageSystem storageSystem) {
		super(ptid);
		myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER,
				SalLogCategoryEnum.OTHER);
		myStorageSystem = storageSystem;
		setUpdated(System.currentTimeMillis());
	}
        
        /**
         * Gathers the host properties from the array and stores them as refresh info.
         */
        public static boolean gatherRefreshHostInfo(BorgStorageSystem storageSystem, BorgConnection connection)
        {
            // All logging in the gather pass goes through the storage system's refresh logger.
            // This keeps the whole pass in one log stream.
            SalLoggerI sl = storageSystem.getRefreshLogger();
            BorgTransaction transaction = new BorgTransaction(connection);
            try
            {
                StringBuffer data = new StringBuffer();
                sl.log4("getting objectList of Hosts for "+storageSystem.getName());
                // The enumeration uses execRefreshTransaction, while each per-host lookup below
                // uses execTransaction on the same transaction object.
                if (transaction.execRefreshTransaction(BorgMessages.getEnumerateHostsRequest(storageSystem.getHsvId())))
                {
                    // The gather time comes first in the buffer so refreshAllHostComputerSystems
                    // can read it as the cut-off for evicting hosts that were not seen in this
                    // pass.
                    data.append("<hcsInfoGatherTime>"+System.currentTimeMillis()+"</hcsInfoGatherTime>");
                    List objList = BorgMessages.listElementValues(transaction, "object");
                    
                    Iterator objListIt = objList.iterator();
                    while (objListIt.hasNext())
                    {
                        // Each host is fetched in its own try block, so one failing host only
                        // drops that host from the gathered text. The pass carries on, and a host
                        // left out keeps its older stamp and is evicted by
                        // refreshAllHostComputerSystems.
                        try
                        {
                            String objData = (String) objListIt.next();
                            String hsvHostId = BorgMessages.getFirstElementValue(objData, "objectid");
                            // The transaction object is reused for each host, so its previous
                            // response is cleared before the next request.
                            transaction.clear();
                            sl.log4("getting object properties for Host "+storageSystem.getName()+":"+BorgMessages.getFirstElementValue(objData, "objectname", true));
                            if (transaction.execTransaction(BorgMessages.getHostPropertiesRequest(storageSystem, hsvHostId)))
                            {
                                // Each host becomes
                                // "<object>…props…<gatherTime>t</gatherTime></object>". Because t
                                // is taken after the fetch, refreshHost can use this per-host time
                                // instead of the earlier overall gather time.
                                data.append("<object>");
                                    data.append(BorgMessages.getFirstElementValue(transaction, "object"));
                                    data.append("<gatherTime>"+System.currentTimeMillis()+"</gatherTime>");
                                data.append("</object>");
                            }
                        }
                        catch (Exception ignore)
                        {
                            //it will just not be in the list
                            ignore.printStackTrace();
                        }
                    }
                    // The text is stored even when some hosts failed. Only a failed enumeration
                    // leaves the previous "hcsInfo" value in place.
                    storageSystem.putRefreshInfo("hcsInfo", data.toString());
                    return true;
                }
                else
                {
                    // Response code 600054 marks the storage system unmanaged instead of logging a
                    // failure; any other code is logged with the array's code and description.
                    if (transaction.getResponseCode() == 600054)
                        storageSystem.setUnmanaged();
                    else
                        sl.log1("gatherRefreshHostInfo() failed with "+CvInstance.ourExtApiName+" error: "+"Code="+transaction.getResponseCode()+", "+"Description="+transaction.getResponseDecription());
                }
            }
            catch (BadConnection bc)
            {
                sl.logException("gatherRefreshHostInfo()", bc);
            }
            finally
            {
                sl.log4("gatherRefreshHostInfo() done for "+storageSystem.getName());
            }
            // Reached after a failed enumeration or a BadConnection; the success path returns true
            // inside the try block.
            return false;
        }
        
       /**
        * Re-reads this one host from the array on a connection the caller owns and does not close.
        * On success it marks the system managed and applies the data through refreshHost, stamped
        * with the current time. Response 600054 marks the system unmanaged, and any exception is
        * printed and gives false.
        */
       boolean refreshFromArray(BorgConnection connection)
       {
            BorgTransaction transaction = new BorgTransaction(connection);
            try
            {
                if (transaction.execTransaction(BorgMessages.getHostPropertiesRequest(myStorageSystem, getHsvId())))
                {
                    myStorageSystem.setManaged();
                    return refreshHost(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem, myLogger, System.currentTimeMillis());
                }
                else if (transaction.getResponseCode() == 600054)
                {
                    myStorageSystem.setUnmanaged();
                }
            }
            catch (Exception ignore)
            {
                ignore.printStackTrace();
            }
            return false;
        }
        

        /**
         * Applies the text stored by gatherRefreshHostInfo and then evicts stale entries. It
         * always returns true, even when there was no stored text.
         */
        public static boolean refreshAllHostComputerSystems(BorgStorageSystem storageSystem)
        {
            SalLoggerI sl = storageSystem.getRefreshLogger();
            String hcsInfo = storageSystem.getRefreshInfo("hcsInfo");
            // The cut-off defaults to now, so if no host text is stored, or its gather time cannot
            // be parsed, every entry stamped before this call is evicted.
            long rTime = System.currentTimeMillis();
            if (hcsInfo != null && hcsInfo.length() > 0)
            {
                try
                {
                    String hcsInfoGatherTime = BorgMessages.getFirstElementValue(hcsInfo, "hcsInfoGatherTime");
                    rTime = Long.parseLong(hcsInfoGatherTime);
                }
                catch (Exception ex)
                {
                    sl.logException("refreshAllHostComputerSystems", ex);
                }
                
                // Each object is applied with the overall gather time, and refreshHost replaces
                // that with the object's own gatherTime when one is present.
                List objects = BorgMessages.listElementValues(hcsInfo, "object");
                Iterator objIt = objects.iterator();
                while (objIt.hasNext())
                {
                    String objInfo = (String)objIt.next();
                    BorgHostComputerSystem.refreshHost(objInfo, storageSystem, sl, rTime);                    
                } 
            }
            
            // The keys are copied first so that entries can be removed from the cache inside the
            // loop without iterating the live key set. Example: with a cut-off of 1000, an entry
            // stamped 1200 by this pass stays, while one last stamped 900 is removed and reported
            // as OBJECT_WENT_AWAY.
            List hList = new ArrayList(storageSystem.myHostComputerSystemsCache.keySet());
            Iterator hit = hList.iterator();
            while (hit.hasNext())
            {
                PresentationTargetId removalCandidateId = (PresentationTargetId)hit.next();
                BorgHostComputerSystem removalCandidate = (BorgHostComputerSystem)storageSystem.myHostComputerSystemsCache.get(removalCandidateId);
                // A key whose entry is gone by the time of the lookup returns null and is skipped.
                if (removalCandidate != null && removalCandidate.myRTime < rTime)
                {
                    storageSystem.myHostComputerSystemsCache.remove(removalCandidateId);
                    sl.eventable(removalCandidateId, SalEventableEnum.OBJECT_WENT_AWAY, null);
                }
            }
            return true;
        }
        
	/**
	 * Creates or updates one cache entry from a host's property XML. All work happens under
	 * ssCacheSync so cache lookups, inserts and renames do not interleave with other cache users.
	 * It returns false only on BorgNoSuchElementException; skipped stale data still returns true.
	 */
	static boolean refreshHost(String objInfo, BorgStorageSystem storageSystem, 
                SalLoggerI sl, long rTime)
        {
            synchronized (storageSystem.ssCacheSync)
            {
                try
                {
                    try
                    {
                        // A gatherTime of fewer than two characters, or one that fails to parse,
                        // is ignored, and the caller's rTime is kept.
                        String gatherTimeStr = BorgMessages.getFirstElementValue(objInfo, "gatherTime", true);                    
                        if (gatherTimeStr.length() > 1)
                        {
                            long gTime = Long.parseLong(gatherTimeStr);                   
                            rTime = gTime;
                        }
                    }
                    catch (Exception ex)
                    {
                        sl.logIgnoredException(ex);
                    }
                    String hpid = BorgMessages.getFirstElementValue(objInfo, "objectid");
                    String hName = BorgMessages.getFirstElementValue(objInfo, "hostname");
                    String objName = BorgMessages.getFirstElementValue(objInfo, "objectname", true);
                    String ipAdd = BorgMessages.getFirstElementValue(objInfo, "ipaddress");
                    String osModeStr = BorgMessages.getFirstElementValue(objInfo, "osmode");
                    // An osmode string that OsModeEnum does not recognise is logged and leaves the
                    // mode as UNKNOWN.
                    OsModeEnum osMode = OsModeEnum.UNKNOWN;
                    try
                    {
                        osMode = OsModeEnum.enumOf(osModeStr);
                    }
                    catch (NoSuchEnum ex)
                    {
                        sl.logIgnoredException(ex);
                    }
                    String portXml = BorgMessages.getFirstElementValue(objInfo, "fcadapterports");
                    
                    // The cache key is built from the object id, host name and storage system id,
                    // typed as a host presentation set.
                    PresentationTargetId ptid = new PresentationTargetId(hpid, hName,
                            storageSystem.getStorageSystemId(),
                            PresentationTargetType.HOST_PRESENTATION_SET
                            );
                    
                    BorgHostComputerSystem bhcs = (BorgHostComputerSystem)storageSystem.myHostComputerSystemsCache.get(ptid);
                    // For a new host, every field and its ports are filled in and OBJECT_FOUND is
                    // raised before the entry is put into the cache, so the cache never holds a
                    // half-built entry.
                    if (bhcs == null)
                    {
                        
                        bhcs = new BorgHostComputerSystem(ptid, ipAdd, storageSystem);
                        synchronized (bhcs.myAdditionalInfo)
                        {
                            bhcs.myAdditionalInfo = "<object>\n"+objInfo+"\n</object>";
                        }
                        bhcs.myObjName = objName;
                        bhcs.myOsMode = osMode;
                        sl.eventable(ptid, SalEventableEnum.OBJECT_FOUND, null);
                        updatePorts(bhcs, storageSystem, ptid, portXml);
                        
                        storageSystem.myHostComputerSystemsCache.put(ptid, bhcs);                                
                    }
                    else
                    {
                        // Stale-data guard: for example, if the entry is stamped 2000 and this
                        // data was gathered at 1500, nothing is changed. This protects values that
                        // an explicit refreshFromArray or setDeleted stamped later.
                        if (rTime < bhcs.myRTime)
                        {
                            // we have a newer version - dont risk replacing it with older data
                            sl.log4("Skipping update of Host "+bhcs.getName()+", reason: data is older than last update.");
                            return true;
                        }
                        synchronized (bhcs.myAdditionalInfo)
                        {
                            bhcs.myAdditionalInfo = "<object>\n"+objInfo+"\n</object>";
                        }
                        bhcs.myObjName = objName;
                        bhcs.myOsMode = osMode;
                        // A host marked deleted that still appears in data gathered after the
                        // deletion is restored and logged as a failed delete. Example: deleted at
                        // 3000 and seen in data gathered at 3500, so the delete is undone.
                        if (bhcs.isDeleted() && bhcs.myDeletedTime < rTime)
                        {
                            bhcs.setUnDeleted();
                            sl.log1("Host "+bhcs.getName()+" failed to delete");
                        }
                        // On a rename, the name is changed on the key object already stored in the
                        // cache as well as on the entry, and a property-changed event carries the
                        // new name.
                        if (bhcs.getName().compareTo(hName) != 0)
                        {
                            // if name changes we must also update referencing PresentationTargetId
                            ArrayList keys = new ArrayList(storageSystem.myHostComputerSystemsCache.keySet());
                            Iterator kit = keys.iterator();
                            while (kit.hasNext())
                            {
                                PresentationTargetId iHcsis = (PresentationTargetId)kit.next();
                                if (iHcsis.equals(ptid))
                                {
                                    if (bhcs.getName().compareTo(hName) != 0)
                                    {
                                        iHcsis.setName(hName);                                    
                                        bhcs.updateName(hName);
                                        sl.eventable(ptid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "name changed "+hName);
                                    }
                                break;
                                }
                            }                        
                        }
                        updatePorts(bhcs, storageSystem, ptid, portXml);
                    }
                    // The entry takes this data's time as its stamp; the stale-data guard and the
                    // eviction pass both compare against it.
                    bhcs.setUpdated(rTime);                                   
                }
                catch (BorgNoSuchElementException bnse)
                {
                    sl.logException("refreshHost()", bnse);
                    return false;
                }
            }
            return true;
        }
    
	/**
	 * Applies a new name locally without contacting the array. It calls super.setName because this
	 * class's own setName sends a transaction. A blank old name counts as first naming and raises
	 * no change event. The name is then written to the base field, to this entry's
	 * PresentationTargetId and to the matching cache key, and the update stamp is set to now. Any
	 * exception is logged and ignored.
	 */
	private void updateName(String name)
	{
		try
                {
		if (!name.equals(getName()))
		{            
                    if (getName().length() > 0)
                    {
                        super.setName(name);
                        myLogger.eventable(getPresentationTargetId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "name changed to " + name);
                    }
                    else
                    {// no name yet - no change event
                        super.setName(name);
                    }
                    ArrayList keys = new ArrayList(myStorageSystem.myHostComputerSystemsCache.keySet());
                    Iterator kit = keys.iterator();
                    super.name = name;
                    getPresentationTargetId().setName(name);
                    PresentationTargetId myId = getPresentationTargetId();
                    while (kit.hasNext())
                    {
                        PresentationTargetId iPtid = (PresentationTargetId)kit.next();
                        if (iPtid.equals(myId))
                        {
                            iPtid.setName(name);
                            break;
                        }
                    }
                    setUpdated(System.currentTimeMillis());
		}
                }
                catch (Exception ex)
                {
                    myLogger.logIgnoredException(ex);
                }
	}
        
	/**
	 * Adds a port to the host on the array by its WWN, then re-reads the host so myPorts reflects
	 * the array. The "already exists" branch returns quietly when the re-read shows a port with
	 * the same WWN. Code 60018 on attempts one and two waits 5 seconds and retries, so there are
	 * at most three attempts; any other failure throws SalServerException. The finally block
	 * disconnects and calls setHostsUpdated whether the call returns or throws.
	 */
	public void addMember(FcPort entry) throws SalServerException
        {
		BorgConnection connection = null;
		try
                {
                    int count = 0;
                    // A fresh connection with MANAGE rights is opened for each call and closed in
                    // the finally block.
                    connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);	            
                    if (!connection.connect())
                    {
                            // throwSNConnectionException always throws, so the code after this
                            // check runs only on a connected session.
                            throwSNConnectionException("adding port", null);
                    }
                    BorgTransaction transaction = new BorgTransaction(connection);
                    do // retry while the array reports the retry code, up to 3 attempts
                    {
                        count++;
                        if (transaction.execTransaction(
                                BorgMessages.getSetPropertyChangeRequest(myStorageSystem,
                                        "host", getHsvId(), 
                                        "addfcadapterportwwn", entry.getWwn().toString())))
                        {
                            refreshFromArray(connection);
                            return ;
                        }
                        else
                        {
                            if (transaction.getResponseCode() != 60020 
                                    && transaction.getResponseDecription().contains("already exists"))
                            {
                                refreshFromArray(connection);
                                Iterator it = myPorts.iterator();
                                while (it.hasNext())
                                {
                                    FcPort fcp = (FcPort)it.next();
                                    if (fcp.getWwn().equals(entry.getWwn()))
                                        return;
                                }
                            }
                        }
                        if (transaction.getResponseCode() == 60018 && count <= 2)
                        {
                            if (transaction.getResponseCode() == 600054)
                            {
                                myStorageSystem.setUnmanaged();
                                break;
                            }
                            myLogger.log3("add port to EVA Host: "+getName()+" is failing with "+CvInstance.ourExtApiName+
                                    " error code="+transaction.getResponseCode()+" - retrying after 5s sleep");
                            try
                            {
                                Thread.sleep(5000L);
                            }
                            catch (InterruptedException ignore)
                            {

                            }
                        }
                        else
                        {
                            SalServerException ex = new SalServerException(
                                            "add port failed for PresentationTarget: "+getName()+" - "+CvInstance.ourExtApiName+" error: "
                                            +"Code="+transaction.getResponseCode()+", "
                                            +"Description="+transaction.getResponseDecription(), 2310399385399197773L);
                            throw ex;
                        }
                    }
                    while (true);
		}
		catch (BadConnection bc)
		{
			throwSNConnectionException("add port", bc);
		}
		finally
		{
			
			if (connection != null)
			{
				connection.disconnect();
			}
			myStorageSystem.setHostsUpdated();
		}
	}

	/**
	 * Removes the port whose identifier equals fcpId by sending its WWN to the array, and drops it
	 * from myPorts only after the array accepts. An id that matches no port sends nothing and
	 * throws nothing. Retries follow the same rule as addMember: code 60018 on attempts one and
	 * two sleeps 5 seconds and retries, and anything else throws. The connection is closed and
	 * setHostsUpdated called for each matching port.
	 */
	public void removeMember(SystemId fcpId) throws SalServerException
	{
            Iterator it = myPorts.iterator();
            while (it.hasNext())
            {
                FcPort fcp = (FcPort)it.next();
                if (fcpId.equals(fcp.getIdentifier()))
                {
                    BorgConnection connection = null;
                    try
                    {
                        int count = 0;
                        connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);	            
                        if (!connection.connect())
                        {
                                throwSNConnectionException("removing port", null);
                        }
                        BorgTransaction transaction = new BorgTransaction(connection);
                        do
                        {
                            count++;
                            if (transaction.execTransaction(
                                    BorgMessages.getSetPropertyChangeRequest(myStorageSystem, 
                                            "host", getHsvId(), 
                                            "removefcadapterportwwn", fcp.getWwn().toString())))
                            {
                                it.remove();
                                break;                                
                            }
                            
                            if (transaction.getResponseCode() != 60018 || count > 2)
                            {
                                
                                SalServerException ex = new SalServerException(
                                                "remove port failed for PresentationTarget: "+getName()+" - "+CvInstance.ourExtApiName+" error: "
                                                +"Code="+transaction.getResponseCode()+", "
                                                +"Description="+transaction.getResponseDecription(), 2310399385399197774L);
                                throw ex;
                            }
                            if (transaction.getResponseCode() == 600054)
                            {
                                    myStorageSystem.setUnmanaged();
                                    break;
                            }
                            myLogger.log3("remove port to EVA Host: "+getName()+" is failing with "+CvInstance.ourExtApiName+
                                        " error code="+transaction.getResponseCode()+" - retrying after 5s sleep");
                            try
                            {
                                Thread.sleep(5000L);
                            }
                            catch (InterruptedException ignore)
                            {

                            }                            
                        }
                        while (true);
                    }
                    catch (BadConnection bc)
                    {
                        throwSNConnectionException("remove port", bc);
                    }
                    finally
                    {
                        if (connection != null)
                            connection.disconnect();
			myStorageSystem.setHostsUpdated();
                    }
                }
            }
	}
        
        /**
         * Overrides the base setter so that a rename goes to the array first, as the "objectname"
         * property. The local name, ids and cache key change through updateName only after the
         * array accepts. The retry rule matches addMember, and the finally block disconnects and
         * calls setHostsUpdated on every exit.
         */
        @Override
        public void setName(String newName) throws SalServerException
        {
		BorgConnection connection = null;
		try
                {
                    int count = 0;
                    connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);	            
                    if (!connection.connect())
                    {
                            throwSNConnectionException("setName", null);
                    }
                    BorgTransaction transaction = new BorgTransaction(connection);
                    do // retry while the array reports the retry code, up to 3 attempts
                    {
                        count++;                        
                        if (transaction.execTransaction(
                                BorgMessages.getSetPropertyChangeRequest(myStorageSystem,
                                        "host", getHsvId(), 
                                        "objectname", newName)))
                        {
                            updateName(newName);
                            return;
                        }
                        else if (transaction.getResponseCode() == 60018 && count <= 2)
                        {
                            if (transaction.getResponseCode() == 600054)
                            {
                                    myStorageSystem.setUnmanaged();
                                    break;
                            }
                            myLogger.log3("Changing name of EVA Host: "+getName()+" is failing with "+CvInstance.ourExtApiName+
                                " error code="+transaction.getResponseCode()+" - retrying after 5s sleep");
                            try
                            {
                                    Thread.sleep(5000L);
                            }
                            catch (InterruptedException ignore)
                            {

                            }
                        }
                        else
                        {
                            SalServerException ex = new SalServerException(
                                            "setName failed for PresentationTarget: "+getName()+" - "+CvInstance.ourExtApiName+" error: "
                                            +"Code="+transaction.getResponseCode()+", "
                                            +"Description="+transaction.getResponseDecription(), 2310399385399197772L);
                            throw ex;
                        }
                    }
                    while (true);
                }
		catch (BadConnection bc)
		{
			throwSNConnectionException("set name", bc);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
			myStorageSystem.setHostsUpdated();
		}
                
        }

	/**
	 * Returns the mode read at the last refresh; it is UNKNOWN until a refresh supplies a
	 * recognised value.
	 */
	public OsModeEnum getOsMode()
	{
            return myOsMode;
	}

	/**
	 * Sends the mode's string form to the array as "osmode" and re-reads the host on success, so
	 * getOsMode returns what the array now reports. CUSTOM is rejected before any connection is
	 * opened. The retry and cleanup rules match setName.
	 */
	public void setOsMode(OsModeEnum mode) throws SalServerException
	{
            if (mode.equals(OsModeEnum.CUSTOM))
                throw new SalServerException("Setting of custom mode is not supported", 2310364201027108865L);

            BorgConnection connection = null;
            try
            {
                int count = 0;
                connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);	            

                if (!connection.connect())
                {
                        throwSNConnectionException("setOsMode", null);
                }
                BorgTransaction transaction = new BorgTransaction(connection);
                do // retry while the array reports the retry code, up to 3 attempts
                {
                    count++;                        
                    if (transaction.execTransaction(
                            BorgMessages.getSetPropertyChangeRequest(myStorageSystem,
                                    "host", getHsvId(), 
                                    "osmode", mode.toString())))
                    {
                        refreshFromArray(connection);
                        return;
                    }
                    else if (transaction.getResponseCode() == 60018 && count <= 2)
                    {
                        if (transaction.getResponseCode() == 600054)
                        {
                                myStorageSystem.setUnmanaged();
                                break;
                        }
                        myLogger.log3("setOsMode of EVA Host: "+getName()+" is failing with "+CvInstance.ourExtApiName+
                            " error code="+transaction.getResponseCode()+" - retrying after 5s sleep");
                        try
                        {
                                Thread.sleep(5000L);
                        }
                        catch (InterruptedException ignore)
                        {

                        }
                    }
                    else
                    {
                        SalServerException ex = new SalServerException(
                                        "setOsMode failed for PresentationTarget: "+getName()+" - "+CvInstance.ourExtApiName+" error: "
                                        +"Code="+transaction.getResponseCode()+", "
                                        +"Description="+transaction.getResponseDecription(), 2310399385399197772L);
                        throw ex;
                    }
                }
                while (true);
            }
            catch (BadConnection bc)
            {
                throwSNConnectionException("setOsMode", bc);
            }
            finally
            {
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
            	myStorageSystem.setHostsUpdated();
            }
        }

	/**
	 * This identifier string is sent as the host id in every property request and property-change
	 * request this class makes.
	 */
	public String getHsvId()
	{
		return getIdentifier().toString();
	}

	public String getAdditionalInfoDescription()
	{
		return "Borg properties";
	}

	/**
	 * Returns the host's raw property XML, wrapped in an <object> element by refreshHost, or ""
	 * before the first refresh.
	 */
	public String getAdditionalInfo()
	{
		String myAdditionalInfo;
		synchronized (this.myAdditionalInfo)
		{
			myAdditionalInfo = this.myAdditionalInfo;
		}
		return myAdditionalInfo;
	}

	/**
	 * Stores the refresh stamp that refreshHost compares incoming data against and that
	 * refreshAllHostComputerSystems uses for eviction.
	 */
	public void setUpdated(long rTime)
	{
            myRTime = rTime;
	}

	public long getUpdatedRefreshNum()
	{
		return myLastUpdateRefresh;
	}

	/**
	 * Returns myPorts itself, so the caller sees ports added or removed by later refreshes and
	 * removeMember calls.
	 */
	public List listMembers()
	{
		return myPorts;
	}
	
	/**
	 * Under ssCacheSync, records the deletion time, raises OBJECT_WENT_AWAY and flags the hosts as
	 * updated. The refresh stamp is moved to the deletion time, so data gathered before the delete
	 * is rejected by refreshHost's stale-data guard.
	 */
	void setDeleted()
	{
		synchronized (myStorageSystem.ssCacheSync)
		{
			myDeletedTime = System.currentTimeMillis();
			myLogger.eventable(getPresentationTargetId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
			myStorageSystem.setHostsUpdated();
                        myRTime = myDeletedTime;
		}
	}

	/**
	 * Zero is the "not deleted" marker tested by isDeleted.
	 */
	void setUnDeleted()
	{
		myDeletedTime = 0L;
	}
	
	boolean isDeleted()
	{
		return myDeletedTime != 0L;
	}
	
	long getDeletedTime()
	{
		return myDeletedTime;
	}
        
        /**
         * Brings myPorts in line with the portwwn list in the host's fcadapterports XML. The first
         * pass adds each WWN not yet held, as a port with id "<host id>:N" and name "<host
         * name>.port.N", raising a property-changed event. The second pass removes each held port
         * whose WWN is no longer listed. N comes from myNextPortNum, which only grows, so a host
         * "h" holding ports 1 and 2 names its next new port "h.port.3" even if port 1 was removed
         * earlier.
         */
        private static void updatePorts(BorgHostComputerSystem bhcs, BorgStorageSystem storageSystem, PresentationTargetId ptid, String portXml)
        {
            SalLoggerI sl = storageSystem.getRefreshLogger();
            
            List pwwns = BorgMessages.listElementValues(portXml, "portwwn");
            Iterator pwit = pwwns.iterator();
            while (pwit.hasNext())
            {
                WWN64 portWwn = new WWN64((String)pwit.next());
                StringBuffer portName = new StringBuffer(ptid.getName());
                portName.append(".port.");
                portName.append(bhcs.myNextPortNum);
                PresentationTargetId fcpid = new PresentationTargetId(
                        ptid.getId().toString()+":"+bhcs.myNextPortNum, 
                        portName.toString(),
                        storageSystem.getStorageSystemId(),
                        PresentationTargetType.HOST_FC_PORT);
                
                BaseFcPort sfp = null;
                Iterator sfpIt = bhcs.myPorts.iterator();
                while (sfpIt.hasNext())
                {
                    BaseFcPort contender = (BaseFcPort)sfpIt.next();
                    if (contender.getWwn().equals(portWwn))
                    {
                        sfp = contender;
                        break;
                    }                    
                }
                if (sfp == null)
                {
                    BaseFcPort sfcp = new BaseFcPort(fcpid, portWwn);
                    bhcs.myPorts.add(sfcp);
                    bhcs.myNextPortNum++;
                    sl.eventable(ptid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "added port "+fcpid.getName());
                }
            }
            
            // Membership is checked against the freshly listed WWN strings, each parsed again into
            // a WWN64 for the comparison.
            Iterator curPit = bhcs.myPorts.iterator();
            while (curPit.hasNext())
            {
                BaseFcPort sfp = (BaseFcPort)curPit.next();
                pwit = pwwns.iterator();
                boolean found = false;
                while (pwit.hasNext())
                {
                    WWN64 portWwn = new WWN64((String)pwit.next());
                    if (portWwn.equals(sfp.getWwn()))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    bhcs.myPorts.remove(sfp);
                    sl.eventable(ptid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "removed port "+sfp.getName());
                }
            }
        }

	/**
	 * Returns the innermost folder in the backslash-separated object name. For example,
	 * "\A\B\host" becomes "A\B\host", then "B\host" after the loop, and "B" after the final cut.
	 * The object name needs at least one backslash after its first character, or the final
	 * substring call throws StringIndexOutOfBoundsException.
	 */
	String getFolderName()
        {
            
            String hostFolderName = myObjName.substring(1);
            // strip leading path parts until only the last folder and the object name remain
            while (hostFolderName.indexOf("\\") != hostFolderName.lastIndexOf("\\"))
            {
                hostFolderName = hostFolderName.substring(hostFolderName.indexOf("\\")+1);
            }
            hostFolderName = hostFolderName.substring(0, hostFolderName.lastIndexOf("\\"));
            return hostFolderName;
        
        }
        
	/**
	 * Reports this entry's collection to its logger before deferring to the base finalizer.
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			myLogger.garbageCollected(getPresentationTargetId());
		}
		finally
		{
			super.finalize();
		}
	}
        
	/**
	 * Always throws; it builds and logs the message through connectionFailureMessage first.
	 */
	private void throwSNConnectionException(String operation, BadConnection ex) throws SalServerException
	{
		SalServerException e =
			new SalServerException(connectionFailureMessage(operation, ex), 2310399385399197740L);
		throw e;
	}
	
	/**
	 * Builds the error text, adding the BadConnection details when they are given, and logs it at
	 * level 1 before returning it.
	 */
	private String connectionFailureMessage(String operation, BadConnection ex)
	{
		StringBuffer error =
			new StringBuffer(CvInstance.ourExtApiName+" communication error for PresentationTarget "
					+ getName() + " performing " + operation);
		if (ex != null)
		{
			error.append(", details: " + ex.toString());
		}
		myLogger.log1(error.toString());
		return error.toString();
	}
	
        
	private final BorgStorageSystem myStorageSystem;
        private OsModeEnum myOsMode = OsModeEnum.UNKNOWN;
	/**
	 * Raw property XML set by refreshHost. Reads and writes of it are wrapped in synchronized
	 * blocks on the current string.
	 */
	private String myAdditionalInfo = "";
	/**
	 * Time of the local delete; zero means not deleted.
	 */
	private long myDeletedTime = 0L;
	private SalLoggerI myLogger;
	/**
	 * Next suffix for port ids and names; it is never reduced, so each new port gets a fresh
	 * suffix.
	 */
	private int myNextPortNum = 1;
	private long myLastUpdateRefresh = 0L;
        /**
         * Time of the data last applied to this entry. It is used to skip older data and to evict
         * hosts missing from a refresh pass.
         */
        private long myRTime = 0L;
        
	BorgFolder myFolder = null;
        String myObjName = ""; // updated each time refresh is called

}
