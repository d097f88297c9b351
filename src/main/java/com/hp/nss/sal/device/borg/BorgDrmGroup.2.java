package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseConsistencySet;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.storage.AsyncLogLimitEnum;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.PreferredPortEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import java.util.HashMap;

/**
 * DR group whose cached state is rebuilt from property text by refresh(); all of that state is
 * guarded by the owning storage system's cache lock.
 */
public class BorgDrmGroup
    extends BaseConsistencySet
    implements ConsistencySet
{

    private String myDrmodeStr       = "";
    /**
     * An empty string means no value has been seen yet. The first refresh that sets it raises no
     * change event.
     */
    private String myFailsafeStr     = "";
    private String myLinkstateStr    = "";
    private String myLogstateStr     = "";
    private String myFullcopystateStr  = "";
    private String myTotaltransmitStr = "";
    
    private String myWritemoderequestedStr = "";
    private String myWritemodeStr = "";
    String   mySuspendstateStr       = "";
    private String myDrmgrouponlinenscStr = "";
    
    /**
     * Passthrough data associated with this drgroup. 
     */
    private HashMap myPassthroughData = new HashMap();


    
    /**
     * Cleared at the end of every full refresh, whether it succeeds or fails.
     */
    private boolean myUpdateRequested = false;
    private long    myBorgModifyTime = 0;
    private String  myRemInvariantId = "";
    private SalLoggerI myLogger;
    private String  myHexUid        = "";
    private String  myAccessMode    = "";
    private String  myLocalFailsafeLockSetting  = "";
    private String  myComments      = "";
    /**
     * Null until the first full refresh stores decoded metadata.
     */
    byte[]   myMetadata      = null;
    String   myPMask         = "";

    private StorageObjectStateEnum myOperationalState = StorageObjectStateEnum.UNKNOWN;
    private PreferredPortEnum    myPrefPort    = PreferredPortEnum.PREFPORT_NONE;

    private long mySuggestedSynchLogSize = 0;      // Maps to suggestedsynchlogsize
    private long mySuggestedAsynchLogSize = 0;     // Maps to suggestedasynchlogsize

        // Async log state variables.
    private AsyncLogLimitEnum myEALogLimitParameter = AsyncLogLimitEnum.UNKNOWN; // Maps to loglimitparameter
    private long myEALogUserDataPortion_MB;    // logdiskreservedcapacity minus maxcmdlogsize
    private int  myEALogPercentFull;           // Maps to currentpercentloglevel
    private long myEALogTransactionsInLog = 0;     // Taken from lefttransmit
    private float myEADrainRate_mbs = 0.0f;        // Computed from changes of logdiskusedstoragespace
    /**
     * 0 means there is no earlier used-space sample to compute a drain rate from.
     */
    private long mylastEADrainRateSampleTime = 0;
    private boolean myEAAsyncRundown = false;      // Maps to asyncrundown

    // member virtual disks.
    private int myMembersCopying               ;    // Maps to drmgroupmemberscopying
    private boolean myModeIsEA              = false;
    private long myAI_RequestedLogSize_MB   = 0 ;  // Maps to drmgroup:requestedmaxlogsize
    private long myLastlogdiskusedstoragespace = 0;
    private long myAI_logdiskusedstoragespace = 0 ;// Maps to logdiskusedstoragespace
    private long myAI_logdiskreservedcapacity = 0 ;// Maps to logdiskreservedcapacity
    private long myAI_drmMaxLogSize        = 0 ;   // Maps to drmlogsize, otherwise used space + logdiskreservedcapacity
    private String myAI_logdiskdiskgroupname = "not available";
    private String myAI_lefttransmit = "0";
    private String myAI_percenttransmit = "0";
    private String myAutoSuspend = "";
    private long   myRTime = 0;
    
    
    final BorgStorageSystem myStorageSystem;

    /**
     * Refreshes this DR group from the given property text.
     * Returns false if there is no data or a required element is missing.
     */
    public boolean refresh(String objPropInfo, long rTime)
    {
        // All cached fields are read and written under the storage system's shared cache lock, so
        // a refresh never interleaves with another refresh or with cache readers that take the
        // same lock.
        synchronized (myStorageSystem.ssCacheSync)
        {
            SalLoggerI sl = myStorageSystem.getRefreshLogger();
            if (objPropInfo == null)
            {
                sl.log1("DrmGroup.refresh() failure, no dr group data for EVA: " + myStorageSystem.getCvInstance().getName() + ":"+getName());
                // No cached field is touched when no property text is supplied.
                return false; // we didn't update
            }
            try
            {
                myHexUid = BorgMessages.getFirstElementValue(objPropInfo,  "objecthexuid", true);
                String skip = BorgMessages.getFirstElementValue(objPropInfo, "skip",true);
                
                // An unchanged snapshot only moves myRTime forward, never back, and leaves every
                // other field as it was.
                if (skip.equals("true"))
                {
                    sl.log4("skipping update of DRGroup " + this.getName() + " (same timestamp)");
                    if (rTime > myRTime) { myRTime = rTime; }
                    return true;
                }
                
                String gatherTimeStr = BorgMessages.getFirstElementValue(objPropInfo, "gatherTime",true);
                // A gather time of two or more characters replaces the caller's rTime for
                // setUpdated. A one-character or unparsable value keeps the caller's rTime.
                if (gatherTimeStr.length() > 1)
                {
                    try {
                        long gTime = Long.parseLong(gatherTimeStr);
                        rTime = gTime;
                    } catch (Exception ex) { 
                        sl.logIgnoredException(ex);
                    }
                }

                // The array offers no property query for this group. Reported fields are set to
                // "n/a" or 0, and every passthrough tag is filled with "n/a". Operational state,
                // preferred port, metadata, name, drain-rate sample time and myUpdateRequested are
                // left as they were.
                if (objPropInfo.indexOf("No getProperties method defined") >= 0)
                {
                    myComments = "";
                    myLogstateStr      = "n/a";
                    myDrmodeStr        = "n/a";
                    myLinkstateStr     = "n/a";
                    myFailsafeStr      = "n/a";
                    myFullcopystateStr   = "n/a";
                    myTotaltransmitStr = "0";
                    myAI_percenttransmit = "0";
                    myAI_lefttransmit = "0";
                    
                    myWritemoderequestedStr = "n/a";
                    myWritemodeStr = "n/a";
                    mySuspendstateStr = "n/a";
                    myDrmgrouponlinenscStr = "n/a";
                    myAutoSuspend   = "n/a";
                    
                    myAI_logdiskusedstoragespace = 0 ;  
                    myAI_RequestedLogSize_MB = 0 ;  
                    myAI_logdiskreservedcapacity = 0 ; 
                    myAI_drmMaxLogSize        = 0 ;     
                    myAI_logdiskdiskgroupname = "n/a";
                    
                    mySuggestedSynchLogSize = 0;
                    mySuggestedAsynchLogSize = 0;
                    myEALogLimitParameter = AsyncLogLimitEnum.UNKNOWN;
                    myEALogUserDataPortion_MB = 0;
                    myEALogPercentFull = 0;
                    myEALogTransactionsInLog = 0;
                    myEADrainRate_mbs = 0.0f;
                    myEAAsyncRundown = false;
                    
                    myMembersCopying = 0;
                    myModeIsEA = false;
                    
                    // The map is cleared and refilled while its own lock is held, so code locking
                    // the map sees it either before the refresh or holding every tag.
                    synchronized(myPassthroughData)
                    {
                        myPassthroughData.clear();
                        for (int i=0; i < myPassthroughTags.length; i++)
                        {
                            String tag = myPassthroughTags[i];
                            myPassthroughData.put(tag, "n/a");
                        }
                    }
                    
                    setUpdated(rTime);
                }
                else
                {
                    // The finally clears myUpdateRequested on every exit from a full refresh,
                    // including a missing element. Fields assigned before the throwing lookup keep
                    // their new values, so a false return can still leave a partly updated group.
                    try                 {
                    String modify_ts   = BorgMessages.getFirstElementValue(objPropInfo,  "timestampmodify", true);
                    
                    myDrmodeStr        = BorgMessages.getFirstElementValue(objPropInfo,  "drmmode");
                    
                    myFullcopystateStr = BorgMessages.getFirstElementValue(objPropInfo,  "fullcopystate", true);
                    myTotaltransmitStr = BorgMessages.getFirstElementValue(objPropInfo,  "totaltransmit", true);
                    myAI_percenttransmit = BorgMessages.getFirstElementValue(objPropInfo,  "percenttransmit", true);
                    myAI_lefttransmit = BorgMessages.getFirstElementValue(objPropInfo,  "lefttransmit", true);
                    myDrmgrouponlinenscStr = BorgMessages.getFirstElementValue(objPropInfo,  "drmgrouponlinensc", true);
                    
                    // Clearing first means the map always holds exactly the tags in
                    // myPassthroughTags, with no entries left from an earlier refresh.
                    synchronized (myPassthroughData) {
                        myPassthroughData.clear();
                        for (int i=0; i < myPassthroughTags.length; i++)
                        {
                            String tag = myPassthroughTags[i];
                            String val = BorgMessages.getFirstElementValue(objPropInfo, tag, true);
                            myPassthroughData.put(tag, val);
                        }
                    }
 
                    // Modify timestamp reported by the array; stays 0 if missing or unparsable.
                    long modifyTime = 0;
                    // An empty or unparsable modify timestamp leaves myBorgModifyTime at 0.
                    if (modify_ts.length() > 0)
                    {
                        try { // ignore exceptions.
                            modifyTime = Long.parseLong(modify_ts);
                        } catch(Exception ignore) { ignore.printStackTrace(); }
                    }
                    myBorgModifyTime = modifyTime;
                    
                    String drGroupName = BorgMessages.getFirstElementValue(objPropInfo,"drmgroupname", true);
                    myRemInvariantId = BorgMessages.getFirstElementValue(objPropInfo, "drmgroupinternaluid");
                    String comments  = BorgMessages.getFirstElementValue(objPropInfo, "drcomments", true);
                    String opStateStr  = BorgMessages.getFirstElementValue(objPropInfo, "operationalstate", false);
                    myPMask    = BorgMessages.getFirstElementValue(objPropInfo,  "grouphostaccess", true);
                    
                    // The state depends on both the reported operational state and the host access
                    // mask, so myPMask has to be read before this call.
                    myOperationalState = BorgMessages.calcDrState(opStateStr, myPMask);
                    
                    String metadata    = BorgMessages.getFirstElementValue(objPropInfo,  "metadata", true);
                    
                    String prefPort    = BorgMessages.getFirstElementValue(objPropInfo,  "preferredport", true);
                    PreferredPortEnum prefPortEnum = PreferredPortEnum.PREFPORT_NONE;
                    // Only these exact strings select a port. Anything else, including an empty
                    // value, gives PREFPORT_NONE.
                    if (prefPort.equals("hosport1"))  {  prefPortEnum = PreferredPortEnum.PREFPORT_1;      }
                    else if (prefPort.equals("hosport2"))  {  prefPortEnum = PreferredPortEnum.PREFPORT_2; }
                    else if (prefPort.equals("hosport3"))  {  prefPortEnum = PreferredPortEnum.PREFPORT_3; }
                    else if (prefPort.equals("hosport4"))  {  prefPortEnum = PreferredPortEnum.PREFPORT_4; }

                    // The log line is written only when the port actually changes, not on every
                    // refresh.
                    if (!myPrefPort.equals(prefPortEnum) )
                    {
                        myPrefPort = prefPortEnum;
                        myLogger.log3("New preferred port for " + getName() + " = " + myPrefPort.toString());
                    }

                    String logdiskusedstoragespace = BorgMessages.getFirstElementValue(objPropInfo, "logdiskusedstoragespace", true);
                    
                    if (logdiskusedstoragespace != null && logdiskusedstoragespace.length()>0)
                    {
                        try {
                            // The old used-space figure must be saved before the new one
                            // overwrites it; the drain rate below is the difference of the two.
                            myLastlogdiskusedstoragespace = myAI_logdiskusedstoragespace; // this helps drainrate estimations
                            // Raw sizes are divided by 2048 to get the megabyte figures kept in
                            // the _MB/_AI fields. For example, 4194304 becomes 2048. Integer
                            // division drops any remainder.
                            myAI_logdiskusedstoragespace = Long.parseLong(logdiskusedstoragespace)/2048;
                            
                            long timeNow = System.currentTimeMillis();
                            if (mylastEADrainRateSampleTime > 0)
                            {
                                // Drain rate is in MB per second and is positive while the log
                                // shrinks. For example, used space going from 5000 to 4400 over 60
                                // s gives 600 / 60 = 10 MB/s. A gap of 1 s or less keeps the
                                // previous rate, and the first sample after a reset sets it to 0.
                                float interval_s = (timeNow - mylastEADrainRateSampleTime) / 1000.0f;
                                float usedNegDataDelta_mb = myLastlogdiskusedstoragespace - myAI_logdiskusedstoragespace;
                                if (interval_s > 1)
                                {
                                    myEADrainRate_mbs = usedNegDataDelta_mb/interval_s;                   
                                }
                            }
                            else
                            {
                                myEADrainRate_mbs = 0;
                            }
                            mylastEADrainRateSampleTime = timeNow;
                        }
                        catch (Exception ex) { ex.printStackTrace(); }
                    }
                    else
                    {
                        // A missing used-space value clears the sample time, so the next reported
                        // value starts the drain rate again from 0 instead of comparing against a
                        // stale sample.
                        myAI_logdiskusedstoragespace = 0;
                        mylastEADrainRateSampleTime = 0;
                        myEADrainRate_mbs = 0;
                    }
                    
                    String logdiskreservedcapacity = BorgMessages.getFirstElementValue(objPropInfo, "logdiskreservedcapacity", true);
                    
                    if (logdiskreservedcapacity != null && logdiskreservedcapacity.length() > 0)
                    {
                        try { myAI_logdiskreservedcapacity = Long.parseLong(logdiskreservedcapacity)/2048; }
                        catch (Exception ex) { ex.printStackTrace(); myAI_logdiskreservedcapacity = 0; }
                    }
                    else
                    {
                        myAI_logdiskreservedcapacity = 0;
                    }
                    
                    String maxcmdlogsize = BorgMessages.getFirstElementValue(objPropInfo, "maxcmdlogsize", true);
                    if (maxcmdlogsize != null && maxcmdlogsize.length() > 0)
                    {
                        try {  
                            // This relies on myAI_logdiskreservedcapacity having been set just
                            // above, so it must stay after that block. For example, reserved 10240
                            // and maxcmdlogsize 2097152 (2097152 / 2048 = 1024) give 9216.
                            myEALogUserDataPortion_MB = (myAI_logdiskreservedcapacity - (Long.parseLong(maxcmdlogsize)/2048));
                        }
                        catch (Exception ex) { ex.printStackTrace(); myEALogUserDataPortion_MB = 0; }
                    }
                    else
                    {
                        myEALogUserDataPortion_MB = 0;
                    }
                    
                    String drmRequestedLogSize = BorgMessages.getFirstElementValue(objPropInfo, "requestedmaxlogsize", true);
                    if (drmRequestedLogSize != null && drmRequestedLogSize.length() > 0)
                    {
                        try {  
                            myAI_RequestedLogSize_MB = Long.parseLong(drmRequestedLogSize)/2048;
                        }
                        catch (Exception ex) { ex.printStackTrace(); myAI_RequestedLogSize_MB = 0; }
                    }
                    else
                    {
                        myAI_RequestedLogSize_MB = 0;
                    }

                    String drmLogSize = BorgMessages.getFirstElementValue(objPropInfo, "drmlogsize", true);
                    if (drmLogSize != null && drmLogSize.length() > 0)
                    {
                        try {  
                            myAI_drmMaxLogSize = Long.parseLong(drmLogSize)/2048;
                        }
                        catch (Exception ex) { ex.printStackTrace(); myAI_drmMaxLogSize = 0; }
                    }
                    else
                    {
                        // The fallback adds the used and reserved figures parsed above, so both
                        // blocks must run first. For example, 300 used plus 700 reserved gives
                        // 1000.
                        myAI_drmMaxLogSize = myAI_logdiskusedstoragespace + myAI_logdiskreservedcapacity;
                    }

                    myAI_logdiskdiskgroupname = BorgMessages.getFirstElementValue(objPropInfo, "logdiskdiskgroupname", true);
                    
                    myAI_lefttransmit = BorgMessages.getFirstElementValue(objPropInfo, "lefttransmit", true);
                    myAI_percenttransmit = BorgMessages.getFirstElementValue(objPropInfo, "percenttransmit", true);
                    
                    if (!comments.equals(myComments))
                    {
                        myComments = comments;
                    }
                    
                    // Metadata is stored on the first full refresh. After that it is replaced only
                    // when the low two bits of byte 0 change; changes in other bits or bytes are
                    // not kept.
                    byte[] arMetadata = decodeMetadata(metadata, this);
                    if (myMetadata == null)
                    {
                        myLogger.log4("Initial metadata for " + getName() + " = " + metadata);
                        myMetadata = arMetadata;
                    }
                    else if ((myMetadata[0]&3) != (arMetadata[0]&3))
                    {
                        myLogger.log4("New metadata for " + getName() + " = " + metadata);
                        myMetadata = arMetadata;
                    }

                    // A rename updates both the storage object id and the base-class name, then
                    // raises a property-changed event on the renamed id.
                    if (!(getName().compareTo(drGroupName) == 0))
                    {
                        StorageObjectId soid = getStorageObjectId();
                        soid.setName(drGroupName);
                        super.name = drGroupName;
                        myLogger.eventable(soid ,
                            SalEventableEnum.OBJECT_PROPERTY_CHANGED,
                            "name changed to " + drGroupName);
                    }

                    //
                    // Failsafe
                    //
                    String failsafe = BorgMessages.getFirstElementValue(objPropInfo,  "failsafe");
                    // The change event is raised only when a previous value exists. The first
                    // refresh, starting from "", sets the value without an event. Access mode,
                    // autosuspend, failsafe lock and link state follow the same rule.
                    if (!(myFailsafeStr.compareTo(failsafe)==0))
                    {
                        if (myFailsafeStr.length() > 0)
                        {
                            sl.eventable(this.getStorageObjectId(),
                                SalEventableEnum.OBJECT_PROPERTY_CHANGED,
                                "failsafe changed to " + failsafe);
                        }
                        myFailsafeStr = failsafe;
                    }

                    // autosuspend
                    String autosuspend = BorgMessages.getFirstElementValue(objPropInfo,  "linkdownautosuspend", true);
                    // An empty autosuspend value keeps the previous setting instead of clearing
                    // it, unlike the other properties here.
                    if (autosuspend.length() > 0)
                    {
                        if (!(myAutoSuspend.compareTo(autosuspend)==0))
                        {
                            if (myAutoSuspend.length() > 0)
                            {
                                sl.eventable(this.getStorageObjectId(),
                                    SalEventableEnum.OBJECT_PROPERTY_CHANGED,
                                    "autosuspend changed to " + autosuspend);
                            }
                            myAutoSuspend = autosuspend;
                        }
                    }
                    
                    //
                    // Access mode
                    //
                    String accessMode = BorgMessages.getFirstElementValue(objPropInfo,  "accessmode", true);
                    if (!(myAccessMode.compareTo(accessMode)==0))
                    {
                        if (myAccessMode.length() > 0)
                        {
                            sl.eventable(this.getStorageObjectId(),
                                SalEventableEnum.OBJECT_PROPERTY_CHANGED,
                                "accessMode changed to " + accessMode);
                        }
                        myAccessMode = accessMode;
                    }

                    // failsafe lock
                    String failsafelock  = BorgMessages.getFirstElementValue(objPropInfo,  "failsafelock");
                    if (!(myLocalFailsafeLockSetting.compareTo(failsafelock)==0))
                    {
                        if (myLocalFailsafeLockSetting.length() > 0)
                        {
                        sl.eventable(this.getStorageObjectId(),
                            SalEventableEnum.OBJECT_PROPERTY_CHANGED,
                            " failsafe lock changed to " + failsafelock + 
                            " ('yes' means we are in failsafe mode and the communication link is down)");
                        }
                        myLocalFailsafeLockSetting = failsafelock;
                    }

                    //
                    // linkstate
                    //
                    String linkState = BorgMessages.getFirstElementValue(objPropInfo, "linkstate");
                    sl.log4("Refreshed linkstate for " + myStorageSystem.getName() + ":" + this.getName() + " = " + linkState);
                    if (!(myLinkstateStr.compareTo(linkState)==0))
                    {
                        if (myLinkstateStr.length() > 0)
                        {
                            sl.eventable(this.getStorageObjectId(),
                                SalEventableEnum.OBJECT_PROPERTY_CHANGED,
                                " link state changed to " + linkState);
                        }
                        myLinkstateStr = linkState;
                    }

                    // Suggested synch log size
                    String suggestedSynchLogSize = BorgMessages.getFirstElementValue(objPropInfo, "suggestedsynchlogsize", true);
                    if (suggestedSynchLogSize != null && suggestedSynchLogSize.length() > 0)
                    {
                        try {  
                            mySuggestedSynchLogSize = Long.parseLong(suggestedSynchLogSize) / 2048;
                        }
                        catch (Exception ex) { ex.printStackTrace(); mySuggestedSynchLogSize = 0; }
                    }
                    else
                    {
                        mySuggestedSynchLogSize = 0;
                    }

                    //
                    // Suggested asynch log size
                    //
                    String suggestedAsynchLogSize = BorgMessages.getFirstElementValue(objPropInfo, "suggestedasynchlogsize", true);
                    if (suggestedAsynchLogSize != null && suggestedAsynchLogSize.length() > 0)
                    {
                        try {  
                            mySuggestedAsynchLogSize = Long.parseLong(suggestedAsynchLogSize) / 2048;
                        }
                        catch (Exception ex) { ex.printStackTrace(); mySuggestedAsynchLogSize = 0; }
                    }
                    else
                    {
                        mySuggestedAsynchLogSize = 0;
                    }

                    //
                    // EA parameters.
                    //
                    
                    // EA Log Reserved Capacity
                    String reservedLogSize = BorgMessages.getFirstElementValue(objPropInfo, "logdiskreservedcapacity", true);
                    if (reservedLogSize != null && reservedLogSize.length() > 0)
                    {
                        try {  
                            myAI_logdiskreservedcapacity = Long.parseLong(reservedLogSize)/2048;
                        }
                        catch (Exception ex) { ex.printStackTrace(); myAI_logdiskreservedcapacity = 0; }
                    }
                    else
                    {
                        myAI_logdiskreservedcapacity = 0;
                    }

                    // EA Log Limit Parameter
                    String eaLogLimitParameter = BorgMessages.getFirstElementValue(objPropInfo, "loglimitparameter",true);
                    if (eaLogLimitParameter != null && eaLogLimitParameter.length() > 0)
                    {
                        try {  
                            int val = Integer.parseInt(eaLogLimitParameter);
                            // An unparsable log limit gives UNKNOWN, the same as a missing one.
                            myEALogLimitParameter = AsyncLogLimitEnum.enumOf(val);
                        }
                        catch (Exception ex) { ex.printStackTrace(); myEALogLimitParameter = AsyncLogLimitEnum.UNKNOWN; }
                    }
                    else
                    {
                        myEALogLimitParameter = AsyncLogLimitEnum.UNKNOWN;
                    }

                    //
                    // EA Log Percent full
                    //
                    String eaLogPercentFull = BorgMessages.getFirstElementValue(objPropInfo, "currentpercentloglevel",true);
                    if (eaLogPercentFull != null && eaLogPercentFull.length() > 0)
                    {
                        try {  
                            myEALogPercentFull = Integer.parseInt(eaLogPercentFull);
                        }
                        catch (Exception ex) { ex.printStackTrace(); myEALogPercentFull = 0; }
                    }
                    else
                    {
                        myEALogPercentFull = 0;
                    }

                    //
                    // #of items (transactions) left to drain, from lefttransmit
                    //
                    String eaLogTransactionsInLog = myAI_lefttransmit;
                    if (eaLogTransactionsInLog != null && eaLogTransactionsInLog.length() > 0)
                    {
                        try {  
                            myEALogTransactionsInLog = Long.parseLong(eaLogTransactionsInLog);
                        }
                        catch (Exception ex) { ex.printStackTrace(); myEALogTransactionsInLog = 0; }
                    }
                    else
                    {
                        myEALogTransactionsInLog = 0;
                    }

                    //
                    // EA Async Rundown
                    //
                    String eaAsyncRundown = BorgMessages.getFirstElementValue(objPropInfo, "asyncrundown",true);
                    // Any value other than "no" in any letter case, including an empty string,
                    // counts as a rundown in progress.
                    if (eaAsyncRundown != null && !eaAsyncRundown.equalsIgnoreCase("no"))
                    {
                        myEAAsyncRundown = true;
                    }
                    else
                    {
                        myEAAsyncRundown = false;
                    }

                    //
                    // Members copying
                    //
                    String membersCopying = BorgMessages.getFirstElementValue(objPropInfo, "drmgroupmemberscopying", true);
                    // "n/a" means 0 members copying. An empty or unparsable value keeps the
                    // previous count rather than resetting it, unlike the numeric fields above.
                    if (membersCopying != null && membersCopying.length() > 0)
                    {
                        if (membersCopying.equals("n/a")) { myMembersCopying = 0; }
                        else
                        {
                            try {  myMembersCopying = Integer.parseInt(membersCopying); }
                            catch (Exception e) { sl.logIgnoredException(e); }
                        }
                    }
                    
                    // Member disks and linked cells are updated last, after all scalar fields of
                    // this group have been set.
                    updateMembers(BorgMessages.getFirstElementValue(objPropInfo, "membervirtualdisks"));
                    updateStorageSynchronized(BorgMessages.getFirstElementValue(objPropInfo, "linkscells"));

                    setUpdated(rTime);

                    } finally {
                        myUpdateRequested = false;
                    }
                }
                
            }
            catch (BorgNoSuchElementException bnse) {
                sl.logException("DrmGroup.refresh()", bnse);
                return false;
            }
            this.setUpdated(rTime);
            return true; // fully updated
        }    
    }
}
