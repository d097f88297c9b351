/*
 * Keeps one replication group's cached model in step with its array and carries out changes to it.
 * Refresh runs in two stages. The static gather methods fetch property text for every group into
 * the storage system's refresh info. refreshAllDrmGroups then creates, refreshes and prunes group
 * objects from that text, and refresh(String, long) does the parsing, member reconciliation and
 * partner linking. Commands open a MANAGE connection, wait until the member-change delay has
 * passed, send one request and re-read the group; many first hand the call to the source group
 * when this end is the destination. Partner state is reached through the BorgStorageSynchronized
 * link, which checkStorageSynchronized re-resolves at the start of most public methods.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseConsistencySet;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.AccessPoint;
import com.hp.nss.storage.AsyncLogLimitEnum;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.ConsistencySetDestinationMode;
import com.hp.nss.storage.ConsistencySetOperationalState;
import com.hp.nss.storage.ConsistencySetSourceMode;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.PreferredPortEnum;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageObjectType;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageSystemStateEnum;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN128;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import static com.hp.nss.storage.StorageObjectActionAvailabilityEnum.*;

/**
 * Borg implementation of the ConsistencySet interface: the consistency set for one DR
 * (replication) group on a BorgStorageSystem, one end, source or destination, of a replicated
 * group. Its members are the BorgStorageVolume objects in myStorageVolumes; each member points
 * back to its group through myBdrg, and code copies that list while holding its lock before
 * walking it. The group is linked to its remote counterpart through myBstsy: most queries depend
 * on whether it is currently the source side, and many reads and writes (destination-side calls
 * often) are passed to the other end, the source group, through it.
 * Its cached state is rebuilt from property text by refresh(); all of that state is guarded by
 * the owning storage system's cache lock. It reports its state as an AdditionalInfo XML block.
 * Action availability is worked out from the latest cached state of this group and of its
 * partner group, and the list of actions offered depends on the array's features.
 *
 * @see ConsistencySet
 */
public class BorgDrmGroup extends BaseConsistencySet implements ConsistencySet
{

    // now, member vars, first the drmdata ones!
    private String myDrmodeStr = "";
    /**
     * Failsafe setting as last parsed. A value of "enable" makes failsafeModeEnabled true. A
     * change raises an event only when the previous value was non-empty, so the first refresh
     * after construction fills it silently.
     */
    private String myFailsafeStr = "";
    /**
     * Link state as last parsed. getState reports DEGRADED when it reads "failed", and
     * listOperationalStates adds LINK_FAILED for any value other than "good", including an empty
     * one.
     */
    private String myLinkstateStr = "";
    /**
     * Log state, set from the link entry in updateStorageSynchronized rather than from the group
     * properties. It is only read as a real log state on the source side.
     */
    private String myLogstateStr = "";
    private String myFullcopystateStr = "";
    private String myTotaltransmitStr = "";
    /**
     * Requested and current write modes, both set from the link entry. A requested value longer
     * than one character that differs from the current one counts as a pending transition, which
     * blocks adding and removing members.
     */
    private String myWritemoderequestedStr = "";
    private String myWritemodeStr = "";
    /**
     * Suspend state from the link entry. "suspend" and "resume" are the values that change the
     * link's suspended flag; other values leave it alone.
     */
    String mySuspendstateStr = "";
    private String myDrmgrouponlinenscStr = "";

    /**
     * Passthrough data associated with this drgroup: extra tags copied verbatim into the
     * AdditionalInfo XML block.
     */
    private HashMap myPassthroughData = new HashMap();
    /**
     * Each tag is read as optional on every full refresh and stored with its text. When the array
     * has no getProperties method, each tag is stored as "n/a" instead. getAdditionalInfo writes
     * every entry as its own element.
     */
    private final static String[] myPassthroughTags = {"logdiskdiskgroupid",
                  "drmgroupinternaluid", "drmlogsize", "currentpercentloglevel",
                  "loglimitparameter", "drmgroupcopystatecomplete",
                  "drmgroupgeneration", "logresergsn", "usedlogdatablocks",
                  "objectname", "maxcmdlogsize", "logresetgsn",
                  "drmlogdiskgroupidsrc", "drcomments"};

    /**
     * Byte 0 of the metadata keeps the home flag in its low two bits. AND with the inverse mask
     * keeps the other six bits, and isHome and setHome use the same 0xfc and 3 values as literals.
     */
    final static int METADATA_INVERSE_MASK = 0xfc;
    final static int METADATA_MASK         = 0x03;

    /**
     * Meaning of those two bits: 1 reads as home, 2 as away, and 0 as not yet set, which makes
     * isHome fall back to the partner's flag or the source role.
     */
    final static int METADATA_UNINIT_VAL =  0x0;
    final static int METADATA_HOME_VAL   =  0x1;
    final static int METADATA_AWAY_VAL   =  0x2;
    /**
     * Protocol value copied from the instance at construction. The getLatest accessors compare it
     * against 1, 3 and 4 to decide whether a property comes from the instance's fast replication
     * property cache.
     */
    private int myBorgProtocolVal = 0;
    /**
     * Read timestamp passed with every getLatestDrProp lookup together with the hex uid.
     */
    private long    myRefreshReadTs = 0;
    /**
     * Set by requestUpdate and cleared in the finally block of the full-parse path in refresh.
     * While set, updateNeeded returns true, so the gather pass fetches full properties instead of
     * writing a skip entry.
     */
    private boolean myUpdateRequested= false;
    /**
     * Array modify time from timestampmodify; 0 when missing or unparsable. The gather pass skips
     * the full property read when this equals the listed value and no update is needed.
     */
    private long myBorgModifyTime = 0;
    /**
     * Delay, in milliseconds (10000 ms = 10 s), to allow the energy pack after adding a member: the
     * minimum gap that addMember keeps between member changes on this group, and that setName and
     * the other commands issued after a membership change keep after myLastMemberChangeTime before
     * sending a change.
     */
    private int myBorgDelayAfterAddMember = 10000;//default ten seconds
    /**
     * Time of the last membership change (members added or removed) for this group.
     * Starts at construction time, so the first refreshFromArray on a new group waits out the full
     * add-member delay, as do even the first member removal and a rename (the throttle in setName)
     * within the first 10 s of this object's life.
     */
    private long myLastMemberChangeTime = System.currentTimeMillis();
    //
    // local time that this was has been determined to have been deleted
    // 0 means not deleted
    //
    private long myDeletedTime = 0;

    /**
     * To remember the target cs hsv id (and, in myRemInvariantId, the remote invariant id) for
     * reconcilation. Used to find the target storage system when no source group is linked.
     */
    private String myTargCellHsvId = "";
    /**
     * Internal uid from drmgroupinternaluid. Partner groups are found by equal values of this
     * field on the target cell, and it forms the "BorgStSy:" id of the synchronized link.
     */
    private String myRemInvariantId = "";

    /**
     * Reference to the StorageSystem to which we belong (stuff from myStorageObject).
     */
    final BorgStorageSystem myStorageSystem;
    /**
     * Storage Volumes: parsed list of member [target] StorageVolumes.
     * Guarded by synchronizing on the list itself. Readers copy it under the lock before
     * iterating.
     */
    ArrayList myStorageVolumes = new ArrayList(50);
    /** The current logger. */
    private SalLoggerI myLogger;
    /**
     * Reference to our BorgStorageSynchronized (if we have one), the Storage Synchronized object
     * matching this drmgroup that links it to the synchronized pair. While null, every check that
     * needs the partner group treats it as unknown or unreachable.
     */
    BorgStorageSynchronized myBstsy = null;

    //
    // uid as committed to being in myLatestXX values
    //
    private String myHexUid   = "";
    /**
     * Additional info that will be stored in the AdditionalInfo XML block. Compared against
     * "readonly" and "presentonly". Anything else is read as no mode.
     */
    private String myAccessMode = "";
    /**
     * Failsafe lock value from failsafelock. "yes" makes getState report DEGRADED and
     * listOperationalStates add FAILSAFE_LOCK, both for this group and for any destination whose
     * source this is.
     */
    private String myLocalFailsafeLockSetting = "";
    /**
     * Comment text as last read from drcomments, or as last written by setComments under BORG_V3.
     */
    private String myComments = "";

    /**
     * Byte 0 holds the home flag in its low two bits. Null means no metadata has been read or
     * written: it stays null until the first full refresh stores decoded metadata.
     */
    byte[]  myMetadata = null;
    /**
     * Length of the decoded metadata buffer, set to 64 by the constructor. decodeMetadata always
     * returns this many bytes, zero-filled past the end of the hex text.
     */
    private int myMetadataLen;
    /**
     * Number of bytes encodeMetadata writes (eight hex characters), and the buffer size setHome
     * starts from when no metadata is cached. Bytes past this count in a 64-byte buffer are not
     * sent.
     */
    private int     METADATA_LEN   = 4; // bytes; encoded as a String it has 2 chars per byte
    /**
     * Host access mask from grouphostaccess; calcDrState combines it with operationalstate.
     */
    String  myPMask = "";

    /**
     * State from calcDrState on each full refresh. getState only refines it while it is
     * operational.
     */
    private StorageObjectStateEnum  myOperationalState = StorageObjectStateEnum.UNKNOWN;
    /**
     * Changed only when a refresh reports a different port; hosport1 to hosport4 map to ports 1 to
     * 4, and anything else maps to none.
     */
    private PreferredPortEnum       myPrefPort         = PreferredPortEnum.PREFPORT_NONE;

    /**
     * Suggested log sizes in MB: the block counts are divided by 2048. Each is 0 when missing or
     * unparsable.
     */
    private long mySuggestedSynchLogSize = 0;      // Maps to suggestedsynchlogsize
    private long mySuggestedAsynchLogSize = 0;     // Maps to suggestedasynchlogsize

    // Async log state variables.
    // statistics for EnhancedAsync copy processes
    private AsyncLogLimitEnum myEALogLimitParameter = AsyncLogLimitEnum.UNKNOWN; // Maps to loglimitparameter
    // logdiskreservedcapacity minus maxcmdlogsize
    private long    myEALogUserDataPortion_MB = 0;
    // Maps to currentpercentloglevel
    private int     myEALogPercentFull      = 0;
    /**
     * Parsed from the same lefttransmit text that AdditionalInfo shows as lefttransmit. It is 0
     * when that text is empty or not a number.
     */
    private long myEALogTransactionsInLog = 0;     // Taken from lefttransmit
    /**
     * Drain rate in MB/s: the drop in used log space between two refreshes divided by the seconds
     * between them. The sample time goes back to 0 whenever the used-space element is absent,
     * which restarts the estimate.
     */
    private float myEADrainRate_mbs = 0.0f;        // Computed from changes of logdiskusedstoragespace
    private long  mylastEADrainRateSampleTime     = 0;
    private boolean myEAAsyncRundown = false;      // Maps to asyncrundown
    // member virtual disks.
    // Maps to drmgroupmemberscopying
    private int   myMembersCopying                = 0;

    /**
     * True when the write mode is not synchronous and the array supports advanced async
     * replication. It is recomputed only when updateStorageSynchronized creates the link or sees
     * the write mode change.
     */
    private boolean myModeIsEA = false;
    // values are stored in the AdditionalInfo block
    // Additional Info fields
    private long myAI_RequestedLogSize_MB   = 0 ;  // Maps to drmgroup:requestedmaxlogsize

    /**
     * Used log space from the previous refresh, in MB, kept only as the baseline for the
     * drain-rate estimate.
     */
    private long myLastlogdiskusedstoragespace = 0;
    private long myAI_logdiskusedstoragespace = 0 ;// Maps to logdiskusedstoragespace
    private long myAI_logdiskreservedcapacity = 0 ;// Maps to logdiskreservedcapacity
    private long myAI_drmMaxLogSize        = 0 ;   // Maps to drmlogsize, otherwise used space + logdiskreservedcapacity
    /**
     * Fixed values in MB, written to AdditionalInfo as minlogsizelimit_mb and maxlogsizelimit_mb.
     */
    private static long myAI_drmMinLogSizeLimit = 136;
    private static long myAI_drmMaxLogSizeLimit = 2000000;
    private String myAI_logdiskdiskgroupname = "not available";

    /**
     * Transmit progress strings, set twice per full refresh from the same elements. From protocol
     * value 5 on, the getLatest readers prefer the fast property cache.
     */
    private String myAI_lefttransmit           = "0";
    private String myAI_percenttransmit        = "0";

    /**
     * Autosuspend value, "enable" or "disable". An empty element in the text leaves the previous
     * value in place.
     */
    private String myAutoSuspend = "";

    /**
     * Log disk group id, recorded once, when refreshAllDrmGroups first creates the object.
     */
    private String mySrcLogDiskId = "";
    private String myDestnLogDiskId = "";

    /**
     * Parent folder id from objectparentid. addMember passes the remote group's value when it
     * refreshes the remote folder tree.
     */
    String myParentId = "";
    /**
     * Time of the last refresh, skip entry or deletion. refreshAllDrmGroups removes a group whose
     * value is older than the current gather start.
     */
    private long myRTime = 0;

    public String getSrcLogDiskId() { return mySrcLogDiskId; }
    public String getDestnLogDiskId() { return myDestnLogDiskId; }

    /**
     * The identifier's string form is the array object id that every request for this group sends.
     */
    public String getHsvId()
    {
        return getIdentifier().toString();
    }
    public AccessPoint getAccessPoint()
    {
        return myStorageSystem.getAccessPoint(getHsvId());
    }

    /**
     * Reads BorgDelaySecAfterAddMember, in seconds, from the instance's general properties. A
     * value of "30" gives a 30000 ms delay, and a missing or unparsable value gives 10 s. myRTime
     * starts at construction time, so a new object is not pruned before its first refresh.
     */
    public BorgDrmGroup(StorageObjectId soid, BorgStorageSystem storageSystem)
    {
        super(soid);
        myStorageSystem = storageSystem;

        // Each group gets its own logger. finalize uses it to report collection.
        myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);

        //get the timeout value in seconds from the CV properties
        int borgDelaySecAfterAddMember = 10;
        Object myBorgDelaySecAfterAddMemberStr = storageSystem.getCvInstance().getGeneralProperties().get("BorgDelaySecAfterAddMember");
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
        // Taken before any request is sent, so it is no later than any per-object gatherTime
        // written during the pass.
        long gTime = System.currentTimeMillis();

        //gather refresh information all at once
        data = gatherRefreshDrGroupInfo_Singly(storageSystem, connection, true);

        if(data != null){
            //store the drInfo data as well as the individual drInfo:<hsvId> entries
            storageSystem.putRefreshInfo("drInfo", data+"<drInfoGatherTime>"+gTime+"</drInfoGatherTime>");

            // Splits the gathered text back into object blocks. A block without an objectid is
            // logged and not stored; the rest are still stored.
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
                        // Filtering needs a modify time in the listing and a known object. A new
                        // group, or a listing without timestampmodify, always gets a full read.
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

                                BorgDrmGroup bdr = storageSystem.getBorgDrmGroup(soid);
                                //if bdr == null, we need to getDrmGroupProperties to create it
                                if(bdr != null) //bdr may exist already
                                {
                                    // Both conditions are needed. An equal modify time alone would
                                    // hide partner-side differences that updateNeeded detects,
                                    // such as a link or suspend state mismatch or an unknown
                                    // partner.
                                    if((bdr.myBorgModifyTime == modifyTime) &&
                                      !bdr.updateNeeded()
                                       )//ignore this drmgroup.
                                    {
                                        //we will still leave a <object></object>
                                        //construct in the refresh info to indicate that the
                                        //DrmGroup is still valid.
                                        getFullInfo = false;
                                        // Refreshes myRTime here so the skipped group is not taken
                                        // for stale, because the later parse only sees the skip
                                        // marker.
                                        bdr.setUpdated(System.currentTimeMillis());
                                        // refresh finds the skip element and returns early,
                                        // keeping every cached value from the previous full read.
                                        sb.append("<object><skip>true</skip>");
                                        sb.append("<drInfoGatherTime>"+System.currentTimeMillis()+"</drInfoGatherTime>");
                                        sb.append(objInfo + "</object>");
                                    }
                                }
                            } catch (Exception ignore)
                            {
                                // Any exception in the filtering step leaves getFullInfo true, so
                                // the group falls back to a full property read.
                                ignore.printStackTrace();
                            }
                        }

                        if(getFullInfo)
                        {
                            sl.log4("getting DRGroup properties for "+storageSystem.getName() +":"+BorgMessages.getFirstElementValue(objInfo, "objectname", true));
                            if (transaction.execRefreshTransaction(
                                        BorgMessages.getDrmGroupPropertiesRequest(storageSystem, hsvId)))
                            {
                                sb.append("<object>");
                                // The per-object gatherTime later replaces the pass-wide time in
                                // refresh and refreshAllDrmGroups, so each group records when its
                                // own properties were read.
                                sb.append("<gatherTime>"+System.currentTimeMillis()+"</gatherTime>");
                                sb.append(BorgMessages.getFirstElementValue(transaction, "object"));
                                sb.append("</object>");
                            }
                            else
                            {
                                // A failed property read for one group is only logged. That group
                                // has no block in the output and may be pruned by the later
                                // refresh step.
                                connection.getLogger().log1("gatherRefreshDrGroupInfo() failed with "+CvInstance.ourExtApiName+" error: Code=" +  transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription());
                            }
                        }
                    } catch (BorgNoSuchElementException bnse) {
                        connection.getLogger().logException("Warning: Exception in gatherRefreshDrGroupInfo: ", bnse);
                    } catch (BadConnection bc) {
                        connection.getLogger().logException("Connection failure during gatherRefreshDrGroupInfo()", bc);
                        // A broken connection abandons the whole pass, so no partial text is
                        // stored.
                        return null;
                    }
                }

                return sb.toString();

            } else {
                // Any failure of the group listing ends with a null result after logging.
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
        connection.getLogger().log1("Failed to gatherRefreshDrGroupInfo()");
        return null;
    }
    /**
     * Reads this one group's properties and parses them with the current time as refresh time.
     * Commands call it to pick up the new state. It returns false on any failure, and response
     * code 600054 also marks the storage system unmanaged.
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
     * Finds a group by its short name, case-insensitively, among the listed groups. It refreshes
     * only the first match, together with its members, and returns; with no match nothing changes.
     * A group not yet known is created, announced with OBJECT_FOUND and stored.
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
                    // Object names are split on backslashes and the second token is used when
                    // there is one: "\Grp1" gives "Grp1", "folder\Grp1" gives "Grp1", and "a\b\c"
                    // gives "b".
                    StringTokenizer st = new StringTokenizer(dgBorgName, "\\");
                    if (st.hasMoreTokens()) {
                        dgName = st.nextToken();
                        if (st.hasMoreTokens())
                            dgName = st.nextToken();
                    }
                    if (dgName.equalsIgnoreCase(drGrName))
                    {
                        String hsvId = BorgMessages.getFirstElementValue(objInfo, "objectid");
                        if (transaction.execRefreshTransaction(BorgMessages.getDrmGroupPropertiesRequest(storageSystem, hsvId)))
                        {
                            // Time taken after the property read, so an undeletion below only
                            // happens when this read is later than the deletion.
                            rTime = System.currentTimeMillis();
                            objInfo = BorgMessages.getFirstElementValue(transaction, "object");

                            //Possible addition of a replicated drgroup
                            StorageObjectId soid = new StorageObjectId(
                                        hsvId, dgName,
                                        storageSystem.getStorageSystemId(),
                                        StorageObjectType.STORAGE_CONSISTENCY_SET);

                            BorgDrmGroup bdrg = null;

                            bdrg = storageSystem.getBorgDrmGroup(soid);

                            if(bdrg == null)
                            {
                                // A new object is parsed once before it is stored and again below,
                                // so it is registered with its properties and members already
                                // filled in.
                                bdrg = new BorgDrmGroup(soid, storageSystem);
                                bdrg.refresh(objInfo, rTime);
                                sl.eventable(soid, SalEventableEnum.OBJECT_FOUND, null);
                                storageSystem.putBorgDrmGroup(soid, bdrg);
                            }
                            if(bdrg != null)
                            {
                                // A group marked deleted locally but still returned by the array
                                // after its deletion time is brought back, and the failed deletion
                                // is logged.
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
                                    // The member list is copied under its lock so that each
                                    // volume's refreshFromArray, which talks to the array, runs
                                    // without holding the lock.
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
    public void refreshFromArray() throws SalServerException {
        refreshFromArray(true);
    }
    /**
     * Opens a VIEW_ONLY connection for this one refresh and closes it in finally, even when the
     * refresh throws.
     */
    private void refreshFromArray(boolean memberStateCheck) throws SalServerException {
        BorgConnection connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
        try {
            refreshFromArray(connection, memberStateCheck);
        } finally {
            connection.disconnect();
        }
    }

    void refreshFromArray(BorgConnection connection) throws SalServerException {
        refreshFromArray(connection, true);
    }

    /**
     * Blocks until the member-change delay has passed, then reads and parses the group's
     * properties. With memberStateCheck each non-deleted member is refreshed too. Codes 600018 and
     * 600016 end quietly, 600054 marks the system unmanaged, and -1 or a broken connection throws
     * the connection error. Any other code, or text without an object, throws a
     * SalServerException.
     */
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
                        // Each member is refreshed on the same connection.
                        if(!bsv.isDeleted()){
                            bsv.refreshFromArray(connection);
                        }
                        // Checked again after the refresh, so a volume found deleted by that
                        // refresh is dealt with in the same pass. updateMembers re-runs once for
                        // each such volume with the member list just read.
                        if (bsv.isDeleted()) {
                            updateMembers(BorgMessages.getFirstElementValue(objPropInfo, "membervirtualdisks"));
                        }
                    }
                }
                // Records the refresh time so this group counts as current for the next pruning
                // step.
                setUpdated(System.currentTimeMillis());
            } else {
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
            error = "low level refresh failed for " + getName() + CvInstance.ourExtApiName + " returned no data";
        }
        // Only the unexpected-code and missing-data paths reach here. Connection failures have
        // already thrown, and the quiet codes leave error null.
        if(error != null) {
            myLogger.log1(error);
            throw new SalServerException(error, 3463285705633955860L);
        }
        myLogger.log4("Refreshing ConsistencySet "+getName()+" from array - finished");
    }

    /**
     * Refreshes this DR group from the given property text.
     * Returns false if there is no data or a required element is missing.
     */
    public boolean refresh(String objPropInfo, long rTime)
    {
        synchronized (myStorageSystem.ssCacheSync)
        {
            SalLoggerI sl = myStorageSystem.getRefreshLogger();
            // Null text means the property read produced nothing; no field is touched and myRTime
            // stays old.
            if (objPropInfo == null)
            {
                sl.log1("DrmGroup.refresh() failure, no dr group data for EVA: " + myStorageSystem.getCvInstance().getName() + ":"+getName());
                return false; // we didn't update
            }
            try
            {
                // Read first, so even a skip entry refreshes the hex uid used as the key for fast
                // property lookups.
                myHexUid = BorgMessages.getFirstElementValue(objPropInfo,  "objecthexuid", true);
                String skip = BorgMessages.getFirstElementValue(objPropInfo, "skip",true);
                
                if (skip.equals("true"))
                {
                    sl.log4("skipping update of DRGroup " + this.getName() + " (same timestamp)");
                    // myRTime only moves forward here, so an older skip entry cannot make the
                    // group look less recent.
                    if (rTime > myRTime) { myRTime = rTime; }
                    return true;
                }
                
                String gatherTimeStr = BorgMessages.getFirstElementValue(objPropInfo, "gatherTime",true);
                // A length above 1 rules out an empty element. A present gatherTime replaces the
                // caller's rTime: a pass started at 1000 with this group read at 1350 records
                // 1350.
                if (gatherTimeStr.length() > 1)
                {
                    try {
                        long gTime = Long.parseLong(gatherTimeStr);
                        rTime = gTime;
                    } catch (Exception ex) { 
                        sl.logIgnoredException(ex);
                    }
                }

                // Arrays without the getProperties method still count as refreshed, because
                // setUpdated keeps the group from being pruned.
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
                    try                 {
                    // Elements fetched without the trailing true argument can throw
                    // BorgNoSuchElementException. That ends the parse at the outer catch, which
                    // returns false.
                    String modify_ts   = BorgMessages.getFirstElementValue(objPropInfo,  "timestampmodify", true);
                    
                    myDrmodeStr        = BorgMessages.getFirstElementValue(objPropInfo,  "drmmode");
                    
                    myFullcopystateStr = BorgMessages.getFirstElementValue(objPropInfo,  "fullcopystate", true);
                    myTotaltransmitStr = BorgMessages.getFirstElementValue(objPropInfo,  "totaltransmit", true);
                    myAI_percenttransmit = BorgMessages.getFirstElementValue(objPropInfo,  "percenttransmit", true);
                    myAI_lefttransmit = BorgMessages.getFirstElementValue(objPropInfo,  "lefttransmit", true);
                    myDrmgrouponlinenscStr = BorgMessages.getFirstElementValue(objPropInfo,  "drmgrouponlinensc", true);
                    
                    // The map is cleared and rebuilt each time, so no tag keeps a value from an
                    // earlier refresh.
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
                    if (modify_ts.length() > 0)
                    {
                        try { // ignore exceptions.
                            modifyTime = Long.parseLong(modify_ts);
                        } catch(Exception ignore) { ignore.printStackTrace(); }
                    }
                    // Compared by the next gather pass to decide whether this group's full
                    // properties must be read again.
                    myBorgModifyTime = modifyTime;
                    
                    String drGroupName = BorgMessages.getFirstElementValue(objPropInfo,"drmgroupname", true);
                    myRemInvariantId = BorgMessages.getFirstElementValue(objPropInfo, "drmgroupinternaluid");
                    String comments  = BorgMessages.getFirstElementValue(objPropInfo, "drcomments", true);
                    String opStateStr  = BorgMessages.getFirstElementValue(objPropInfo, "operationalstate", false);
                    myPMask    = BorgMessages.getFirstElementValue(objPropInfo,  "grouphostaccess", true);
                    
                    // The operational state depends on both operationalstate and the host access
                    // mask, so a change in either one shifts getState.
                    myOperationalState = BorgMessages.calcDrState(opStateStr, myPMask);
                    
                    String metadata    = BorgMessages.getFirstElementValue(objPropInfo,  "metadata", true);
                    
                    String prefPort    = BorgMessages.getFirstElementValue(objPropInfo,  "preferredport", true);
                    PreferredPortEnum prefPortEnum = PreferredPortEnum.PREFPORT_NONE;
                    if (prefPort.equals("hosport1"))  {  prefPortEnum = PreferredPortEnum.PREFPORT_1;      }
                    else if (prefPort.equals("hosport2"))  {  prefPortEnum = PreferredPortEnum.PREFPORT_2; }
                    else if (prefPort.equals("hosport3"))  {  prefPortEnum = PreferredPortEnum.PREFPORT_3; }
                    else if (prefPort.equals("hosport4"))  {  prefPortEnum = PreferredPortEnum.PREFPORT_4; }

                    // Only a change is stored and logged.
                    if (!myPrefPort.equals(prefPortEnum) )
                    {
                        myPrefPort = prefPortEnum;
                        myLogger.log3("New preferred port for " + getName() + " = " + myPrefPort.toString());
                    }

                    String logdiskusedstoragespace = BorgMessages.getFirstElementValue(objPropInfo, "logdiskusedstoragespace", true);
                    
                    if (logdiskusedstoragespace != null && logdiskusedstoragespace.length()>0)
                    {
                        try {
                            myLastlogdiskusedstoragespace = myAI_logdiskusedstoragespace; // this helps drainrate estimations
                            // Sizes arrive in 512-byte blocks and are divided by 2048 to get MB:
                            // 4194304 blocks become 2048 MB. Every size below uses the same
                            // conversion.
                            myAI_logdiskusedstoragespace = Long.parseLong(logdiskusedstoragespace)/2048;
                            
                            long timeNow = System.currentTimeMillis();
                            if (mylastEADrainRateSampleTime > 0)
                            {
                                // Example: 3000 MB used at the last refresh and 2800 MB now, 20 s
                                // apart, gives (3000 - 2800) / 20 = 10 MB/s. A growing log gives a
                                // negative rate, and a gap of 1 s or less keeps the previous rate.
                                float interval_s = (timeNow - mylastEADrainRateSampleTime) / 1000.0f;
                                float usedNegDataDelta_mb = myLastlogdiskusedstoragespace - myAI_logdiskusedstoragespace;
                                if (interval_s > 1)
                                {
                                    myEADrainRate_mbs = usedNegDataDelta_mb/interval_s;                   
                                }
                            }
                            else
                            {
                                // The first sample after a reset has no baseline, so the rate
                                // starts at 0.
                                myEADrainRate_mbs = 0;
                            }
                            mylastEADrainRateSampleTime = timeNow;
                        }
                        catch (Exception ex) { ex.printStackTrace(); }
                    }
                    else
                    {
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
                            // Example: 1024 MB reserved and a maxcmdlogsize of 204800 blocks (100
                            // MB) leave 1024 - 100 = 924 MB for user data. This uses the reserved
                            // capacity parsed just above.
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
                        // Without drmlogsize the maximum is used plus reserved space: 200 MB +
                        // 1024 MB gives 1224 MB.
                        myAI_drmMaxLogSize = myAI_logdiskusedstoragespace + myAI_logdiskreservedcapacity;
                    }

                    myAI_logdiskdiskgroupname = BorgMessages.getFirstElementValue(objPropInfo, "logdiskdiskgroupname", true);
                    
                    myAI_lefttransmit = BorgMessages.getFirstElementValue(objPropInfo, "lefttransmit", true);
                    myAI_percenttransmit = BorgMessages.getFirstElementValue(objPropInfo, "percenttransmit", true);
                    
                    // Comments are replaced only when they changed; no event is raised for them.
                    if (!comments.equals(myComments))
                    {
                        myComments = comments;
                    }
                    
                    // The first full refresh always stores the decoded bytes. After that, only a
                    // change in the two home bits replaces them, so a change confined to the other
                    // bytes is not taken over.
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

                    if (!(getName().compareTo(drGroupName) == 0))
                    {
                        // A rename on the array updates the shared StorageObjectId in place and
                        // the base class name, then raises a property-changed event.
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
                    // Events fire only for a change away from a non-empty value, so the first
                    // refresh fills the value silently. Autosuspend, access mode, failsafe lock
                    // and link state below follow the same pattern.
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
                    // Unlike the other settings, an empty autosuspend element leaves the previous
                    // value untouched.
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
                    // Access mode drives listDestinationModes: "readonly", "presentonly" or
                    // anything else.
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
                    // Same element as before, parsed again with the same result; the user-data
                    // portion above used the first parse.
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
                    // The number is mapped with AsyncLogLimitEnum.enumOf. A non-numeric value, or
                    // any exception from the mapping, gives UNKNOWN.
                    if (eaLogLimitParameter != null && eaLogLimitParameter.length() > 0)
                    {
                        try {  
                            int val = Integer.parseInt(eaLogLimitParameter);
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
                    // Percent full is kept as given by the array; an empty or non-numeric value
                    // gives 0.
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
                    // Parsed from the lefttransmit text re-read just above; a non-numeric value
                    // counts as 0.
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
                    // Any value except "no" (case-insensitive) turns rundown on.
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
                    if (membersCopying != null && membersCopying.length() > 0)
                    {
                        // "n/a" means 0. An unparsable count is only logged and keeps the previous
                        // value.
                        if (membersCopying.equals("n/a")) { myMembersCopying = 0; }
                        else
                        {
                            try {  myMembersCopying = Integer.parseInt(membersCopying); }
                            catch (Exception e) { sl.logIgnoredException(e); }
                        }
                    }
                    
                    // Members are reconciled before the partner link is updated, and both run
                    // while the cache lock is still held. A missing membervirtualdisks or
                    // linkscells element ends the parse with false.
                    updateMembers(BorgMessages.getFirstElementValue(objPropInfo, "membervirtualdisks"));
                    updateStorageSynchronized(BorgMessages.getFirstElementValue(objPropInfo, "linkscells"));

                    setUpdated(rTime);

                    } finally {
                        // Cleared even when parsing fails, so one request forces at most one
                        // full-read attempt.
                        myUpdateRequested = false;
                    }
                }
                
            }
            catch (BorgNoSuchElementException bnse) {
                sl.logException("DrmGroup.refresh()", bnse);
                return false;
            }
            // Reached by the n/a path and the full path; a skip entry has already returned.
            this.setUpdated(rTime);
            return true; // fully updated
        }    
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /* static methods for populating objects and handling refresh actions.
     */
    static public boolean refreshAllDrmGroups(BorgStorageSystem storageSystem) {
        SalLoggerI sl = storageSystem.getRefreshLogger();

        // Get DRM info from refresh info
        String drInfo = storageSystem.getRefreshInfo("drInfo");
        long drgTime = System.currentTimeMillis();

        // get DRG info
        if ((drInfo != null) && (drInfo.length() > 0)) {
            if (drInfo != null) {
                try {
                    // The gather start time appended by gatherRefreshDrGroupInfo becomes the
                    // pruning cutoff. If it cannot be read, the cutoff stays at the current time.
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
                        // The source log disk group id is recorded only when the object is first
                        // created.
                        bdrg.mySrcLogDiskId = logDiskGroupId;
                        sl.eventable(soid, SalEventableEnum.OBJECT_FOUND, null);
                        storageSystem.putBorgDrmGroup(soid, bdrg);
                    }

                    if (bdrg != null) {
                        // The parent folder id is refreshed for every listed group, new or
                        // existing.
                        bdrg.myParentId = parentId;

                        // setDeleted sets myRTime to the deletion time. A listing gathered after
                        // that time therefore undoes the local deletion, because the array still
                        // has the group.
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
            // Groups neither listed in this pass nor touched by a skip entry keep an older myRTime
            // and are removed. Example: with cutoff 5000, a group last refreshed at 4200 is
            // removed and one refreshed at 5100 stays.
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
                    // Members are collected first and cleared outside the lock, so
                    // removeRemoteInfo never runs while holding it.
                    bsv.removeRemoteInfo();
                }
                storageSystem.deleteBorgDrmGroup(removalCandidateId);

                sl.eventable(removalCandidateId, SalEventableEnum.OBJECT_WENT_AWAY, null);
                // The link id is looked up under the group's own StorageObjectId.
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

    /**
     * Refines the operational state in this order: the link reading "failed" gives DEGRADED, any
     * member in full copy gives COPYING, and the failsafe lock reading "yes" gives DEGRADED. A
     * non-operational state is returned unchanged.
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
        // On any destination the log state is reported as LOG_NOT_IN_USE, whatever its text.
        boolean amSrc = getLatestIAmSource();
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

        if (linkStateStr != null && !linkStateStr.equalsIgnoreCase("good")) {
            arr.add(ConsistencySetOperationalState.LINK_FAILED);
        }
        return arr;
    }

    /**
     * Sums every entry in the member list, including ones marked deleted, which listMembers leaves
     * out.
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
                // Deleted members stay in the list until the next reconciliation but are not
                // reported.
                if (bsv.isDeleted() == false) {
                    list.add(bsv.getStorageVolumeId());
                }
            }
        }
        return list;
    }

    /**
     * Returns nothing while getMaxAdditionalMembers is 0 or less, which includes every destination
     * group. A candidate must be an ORIGINAL volume whose object type matches this group's on
     * hasProperty(1), in NORMAL state, in no group, and either presented or on an array that
     * allows replicating unpresented volumes.
     */
    public List listPotentialAdditionalMembers() {
        checkStorageSynchronized();
        List potential = new ArrayList();

        if (getMaxAdditionalMembers() > 0) {
            List svids;
            boolean meTub = getStorageObjectId().getStorageObjectType().hasProperty(1);
            // The key set is copied so the cache can change while candidates are checked; each
            // volume is looked up again and may be gone.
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
                    // Each entry is the id of the member's replica on the other array.
                    list.add(bsv.getRemoteVdSvid());
                }
            }
        }
        return list;
    }

    /**
     * True only when there is at least one member and every member knows its remote volume's
     * object id.
     */
    boolean drRemoteInfoIsComplete() {
        synchronized (myStorageVolumes) {
            Iterator svIt = myStorageVolumes.iterator();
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

    public void setUpdated(long rTime) {
        myRTime = rTime;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    /* ConsistencySet methods that operate on members.
     */
    public void addMember(StorageVolumeId svid) throws SalServerException {
        checkStorageSynchronized();
        addMember(svid, null, null);
    }

    public void addMember(StorageVolumeId svid, RaidLevel raidlevel) throws SalServerException {
        checkStorageSynchronized();
        addMember(svid, null, null, raidlevel);
    }

    /**
     * Without a target volume name the source volume's name is reused; the RAID level defaults to
     * SAME.
     */
    public void addMember(StorageVolumeId svid, StoragePoolId targetSpid, String targetVolName)
        throws SalServerException {
            addMember(svid, targetSpid, targetVolName, RaidLevel.SAME);
        }    
    
    /**
     * Adds a source volume here and its replica to the partner group. It first checks that a
     * target group is known, the volume exists and is in no live group, and its name is free on
     * the target system. It then sends the add request and refreshes the volume to learn its
     * replica. Finally it adds the replica to the remote group and the volume to this one.
     */
    public void addMember(StorageVolumeId svid, StoragePoolId targetSpid, String targetVolName, RaidLevel raidlevel)
        throws SalServerException {
        checkStorageSynchronized();

        if (myBstsy == null || myBstsy.getTargetBorgDrmGroup() == null) {
            SalServerException e = new SalServerException("DR replication failed for: " + getName() + " - Unable to locate target StorageSystem in SAL", 2310364201027109409L);
            throw e;
        }

        String tVolName = svid.getName();
        if (targetVolName != null && targetVolName.length() > 0) {
            // The object name is reduced to its leaf name by
            // BorgStorageVolume.getNameFromObjectName.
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
        // Membership in a deleted group does not count, so volumes left from a removed group can
        // be added again.
        if (bdrg != null && !bdrg.isDeleted()) {
            throw new SalServerException("StorageVolume is already a member of " + bdrg.getName() + ", the EVA only allows a volume to be a member of one DR Group", 2310399385399197701L);
        }

        // get a pool if the caller did not suggest one
        if (targetSpid == null && myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null) {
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

        // Uniqueness is checked against the target system's cached volumes, not by asking the
        // array.
        if (!myStorageSystem.isVdNameUnique(tVolName, tBss.myStorageVolumesCache, true)) {
            SalServerException e = new SalServerException(
                "DR replication failed for: " + getName()
                + "VD name '" + tVolName + "' - VD name not unique on target system", 2310364201027108886L);
            myLogger.logException("createReplica failed", e);
            throw e;
        }

        // Builds the remote object name from folder path and leaf name. Path "\" with name "vol1"
        // gives "\Virtual Disks\vol1\ACTIVE"; path "data" with name "vol1" gives "\Virtual
        // Disks\data\vol1\ACTIVE". An empty name leaves the remote name empty.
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
            // Stamping the change time before the wait makes this call wait one full delay before
            // sending. The finally block stamps it again, so the next change waits a full delay
            // after this one ends.
            myLastMemberChangeTime = System.currentTimeMillis();
            // MANAGE role, because this changes the array. The connection is closed in finally on
            // every path.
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
                // The storage system is marked unmanaged on code 600054, and the failure is still
                // thrown.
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

            // A successful add brings back a group that had been marked deleted after losing its
            // last member.
            setUnDeleted();

            // populate the bsv ... this enables discovery of the resultant remote volume
            bsv.refreshFromArray(connection);

            // add the remote volume to the remote drm group as required
            String remHsvId = bsv.getRemoteVdHsvId();
            // Without a known link or remote volume id, the replica is not registered on the other
            // side, and only a log line records it.
            if (myBstsy != null && remHsvId.length() > 0) {
                BorgDrmGroup remDrg = myBstsy.getTargetBorgDrmGroup();
                if (remDrg != null) {
                    remDrg.addMemberIfNotAlreadyPresent(connection, remHsvId, tVolName, tVolPath, bsv.getWwn(), targetSpid, raidlevel);

                    try {
                        // The remote group is re-read without member checks. Failures there are
                        // only logged, so the local add still completes.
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
                // The volume joins this group only after the array accepted it. contains() keeps
                // out a duplicate if a concurrent refresh already added it.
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
            myLastMemberChangeTime = System.currentTimeMillis();
        }
    }

    public void removeMember(StorageVolumeId svid)
        throws SalServerException {
            removeVd(svid, false);
        }

    public boolean canRemoveMemberDeleteReplica() {
        return true;
    }

    public void removeMemberDeleteReplica(StorageVolumeId svid) throws SalServerException {
        removeVd(svid, true);
    }

	/**
	 * Builds the XML block under the cache lock, so a concurrent refresh cannot change values
	 * halfway through. The block holds suspendstate twice: first from the chosen group, then from
	 * this group itself.
	 */
	public String getAdditionalInfo() {

		checkStorageSynchronized() ;
		// normally the suspendstate requested here is  mirrored from the source 
		// group assigned to the target group
		BorgDrmGroup preferedSuspendInfoSource = this ;
		// if there is no source group, log the groups of the target system whose
		// invariant IDs did not match and use my own suspendstate
		if (myBstsy!=null) {
			// A linked source group replaces this group as the source of the first suspendstate.
			BorgDrmGroup src = myBstsy.getSourceBorgDrmGroup() ;
			if (src!=null) {
				preferedSuspendInfoSource = src ;
			} else {
				// get the target system
				BorgStorageSystem tBss = myStorageSystem.myCvInstance.getBorgStorageSystemByHsvId(myTargCellHsvId) ;
				if (tBss != null) {
					List tBdrgIds = tBss.listBorgDrmGroupIds() ;
					Iterator tBdgrIdIt = tBdrgIds.iterator() ;
					if (tBdgrIdIt.hasNext()) {
						myLogger.log3("Target cell was identified but invariant ID's not matching:") ;
						myLogger.log3("source DRG["+myStorageSystem.getName()+"."+getName()+"] invariantid ="+myRemInvariantId) ;
						while (tBdgrIdIt.hasNext()) {
							BorgDrmGroup candidateBdrg = tBss.getBorgDrmGroup((StorageObjectId)tBdgrIdIt.next() ) ;
							myLogger.log3("target DRG["+candidateBdrg.myStorageSystem.getName()+"."+candidateBdrg.getName()+"] invariantid ="+candidateBdrg.myRemInvariantId) ;
						}
					}
				}
			}
		}

		StringBuffer info = new StringBuffer("<AdditionalInfo>\n") ;
		// prevent the cache from being refreshed while filling the buffer
		synchronized (myStorageSystem.ssCacheSync) {

			info.append("  <drcomments>" +myComments +"</drcomments>\n") ;
			info.append("  <objecthexuid>" +myHexUid +"</objecthexuid>\n") ;

			// These getLatest values may come from the fast property cache rather than from the
			// last parse, depending on the protocol value.
			info.append("  <drmmode>" +getLatestDrmodeStr() +"</drmmode>\n") ;
			info.append("  <failsafe>" +getFailsafeString() +"</failsafe>\n") ;
			info.append("  <failsafelock>" +getFailsafeLockString() +"</failsafelock>\n") ;
			info.append("  <linkdownautosuspend>" +getLinkDownAutosuspendString() +"</linkdownautosuspend>\n") ;
			
			info.append("  <linkscells><link>\n") ;
			info.append("    <logstate>" +getLatestLogstateStr() +"</logstate>\n") ;
			info.append("    <linkstate>" +getLatestLinkstateStr() +"</linkstate>\n") ;
			info.append("  </link></linkscells>\n") ;

			info.append("  <logrequestedcapacity_mb>" +myAI_RequestedLogSize_MB +"</logrequestedcapacity_mb>\n") ;
			info.append("  <logdiskusedstoragespace_mb>" +Long.toString(myAI_logdiskusedstoragespace) +"</logdiskusedstoragespace_mb>\n") ;
			info.append("  <logdiskreservedcapacity_mb>" +Long.toString(myAI_logdiskreservedcapacity) +"</logdiskreservedcapacity_mb>\n") ;
			info.append("  <maxlogsize_mb>" +Long.toString(myAI_drmMaxLogSize) +"</maxlogsize_mb>\n") ;
			info.append("  <minlogsizelimit_mb>" +Long.toString(myAI_drmMinLogSizeLimit) +"</minlogsizelimit_mb>\n") ;
			info.append("  <maxlogsizelimit_mb>" +Long.toString(myAI_drmMaxLogSizeLimit) +"</maxlogsizelimit_mb>\n") ;
			info.append("  <logdiskdiskgroupname>" +myAI_logdiskdiskgroupname +"</logdiskdiskgroupname>\n") ;
			
			info.append("  <requestedwritemode>" +getLatestWritemoderequestedStr() +"</requestedwritemode>\n") ;
			info.append("  <writemode>" +getLatestWritemodeStr() +"</writemode>\n") ;
			info.append("  <logstate>" +getLatestLogstateStr() +"</logstate>\n") ;
			// mirror the suspendstate of the source group if there is one, otherwise use my own
			info.append("  <suspendstate>" +preferedSuspendInfoSource.getLatestSuspendstateStr() +"</suspendstate>\n") ;
			info.append("  <lefttransmit>" +getLatestLefttransmitStr() +"</lefttransmit>\n") ;
			info.append("  <percenttransmit>" +getLatestPercenttransmitStr() +"</percenttransmit>\n") ;
			info.append("  <fullcopystate>" +getLatestFullcopystateStr() +"</fullcopystate>\n") ;
			info.append("  <totaltransmit>" +getLatestTotaltransmitStr() +"</totaltransmit>\n") ;

			info.append("  <suspendstate>" +getLatestSuspendstateStr() +"</suspendstate>\n") ;
			info.append("  <drmgrouponlinensc>" +getLatestDrmgrouponlinenscStr() +"</drmgrouponlinensc>\n") ;
			
			// additional group info
			info.append("  <accessmode>" +myAccessMode +"</accessmode>\n") ;
			
			info.append("  <drmgroupmemberscopying>" +myMembersCopying +"</drmgroupmemberscopying>\n") ;
			info.append("  <latestFullcopystate>" +getLatestFullcopystateStr() +"</latestFullcopystate>\n") ;
			
			// Tags are written in HashMap iteration order, not in the order of myPassthroughTags.
			synchronized (myPassthroughData) {
				Iterator ptIt = myPassthroughData.keySet().iterator() ;
				while (ptIt.hasNext()) {
					String tag = (String)ptIt.next() ;
					info.append("  <"+tag+">" +(String)myPassthroughData.get(tag) +"</"+tag+">\n") ;
				}
			}
			// EnhancedAsync specific object field
			info.append("  <enhancedasync>" +myModeIsEA +"</enhancedasync>\n") ;
			info.append("  <ealoglimitparameter>" +myEALogLimitParameter +"</ealoglimitparameter>\n") ;
			info.append("  <ealoguserdataportion_mb>" +myEALogUserDataPortion_MB +"</ealoguserdataportion_mb>\n") ;
			info.append("  <ealogpercentfull>" +myEALogPercentFull +"</ealogpercentfull>\n") ;
			info.append("  <ealogtransactionsinlog>" +myEALogTransactionsInLog +"</ealogtransactionsinlog>\n") ;
			info.append("  <eadrainrate_mbs>" +myEADrainRate_mbs +"</eadrainrate_mbs>\n") ;
			info.append("  <eaasyncrundown>" +myEAAsyncRundown +"</eaasyncrundown>\n") ;

			// suggested log sizes
			info.append("  <suggestedsynclogsize>" +mySuggestedSynchLogSize +"</suggestedsynclogsize>\n") ;
			info.append("  <suggestedasynclogsize>" +mySuggestedAsynchLogSize +"</suggestedasynclogsize>\n") ;

			info.append("</AdditionalInfo>") ;
			
		}
		
		return info.toString() ;
	}

	/**
	 * Lists fifteen actions whatever the array. Array features add up to six more; the
	 * forced-suspend feature alone adds two, failover-and-suspend and its setting.
	 * actionsAvailable starts from this list and then marks entries unavailable.
	 */
	public List relevantActions() {
		ArrayList actions = new ArrayList();
		
		actions.add(StorageObjectActionEnum.SET_NAME);
		actions.add(StorageObjectActionEnum.SET_COMMENTS);
		actions.add(StorageObjectActionEnum.LOW_LEVEL_REFRESH); 
		actions.add(StorageObjectActionEnum.SET_REPLICATION_HOME_FLAG); 
		actions.add(StorageObjectActionEnum.ENABLE_REPLICATION_FAILSAFE_MODE); 
		actions.add(StorageObjectActionEnum.DISABLE_REPLICATION_FAILSAFE_MODE); 
		actions.add(StorageObjectActionEnum.REPLICATION_FAILOVER); 
		
		
		actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_ADD_MEMBER);
		actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_REMOVE_MEMBER);

		actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_SUSPEND);
		actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_RESUME);
		actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_ASYNC_MODE);
		actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_SYNC_MODE);
		actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_DEST_READ_ONLY_MODE);
		actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_DEST_NO_MODE);
		
	
		if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER)) {
			actions.add(StorageObjectActionEnum.REPLICATION_FAILOVER_AND_SUSPEND) ;
		}

		if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FULL_COPY_CONTROL)) {
			actions.add(StorageObjectActionEnum.SET_REPLICATION_FULL_COPY_MODE);
		}
		
		if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_DYNAMIC_LOG_CONTROL)) {
			actions.add(StorageObjectActionEnum.SET_REPLICATION_MAX_LOG_SIZE);
		}
			
		if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_LINK_RECOVERY_RESYNC_POLICY)) {
			actions.add(StorageObjectActionEnum.SET_REMOTE_REPLICATION_LINK_RECOVERY_RESYNC_POLICY) ;
		}
	
		if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE)) {
			actions.add(StorageObjectActionEnum.SET_REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE) ;
		}
		
		if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER)) {
			actions.add(StorageObjectActionEnum.SET_REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER) ;
		}
		
		return actions;
	}

    /**
     * Starts with every relevant action marked available, then records a reason for each action
     * whose check fails. Most checks depend on the role from the latest drmode, the write modes,
     * the suspend state, and whether the partner group and its array are known.
     */
    public List actionsAvailable()
    {
        
        ArrayList l  = new ArrayList();
        addAllActionsAsAvailable(l, relevantActions());

        // enhanced async: not in synchronous write mode on an array supporting advanced async replication
        boolean inEnhAsync = !getLatestWritemodeStr().equalsIgnoreCase("synchronous") && myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION);
        

        ///////////////////////////////////////////////////////////////////////////////
        // SET_REPLICATION_HOME_FLAG
        ///////////////////////////////////////////////////////////////////////////////
        if( ! getState().isStateOperational() )
        {
            setNonAvailabilityReason(l,SET_REPLICATION_HOME_FLAG_NOT_AVAILABLE);
        }

        
        /////////////////////////////////////////////////////////////////////////////////////
        // SET FAILSAFE MODE
        /////////////////////////////////////////////////////////////////////////////////////
        // ENABLE / DISABLE FAILSAFE MODE   
        /////////////////////////////////////////////////////////////////////////////////////

        if(isSource()) {
          // Enabling failsafe on the source needs it to be off now, not suspended, and
          // synchronous. A suspension is reported in preference to async mode.
          if(!failsafeModeEnabled()) {
            if(getLatestSuspendstateStr().equalsIgnoreCase("suspend"))
            { 
              setNonAvailabilityReason(l, CANNOT_SET_FAILSAFE_WHILE_SUSPENDED);
            }
            else if(!getLatestWritemodeStr().equalsIgnoreCase("synchronous"))
            { 
              setNonAvailabilityReason(l, CANNOT_SET_FAILSAFE_IN_ASYNC);
            }
          }
          else {
            setNonAvailabilityReason(l, ENABLE_REPLICATION_FAILSAFE_MODE_NOT_AVAILABLE);
          }
        }
        else {
                setNonAvailabilityReason(l, CANNOT_SET_FAILSAFE_AT_DESTINATION);
        }
        
        // Disabling failsafe is offered only on a source where it is currently enabled.
        if(isSource()) {
          if(!failsafeModeEnabled()) {
            setNonAvailabilityReason(l, DISABLE_REPLICATION_FAILSAFE_MODE_NOT_AVAILABLE);
          }
        }
        else {
              setNonAvailabilityReason(l, DISABLE_REPLICATION_FAILSAFE_MODE_NOT_AVAILABLE);        
        }

        /////////////////////////////////////////////////////////////////////////////////////
        // Failover
        ///////////////////////////////////////////////////////////////////////////////////// 

        boolean iamSrc = getLatestIAmSource();

        String myRequestedWriteMode = getLatestWritemoderequestedStr();
        String myWriteMode  = getLatestWritemodeStr();

        String mySuspendState = getLatestSuspendstateStr();

        // Failover is a destination action. A destination is blocked only while its source's array
        // is operational and the link is suspended; an unknown source does not block it.
        if(iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_FAILOVER_FROM_SOURCE);                
        }
        else if(myBstsy != null)
        {
            BorgDrmGroup srcCs = myBstsy.getSourceBorgDrmGroup();
            if(srcCs != null && srcCs.getStorageSystem().isOperational() )
            {
                if (myBstsy.isSuspended())
                {
                    setNonAvailabilityReason(l, CANNOT_FAILOVER_WHILE_SOURCE_IS_SUSPENDED);                    
                }
            }
        }
        
        // Normalizing members block failover on either side, independent of the role checks above.
        if(normalizing())
        {
            setNonAvailabilityReason(l, CANNOT_FAILOVER_WHILE_NORMALIZING);            
        }
        
        ///////////////////////////////////////////////////////////////////////////////
        // Failover & suspend

        if(iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_FAILOVER_AND_SUSPEND_FROM_SOURCE);
        }
        else if(myBstsy != null)
        {
            BorgDrmGroup srcCs = myBstsy.getSourceBorgDrmGroup();
            if(srcCs != null && srcCs.getStorageSystem().isOperational()  )
            {
                if(myBstsy.isSuspended())
                {
                    setNonAvailabilityReason(l, CANNOT_FAILOVER_AND_SUSPEND_WHILE_SOURCE_IS_SUSPENDED);
                }
            }
        }
        
        if(normalizing())
        {
            setNonAvailabilityReason(l, CANNOT_FAILOVER_AND_SUSPEND_WHILE_NORMALIZING);            
        }
        else if(failsafeModeEnabled())
        {
            setNonAvailabilityReason(l, CANNOT_FAILOVER_AND_SUSPEND_IN_FAILSAFE);            
        }
        ///////////////////////////////////////////////////////////////////////////////
        // Add Member
        ///////////////////////////////////////////////////////////////////////////////
    
            
        if (! iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_AT_DESTINATION);            
        }
        else 
        {
            if(inEnhAsync) {
                  setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_IN_ASYNC_MODE);            
            }   
            else {
                
                if(! myStorageSystem.caLicensed() )
                {
                    setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_NOT_LICENSED);
                }
                else 
                {               
                    // An unknown link or target group is reported as an unreachable destination.
                    if(myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null) {
                         if(getMaxAdditionalMembers() == 0)
                         {
                            setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_MAX_MEMBERS_REACHED);
                         }
                        else 
                        {
                            // during a write mode transition, can't add a member
                            if(myRequestedWriteMode.length() > 1 && !myRequestedWriteMode.equals(myWriteMode))
                            {
                                setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_DURING_WRITE_MODE_TRANSITION);                                
                            }                            
                        }    
                    }
                    else
                    {
                        // if the target cs is unknown then
                        // destination is not reachable
                        setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_DESTINATION_NOT_REACHABLE);
                    }
                }
            }
        }


        ///////////////////////////////////////////////////////////////////////////////
        // Remove Member
        ///////////////////////////////////////////////////////////////////////////////

        if (! iamSrc) 
           {
            setNonAvailabilityReason(l, CANNOT_REMOVE_MEMBER_AT_DESTINATION);            
           }
           else {
               
               // Removing a member needs neither a license check nor a known target here, only the
               // source role, no enhanced async and no pending write-mode change.
               if(inEnhAsync) {
                     setNonAvailabilityReason(l, CANNOT_REMOVE_MEMBER_IN_ASYNC_MODE);                                           
               }
               else {
            // during a write mode transition, can't remove a member
            if(myRequestedWriteMode.length() > 1 && !myRequestedWriteMode.equals(myWriteMode))
            {
                setNonAvailabilityReason(l, CANNOT_REMOVE_MEMBER_DURING_WRITE_MODE_TRANSITION);                                
            }
               }
           }



        ///////////////////////////////////////////////////////////////////////////////
        // Suspend
        ///////////////////////////////////////////////////////////////////////////////

        if(iamSrc) {
        	// Suspend is offered on a source that is neither suspended nor in failsafe mode.
        	if(mySuspendState.equalsIgnoreCase("suspend"))
            {
            	setNonAvailabilityReason(l, REMOTE_REPLICATION_SUSPEND_CURRENTLY_SUSPENDED);
            }
        	else if(failsafeModeEnabled()){
        		setNonAvailabilityReason(l, REMOTE_REPLICATION_SUSPEND_NOT_AVAILABLE_IN_FAILSAFE_MODE);

        	}
        }
        else {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_SUSPEND_NOT_AVAILABLE_AT_DESTINATION);            
        }

        ///////////////////////////////////////////////////////////////////////////////
        // Resume
        ///////////////////////////////////////////////////////////////////////////////

        if (iamSrc) {
        	// Resume is offered on a source only while the suspend state reads "suspend".
        	if(!mySuspendState.equalsIgnoreCase("suspend"))
        	{
        		setNonAvailabilityReason(l, REMOTE_REPLICATION_RESUME_CURRENTLY_RESUMED);
        	}
        }
        else {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_RESUME_NOT_AVAILABLE_AT_DESTINATION);            
        }


        ///////////////////////////////////////////////////////////////////////////////
        // Switch to async
        ///////////////////////////////////////////////////////////////////////////////

        if(iamSrc) {
        	// Exactly one of async and sync is offered on a source, depending on whether the
        	// current write mode is "synchronous".
        	if(!myWriteMode.equalsIgnoreCase("synchronous"))
        	{
        		setNonAvailabilityReason(l, REMOTE_REPLICATION_ASYNC_MODE_CURRENTLY_ASYNC);
        	}
        }
        else {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_ASYNC_MODE_NOT_AVAILABLE_AT_DESTINATION);           
        }

        ///////////////////////////////////////////////////////////////////////////////
        // Switch to sync
        ///////////////////////////////////////////////////////////////////////////////

        if(iamSrc) {
        	if(myWriteMode.equalsIgnoreCase("synchronous"))
        	{
        		setNonAvailabilityReason(l, REMOTE_REPLICATION_SYNC_MODE_CURRENTLY_SYNC);
        	}
        }
        else {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_SYNC_MODE_NOT_AVAILABLE_AT_DESTINATION);            
        }

        //////////////////////////////////////////////////////////////////////////////
        // Change destination mode to read only
        //////////////////////////////////////////////////////////////////////////////
        if (this.listDestinationModes().contains(ConsistencySetDestinationMode.DESTINATION_READ_ONLY)) {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_DEST_READ_ONLY_MODE_CURRENTLY_READONLY);
        }

        //////////////////////////////////////////////////////////////////////////////
        // Change destination mode to no mode
        //////////////////////////////////////////////////////////////////////////////
        if (this.listDestinationModes().contains(ConsistencySetDestinationMode.DESTINATION_NO_MODE)) {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_DEST_NO_MODE_CURRENTLY_NO_MODE);
        }

        ///////////////////////////////////////////////////////////////////////////////
        // Set Full Copy Mode
        ///////////////////////////////////////////////////////////////////////////////
        
        if(! iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_SET_FULL_COPY_AT_DESTINATION);            
        }
        else {
            if(! myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FULL_COPY_CONTROL))
            {
                setNonAvailabilityReason(l, SET_REPLICATION_FULL_COPY_MODE_NOT_AVAILABLE);
            }
        }


        ///////////////////////////////////////////////////////////////////////////////
        // Set Max Log Size
        ///////////////////////////////////////////////////////////////////////////////
  
        BorgStorageSystem thisSs = myStorageSystem;
        // otherSs is the target's array when this is the source and the source's array otherwise;
        // either can be unknown.
        BorgStorageSystem otherSs=null;
        if(iamSrc && myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null) {
              otherSs = myBstsy.getTargetBorgDrmGroup().getStorageSystem();                
        }
        else if(myBstsy != null && myBstsy.getSourceBorgDrmGroup() != null)
        {
               otherSs = myBstsy.getSourceBorgDrmGroup().getStorageSystem();                
        }
        
        // Max log size needs the feature on this array, no enhanced async, and the feature on the
        // partner array. Unlike most actions, it has no role check.
        if(! thisSs.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_DYNAMIC_LOG_CONTROL))
        {
            setNonAvailabilityReason(l, SET_REPLICATION_MAX_LOG_SIZE_NOT_AVAILABLE);
        }
        else {
            if(inEnhAsync) {
                setNonAvailabilityReason(l, CANNOT_SET_LOG_SIZE_IN_ASYNC_MODE);
            }
            else if (otherSs == null)
            {
                setNonAvailabilityReason(l, CANNOT_SET_LOG_SIZE_PARTNER_NOT_REACHABLE);
            }
            else if(! otherSs.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_DYNAMIC_LOG_CONTROL))
            {                
               setNonAvailabilityReason(l, CANNOT_SET_LOG_SIZE_PARTNER_VERSION_INCOMPATIBLE);                                    
            }
        }

        ///////////////////////////////////////////////////////////////////////////////
        // Set Link Recovery Resync Policy
        ///////////////////////////////////////////////////////////////////////////////
        BorgStorageSystem source = myStorageSystem;
        // The target is looked up whatever the role; on a destination the role check below is made
        // first.
        BorgStorageSystem target=null;
        if(myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null) {
            target = myBstsy.getTargetBorgDrmGroup().getStorageSystem();                
        }
  
        if(! iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_SET_LINK_RECOVERY_RESYNC_POLICY_AT_DESTINATION);
        }
        else if(! source.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_LINK_RECOVERY_RESYNC_POLICY))
        {            
            setNonAvailabilityReason(l, SET_REMOTE_REPLICATION_LINK_RECOVERY_RESYNC_POLICY_NOT_AVAILABLE);            
            
        }
        else {
            if(inEnhAsync) { 
                setNonAvailabilityReason(l, CANNOT_SET_LINK_RECOVERY_RESYNC_POLICY_IN_ASYNC);
            }
            else if (target == null)
            {
                setNonAvailabilityReason(l, CANNOT_SET_LINK_RECOVERY_RESYNC_POLICY_DESTINATION_NOT_REACHABLE);
            }
            else if(! target.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_LINK_RECOVERY_RESYNC_POLICY))
            {                
               setNonAvailabilityReason(l, CANNOT_SET_LINK_RECOVERY_RESYNC_POLICY_DESTINATION_VERSION_INCOMPATIBLE);                                    
            }
        }


        ///////////////////////////////////////////////////////////////////////////////
        // Set Auto Suspend on Write Failure
        ///////////////////////////////////////////////////////////////////////////////

        if(! iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_SET_AUTO_SUSPEND_AT_DESTINATION);
        }
        else if(! source.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE))
        {            
            setNonAvailabilityReason(l, SET_REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE_NOT_AVAILABLE);            
            
        }
        else {
             if (target == null)
            {
                setNonAvailabilityReason(l, CANNOT_SET_AUTO_SUSPEND_DESTINATION_NOT_REACHABLE);
            }
            else if(! target.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE))
            {                
               setNonAvailabilityReason(l, CANNOT_SET_AUTO_SUSPEND_DESTINATION_VERSION_INCOMPATIBLE);                                    
            }
        }
        
        ///////////////////////////////////////////////////////////////////////////////
        // Set Forced Suspend on Failover
        ///////////////////////////////////////////////////////////////////////////////

        if(! iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_SET_FORCED_SUSPEND_ON_FAILOVER_AT_DESTINATION);
        }
        else 
        {
            // Forced suspend on failover checks only the role and this array's feature, not the
            // partner's.
            if(! myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER ))
            {
                setNonAvailabilityReason(l, SET_REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER_NOT_AVAILABLE);
            }
        }

        return l;            
    }


    /**
     * Appends delete-replica availability to the action list. It is available on a source, or on a
     * destination whose link has lost its source group. It is not available otherwise, including
     * on a destination with no link at all.
     */
    public List assocActionsAvailable()
    {
        List avail = actionsAvailable();
        // DELETE Associated Source  and Target object 
        if( isSource() )
        {            
            avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_AVAILABLE);
        }
        else if(myBstsy != null && myBstsy.getSourceBorgDrmGroup() == null)
        {
            avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_AVAILABLE);            
        }
        else
        {            
            avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_NOT_AVAILABLE);
        }
        
        return avail;
    }


    private void addAllActionsAsAvailable(List l, List actions)
    {
        StorageObjectActionAvailabilityEnum.addAllActionsAsAvailable(l,actions);
    }

    private void setNonAvailabilityReason(List l, StorageObjectActionAvailabilityEnum nonAvailabilityReason)
    {
        StorageObjectActionAvailabilityEnum.setNonAvailabilityReason(l, nonAvailabilityReason);
    }

    /**
     * When the action is not available, takes the reason closestEnum picks for it and either
     * throws it as a SalServerException or logs it and returns false.
     */
    private boolean actionAvailable(String methodName, StorageObjectActionEnum action, boolean throwException) throws SalServerException
    {
        List avail = actionsAvailable();
        if(StorageObjectActionAvailabilityEnum.actionAvailable(avail, action)) 
        {
            return true;
        }
        else {
            StorageObjectActionAvailabilityEnum reason = StorageObjectActionAvailabilityEnum.closestEnum(avail,action);                
            String msg =  reason.toString();
            
            if(throwException)
            {
                myLogger.log2("Method '" + methodName + "' called, but action not available, throwing SalServerException: " + msg);
                throw new SalServerException(msg, 2310364201027108865L);
            }
            else
            {
                myLogger.log2("Method '" + methodName + "' called, but action not available: " + msg);
                return false;
            }            
        }
    }

    /**
     * Same check as actionAvailable, with different log wording; the state-changing commands use
     * it.
     */
    private boolean modificationActionAvailable(String methodName, StorageObjectActionEnum action, boolean throwException) throws SalServerException
    {
        List avail = actionsAvailable();
        if(StorageObjectActionAvailabilityEnum.actionAvailable(avail, action)) 
        {
            return true;
        }
        else {
            StorageObjectActionAvailabilityEnum reason = StorageObjectActionAvailabilityEnum.closestEnum(avail,action);                
            String msg =  reason.toString();
            if(throwException)
            {
                myLogger.log2("Method '" + methodName + "' called, but action not available, throwing SalServerException: : " + msg);
                throw new SalServerException(msg, 2310364201027108865L);
            }
            else
            {
                myLogger.log2("Method '" + methodName + "' called, but action not available: " + msg);
                return false;
            }            
        }
    }


    public boolean canSetName()
    {
        return true;
    }


    /**
     * Renames the group on the array, making up to three attempts while the response code is
     * 60018, with 5 s between them. Any other code, or a third 60018, throws after closing the
     * connection. Each attempt waits out the member-change delay first. After success the group is
     * re-read twice, once in the loop and once after it.
     */
    public void setName(String name) throws SalServerException
    {
        checkStorageSynchronized();
        BorgConnection connection = null;
        try {
            connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);

            if( !connection.connect() )             
            { 
                throwSSEConnectionException("set name", null);
            }

            BorgTransaction transaction = new BorgTransaction(connection);
            
            int count = 0;

            boolean done = false;
            while(!done) {
                // count starts at 1 on the first attempt, so count <= 2 allows two retries.
                count++;


                // throttle changes 

                while( ( System.currentTimeMillis() - myLastMemberChangeTime) < myBorgDelayAfterAddMember  ) {
                    try {
                        Thread.sleep(1000); 
                    }
                    catch(InterruptedException ignore) {}
                }
                boolean status = transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "drmgroup", getHsvId(), "objectname", name));
                if(status)
                {
                    // Re-read straight away so the new name reaches the cache and the
                    // StorageObjectId.
                    refresh(connection);
                    done = true;
                    // success
                }
                else {
                    // failed
                    if(transaction.getResponseCode() == 60018 && count <= 2) 
                    {                
                        myLogger.log3("Changing name of DrmGroup: " + getName() + " is failing with " + CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode() + " - retrying after 5s sleep");
                        if(transaction.getResponseCode() == 600054) {
                            myStorageSystem.setUnmanaged();
                            done = true;
                        }
                        else{
                            try {
                                Thread.sleep(5000); 
                            }
                            catch(InterruptedException ignore) {}
                        }
                    }
                    else {                        

                        // A final failure is logged and thrown once the connection is closed.
                        SalServerException ex = new SalServerException("Set name failed for DrmGroup: " + getName() 
                                + "- " + CvInstance.ourExtApiName + " error: " 
                                + "Code=" + transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(), 2310399385399197705L);
                        myLogger.logException("RRGroup set name", ex);                        
                        connection.disconnect();
                        throw ex;
                    }
                }
            }
        }
        catch(BadConnection  bc)
        {
            throwSSEConnectionException("set name", bc);
        }

        if (connection != null)
        {
            refresh(connection);
            connection.disconnect();
        }
    }

    public boolean canGetComments()
    {
        return true;
    }


    public String getComments()
    {
        return myComments;
    }


    public boolean canSetComments()
    {
        return true;
    }

    /**
     * Writes the group comment, retrying a 60018 response up to three attempts with 5 s pauses.
     * With BORG_V3 the comment is sent together with the current metadata and cached directly.
     * With other protocols only drcomments is sent, and the group is re-read.
     */
    @Override
    public void setComments(String comment) throws SalServerException
    {
        // Throws when setting comments is not in the action list.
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
            // Encoded once before the loop, so every retry sends the same metadata.
            String sMetadata = encodeMetadata(myMetadata);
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
                        // Cached directly because this branch does not re-read the group.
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
                    
                    // Any code but 60018, or a failure on the third attempt, is final.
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
     * True only for a source group whose own array and linked target's array both offer the
     * feature. A destination always gets false, as does a source whose target is unknown.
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
     * Room left under the smaller per-group limit of the two arrays. Limits of 32 here and 16 on
     * the target with 5 members give 16 - 5 = 11. A destination gets 0, and with no known target
     * only this array's limit counts. The result is negative when the group holds more members
     * than the limit.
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
            synchronized (myStorageVolumes)
            {
                additionalMembers = limitForBoth - myStorageVolumes.size();
            }
        }
        return additionalMembers;
    }


    /**
     * Checks the action list and the both-ends feature, then sends drmlogsize in blocks: 500 MB
     * becomes 500 * 2048 = 1024000. Both this group and its target are re-read on the same
     * connection. Any failure throws, with no retry and no member-change wait.
     */
    @Override
    public void setMaxLogSize(long maxLogSzMb) throws SalServerException
    {
        modificationActionAvailable("setMaxLogSize", StorageObjectActionEnum.SET_REPLICATION_MAX_LOG_SIZE, true);

        // Ensure that we have attached to our array and that we believe our latest data is good.
        checkStorageSynchronized();

        if (!canSetMaxLogSize())
        {
            SalServerException ex = new SalServerException("Set max log size not available for DrmGroup: " + getName(), 2310399385399197753L);
            myLogger.logException("setMaxLogSize()", ex);
            throw ex;
        }

        BorgConnection c = null;
        try
        {
            c = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!c.connect())      // connect to the array and log in
                throwSSEConnectionException("set max log size", null);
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
            else   //  Any failure, including a busy array, is reported to the caller.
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
        return myMetadataLen;
    }

    /**
     * Returns the cached array itself, not a copy; it is null until the first full refresh.
     */
    public byte[] getMetaData()
    {
        return myMetadata;
    }

    /**
     * Writes the first four bytes of data, as eight hex characters, to the array's metadata
     * property after the member-change delay. It then re-reads this group, so myMetadata follows
     * what the array now holds.
     */
    private void setMetaDataOnArray(byte[] data) throws SalServerException
    {
        // Ensure that we have attached to our array and that we believe our latest data is good.
        checkStorageSynchronized();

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

    /**
     * Exact, case-sensitive match on "enable". A destination reads its source's setting through
     * getFailsafeString.
     */
    public boolean failsafeModeEnabled()
    {
        if (getFailsafeString().compareTo("enable") == 0)
            return true;
        return false;
    }

    public boolean canSetFailsafeMode()
    {
        // Only allowed on the source group when it is not suspended and the write mode is synchronous.
        boolean gNotSuspended = !getLatestSuspendstateStr().equalsIgnoreCase("suspend");
        boolean gAsyncOn = !getLatestWritemodeStr().equalsIgnoreCase("synchronous");
        // Both conditions must hold before the role is even considered.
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

    /**
     * Unlike most setters, returns silently, without an exception, when the enable or disable
     * action is unavailable. Otherwise sends failsafe "enable" or "disable" after the
     * member-change delay and re-reads the group.
     */
    @Override
    public void setFailsafeMode(boolean enable) throws SalServerException
    {
        if (enable)
        {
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
        // Follows the failover checks in actionsAvailable: blocked on a source, while the link is
        // suspended with an operational source array, or while any member normalizes.
        if (myBstsy != null)
        {
            BorgDrmGroup srcCs = myBstsy.getSourceBorgDrmGroup();
            if (srcCs != null)
            {
                if (srcCs.getStorageSystem().isOperational())
                {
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

    /**
     * Asks each member; the first normalizing one ends the walk with true.
     */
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
        // True for a source whose array has full-copy control and whose target array either has it
        // too or is unknown.
        if (getLatestIAmSource())
        {
            if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FULL_COPY_CONTROL))
            {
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

    /**
     * On a destination the request goes to the linked source group, which must itself report the
     * source role; otherwise this throws. On the source it sends the log-invalidate request,
     * re-reads the group and flags the storage system's replication data as updated.
     */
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
                    if (destCs.getLatestIAmSource())
                    {
                        destCs.doFullCopy();
                        return;
                    }
                }
            }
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
                    // Deleted and failed members are ignored; one presentation on any other member
                    // is enough.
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

    /**
     * Checks availability, then fails this group over alone through the storage system without
     * suspending the link.
     */
    @Override
    public void failover() throws SalServerException
    {
        checkStorageSynchronized();
        modificationActionAvailable("failover", StorageObjectActionEnum.REPLICATION_FAILOVER, true);

        List conSets = new ArrayList();
        conSets.add(getStorageObjectId());

        myStorageSystem.failover(conSets, false, null);
    }

    /**
     * Unlike failover(), this overload checks only the role, not the full action list.
     */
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

    /**
     * On a source, lists the eight source modes in fixed order, keeping only those available on
     * both arrays; with no known target the list is empty. A destination asks its source and
     * returns an empty list rather than throwing.
     */
    @Override
    public List listSupportedSourceModes()
    {
        checkStorageSynchronized();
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

    /**
     * Swaps the current write mode for the requested one while a request is pending. With current
     * asynchronous and requested "synchronous", SYNCHRONOUS_DEST_WRITES takes the place of
     * ASYNCHRONOUS_DEST_WRITES. Any requested value other than "synchronous" maps to asynchronous.
     */
    @Override
    public List listRequestedSourceModes()
    {
        // Only the source side represents the requested state.
        if (getLatestIAmSource())
        {
            // The cast holds because on the source path listSourceModes builds an ArrayList.
            ArrayList list = (ArrayList) listSourceModes();
            String myRequestedWriteMode = getLatestWritemoderequestedStr();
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

    //
    // see parent class
    //
    public List listSourceModes ()
    {
    	BorgStorageSystem target=null;
	    checkStorageSynchronized();
	    if (getLatestIAmSource())
		{
		    ArrayList current = new ArrayList ();
		    if (getLatestFailsafeStr().equalsIgnoreCase("enable"))
			current.add(ConsistencySetSourceMode.FAILSAFE);
		    else
				current.add(ConsistencySetSourceMode.NO_FAILSAFE);
		    if (getLatestWritemodeStr().equalsIgnoreCase("synchronous"))
			current.add(ConsistencySetSourceMode.SYNCHRONOUS_DEST_WRITES);
		    else
			current.add(ConsistencySetSourceMode.ASYNCHRONOUS_DEST_WRITES);
		    if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE))
		    {
		    	// auto suspend must also be supported by the target storage system
		    	if (myBstsy!= null && myBstsy.getTargetBorgDrmGroup() != null) {
		    		target = myBstsy.getTargetBorgDrmGroup().getStorageSystem();
			    }
		    	if ( (target==null) ||
		    		 (target.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE)))
		    	{
			    if (myAutoSuspend.equalsIgnoreCase("enable"))
				current.add(ConsistencySetSourceMode.AUTO_SUSPEND_ON_LINK_DOWN);
		    	else
		    	if (myAutoSuspend.equalsIgnoreCase("disable"))
		    		current.add(ConsistencySetSourceMode.NO_AUTO_SUSPEND_ON_LINK_DOWN);
		    }
		    }
		    return current;
		}
	    else
	    {
	    	BorgDrmGroup src;
	    	//
	    	// should call this on our source
	    	//
	    	if (myBstsy != null)
	    	{
	    	    src = myBstsy.getSourceBorgDrmGroup();
	    	    if (src != null)
	    		return src.listSourceModes();
	    	}
		
	    	String msg = "Unable to locate Source ConsistencySet";
		myLogger.log2(msg);
		return new ArrayList();
	    }
    }

    //
    // see parent class
    //
    public List listSupportedDestinationModes ()
    {
	checkStorageSynchronized();
	if (!getLatestIAmSource())
	    {
		ArrayList avail = new ArrayList ();
	    	BorgStorageSystem source;

	    	//
	    	// add the modes available on both our source and this end
	    	//
	    	if (myBstsy != null && myBstsy.getSourceBorgDrmGroup()!=null)
	    	{
	    	    source = myBstsy.getSourceBorgDrmGroup().getStorageSystem();

	    	    myStorageSystem.addCsDestinationModeIfAvailableForBothEnds (source,
	    		avail, ConsistencySetDestinationMode.DESTINATION_NO_MODE);
	    	    myStorageSystem.addCsDestinationModeIfAvailableForBothEnds (source,
	    		avail, ConsistencySetDestinationMode.DESTINATION_READ_ONLY);
	    	    myStorageSystem.addCsDestinationModeIfAvailableForBothEnds (source,
	    		avail, ConsistencySetDestinationMode.DESTINATION_NO_READ);
	    	}
	    	return avail;
	    }

	else
	    {
	    	BorgDrmGroup dest;
	    	//
	    	// call listSupportedDestinationModes() on our destination
	    	//
	    	if (myBstsy!=null)
	    	{
	    	    dest = myBstsy.getTargetBorgDrmGroup();
	    	    if (dest != null && dest.getLatestIAmSource()==false)
	    		return dest.listSupportedDestinationModes ();
	    	}
		
	    	String msg = "Unable to locate Destination ConsistencySet";
		myLogger.log2(msg);
		return new ArrayList();
	    }
    }

    /**
     * Requested and current destination modes are the same list here.
     */
    public List listRequestedDestinationModes ()
    {
	    return listDestinationModes ();
    }

    //
    // see parent class
    //
    public List listDestinationModes ()
    {
    	BorgDrmGroup src;
	
    	checkStorageSynchronized();    
    	ArrayList current = new ArrayList ();
    		
    	if (getLatestIAmSource())
	    {
    		if (myAccessMode.equalsIgnoreCase ("readonly"))
    			current.add(ConsistencySetDestinationMode.DESTINATION_READ_ONLY);
    		else
    		if (myAccessMode.equalsIgnoreCase ("presentonly"))
    			current.add(ConsistencySetDestinationMode.DESTINATION_NO_READ);
    		else
    			current.add(ConsistencySetDestinationMode.DESTINATION_NO_MODE);
	    }
    	else
	    {
    	    //
    	    // call listDestinationModes() on our source
    	    //
    	    if (myBstsy!=null)
    	    {
        		src = myBstsy.getSourceBorgDrmGroup();
        		if (src != null)
        		    return src.listDestinationModes();
    	    }
    	     myLogger.log2("Unable to locate Source ConsistencySet");
	    }
	
    	return current;
    }

    //
    // see parent class
    //
    public void setSourceMode (ConsistencySetSourceMode mode) 
	throws SalServerException
    {
    	BorgDrmGroup src;

    	checkStorageSynchronized();
    	if (getLatestIAmSource())
    	{
    		if (mode.equals(ConsistencySetSourceMode.FAILSAFE))
    		{
    			setFailsafeMode(true);
    			return;
    		}
    		else
    		if (mode.equals(ConsistencySetSourceMode.NO_FAILSAFE))
    		{
    			setFailsafeMode(false);
    			return;
    		}
    		else
    		if (mode.equals(ConsistencySetSourceMode.SYNCHRONOUS_DEST_WRITES))
    		{
    			setSynchronousWriteMode(true);
    			return;
    		}
    		else
    		if (mode.equals(ConsistencySetSourceMode.ASYNCHRONOUS_DEST_WRITES))
    		{
    			setSynchronousWriteMode(false);
    			return;
    		}
    		else
    		if (mode.equals(ConsistencySetSourceMode.AUTO_SUSPEND_ON_LINK_DOWN))
    		{
    			setAutosuspendOnLinkDownMode(true);
    			return;
    		}
    		else
    		if (mode.equals(ConsistencySetSourceMode.NO_AUTO_SUSPEND_ON_LINK_DOWN))
    		{
    			setAutosuspendOnLinkDownMode(false);
    			return;
    		}

    		String msg = "Mode: "+mode.toString()+" not supported by this ConsistencySet";
    		myLogger.log2(msg);
    		throw new SalServerException(msg,
    				2310364201027109892L);

    	}
    	else
    	{
    		// 
    		// call setSourceMode() on our source
    		//
    		if (myBstsy != null)
    		{
    			src = myBstsy.getSourceBorgDrmGroup();
	    	    if (src != null)
    		{
	    	    	src.setSourceMode(mode);
	    	    	return;
    		}
    		}
    	String msg = "Unable to locate Source ConsistencySet";
    	myLogger.log2(msg);
    	throw new SalServerException(msg,
    								 2310399385399197713L);
    	}
    }

    //
    // see parent class
    //
    public void setDestinationMode (ConsistencySetDestinationMode mode) 
	throws SalServerException
    {
    	BorgDrmGroup dest;
    	checkStorageSynchronized();
	
    	if (!getLatestIAmSource())
    	{
	    
	    if (mode.equals(ConsistencySetDestinationMode.DESTINATION_NO_MODE))
	    {
		setReadOnlyMode(false);
		return;
	    }
	    else
	    if (mode.equals(ConsistencySetDestinationMode.DESTINATION_READ_ONLY))
	    {
		setReadOnlyMode(true);
		return;
	    }
	    else
	    if (mode.equals(ConsistencySetDestinationMode.DESTINATION_NO_READ))
	    {
		setNoReadMode(true);
		return;
	    }

	    String msg = "Mode: "+mode.toString()+" not supported by this ConsistencySet";
	    myLogger.log2(msg);
	    throw new SalServerException(msg,
					 2310364201027109892L);

	}
	else
	{
		// 
		// call setDestinationMode() on our destination
		//
		if (myBstsy != null)
	    {
			dest = myBstsy.getTargetBorgDrmGroup();
			if (dest!=null && dest.getLatestIAmSource()==false)
			{
				dest.setDestinationMode(mode);
				return;
			}
	    }
    	String msg = "Unable to locate Source ConsistencySet";
    	myLogger.log2(msg);
    	throw new SalServerException(msg,
    								 2310399385399197713L);
	}

    }

    public boolean supportsHomeFlag ()
    {
	    return true;
    }

    /**
     * Reads the home bits of metadata byte 0: 1 is home and 2 is away. When they are 0, or no
     * metadata is cached, the partner's bits are used to write both ends. A partner with no flag
     * makes the current source the home. Failures there are only logged, and if the bits are still
     * 0 the source role decides.
     */
    public boolean isHome ()
    {
    	BorgDrmGroup otherCs=null;

    	checkStorageSynchronized();
    	if (myMetadata!=null && (myMetadata[0] & 3)!=0)
    	{
    		return(myMetadata[0] & 3)==1;
    	}

    	//
    	// if metadata not set - try to initialize here.
    	// we have to go to the "other" end to figure out home status

    	if (myBstsy!=null)
    	{
    		if (getLatestIAmSource())
    			otherCs=myBstsy.getTargetBorgDrmGroup();
    		else
    			otherCs=myBstsy.getSourceBorgDrmGroup();
    	}
    	if(otherCs!=null)
    	{
    		if (myMetadata==null || (myMetadata[0] & 3)==0)
    		{
    			//
    			// use other end to see if home is set
    			//
    			if (otherCs.myMetadata!=null && (otherCs.myMetadata[0] & 3)!=0)
    			{
    				myLogger.log2("Home lost - attempting to rebuild from destination");
    				try
    				{
    					// A partner value of 2 or 3 makes this end home; a partner value of 1
    					// makes it away.
    					setHome(otherCs, ((otherCs.myMetadata[0] & 3)!=1));
    				}
    				catch (SalServerException sse)
    				{
    					myLogger.logIgnoredException (sse);
    				}
    			}
    			else
    			{
    				myLogger.log2("Home not set - attempting to initialize to current source");
    				try
    				{
    					// Neither end has a flag, so the current source becomes home and the
    					// destination away.
    					setHome(otherCs, getLatestIAmSource());
    				}
    				catch (SalServerException sse)
    				{
    					myLogger.logIgnoredException (sse);
    				}
    			}
    		}
    	}
    	//
    	// if metadata still not set - default to source status.
    	//
    	if (myMetadata!=null && (myMetadata[0] & 3)!=0)
    	{
    		return(myMetadata[0] & 3)==1;
    	}
    	else
    	{
    		return getLatestIAmSource();
    	}
    }
    
    public boolean isSource ()
    {
    	return getLatestIAmSource();
    }

    /**
     * Marks this end home and the partner away on both arrays, and throws when no partner is
     * linked. Exceptions from setHome are thrown again as new SalServerExceptions with the same
     * message and code.
     */
    public void setAsHome()
	throws SalServerException
    {
    	BorgDrmGroup otherCs=null;

    	checkStorageSynchronized();
    	//
    	// we have to go to the "other" end to figure out home status

    	if (myBstsy!=null)
    	{
    		if (getLatestIAmSource())
    			otherCs=myBstsy.getTargetBorgDrmGroup();
    		else
    			otherCs=myBstsy.getSourceBorgDrmGroup();
    	}
    	if(otherCs!=null)
    	{
    		try
    		{
    			setHome(otherCs,true);
    		}
    		catch (SalServerException ex)
			{
				throw new SalServerException (ex.getMessage(),ex.getErrorCode());
			}
			return;
    	}

    	String msg = "Home not set - can't set without access to other DRGroup";
    	myLogger.log1(msg);
    	throw new SalServerException(msg,
				     2310364201027109635L);
    }
    
    /**
     * Writes complementary flags, this end first. Only the low two bits of byte 0 change: 0x06
     * becomes (0x06 & 0xfc) + 1 = 0x05 for home, or 0x04 + 2 = 0x06 for away. If the first write
     * throws, the partner is left unchanged.
     */
    private void setHome(BorgDrmGroup otherCs, boolean home)
    		throws SalServerException
    {
    	if(otherCs==null)
    	{
    		String msg = "Home not set - can't set without access to other DRGroup";
    		myLogger.log1(msg);
    		return;
    	}    	
       	byte[]data = new byte[METADATA_LEN];

     	// set this end 
    	if (myMetadata!=null)
    		data=myMetadata.clone();
    	if (home)
    	{
    		data[0]=(byte)((data[0] & (byte)0xfc)+(byte)1);
    	}
    	else
    	{
    		data[0]=(byte)((data[0] & (byte)0xfc)+(byte)2);
    	}
    	setMetaDataOnArray (data);

      	// set other end
    	data = new byte[METADATA_LEN];
    	// The partner gets the opposite flag, built from its own cached bytes the same way.
    	if (otherCs.myMetadata!=null)
    		data=otherCs.myMetadata.clone();
    	if (home)
    	{
    		data[0]=(byte)((data[0] & (byte)0xfc)+(byte)2);
    	}
    	else
    	{
    		data[0]=(byte)((data[0] & (byte)0xfc)+(byte)1);
    	}
    	otherCs.setMetaDataOnArray (data);
    }
    
    /**
     * Takes effect once. The first call records the deletion time, also as myRTime, empties the
     * member list and unlinks this group from the synchronized link. The link itself is removed
     * from the instance when neither end remains. Later calls change nothing until setUnDeleted.
     */
    public void setDeleted()
    {
    	checkStorageSynchronized();
    	synchronized (myStorageSystem.ssCacheSync)
    	{
    		if (myDeletedTime==0)
    		{
    			myDeletedTime=System.currentTimeMillis();
    			myRTime=myDeletedTime;

    			synchronized(myStorageVolumes)
    			{
    				myStorageVolumes.clear ();
    			}
    			if (myBstsy!=null)
    			{
    				if (myBstsy.getSourceBorgDrmGroup() == this)
    					myBstsy.setSourceBorgDrmGroup(null);					
    				if(myBstsy.getTargetBorgDrmGroup() == this)
    					myBstsy.setTargetBorgDrmGroup(null);
    				if (myBstsy.getSourceBorgDrmGroup() == null && 
    						myBstsy.getTargetBorgDrmGroup() == null)
    				{
    					myStorageSystem.getCvInstance().removeBorgStorageSynchronized (
    							myBstsy.getStorageSynchronizedId());
    				}
    			}
    		}
    	}
    }

    public void setUnDeleted()
    {
    	checkStorageSynchronized();
    	//
    	// NOTE - we do not repopulate the storage volumes list
    	myDeletedTime=0;
    	// A deleted link is revived together with the group.
    	if (myBstsy!=null)
    	{
    		if (myBstsy.isDeleted())
    		{
    			myBstsy.setUnDeleted();
    		}
    	}
    }

    public boolean isDeleted()
    {
	return(myDeletedTime!=0);
    }

    public long getDeletedTime()
    {
	    return myDeletedTime;
    }

    BorgStorageSynchronized getBorgStorageSynchronized()
    {
	    return myBstsy;
    }

    String getLogState ()
    {
    	return getLatestLogstateStr();
    }

    String getLinkState()
    {
    	return getLatestLinkstateStr();
    }

    String getWriteMode()
    {
    	return getLatestWritemodeStr();
    }

    String getFailsafeSetting()
    {
    	return getFailsafeString();
    }

    String getDrMode()
    {
    	return getLatestDrmodeStr();
    }

    public String getHexUid ()
    {
    	return myHexUid;
    }

    /**
     * On a destination the call is forwarded to the linked source, returning silently when none is
     * linked. On the source it sends the write-mode request after the member-change delay and
     * re-reads the group; a rejected request throws.
     */
    private void setSynchronousWriteMode (boolean enable)
	throws SalServerException
    {
    	BorgTransaction        transaction=null;
    	BorgConnection         connection=null;

    	BorgDrmGroup drg=null;

    	checkStorageSynchronized();

    	// for a destination - we really want to do this on our source
    	//
    	if (!getLatestIAmSource())
    	{
    		//
    		// get our source and do it there
    		//
    		if (myBstsy != null)
    		{
    			drg = myBstsy.getSourceBorgDrmGroup();
    			if (drg != null)
    				drg.setSynchronousWriteMode(enable);
    		}
    		return;
    	}

    	try
    	{
    		connection=myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, 
    				SalUserRoleEnum.MANAGE);
    		if(!connection.connect()) {
                throwSSEConnectionException("set synchronous write mode", null);
            }
    		transaction = new BorgTransaction (connection);
    		//
    		// delay a while to provide time for energy pack
    		//
    		while ((System.currentTimeMillis()-myLastMemberChangeTime) <
    				myBorgDelayAfterAddMember)
    		{
    			try
    			{
    				Thread.sleep(1000);
    			}
    			catch (InterruptedException ignore)
    			{    	
    			}
    		}

    		if (!transaction.execTransaction(
    				BorgMessages.getDrmSynchronousWriteModeRequest (
    						myStorageSystem.getHsvId(), getHsvId(), enable)))
    		{
    			SalServerException e= new SalServerException(
    					"setSynchronousWriteMode failed for DrmGroup "+getName()+"- "+
    					CvInstance.ourExtApiName+ " error: Code = "+transaction.getResponseCode()+
    					", Description = "+transaction.getResponseDecription(),
    					2310399385399197751L);
    			myLogger.log1(e.toString());
    			throw e;
    		}
    		refresh(connection);
    	}
    	catch (BadConnection bc)
    	{
    		throwSSEConnectionException("set synchronous write mode", bc);
    	}
    	finally
		{
		    if (connection != null) 
			connection.disconnect();
		}
    }
    
    //
    // set auto-suspend on link down
    //
    private void setAutosuspendOnLinkDownMode (boolean enable)
	throws SalServerException
    {
    	BorgTransaction        transaction=null;
    	BorgConnection         connection=null;

    	BorgDrmGroup drg=null;

    	checkStorageSynchronized();

    	// for a destination - we really want to do this on our source
    	//
    	if (!getLatestIAmSource())
    	{
    		//
    		// get our source and do it there
    		//
    		if (myBstsy != null)
    		{
    			drg = myBstsy.getSourceBorgDrmGroup();
    			if (drg != null)
    				drg.setAutosuspendOnLinkDownMode(enable);
    		}
    		return;
    	}

    	try
    	{
    		connection=myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, 
    				SalUserRoleEnum.MANAGE);
    		if(!connection.connect()) {
                throwSSEConnectionException("set autosuspend link down mode", null);
            }
    		transaction = new BorgTransaction (connection);
    		//
    		// delay a while to provide time for energy pack
    		//
    		while ((System.currentTimeMillis()-myLastMemberChangeTime) <
    				myBorgDelayAfterAddMember)
    		{
    			try
    			{
    				Thread.sleep(1000);
    			}
    			catch (InterruptedException ignore)
    			{    	
    			}
    		}

    		if (!transaction.execTransaction(
    				BorgMessages.getDrmAutoSuspendLinkDownModeRequest (
    						myStorageSystem.getHsvId(), getHsvId(), enable)))
    		{
    			SalServerException e= new SalServerException(
    					"setAutosuspendOnLinkDownMode failed for DrmGroup "+getName()+"- "+
    					CvInstance.ourExtApiName+ " error: Code = "+transaction.getResponseCode()+
    					", Description = "+transaction.getResponseDecription(),
    					2310399385399197755L);
    			myLogger.log1(e.toString());
    			throw e;
    		}
    		
    	      //
    	      // the auto suspend mode takes time to show on array
    	      //
    	      boolean set = false;
    	      for (int i=0; i<3; i++)
    	      {
    		  refresh(connection);
    		  if (enable && myAutoSuspend.equalsIgnoreCase(
    			      "enable"))
    		  {
    		      set=true;
    		      break;
    		  }
    		  else
    		  if (!enable && myAutoSuspend.equalsIgnoreCase(
    			      "disable"))
    		  {
    		      set=true;
    		      break;
    		  }
    		  
    		  try
    		  {
    		      Thread.sleep(5000);
    		  }
    		  catch (InterruptedException ignore)
    		  {
    		  }
    	      }
    	      if (set==false)
    	      {
    		  SalServerException e= new SalServerException(
    					"setAutosuspendOnLinkDownMode failed to show on array for DrmGroup "+getName(),
    					2310399385399197755L);
    			myLogger.log1(e.toString());
    			throw e;
    	      }
    	      
    	}
    	catch (BadConnection bc)
    	{
    		throwSSEConnectionException("set autosuspend link down mode", bc);
    	}
    	finally
    	{
    		if (connection != null) 
    			connection.disconnect();
    	}
    }

    //
    // set suspend on failover
    //
    void setSuspendOnFailoverMode (boolean enable)
	throws SalServerException
    {
    	BorgTransaction        transaction=null;
    	BorgConnection         connection=null;

    	BorgDrmGroup drg=null;

    	checkStorageSynchronized();

    	// for a destination - we really want to do this on our source
    	//
    	if (!getLatestIAmSource())
    	{
    		//
    		// get our source and do it there
    		//
    		if (myBstsy != null)
    		{
    			drg = myBstsy.getSourceBorgDrmGroup();
    			if (drg != null)
    				drg.setSuspendOnFailoverMode(enable);
    		}
    		return;
    	}

    	try
    	{
    		connection=myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, 
    				SalUserRoleEnum.MANAGE);
    		if(!connection.connect()) {
                throwSSEConnectionException("set suspend on failover mode", null);
            }
    		transaction = new BorgTransaction (connection);
    		//
    		// delay a while to provide time for energy pack
    		//
    		while ((System.currentTimeMillis()-myLastMemberChangeTime) <
    				10000)
    		{
    			try
    			{
    				Thread.sleep(1000);
    			}
    			catch (InterruptedException ignore)
    			{    	
    			}
    		}

    		if (!transaction.execTransaction(
    				BorgMessages.getDrmsuspendOnFailoverRequest (
    						myStorageSystem.getHsvId(), getHsvId(), enable)))
    		{
    			SalServerException e= new SalServerException(
    					"setSuspendOnFailoverMode failed for DrmGroup "+getName()+"- "+
    					CvInstance.ourExtApiName+ " error: Code = "+transaction.getResponseCode()+
    					", Description = "+transaction.getResponseDecription(),
    					2310399385399197751L);
    			myLogger.log1(e.toString());
    			throw e;
    		}
    		refresh(connection);
    	    }
    	catch (BadConnection bc)
    	{
    		throwSSEConnectionException("set suspend on failover mode", bc);
    	}
    	    finally
		{
		    if (connection != null) 
			connection.disconnect();
		}
    }
    
    //
    // set read only access mode - done on the source side of this consistency set
    //
    private void setReadOnlyMode (boolean enable)
	throws SalServerException
    {
    	BorgTransaction        transaction=null;
    	BorgConnection         connection=null;

    	checkStorageSynchronized();

    	BorgDrmGroup drg=null;

    	if (!getLatestIAmSource())
    	{
    		//
    		// get our source and do it there
    		//
    		if (myBstsy != null)
    		{
    			drg = myBstsy.getSourceBorgDrmGroup();
    			if (drg != null)
    				drg.setReadOnlyMode(enable);
    		}
    		return;
    	}
    	try
    	{
    		connection=myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, 
			SalUserRoleEnum.MANAGE);
    		if(!connection.connect()) {
                throwSSEConnectionException("set read only mode", null);
            }
    		transaction = new BorgTransaction (connection);
    		String msg="";
    		//
    		// delay a while to provide time for energy pack
    		//
    		int max_retries=3;
    		for (int i=0;i<max_retries;i++)
    		{
    			while ((System.currentTimeMillis()-myLastMemberChangeTime) <
    					myBorgDelayAfterAddMember)
    			{
    				try
    				{
    					Thread.sleep(1000);
    				}
    				catch (InterruptedException ignore)
    				{ 	
    				}
    			}
    			if (transaction.execTransaction(
    					BorgMessages.getDrmReadOnlyModeRequest (
    							myStorageSystem.getHsvId(), getHsvId(), enable)))
    			{
    				refresh(connection);
    				return;
    			}
    			msg="setAccessMode failed for DrmGroup "+getName()+"- "+
    					CvInstance.ourExtApiName+ " error: Code = " 
    					+ transaction.getResponseCode()+", Description = "
    					+ transaction.getResponseDecription();
    			myLogger.log1(msg);
    			//
    			// if energy pack timeout, only then  retry
    			// otherwise there is a real problem
    			//    			
    			if (transaction.getResponseCode() != 600020 || i==max_retries-1)
        		{
    			    SalServerException e = new SalServerException(msg,
    					2310399385399197752L);
        			throw e;
        		}
    			try
    			{
    				Thread.sleep(5000);
    			}
    			catch (InterruptedException ignore)
				{    	
				}
    		}
    	}
    	catch (BadConnection bc)
    	{
    		throwSSEConnectionException("set read only mode", bc);
    	}
    	finally
		{
		    if (connection != null) 
			connection.disconnect();
		}
    }

	/**
	 * The flag goes straight into the no-read request, and setDestinationMode always passes true.
	 * There is no member-change wait and no retry.
	 */
	private void setNoReadMode(boolean only_if_synchronized)
			throws SalServerException {
		checkStorageSynchronized();
		if (!getLatestIAmSource()) {
			// Only the source group can change this; forward to it
			if (myBstsy != null) {
				BorgDrmGroup drg = myBstsy.getSourceBorgDrmGroup();
				if (drg != null) {
					drg.setNoReadMode(only_if_synchronized);
				}
			}
			return;
		}
		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(
					myLogger, SalUserRoleEnum.MANAGE);

			if (!connection.connect())
				this.throwSSEConnectionException("set no read mode", null);

			BorgTransaction transaction = new BorgTransaction(connection);

			if (!transaction.execTransaction(BorgMessages
					.getDrmNoReadModeRequest(myStorageSystem.getHsvId(),
							this.getHsvId(), only_if_synchronized))) {
				SalServerException e = new SalServerException("setAccessMode "
						+ "failed for DrmGroup " + getName() + "- "
						+ CvInstance.ourExtApiName + " error: Code = "
						+ transaction.getResponseCode() + ", Description = "
						+ transaction.getResponseDecription(), 2310399385399197752L);
				myLogger.log1(e.toString());
				throw e;
			}
			this.refresh(connection);
		} catch (BadConnection bc) {
			throwSSEConnectionException("set no read mode", bc);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	/**
	 * From a destination, the removal goes to the source group with the remote volume's id. On the
	 * source it refuses while the destination volume is presented, or when the volume is not in
	 * this group (compared by hex uid). It then sends the removal after the member-change delay
	 * and cleans up both sides; errors during that cleanup are only printed.
	 */
	private void removeVd(StorageVolumeId svid, boolean deleteReplica)
			throws SalServerException {
		checkStorageSynchronized();
		BorgStorageVolume bsv = null;
		BorgStorageVolume remoteBsv = null;
		try {
			bsv = (BorgStorageVolume) myStorageSystem.getStorageVolume(svid);
			remoteBsv = bsv.getRemoteVd();
		} catch (Exception ex) {
			throw new SalServerException(ex.toString(), 2310399385399197739L);
		}
		if (!getLatestIAmSource() && myBstsy != null) {
			BorgDrmGroup srcCs = myBstsy.getSourceBorgDrmGroup();
			if ((srcCs != null) && !srcCs.isDeleted()) {
				if (srcCs.getLatestIAmSource()) {
					srcCs.removeVd(remoteBsv.getStorageVolumeId(), deleteReplica);
					return;
				} else {
					throw new SalServerException(
							"Bad intermediate state: 2 destination DRGroups", 2310399385399197716L);
				}
			}
		}
		if (remoteBsv != null) {
			List remotePresentations = remoteBsv.listPresentationIds();
			if (remotePresentations.size() > 0)
				throw new SalServerException("Failed: destination VD is presented", 2310399385399197717L);
		}
		BorgDrmGroup drg = bsv.getDrmGroup();
		// Group identity is compared by hex uid, case-insensitively, not by object reference.
		if ((drg == null) || !drg.getHexUid().equalsIgnoreCase(myHexUid))
			throw new SalServerException("StorageVolume is not a member of " + getName(), 2310399385399197718L);

		BorgConnection connection = null;
		try {
			connection = myStorageSystem.getCvInstance().getNewBorgConnection(
					myLogger, SalUserRoleEnum.MANAGE);

			if (!connection.connect())
				throwSSEConnectionException("remove member", null);

			BorgTransaction transaction = new BorgTransaction(connection);
			while ((System.currentTimeMillis() - myLastMemberChangeTime) < myBorgDelayAfterAddMember) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {
				}
			}
			// Stamped after the wait and again in finally, so the next membership change waits a
			// full delay after this removal ends.
			myLastMemberChangeTime = System.currentTimeMillis();
			// Do the remove member stuff here
			myLogger.log3("Removing StorageVolume: " + svid.getName()
					+ ", from DrmGroup: " + this.getName()
					+ ", delete replica=" + deleteReplica);
			if (!transaction.execTransaction(BorgMessages
					.getRemoveVdFromDrmGroupRequest(myStorageSystem.getHsvId(),

					svid, deleteReplica))) {
				SalServerException e = new SalServerException(
						"DR replication failed " + "(while removing StorageVolume: " + svid.getName()
								+ ") for DR Group: " + getName() + "- "

								+ CvInstance.ourExtApiName + " error: Code="
								+ transaction.getResponseCode()
								+ ", Description="
								+ transaction.getResponseDecription(), 2310399385399197719L);
				myLogger.log1(e.toString());
				throw e;
			}
			try {
				if (bsv != null) {
					bsv.removeRemoteInfo(); // Bummer if this fails. You will
					// have to rely on a restart.
					BorgFolder.refreshFolderTreeFromId(bsv.myStorageSystem,
							connection, bsv.myParentId, "");
				}
				if (remoteBsv != null) {
					remoteBsv.removeRemoteInfo(); // Bummer if this fails. You
					// will have to rely on a
					// restart.
					BorgFolder.refreshFolderTreeFromId(remoteBsv.myStorageSystem,
							connection, remoteBsv.myParentId, "");
				}
				// The replica is dropped from the target group, which may mark that group deleted
				// once it has no live members.
				if (myBstsy != null) {
					BorgDrmGroup remDrg = myBstsy.getTargetBorgDrmGroup();
					if ((remDrg != null) && (remoteBsv != null)) {
						remDrg.removeMemberIfNotAlreadyRemoved(remoteBsv
								.getStorageVolumeId(), deleteReplica);
					}
				}
				boolean needDelete = false;
				synchronized (myStorageVolumes) {
					myStorageVolumes.remove(bsv);
					// listMembers takes the same lock again, which Java allows because monitors
					// are re-entrant. Its count ignores members marked deleted.
					List mbrs = listMembers();
					if (mbrs.size() < 1)
						needDelete = true;
				}
				if (needDelete)
					setDeleted();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			myLogger.log3("Volume: " + svid.getName()
					+ " successfully removed from DrmGroup: " + this.getName()
					+ ", delete replica=" + deleteReplica);
		} catch (BadConnection bc) {
			throwSSEConnectionException("remove member", bc);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			myLastMemberChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * Reconciles the member list with the array's membervirtualdisks text. Every current member
	 * starts as a removal candidate. Each listed member is looked up in the volume cache or added
	 * as a constructing volume, refreshed while still CONSTRUCTING, linked to this group and taken
	 * off the candidates. Leftover candidates are removed unless CONSTRUCTING. A member entry
	 * without objectid stops the method before any removal.
	 */
	private void updateMembers(String members) {
		checkStorageSynchronized();
		SalLoggerI sl = myStorageSystem.getRefreshLogger();
		List mems = BorgMessages.listElementValues(members, "member");
		Iterator mIt = mems.iterator();
		StoragePoolId spid;

		ArrayList cullableVols = new ArrayList();
		synchronized (myStorageVolumes) {
			Iterator sit = myStorageVolumes.iterator();
			while (sit.hasNext()) {
				cullableVols.add(sit.next());
			}
		}
		while (mIt.hasNext()) {
			String mInfo = (String) mIt.next();
			try {
				String hsvVdId = BorgMessages.getFirstElementValue(mInfo, "objectid");
				spid = BorgStoragePool.getFabricatedUngroupedStoragePoolId(myStorageSystem);

				// The lookup key is built from the array object id, the system id and the
				// fabricated ungrouped pool id; name and WWN are not known yet.
				StorageVolumeId svid = new StorageVolumeId(hsvVdId,
						"Unknown", myStorageSystem.getStorageSystemId(), new WWN128(0L, 0L),
						StorageVolumeType.ORIGINAL, spid);

				BorgStorageVolume bsv = (BorgStorageVolume) myStorageSystem.myStorageVolumesCache.get(svid);
				if (bsv == null) {
					RaidLevel rl = BorgMessages.getRaidLevelFromBorgString(BorgMessages
							.getFirstElementValue(mInfo, "redundancy", true));
					bsv = myStorageSystem.addConstructingVolume(svid,
							StorageVolumeType.ORIGINAL,
							rl,
							spid, true);
				}
				if (bsv != null) {
					if (!bsv.isDeleted()
							&& bsv.getState().equals(
									StorageObjectStateEnum.CONSTRUCTING)) {

						// Refresh failures of a constructing volume are ignored, and the volume
						// still joins the group.
						try {
							bsv.refreshFromArray();
						} catch (SalServerException ignore) {
						}
					}
					synchronized (myStorageVolumes) {
						// A volume marked deleted is neither added nor kept off the candidate
						// list.
						if (!bsv.isDeleted()) {
							bsv.setDrmGroup(this);
							if (myStorageVolumes.contains(bsv)) {
								cullableVols.remove(bsv);
							} else {
								sl.log3("Added StorageVolume "
										+ bsv.getName() + " to DRM Group "
										+ this.getName());
								myStorageVolumes.add(bsv);
							}
						}
					}
				}
			} catch (BorgNoSuchElementException bnse) {
				sl.logException("DrmGroup.updateMembers() error - ", bnse);
				return;
			}
		}
		Iterator cullIt = cullableVols.iterator();
		while (cullIt.hasNext()) {
			BorgStorageVolume gone = (BorgStorageVolume) cullIt.next();
			// If the state is constructing, don't cull yet.
			if (!gone.getState().equals(
					StorageObjectStateEnum.CONSTRUCTING)) {
				// Announced as gone before removal, and its group link is cleared on the cached
				// volume with the same id.
				sl.eventable(gone.getStorageObjectId(), SalEventableEnum.
						OBJECT_WENT_AWAY, null);
				synchronized (myStorageVolumes) {
					myStorageVolumes.remove(gone);
				}
				BorgStorageVolume bsv = (BorgStorageVolume) myStorageSystem.
						myStorageVolumesCache.get(gone.getStorageVolumeId());
				if (bsv != null)
					bsv.setDrmGroup(null);
			}
		}
	}

	/**
	 * Registers a replica volume in this group. If the cache lacks it, a constructing volume is
	 * created with the given name, path, WWN and pool, or the fabricated ungrouped pool when none
	 * is given, and read from the array. This also brings back the group if it was marked deleted.
	 */
	void addMemberIfNotAlreadyPresent(BorgConnection connection,
			String hsvVdId, String name, String path, WWN128 wwn,
			StoragePoolId spid, RaidLevel raidlevel) {
		SalLoggerI sl = myStorageSystem.getRefreshLogger();
		StoragePoolId useSpId = BorgStoragePool.
				getFabricatedUngroupedStoragePoolId(myStorageSystem);
		if (spid != null)
			useSpId = spid;
		StorageVolumeId svid = new StorageVolumeId(hsvVdId,
				name, path, myStorageSystem.getStorageSystemId(), wwn,
				StorageVolumeType.ORIGINAL, useSpId);
		BorgStorageVolume bsv = (BorgStorageVolume) myStorageSystem.myStorageVolumesCache.get(svid);
		if (bsv == null) {
			bsv = myStorageSystem.addConstructingVolume(svid,
					StorageVolumeType.ORIGINAL, raidlevel,
					useSpId, true);
			bsv.refreshFromArray(connection);
		}
		bsv.setDrmGroup(this);
		setUnDeleted();
		sl.log3("Added StorageVolume "
				+ bsv.getName() + " to DRM Group "
				+ this.getName());
		synchronized (myStorageVolumes) {
			if (!myStorageVolumes.contains(bsv))
				myStorageVolumes.add(bsv);
		}
	}

	/**
	 * Removes a replica volume from this group when the cache knows it. It raises
	 * OBJECT_WENT_AWAY, clears the volume's remote info, marks the volume deleted when delete is
	 * set, and marks this group deleted once no live members remain. An unknown id changes
	 * nothing.
	 */
	void removeMemberIfNotAlreadyRemoved(StorageVolumeId svid,
			boolean delete) {
		SalLoggerI sl = myStorageSystem.getRefreshLogger();
		BorgStorageVolume gone = null;
		try {
			gone = (BorgStorageVolume) myStorageSystem.getStorageVolume(svid);
		} catch (SystemElementNotFoundException ignore) {
		}
		if (gone != null) {
			sl.eventable(gone.getStorageObjectId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
			synchronized (myStorageVolumes) {
				myStorageVolumes.remove(gone);
			}
			gone.removeRemoteInfo();
			if (delete)
				gone.setDeleted();
			List mbrs = null;
			mbrs = this.listMembers();
			if (mbrs.size() < 1)
				this.setDeleted();
		}
	}

	/**
	 * For each link entry, records the target cell id and the suspend and log states, then finds
	 * the partner group on the target cell by equal internal uid and builds the link name. Without
	 * a link, it looks the link up by id, or creates and registers one with this group as source
	 * or target by role. An existing link has its name, ends, suspension and write modes updated,
	 * with events for changes.
	 */
	private void updateStorageSynchronized(String linkInfo) {
		SalLoggerI sl = myStorageSystem.getRefreshLogger();
		checkStorageSynchronized();
		List links = BorgMessages.listElementValues(linkInfo, "link");
		Iterator lIt = links.iterator();
		while (lIt.hasNext()) {
			String lInfo = (String) lIt.next();
			try {
				if (myBstsy == null) {
					// The id depends only on the internal uid, so both ends of a pair look up the
					// same link.
					StorageSynchronizedId curStsyId = genStSyId(
							myRemInvariantId, null, null, "");
					myBstsy = myStorageSystem
							.getCvInstance().getBorgStorageSynchronized(
									curStsyId);
				}
				myTargCellHsvId = BorgMessages.getFirstElementValue(lInfo,
						"scellid");
				mySuspendstateStr = BorgMessages.getFirstElementValue(lInfo,
						"suspendstate");
				sl.log4("Refreshed suspendstate for "
						+ myStorageSystem.getName() + ":" + this.getName()
						+ " = " + mySuspendstateStr);
				String logState = BorgMessages.getFirstElementValue(lInfo,
						"logstate", true);
				myLogstateStr = logState;
				sl.log4("Refreshed logstate for "
						+ myStorageSystem.getName() + ":" + this.getName()
						+ " = " + logState);
				String writeMode = BorgMessages.getFirstElementValue(lInfo,
						"writemode");
				String requestedwriteMode = BorgMessages.getFirstElementValue(
						lInfo, "writemoderequested", true);
				BorgDrmGroup otherBdrg = null;
				BorgStorageSystem tBss = myStorageSystem.myCvInstance
						.getBorgStorageSystemByHsvId(myTargCellHsvId);
				if (tBss != null) {
					List tBdrgIds = tBss.listBorgDrmGroupIds();
					Iterator tBdgrIdIt = tBdrgIds.iterator();
					while (tBdgrIdIt.hasNext()) {
						BorgDrmGroup candidateBdrg = tBss
								.getBorgDrmGroup((StorageObjectId) tBdgrIdIt
										.next());
						if (candidateBdrg != null) {
							if (myRemInvariantId
									.compareTo(candidateBdrg.myRemInvariantId) == 0) {
								otherBdrg = candidateBdrg;
								break;
							}
						}
					}
				}
				// Example: group Grp1 on system A as source, paired with Grp1r on B, gives
				// "A:Grp1_B:Grp1r". An unknown partner gives "A:Grp1_unknown" on a source and
				// "unknown_A:Grp1" on a destination.
				String stsyName;
				if (this.getLatestIAmSource()) {
					stsyName = myStorageSystem.getName() + ":"
							+ this.getName();
					if (otherBdrg != null) {
						stsyName += ("_" + tBss.getName() + ":" + otherBdrg
								.getName());
					} else
						stsyName += "_unknown";
				} else {
					if (otherBdrg == null)
						stsyName = "unknown";
					else
						stsyName = tBss.getName() + ":" + otherBdrg.getName();
					stsyName += "_" + myStorageSystem.getName() + ":"
							+ this.getName();
				}
				// Read through the getLatest accessors, so with newer protocols these can come
				// from the fast property cache rather than the values just parsed.
				String mySuspendState = getLatestSuspendstateStr();
				boolean myAmSourceFlag = getLatestIAmSource();
				String myLogState = getLatestLogstateStr();
				boolean suspended = mySuspendState
						.equalsIgnoreCase("suspend");
				boolean resumed = mySuspendState.equalsIgnoreCase("resume");
				if (myBstsy == null) {
					StorageSynchronizedId stsyId;
					if (myAmSourceFlag) {
						stsyId = genStSyId(myRemInvariantId, this,
								otherBdrg, stsyName);
						myBstsy = new BorgStorageSynchronized(stsyId, this,
								otherBdrg);
						sl.eventable(myBstsy.getStorageSynchronizedId(),
								SalEventableEnum.OBJECT_FOUND, "(source end)");
					} else {
						stsyId = genStSyId(myRemInvariantId, otherBdrg,
								this, stsyName);
						myBstsy = new BorgStorageSynchronized(stsyId,
								otherBdrg, this);
						sl.eventable(myBstsy.getStorageSynchronizedId(),
								SalEventableEnum.OBJECT_FOUND, "(target end)");
					}
					myStorageSystem.getCvInstance().addBorgStorageSynchronized(
							myBstsy);
					// The partner is pointed at the same link, so both ends share one object.
					if (otherBdrg != null)
						otherBdrg.myBstsy = myBstsy;
					// A new link starts suspended only when the array reports "suspend"; any other
					// value sets it resynching.
					if (suspended)
						myBstsy.setSuspended();
					else
						myBstsy.setResynching();
					myWritemodeStr = writeMode;
					myWritemoderequestedStr = requestedwriteMode;
					if (myStorageSystem
							.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION)) {
						myModeIsEA = !myWritemodeStr
								.equalsIgnoreCase("synchronous");
					} else
						myModeIsEA = false;
				} else {
					StorageSynchronizedId curStsyId = myBstsy
							.getStorageSynchronizedId();
					try {
						if (myBstsy.getName().compareTo(stsyName) != 0) {
							sl.eventable(myBstsy.getStorageSynchronizedId(),
									SalEventableEnum.OBJECT_PROPERTY_CHANGED,
									"name changed from "
											+ myBstsy.getName() + " to "
											+ stsyName);
							myBstsy.setName(stsyName);
							curStsyId.setName(stsyName);
						}
						if (myAmSourceFlag) {
							myBstsy.setSourceBorgDrmGroup(this);
							myBstsy.setTargetBorgDrmGroup(otherBdrg);
							curStsyId.setSourceStorageObjectId(this
									.getStorageObjectId());
							if (otherBdrg != null) {
								curStsyId
										.setTargetStorageObjectId(otherBdrg
												.getStorageObjectId());
								otherBdrg.myBstsy = myBstsy;
							} else {
								curStsyId
										.setTargetStorageObjectId(null);
							}
						} else {
							myBstsy.setSourceBorgDrmGroup(otherBdrg);
							myBstsy.setTargetBorgDrmGroup(this);
							curStsyId.setTargetStorageObjectId(this
									.getStorageObjectId());
							if (otherBdrg != null) {
								curStsyId.setSourceStorageObjectId(otherBdrg
										.getStorageObjectId());
								otherBdrg.myBstsy = myBstsy;
							}
						}
						// Only an explicit "suspend" or "resume" that disagrees with the link's
						// current flag changes it.
						if ((suspended || resumed)
								&& (myBstsy.isSuspended() != suspended)) {
							if (suspended) {
								myBstsy.setSuspended();
								sl.eventable(
										myBstsy.getStorageSynchronizedId(),
										SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"replication suspended");
							} else {
								myBstsy.setResynching();
								sl.eventable(
										myBstsy.getStorageSynchronizedId(),
										SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"replication resumed");
							}
						}
						// myLogState is a local copy, so this block only decides whether to raise
						// the event; myLogstateStr was already set above.
						if (myLogState.compareTo(logState) != 0) {
							if (myLogState.length() > 0)
								sl.eventable(
										myBstsy.getStorageSynchronizedId(),
										SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"log state changed to " + logState);
							myLogState = logState;
						}
						if (myWritemoderequestedStr
								.compareTo(requestedwriteMode) != 0) {
							if (myWritemoderequestedStr.length() > 0)
								sl
										.eventable(
												myBstsy
														.getStorageSynchronizedId(),
												SalEventableEnum.OBJECT_PROPERTY_CHANGED,
												"requested write mode changed to "
														+ requestedwriteMode);
							myWritemoderequestedStr = requestedwriteMode;
						}
						if (myWritemodeStr.compareTo(writeMode) != 0) {
							if (myWritemodeStr.length() > 0)
								sl.eventable(
										myBstsy.getStorageSynchronizedId(),
										SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"write mode changed to " + writeMode);
							myWritemodeStr = writeMode;
							// Enhanced async is recomputed only here and at link creation, so it
							// follows write-mode changes seen on the link.
							if (myStorageSystem
									.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION)) {
								myModeIsEA = !myWritemodeStr
										.equalsIgnoreCase("synchronous");
							} else
								myModeIsEA = false;
						}
					} catch (Exception ignore) {
						sl.logIgnoredException(ignore);
					}
				}
			} catch (BorgNoSuchElementException bnse) {
				sl.logException("DrmGroup.updateStorageSynchronized() warning - ",
						bnse);
			}
		}
	}

  /**
   * Turns hex text into a byte array of drg's metadata length, two characters per byte, and
   * zero-fills the rest: "050a" gives 0x05, 0x0a and then zeros. A trailing odd character is
   * ignored, and text longer than the buffer is cut off.
   */
  private static byte[] decodeMetadata(String sHex, BorgDrmGroup drg) {
    byte[] ret = new byte[drg.myMetadataLen];
    int i, o;
    for (i = 0, o = 0; (i + 1) < sHex.length() && o < ret.length; i += 2, o++) {
      ret[o] = (byte)Integer.valueOf(sHex.substring(i, i + 2),16).intValue();
    }
    // cleanup - should not be needed
    for ( ; o < ret.length; o++) {
      ret[o] = 0;
    }
    return ret;
  }

  /**
   * Writes at most METADATA_LEN bytes as two lowercase hex digits each and pads with '0' to eight
   * characters: bytes 0x05, 0x0a give "050a0000". Bytes past the fourth are not encoded.
   */
  String encodeMetadata (byte[] bytes) {
    StringBuffer ret = new StringBuffer();
    int i, o;
    for (i = 0, o = 0; i < bytes.length && o < METADATA_LEN * 2; i++, o += 2) { // two hex chars per byte
      // Masking with 0xff turns a negative byte such as -1 into 255, so it encodes as "ff".
      String hexByte = Integer.toHexString(bytes[i] & 0xff);
      if (hexByte.length() < 2) {
        ret.append('0');
      }
      ret.append(hexByte);
    }
    // cleanup - should not be needed
    for ( ; o < METADATA_LEN * 2; o++) {
      ret.append('0');
    }
    return ret.toString();
  }

  /**
   * Reports the collection to the logger before the base finalizer runs.
   */
  @Override
  protected void finalize()
    throws Throwable {
    try {
      myLogger.garbageCollected(getStorageObjectId());
    } finally {
      super.finalize();
    }
  }

  /**
   * Finds the link lazily through the instance when none is held. If the link knows either end, it
   * re-scans the target cell's groups for the one with the same internal uid and resets both ends
   * by the current role; a partner not found leaves that end null. It runs at the start of most
   * queries, so each call walks the target system's group list.
   */
  private void checkStorageSynchronized() {
    if (myBstsy == null) {
      myBstsy = myStorageSystem.myCvInstance.getSmisStorageSynchronizedForCs(this.getStorageObjectId());
    }
    if (myBstsy != null &&
        (myBstsy.getSourceBorgDrmGroup() != null ||
         myBstsy.getTargetBorgDrmGroup() != null)) {
      // we have a relationship remembered, but do we know both sides?
      BorgDrmGroup otherBdrg = null;
      BorgStorageSystem tBss = myStorageSystem.myCvInstance.
        getBorgStorageSystemByHsvId(myTargCellHsvId);
      if (tBss != null) {
        List tBdrgIds = tBss.listBorgDrmGroupIds();
        Iterator tBdgrIdIt = tBdrgIds.iterator();
        while (tBdgrIdIt.hasNext()) {
          StorageObjectId tBDrgId = (StorageObjectId)tBdgrIdIt.next();
          BorgDrmGroup candidateBdrg = tBss.getBorgDrmGroup(tBDrgId);
          if ((candidateBdrg != null) &&
              (myRemInvariantId.compareTo(candidateBdrg.myRemInvariantId) == 0)) {
            otherBdrg = candidateBdrg;
            break;
          }
        }
      }

      // now, we can set/reset source and target
      if (this.getLatestIAmSource()) {
        myBstsy.setSourceBorgDrmGroup(this);
        myBstsy.setTargetBorgDrmGroup(otherBdrg);
      } else {
        myBstsy.setTargetBorgDrmGroup(this);
        myBstsy.setSourceBorgDrmGroup(otherBdrg);
      }
    }
  }

  /**
   * The id string is "BorgStSy:" plus the uid; either end may be null, which leaves that object id
   * null.
   */
  private StorageSynchronizedId genStSyId(String uid, BorgDrmGroup src,
                                          BorgDrmGroup trg, String stsyName) {
    StorageObjectId srcId = null;
    StorageObjectId trgId = null;

    if (src != null) srcId = src.getStorageObjectId();
    if (trg != null) trgId = trg.getStorageObjectId();

    return new StorageSynchronizedId("BorgStSy:" + uid,
        stsyName, srcId, trgId, CopyType.REMOTE_COPY_DEFAULT);
  }

  /**
   * A destination reports its linked source's setting, falling back to its own when no source is
   * known.
   */
  String getFailsafeString() {
    if (!getLatestIAmSource() && myBstsy != null) {
      BorgDrmGroup srcGrp = myBstsy.getSourceBorgDrmGroup();
      if (srcGrp != null) {
        return srcGrp.getLatestFailsafeStr();
      }
    }
    return this.getLatestFailsafeStr();
  }

  /**
   * Same source-first rule as getFailsafeString, but it reads the cached lock value directly
   * rather than through a fast-cache accessor; getLinkDownAutosuspendString below does the same
   * for autosuspend.
   */
  String getFailsafeLockString() {
    if (!getLatestIAmSource() && myBstsy != null) {
      BorgDrmGroup srcGrp = myBstsy.getSourceBorgDrmGroup();
      if (srcGrp != null) {
        return srcGrp.myLocalFailsafeLockSetting;
      }
    }
    return myLocalFailsafeLockSetting;
  }

  String getLinkDownAutosuspendString() {
    if (!getLatestIAmSource() && myBstsy != null) {
      BorgDrmGroup srcGrp = myBstsy.getSourceBorgDrmGroup();
      if (srcGrp != null) {
        return srcGrp.myAutoSuspend;
      }
    }
    return myAutoSuspend;
  }

  /**
   * With both ends known, returns the later refresh time of the two. If they are equal, or an end
   * is missing, it returns this group's own time.
   */
  long getLastDrChangeTime() {
    if (myBstsy != null) {
      BorgDrmGroup src = myBstsy.getSourceBorgDrmGroup();
      BorgDrmGroup trg = myBstsy.getTargetBorgDrmGroup();
      if (src != null && trg != null) {
        // return the newer of the two sides' times
        if (src.myRTime > trg.myRTime) {
          return src.myRTime;
        }
        if (trg.myRTime > src.myRTime) {
          return trg.myRTime;
        }
      }
    }
    return myRTime;
  }
 
  public PreferredPortEnum getPreferredPort() {
    return myPrefPort;
  }

  /**
   * True when the partner is unknown or resolves to this same object, when link or suspend states
   * differ between the ends, or when an update was requested. The gather pass uses it to decide
   * whether a group with an unchanged modify time still gets a full read.
   */
  boolean updateNeeded() {
    BorgDrmGroup otherCs = getOtherCs();
    if (otherCs != null) {
      if (otherCs == this) {
        myLogger.log4(getName() + " needs update to re-determine remote srGroup");
        return true;
      }

      if (!getLatestLinkstateStr().equalsIgnoreCase(otherCs.getLatestLinkstateStr())) {
        myLogger.log4(getName() + " needs update due to src targ link state mismatch");
        return true;
      }
      if (!getLatestSuspendstateStr().equalsIgnoreCase(otherCs.getLatestSuspendstateStr())) {
        myLogger.log4(getName() + " needs update due to src targ suspend state mismatch");
        return true;
      }
    }
    if (otherCs == null) {
      myLogger.log4(getName() + " needs update due to unknown remote group");
      return true;
    }
    return myUpdateRequested;
  }

  void requestUpdate() {
    myLogger.log4(getName() + " requested to update");
    myUpdateRequested = true;
  }

  /**
   * Always throws, so code after a call to it is never reached; the message has already been
   * logged by connectionFailureMessage.
   */
  private void throwSSEConnectionException(String operation, BadConnection ex)
    throws SalServerException {
    SalServerException e =
    new SalServerException(connectionFailureMessage(operation, ex),
                           2310399385399197740L);
    throw e;
  }

  private String connectionFailureMessage(String operation, BadConnection ex) {
    StringBuffer error = new StringBuffer(CvInstance.ourExtApiName +
      " communication error for replication group " + getName() + " performing " + operation);
    if (ex != null) {
      error.append(", details: " + ex.toString());
    }
    myLogger.log1(error.toString());
    return error.toString();
  }

  /**
   * Picks the target group for a source and the source group for a destination; null without a
   * link.
   */
  private BorgDrmGroup getOtherCs() {
    BorgDrmGroup ret = null;
    if (myBstsy != null) {
      if (this.getLatestIAmSource()) {
        ret = myBstsy.getTargetBorgDrmGroup();
      } else {
        ret = myBstsy.getSourceBorgDrmGroup();

      }
    }
    return ret;
  }

  // stuff for dr data
  private String getLatestDrmodeStr() {
    if (myBorgProtocolVal > 1) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "drmmode", myDrmodeStr);
    }
    return myDrmodeStr;
  }

  private String getLatestLinkstateStr() {
    if (myBorgProtocolVal > 1) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "linkstate", myLinkstateStr);
    }
    return myLinkstateStr;
  }

  private String getLatestFailsafeStr() {
    if (myBorgProtocolVal > 1) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "failsafe", myFailsafeStr);
    }
    return myFailsafeStr;
  }

  private String getLatestLogstateStr() {
    if (myBorgProtocolVal > 1) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "logstate", myLogstateStr);
    }
    return myLogstateStr;
  }

  private String getLatestFullcopystateStr() {
    if (myBorgProtocolVal > 3) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "fullcopystate", myFullcopystateStr);
    }
    return myFullcopystateStr;
  }

  private String getLatestTotaltransmitStr() {
    if (myBorgProtocolVal > 3) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "totaltransmit", myTotaltransmitStr);
    }
    return myTotaltransmitStr;
  }

  private String getLatestWritemoderequestedStr() {
    if (myBorgProtocolVal > 3) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "writemoderequested", myWritemoderequestedStr);
    }
    return myWritemoderequestedStr;
  }

  private String getLatestWritemodeStr() {
    if (myBorgProtocolVal > 3) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "writemode", myWritemodeStr);
    }
    return myWritemodeStr;
  }

  private String getLatestPercenttransmitStr() {
    if (myBorgProtocolVal > 4) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "percenttransmit", myAI_percenttransmit);
    }
    return myAI_percenttransmit;
  }

  private String getLatestLefttransmitStr() {
    if (myBorgProtocolVal > 4) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "lefttransmit", myAI_lefttransmit);
    }
    return myAI_lefttransmit;
  }

  String getLatestSuspendstateStr() {
    if (myBorgProtocolVal > 4) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "suspendstate", mySuspendstateStr);
    }
    return mySuspendstateStr;
  }

  private String getLatestDrmgrouponlinenscStr() {
    if (myBorgProtocolVal > 4) {
      return myStorageSystem.myCvInstance.getLatestDrProp(myHexUid,
          myRefreshReadTs, "drmgrouponlinensc", myDrmgrouponlinenscStr);
    }
    return myDrmgrouponlinenscStr;
  }

  // true when any of the latest dr properties differs from the cached one
  boolean significantFastDrPropertyDifference() {
    return !getLatestDrmodeStr().equals(myDrmodeStr) ||
      !getLatestSuspendstateStr().equals(mySuspendstateStr) ||
      !getLatestLinkstateStr().equals(myLinkstateStr) ||
      !getLatestFullcopystateStr().equals(myFullcopystateStr) ||
      !getLatestWritemoderequestedStr().equals(myWritemoderequestedStr) ||
      !getLatestWritemodeStr().equals(myWritemodeStr) ||
      !getLatestFailsafeStr().equals(myFailsafeStr);
  }

  /**
   * Both "source" and "master" count as the source role, compared case-sensitively; any other
   * drmode, including "n/a", means destination.
   */
  private boolean getLatestIAmSource() {
    String drmodeStr = this.getLatestDrmodeStr();
    if (drmodeStr.compareTo("source") == 0 || drmodeStr.compareTo("master") == 0) {
      return true;
    }
    return false;
  }
}
