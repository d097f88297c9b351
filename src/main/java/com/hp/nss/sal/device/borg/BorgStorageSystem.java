package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseElementGenCapabilities;
import com.hp.nss.sal.BasePresentationTargetSet;
import com.hp.nss.sal.BaseStorageCapabilities;
import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.ManagementPathId;
import com.hp.nss.sal.ManagementPointStateEnum;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.config.StorageSystemConfigurationBeanI;
import com.hp.nss.sal.device.SalManagementPath;
import com.hp.nss.sal.exception.NoSuchManagementPathException;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.AccessPoint;
import com.hp.nss.storage.AccessPointType;
import com.hp.nss.storage.ArraySpecificPerformanceAPI;
import com.hp.nss.storage.ArrayTypeEnum;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.ConsistencySetDestinationMode;
import com.hp.nss.storage.ConsistencySetSourceMode;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.EvaStoragePoolDiskTypeEnum;
import com.hp.nss.storage.EvaStoragePoolSparePolicyEnum;
import com.hp.nss.storage.FcPort;
import com.hp.nss.storage.Folder;
import com.hp.nss.storage.FolderId;
import com.hp.nss.storage.MirrorMOpEnum;
import com.hp.nss.storage.PerformanceMonitor;
import com.hp.nss.storage.PreferredPortEnum;
import com.hp.nss.storage.Presentation;
import com.hp.nss.storage.PresentationId;
import com.hp.nss.storage.PresentationTarget;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.PresentationTargetType;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.ReplicaType;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageCabinet;
import com.hp.nss.storage.StorageCabinetId;
import com.hp.nss.storage.StorageCapabilities;
import com.hp.nss.storage.StorageController;
import com.hp.nss.storage.StorageControllerId;
import com.hp.nss.storage.StorageControllerShelf;
import com.hp.nss.storage.StorageControllerShelfId;
import com.hp.nss.storage.StorageDiskDrive;
import com.hp.nss.storage.StorageDiskDriveId;
import com.hp.nss.storage.StorageDiskShelf;
import com.hp.nss.storage.StorageDiskShelfId;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageObjectType;
import com.hp.nss.storage.StoragePool;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSynchronized;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageSystemStateEnum;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.storage.SystemId;
import com.hp.nss.util.WWN128;
import com.hp.nss.util.WWN64;
import com.hp.nss.util.XmlHelper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Storage system view of one CV instance: a storage system backed by (reached through) a
 * CvInstance appliance connection and Borg connections.
 * Its array elements (volumes, disk drives, pools, DR groups, synchronizations, host computer
 * systems and the rest) live in per-type caches keyed by the matching id class, for example host
 * computer systems by PresentationTargetId and all storage volumes by StorageVolumeId. These
 * caches are rebuilt by refresh() from change flags in the system state. An entry marked deleted
 * stays in its cache but is left out of every list and get method (lookup) here; a nonzero
 * myDeletedTime marks the whole system as deleted. While the CvInstance is disabled, list methods
 * return an empty list and get methods throw SystemElementNotFoundException.
 * State, access URL and action availability are derived from that instance, from license checks
 * and from array features. It keeps license state per feature and an XML additional-info
 * document that is rebuilt on refresh.
 */
public class BorgStorageSystem extends BaseStorageSystem
      implements StorageSystem {

   Object ssCacheSync = new Object();

   /**
    * Management path this system was found through. The public refresh(full, block) is forwarded
    * to it, and it is marked deleted together with this system when the appliance answers the
    * properties request with one of the invalidating codes.
    */
   protected SalManagementPath mySmp;
   //The unique array hsvId
   private String myHsvId;
   /**
    * Stays VUNKNOWN until set. Feature, mode and limit checks, the snapshot and mirror limits among
    * them, are derived from (compare) its numeric value.
    */
   private VcsVersionEnum myVcsVersion = VcsVersionEnum.VUNKNOWN;
   /**
    * Set by updateAdditionalInfo from the first controller model number that matches one of its
    * patterns. refresh then copies it into the type of the StorageSystemId whenever the id's
    * subtype differs from it.
    */
   private int myArraySubtype = 0; // 0 = not yet determined
   /**
    * Total capacity in MB: updateAdditionalInfo multiplies the storage cell's totalstoragespace
    * value by 1024 and truncates, so 2.5 gives 2560. The value is reset to 0 when the element is
    * missing or cannot be parsed.
    */
   private long myCapacityMb = 0L;

   /**
    * Lock for the per-type update timestamps, myLastRefreshElapsed_ms (the refresh duration read in
    * getAdditionalInfo) and myUpdatedRefreshCount, which refresh() publishes together.
    */
   private Object myTimestampUpdateSyncObj = new Object();
   /**
    * Per-type last-change times in milliseconds, 0 until first set. The setSsUpdated family stamps
    * them when an operation changes that type. refresh copies them to locals, advances the ones it
    * rebuilt, and writes them all back together under myTimestampUpdateSyncObj, so a failed pass
    * leaves the published values unchanged.
    */
   private long mySsLastUpdateTimestamp = 0;
   private long mySvLastUpdateTimestamp = 0;
   private long mySpLastUpdateTimestamp = 0;
   private long myDdLastUpdateTimestamp = 0;
   private long myHostsLastUpdateTimestamp = 0;
   private long myFoldersLastUpdateTimestamp = 0;
   private long myHwLastUpdateTimestamp = 0;
   private long myDrLastUpdateTimestamp = 0;
   private long myLastRefreshElapsed_ms = 0;
   /**
    * Mirrors the SalChangesOnlyMode general property. While false, getAdditionalInfo reports the
    * current time for every per-type timestamp instead of the stored values, so every call reads
    * as a change to every type.
    */
   private boolean myChangesOnlyMode = false;
   /**
    * Optional and may be null. updateConfigBean writes the current name and state into it and does
    * nothing when it is null.
    */
   private StorageSystemConfigurationBeanI myStorageSystemConfigurationBean = null;

   // default DR storage folder
   private String myDrGroupRootFolderHsvId = "0808080808080808080808080808080808080808";

   /**
    * Parent folder id passed to the create-host request in createPresentationTarget, so new hosts
    * are created under this folder.
    */
   private String  myHostFolderHsvId = "0404040404040404040404040404040404040404"; //default host folder
   /**
    * Mirrors the ExtraBorgDebug general property. When true,
    * listAvailableRemoteReplicationDestinationSystemIds logs the names and WWNs of the systems it
    * returns at level 4.
    */
   private boolean myExtraBorgDebug;
   /**
    * Mirrors the RsmModelMode general property. While true, refresh does not gather folders, disk
    * drives, disk shelves, controller shelves or cabinets, and the no-change path skips the shelf
    * refresh. syncToConfigBean purges those caches when the mode is switched on after a refresh
    * has completed.
    */
   private boolean myRsmModelMode = false;
   private SalLoggerI myLogger;
   /**
    * Logger in the REFRESH category, used for refresh progress and failures. myLogger, in the
    * OTHER category, is used by the operations.
    */
   private SalLoggerI myRefreshLogger;

   /**
    * Management host name and IP last seen for this array in the enumerate response. While both
    * match, refresh takes the state from that response. Any difference stores the new values and
    * leaves the state unset for that pass, which skips the no-change shortcut and forces
    * controller info to be gathered.
    */
   private String myManagerHostName = "";

   private String myManagerHostIp = "";
   /**
    * Owning appliance. It provides connections, the Borg protocol level, the general properties,
    * the management paths and the disabled flag tested at the top of nearly every public method.
    */
   CvInstance myCvInstance;
   /**
    * Raw firmware string from the last storage cell properties response. myVcsVersion is derived
    * from it through BorgMessages.enumFromBorgFwVersion, and getCapabilities prefixes it with VCS.
    */
   private String myFirmwareVersion = "unknown";
   /**
    * Filled only by doUnmanagedFastUpdate. getAdditionalInfo reports it, together with the
    * internal status below, only while the system is unmanaged.
    */
   private String myUnmanaged_firmwareversion = "";
   private String myUnmanaged_internalstatus = "";

   /**
    * State flags from the previous successful refresh. Each pass compares a new
    * BorgStorageSystemState with it to decide which element types to gather and rebuild. A
    * low-level refresh replaces it with a newly constructed state before the comparison, and a
    * completed pass replaces it with that pass's state.
    */
   private BorgStorageSystemState myBState = new BorgStorageSystemState();

   /**
    * Lock held for the whole of refresh(boolean), so refresh passes never overlap. Operations do
    * not take it.
    */
   private Object myRefreshSyncObj = new Object();
   /**
    * 0 while the system is live. setDeleted stores the deletion time in milliseconds and
    * setUnDeleted puts 0 back.
    */
   private long myDeletedTime = 0;

   /**
    * Starts as managed. setManaged, setUnmanaged and checkManagement move it. While false,
    * getState() reports UNMANAGED unless an earlier check matches first.
    */
   private boolean myIsManagedFlag = true; // false when the storage system is
                                           // managed by another agent

   private long myUpdatedRefreshCount = 0;
   /**
    * Counts refresh attempts that ended in success or in a communication failure; other failed
    * passes do not count. setName, setComments, refreshFromArray and others stamp
    * mySsLastUpdateTimestamp only once this is nonzero.
    */
   private long myRefreshCount = 0;
   /**
    * Number of successful refreshes, reported as RefreshTick. While it is 0, getAdditionalInfo
    * reports 0 for every per-type timestamp, and switching on RSM model mode does not purge
    * elements.
    */
   private long myRefreshCompleteCount = 0L;
   /**
    * The uid element of the storage cell properties. getAccessPoint puts it into the scHandle
    * parameter of the access URL.
    */
   private String myBridgeUid = "";
   /**
    * Comments as last read by a refresh, or as set by setComments after the array accepted them.
    */
   private String myComments = "";

   /**
    * Computed by BorgMessages.calcSSState from the operationalstate element. getState returns it
    * when none of its earlier checks apply, except that NORMAL is reported as INITIALIZING until a
    * refresh has updated the caches.
    */
   private StorageSystemStateEnum myOperationalState = StorageSystemStateEnum.INITIALIZING;
   /**
    * Created in the constructor. Each refresh asks it for performance info with
    * BorgPerformanceMonitor.MAX_MS_OLD as the age limit, and getPerformanceInfo delegates to it.
    */
   private BorgPerformanceMonitor myPerfMon;
   /**
    * This is set on the first communication failure in checkManagement, to suppress repeated
    * logging.
    * When true, getState() reports BAD_CONNECTION even if the adapter itself is connected.
    */
   private boolean myStorageCellIncomunicado = false;
   /**
    * Name length limit shared by every element type in getCapabilities.
    * Names longer than this are cut to MAX_NAME_LEN-1, so a 40-character name keeps 31
    * characters.
    */
   private static int MAX_NAME_LEN = 32;

   // Place to cache our fabricated ungrouped storage pool
   StoragePoolId myFabricatedUngoupedPoolId = null;

   /**
    * While false, updateAdditionalInfo derives the Bc and Ca feature ids from the snaplicensed and
    * drmlicensed values of the storage cell.
    */
   private boolean myExtraLicenseInfo = false;
   /**
    * Feature ids written into the licenses XML. updateAdditionalInfo sets the Bc id to 0 or -1 and
    * the Ca id to 1 or -1 from the licensed flags, and maxDrGroupsReached reports the limit as
    * reached whenever the Ca id is not 1.
    */
   private int              myCaLicFeature = 1; // DRM feature
   private int              myBcLicFeature = 0; // Snapshot feature
   /**
    * Reported in the cv block of the licenses XML, which is written only for protocol 5 and above.
    */
   private int myCvLicFeature = 2;
   /**
    * License flags read by bcLicensed, caLicensed, bcLicCapacityViolated and
    * caLicCapacityViolated. Protocol 5 clears validity only for license state invalid_expired and
    * sets the violation only for invalid_capacity. Protocols 3 and 4 set validity from a positive
    * licensed capacity and leave the violation flags as they are.
    */
   private boolean myBcValidLicense = false;
   private boolean myCaValidLicense = false;
   private boolean myBcLicCapacityViolated = false;
   private boolean myCaLicCapacityViolated = false;
   /**
    * -1 means not yet read; -1 is also what extractLicenseExpirationMs gives for a permanent
    * license (no expiry). -2 means the expiration is unknown for an evaluation license.
    */
   private long myCaLicExpirationMs = -1;
   private long myBcLicExpirationMs = -1;
   private long myCvLicExpirationMs = -1;
   /**
    * Licensed capacities in GB, -1 until first read. The extract methods use Integer.MAX_VALUE for
    * unlimited or evaluation licenses and 0 for license data whose validity they do not accept.
    */
   private int myCaLicCapGB = -1;
   private int myBcLicCapGB = -1;
   private int myCvLicCapGB = -1;
   /**
    * Used capacities, -1 until first read. Protocols 3 and 4 put -1 back into the Bc and Ca values
    * on every read.
    */
   private long myCvUsedCapGB = -1;
   private long myBcUsedCapGB = -1;
   private long myCaUsedCapGB = -1;
   /**
    * License state strings. Protocol 5 takes the licensestate element; older protocols report
    * no_license for validity invalid and good for anything else.
    */
   private String myCvLicState = "";
   private String myBcLicState= "";
   private String myCaLicState = "";
   /**
    * Validity strings as reported by the array. For protocol 5, n/a is rewritten to evaluation and
    * the matching expiration is set to -2.
    */
   private String myCvLicValidity = "";
   private String myBcLicValidity = "";
   private String myCaLicValidity = "";

   /**
    * Host IP recorded by checkManagement when it marks this system unmanaged. checkManagement
    * probes only when the system is managed and the IP it is given differs from this value.
    */
   String hostIp = "";

   private ArrayList myPreferredPortSettings = new ArrayList();

   // BORG Provider Caches
   // cache for host_computer systems
   UnlockableProtectedHashMap myHostComputerSystemsCache = new UnlockableProtectedHashMap();
   /**
    * Caches of the elements of the underlying array.
    */
   UnlockableProtectedHashMap myStorageCabinetCache = new UnlockableProtectedHashMap();
   /**
    * Start of the collections used to cache the volumes contained in the array: the cache for ALL
    * storage_volumes on the array. These caches are read during change detection and rebuilt by the
    * static refreshAll methods from gathered data.
    */
   UnlockableProtectedHashMap myStorageVolumesCache = new UnlockableProtectedHashMap();
   /**
    * Folders keyed by FolderId. setDeleted and removeNonRsmModelElements synchronize on the map
    * itself while marking and clearing it.
    */
   UnlockableProtectedHashMap myFolderCache = new UnlockableProtectedHashMap();
   /**
    * Disk drives keyed by StorageDiskDriveId. Emptied by removeNonRsmModelElements when RSM model
    * mode is switched on.
    */
   UnlockableProtectedHashMap myStorageDiskDriveCache = new UnlockableProtectedHashMap();
   /**
    * Disk shelves keyed by StorageDiskShelfId. Refreshed one by one on the no-change refresh path
    * outside RSM model mode.
    */
   UnlockableProtectedHashMap myStorageDiskShelfCache = new UnlockableProtectedHashMap();
   /**
    * Controller shelves keyed by StorageControllerShelfId. Refreshed one by one on the no-change
    * refresh path outside RSM model mode.
    */
   UnlockableProtectedHashMap myStorageControllerShelfCache = new UnlockableProtectedHashMap();
   /**
    * Controllers keyed by StorageControllerId. updateAdditionalInfo walks the live ones to embed
    * each controller's additional info and to derive the array subtype.
    */
   UnlockableProtectedHashMap myStorageControllerCache = new UnlockableProtectedHashMap();
   /**
    * Pools keyed by StoragePoolId, including the fabricated ungrouped pool created in the
    * constructor, which the no-change refresh path leaves out when refreshing pools.
    */
   UnlockableProtectedHashMap myStoragePoolsCache = new UnlockableProtectedHashMap();
   /**
    * DR groups keyed by a StorageObjectId of type STORAGE_CONSISTENCY_SET. deleteBorgDrmGroup and
    * deleteConsistencySet remove entries from this map instead of only marking them deleted.
    */
   UnlockableProtectedHashMap myDrmGroupsCache = new UnlockableProtectedHashMap();

   /**
    * Scratch values keyed by string that refresh collaborators store with putRefreshInfo. Cleared
    * at the start of every refresh pass.
    */
   private UnlockableProtectedHashMap myRefreshInfo = new UnlockableProtectedHashMap();
   /**
    * Holds a single entry under the key info: the XML built by updateAdditionalInfo. The map is
    * also the lock that updateAdditionalInfo and getAdditionalInfo share.
    */
   private UnlockableProtectedHashMap myAdditionalInfo = new UnlockableProtectedHashMap();

   /**
    * Synchronization relations keyed by StorageSynchronizedId. updateStorageSynchronized removes
    * entries whose source or target volume is missing or deleted, and setDeleted empties the map.
    */
   private UnlockableProtectedHashMap myStorageSynchronizedCache = new UnlockableProtectedHashMap();

   /**
    * Hashtable with key = LUN id (a WWN128) that references a Storage Volume: it maps the LUN id to
    * its StorageVolumeId and is read by getStorageVolumeId.
    */
   private ProtectedHashMap myStorageVolumesLunIdIndex = new ProtectedHashMap();

   /**
    * Stores the id, appliance, management path, hsv id and configuration bean. myCvInstance is set
    * before syncToConfigBean, which reads the appliance's general properties.
    */
   public BorgStorageSystem(   StorageSystemId      ssid,
                               CvInstance           cv,
                               BorgManagementPath   mp,
                               String               hsvId,
                               StorageSystemConfigurationBeanI ssCb ) {
      super(ssid);
      mySmp = mp;
      myCvInstance = cv;
      myLogger = SalLoggerFactory.getNewLogger( SalLogAreaEnum.BORG_DEVICE_HANDLER,
                                                SalLogCategoryEnum.OTHER );
      myHsvId = hsvId;
      myStorageSystemConfigurationBean = ssCb;
      // No refresh has completed at this point, so myRefreshCompleteCount is 0 and switching on
      // RSM model mode here only sets the flags and never purges elements.
      syncToConfigBean();
      myRefreshLogger = SalLoggerFactory.getNewLogger(
            SalLogAreaEnum.BORG_DEVICE_HANDLER,
            SalLogCategoryEnum.REFRESH );
      // The monitor's id and name are this system's id and name with a :PerfMon suffix appended.
      myPerfMon = new BorgPerformanceMonitor( ssid.getId().toString() + ":PerfMon",
                                              ssid.getName() + ":PerfMon",
                                              this,
                                              myLogger );
      // Creates the fabricated ungrouped pool for this system. The no-change refresh path compares
      // pool ids with BorgStoragePool.getFabricatedUngroupedStoragePoolId to leave it out.
      BorgStoragePool.createFabricatedUngroupedStoragePool( this );
   }

   public void syncToConfigBean() {
      // *************************************************************************
      // Always reset the member flags from the general properties of the
      // appliance. Switching into RSM model mode after a completed refresh
      // drops the elements that are not part of that model.
      // *************************************************************************
      Object changesOnlyModeStr = getCvInstance().getGeneralProperties().get(
            "SalChangesOnlyMode" );
      // A missing property or any value other than true, ignoring case, turns the flag off: TRUE
      // enables it, yes or 1 does not. The same rule applies to the two properties below.
      if ( (changesOnlyModeStr != null) &&
            ((String)changesOnlyModeStr).equalsIgnoreCase("true") )
         myChangesOnlyMode = true;
      else
         myChangesOnlyMode = false;
      Object extraBorgDebugStr = getCvInstance().getGeneralProperties().get(
            "ExtraBorgDebug" );
      if ( (extraBorgDebugStr != null) &&
            ((String)extraBorgDebugStr).equalsIgnoreCase("true") )
         myExtraBorgDebug = true;
      else
         myExtraBorgDebug = false;
      Object rsmModelModeStr = getCvInstance().getGeneralProperties().get(
            "RsmModelMode" );
      if ( (rsmModelModeStr != null) &&
            ((String)rsmModelModeStr).equalsIgnoreCase("true") ) {
         // Purging happens only on the false-to-true transition, and only after at least one
         // completed refresh. Later calls with the mode already on do nothing more.
         if( !myRsmModelMode && myRefreshCompleteCount > 0 ) {
            removeNonRsmModelElements();
         }
         myRsmModelMode = true;
      }
      else
         myRsmModelMode = false;
   }

   /**
    * Replaces the path that refresh(full, block) forwards to and that is marked deleted along with
    * this system.
    */
   public void setManagementPath( BorgManagementPath mp ) {
      mySmp = mp;
   }

   public SalManagementPath getManagementPath() {
      return mySmp;
   }

   /**
    * Returns the raw firmware string, which stays unknown until a refresh reads the properties.
    */
   public String getVersion() {
      return myFirmwareVersion;
   }

   /**
    * Builds a new capabilities object on every call. The fixed name, path and comment limits are
    * combined with copy types, modes and features that depend on myVcsVersion and the Borg
    * protocol, so the result can change after a refresh updates the version.
    */
   public StorageCapabilities getCapabilities() {

      BaseStorageCapabilities cap = new BaseStorageCapabilities();
      cap.setFirmwareDescription( "VCS " + myFirmwareVersion );

      // Characters rejected in paths. Names additionally reject the backslash and the slash.
      String invalidPathChars = ":|,<>*^~?&+%\"";
      // Each first-character set equals the full set, so a name or path may not start with any
      // character it may not contain.
      String invalidFirstCharOfPath = "" + invalidPathChars;
      String invalidNameChars = invalidPathChars + "\\/";
      String invalidFirstCharOfName = "" + invalidNameChars;

      // *************************************************************************
      // Here we fill in the  Capabilities for the standard actively managed
      // objects.
      // *************************************************************************

      // * Storage System ********************************************************
      BaseElementGenCapabilities ssCap = new BaseElementGenCapabilities();
      // The system, volume and presentation target limits are identical: MAX_NAME_LEN characters
      // for names, 192 for paths, an empty default path and 128-character comments.
      ssCap.setMaxNameLen( MAX_NAME_LEN );
      ssCap.setInvalidNameChars( invalidNameChars );
      ssCap.setInvalidFirstCharOfName( invalidFirstCharOfName );
      ssCap.setMaxPathLen( 192 );
      ssCap.setInvalidPathChars( invalidPathChars );
      ssCap.setInvalidFirstCharOfPath( invalidFirstCharOfPath );
      ssCap.supportsDefaultPath();
      ssCap.setDefaultPath( "" );
      ssCap.setMaxCommentLen( 128 );
      cap.setStorageSystemGenCapabilities( ssCap );

      // **** Volumes **********************************************************
      BaseElementGenCapabilities svCap = new BaseElementGenCapabilities();
      svCap.setMaxNameLen( MAX_NAME_LEN );
      svCap.setInvalidNameChars( invalidNameChars );
      svCap.setInvalidFirstCharOfName( invalidFirstCharOfName );
      svCap.setMaxPathLen( 192 );
      svCap.setInvalidPathChars( invalidPathChars );
      svCap.setInvalidFirstCharOfPath( invalidFirstCharOfPath );
      svCap.supportsDefaultPath();
      svCap.setDefaultPath( "" );
      svCap.setMaxCommentLen( 128 );
      cap.setStorageVolumeGenCapabilities( svCap );

      // **** Consistency Sets *************************************************
      BaseElementGenCapabilities csCap = new BaseElementGenCapabilities();
      csCap.setMaxNameLen( MAX_NAME_LEN );
      csCap.setInvalidNameChars( invalidNameChars );
      csCap.setInvalidFirstCharOfName( invalidFirstCharOfName );
      csCap.setMaxPathLen( 192 );
      csCap.setInvalidPathChars( invalidPathChars );
      csCap.setInvalidFirstCharOfPath( invalidFirstCharOfPath );
      csCap.supportsDefaultPath();
      csCap.setDefaultPath( "" );
      // Consistency sets differ from the other element types: comments are limited to 64
      // characters and may not contain the characters rejected in names.
      csCap.setMaxCommentLen( 64 );
      csCap.setInvalidCommentChars( invalidNameChars );
      cap.setConsistencySetGenCapabilities( csCap );

      // **** Presentation Targets *********************************************
      BaseElementGenCapabilities ptCap = new BaseElementGenCapabilities();
      ptCap.setMaxNameLen( MAX_NAME_LEN );
      ptCap.setInvalidNameChars( invalidNameChars );
      ptCap.setInvalidFirstCharOfName( invalidFirstCharOfName );
      ptCap.setMaxPathLen( 192 );
      ptCap.setInvalidPathChars( invalidPathChars );
      ptCap.setInvalidFirstCharOfPath( invalidFirstCharOfPath );
      ptCap.supportsDefaultPath();
      ptCap.setDefaultPath( "" );
      ptCap.setMaxCommentLen( 128 );
      cap.setPresentationTargetGenCapabilities( ptCap );


      // *************************************************************************
      // The generic "supported features"
      // *************************************************************************
      ArrayList copyTypes = new ArrayList();
      // Clone, the three snapshot kinds and the sync, async and default remote copies are always
      // listed. Mirror clone and advanced async remote copy are listed only when the array feature
      // is available.
      copyTypes.add( CopyType.CLONE );
      if( arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE )) {
         copyTypes.add( CopyType.MIRROR_CLONE );
      }
      copyTypes.add( CopyType.SNAPSHOT_DEFAULT );
      copyTypes.add( CopyType.SNAPSHOT_FULLY_ALLOCATED );
      copyTypes.add( CopyType.SNAPSHOT_SPACE_EFFICIENT );
      copyTypes.add( CopyType.REMOTE_COPY_ASYNC );
      if( arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION ) ) {
         copyTypes.add( CopyType.REMOTE_COPY_ADVANCED_ASYNC );
      }
      copyTypes.add( CopyType.REMOTE_COPY_SYNC );
      copyTypes.add( CopyType.REMOTE_COPY_DEFAULT );
      cap.setSupportedCopyTypes( copyTypes);

      // The supported RAID levels do not depend on the protocol or firmware.
      ArrayList raidLevel = new ArrayList();
      raidLevel.add( RaidLevel.RAID0 );
      raidLevel.add( RaidLevel.RAID1 );
      raidLevel.add( RaidLevel.RAID5 );
      cap.setSupportedRaidLevels( raidLevel );

      // Each mode is added only when csDestModeAvailable accepts it for this system's protocol and
      // VCS version.
      ArrayList rcDestModes = new ArrayList();
      addCsDestinationModeIfAvailable( rcDestModes, ConsistencySetDestinationMode.DESTINATION_NO_MODE );
      addCsDestinationModeIfAvailable( rcDestModes, ConsistencySetDestinationMode.DESTINATION_NO_READ );
      addCsDestinationModeIfAvailable( rcDestModes, ConsistencySetDestinationMode.DESTINATION_READ_ONLY );
      addCsDestinationModeIfAvailable( rcDestModes, ConsistencySetDestinationMode.DESTINATION_READ_WRITE );
      cap.setSupportedRemoteReplicationDestinationModes( rcDestModes );

      ArrayList rcSrcModes = new ArrayList();
      addCsSourceModeIfAvailable( rcSrcModes, ConsistencySetSourceMode.ASYNCHRONOUS_DEST_WRITES);
      addCsSourceModeIfAvailable( rcSrcModes, ConsistencySetSourceMode.AUTO_SUSPEND_ON_LINK_DOWN );
      addCsSourceModeIfAvailable( rcSrcModes, ConsistencySetSourceMode.FAILSAFE );
      addCsSourceModeIfAvailable( rcSrcModes, ConsistencySetSourceMode.FAST_SYNC_ON_LOG_FULL);
      addCsSourceModeIfAvailable( rcSrcModes, ConsistencySetSourceMode.NO_AUTO_SUSPEND_ON_LINK_DOWN );
      addCsSourceModeIfAvailable( rcSrcModes, ConsistencySetSourceMode.NO_FAILSAFE );
      addCsSourceModeIfAvailable( rcSrcModes, ConsistencySetSourceMode.NO_FAST_SYNC_ON_LOG_FULL );
      addCsSourceModeIfAvailable( rcSrcModes, ConsistencySetSourceMode.SYNCHRONOUS_DEST_WRITES);
      cap.setSupportedRemoteReplicationSourceModes( rcSrcModes );

      // Each feature is listed only when arrayFeatureAvailable returns true for the current
      // protocol and firmware, and the list keeps the order of the calls below.
      ArrayList supportedArrayFeatures = new ArrayList();
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.CONTROLLER_CPU_REPORTING );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.CREATE_EVA_CONTAINER );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.CREATE_EVA_HOST );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.CREATE_EVA_STORAGE_POOL );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.CREATE_EVA_FOLDER );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.CREATE_EVA_STORAGE_VOLUME );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.PRESENTATION_TO_EVA_HOST );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_DESTINATION_VRAID );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_DYNAMIC_LOG_CONTROL );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_FAILOVER );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_FULL_COPY_CONTROL );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_HOME_FLAG );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_INTERSITE_LATENCY );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_LINK_RECOVERY_RESYNC_POLICY );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_LOG_DISK_PLACEMENT );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_NO_READ_DESTINATION );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_REMOVE_MEMBER_DELETE_REPLICA );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_REMOVE_MEMBER_LEAVE_REPLICA );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_TUNNEL_SELECTION );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.REMOTE_REPLICATION_OF_UNPRESENTED_VDS );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.SNAPCLONE_DIFFERENT_VRAID );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.SNAPCLONE_EVA );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.SNAPCLONE_EVA_DELETE_ENHANCEMENTS );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.SNAPSHOT_DIFFERENT_VRAID );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.SNAPSHOT_EVA_FULLY_ALLOCATED );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.SNAPSHOT_EVA_SPACE_EFFICIENT );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.STORAGE_VOLUME_WRITE_CACHE_CONTROL );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.STORAGE_VOLUME_PREFERRED_PATH_CONTROL );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.STORAGE_VOLUME_READ_CACHE_CONTROL );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.STORAGE_VOLUME_MIRROR_CACHE_CONTROL );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.STORAGE_VOLUME_SET_WWN );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER);
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER_NON_VALIDATED );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_MIRROR_CLONE );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_PREFERRED_PORT );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_SNAPSHOT_RESTORE );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_MIRROR_CLONE_RESTORE );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_MIRROR_SNAPSHOT_RESTORE );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_MULTIMIRROR_CLONE_OPERATIONS );      
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_CONVERT_SNAP_TO_VD );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_LUN_EXPAND );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_LUN_SHRINK );
      addFeatureIfAvailable( supportedArrayFeatures,
                             StorageArrayFeatureEnum.EVA_CREATE_MIRROR_CLONE_ON_DRGROUP );      
      cap.setSupportedArrayFeatures( supportedArrayFeatures );

      // These limits step up at VCS version 4: replication links from 1 to 2, DR volumes from 128
      // to 256, volumes per consistency set from 8 to 32.
      cap.setMaxRemoteReplicationLinks( this.getMaxRemoteReplicationLinks() );
      cap.setMaxRemoteReplicatedStorageVolumes( this.getMaxDrVDs() );
      cap.setMaxStorageVolumesInConsistencySet( this.getMaxStorageVolumesInConsistencySet() );

      return cap;
   }

   /**
    * Example: VCS 5 over protocol 3 allows 16 snapshots, while VCS 5 over protocol 2, or VCS 4
    * over any protocol, allows 7.
    */
   int getMaxSnapshots() {
      // Depends on both the VCS version and the borg protocol level
      if ( (myVcsVersion.getValue() >= 5 ) &&
           (myCvInstance.getBorgProtocol().getValue() >= 3) )
         return 16;
      else
         return 7;
   }

   /**
    * Example: VCS 8 over protocol 3 allows 1 mirror, while VCS 7, or any version over protocol 2,
    * allows none.
    */
   int getMaxMirrors() {
      // Depends on both the VCS version and the borg protocol level
      if ( (myVcsVersion.getValue() >= 8 ) &&
           (myCvInstance.getBorgProtocol().getValue() >= 3) )
         return 1;
      else
         return 0;
   }

   /**
    * Returns the ids of live pools, or an empty list while the appliance is disabled.
    */
   public List listStoragePools() {
      ArrayList list = new ArrayList();
      if ( !myCvInstance.isDisabled() ) {
         // The keys are copied into a new list first, so a cache rebuild during the walk does not
         // disturb the iteration. Keys whose pool is null or marked deleted are skipped.
         List sps = new ArrayList( myStoragePoolsCache.keySet() );
         Iterator spit = sps.iterator();
         while (spit.hasNext()) {
            StoragePoolId spid = (StoragePoolId)spit.next();
            BorgStoragePool sp = (BorgStoragePool)myStoragePoolsCache.get(spid);
            if ( (sp != null) && (!sp.isDeleted()) ) {
               list.add(spid);
            }
         }
      }
      return list;
   }

   /**
    * Returns MB as computed by updateAdditionalInfo: 0 before the first update and after a parse
    * failure.
    */
   public long getCapacity() {
      return myCapacityMb;
   }
   
   /**
    * A cached pool that is marked deleted is reported as not found, the same as a missing one.
    */
   public StoragePool getStoragePool(StoragePoolId spid)
         throws SystemElementNotFoundException {
      if ( myCvInstance.isDisabled() ) {
         throw new SystemElementNotFoundException( "Appliance disabled", 2310399385399197731L );
      }
      BorgStoragePool sp = (BorgStoragePool)myStoragePoolsCache.get(spid);
      if ( (sp != null) && (!sp.isDeleted()) ) {
         return sp;
      }
      else
         throw new SystemElementNotFoundException( spid.getName() + " Not found.", 2310364201027109414L);
   }

   /**
    * Returns the ids of live volumes from a copy of the keys; an empty list while the appliance is
    * disabled.
    */
   public List listStorageVolumes() {
      if ( myCvInstance.isDisabled() ) {
         return new ArrayList();
      }
      
      ArrayList list = new ArrayList();

      List svids = new ArrayList( myStorageVolumesCache.keySet() );
      Iterator vit = svids.iterator();
      while (vit.hasNext()) {
         StorageVolumeId svid = (StorageVolumeId)vit.next();
         BorgStorageVolume bsv = (BorgStorageVolume)myStorageVolumesCache.get(svid);
         // Volumes still being built by a blocking create (myConstructorIsBlocking) are left out
         // of the list; getStorageVolume does not apply this filter.
         if ( (bsv != null) && (!bsv.isDeleted()) && (!bsv.myConstructorIsBlocking) ) {
            list.add(svid);
         }
      }
      return list;
   }

   /**
    * Same pattern for disk drives: copy of the keys, then skip null and deleted entries.
    */
   public List listStorageDiskDrives() {
      if ( myCvInstance.isDisabled() ) {
         return new ArrayList();
      }
      
      ArrayList list = new ArrayList();

      List sdids = new ArrayList( myStorageDiskDriveCache.keySet() );
      Iterator dit = sdids.iterator();
      while (dit.hasNext()) {
         StorageDiskDriveId sdid = (StorageDiskDriveId)dit.next();
         BorgStorageDiskDrive bsd = (BorgStorageDiskDrive)myStorageDiskDriveCache.get(sdid);
         if ( (bsd != null) && (!bsd.isDeleted()) ) {
            list.add(sdid);
         }
      }
      return list;
   }

    /**
     * Package-private, unlike the other list methods, with the same disabled, null and deleted
     * filtering.
     */
    List listStorageDiskShelves() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List sdids = new ArrayList(myStorageDiskShelfCache.keySet());
        Iterator dit = sdids.iterator();
        while( dit.hasNext() ) {
            StorageDiskShelfId sdid = (StorageDiskShelfId) dit.next();
            BorgStorageDiskShelf bsd = (BorgStorageDiskShelf) myStorageDiskShelfCache.get(sdid);
            if( (bsd != null) && !bsd.isDeleted() )
                list.add(sdid);
        }

        return list;
    }

    /**
     * Lists live controller shelves from a copy of the keys; empty while the appliance is
     * disabled.
     */
    public List listStorageControllerShelves() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List sdids = new ArrayList(myStorageControllerShelfCache.keySet());
        Iterator dit = sdids.iterator();
        while( dit.hasNext() ) {
            StorageControllerShelfId sdid = (StorageControllerShelfId) dit.next();
            BorgStorageControllerShelf bsd = (BorgStorageControllerShelf) myStorageControllerShelfCache.get(sdid);
            if( (bsd != null) && !bsd.isDeleted() )
                list.add(sdid);
        }

        return list;
    }

    /**
     * Lists live controllers from a copy of the keys; updateAdditionalInfo uses this list to embed
     * controller info.
     */
    public List listStorageControllers() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List scids = new ArrayList(myStorageControllerCache.keySet());
        Iterator cit = scids.iterator();
        while( cit.hasNext() ) {
            StorageControllerId scid = (StorageControllerId) cit.next();
            BorgStorageController bsc = (BorgStorageController) myStorageControllerCache.get(scid);
            if( (bsc != null) && !bsc.isDeleted() )
                list.add(scid);
        }

        return list;
    }

    /**
     * Lists live cabinets from a copy of the keys; empty while the appliance is disabled.
     */
    public List listStorageCabinets() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List scids = new ArrayList(myStorageCabinetCache.keySet());
        Iterator cit = scids.iterator();
        while( cit.hasNext() ) {
            StorageCabinetId scid = (StorageCabinetId) cit.next();
            BorgStorageCabinet bsc = (BorgStorageCabinet) myStorageCabinetCache.get(scid);
            if( (bsc != null) && !bsc.isDeleted() )
                list.add(scid);
        }

        return list;
    }

    /**
     * Returns every live folder at any depth, whereas listRootFolders keeps only the folders
     * reporting isRootFolder.
     */
    public List listAllFolderIds() {

        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List fs = new ArrayList(myFolderCache.keySet());
        Iterator fit = fs.iterator();
        while( fit.hasNext() ) {
            FolderId fid = (FolderId) fit.next();
            BorgFolder f = (BorgFolder) myFolderCache.get(fid);
            if( (f != null) && !f.isDeleted()) 
                list.add(fid);
        }

        return list;
    }


    /**
     * Throws with the volume's name when it is missing or marked deleted; constructing volumes are
     * returned.
     */
    public StorageVolume getStorageVolume(StorageVolumeId svid)
        throws SystemElementNotFoundException {

        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgStorageVolume bsv = (BorgStorageVolume) myStorageVolumesCache.get(svid);
        if( (bsv != null) && !bsv.isDeleted())
            return bsv;

        throw new SystemElementNotFoundException(svid.getName() +
						 " StorageVolume Not found.", 2310399385399197700L);
    }

    /**
     * Throws when the drive is missing or marked deleted.
     */
    public StorageDiskDrive getStorageDiskDrive(StorageDiskDriveId sdid) 
        throws SystemElementNotFoundException {

        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgStorageDiskDrive bsd = (BorgStorageDiskDrive) myStorageDiskDriveCache.get(sdid);
        if( (bsd != null) && !bsd.isDeleted())
            return bsd;

        throw new SystemElementNotFoundException(sdid.getName() +
						 " Not found.", 2310399385399197765L);
    }
    /**
     * Package-private lookup with the same disabled and deleted rules as the public getters.
     */
    StorageDiskShelf getStorageDiskShelf(StorageDiskShelfId shid)
        throws SystemElementNotFoundException {

        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgStorageDiskShelf bsd = (BorgStorageDiskShelf) myStorageDiskShelfCache.get(shid);
        if( (bsd != null) && !bsd.isDeleted())
            return bsd;

        throw new SystemElementNotFoundException(shid.getName() +
						 " Not found.", 2310364201027109411L);
    }

    /**
     * Package-private lookup of a controller shelf, same rules.
     */
    StorageControllerShelf getStorageControllerShelf(StorageControllerShelfId shid)
        throws SystemElementNotFoundException {

        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgStorageControllerShelf bsd = (BorgStorageControllerShelf) myStorageControllerShelfCache.get(shid);
        if( (bsd != null) && !bsd.isDeleted() )
            return bsd;

        throw new SystemElementNotFoundException(shid.getName() +
						 " Not found.", 2310364201027109411L);
    }

    /**
     * Throws for a disabled appliance or a missing or deleted cabinet.
     */
    public StorageCabinet getStorageCabinet(StorageCabinetId scid) throws SystemElementNotFoundException {
        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgStorageCabinet bsc = (BorgStorageCabinet) myStorageCabinetCache.get(scid);
        if( (bsc != null) && !bsc.isDeleted() )
            return bsc;

        throw new SystemElementNotFoundException(scid.getName() +
						 " Not found.", 2310364201027109411L);
    }

    /**
     * Throws for a disabled appliance or a missing or deleted controller.
     */
    public StorageController getStorageController(StorageControllerId scid) throws SystemElementNotFoundException {
        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);
        
        BorgStorageController bsc = (BorgStorageController) myStorageControllerCache.get(scid);
        if( (bsc != null) && !bsc.isDeleted() )
            return bsc;
                                                     
        throw new SystemElementNotFoundException(scid.getName() +
                                                 " Not found.", 2310364201027109411L);
    }


    /* Folder Methods */

    public List listRootFolders() {

        // Lists live folders whose isRootFolder is true, from a copy of the keys.
        ArrayList list = new ArrayList();
        if( myCvInstance.isDisabled() )
            return list;

        List fs = new ArrayList(myFolderCache.keySet());
        Iterator fit = fs.iterator();
        while( fit.hasNext() ) {
            FolderId fid = (FolderId) fit.next();
            BorgFolder f = (BorgFolder) myFolderCache.get(fid);
            if( (f != null) && !f.isDeleted() && f.isRootFolder() )
                list.add(fid);
        }

        return list;
    }


    /**
     * Throws for a disabled appliance or a missing or deleted folder.
     */
    public Folder getFolder(FolderId fid) throws SystemElementNotFoundException {
        if( myCvInstance.isDisabled() )
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);

        BorgFolder f = (BorgFolder) myFolderCache.get(fid);
        if( (f != null) && !f.isDeleted() )
            return f;

        throw new SystemElementNotFoundException(fid.getName() + " Not found.",
						 2310364201027109414L);
    }

    /* Folder creation and deletion */

     public FolderId createFolder(String name, FolderId parentId)
	throws SystemElementNotFoundException, SalServerException {

	 // A disabled appliance is reported as SalServerException here, while the getters throw
	 // SystemElementNotFoundException for the same case.
	 if( myCvInstance.isDisabled() )
	     throw new SalServerException("Appliance disabled", 2310399385399197731L);
         
         // Renames the calling thread after the operation for log output; the old name is not put
         // back.
         Thread.currentThread().setName(getName() + ":" + "createFolder");
         BorgConnection connection = null;
	 try {
	     // A new MANAGE-role connection is opened for this one operation and closed in the finally
	     // block.
	     connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	     // throwSSEConnectionException always throws, so a failed connect leaves the try block
	     // through finally.
	     if( ! connection.connect() )
		 throwSSEConnectionException("create folder", null);
	     BorgTransaction transaction = new BorgTransaction(connection);

	     // The parent id is cast to String, so parentId must carry a String id.
	     if( ! transaction.execTransaction(BorgMessages.getCreateFolderRequest(getHsvId(),
                                                                                   (String) parentId.getId(), name))) {
                 // Response code 600054 switches the system to unmanaged before the failure is
                 // reported; the other operations make the same check.
                 if( transaction.getResponseCode() == 600054) {
                     setUnmanaged();
                 }
		 SalServerException e =
		     new SalServerException("create folder failed: "
                                            + " - " + CvInstance.ourExtApiName + " error: Code="
					    + transaction.getResponseCode() +
					    ", Description=" + transaction.getResponseDecription(),
					    2310364201027109427L);
		 myLogger.log1(e.toString());
		 throw e;
	     }

	     // objectid in the response is the new folder's id. A BorgNoSuchElementException from this
	     // block is rethrown below as SalServerException.
	     String hsvId = BorgMessages.getFirstElementValue(transaction, "objectid");
	     FolderId fid = new FolderId(hsvId, name, getStorageSystemId());
	     // The new folder is refreshed from the array and then read back from myFolderCache, so
	     // the returned id is the cached one; this needs refreshFromArray to have put the folder
	     // into the cache.
	     BorgFolder bf = new BorgFolder(fid, this);
	     bf.refreshFromArray(connection);

	     bf = (BorgFolder) myFolderCache.get(fid);
	     return bf.getFolderId();

	 }
	 catch( BadConnection bce) {
		 // A BadConnection during the transaction becomes SalServerException; the return only
		 // satisfies the compiler, since the call always throws.
		 throwSSEConnectionException("create folder", bce);
		 return null;
	 }
         catch( BorgNoSuchElementException bnse ) {
	     String msg = "createFolder " + getName();
	     myLogger.logException(msg, bnse);
	     SalServerException sme =
		 new SalServerException(msg + ", NoSuchElementException exception: " 
				   + bnse.toString(), 2310399385399197743L);
	     throw sme;
	 }
	 finally {
		if( connection != null )
			connection.disconnect();
                // The folder timestamp is stamped even when the create failed.
                setFoldersUpdated();
         }
	
     }


    /**
     * Throws for a missing folder before connecting, then deletes it on the array, marks it
     * deleted locally and refreshes the tree under its former parent.
     */
    public void deleteFolder(FolderId folderId)
	throws SystemElementNotFoundException, SalServerException {

	 if( myCvInstance.isDisabled() )
	     throw new SalServerException("Appliance disabled", 2310399385399197731L);
         // Looked up before any array traffic, so a missing or deleted folder fails with
         // SystemElementNotFoundException.
         BorgFolder folder = (BorgFolder) getFolder(folderId);
         Thread.currentThread().setName(getName() + ":" + "deleteFolder");
         BorgConnection connection = null;
	 try {
	     connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	     if( ! connection.connect() )
		 throwSSEConnectionException("delete folder", null);
	     BorgTransaction transaction = new BorgTransaction(connection);

	     if( ! transaction.execTransaction(BorgMessages.getDeleteFolderRequest(getHsvId(),
										folderId.getId().toString()))) {
                 if( transaction.getResponseCode() == 600054) {
                     setUnmanaged();
                 }
		 SalServerException e =
		     new SalServerException("delete folder failed: "
                                            + " - " + CvInstance.ourExtApiName + " error: Code="
					    + transaction.getResponseCode() +
					    ", Description=" + transaction.getResponseDecription(),
					    2310399385399197768L);
		 myLogger.log1(e.toString());
		 throw e;
	     }

	    // After a successful delete the folder is marked deleted in place and the subtree of its
	    // former parent is refreshed.
	    folder.setDeleted();
	    BorgFolder.refreshFolderTreeFromId(this, connection, folder.myParentIdStr, "");	     
	 }
	 catch( BadConnection bce) {
		 throwSSEConnectionException("delete folder", bce);
		 return;
	 }
	 finally {
         if( connection != null )
             connection.disconnect();
         setFoldersUpdated();
	 }


     }


    /* Storage Pools */


    public StoragePoolId createEvaStoragePool(String name,
		      int numberOfDisks,
		      EvaStoragePoolSparePolicyEnum sparePolicy,
		      EvaStoragePoolDiskTypeEnum dType,
		      int occupancyAlarmPercent,
              String comments)
              throws SalServerException {

	 if( myCvInstance.isDisabled() )
	     throw new SalServerException("Appliance disabled", 2310399385399197731L);

         // Read before the create, so that the disks this pool listed then can be refreshed
         // afterwards; null when no pool has that name.
         BorgStoragePool ungrouped = getStoragePoolByName("Ungrouped Disks");

        Thread.currentThread().setName(getName() + ":" + "createEvaStoragePool");
        BorgConnection connection = null;
	 try {
	     connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	     if( ! connection.connect() )
		 throwSSEConnectionException("create storage pool", null);

	     BorgTransaction transaction = new BorgTransaction(connection);
	     // The request carries the name, disk count, spare policy, disk type, occupancy alarm and
	     // comments unchanged.
	     if( ! transaction.execTransaction(BorgMessages.getCreateStoragePoolRequest(getHsvId(),
                                                                                        name, numberOfDisks,
                                                                                        sparePolicy, dType,
                                                                                        occupancyAlarmPercent, comments))) {
                 if( transaction.getResponseCode() == 600054) {
                     setUnmanaged();
                 }
		 SalServerException e =
		     new SalServerException("create storage pool failed: "
                                            + " - " + CvInstance.ourExtApiName + " error: Code="
					    + transaction.getResponseCode() +
					    ", Description=" + transaction.getResponseDecription(),
					    2310364201027109427L);
		 myLogger.log1(e.toString());
		 throw e;
	     }

	     String hsvId = BorgMessages.getFirstElementValue(transaction, "objectid");
	     StoragePoolId spid = new StoragePoolId(hsvId, name, getStorageSystemId());
	     BorgStoragePool sp = new BorgStoragePool(spid, this);
	     sp.refreshFromArray(connection);

	     // Read back from the cache as in createFolder; its myParentId then chooses the folder
	     // subtree to refresh.
	     sp = (BorgStoragePool) myStoragePoolsCache.get(spid);
             if( ungrouped != null ) {
                 List ugl = ungrouped.listStorageDiskDrives();
                 BorgStorageDiskDrive.refreshSelectedDiskDrives(this, connection, ugl);
             }

             // Disk-to-pool membership is recomputed after the disk refresh, and the folder tree
             // above the new pool is refreshed.
             BorgStoragePool.updateStoragePoolDiskMembership(this);
             BorgFolder.refreshFolderTreeFromId(this, connection, sp.myParentId, "");

	     return sp.getStoragePoolId();

	 }
	 catch( BadConnection bce) {
		 throwSSEConnectionException("create storage pool", bce);
		 return null;
	 }
         catch( BorgNoSuchElementException bnse ) {
	     String msg = "createEvaStoragePool " + getName();
	     myLogger.logException(msg, bnse);
	     SalServerException sme =
		 new SalServerException(msg + ", NoSuchElementException exception: "
				   + bnse.toString(), 2310399385399197743L);
	     throw sme;
	 }
	 finally {
		if( connection != null )
			connection.disconnect();
                setSpUpdated();
         }
     }

    /**
     * Case-insensitive match on the id's name with no deleted check, returning the first match in
     * key-set order, or null. For example, ungrouped disks matches a pool named Ungrouped Disks.
     */
    BorgStoragePool getStoragePoolByName(String poolName)
	{

		// Walks the live key set, not a copy.
		Iterator spidIt = myStoragePoolsCache.keySet().iterator();
		while (spidIt.hasNext()) {
			StoragePoolId spid = (StoragePoolId) spidIt.next();
			if (spid.getName().equalsIgnoreCase(poolName))
				return (BorgStoragePool) myStoragePoolsCache.get(spid);
		}
		return null;

	}


    /**
     * Deletes the pool on the array, marks it deleted locally, refreshes the disks it held,
     * recomputes disk membership and refreshes the folder tree above it.
     */
    public void deleteStoragePool(StoragePoolId spid)
	throws SystemElementNotFoundException, SalServerException {

	 if( myCvInstance.isDisabled() )
	     throw new SalServerException("Appliance disabled", 2310399385399197731L);
         // The pool and its disk list are read before the delete, so those disks can be refreshed
         // after they leave the pool.
         BorgStoragePool pool = (BorgStoragePool) getStoragePool(spid);
         List disks = pool.listStorageDiskDrives();
         Thread.currentThread().setName(getName() + ":" + "deleteStoragePool");
        BorgConnection connection = null;
	 try {
	     connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	     if( ! connection.connect() )
		 throwSSEConnectionException("delete storage pool", null);
	     BorgTransaction transaction = new BorgTransaction(connection);

	     if( ! transaction.execTransaction(BorgMessages.getDeleteStoragePoolRequest(getHsvId(),
										spid.getId().toString()))) {
                 if( transaction.getResponseCode() == 600054) {
                     setUnmanaged();
                 }
		 SalServerException e =
		     new SalServerException("delete storage pool failed: "
                                            + " - " + CvInstance.ourExtApiName + " error: Code="
					    + transaction.getResponseCode() +
					    ", Description=" + transaction.getResponseDecription(),
					    2310399385399197775L);
		 myLogger.log1(e.toString());
		 throw e;
	     }

	    // The pool is marked deleted before its former disks are refreshed and membership
	    // recomputed.
	    pool.setDeleted();
            BorgStorageDiskDrive.refreshSelectedDiskDrives(this, connection, disks);
            BorgStoragePool.updateStoragePoolDiskMembership(this);
            BorgFolder.refreshFolderTreeFromId(this, connection, pool.myParentId, "");
	 }
	 catch( BadConnection bce) {
		 throwSSEConnectionException("delete storage pool", bce);
		 return;
	 }
	 finally {
		if( connection != null )
			connection.disconnect();
                setSpUpdated();
         }
     }

     /**
      * Moves a volume or host into another folder. Only ids whose runtime class is exactly
      * StorageVolumeId or PresentationTargetId are accepted.
      */
     public void moveToFolder(SystemId sid, FolderId destId)
	throws SystemElementNotFoundException, SalServerException {

	 if( myCvInstance.isDisabled() )
	     throw new SalServerException("Appliance disabled", 2310399385399197731L);
         BorgStorageVolume bsv =  null;
         BorgHostComputerSystem bhcs = null;
         String originalParentId = "";
         String objectId = "";

         // Compared with == on Class objects, so subclasses of these id classes fall through to
         // the unsupported branch.
         if( ((Object) sid).getClass() == StorageVolumeId.class) {
             bsv = (BorgStorageVolume) getStorageVolume((StorageVolumeId) (Object) sid);
             if( bsv == null )
                 throw new SalServerException("StorageVolume not found in cache", 2310364201027109411L);
             objectId = (String) sid.getId();
             // The current folder's parent id is kept so the subtree at the old location can be
             // refreshed after the move; it stays empty when the element has no folder.
             if( bsv.myFolder != null )
                 originalParentId = bsv.myFolder.myParentIdStr;
         }
         else if( ((Object) sid).getClass() == PresentationTargetId.class) {
             bhcs = (BorgHostComputerSystem) getPresentationTarget((PresentationTargetId) sid);
             if( bhcs == null )
                 throw new SalServerException("PresentationTarget not found in cache", 2310364201027109411L);
             objectId = (String) sid.getId();
             if( bhcs.myFolder != null )
                 originalParentId = bhcs.myFolder.myParentIdStr;
         }
         else
             throw new SalServerException("Only moving StorageVolumeId and PresentationTargetId are supported.", 2310364201027108865L);

         Thread.currentThread().setName(getName() + ":" + "moveToFolder");
         BorgConnection connection = null;
	 try {
	     connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	     if( ! connection.connect() )
		 throwSSEConnectionException("moving to folder", null);
	     BorgTransaction transaction = new BorgTransaction(connection);

	     if( ! transaction.execTransaction(BorgMessages.getMoveToFolderRequest(getHsvId(),
                                                                                   objectId,
                                                                                   (String) destId.getId()))) {
                 if( transaction.getResponseCode() == 600054) {
                     setUnmanaged();
                 }
		 SalServerException e =
		     new SalServerException("move to folder failed: "
                                            + " - " + CvInstance.ourExtApiName + " error: Code="
					    + transaction.getResponseCode() +
					    ", Description=" + transaction.getResponseDecription(),
					    2310399385399197769L);
		 myLogger.log1(e.toString());
		 throw e;
	     }
             // Refreshes the moved element and its folder, now the new one, then the subtree under
             // the old parent.
             if (bsv != null) {
                 bsv.refreshFromArray(connection);
                 if( bsv.myFolder != null )
                    bsv.myFolder.refreshFromArray(connection);
             }
             else if( bhcs != null ) {
                 bhcs.refreshFromArray(connection);
                 if( bhcs.myFolder != null )
                    bhcs.myFolder.refreshFromArray(connection);
            }
             BorgFolder.refreshFolderTreeFromId(this, connection, originalParentId, "");
	 }
	 catch( BadConnection bce) {
		 throwSSEConnectionException("move to folder", bce);
		 return;
	 }
	 finally {
		if( connection != null )
			connection.disconnect();
                setFoldersUpdated();
         }
     }


     /**
      * Reads the LUN index, which refresh rebuilds from all cached volume ids after updating
      * volumes. Returns null for an unknown WWN or when the lookup throws.
      */
     StorageVolumeId getStorageVolumeId(WWN128 lunId) {
         StorageVolumeId ret = null;
         try {
             ret = (StorageVolumeId) myStorageVolumesLunIdIndex.get(lunId);
         }
         catch( Exception ex) {
             myRefreshLogger.logIgnoredException(ex);
         }

         return ret;
     }

	/**
	 * Rebuilds the index under its write lock: clear it, then add each cached volume id that has a
	 * WWN. Volumes marked deleted are included because the cache keeps them, and when two ids
	 * share a WWN the one iterated last wins.
	 */
	private void updateStorageVolumeByLunIdIndex() {
		try {
			myStorageVolumesLunIdIndex.lockWrite();
			myStorageVolumesLunIdIndex.clear();
			Iterator vdIt = myStorageVolumesCache.keySet().iterator();
			while (vdIt.hasNext()) {
				StorageVolumeId svid = (StorageVolumeId) vdIt.next();
				WWN128 wwn = svid.getWwn();
				if (wwn != null) {
					myStorageVolumesLunIdIndex.put(svid.getWwn(), svid);
				}
			}
		} catch (Exception ex) {
			myRefreshLogger.logIgnoredException(ex);
		} finally {
			// The write lock is released even when the rebuild threw.
			myStorageVolumesLunIdIndex.unlock();
		}

	}

	/**
	 * Refreshes the volume first, sends the delete and then polls until the array reports the
	 * volume gone, before refreshing its clone source and its folder subtree.
	 */
	public void deleteStorageVolume(StorageVolumeId svid) throws SalServerException, SystemElementNotFoundException {
		if (myCvInstance.isDisabled()) {
			throw new SalServerException("Appliance disabled", 2310399385399197731L);
		}

		// If the name cannot be read, an empty name is used in the log and error text.
		String name;
		try {
			name = svid.getName();
		} catch (Exception err) {
			name = "";
		}

		myLogger.log3(getName() + ":" + "deleteStorageVolume" + ":" + name);
		Thread.currentThread().setName(getName() + ":" + "deleteStorageVolume" + ":" + name);
		// Throws SystemElementNotFoundException when the volume is missing or already marked
		// deleted in the cache.
		BorgStorageVolume bsv = (BorgStorageVolume) getStorageVolume(svid);

		// The parent folder id is saved before the delete because the folder subtree is refreshed
		// from it at the end.
		String folderIdStr = bsv.myParentId;

		try {
			// The volume is read again first so that a delete done elsewhere is noticed; in that
			// case the method returns without sending a request.
			bsv.refreshFromArray();
		} catch (SalServerException sse) {
			// The refresh error is prefixed with the volume name and keeps its own error code.
			throw new SalServerException("deleteStorageVolume (refresh) error for " + name + sse.getMessage(), sse.getErrorCode());
		}

		if (bsv.isDeleted()) {
			myLogger.log3(getName() + ":" + "deleteStorageVolume" + ":" + name + " - was deleted outside RSM");
			return;
		}

		BorgConnection connection = null;

		boolean waitNeeded = false;

		// The clone source is captured now and refreshed after the delete.
		BorgStorageVolume cloneSrc = bsv.myCloneSrc;

		try {
			connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			boolean connectOk = connection.connect();
			if (!connectOk) {
				throwSSEConnectionException("delete storage volume", null);
			}

			BorgTransaction borgTransaction = new BorgTransaction(connection);

			// Success means only that the array accepted the request; the loop below waits until
			// the volume is gone.
			if (borgTransaction.execTransaction(BorgMessages.getDeleteStorageVolumeRequest(getHsvId(), svid.getId().toString()))) {
				waitNeeded = true;
			} else {
				// Response code 9012 marks the volume deleted locally, with no error and no wait.
				if (borgTransaction.getResponseCode() == 9012) {
					bsv.setDeleted();
				} else {
					if (borgTransaction.getResponseCode() == 600054) {
						this.setUnmanaged();
					}
					SalServerException sme = new SalServerException("deleteStorageVolume error for " + name + " - " + CvInstance.ourExtApiName + " error: Code = " + borgTransaction.getResponseCode() + ", Description = "
							+ borgTransaction.getResponseDecription(), 2310399385399197745L);
					myLogger.log1(sme.toString());
					throw sme;
				}
			}
		} catch (BadConnection bce) {
			throwSSEConnectionException("delete storage volume", bce);
		} finally {
			if (connection != null)
				connection.disconnect();
			setSvUpdated();
		}

		// poll the array until it reports the volume as deleted
		if (waitNeeded) {
			// Polls for up to 120 s: 2 s between each of the first 10 polls, then 10 s, so the
			// first ten retries take about 20 s before the slower pace starts.
			long startWaitTime = System.currentTimeMillis();
			int retries = 0;
			while ((System.currentTimeMillis() - startWaitTime) < (120 * 1000)) {
				myLogger.log3("low level refreshing " + bsv.getName() + " - waiting for delete to complete");
				bsv.refreshFromArray(connection);
				if (bsv.isDeleted())
					break;
				try {
					if (retries < 10) {
						Thread.sleep(2000);
						retries++;
					} else {
						Thread.sleep(10000);
					}
				} catch (InterruptedException ex) {
					myLogger.logIgnoredException(ex);
				}
			}
		}

		// Errors while refreshing the clone source are logged and ignored, so they do not turn a
		// finished delete into a failure.
		if (cloneSrc != null)
			try {
				cloneSrc.refreshFromArray();
			} catch (Exception ignore) {
				myLogger.logIgnoredException(ignore);
			}

		// The folder subtree under the volume's former parent is refreshed after the wait.
		BorgFolder.refreshFolderTreeFromId(this, connection, folderIdStr, "");

	}

	/**
	 * Keeps only the ids of type STORAGE_CONSISTENCY_SET and fails them over with one batched
	 * request, without suspending links and without sending events.
	 */
	public void multipleFailover(List soids) throws SalServerException, SalServerException {

		List conSets = new ArrayList();
		Iterator it = soids.iterator();
		while (it.hasNext()) {
			StorageObjectId soid = (StorageObjectId) it.next();
			if (soid.getStorageObjectType().equals(StorageObjectType.STORAGE_CONSISTENCY_SET)) {
				conSets.add(soid);
			}
		}
		failover(conSets, false, null);
	}

	/**
	 * Same filtering, but events are sent to eventDest when it is non-empty.
	 */
	public void multipleFailover(List soids, String eventDest) throws SalServerException, SalServerException {

		List conSets = new ArrayList();
		Iterator it = soids.iterator();
		while (it.hasNext()) {
			StorageObjectId soid = (StorageObjectId) it.next();
			if (soid.getStorageObjectType().equals(StorageObjectType.STORAGE_CONSISTENCY_SET)) {
				conSets.add(soid);
			}
		}
		failover(conSets, false, eventDest);
	}

	/**
	 * Forced-suspend variant: failover sends one suspend-on-failover request per group instead of
	 * the batched fast failover.
	 */
	public void multipleFailoverForcedSuspend(List soids) throws SalServerException, SalServerException {

		List conSets = new ArrayList();
		Iterator it = soids.iterator();
		while (it.hasNext()) {
			StorageObjectId soid = (StorageObjectId) it.next();
			if (soid.getStorageObjectType().equals(StorageObjectType.STORAGE_CONSISTENCY_SET)) {
				conSets.add(soid);
			}
		}

		failover(conSets, true, null);
	}

	/**
	 * Forced-suspend variant that also sends events to eventDest.
	 */
	public void multipleFailoverForcedSuspend(List soids, String eventDest) throws SalServerException, SalServerException {

		List conSets = new ArrayList();
		Iterator it = soids.iterator();
		while (it.hasNext()) {
			StorageObjectId soid = (StorageObjectId) it.next();
			if (soid.getStorageObjectType().equals(StorageObjectType.STORAGE_CONSISTENCY_SET)) {
				conSets.add(soid);
			}
		}

		failover(conSets, true, eventDest);
	}

	/**
	 * Resolves each id to a group, swaps a source group for its destination counterpart, rejects
	 * any group that cannot fail over, and then either suspends groups one at a time (suspendLink)
	 * or sends one batched fast-failover request and retries the failures. Afterwards both ends of
	 * every successful group are refreshed, and any failure is thrown.
	 */
	void failover(List conSets, boolean suspendLink, String eventDest) throws SalServerException {

		ArrayList conSetsToFailover = new ArrayList();
		ArrayList conSetsFailedOverOk = new ArrayList();

		Iterator it = conSets.iterator();
		while (it.hasNext()) {
			StorageObjectId soid = (StorageObjectId) it.next();
			try {
				// An id that resolves to no group raises an exception on the next line, which the
				// generic handler below logs before moving on to the next id.
				BorgDrmGroup conSet = getBorgDrmGroup(soid);
				// a source group is failed over through its destination group
				if (conSet.isSource() && conSet.myBstsy != null) {
					BorgDrmGroup dest = conSet.myBstsy.getTargetBorgDrmGroup();
					if (dest != null)
						conSet = dest;
				}

				if (conSet.canFailover()) {
					// contains keeps a group from being queued twice when both of its ends were
					// passed in.
					if (!conSetsToFailover.contains(conSet)) {
						this.myLogger.log3("Preparing to failover " + conSet.getName());
						conSetsToFailover.add(conSet);
					}
				} else {
					SalServerException e = new SalServerException("failover failed: " + conSet.getName() + " - Cannot be failed over in current state", 2310399385399197746L);
					this.myLogger.log1(e.toString());
					throw e;

				}
			} catch (SalServerException e) {
				// A group that cannot fail over rejects the whole request here, before any array
				// call is made.
				throw e;
			} catch (Exception e) {
				this.myLogger.log1("Exception locating ConsistencySet " + soid.getName() + " (ignoring this one): " + e.toString());
			}
		}

		// Every id was unknown or skipped, so nothing is sent.
		if (conSetsToFailover.size() < 1) {

			String msg = "Nothing can be failed over for StorageSystem " + getName();
			this.myLogger.log1(msg);
			SalServerException e = new SalServerException(msg, 2310399385399197746L);
			throw e;
		}

		Thread.currentThread().setName(getName() + ":" + "failover");
		BorgConnection connection = null;

		try {
			connection = this.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			boolean connectOk = connection.connect();
			if (!connectOk) {
				throwSSEConnectionException("failover", null);
			}

			BorgTransaction transaction = new BorgTransaction(connection);

			StringBuffer failureSb = new StringBuffer();
			// Suspend path: each group gets its own request, repeated every 10 s for up to 120 s
			// until the array accepts it.
			if (suspendLink) {

				Iterator itConSetToFailover = conSetsToFailover.iterator();
				while (itConSetToFailover.hasNext()) {
					BorgDrmGroup bdrm = (BorgDrmGroup) itConSetToFailover.next();
					String drName = bdrm.myStorageSystem.getName() + ":" + bdrm.getName();
					long stRetriesTime = System.currentTimeMillis();
					while ((System.currentTimeMillis() - stRetriesTime) < (120 * 1000)) {
						// The transaction is cleared before each attempt and reused.
						transaction.clear();
						if (!transaction.execNonValidatedTransaction(BorgMessages.getDrmsuspendOnFailoverRequest(bdrm.myStorageSystem.getHsvId(), bdrm.getHsvId(), suspendLink))) {

							if (eventDest != null && eventDest.length() > 0) {
								this.myLogger.sendEvent(eventDest, 1, "sal.failover.failed", new String[] { drName, transaction.getResponseDecription() });
							}
							this.myLogger.log3("faileover retry will be done after 10s sleep");
							try {
								Thread.sleep(10000);
							} catch (Exception ignore) {
							}
						} else {
							conSetsFailedOverOk.add(bdrm);

							this.myLogger.log3("failover success for " + drName);

							if (eventDest != null && eventDest.length() > 0)
								this.myLogger.sendEvent(eventDest, 3, "sal.failover.success", new String[] { drName, "Success" });
							break;
						}
					}
					// A nonzero response code after the loop records the group as failed, as
					// sysname:groupname=description.
					if (transaction.getResponseCode() != 0) {
						if (failureSb.length() > 0)
							failureSb.append(", ");
						failureSb.append(drName + "=" + transaction.getResponseDecription());
					}
				}
			} else {

				// One request covers all queued groups, and the per-group results are parsed from
				// its response.
				transaction.execNonValidatedTransaction(BorgMessages.getFastFailoverRequest(conSetsToFailover));

				try {
					ArrayList retries = processFailoverResults(transaction, conSetsToFailover, conSetsFailedOverOk, eventDest, failureSb);
					long stRetriesTime = System.currentTimeMillis();
					// Only groups with a nonzero status are sent again, every 10 s until none are
					// left or 120 s have passed. failureSb is rebuilt each round, so it ends up
					// listing only the latest failures.
					while (retries.size() > 0 && (System.currentTimeMillis() - stRetriesTime) < (120 * 1000)) {
						this.myLogger.log3("faileover retries will be done after 10s sleep");
						try {
							Thread.sleep(10000);
						} catch (Exception ignore) {
						}
						transaction.clear();
						failureSb = new StringBuffer();
						transaction.execNonValidatedTransaction(BorgMessages.getFastFailoverRequest(retries));
						retries = processFailoverResults(transaction, conSetsToFailover, conSetsFailedOverOk, eventDest, failureSb);
					}
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}

			// Both ends of every group that failed over are refreshed, with refresh errors
			// swallowed, so the new source reported in the log comes from the array.
			myLogger.log3("Refreshing failed over DRGroups");
			it = conSetsFailedOverOk.iterator();
			while (it.hasNext()) {
				BorgDrmGroup conSet = (BorgDrmGroup) it.next();
				BorgStorageSynchronized bstsy = conSet.getBorgStorageSynchronized();
				if (bstsy != null) {
					BorgDrmGroup src = bstsy.getSourceBorgDrmGroup();
					BorgDrmGroup dest = bstsy.getTargetBorgDrmGroup();
					if (src != null) {
						try {
							src.refreshFromArray(connection);
						} catch (SalServerException ex) {
						}
					}
					if (dest != null) {
						try {
							dest.refreshFromArray(connection);
						} catch (SalServerException ex) {
						}
					}
				}
				if (bstsy != null && bstsy.getSourceBorgDrmGroup() != null) {
					myLogger.log(3, "After Failover new source = " + bstsy.getSourceBorgDrmGroup().getName() + " on System " + bstsy.getSourceBorgDrmGroup().getStorageSystem().getName());
				}
			}

			// Failures are thrown after the refresh, so the caches are current even when only part
			// of the request worked.
			if (failureSb.length() > 0) {
				SalServerException e = new SalServerException("Failover failures : " + failureSb.toString(), 2310399385399197746L);
				this.myLogger.log1(e.toString());
				throw e;
			}

			// Covers groups for which no result came back, which leaves failureSb empty but the
			// two counts different.
			if (conSetsFailedOverOk.size() != conSetsToFailover.size()) {
				SalServerException e = new SalServerException(CvInstance.ourExtApiName + "failure: " + transaction.getResponseDecription(), 2310399385399197746L);
				this.myLogger.log1(e.toString());
				throw e;
			}

		} catch (BadConnection bc) {
			throwSSEConnectionException("failover", bc);
		} finally {
			// The DR timestamp is stamped only when a connection was created.
			if (connection != null) {
				connection.disconnect();
				setDrUpdated();
			}
		}
	}

	/**
	 * Walks the failoverstatus, failoverstatusdescription and drmhexuid lists in parallel,
	 * stopping at the shortest, and matches each hex uid to a queued group, ignoring case. Status
	 * 0 adds the group to conSetsFailedOverOk. Any other status queues it for a retry and appends
	 * name=description to failureSb, e.g. sys1:grp1=busy.
	 */
	private ArrayList processFailoverResults(BorgTransaction transaction, ArrayList conSetsToFailover, ArrayList conSetsFailedOverOk, String eventDest, StringBuffer failureSb) {
		ArrayList retries = new ArrayList();

		List statusList = BorgMessages.listElementValues(transaction, "failoverstatus");
		List descOverList = BorgMessages.listElementValues(transaction, "failoverstatusdescription");
		List drHexIdList = BorgMessages.listElementValues(transaction, "drmhexuid");

		Iterator stIt = statusList.iterator();
		Iterator descIt = descOverList.iterator();
		Iterator drHexIt = drHexIdList.iterator();
		while (stIt.hasNext() && descIt.hasNext() && drHexIt.hasNext()) {
			String status = (String) stIt.next();
			String desc = (String) descIt.next();
			String drHexId = (String) drHexIt.next();
			Iterator csIt = conSetsToFailover.iterator();

			while (csIt.hasNext()) {
				BorgDrmGroup bdrm = (BorgDrmGroup) csIt.next();

				if (bdrm.getHexUid().equalsIgnoreCase(drHexId)) {

					String drName = bdrm.myStorageSystem.getName() + ":" + bdrm.getName();

					if (status.equals("0")) {
						this.myLogger.log3("faileover success for " + drName);
						conSetsFailedOverOk.add(bdrm);
						if (eventDest != null && eventDest.length() > 0) {
							this.myLogger.sendEvent(eventDest, 3, "sal.failover.success", new String[] { drName, desc });
						}
					} else {
						retries.add(bdrm);
						this.myLogger.log3("faileover retry for " + drName + " reason : " + desc);

						if (eventDest != null && eventDest.length() > 0) {
							this.myLogger.sendEvent(eventDest, 3, "sal.failover.retry", new String[] { drName, desc });
						}
						if (failureSb.length() > 0)
							failureSb.append(", ");

						failureSb.append(drName + "=" + desc);
					}

					// Each result updates only the first group whose uid matches.
					break;
				}
			}
		}

		return retries;
	}

	/**
	 * Groups with no members are left out, as are groups marked deleted.
	 */
	@Override
	public List listConsistencySets() {

		ArrayList list = new ArrayList();

		if (!myCvInstance.isDisabled()) {
			ArrayList glist = new ArrayList(myDrmGroupsCache.keySet());
			Iterator git = glist.iterator();
			while (git.hasNext()) {
				BorgDrmGroup bdrg = (BorgDrmGroup) myDrmGroupsCache.get(git.next());
				if (bdrg != null && !bdrg.isDeleted()) {
					if (bdrg.listMembers().size() > 0) {
						list.add(bdrg.getStorageObjectId());
					}
				}
			}
		}

		return list;
	}

	/**
	 * Returns the cached group for the id and throws only when no entry exists.
	 */
	@Override
	public ConsistencySet getConsistencySet(StorageObjectId soid) throws SystemElementNotFoundException {
		if (myCvInstance.isDisabled()) {
			throw new SystemElementNotFoundException("Appliance is disabled", 2310399385399197731L);
		}

		BorgDrmGroup bdrg = (BorgDrmGroup) myDrmGroupsCache.get(soid);
		if (bdrg == null) {
			throw new SystemElementNotFoundException(soid.getName() + " Not found.", 2310364201027109635L);
		}

		return bdrg;
	}

	/**
	 * Delegates to the cached volume for STORAGE_VOLUME ids. Any other type, a missing volume or a
	 * disabled appliance gives an empty list.
	 */
	public List listAvailableCopyTypes(StorageObjectId soid) {
		if (!myCvInstance.isDisabled()) {
			if (soid.getStorageObjectType().equals(StorageObjectType.STORAGE_VOLUME)) {
				BorgStorageVolume bsv = (BorgStorageVolume) myStorageVolumesCache.get(soid);
				if (bsv != null) {
					return bsv.listAvailableCopyTypes();
				}
			}
		}

		return new ArrayList();
	}

	/**
	 * Starts from the systems this one already replicates with. While there are fewer than two, it
	 * adds other managed, operational, Ca-licensed systems of the same appliance that also have
	 * fewer than two partners and a compatible VCS version. Every candidate is then kept only if
	 * it has not reached its DR group limit and is operational and licensed.
	 */
	@Override
	public List listAvailableRemoteReplicationDestinationSystemIds() {

		ArrayList candidateSysIds = listCurrentRemoteReplicationDestinationSystemIds();
		StorageSystemId thisSsId = getStorageSystemId();

		// Two partners is the point where no new ones are searched for; with partners A and B,
		// only A and B are checked below.
		if (candidateSysIds.size() < 2) {

			// Only the management paths of this system's own CvInstance are scanned.
			List manPathIds = myCvInstance.listManagementPaths(true);
			Iterator manPathIt = manPathIds.iterator();
			while (manPathIt.hasNext()) {
				ManagementPathId mpid = (ManagementPathId) manPathIt.next();
				try {
					BorgManagementPath mp = (BorgManagementPath) myCvInstance.getManagementPath(mpid);
					BorgStorageSystem bss = mp.getBorgStorageSystem();

					if (!(bss.getStorageSystemId().equals(thisSsId)) && bss.isManaged() && bss.getState().isStateOperational() && bss.caLicensed()) {

						// Version pairing: a VCS 3 system accepts any peer, VCS 4 or later accepts
						// peers at 3 or later, and below 3 accepts peers at 3 or below. For
						// example, a VCS 2 system never gets a VCS 4 peer.
						if (bss.listCurrentRemoteReplicationDestinationSystemIds().size() < 2) {

							// we are v3, ok to add

							if (this.myVcsVersion.getValue() == 3) {
								addSsIdToListNoDuplicates(candidateSysIds, bss.getStorageSystemId());
							}

							// if we are v4 or later then add if they are v3 or later

							else if (this.myVcsVersion.getValue() >= 4) {
								if (bss.myVcsVersion.getValue() >= 3) {
									addSsIdToListNoDuplicates(candidateSysIds, bss.getStorageSystemId());
								}
							}
							// we are below v3 so add only if they are v3 or lower
							else {
								if (bss.myVcsVersion.getValue() <= 3) {
									addSsIdToListNoDuplicates(candidateSysIds, bss.getStorageSystemId());
								}
							}
						}
					}
				} catch (NoSuchManagementPathException ignore) {
				}
			}
		}

		ArrayList validSysIds = new ArrayList();
		Iterator it = candidateSysIds.iterator();
		while (it.hasNext()) {
			StorageSystemId ssId = (StorageSystemId) it.next();

			// Null ids and this system's own id are skipped.
			if (ssId == null)
				continue;

			if (ssId.equals(thisSsId)) {
				continue;
			}

			BorgStorageSystem bss = myCvInstance.getBorgStorageSystem(ssId);
			if (bss != null) {
				// Existing partners are also dropped when they are full, not operational or not
				// licensed.
				if (!bss.maxDrGroupsReached() && bss.getState().isStateOperational() && bss.caLicensed()) {
					validSysIds.add(ssId);
				}
			}
		}

		if (myExtraBorgDebug) {
			StringBuffer sb = new StringBuffer("List of available remotes for " + this.getName() + "(" + this.getWwn().toString() + "): ");
			Iterator vit = validSysIds.iterator();
			while (vit.hasNext()) {
				StorageSystemId vssid = (StorageSystemId) vit.next();
				sb.append(vssid.getName() + "(" + vssid.getWwn().toString() + ")");
				if (vit.hasNext())
					sb.append(", ");
			}
			myLogger.log4(sb.toString());
		}

		return validSysIds;
	}

	/**
	 * For each DR synchronization that the appliance lists for this system, records the system at
	 * the other end: the target when this system is the source, otherwise the source. Duplicates
	 * are suppressed, so two groups to the same partner count once, and errors on one entry are
	 * logged and skipped.
	 */
	private ArrayList listCurrentRemoteReplicationDestinationSystemIds() {

		ArrayList currSysIds = new ArrayList();
		StorageSystemId thisSsId = getStorageSystemId();

		List stsyIdList = myCvInstance.listAnyDrStorageSynchronizedIds(thisSsId);
		Iterator stsyIdIt = stsyIdList.iterator();
		while (stsyIdIt.hasNext()) {
			try {
				StorageSynchronizedId systId = (StorageSynchronizedId) stsyIdIt.next();
				if (systId != null) {
					StorageObjectId srcId = systId.getSourceStorageObjectId();
					StorageObjectId trgId = systId.getTargetStorageObjectId();

					if (srcId != null && trgId != null) {

						StorageSystemId srcSsId = srcId.getStorageSystemId();
						StorageSystemId destSsId = trgId.getStorageSystemId();

						if (thisSsId.equals(srcSsId)) {
							addSsIdToListNoDuplicates(currSysIds, destSsId);
						} else {
							addSsIdToListNoDuplicates(currSysIds, srcSsId);
						}
					}
				}
			} catch (Exception unexpected) {
				myLogger.logIgnoredException(unexpected);
			}
		}

		return currSysIds;
	}

	/**
	 * Linear equals scan that keeps the first occurrence and the insertion order.
	 */
	private void addSsIdToListNoDuplicates(ArrayList theList, StorageSystemId ssIdToAdd) {
		Iterator it = theList.iterator();
		while (it.hasNext()) {
			StorageSystemId ssId = (StorageSystemId) it.next();
			if (ssId.equals(ssIdToAdd)) {
				return;
			}
		}
		theList.add(ssIdToAdd);
	}

	//end of collections used to cache the volumes


	boolean maxDrGroupsReached()
	{
		int curDrVds = 0;
		// Without the Ca feature id set to 1 the limit counts as reached.
		if (myCaLicFeature != 1)
			return true;

		Iterator vdIt = myStorageVolumesCache.keySet().iterator();
		while (vdIt.hasNext())
		{
			BorgStorageVolume bsv =(BorgStorageVolume)myStorageVolumesCache.get(vdIt.next());
			if (bsv != null && bsv.myBdrg != null)
				curDrVds++;
		}
		// The limit compares the number of cached DR groups with getMaxDrVDs: 256 on VCS 4 or
		// later, 128 below. With 256 groups cached on VCS 5, the limit is reached.
		return (myDrmGroupsCache.size() >= getMaxDrVDs());
	}


	/**
	 * Local snapshot or clone into a pool. Only snapshot, clone and mirror-clone copy types pass;
	 * any other type throws before the volume is looked up.
	 */
	public StorageSynchronizedId createReplica
	(StorageVolumeId sourceSvid, StoragePoolId targetSpid, String targetVolName, CopyType ct, boolean block)
		throws SystemElementNotFoundException, SalServerException
	{
		if (myCvInstance.isDisabled())
			throw new SalServerException("Appliance is disabled", 2310399385399197731L);

		//check to see that ct is valid for eva
		if (!CopyType.SNAPSHOT_DEFAULT.equals(ct) &&
			!CopyType.SNAPSHOT_FULLY_ALLOCATED.equals(ct) &&
			!CopyType.SNAPSHOT_SPACE_EFFICIENT.equals(ct) &&
			!CopyType.CLONE.equals(ct) &&
			!CopyType.MIRROR_CLONE.equals(ct))
			throw new SalServerException("ct must be a snapshot or clone type",
							2310364201027109406L);

		BorgStorageVolume bsv = null;
		// Read straight from the cache, and the replication is carried out by the volume.
		bsv = (BorgStorageVolume)myStorageVolumesCache.get(sourceSvid);

		if (bsv == null)
		{
			throw new SystemElementNotFoundException
				("Source StorageVolume could not be found",
					2310399385399197700L);
		}

		// Passes null as the RAID level; the overload below passes an explicit one.
		return bsv.replicate(targetSpid, targetVolName, ct, null, block);
	}

	/**
	 * Replica into an existing container. The source must be ORIGINAL or MIRROR_CLONE and the
	 * target an EVA_CONTAINER volume; the copy type is passed through as given.
	 */
	public StorageSynchronizedId createReplica(StorageVolumeId sourceSvid, StorageVolumeId targetContainer, CopyType ct,
			boolean block) throws SystemElementNotFoundException, SalServerException
	{
		if (myCvInstance.isDisabled())
			throw new SalServerException("Appliance is disabled", 2310399385399197731L);

		BorgStorageVolume bsv = null;
		bsv = (BorgStorageVolume)myStorageVolumesCache.get(sourceSvid);

		if (bsv == null)
		{
			throw new SystemElementNotFoundException("Source StorageVolume could not be found",
				2310399385399197700L);
		}

		// The type comes from the cached volume's id, e.g. a SNAPSHOT source is rejected here.
		if (!bsv.getStorageVolumeId().getType().equals(StorageVolumeType.ORIGINAL)
				&& !bsv.getStorageVolumeId().getType().equals(StorageVolumeType.MIRROR_CLONE))
		{
			throw new SalServerException("Source of replication must be an original VD",
					2310364201027108887L);
		}
		BorgStorageVolume tcon = (BorgStorageVolume)myStorageVolumesCache.get(targetContainer);

		if (tcon == null)
		{
			throw new SystemElementNotFoundException("Target container could not be found",
				2310399385399197700L);

		}
		if (!tcon.getStorageVolumeId().getType().equals(StorageVolumeType.EVA_CONTAINER))
		{
			throw new SalServerException("Target of replication must be a container",
					2310364201027108887L);
		}
		return bsv.replicateToContainer(targetContainer, ct, block);
	}

	/**
	 * Same checks as the first overload, plus an explicit RAID level for the replica.
	 */
	public StorageSynchronizedId createReplica
		(StorageVolumeId sourceSvid, StoragePoolId targetSpid, String targetVolName, CopyType ct, RaidLevel raidLevel,
			boolean block) throws SystemElementNotFoundException, SalServerException
	{
		if (myCvInstance.isDisabled())
			throw new SalServerException("Appliance is disabled", 2310399385399197731L);

		//check to see that ct is valid for eva
		if (!CopyType.SNAPSHOT_DEFAULT.equals(ct) &&
			!CopyType.SNAPSHOT_FULLY_ALLOCATED.equals(ct) &&
			!CopyType.SNAPSHOT_SPACE_EFFICIENT.equals(ct) &&
			!CopyType.CLONE.equals(ct) &&
			!CopyType.MIRROR_CLONE.equals(ct))
			throw new SalServerException("ct must be a snapshot or clone type",
							2310364201027109406L);

		BorgStorageVolume bsv = null;
		bsv = (BorgStorageVolume)myStorageVolumesCache.get(sourceSvid);

		if (bsv == null)
		{
			throw new SystemElementNotFoundException("Source StorageVolume could not be found",
					2310399385399197700L);
		}
		return bsv.replicate(targetSpid, targetVolName, ct, raidLevel, block);
	}

	/**
	 * Remote replica with defaults: no log disk pools, log size 0, no preferred port, no
	 * auto-suspend and RAID level SAME.
	 */
	public StorageSynchronizedId createReplica
			(String associationName, StorageVolumeId sourceSvid, StorageSystemId targetSsid, StoragePoolId targetSpid,
			 String targetVolName, CopyType ct, boolean block)
	throws SystemElementNotFoundException, SalServerException
	{
		boolean linkDownAutoSuspend = false;
		PreferredPortEnum prefPort = PreferredPortEnum.PREFPORT_NONE;
		StoragePoolId logDiskPoolid = null;
		RaidLevel destVdRaidLevel = RaidLevel.SAME;
		long maxLogDiskSizeMb = 0;
		return createReplica(associationName, sourceSvid, targetSsid, targetSpid, targetVolName, destVdRaidLevel, ct,
				logDiskPoolid, null, maxLogDiskSizeMb, prefPort, linkDownAutoSuspend);
	}

	/**
	 * Only REMOTE_COPY_DEFAULT is accepted, and the work is done by doSyncDrm.
	 */
	public StorageSynchronizedId createReplica
			(String associationName, StorageVolumeId sourceSvid, StorageSystemId targetSsid, StoragePoolId targetSpid,
			 String targetVolName, RaidLevel raidlevel, CopyType ct,
			 StoragePoolId srcLogDiskPoolid, StoragePoolId destLogDiskPoolid, long maxLogDiskSizeMb,
			PreferredPortEnum prefPort, boolean linkDownAutoSuspend)
			throws
			SystemElementNotFoundException, SalServerException,
			SalServerException
	{
		if (myCvInstance.isDisabled())
			throw new SalServerException("Appliance is disabled", 2310399385399197731L);

		if (!ct.equals(CopyType.REMOTE_COPY_DEFAULT))
		{
			SalServerException rfe = new SalServerException("createReplica failed - only CopyType: " +
					CopyType.REMOTE_COPY_DEFAULT + ", currently supported", 2310364201027109406L);
			throw rfe;
		}

		return doSyncDrm(associationName, sourceSvid, targetSsid, targetSpid, targetVolName, raidlevel,
				ct, srcLogDiskPoolid, destLogDiskPoolid, maxLogDiskSizeMb, prefPort, linkDownAutoSuspend);

	}

	/**
	 * Fractures, resyncs or detaches a list of mirror clones. With the multi-mirror feature, one
	 * request covers all volumes and its per-item results are rewritten into mirroritemresult XML
	 * keyed by the SAL ids. Otherwise each mirror synchronization is called in turn and its
	 * exception parsed into the same XML. A failure of the whole request always throws; item
	 * failures throw only when throwExceptionOnError is set.
	 */
	public String multipleMirrorOperator(List svids, MirrorMOpEnum operation, boolean throwExceptionOnError)
			throws SalServerException
	{
		// throwSSException always throws, so an empty list never reaches the switch.
		if (svids.size() < 1)
			throwSSException("multipleMirrorOperator() no mirrorclones were specified.",
					2310364201027108887L);

		String overallCVStatusStr = "";
		String operationStr = "";
		// Operation values 0, 1 and 2 give the element names fracturemirror, resyncmirror and
		// detachmirror used in the result XML; any other value leaves the name empty.
		switch (operation.getValue())
		{
			case 0 : operationStr = "fracturemirror"; break;
			case 1 : operationStr = "resyncmirror"; break;
			case 2 : operationStr = "detachmirror"; break;
			default : break;
		}
		StringBuffer allResults = new StringBuffer();
		StringBuffer failures = new StringBuffer();
		if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MULTIMIRROR_CLONE_OPERATIONS))
		{
			myLogger.log4("multipleMirrorOperator() called and multi operations _are_ available");

			BorgConnection connection = null;
			try
			{
				ArrayList mirrorList = new ArrayList();
				HashMap idMap = new HashMap();
				// Each volume's hex id length overwrites this value, so the last volume's length
				// is used to take the tail of every returned mirror id.
				int hexIdLen = 0;

				Iterator svit = svids.iterator();
				while (svit.hasNext())
				{
					StorageVolumeId svid = (StorageVolumeId)svit.next();
					BorgStorageVolume bsv = (BorgStorageVolume)myStorageVolumesCache.get(svid);
					if (bsv == null) throwSSException("multipleMirrorOperator() " +
							svid.getName() + " not found.", 2310364201027108887L);
					if (!bsv.getType().equals(StorageVolumeType.MIRROR_CLONE))
						throwSSException("multipleMirrorOperator() " +
								bsv.getName() + " not a mirrorclone.", 2310364201027108887L);

					mirrorList.add(bsv);
					hexIdLen = bsv.getHsvHexId().length();
					// idMap maps each volume's hex id to its SAL id so that results can be matched
					// back.
					idMap.put(bsv.getHsvHexId(), svid);
				}

				connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
				if (!connection.connect())
					throwSSEConnectionException("multipleMirrorOperator", null);

				BorgTransaction transaction = new BorgTransaction(connection);
				// A failed overall transaction is recorded in overallCVStatusStr, but the per-item
				// results are still parsed and the exception comes at the end.
				if (!transaction.execTransaction(
						BorgMessages.getMultipleMirrorRequest
								(this, mirrorList, operation)))
				{
					overallCVStatusStr = "<multimirrorresult><multimirrorstatuscode>"+
							transaction.getResponseCode()+"</multimirrorstatuscode>"+
							"<multimirrordescription>"+transaction.getResponseDecription()+"</multimirrordescription>"+
							"</multimirrorresult>";
				}
				// No item results at all throws at once, even if the overall transaction
				// succeeded.
				List results = XmlHelper.listElementValues(transaction.getSOAPResponse(), "mirroritemresult");
				if (results.size() < 1)
					throwSSException("multipleMirrorOperator() " + operation.toString() + " failed: " +
							getName() + " " + CvInstance.ourExtApiName +
							" error: mirroritemresult(s) were not returned.", 52776558133248L);

				Iterator resultsIt = results.iterator();
				int offset = 0;
				while (resultsIt.hasNext())
				{
					String res = (String)resultsIt.next();
					String statusCode = XmlHelper.getFirstElementValue(res, "statuscode");
					String statusDesc = "success";
					// Codes 10073 and 10074 count as success and are written as 0 in the output.
					if (statusCode != null &&
							(statusCode.equals("0") ||
									statusCode.equals("10073") ||
									statusCode.equals("10074")))
						statusCode = "0";
					else statusDesc = XmlHelper.getFirstElementValue(res, "statusdesc");

					String mirrorId = tidyHexId(XmlHelper.getFirstElementValue(res, "mirrorid"));
					// Example: a returned id ab-cd-ef is tidied to ABCDEF, and with hexIdLen 4 the
					// tail CDEF is looked up in idMap.
					String mirrorHexId = mirrorId.substring(mirrorId.length()-hexIdLen);
					StorageVolumeId mid = (StorageVolumeId)idMap.get(mirrorHexId);
					// When no id matches, the volume at the same position in the request list is
					// used.
					if (mid == null) mid = (StorageVolumeId)svids.get(offset);
					String resXml = "<mirroritemresult><mirrorid>"+mid.getSystemId().toString()+"</mirrorid>"+
							"<mirrorname>"+mid.getName()+"</mirrorname>"+
							"<operationtype>"+operationStr+"</operationtype>"+
							"<statuscode>"+statusCode+"</statuscode><statusdesc>"+statusDesc+"</statusdesc></mirroritemresult>";
					allResults.append(resXml);

					if (statusCode != null &&
							(statusCode.equals("0") || statusCode.equals("10073") ||
									statusCode.equals("10074")))
					{
						myLogger.log4(mid.getName() + " multipleMirrorOperator() " +
								operation.toString() + " success.");

					} else
					{
						myLogger.log1(mid.getName() + " multipleMirrorOperator()" +
								operation.toString() + " failed: " + res);
						failures.append(resXml);
					}
					offset++;
				}

				// After the request, every mirror synchronization that involves each volume is
				// refreshed on both ends, with errors logged and ignored.
				svit = svids.iterator();
				while (svit.hasNext())
				{
					StorageVolumeId svid = (StorageVolumeId) svit.next();
					try
					{
						List stsys = listMirrorStorageSynchronizedForSv(svid);
						Iterator stsyIt = stsys.iterator();
						while (stsyIt.hasNext())
						{
							BorgStorageSynchronized bstsy = (BorgStorageSynchronized) stsyIt.next();
							BorgStorageVolume src = bstsy.getSourceBorgStorageVolume();
							BorgStorageVolume trg = bstsy.getTargetBorgStorageVolume();
							if (src != null) src.refreshFromArray(connection);
							if (trg != null) trg.refreshFromArray(connection);
						}
					} catch (Exception ignore)
					{
						myLogger.logIgnoredException(ignore);
					}
				}
			} catch (BadConnection bc)
			{
				throwSSEConnectionException("multipleMirrorOperator", bc);
			} finally
			{
				if (connection != null) connection.disconnect();
			}
		} else
		{
			// Sequential path: each mirror synchronization found for a volume gets its own call.
			myLogger.log4("multipleMirrorOperator() called, reverting to sequential calls due to ");

			Iterator svit = svids.iterator();
			while (svit.hasNext())
			{
				StorageVolumeId svid = (StorageVolumeId)svit.next();
				List stsys = listMirrorStorageSynchronizedForSv(svid);
				Iterator stsyIt = stsys.iterator();
				while (stsyIt.hasNext())
				{
					BorgStorageSynchronized bstsy = (BorgStorageSynchronized)stsyIt.next();
					String statusCode = "0";
					String statusDesc = "success";
					String mirrorId = svid.getSystemId().toString();
					String mirrorName = svid.getName();
					try
					{
						// A volume with no mirror synchronization in the cache produces no result
						// entry here.
						if (operation.equals(MirrorMOpEnum.FRACTURE))
							bstsy.fracture();
						else if (operation.equals(MirrorMOpEnum.RESYNC))
							bstsy.resync();
						else if (operation.equals(MirrorMOpEnum.DETACH))
							bstsy.detach();
					} catch (SalServerException sse) {
						// Code and description are cut out of the exception text: a message ending
						// in Code=123, Description=busy gives 123 and busy.
						statusCode = getTokenFromSse("Code=", false, sse);
						statusDesc = getTokenFromSse("Description=", true, sse);
					}
					String resXml = "<mirroritemresult><mirrorid>" + mirrorId + "</mirrorid>" +
							"<mirrorname>" + mirrorName + "</mirrorname>" +
							"<operationtype>" + operationStr + "</operationtype>" +
							"<statuscode>" + statusCode + "</statuscode><statusdesc>" + statusDesc +
							"</statusdesc></mirroritemresult>";
					allResults.append(resXml);
					if (!statusCode.equals("0"))
						failures.append(resXml);
				}
			}
		}

		// The overall status block is appended after the items and, when present, forces an
		// exception that carries all results.
		allResults.append(overallCVStatusStr);
		if (overallCVStatusStr.length() != 0)
		{
			myLogger.log1("multipleMirrorOperator has failed!! " + allResults);
			SalServerException e = new SalServerException(allResults.toString(), 52776558133248L);
			throw e;
		}

		// Any appended item XML makes failures longer than one character, so any failed item
		// throws when requested.
		if (throwExceptionOnError && failures.length() > 1)
			throwSSException(allResults.toString(), 52776558133248L);

		// The returned string is a sequence of mirroritemresult elements with no enclosing root
		// element.
		return allResults.toString();

	}

	private static String tidyHexId(String hexId)
	{
		// upper-case the id and strip the dashes so that differently formatted ids compare equal
		String sUpperHexId = hexId.toUpperCase();
		// Example: ab-12-cd becomes AB12CD.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sUpperHexId.length(); i++)
		{
			char c = sUpperHexId.charAt(i);
			if (c != '-')
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Returns the text after tokenName up to the next comma, or to the end of the message when
	 * toEos is set, and an empty string when the token is not found after the first character.
	 */
	private String getTokenFromSse(String tokenName, boolean toEos, SalServerException sse)
	{
		StringBuffer ret = new StringBuffer();
		String mess = sse.getMessage();
		int st = mess.indexOf(tokenName);
		if (st>0)
		{
			if (toEos)
				ret.append(mess.substring(st+tokenName.length()));
			else
			{
				for (int i=st+tokenName.length(); i<mess.length() && mess.charAt(i) != ','; i++)
					ret.append(mess.charAt(i));
			}
		}
		return ret.toString();
	}


	/**
	 * Collects live EVA_MIRROR synchronizations in which the volume is the source or the target.
	 */
	List listMirrorStorageSynchronizedForSv(StorageVolumeId svid)
	{
		ArrayList list = new ArrayList();
		Iterator stsyIt = myStorageSynchronizedCache.keySet().iterator();
		while (stsyIt.hasNext())
		{
			BorgStorageSynchronized bstsy = (BorgStorageSynchronized)myStorageSynchronizedCache.get(stsyIt.next());
			if (bstsy != null && !bstsy.isDeleted() && bstsy.getReplicaType().equals(ReplicaType.EVA_MIRROR))
			{
				if (bstsy.getSourceBorgStorageVolume() != null &&
						svid.equals(bstsy.getSourceBorgStorageVolume().getStorageVolumeId()))
					list.add(bstsy);

				if (bstsy.getTargetBorgStorageVolume() != null &&
						svid.equals(bstsy.getTargetBorgStorageVolume().getStorageVolumeId()))
					list.add(bstsy);
			}
		}
		return list;
	}




	/**
	 * Creates a host from a BasePresentationTargetSet: the first FC port goes into the create
	 * request, the host is polled until the array reports it, and the remaining ports are then
	 * added one by one as members.
	 */
	public PresentationTargetId createPresentationTarget(PresentationTarget bpt)
			throws SalServerException
	{
		if (myCvInstance.isDisabled())
			throw new SalServerException("Appliance disabled", 2310399385399197731L);

		// Exact class match, so subclasses of BasePresentationTargetSet are rejected.
		if (bpt.getClass() != BasePresentationTargetSet.class)
		{
			SalServerException sme = new SalServerException("EVA requires a BasePresentationTargetSet instance",
					2310364201027109411L);
			myLogger.log1(sme.toString()); throw sme;
		}
		BasePresentationTargetSet bpts = (BasePresentationTargetSet)bpt;

		List fcPorts = null;

		fcPorts = bpts.listMembers();

		// An empty or null member list is rejected before any array traffic.
		if (fcPorts == null || fcPorts.size() < 1)
		{
			SalServerException sme = new SalServerException("A host fc port must be defined",
					2310364201027109888L);
			myLogger.log1(sme.toString());
			throw sme;
		}

		FcPort hostPort = (FcPort)fcPorts.get(0);

		Thread.currentThread().setName(getName()+":"+"createPresentationTarget");
		PresentationTargetId ptid = null;
		BorgHostComputerSystem bhcs = null;
		BorgConnection connection = null;
		try
		{
			connection = getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (!connection.connect())
				throwSSEConnectionException("creating presentation target", null);

			BorgTransaction transaction = new BorgTransaction(connection);

			// The host is created in myHostFolderHsvId with the set's name and its first port.
			if (!transaction.execTransaction(BorgMessages.getCreateHostRequest
					(myHostFolderHsvId, bpts.getName(), "", myHsvId, hostPort)))
			{
				if (transaction.getResponseCode() == 600054)
					setUnmanaged();
				SalServerException sme = new SalServerException(
						"createPresentationTarget() failed for StorageSystem: " +
								getName() + " - " + CvInstance.ourExtApiName +
								" error: Code=" + transaction.getResponseCode() +
								", Description=" + transaction.getResponseDecription(), 2310381793213153304L);
				myLogger.log1(sme.toString());
				throw sme;
			}

			// objectid in the response becomes the hsv id of the new host's PresentationTargetId.
			String hsvId = BorgMessages.getFirstElementValue(transaction, "objectid");
			bhcs = new BorgHostComputerSystem(new PresentationTargetId
					(hsvId, bpts.getName(), getStorageSystemId(),
							PresentationTargetType.HOST_PRESENTATION_SET),
					"", this);

			// poll the array until the created host shows up, timeout after 5min.
			long crTime = System.currentTimeMillis();
			// Polls with 10 s sleeps during the first minute and 2 s sleeps after it, giving up
			// with an exception after 5 minutes. A refresh that throws counts as not found yet.
			while (ptid == null)
			{
				try
				{
					if (bhcs.refreshFromArray(connection))
					{
						ptid = bhcs.getPresentationTargetId();
						// Folder membership is recomputed as soon as the host shows up.
						BorgFolder.updateFolderMembership(this);
					}
				} catch (Exception ignore) {}

				if (ptid == null)
				{
					if (System.currentTimeMillis() - crTime > 1000*60*5)
					{
						SalServerException sme = new SalServerException(
								"created presentation target "+bpt.getName()+
										" did not show up in array within 5min",
								2310381793213153304L);
						throw sme;
					} else if (System.currentTimeMillis() - crTime > 1000*60)
					{
						try { Thread.sleep(2000); } catch (InterruptedException ex) {  }
					} else
					{
						try { Thread.sleep(10000); } catch (InterruptedException ex) {  }
					}
				}
			}
		} catch ( BadConnection bce )
		{
			throwSSEConnectionException("creating presentation target", bce);
		} catch ( BorgNoSuchElementException bnse )
		{
			String msg = "createPresentationTarget "+getName();
			myLogger.logException(msg, bnse);
			SalServerException sme = new SalServerException(
					msg + ", NoSuchElementException exception: " + bnse.toString(),
					2310399385399197743L );
			throw sme;
		} finally
		{
			if (connection != null) connection.disconnect();
			// The hosts timestamp is stamped whether or not the create worked.
			setHostsUpdated();
		}

		// add the remaining elements to the set if it has more than 1 member
		if (bhcs != null && fcPorts.size()>1)
		{
			// Ports after the first are added through addMember on the new host, in list order.
			int nPorts = fcPorts.size();
			for (int i=1; i<nPorts; i++)
			{
				FcPort additionalPort = (FcPort)fcPorts.get(i);
				bhcs.addMember(additionalPort);
			}
		}

		return ptid;
	}

    /**
     * Checks feature support, the pool, the name's uniqueness among live original and container
     * volumes, and a minimum size of 1024 MB, then sends a create sized in whole GB. A
     * constructing volume is cached at once. With block set, the method polls every 5 s for up to
     * 2 minutes until the array reports the volume, and throws if it never does.
     */
    public StorageVolumeId createStorageVolume(long sizeInMb, StorageVolumeType svt, RaidLevel raid, String name,
                                               StoragePoolId spid, FolderId fid, boolean block)
            throws SalServerException {
        // Only ORIGINAL and EVA_CONTAINER types depend on features; other types go to the array as
        // given.
        if ((svt.equals(StorageVolumeType.ORIGINAL) && !arrayFeatureAvailable(StorageArrayFeatureEnum.CREATE_EVA_STORAGE_VOLUME)) ||
            (svt.equals(StorageVolumeType.EVA_CONTAINER) && !arrayFeatureAvailable(StorageArrayFeatureEnum.CREATE_EVA_CONTAINER))) {
            throw new SalServerException("Creation not supported by this EVA firmware or " +
                                                             myCvInstance.getBorgProtocol().toString() + " protocol",
                                                             2310364201027109425L);
        }
        if (spid == null) {
            throw new SalServerException("StoragePoolId was null", 2310364201027109426L);
        }

        BorgStoragePool sp = null;

        // validate storage pool
        try {
            // A deleted or missing pool becomes SalServerException.
            sp = (BorgStoragePool) getStoragePool(spid);
        }
        catch (SystemElementNotFoundException senf) {
            throw new SalServerException("StoragePool not found", 2310364201027109411L);
        }

        BorgConnection connection = null;
        StorageVolumeId newSvid = null;
        if  ((name == null) || (name.length() < 1)){
            throw new SalServerException("StorageVolume name was not specified",
                    2310364201027109426L );
        }
         // Snapshot names do not block a new name, because isVdNameUnique is called with
         // ignoreSnapNames set.
         if (!isVdNameUnique(name, myStorageVolumesCache,true)){
             SalServerException e = new SalServerException("createStorageVolume failed for: " + getName() + " name = '" + name + "' - name already in use",
                                                           2310364201027108886L);
             myLogger.logException("createStorageVolume failed", e);
             throw e;
        }

        // Example: 1500 MB passes and is sent as 1500/1024 = 1 GB, so sizes round down to whole
        // GB.
        if (sizeInMb < 1024l) {
            throw new SalServerException("Creation size too small (min 1GB) ", 2310364201027108887L);
        }

        try {
            connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!connection.connect()) {
                throwSSEConnectionException("creating storage volume", null);
            }
            BorgTransaction transaction = new BorgTransaction(connection);
            if ( transaction.execTransaction(BorgMessages.getCreateVdRequest(this, svt, raid, name, sp, sizeInMb / 1024, fid))) {
                // operation succeeded, now we just need to waitfor the object to
                // show up on the refresh. if this is a blocking call

                try {

                    // now get the name which will be in the response
                    // message. This name should be sufficient to
                    // name this volume
                    String svBorgName = BorgMessages.getFirstElementValue(transaction, "objectname");
                    String svName = "unknown";
                    // The first 15 characters of objectname are dropped before name and path are
                    // split out; a name of 15 characters or fewer leaves svName as unknown.
                    if (svBorgName.length() > 15) {
                        svName = svBorgName.substring(15);
                    }
                    String hsvSvId = BorgMessages.getFirstElementValue(transaction, "objectid");
                    newSvid = new StorageVolumeId(hsvSvId,
                                                  BorgStorageVolume.getNameFromObjectName(svName),
                                                          BorgStorageVolume.getPathFromObjectName(svName),
                                                          getStorageSystemId(),  new WWN128(0, 0), svt, sp.getStoragePoolId());

                    myLogger.log3("created new volume: " + newSvid.getName());

                   // The constructing volume is cached before polling. A non-blocking call
                   // therefore returns an id that listStorageVolumes already shows, while a
                   // blocking call's volume stays hidden until the flag is cleared elsewhere.
                   BorgStorageVolume bsv = addConstructingVolume(newSvid, svt, raid, spid, block);

                    long stWaitTime = System.currentTimeMillis();

                    // Each pass refreshes the volume, its pool and its folder subtree. A
                    // non-blocking call makes exactly one pass; a blocking one repeats every 5 s
                    // until foundOnArray or 120 s.
                    while (true) {
                        try {
                            bsv.refreshFromArray(connection);
                            // Update SP since free space will
                            // have changed
                            sp.refreshFromArray(connection);
                            BorgFolder.refreshFolderTreeFromId(this, connection, bsv.myParentId, name);
                        }
                        catch (Exception ex1) {
                            myLogger.log3("Refresh failed for created storage volume : " +  bsv.getName());
                        };

                        if (!block) {
                            break;
                        }
                        if (bsv.foundOnArray()) {
                            break;
                        }
                        if (System.currentTimeMillis() - stWaitTime > 120000) {
                            break;
                        }
                        try {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException ex1) {
                        };


                    }
                    // A blocking call that timed out reports the failure even though the volume
                    // may still be cached as constructing.
                    if (block && (!bsv.foundOnArray())){
                        String msg = "creation failed for volume: " + name + " - did not show up on array after 2min";
                        myLogger.log1(msg);
                        throw new SalServerException(msg, 2310364201027109427L);
                    }
                }
                catch (BorgNoSuchElementException bnse) {
                    String msg = "creation failed for volume: " +  getName();
                    myLogger.logException(msg, bnse);
                    throw new SalServerException(msg +  bnse.toString(), 2310399385399197743L);
                }

            }
            else {
                // Response code 600054 switches the system to unmanaged before the failure is
                // thrown.
                if (transaction.getResponseCode()  == 600054) {
                    setUnmanaged();
                }

                SalServerException e = new SalServerException("create failed: " + " - " +
                                                              CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" +
                                                              transaction.getResponseDecription(), 2310364201027109427L);
                myLogger.log1(e.toString());
                throw e;
            }



        }
        catch (BadConnection bc) {
            throwSSEConnectionException("creating storage volume", bc);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The volume timestamp is stamped on every exit path.
            setSvUpdated();

        }



        return newSvid;
    }

     /**
      * Sends the delete up to three times while the array answers 60018, sleeping 5 s between
      * tries. On success the host is removed from the cache outright instead of being marked
      * deleted.
      */
     public void deletePresentationTarget(PresentationTargetId ptid) throws
            SystemElementNotFoundException, SalServerException {
        if (myCvInstance.isDisabled()) {
            throw new SalServerException("Appliance disabled", 2310399385399197731L);
        }

        Thread.currentThread().setName(getName() + ":" + "deletePresentationTarget");
        BorgConnection connection = null;
        int count = 0;
        BorgTransaction transaction;

        try {
            connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
            if (!connection.connect()) {
                throwSSEConnectionException("delete presentation target", null);
            }

            // count starts at 1 on the first try, so tries 1 and 2 may retry and the third failure
            // ends the loop.
            do {
                count++;
                transaction = new BorgTransaction(connection);
                if (transaction.execTransaction(BorgMessages.getDeleteHostRequest(getHsvId(), ptid.getId().toString()))) {
                    myHostComputerSystemsCache.remove(ptid);
                    // The return inside try still runs the finally block, which disconnects and
                    // stamps the hosts timestamp.
                    return;
                }
                if ((transaction.getResponseCode() == 60018) && count <= 2) {
                    if (transaction.getResponseCode()  == 600054) {
                        setUnmanaged();
                    }

                    myLogger.log3("deletePresentationTarget from StorageSystem: " + getName() +
                                 " is failing with " + CvInstance.ourExtApiName + " error code=" +
                                  transaction.getResponseCode() + " - retrying after 5s sleep");
                    try { Thread.sleep(5000); }
                    catch (InterruptedException ignore) { };

                }
                else {
                    break;
                }
            }
            while (true);

            SalServerException ex = new SalServerException("deletePresentationTarget, for StorageSystem: " + getName() + " - " +
                                                          CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" +
                                                          transaction.getResponseDecription(), 2310399385399197730L);
            myLogger.logException("deletePresentationTarget()", ex);
            throw ex;

        }

        catch (BadConnection bce) {
            throwSSEConnectionException("delete presentation target", bce);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            setHostsUpdated();
        }
    }


    /**
     * Lists live hosts from a copy of the keys; empty while the appliance is disabled.
     */
    public List listPresentationTargetIds() {
        ArrayList list = new ArrayList();

        if (!myCvInstance.isDisabled()) {
            List hcs = new ArrayList(myHostComputerSystemsCache.keySet());
            for (Iterator hit = hcs.iterator(); hit.hasNext(); ) {
                PresentationTargetId ptid = (PresentationTargetId) hit.next();
                BorgHostComputerSystem bhcs = (BorgHostComputerSystem) myHostComputerSystemsCache.get(ptid);
                if (bhcs == null || bhcs.isDeleted()) {
                    continue;
                }
                list.add(ptid);
            }
        }
        return list;
    }
    
    /**
     * Throws only when no cache entry exists for the id, or the appliance is disabled.
     */
    public PresentationTarget getPresentationTarget(PresentationTargetId ptid) throws SystemElementNotFoundException {
        if (myCvInstance.isDisabled()) {
            throw new SystemElementNotFoundException(ptid.getName() + " Appliance disabled",
                                                     2310399385399197731L);
        }
        BorgHostComputerSystem hcs = (BorgHostComputerSystem) myHostComputerSystemsCache.get(ptid);
        if (hcs == null) {
            throw new SystemElementNotFoundException(ptid.getName() + " Not found.",
                                                     2310364201027109411L);
        }
        return hcs;
    }



        
    // convenience return of all Presentations for this system
        public List listPresentationIds() {
            // Gathers the presentations of every live volume, since presentations are held by the
            // volumes here.
            ArrayList list = new ArrayList();
            
            if (myCvInstance.isDisabled()) {
                return list;
            }
            
            List svids = new ArrayList(myStorageVolumesCache.keySet());
            for (Iterator vit = svids.iterator(); vit.hasNext();) {
                StorageVolumeId svid = (StorageVolumeId) vit.next();
                BorgStorageVolume bsv = (BorgStorageVolume) myStorageVolumesCache.get(svid);
                if (bsv == null || bsv.isDeleted()) {
                    continue;
                }

                list.addAll(bsv.listPresentationIds());
            }
            
            return list;
        }
        
        // Convenience return of the Presentation with this id
        public Presentation getPresentation(PresentationId pid) throws SystemElementNotFoundException {
            // Only ids whose presented object is exactly a StorageVolumeId are accepted; the
            // lookup then goes through that volume.
            if (myCvInstance.isDisabled()) {
                throw new SystemElementNotFoundException(" Appliance disabled",
                                                         2310399385399197731L);
            }
            
            // all presentations are against vols
            if (((Object) pid.getPresentedObjectId()).getClass() != StorageVolumeId.class) {
                throw new SystemElementNotFoundException("Only StorageVolumes are presented by HSV",
                                                         2310364201027109411L);
            }
            // getStorageVolume throws if the volume is missing or deleted, so the presentation
            // lookup needs a live volume.
            StorageVolumeId svid = (StorageVolumeId) pid.getPresentedObjectId();
            
            BorgStorageVolume bsv = (BorgStorageVolume) getStorageVolume(svid);
            
            return bsv.getPresentation(pid);
        }
        
    /**
     * The public refresh is forwarded to the management path rather than run here directly.
     */
    public void refresh(boolean full, boolean block)throws SalServerException{
        mySmp.refresh(full, block);
    }

	// Refreshes the cached state of this storage system from the appliance.
	// Returns false if the refresh failed or the system is unavailable.
	// Only one refresh runs at a time.
	
	boolean refresh( boolean lowLevel ) 
	{
		synchronized( myRefreshSyncObj )
		{
			// A low-level refresh discards the previous state, so every change test in this pass
			// compares with a newly constructed state.
			if( lowLevel )
			{
				myBState = new BorgStorageSystemState();
			}

	    	String ssName = getName();
	    	String aplName = myCvInstance.getName();

			// Implementation version from the package manifest, null when none is recorded; used
			// only in the log line.
			Package salPackage = this.getClass().getPackage();
			String salVersion = salPackage.getImplementationVersion();
			
			myLogger.log2("Refresh (low level=" + lowLevel + ") starting for:" + aplName + ":" + ssName
					   + ", Sal version=" + salVersion );
			
			boolean outcome = true;
			boolean totallyDead = true;
			boolean dropManagementPath = false;

			//  the number of times to try for good connection 
			final int maxGatherTries = 3;
			// Each gather step is tried up to 3 times, reconnecting with this 5 s delay after
			// every failure.
			final long retryDelayMs  = 5000;
			
			BorgConnection connection = null; 

			// first quick check only if object unmanaged
			if( !this.myIsManagedFlag )
			{
		        // Unmanaged systems first probe the storage cell properties. Success marks the
		        // system managed again so the loop can proceed; otherwise the loop stops at its
		        // first check.
		        this.myBState = new BorgStorageSystemState();  // clear state

				connection = this.getCvInstance().getNewBorgConnection(
	    				this.myLogger, SalUserRoleEnum.MANAGE );
		        BorgTransaction transaction = new BorgTransaction( connection );
		        
		        try 
		        {
					// The probe's connection is kept and reused by the loop when no BadConnection
					// occurred.
					if( transaction.execRefreshTransaction( 
					 		BorgMessages.getStorageCellPropertiesRequest( this.getHsvId()) ) == true )
					{
						this.myIsManagedFlag = true;
					}
					else if( transaction.getResponseDecription().indexOf( "managed by another agent" ) > 0 )
					{
						this.myRefreshLogger.log1( "Refresh:"+ ssName + ", aborting (not managed) for appliance" 
								+ this.getCvInstance().getName() );
					}
				} 
		        catch (BadConnection ignore ) 
		        {
		        	// After a BadConnection during the probe the connection is dropped, so the
		        	// loop creates a new one.
		        	if( connection != null)
		        	{
		        		connection.disconnect();
		        	}
		        	connection = null;
				}
			}
    	
	    	// The loop normally runs once: break ends the pass and return leaves at once. Every
	    	// continue of this loop is taken only after the system has become unmanaged, so a
	    	// restart always ends at the check at the top with outcome false.
	    	while( true )
	        {
	    		// includes the low level refresh
	    		if( !this.myIsManagedFlag )
	    		{
	    			this.myRefreshLogger.log1( "Refresh:"+ ssName + ", aborting (not managed) for appliance" 
	    					+ this.getCvInstance().getName() );
	    			outcome = false;
	    			break;
	    		}
	    		
		    	// Scratch refresh info from the previous pass is discarded.
		    	this.clearRefreshInfo();
	
		    	long refreshTime = System.currentTimeMillis();
	    	
		    	// Cleared at the start and set again if connecting or a transaction fails.
		    	this.myStorageCellIncomunicado = false;
		    	boolean incompleteDrUpdate;
		    	
		    	
		    	try {	    		
		    		if( connection == null)
		    		{
			    		connection = this.getCvInstance().getNewBorgConnection(
			    				this.myLogger, SalUserRoleEnum.MANAGE );
		    		}

		    		// A failed connect ends the refresh at once, counts as an attempt and marks
		    		// the cell unreachable, so getState reports BAD_CONNECTION.
		    		if( connection.connect()  == false )
					{
		    			this.myRefreshLogger.log1( "Refresh:"+ ssName + ", failure connecting to appliance: " 
		    					+ this.getCvInstance().getName() );
						outcome = false;
						this.myStorageCellIncomunicado = true;
						this.myRefreshCount++;
						setRefreshThreadState( "failure connecting to appliance", true );
		    			return false;
					}
		    		
					outcome = true;
					BorgStorageSystemState bstate = null;
	
					// Check for incomplete DR Group update from prev refresh
					
					incompleteDrUpdate = this.anyLinkedSystemsInoperative();
					 
					// A partner system that is not operational already forces the DR step;
					// otherwise any cached group whose updateNeeded is true does.
					if( !incompleteDrUpdate )
					{
						Iterator it3 = this.myDrmGroupsCache.keySet().iterator();
					
						while( it3.hasNext() )
						{
							BorgDrmGroup drg = (BorgDrmGroup) this.myDrmGroupsCache.get( it3.next());
							if( drg != null )
							{
								if( drg.updateNeeded())
								{
									incompleteDrUpdate = true;
									this.myRefreshLogger.log2( "Refresh:"+ ssName + ", forced DR refreash is needed" );
									break;
								}
							}
						}
					}
					

					// Check for incomplete VD update from prev refresh
					
					boolean incompleteVdUpdate = false;
					  
					// Any cached volume that is allocating, constructing or not operational forces
					// the volume step again in this pass.
					Iterator vdIt = this.myStorageVolumesCache.keySet().iterator();  

					while( vdIt.hasNext() )  
					{
						BorgStorageVolume bsv = (BorgStorageVolume) this.myStorageVolumesCache.get( vdIt.next() );
						
						if( bsv.getState().equals( StorageObjectStateEnum.ALLOCATING )
								||  bsv.getState().equals( StorageObjectStateEnum.CONSTRUCTING ) 
								||  !bsv.getState().isStateOperational() )
						{
							incompleteVdUpdate = true;
							this.myRefreshLogger.log2( "Refresh:"+ ssName + ", previous VD refreash was incomplete or may change" );
							break;
						}
					}
					
					
					
					// from here in all paths must free the connection
					
					try
					{

						if( !this.myIsManagedFlag )
						{
							continue;  
						}

						
						this.setRefreshThreadState( "check for changes", true );
						
						
						BorgTransaction transaction = new BorgTransaction( connection );
						this.myRefreshLogger.log3( "Checking  StorageSystem EVA:" + aplName + ":" +  ssName + " for changes" );
						// Enumerates all storage cells of the appliance and picks the one whose
						// objectwwn equals this system's WWN; entries reporting Failed are
						// skipped.
						if( transaction.execRefreshTransaction( BorgMessages.getEnumerateStorageCellRequest() ) == true )
						{
						
							List objects = BorgMessages.listElementValues( transaction, "object");				
							Iterator it = objects.iterator();
								
							while( it.hasNext() )
							{
								String objInfo = (String) it.next();	
								try
								{
									// Errors while reading one entry are logged and the next entry
									// is examined.
									String objSsWwn = BorgMessages.getFirstElementValue( objInfo, "objectwwn" );
									String sFailed = "Failed";
									if( sFailed.equalsIgnoreCase(objSsWwn ) )
									{
										continue;
									}
									WWN64 objWwn = new WWN64( objSsWwn );
									if( objWwn.getValue() == this.getWwn().getValue() )
									{
										String managerHostName = BorgMessages.getFirstElementValue( objInfo, "managementhostname", true );
										String managerHostIp   = BorgMessages.getFirstElementValue( objInfo, "managementhostip", true );
										// The state from the enumerate response is used only when
										// the management host name and IP are unchanged.
										if( this.myManagerHostName.equals( managerHostName ) &&
												 this.myManagerHostIp.equals( managerHostIp ) )
										{
											// only get the state if the management appliance is unchanged
											String state = BorgMessages.getFirstElementValue( objInfo, "statestring" );
											bstate = new BorgStorageSystemState( state );
											break;
										}
										// management appliance has changed
										if( this.myRefreshCount > 0   )  // not 1st refresh
										{
											// These nested tests choose between logging an IP
											// change and logging a name change; the first refresh
											// logs neither.
											if( managerHostName.length() >= 1 && myManagerHostName.length() <= 1 )
											{
												if( managerHostIp.length() < 1 || myManagerHostIp.length()  > 1 )
												{
													this.myLogger.log2( "StorageSystem " + ssName + 
															" 'managementhostip' changed from '"
															+ this.myManagerHostIp + "' to '"
															+ managerHostIp + " - forces SAL refresh (possible change in management appliance)" );
												}
											}
											else
											{
												this.myLogger.log2( "StorageSystem "+ ssName + " 'managementhostname' changed from '"
														+ this.myManagerHostName + "' to '"
														+ managerHostName + " - forces SAL refresh (possible change in management appliance)" );
											}
										}
										// management appliance has changed so time for total rebuild	
										this.myManagerHostName = managerHostName;
										// The new host values are stored and the state stays
										// unset, so this pass skips the no-change shortcut.
										this.myManagerHostIp = managerHostIp;
										break;
									}
								}
								catch(Exception ignore )
								{
									this.myLogger.logIgnoredException( ignore );
								}
							}
							
						}
						
						// No-change shortcut: the state string was taken, no significant flag
						// differs from the last pass and no DR or volume work is pending. Only
						// pools, the shelves outside RSM model mode and performance data are
						// refreshed before the pass ends successfully.
						if( bstate != null && !bstate.anySignificantChanges( this.myBState ) && !incompleteDrUpdate && !incompleteVdUpdate )
						{
							if( this.myIsManagedFlag )
							{
								Iterator pit = this.myStoragePoolsCache.keySet().iterator();
								while( pit.hasNext() )
								{
									BorgStoragePool bsp = (BorgStoragePool) this.myStoragePoolsCache.get( pit.next() );
									// skip the fabricated ungrouped pool
									if( bsp != null && !bsp.getStoragePoolId()
											.equals( BorgStoragePool.getFabricatedUngroupedStoragePoolId( this ) ) )
									{
										bsp.refreshFromArray( connection );
									}
								}
								
								// Shelf refresh is skipped in RSM model mode because those caches
								// are not kept there.
								if( !this.myRsmModelMode )
								{
									Iterator dsit = this.myStorageDiskShelfCache.keySet().iterator();
									while( dsit.hasNext() )
									{
										BorgStorageDiskShelf sh = (BorgStorageDiskShelf) this.myStorageDiskShelfCache.get( dsit.next() );
										if( sh != null )
										{
											sh.refreshFromArray( connection );
										}
									}
									
									Iterator csit = this.myStorageControllerShelfCache.keySet().iterator();
									while( csit.hasNext() )
									{
										BorgStorageControllerShelf sh = (BorgStorageControllerShelf) this.myStorageControllerShelfCache.get( csit.next() );
										if( sh != null )
										{
											sh.refreshFromArray( connection );
										}
									}
								}
								
								try
								{
									this.setRefreshThreadState( "checking performance info", true );
									// The interval argument, MAX_MS_OLD, is 5 minutes.
									this.myPerfMon.refreshPerformanceInfo( BorgPerformanceMonitor.MAX_MS_OLD, connection );  // every 5 minutes
								}
								catch( Exception ignore )
								{
									this.myLogger.logIgnoredException( ignore );
								}
							}
							
							this.myRefreshLogger.log2( "Refresh:"+ ssName + ", no changes detected" );  
			    			outcome = true;
							break;
						}
							
						// Full path: the storage cell properties are read next, and their response
						// also supplies additional info, firmware, uid, comments and state.
						transaction.clear();
						if( transaction.execRefreshTransaction( 
						 		BorgMessages.getStorageCellPropertiesRequest( this.getHsvId()) ) == false )
						{

							// Another agent: the system becomes unmanaged. The first refresh that
							// sees this logs at level 1 and later ones at level 3, with
							// myUpdatedRefreshCount used as the marker.
							if( transaction.getResponseDecription().indexOf( "managed by another agent" ) > 0 )
							{
								// not managed by CommandView 
								this.myIsManagedFlag = false;
	    						String msg = "StorageSystem " + ssName+ " managed by another agent";
								if( this.myUpdatedRefreshCount == 0 )  // just log first refresh only
								{
		    						this.myUpdatedRefreshCount = 1;
									this.myRefreshLogger.log1( msg );
								}
								else
								{
									this.myRefreshLogger.log3( msg );
								}
							}
							else if( transaction.getResponseCode() == 600003 ||
									transaction.getResponseCode() == 600018 ||
									transaction.getResponseCode() == 600013 )
							{
								// the appliance no longer knows this object - drop the management path
								dropManagementPath = true;
								// Leaves the loop with dropManagementPath set; the finally blocks
								// still disconnect.
								break;
							}
							else
							{
								// other errors do not remove the storage system
								this.myIsManagedFlag = true;

								this.myRefreshLogger.log1( "getStorageCellPropertiesRequest() failed with "
										+ CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() 
										+ ", Description=" + transaction.getResponseDecription() );  
							}
							outcome = false;
							break;
						}

						// Reaching here means the properties request succeeded.
						this.myIsManagedFlag = true;
						
						
						try
						{
							this.setRefreshThreadState( "checking performance info", true );
							this.myPerfMon.refreshPerformanceInfo( BorgPerformanceMonitor.MAX_MS_OLD, connection );  // every 5 minutes
						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}
						
						// Controllers are gathered when no state came from the enumerate response
						// or the controller flags changed. A gather that still fails after 3 tries
						// is skipped without failing the pass.
						if( bstate == null ||  bstate.controllerChange( this.myBState ))
						{
							int  gatherTriesLeft = maxGatherTries;
							boolean gathered;
							do {
								gathered = BorgStorageController.gatherRefreshControllerInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;
								}
							} while( !gathered && gatherTriesLeft > 0 );
							if( gathered )
							{
								BorgStorageController.refreshAllControllers( this, connection );
							}
						}
						
						// Additional info is rebuilt from the object element of the properties
						// response, which also refreshes the license data.
						this.updateAdditionalInfo( connection, BorgMessages.getFirstElementValue( transaction, "object" ) );
						totallyDead = false;
						this.myStorageCellIncomunicado = false;
						
						String state = BorgMessages.getFirstElementValue( transaction, "statestring" );
						this.myRefreshLogger.log3( "state string for system " + ssName + " = " + state );
						
						this.myFirmwareVersion = BorgMessages.getFirstElementValue( transaction, "firmwareversion" );
						// An unknown firmware string leaves VUNKNOWN, which fails every version
						// test in the feature and limit methods.
						this.myVcsVersion = BorgMessages.enumFromBorgFwVersion( this.myFirmwareVersion );
						if( this.myVcsVersion.equals( VcsVersionEnum.VUNKNOWN ) )
						{
							this.myLogger.log3( "Unrecognised VCS version number '" + this.myFirmwareVersion
									+ "' for StorageSystem " + ssName );
						}
						
						this.myBridgeUid = BorgMessages.getFirstElementValue( transaction, "uid" );
						this.myComments = BorgMessages.getFirstElementValue( transaction, "comments", true );
						String operationalState = BorgMessages.getFirstElementValue( transaction, "operationalstate" );
						this.myOperationalState = BorgMessages.calcSSState( operationalState );
						
						// The subtype derived in updateAdditionalInfo is pushed into the id's type
						// when it differs; subtype 3 becomes ArrayTypeEnum(BASE_ARRAY_TYPE, 3).
						if( this.getStorageSystemId().getType().getSubtype() != this.myArraySubtype )
						{
							StorageSystemId ssid = this.getStorageSystemId();
							ArrayTypeEnum arrayType = new ArrayTypeEnum( CvInstance.BASE_ARRAY_TYPE, this.myArraySubtype );
							ssid.setType( arrayType );
							this.myLogger.log3( ssName + " subtype set to " + Integer.toString( this.myArraySubtype ) );
						}
						
						this.setSsUpdated();
						
						// From here the state comes from the properties response rather than the
						// enumerate response.
						bstate = new BorgStorageSystemState( state );
						// Second shortcut: nothing significant changed and no DR work is pending,
						// so the caches are left as they are.
						if( !bstate.anySignificantChanges( this.myBState ) && !incompleteDrUpdate )
						{
							outcome = true;
							break;
						}
						
						// perform the expensive operations (then do the caches later)

			            if( !this.myRsmModelMode )
			            {
			            	// Folders are gathered only outside RSM model mode, and a gather that
			            	// fails 3 times fails the pass.
			            	if( !this.myIsManagedFlag )
			            	{
			            		continue;
			            	}
			            	
							if( bstate == null || bstate.folderChange( this.myBState ))
							{
								this.myRefreshLogger.log3( "getting Folder info for StorageSystem EVA:" + aplName + ":" + ssName );
								this.setRefreshThreadState( "getting folder info", true );
								int  gatherTriesLeft = maxGatherTries;
								boolean gathered;
								do {
									gathered = BorgFolder.gatherRefreshFolderInfo(this, connection);
									if( !gathered )
									{
										connection.reconnect( retryDelayMs );
										gatherTriesLeft--;	
									}
								} while( !gathered && gatherTriesLeft > 0 );

								if( !gathered ) 
								{
									this.myRefreshLogger.log1( "refresh: gatherFolderInfo failed for StorageSystem EVA:"
											+ aplName + ":" + this.getName() );
									outcome = false;
									break;
								}
							}
			            }
							
			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						this.myRefreshLogger.log3( "getting pool info for StorageSystem EVA: " + aplName + ":" + ssName );
						this.setRefreshThreadState( "getting pool info", true );
						// Pools are gathered on every full pass, not only when a change flag is
						// set.
						int  gatherTriesLeft = maxGatherTries;
						boolean gathered;
						do {
							gathered = BorgStoragePool.gatherRefreshPoolInfo(this, connection);
							if( !gathered )
							{
								connection.reconnect( retryDelayMs );
								gatherTriesLeft--;	
							}
						} while( !gathered && gatherTriesLeft > 0 );
						if( !gathered )
						{
							this.myRefreshLogger.log1( "refresh: gatherRefreshPoolInfo failed for StorageSystem EVA:"
									+ aplName + ":" + ssName );
							outcome = false;
							break;
						}
							
			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						// update the vdisks
						if( bstate == null || bstate.volumeOrPoolChange( this.myBState ) ||  bstate.folderChange( this.myBState ) 
								|| incompleteVdUpdate )
						{
							// Volumes are gathered when volumes, pools or folders changed, or when
							// a volume was unfinished at the start of this pass.
							this.myRefreshLogger.log3( "getting VD info for StorageSystem EVA:" + aplName + ":" + ssName );
				            if( !this.myIsManagedFlag )
			            	{
			            		continue;
			            	}
							this.setRefreshThreadState( "getting volume info", true );
							gatherTriesLeft = maxGatherTries;
							do {
								gathered = BorgStorageVolume.gatherRefreshVolumeInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;	
								}
							} while( !gathered && gatherTriesLeft > 0 );
							if( !gathered )
							{
								this.myRefreshLogger.log1( "refresh: gatherRefreshVolumeInfo failed for StorageSystem EVA:"
										+  aplName + ":" +this.getName() );
								outcome = false;
								break;
							}
						}

			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						// update the  drives
						if( !this.myRsmModelMode && bstate != null && bstate.diskDriveChange( this.myBState ))
						{
							// Disk drives are gathered only outside RSM model mode and only on
							// their change flag.
							this.myRefreshLogger.log3( "getting DiskDrive info for StorageSystem EVA: " + aplName + ":" + ssName );
							this.setRefreshThreadState( "getting DiskDrive info", true );
							gatherTriesLeft = maxGatherTries;
							do {
								gathered = BorgStorageDiskDrive.gatherRefreshDiskDriveInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;	
								}
							} while( !gathered && gatherTriesLeft > 0 );
							if( !gathered )
							{
								this.myRefreshLogger.log1( "refresh: gatherRefreshDiskDriveInfo failed for StorageSystem EVA:" 
										+ aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}

			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						// update the  hosts
						if( bstate != null &&  bstate.hostChange( this.myBState ) )
						{
							// Hosts are gathered only when their change flag is set.
							this.myRefreshLogger.log3( "getting hosts info for StorageSystem EVA:" + aplName + ":" +  ssName );
							this.setRefreshThreadState( "getting host info", true );
							gatherTriesLeft = maxGatherTries;
							do {
								gathered = BorgHostComputerSystem.gatherRefreshHostInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;	
								}
							} while( !gathered && gatherTriesLeft > 0 );
							if( !gathered )
							{
								this.myRefreshLogger.log1( "refresh: gatherRefreshHostInfo failed for "
								        + " StorageSystem EVA:" + aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}

			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						// update the presentations
						if( bstate != null &&  ( bstate.volumeOrPoolChange( this.myBState )  || bstate.hostChange( this.myBState ) ))
						{
							// Presentations follow both volume or pool changes and host changes,
							// since a presentation joins a volume to a host.
							this.myRefreshLogger.log3( "getting presentation info for StorageSystem EVA: " + aplName + ":" + ssName );
							this.setRefreshThreadState( "getting presentation info", true );
							gatherTriesLeft = maxGatherTries;
							do {
								gathered = BorgHostPresentation.gatherRefreshPresentationInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;	
								}
							} while( !gathered && gatherTriesLeft > 0);
							if( !gathered )
							{
								this.myRefreshLogger.log1( "refresh: gatherRefreshPresentationInfo failed for " 
										+ "StorageSystem EVA:" + aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}

			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						// update array based DR cache
						if( incompleteDrUpdate ||  bstate != null && bstate.drmChange( this.myBState ))
						{
							// DR groups follow the drm flag or the pending DR work found at the
							// start of the pass.
							this.myRefreshLogger.log3( "getting dr info for StorageSystem EVA:" + aplName + ":" +  ssName );
							this.setRefreshThreadState( "getting drgroup info", true );
							gatherTriesLeft = maxGatherTries;
							do {
								gathered = BorgDrmGroup.gatherRefreshDrGroupInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;	
								}
							} while( !gathered && gatherTriesLeft > 0 );
							if( !gathered )
							{
								this.myRefreshLogger.log1( "refresh: gatherRefreshDrGroupInfo failed for "
								        + "StorageSystem EVA:" + aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}

						
			            // The disk shelf, controller shelf and cabinet gathers are skipped
			            // entirely in RSM model mode.
			            if( !this.myRsmModelMode  )
			            {
			            	if( !this.myIsManagedFlag )
			            	{
			            		continue;
			             	}
			            	
			            	// update the disk shelves
			            	if( bstate != null && bstate.diskShelfChange( this.myBState ))
			            	{
			            		this.myRefreshLogger.log3( "getting disk shelf info for StorageSystem EVA:" 
			            				+ aplName + ":" + ssName );
			            		this.setRefreshThreadState( "getting disk shelf info", true );
			            		gatherTriesLeft = maxGatherTries;
			            		do 
			            		{
			            			gathered = BorgStorageDiskShelf.gatherRefreshDiskShelfInfo(this, connection);
			            			if( !gathered )
			            			{
			            				connection.reconnect( retryDelayMs );
			            				gatherTriesLeft--;	
			            			}
			            		} 
			            		while( !gathered && gatherTriesLeft > 0 );

			            		if( !gathered )
			            		{
			            			this.myRefreshLogger.log1( "refresh: gatherRefreshDiskShelfInfo failed for StorageSystem EVA:"
			            					+ aplName + ":" + ssName );
			            			outcome = false;
			            			break;
			            		}
			            	}
			            }
			            
			            
			            if( !this.myRsmModelMode  )
			            {
			            	if( !this.myIsManagedFlag )
			            	{
			            		continue;
			             	}
			            	
			            	// update the controller shelves
			            	if( bstate != null && bstate.controllerShelfChange( this.myBState ))
			            	{
			            		this.myRefreshLogger.log3( "getting controller shelf info for StorageSystem EVA:" 
			            				+ aplName + ":" + ssName );
			            		this.setRefreshThreadState( "getting controller shelf info", true );
			            		gatherTriesLeft = maxGatherTries;
			            		do 
			            		{
			            			gathered = BorgStorageControllerShelf.gatherRefreshControllerShelfInfo(this, connection);
			            			if( !gathered )
			            			{
			            				connection.reconnect( retryDelayMs );
			            				gatherTriesLeft--;	
			            			}
			            		} while( !gathered && gatherTriesLeft > 0 );

			            		if( !gathered )
			            		{
			            			this.myRefreshLogger.log1( "refresh: gatherRefreshControllerShelfInfo failed for StorageSystem EVA:"
			            					+  aplName + ":" + ssName );
			            			outcome = false;
			            			break;
			            		}
			            	}
			            }
			            
			            if( !this.myRsmModelMode  )
			            {
			            	if( !this.myIsManagedFlag )
			            	{
			            		continue;
			             	}
			            	
			            	// update the  cabinet
			            	if( bstate != null && bstate.cabinetChange( this.myBState ))
			            	{
			            		this.myRefreshLogger.log3( "getting cabinet info for StorageSystem EVA:" + aplName + ":" + ssName );
			            		this.setRefreshThreadState( "getting cabinet info", true );
			            		gatherTriesLeft = maxGatherTries;
			            		do {
			            			gathered = BorgStorageCabinet.gatherRefreshCabinetInfo(this, connection);
			            			if( !gathered )
			            			{
			            				connection.reconnect( retryDelayMs );
			            				gatherTriesLeft--;	
			            			}
			            		} while( !gathered && gatherTriesLeft > 0 );
			            		if( !gathered )
			            		{
			            			this.myRefreshLogger.log1( "refresh: gatherRefreshCabinetInfo failed for StorageSystem EVA:" 
			            					+ aplName  + ":" + ssName );
			            			outcome = false;
			            			break;
			            		}
			            	}
			            }
					}
					catch( BorgNoSuchElementException bnse )
					{
						// Missing state data fails the pass but keeps the cached data.
						this.myRefreshLogger.log1( "Refresh failed for '" + aplName + ":" + ssName
								+ "' - no state information found" );
						outcome = false;
						break;
					}
					catch( Exception ex )
					{
						// An error raised before the properties were processed (totallyDead still
						// true) is treated as an unreachable cell and returns false at once; later
						// errors only fail the pass.
						this.myRefreshLogger.logException( "Refresh failed for '" + aplName + ":" + ssName, ex );
						outcome = false;
						if( totallyDead )
						{
							this.myStorageCellIncomunicado = true;
							return false;
						}
						break;
					}
					finally
					{
						// The connection is closed here and set to null, so the cache rebuild
						// below works only on the data already gathered.
						if( connection != null )
						{
							connection.disconnect();
						}
						connection = null;
					}
					
					if( !this.myIsManagedFlag )
					{
						continue;
					}
					
					// The second phase turns the gathered data into cache entries without further
					// array traffic from this method.
					this.setRefreshThreadState( "updating cache", true );

					// Timestamps are copied into locals and advanced as each type is rebuilt, then
					// published together at the end, so a failed pass leaves the published values
					// untouched.
					long svLastUpdateTime = mySvLastUpdateTimestamp;
					long spLastUpdateTime = mySpLastUpdateTimestamp;
					long hostsLastUpdateTime = myHostsLastUpdateTimestamp;
					long drLastUpdateTime = myDrLastUpdateTimestamp;
					long ddLastUpdateTime = myDdLastUpdateTimestamp;
					long foLastUpdateTime = myFoldersLastUpdateTimestamp ;
					long hwLastUpdateTime = this.myHwLastUpdateTimestamp ;
					
					
					// The rebuild follows the same flags as the gather phase in a fixed order:
					// folders, pools, volumes with the LUN index and pool membership, drives with
					// disk membership, hosts, presentations, DR groups, then hardware.
					if( bstate == null ||  bstate.folderChange( this.myBState ))
					{
						if( !this.myIsManagedFlag )
						{
							continue;
						}
						try
						{
							this.myRefreshLogger.log3( "updating folders for StorageSystem EVA:" + aplName + ":"
									+  this.getName() );
							if( BorgFolder.refreshAllFolders(this) == false )
							{
								this.myRefreshLogger.log1( "refresh: refreshAllFolders failed for " 
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}
					}
					
					// ensures all StoragePools are at least listed so VDs forward refs can be resolved
					
					this.myRefreshLogger.log3( "updating pools for StorageSystem EVA:" + aplName + ":" +  ssName );
					// Pools are rebuilt on every full pass and a failure ends it.
					if( BorgStoragePool.refreshAllStoragePools(this) == false )
					{
						this.myRefreshLogger.log1( "refresh: refreshAllStoragePools failed for " 
								+  aplName + ":" + ssName );
						outcome = false;
						break;
					}
					
					// The pool timestamp is stamped right away and again below when volumes are
					// rebuilt.
					this.setSpUpdated();


					if( bstate == null ||  bstate.volumeOrPoolChange( this.myBState ) || incompleteVdUpdate )
					{
						if( !this.myIsManagedFlag )
						{
							continue;
						}	
						try
						{
							this.myRefreshLogger.log3( "updating volumes for StorageSystem EVA:" + aplName + ":"
									+  this.getName() );
							// Volumes are rebuilt after pools so their pool references can be
							// resolved.
							if( BorgStorageVolume.refreshAllVolumes(this) == false )
							{
								this.myRefreshLogger.log1( "refresh: refreshAllVolumes failed for " 
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}
							
							// The LUN index is rebuilt straight after the volumes, so
							// getStorageVolumeId sees the new set.
							updateStorageVolumeByLunIdIndex();
							
							// Pool membership is recomputed only on a volume or pool change, not
							// when the rebuild was forced by an unfinished volume alone.
							if( bstate == null ||  bstate.volumeOrPoolChange( BorgStorageSystem.this.myBState ))
							{
								this.myRefreshLogger.log3( "updating pool membership for StorageSystem EVA:" + aplName  + ":" +  this.getName() );
								if( BorgStoragePool.updateStoragePoolMembership(this)  == false )
								{
									this.myRefreshLogger.log1( "refresh: updateStoragePoolMembership failed for "
											+  aplName + ":" + ssName );
									outcome = false;
									break;
								}
							}

							// The volume and pool times are set together under the timestamp lock.
							synchronized( this.myTimestampUpdateSyncObj )
							{
								svLastUpdateTime = System.currentTimeMillis();
								spLastUpdateTime = svLastUpdateTime;
							}
						}
						catch( Exception ignore )
						{
							// Exceptions from the volume rebuild are logged and the pass continues
							// with the next type.
							this.myLogger.logIgnoredException( ignore );
						}
					}
			
					// Drives are rebuilt on their flag even in RSM model mode, where no new drive
					// data was gathered.
					if( bstate == null ||  bstate.diskDriveChange( this.myBState ))
					{
						if( !this.myIsManagedFlag )
						{
							continue;
						}	
						try
						{
							this.myRefreshLogger.log3( "updating DiskDrive for StorageSystem EVA:" + aplName + ":"
									+  this.getName() );
							if( BorgStorageDiskDrive.refreshAllDiskDrives(this) == false )
							{
								this.myRefreshLogger.log1( "refresh: refreshAllDiskDrives failed for " 
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}
							
							if( BorgStoragePool.updateStoragePoolDiskMembership(this) == false  )
							{
								this.myRefreshLogger.log1( "refresh: updateStoragePoolDiskMembership failed for "
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}
						
						// The drive time advances even when the rebuild threw and the exception
						// was ignored.
						ddLastUpdateTime = System.currentTimeMillis();
					}
					
					// Hosts are rebuilt only when their flag is set.
					if( bstate != null &&  bstate.hostChange( this.myBState ))

					{
						if( !this.myIsManagedFlag )
						{
							continue;
						}
						try
						{
							this.myRefreshLogger.log3( "updating hosts for StorageSystem EVA:" + aplName + ":" + ssName );
							if( BorgHostComputerSystem.refreshAllHostComputerSystems(this) == false )
							{
								this.myRefreshLogger.log1( "refresh: refreshAllHostComputerSystems failed for "
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}

						// The hosts time advances even when the rebuild threw and the exception
						// was ignored.
						hostsLastUpdateTime = System.currentTimeMillis();
					}
					
					
					// Presentations are rebuilt on the same condition under which they were
					// gathered.
					if( bstate != null &&  ( bstate.volumeOrPoolChange( this.myBState ) || bstate.hostChange( this.myBState ) ))
					{

						if( !this.myIsManagedFlag )
						{
							continue;
						}
						try
						{
							this.myRefreshLogger.log3( "updating presentations for StorageSystem EVA:" +  aplName + ":" +  ssName );
							if( BorgHostPresentation.refreshAllPresentations(this) == false )
							{
								this.myRefreshLogger.log1(  "refresh: refreshAllPresentations failed for " 
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}

						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}
					}

					// DR groups are rebuilt on the drm flag or the pending DR work, and a failure
					// ends the pass.
					if( incompleteDrUpdate || ( bstate != null && bstate.drmChange( this.myBState )  ))
					{
						if( !this.myIsManagedFlag )
						{
							continue;
						}
						this.myRefreshLogger.log3( "updating dr info for StorageSystem EVA:" + aplName + ":" +  ssName );
						if( BorgDrmGroup.refreshAllDrmGroups(this) == false )
						{
							this.myRefreshLogger.log1( "refresh: refreshAllDrmGroups failed for " 
									+  aplName + ":" + ssName );
							outcome = false;
							break;
						}

						// The DR time is advanced only after a successful rebuild.
						drLastUpdateTime = System.currentTimeMillis();
					}

		           	// The disk shelf, controller shelf and cabinet rebuilds all advance the single
		           	// hardware timestamp.
		           	if( bstate != null && bstate.diskShelfChange( this.myBState ) )
					{
		            	if( !this.myIsManagedFlag )
		            	{
		            		continue;
		             	}
		            	
	            		this.myRefreshLogger.log3( "updating disk shelves for StorageSystem EVA:" + aplName + ":" + ssName );
	            		if( BorgStorageDiskShelf.refreshAllDiskShelves(this) == false )
	            		{
	            			this.myRefreshLogger.log1( "refresh: refreshAllDiskShelves failed for " 
	            					+  aplName + ":" + ssName );
	            			outcome = false;
	            			break;
	            		}			
	            		hwLastUpdateTime = System.currentTimeMillis();  

					}
		            
	           		if( bstate != null && bstate.controllerShelfChange( this.myBState ))
	           		{
		            	if( !this.myIsManagedFlag )
		            	{
		            		continue;
		             	}
		            	
	           			this.myRefreshLogger.log3( "updating controller shelves for StorageSystem EVA:" 
	           					+ aplName + ":" + ssName );
	           			if( BorgStorageControllerShelf.refreshAllControllerShelves(this) == false )
	           			{
	           				this.myRefreshLogger.log1( "refresh: refreshAllControllerShelves failed for " 
	           						+  aplName + ":" + ssName );
	           				outcome = false;
	           				break;
	           			}
	           			hwLastUpdateTime = System.currentTimeMillis();  
	           		}
		            
		           if( bstate != null && bstate.cabinetChange( this.myBState ) )
		           {
		            	if( !this.myIsManagedFlag )
		            	{
		            		continue;
		             	}
		            	
		        	   this.myRefreshLogger.log3( "updating cabinet for StorageSystem EVA:" +  aplName + ":" +ssName );
		        	   if( BorgStorageCabinet.refreshAllCabinets(this) == false )
		        	   {
		        		   this.myRefreshLogger.log1( "refresh: refreshAllCabinets failed for " 
		        				   +  aplName  + ":" + ssName );
		        		   outcome = false;
		        		   break;
		        	   }
		        	   hwLastUpdateTime = System.currentTimeMillis();
		           }
			           
					// Folder membership and synchronization cleanup run on every full pass, and
					// the folder time always advances.
					BorgFolder.updateFolderMembership(this);
					foLastUpdateTime = System.currentTimeMillis();

					// Runs after all element caches are rebuilt so that dangling synchronizations
					// can be detected.
					this.updateStorageSynchronized();
					
					// The new state becomes the baseline for the next comparison only when the
					// pass got this far.
					if( bstate != null )
					{
						this.myBState = bstate;
					}
					
					long elapsed = System.currentTimeMillis() - refreshTime;

					this.myRefreshLogger.log3( "Refresh of StorageSystem EVA:" + aplName + ":" + ssName 
							+ " completed in " + elapsed + "ms" );

					// All timestamps, the elapsed time and the counter are published in one locked
					// block, so getAdditionalInfo reads a consistent set.
					synchronized( myTimestampUpdateSyncObj )
					{
						mySvLastUpdateTimestamp = svLastUpdateTime;
						mySpLastUpdateTimestamp = spLastUpdateTime;
						myHostsLastUpdateTimestamp = hostsLastUpdateTime;
						myDrLastUpdateTimestamp = drLastUpdateTime;
						myDdLastUpdateTimestamp =ddLastUpdateTime;
						myFoldersLastUpdateTimestamp = foLastUpdateTime;
						myHwLastUpdateTimestamp = hwLastUpdateTime;
						
						myLastRefreshElapsed_ms = elapsed;

						this.myUpdatedRefreshCount++;
					}
				} 
				catch (BadConnection bc) 
				{
	    			// A BadConnection anywhere in the pass counts as an attempt, marks the cell
	    			// unreachable and returns false, skipping the end-of-refresh handling below.
	    			this.myRefreshLogger.logException( 
	    					"Refresh of StorageSystem EVA:" + aplName + ":" + ssName
	    					+ " communication failure", bc );
	    			outcome = false;
					this.myStorageCellIncomunicado = true;
					this.myRefreshCount++;
					setRefreshThreadState( "failure communicating to appliance", true );
	    			return false;
					
				}
				finally 
				{
					if( connection != null )
		        	{
		        		connection.disconnect();
		        	}
				}
				
				// A pass that ran to the end leaves the loop here.
				break;
	        }
 
			// the appliance has invalidated this object:
			// stop consuming resources and force the management path to re-discover it
			if( dropManagementPath )
			{
				// The system and its management path are marked deleted, so the path can discover
				// the array again; the system is also marked unmanaged and unreachable.
				this.myIsManagedFlag = false;
				this.myStorageCellIncomunicado = true;
				this.setDeleted();
				this.mySmp.setDeleted();
				// The message is logged only when an earlier refresh attempt was counted.
				if( myRefreshCount > 0  )
				{
					this.myRefreshLogger.log2( "destroy this StorageSystem instance and re-discover  - "
							+  CvInstance.ourExtApiName + " has invalidated the object data for : " + ssName );
				}
				return false;
			}
			
			// Everything OK
			if( outcome )
    		{
    			// Only a successful pass advances both counters.
    			this.myRefreshCount++;
    			this.myRefreshCompleteCount++;
    			this.myRefreshLogger.log2( "Refresh " + this.myRefreshCompleteCount 
    					+ " completed successful for StorageSystem EVA:" + aplName + ":" +  ssName );
    		}
    		else
    		{
    			// A failed pass logs the current attempt count, which it did not advance.
    			this.myRefreshLogger.log2( "Refresh " + this.myRefreshCount + " failed for StorageSystem EVA:"
    					+ aplName + ":" + ssName );
    		}
    		

			// An unmanaged system still fetches firmware and internal status through the fast
			// request, so getAdditionalInfo can report them.
			if( !this.myIsManagedFlag )
			{
				// another agent manages this system
				this.doUnmanagedFastUpdate( null );
			}
			return outcome;
		}      
	}

    /**
     * Update internal representation of StorageSynchronized objects, and remove any
     * that have become invalid.
     *
     */
    private void updateStorageSynchronized()
    {
        try
        {
            // The volume keys are copied first, so the walk does not see concurrent changes.
            List svids = new ArrayList(myStorageVolumesCache.keySet());
            Iterator vit = svids.iterator();
            while (vit.hasNext())
            {
                StorageVolumeId svid = (StorageVolumeId) vit.next();
                BorgStorageVolume bsv = (BorgStorageVolume) myStorageVolumesCache.get(svid);
                if (bsv != null)
                {
                    // Each volume first updates its own synchronization objects; only then are
                    // dangling entries removed.
                    bsv.updateStorageSynchronized();
                }
            }

            // Keys are copied so entries can be removed during the walk.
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
                    // An entry is removed when either end is missing or marked deleted.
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

    /**
     * Fetches firmware version and internal status with the fast request keyed by this system's
     * WWN. A connection passed in is used and left open; one created here is closed in finally,
     * and the system timestamp is always stamped.
     */
    private void doUnmanagedFastUpdate(BorgConnection con)
    {
        myRefreshLogger.log4("StorageSystem " + getName() + " - attempting to get fastscellproperties of unmanged SS");
        if (myCvInstance.isDisabled())
        {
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
                // The values are read from inside the NsaServerOperationResponse element.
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
            // Only a connection created here is closed; a caller's connection stays open for the
            // caller.
            if (con == null)
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            setSsUpdated();
        }
    }

    /**
     * On-demand refresh of the system's own properties. Success rebuilds the additional info. An
     * answer naming another agent switches to unmanaged and runs the fast update on the same
     * connection. Codes 600003, 600018 and 600013 mark this system and its path deleted and throw.
     */
    public void refreshFromArray() throws SalServerException
    {
        if (myCvInstance.isDisabled())
        {
            throw new SalServerException("Appliance disabled", 2310399385399197731L);
        }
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

            // This uses the properties request that refresh(boolean) also uses.
            if (transaction.execRefreshTransaction(BorgMessages.getStorageCellPropertiesRequest(getHsvId())))
            {
                String storageSystemData = BorgMessages.getFirstElementValue(transaction, "object");
                updateAdditionalInfo(connection, storageSystemData);

            } else
            {
                if (transaction.getResponseDecription().indexOf("managed by another agent") > 0)
                {
                    if (myIsManagedFlag)
                    {
                        myIsManagedFlag = false;
                        myRefreshLogger.log1("StorageSystem " + getName() + " managed by another agent");
                    }

                    doUnmanagedFastUpdate(connection);
                } else
                {
                    // These codes are the ones that make refresh(boolean) drop the management
                    // path; here the system is also flagged managed again before being deleted.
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
            throw new SalServerException("No array property data.", 2310399385399197743L);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
            // The system timestamp is stamped only once a refresh attempt has been counted.
            if (myRefreshCount > 0)
            {
                setSsUpdated();
            }
        }
    }

    /**
     * Sends the same properties probe as refreshFromArray over a caller's connection and returns
     * true only on success. Failure answers update the managed flag or delete this system in the
     * same way. Exceptions are logged and give false.
     */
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
            myRefreshLogger.logException("isReachable() failed for '" + myCvInstance.getName() + ":" + getName(), ex);
        }
        return false;

    }

    /**
     * Asks every partner system for a full, non-blocking refresh through its management path; null
     * entries and refresh errors are skipped.
     */
    void updateLinkedSystems()
    {
        List sss = listLinkedSystems();
        Iterator it = sss.iterator();
        while (it.hasNext())
        {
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

    /**
     * True when a partner id does not resolve to a system or a partner is not operational; false
     * when there are no partners.
     */
    boolean anyLinkedSystemsInoperative()
    {
        List sss = listLinkedSystems();
        Iterator it = sss.iterator();
        while (it.hasNext())
        {
            BorgStorageSystem bss = (BorgStorageSystem) it.next();
            if ((bss == null) || !bss.getState().isStateOperational())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves partner ids through the appliance. An unresolved id adds a null entry, which both
     * callers above handle.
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

    /**
     * Delegates to the performance monitor, with maxMsOld as its age limit.
     */
    public String getPerformanceInfo(List svids, long maxMsOld) throws SalServerException
    {
        if (myCvInstance.isDisabled())
        {
            throw new SalServerException("Appliance disabled", 2310399385399197731L);
        }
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

    /**
     * Caches a CONSTRUCTING volume for a new id unless one is already cached, recomputes pool
     * membership and stamps the volume; returns the cached object either way.
     */
    BorgStorageVolume addConstructingVolume(StorageVolumeId svid, StorageVolumeType svType, RaidLevel redundancy, StoragePoolId spid, boolean constructorIsBlocking)
    {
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
        // Membership is recomputed even when the volume was already cached.
        BorgStoragePool.updateStoragePoolMembership(this);

        bsv.setUpdated(System.currentTimeMillis());
        return bsv;
    }

    /**
     * Picks the RAID level from the copy type value: 6, 10 and 14 give RAID0, 7, 11 and 15 give
     * RAID1, 8, 12 and 16 give RAID5, and any other value keeps the parent volume's redundancy.
     */
    BorgStorageVolume addConstructingVolume(StorageVolumeId svid, StorageVolumeType svType, CopyType ct, StoragePoolId spid, BorgStorageVolume parentBsv,
            boolean constructorIsBlocking)
    {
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
        // Empty while the appliance is disabled.
        ArrayList list = new ArrayList();
        if (myCvInstance.isDisabled())
        {
            return list;
        }
        // look for remote copies that are involved with this system
        list.addAll(myCvInstance.listStorageSynchronizedIds(getStorageSystemId(), null, true));
        list.addAll(myCvInstance.listStorageSynchronizedIds(null, getStorageSystemId(), true));
        // The three lists are concatenated without removing duplicates.
        list.addAll(listStorageSynchronizedIds(null, null));
        return list;
    }

    /**
     * Ids with a consistency set at either end are looked up in the appliance, others in this
     * system's cache.
     */
    public StorageSynchronized getStorageSynchronized(StorageSynchronizedId ssid) throws SystemElementNotFoundException
    {
        if (myCvInstance.isDisabled())
        {
            throw new SystemElementNotFoundException("Appliance disabled", 2310399385399197731L);
        }
        StorageSynchronized stsy = null;
        // The source end is tested first, so a pair of consistency sets is looked up through the
        // source branch.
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
            throw new SystemElementNotFoundException("not found in appliance: " + getCvInstance().getName(), 2310364201027109410L);
        }
        return stsy;
    }

    /**
     * Takes the stored object XML up to, but not including, its last closing object tag, appends
     * the SAL state elements and closes the element again. With no stored XML it starts a new
     * object element.
     */
    public String getAdditionalInfo()
    {
        StringBuffer info = new StringBuffer();
        // first append contents from the refresh transaction, ie.
        // object element

        synchronized (myAdditionalInfo)
        {
            String storedInfo = (String) myAdditionalInfo.get("info");
            if (storedInfo == null)
            {
                info.append("<object>\n");
            } else
            {
                // Stored text in which the closing tag is missing or starts the string is appended
                // whole.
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
        // Outside changes-only mode every timestamp reads as the current time, so each call
        // reports every type as changed.
        long ssLastUpdateTimestamp = timeNow;
        long svLastUpdateTimestamp = timeNow;
        long spLastUpdateTimestamp = timeNow;
        long ddLastUpdateTimestamp = timeNow;
        long hostsLastUpdateTimestamp = timeNow;
        long drLastUpdateTimestamp = timeNow;
        long foldersLastUpdateTimestamp = timeNow;
        long hwLastUpdateTimestamp = timeNow;
        long lastRefreshElapsed_ms = 0;

        // In changes-only mode the stored values are copied under the timestamp lock so they form
        // one consistent set.
        if (myChangesOnlyMode)
        {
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
                // Example: a stored DR time of 1000 and a group change at 1500 report 1500.
                long last = drg.getLastDrChangeTime();
                if (last > drLastUpdateTimestamp)
                {
                    drLastUpdateTimestamp = last;
                }
            }
        }

        info.append("  <RefreshTick>" + Long.toString(myRefreshCompleteCount) + "</RefreshTick>\n");
        info.append("  <SsLastUpdateTime>" + Long.toString(ssLastUpdateTimestamp) + "</SsLastUpdateTime>\n");

        // Before the first successful refresh only RefreshTick and SsLastUpdateTime carry values;
        // every other field is 0.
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
            // Elapsed time is reported in whole seconds, so 12345 ms gives 12.
            info.append("  <LastRefreshTook_s>" + Long.toString(lastRefreshElapsed_ms / 1000) + "</LastRefreshTook_s>\n");
        }

        // Fields from the fast update appear only while the system is unmanaged.
        if (!myIsManagedFlag)
        {
            // unmanaged storage systems
            info.append("  <firmwareversion>" + myUnmanaged_firmwareversion + "</firmwareversion>\n");
            info.append("  <internalstatus>" + myUnmanaged_internalstatus + "</internalstatus>\n");
        }

        // The path description tells which management path reached this system.
        info.append("  <salmanagementpath>" + getManagementPath().getPathDescription() + "</salmanagementpath>\n");

        info.append("</object>\n");

        return info.toString();
    }

    /**
     * A fixed set of actions plus container, snapshot, preferred port, restore, mirror and convert
     * actions that depend on array features; actionsAvailable maps each of them to an availability
     * value.
     */
    public List relevantActions() {
        ArrayList actions = new ArrayList();
        actions.add(StorageObjectActionEnum.SET_NAME);
        actions.add(StorageObjectActionEnum.SET_COMMENTS);
        actions.add(StorageObjectActionEnum.LOW_LEVEL_REFRESH);
        actions.add(StorageObjectActionEnum.ADD_PRESENTATION);
        actions.add(StorageObjectActionEnum.REMOVE_PRESENTATION);
        actions.add(StorageObjectActionEnum.CREATE_STORAGE_VOLUME);
        actions.add(StorageObjectActionEnum.DELETE_STORAGE_VOLUME);
        actions.add(StorageObjectActionEnum.CREATE_PRESENTATION_TARGET);
        actions.add(StorageObjectActionEnum.DELETE_PRESENTATION_TARGET);
        actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_WRITE_CACHE_MODE);
        actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT);
        actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED);
        actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPCLONE);
        actions.add(StorageObjectActionEnum.CREATE_EVA_REMOTE_REPLICA);
        actions.add(StorageObjectActionEnum.DELETE_EVA_REMOTE_REPLICA);
        // The container actions are listed together and depend on the same feature.
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.CREATE_EVA_CONTAINER)) {
            actions.add(StorageObjectActionEnum.CREATE_EVA_CONTAINER);
            actions.add(StorageObjectActionEnum.DELETE_EVA_CONTAINER);
            actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER);
            actions.add(StorageObjectActionEnum.CONVERT_EVA_VD_TO_CONTAINER);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER)) {
            actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER)) {
            actions.add(StorageObjectActionEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER_NON_VALIDATED)) {
            actions.add(StorageObjectActionEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_PREFERRED_PORT)) {
            actions.add(StorageObjectActionEnum.SET_EVA_PREFERRED_PORT);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_SNAPSHOT_RESTORE)) {
            actions.add(StorageObjectActionEnum.EVA_SNAPSHOT_RESTORE);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE)) {
            actions.add(StorageObjectActionEnum.CREATE_EVA_MIRROR_CLONE);
        }

        if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_CONVERT_SNAP_TO_VD)) {
            actions.add(StorageObjectActionEnum.CONVERT_EVA_SNAP_TO_VD);
        }

        if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_SNAPSHOT_RESTORE)) {
            actions.add(StorageObjectActionEnum.EVA_MIRROR_SNAPSHOT_RESTORE);
        }

        return actions;
    }


    /**
     * Maps each relevant action, by its numeric value, to an availability value. Checks that
     * involve licenses test capacity violation first and the license second, so a violated license
     * reports the violation. Values with no case add nothing to the list.
     */
    public List actionsAvailable() {
        ArrayList avail = new ArrayList();
        for (Iterator actionIt=relevantActions().iterator(); actionIt.hasNext(); ) {
            StorageObjectActionEnum action = (StorageObjectActionEnum)actionIt.next();
            int actVal=0;
            actVal=action.getValue();
            // The numeric action values select the case; the first ten map straight to an
            // available value.
            switch (actVal) {
                case 1:
                    avail.add(StorageObjectActionAvailabilityEnum.SET_NAME_AVAILABLE);
                break;
                case 2:
                    avail.add(StorageObjectActionAvailabilityEnum.SET_COMMENTS_AVAILABLE);
                break;
                case 3:
                    avail.add(StorageObjectActionAvailabilityEnum.LOW_LEVEL_REFRESH_AVAILABLE);
                break;
                case 4:
                    avail.add(StorageObjectActionAvailabilityEnum.ADD_PRESENTATION_AVAILABLE);
                break;
                case 5:
                    avail.add(StorageObjectActionAvailabilityEnum.REMOVE_PRESENTATION_AVAILABLE);
                break;
                case 6:
                    avail.add(StorageObjectActionAvailabilityEnum.CREATE_STORAGE_VOLUME_AVAILABLE);
                break;
                case 7:
                    avail.add(StorageObjectActionAvailabilityEnum.DELETE_STORAGE_VOLUME_AVAILABLE);
                break;
                case 8:
                    avail.add(StorageObjectActionAvailabilityEnum.CREATE_PRESENTATION_TARGET_AVAILABLE);
                break;
                case 9:
                    avail.add(StorageObjectActionAvailabilityEnum.DELETE_PRESENTATION_TARGET_AVAILABLE);
                break;
                case 10:
                    avail.add(StorageObjectActionAvailabilityEnum.SET_STORAGE_VOLUME_WRITE_CACHE_MODE_AVAILABLE);
                break;
                case 20:
                    if (bcLicCapacityViolated()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_CAPACITY_VIOLATED);
                    } else if (bcLicensed()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_AVAILABLE);
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_LICENSED);
                    }
                break;
                case 21:
                    if (bcLicCapacityViolated()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_CAPACITY_VIOLATED);
                    } else if (bcLicensed()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_AVAILABLE);
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_LICENSED);
                    }
                break;
                case 22:
                    if (bcLicCapacityViolated()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_CAPACITY_VIOLATED);
                    } else if (bcLicensed()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_AVAILABLE);
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_LICENSED);
                    }
                break;
                case 23:
                    if (caLicCapacityViolated()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE_CAPACITY_VIOLATED);
                    } else if (caLicensed()) {
                        // Creating a remote replica also needs maxDrGroupsReached to be false.
                        if (!maxDrGroupsReached()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_REACHED_CAPACITY_FOR_STORAGE_SYSTEM);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_LICENSED);
                    }
                break;
                case 24:
                    // Deleting a remote replica is offered whenever any DR group is cached.
                    if (myDrmGroupsCache.size() > 0) {
                        avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_AVAILABLE);
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_NO_REMOTE_REPLICAS);
                    }
                break;
                case 30:
                    avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_CONTAINER_AVAILABLE);
                break;
                case 31:
                    avail.add(StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_AVAILABLE);
                break;
                case 32:
                    avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_CONTAINER_AVAILABLE);
                break;
                case 33:
                    if (bcLicCapacityViolated()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
                    } else if (bcLicensed()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_AVAILABLE);
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_LICENSED);
                    }
                break;
                case 80:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER)) {
                        if (bcLicCapacityViolated()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
                        } else if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE);
                    }
                break;
                case 81:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER)) {
                        if (bcLicCapacityViolated()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
                        } else if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_AVAILABLE);
                    }
                break;
                case 82:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER_NON_VALIDATED)) {
                        if (bcLicCapacityViolated()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_AVAILABLE_CAPACITY_VIOLATED);
                        } else if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_AVAILABLE);
                    }
                break;
                case 90:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION)) {
                        if (caLicCapacityViolated()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_ADVANCED_ASYNC_REMOTE_REPLICATION_NOT_AVAILABLE_CAPACITY_VIOLATED);
                        } else if (caLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_ADVANCED_ASYNC_REMOTE_REPLICATION_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_ADVANCED_ASYNC_REMOTE_REPLICATION_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_ADVANCED_ASYNC_REMOTE_REPLICATION_NOT_AVAILABLE);
                    }
                break;
                case 100:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE)) {
                        if (bcLicCapacityViolated()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_CAPACITY_VIOLATED);
                        } else if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE);
                    }
                break;
                case 101:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_SNAPSHOT_RESTORE)) {
                        // The restore actions test only the Bc license, not capacity violation.
                        if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE);
                    }
                break;
                case 106:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_PREFERRED_PORT)) {
                        // Setting the preferred port depends on the Ca license.
                        if (caLicensed()) {
                             avail.add(StorageObjectActionAvailabilityEnum.SET_EVA_PREFERRED_PORT_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.SET_EVA_PREFERRED_PORT_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.SET_EVA_PREFERRED_PORT_NOT_AVAILABLE);
                    }
                break;
                case 200:
                    // always reported as not available
                    avail.add(StorageObjectActionAvailabilityEnum.CONVERT_EVA_SNAP_TO_VD_NOT_AVAILABLE);
                break;
                case 201:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_SNAPSHOT_RESTORE)) {
                        if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_AVAILABLE);
                    }
                break;
                default:
            }
        }
        return avail;
    }

    public List assocActionsAvailable() {
        // note assoc actions same as base actions for
        // EVA's flavor of BorgSS
        return actionsAvailable();
    }

    public long getUpdatingRefreshCount() {
        return myUpdatedRefreshCount;
    }

    
    /**
     * Checks in priority order: disabled appliance, appliance authorization failure, appliance bad
     * connection, deleted system, unreachable cell, unmanaged, then the refreshed operational
     * state. For example, an unmanaged system whose cell was unreachable at the last refresh
     * reports BAD_CONNECTION.
     */
    public StorageSystemStateEnum getState() {
        if (myCvInstance.isDisabled()) {
            return StorageSystemStateEnum.DISABLED;
        }
        // The appliance's own state overrides anything known about this array.
        ManagementPointStateEnum adapterState = myCvInstance.getState();
        if (adapterState.equals(ManagementPointStateEnum.AUTHORIZATION_FAILURE)) {
            return StorageSystemStateEnum.UNKNOWN;
        }
        if (adapterState.equals(ManagementPointStateEnum.BAD_CONNECTION)) {
            return StorageSystemStateEnum.BAD_CONNECTION;
        }
        if (isDeleted()) {
                    return StorageSystemStateEnum.UNKNOWN;
        }
        if (myStorageCellIncomunicado) {                        
                return StorageSystemStateEnum.BAD_CONNECTION;
        }
        if (!myIsManagedFlag) {
            return StorageSystemStateEnum.UNMANAGED;
        }
        // a NORMAL state before the first completed refresh is still initializing
        if ( (myUpdatedRefreshCount==0) &&
            (   myOperationalState.equals(StorageSystemStateEnum.NORMAL)   )     ) {
                return StorageSystemStateEnum.INITIALIZING;
        } else {
                return myOperationalState;
        }
    }

    /**
     * Builds an https URL from the appliance host, a port, the command_view_eva ContextUrl path,
     * scHandle set to the bridge uid and objId set to the given id. A disabled appliance gives a
     * NONE access point with an empty string.
     */
    AccessPoint getAccessPoint(String objId) {
        if (myCvInstance.isDisabled()) {
            return new AccessPoint(AccessPointType.NONE, "");
        }
        StringBuffer url = new StringBuffer("https://");
        // Only the host name is read from a new VIEW_ONLY connection object.
        String hostName =
            myCvInstance.getNewBorgConnection(myLogger,SalUserRoleEnum.VIEW_ONLY).getHost();
        // localhost is replaced by the local machine name in upper case; if the lookup fails,
        // localhost stays.
        if (hostName.equalsIgnoreCase("localhost")) {
            // The CvInstance is entered as localhost, try to look up the local host name:
            try {
                InetAddress addr = InetAddress.getLocalHost();
                hostName = addr.getHostName().toUpperCase();
            } catch (Exception ignore) {
                myLogger.logIgnoredException(ignore);
            }
        }
        url.append(hostName);
        // Protocol 4 and above use the appliance's configured Borg port.
        if (myCvInstance.getBorgProtocol().getValue() >= 4) {
            url.append(":" + myCvInstance.getBorgPort()
                  + "/command_view_eva/ContextUrl?scHandle=");
        } else {
            // older protocols use the fixed port 2381
            url.append(":2381/command_view_eva/ContextUrl?scHandle=");
        }
        // The bridge uid is empty until a refresh has read it.
        url.append(getBridgeUid());
        url.append("&objId=");
        url.append(objId);

        return new AccessPoint(AccessPointType.URL, url.toString());
    }

    /**
     * The access point of the system itself uses its own hsv id as objId.
     */
    public AccessPoint getAccessPoint() {
        return getAccessPoint(getHsvId());
    }

    /**
     * Names can always be changed through setName.
     */
    public boolean canSetName() { return true;}

    /**
     * Sends the rename, retrying after 5 s while the array answers 60018, for three attempts in
     * all. The cached name and id change only after success. A disabled appliance is logged and
     * the method returns without error.
     */
    @Override
    public void setName(String name) throws SalServerException {
        if (myCvInstance.isDisabled()) {
            myLogger.log1("Set name failed for StorageSystem: " + getName()
                    + " appliance is disabled");
            return;
        }
        Thread.currentThread().setName(getName() + ":" + "setName");
        int retryCount = 0;
        BorgConnection conn = null; 
        try {
            try {
                // get a connection
                conn = getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
                if (!conn.connect()) {
                    throwSSEConnectionException("set name", null);
                } 
                BorgTransaction trans = new BorgTransaction(conn);
                // set in the borg
                for (;;) {
                    // retryCount reaches 3 on the third try, which no longer qualifies for a
                    // retry.
                    retryCount++;             
                    if (trans.execTransaction(BorgMessages.getSetPropertyChangeRequest(this,
                            "storagecell", getHsvId(), "objectname",
                            name))) {
                        // only if set is successful update the cache 
                        updateName(name);
                        // The return inside try still runs the finally block, which disconnects
                        // and stamps the system timestamp after the first counted refresh.
                        return;
                    } else if (trans.getResponseCode() == 60018 && retryCount <= 2) {  
                        if(trans.getResponseCode() == 600054) {
                            setUnmanaged();
                        }
                        myLogger.log3("Changing name of StorageSystem: " + getName() + " is failing with " +CvInstance.ourExtApiName + " error code=" + trans.getResponseCode() + " - retrying after 5s sleep");
                        try {
                            Thread.sleep(5*1000);
                        } catch(InterruptedException ignore) {}
                    } else {
                        break;
                    }
                }
                SalServerException sse = new SalServerException( "Set name failed for StorageSystem: " + getName() +
                        " - " + CvInstance.ourExtApiName + " error: Code=" + trans.getResponseCode() +
                                ", Description=" + trans.getResponseDecription(), 2310399385399197732L);
                myLogger.logException("setName()", sse);
                throw sse;
            } catch(BadConnection bc) {
                throwSSEConnectionException("set name", bc);
            }
        } finally {
            if (conn != null) { 
                conn.disconnect();
            } 
            // The system timestamp is stamped only once a refresh attempt has been counted.
            if(myRefreshCount>0) {
                setSsUpdated();
            }
        }
    }

    /**
     * Updates the id's name and the base name when the current name is empty or differs, and
     * raises a property-changed event unless there was no previous name. Exceptions are printed
     * and swallowed.
     */
    void updateName(String name) {
        // also update cache
        String curName = getName();
        // An equal, non-empty name changes nothing and raises no event.
        if (curName == null || curName.length() < 1 || !name.equals(curName)) {
            StorageSystemId ssid = getStorageSystemId();
            ssid.setName(name);
            try {
                super.setName(name);
                if (curName != null) {
                    myLogger.eventable(
                            ssid,
                            SalEventableEnum.OBJECT_PROPERTY_CHANGED,
                            "name changed from:" + curName + ", to:" + name);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean canGetComments() {
        return true;
    }

    /**
     * Returns comments as last read or set, empty before the first refresh.
     */
    public String getComments() {
        return myComments;
    }

    public boolean canSetComments() {
        return true;
    }

    /**
     * Same retry scheme as setName; the cached comment changes only after success.
     */
    public void setComments(String comment) throws SalServerException {
        if (myCvInstance.isDisabled()) {
            myLogger.log1("setComments failed for StorageSystem: " + getName()
                    + " appliance is disabled");
            return;
        }
        Thread.currentThread().setName(getName() + ":" + "setComments");
        BorgConnection conn = null;
        try {
            try {
                // get a connection
                conn = getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
                if (!conn.connect()) {
                    throwSSEConnectionException("set comments", null);
                } 
                BorgTransaction trans = new BorgTransaction(conn);
                int retryCount = 0;
                // set in the borg
                for (;;) {
                    retryCount++;
                    if (trans.execTransaction(BorgMessages.getSetPropertyChangeRequest(this,
                            "storagecell", getHsvId(), "comments",
                            comment))) {
                        // only if set is successful set in the cache
                        myComments = comment;
                        // The new comment is logged at level 3 after the cache update.
                        myLogger.log3("Changed comments of StorageSystem: " + getName() + ", to: " + comment);
                        return;
                    } else if (trans.getResponseCode() == 60018 && retryCount <= 2) {
                        if(trans.getResponseCode() == 600054) {
                            setUnmanaged();
                        }
                        myLogger.log3("Changing comments of StorageSystem: " + getName() + " is failing with " +CvInstance.ourExtApiName + " error code=" + trans.getResponseCode() + " - retrying after 5s sleep");
                        try {
                            Thread.sleep(5*1000);
                        } catch(InterruptedException ignore) {}
                    } else {
                        break;
                    }
                }
                SalServerException sse = new SalServerException( "Set comments failed for StorageSystem: " + getName() +
                     " - " + CvInstance.ourExtApiName + " error: Code=" + trans.getResponseCode() +
                     ", Description=" + trans.getResponseDecription(), 2310399385399197734L);
                myLogger.logException("setComments()", sse);    
                throw sse;
            } catch(BadConnection bc) {
                throwSSEConnectionException("set comments", bc);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if(myRefreshCount>0) {
                setSsUpdated();
            }
        }
    }

    /**
     * Bridge uid from the last properties response.
     */
    String getBridgeUid() {
        return myBridgeUid;
    }

    SalLoggerI getRefreshLogger() {
        return myRefreshLogger;
    }

    /**
     * Copy of the keys, taken without filtering on the groups' state.
     */
    List listBorgDrmGroupIds() {
        return new ArrayList(myDrmGroupsCache.keySet());
    }

    /**
     * Returns null for an unknown id; callers must check.
     */
    BorgDrmGroup getBorgDrmGroup(StorageObjectId soid) {
        return (BorgDrmGroup)myDrmGroupsCache.get(soid);
    }

    /**
     * Adding or removing groups stamps the DR timestamp, so changes-only readers see it.
     */
    void putBorgDrmGroup(StorageObjectId soid, BorgDrmGroup drg) {
        myDrmGroupsCache.put(soid, drg);
        setDrUpdated();
    }

    /**
     * The group is marked deleted before it is removed, so code still holding the object sees that
     * state.
     */
    void deleteBorgDrmGroup(StorageObjectId soid) {
        BorgDrmGroup drg = (BorgDrmGroup) myDrmGroupsCache.get(soid);
        if(drg != null) {  
            drg.setDeleted();
            myDrmGroupsCache.remove(soid);
        } 
        setDrUpdated();
    }

    /**
     * Decides which side does the delete: if this is the destination and the source system is
     * operational, the call is forwarded to the source. Deleting destination volumes needs both
     * sides operational and removes each member with its replica. Otherwise the group is deleted
     * here, with up to three attempts, clearing remote info from member volumes and, when this is
     * the source, from a reachable destination group.
     */
    public void deleteConsistencySet(StorageObjectId replicationGroupId, boolean deleteDestStorageVolumes) 
    throws SystemElementNotFoundException, SalServerException,  SalServerException {
        if (myCvInstance.isDisabled()) {
            throw new SalServerException( "Appliance disabled", 2310399385399197731L);
        }
        try {

            // An unknown id throws SystemElementNotFoundException, which is not caught below.
            BorgDrmGroup cs = getBorgDrmGroup(replicationGroupId);
            SalServerException sme = null;
            if(cs == null) {
                throw new SystemElementNotFoundException(replicationGroupId.getName()+" Not found.", 2310364201027109635L);
            } 
            
            // Each side's operational state is taken from its system's getState; a missing partner
            // group leaves that side marked not operational.
            boolean isSource = false;
            boolean srcSSOperational = false;
            boolean destSSOperational = false;
            BorgStorageSynchronized stsy = cs.myBstsy;
        
            try {
                // Errors while checking the two sides become SalServerException with a common
                // error code.
                if (cs.isSource() == true) {
                    isSource = true;
                    srcSSOperational = getState().isStateOperational();
                    if (stsy != null) {
                        BorgDrmGroup drg = stsy.getTargetBorgDrmGroup();
                        if (drg == null) {
                            ;
                        } else {
                            if(drg.myStorageSystem.getState().isStateOperational()) {
                                destSSOperational = true;
                            }    
                        }
                    }
                } else  {
                    // it is the destination cell
                    destSSOperational = getState().isStateOperational();
                    if(stsy != null) {
                        BorgDrmGroup drg = stsy.getSourceBorgDrmGroup();
                        if (drg == null) {
                            ;
                        } else {
                            if(drg.myStorageSystem.getState().isStateOperational()) {
                                srcSSOperational = true;
                            }
                        }
                    }
                }
            } catch(Exception ex) {
                sme = new SalServerException(ex.toString(), 2310364201027109889L);
                myLogger.log1(sme.toString());
                throw sme;
            }
            if(isSource == false && srcSSOperational == true) {  
                // the source side is operational, so the delete is done there
                myLogger.log3("calling deleteConsistencySet() on the active source side");
                BorgDrmGroup srcCs = stsy.getSourceBorgDrmGroup();
                srcCs.myStorageSystem.deleteConsistencySet(srcCs.getStorageObjectId(), deleteDestStorageVolumes);
                return; 
            }
            try { 
                if (destSSOperational == true) {
                    // With the destination up, a presented destination volume blocks the delete;
                    // the exception is wrapped again below.
                    if(cs.anyDestStorageVolumePresented()) {
                        sme = new SalServerException("cannot delete because a destination VD is presented", 2310364201027109424L);
                        myLogger.log1(sme.toString());
                        throw sme;
                    }
                }
            } catch(SalServerException ex) {
                sme = new SalServerException(ex.toString(), 2310364201027109889L);
                myLogger.log1(sme.toString());
                throw sme;
            }
            // Removing destination volumes requires both systems to be operational.
            if(deleteDestStorageVolumes == true) {
                if(srcSSOperational == false || destSSOperational == false) {
                    sme = new SalServerException("cannot delete and remove members when source or destination system in inoperative", 2310364201027109424L);
                    myLogger.log1(sme.toString());
                    throw sme;
                }
                try {
                    // Members are removed with their replicas one by one; the first failure stops
                    // the loop and is rethrown.
                    List svids =  cs.listMembers();  
                    Iterator svidIt = svids.iterator();
                    while(svidIt.hasNext()) {
                        StorageVolumeId svid = (StorageVolumeId)svidIt.next();
                        myLogger.log3("calling "+cs.getName()+".removeMemberDeleteReplica(" + svid.getName() +")");
                        cs.removeMemberDeleteReplica(svid);
                    }
                } catch(SalServerException sse) {
                    throw new SalServerException(sse.toString(), 2310364201027109889L);
                }
            } else {
                // When deleteDestStorageVolumes is false, the group is deleted regardless of which side is reachable.
            
                Thread.currentThread().setName(getName() + ":" + "deleteConsistencySet");
                // Retry count for the group delete below.
                int retryCount = 0;
                BorgConnection conn = null;
                boolean deleted = false;
                try {
                    // get a connection  
                    conn = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
                    if (!conn.connect()) {  
                        throwSSEConnectionException("delete replication group", null);
                    }  
                    // Up to three attempts: only codes 60018 and 600019 retry, after a sleep, and
                    // any other failure throws at once.
                    for (; ; ) {
                        retryCount++;
                        BorgTransaction trans = new BorgTransaction(conn);
                        // Success clears remote info from each member volume while holding the
                        // group's volume list, then marks the group deleted.
                        if (trans.execTransaction(BorgMessages.getDeleteDrGroupRequest(getHsvId(), replicationGroupId.getId().toString()))) {
                            // mark these objects as deleted
                            synchronized(cs.myStorageVolumes) {
                                Iterator svIt = cs.myStorageVolumes.iterator();
                                while(svIt.hasNext()) {
                                    BorgStorageVolume bsv = (BorgStorageVolume)svIt.next();
                                    bsv.removeRemoteInfo();
                                    cs.myStorageSystem.setSvUpdated();
                                }
                            }
                            cs.setDeleted();
                            deleted = true;
                            // if I am the source, then mark all the dest 
                            // objects as deleted also  
                            if(isSource == true && stsy != null) {
                                // The destination side is cleared only when the source was deleted
                                // here and the destination group still exists.
                                BorgDrmGroup destCs = stsy.getTargetBorgDrmGroup();
                                if(destCs != null && destCs.isDeleted() == false) {
                                    // The destination is cleared only if its system answers the
                                    // properties probe over this connection.
                                    if(destCs.myStorageSystem.isReachable(conn) == true) {
                                        // mark these objects as deleted now too.
                                        synchronized(destCs.myStorageVolumes) {
                                            Iterator svIt = destCs.myStorageVolumes.iterator();
                                            while(svIt.hasNext()) {
                                                BorgStorageVolume bsv = (BorgStorageVolume)svIt.next();
                                                bsv.removeRemoteInfo();
                                                destCs.myStorageSystem.setSvUpdated();
                                            }
                                        }
                                        destCs.setDeleted();
                                    } 
                                }
                            }
                            break;
                        } else if ((trans.getResponseCode() == 60018 || trans.getResponseCode() == 600019) && retryCount <= 2) {
                            if(trans.getResponseCode() == 600054) {
                                setUnmanaged();
                            }
                            myLogger.log3("deleteConsistencySet from StorageSystem: " + getName() + " is failing with " +CvInstance.ourExtApiName + " error code=" + trans.getResponseCode() + " - retrying after 5s sleep");
                            try {
                                if (trans.getResponseCode() != 60019) {
                                    Thread.sleep(50*1000);  // wait for a bit 
                                }
                                Thread.sleep(5*1000);
                            } catch(InterruptedException ignore) {}  
                        } else {
                            SalServerException sse = new SalServerException( "deleteConsistencySet, for StorageSystem: " + getName() +
                                " - " + CvInstance.ourExtApiName + " error: Code=" + trans.getResponseCode() +
                                ", Description=" + trans.getResponseDecription(), 2310399385399197747L);
                            myLogger.logException("deleteConsistencySet()", sse);    
                            throw sse;
                        }
                    }
                } catch(BadConnection bce) {
                    throwSSEConnectionException("delete replication group", bce);
                } finally {
                    // A deleted group is removed from the cache even if a later step threw.
                    if (deleted == true) {
                        myDrmGroupsCache.remove(replicationGroupId);
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            if (sme != null) {
                throw sme;
            }


        } finally {
            // The DR timestamp is stamped on every exit path.
            setDrUpdated();
        }
    }
    
    /**
     * Scratch storage keyed by string for collaborating refresh code during one pass.
     */
    void putRefreshInfo(String key, String info) {
        myRefreshInfo.put(key, info);
    }

    String getRefreshInfo(String key) {
        return (String)myRefreshInfo.get(key);
    }
    
    /**
     * Called at the start of each refresh pass.
     */
    private void clearRefreshInfo() {
        myRefreshInfo.clear();
    }

   

    /**
     * Null arguments match anything: (x, null) lists the live synchronizations whose source volume
     * is x, whatever the target.
     */
    public List listStorageSynchronizedIds(StorageVolumeId sSvid, 
                                           StorageVolumeId tSvid) {
        ArrayList list = new ArrayList();
        Iterator stsyIt = myStorageSynchronizedCache.keySet().iterator();
        while(stsyIt.hasNext()) {
            BorgStorageSynchronized bstsy = 
                    (BorgStorageSynchronized)myStorageSynchronizedCache.get
                    (stsyIt.next());
            if(bstsy != null && bstsy.isDeleted() == false) {
                // Both ends are read for every non-null argument, so each cached synchronization
                // needs both volumes set when filters are given.
                if((sSvid==null ||
                    sSvid.equals(bstsy.getSourceBorgStorageVolume().
                                 getStorageVolumeId()))
                   && (tSvid==null || 
                       tSvid.equals(bstsy.getTargetBorgStorageVolume().
                                    getStorageVolumeId())))
                    list.add(bstsy.getStorageSynchronizedId());
            }
        }
        return list;               
    }

    /**
     * Plain cache read with no deleted check; returns null when unknown.
     */
    BorgStorageSynchronized getBorgStorageSynchronized(StorageSynchronizedId 
                                                       stsyId) {
        return (BorgStorageSynchronized)myStorageSynchronizedCache.get(stsyId);
    }

    /**
     * Adding a synchronization stamps the volume timestamp; removing one stamps the DR timestamp.
     */
    void addBorgStorageSynchronized(BorgStorageSynchronized bss) {
        myStorageSynchronizedCache.put(bss.getStorageSynchronizedId(), bss);
        setSvUpdated();
    }

    /**
     * Unknown ids are ignored and stamp nothing.
     */
    void removeBorgStorageSynchronized(StorageSynchronizedId stsyId) {
        BorgStorageSynchronized candidate = (BorgStorageSynchronized)
                myStorageSynchronizedCache.get(stsyId);
        if(candidate != null) {
            try {
                candidate.setDeleted();
                myStorageSynchronizedCache.remove(stsyId);
            } finally {
                setDrUpdated();
            }
        }
    }

    /**
     * Removes through the iterator every synchronization whose source or target object equals
     * stoId, marking each deleted; the DR timestamp is stamped even if an exception escapes.
     */
    void removeBorgStorageSynchronized(StorageObjectId stoId) {
        try {
            Iterator stsyIt = myStorageSynchronizedCache.keySet().iterator();
            while(stsyIt.hasNext()) {
                BorgStorageSynchronized candidate = (BorgStorageSynchronized)
                        myStorageSynchronizedCache.get(stsyIt.next());
                if(candidate != null) {
                    // Matches on either end of the synchronization id.
                    if(stoId.equals(candidate.getStorageSynchronizedId().
                                    getSourceStorageObjectId()) ||
                       stoId.equals(candidate.getStorageSynchronizedId().
                                    getTargetStorageObjectId())) {
                        myRefreshLogger.log3("Deleting StorageSynchronized: "
                                            +candidate.getName());
                        candidate.setDeleted();
                        stsyIt.remove();
                    }
                }
            }
        } finally {
            setDrUpdated();
        }
    }

    /**
     * Marks all cached objects of this storage system as deleted and clears
     * the caches.
     */

    synchronized void setDeleted() {
        try {
            myLogger.log1("deleting StorageSystem: " + getName() + ", starting.");
            // The deletion time is set first, so isDeleted and getState report the change while
            // the caches are still being emptied.
            myDeletedTime = System.currentTimeMillis();
            // Partner systems are asked to refresh before the local caches are emptied.
            updateLinkedSystems();

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting HostComputerSystems");
            // Each cache is handled the same way: mark every element deleted, then clear the map.
            Iterator hit = myHostComputerSystemsCache.keySet().iterator();
            while (hit.hasNext()) {
                BorgHostComputerSystem bhcs = (BorgHostComputerSystem) myHostComputerSystemsCache.get(hit.next());
                bhcs.setDeleted();
            }
            myHostComputerSystemsCache.clear();

            
            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StoragePools");
            // Each pool is marked deleted and its volume list emptied before the volumes
            // themselves are marked.
            Iterator pit = myStoragePoolsCache.keySet().iterator();
            while (pit.hasNext()) {
                BorgStoragePool sp = (BorgStoragePool) myStoragePoolsCache.get(pit.next());
                sp.setDeleted();
                List members = sp.listStorageVolumes();
                Iterator vit = members.iterator();
                while (vit.hasNext()) {
                    StorageVolumeId svid = (StorageVolumeId) vit.next();
                    sp.removeStorageVolume(svid);
                }
            }
            myStoragePoolsCache.clear();

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageVolumes");
            Iterator it = myStorageVolumesCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageVolume sv = (BorgStorageVolume) myStorageVolumesCache.get(it.next());
                sv.setDeleted();
            }
            myStorageVolumesCache.clear();

           
            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageDiskDrives");
            it = myStorageDiskDriveCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageDiskDrive sd = (BorgStorageDiskDrive) myStorageDiskDriveCache.get(it.next());
                sd.setDeleted();
            }
            myStorageDiskDriveCache.clear();

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageDiskShelves");
            it = myStorageDiskShelfCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageDiskShelf sh = (BorgStorageDiskShelf) myStorageDiskShelfCache.get(it.next());
                sh.setDeleted();
            }
            myStorageDiskShelfCache.clear();

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageControllerShelves");
            it = myStorageControllerShelfCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageControllerShelf sh = (BorgStorageControllerShelf) myStorageControllerShelfCache.get(it.next());
                sh.setDeleted();
            }
            myStorageControllerShelfCache.clear();
            
            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageCabinet");
            it = myStorageCabinetCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageCabinet sc = (BorgStorageCabinet) myStorageCabinetCache.get(it.next());
                sc.setDeleted();
            }
            myStorageCabinetCache.clear();

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageController");
            it = myStorageControllerCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageController sc = (BorgStorageController) myStorageControllerCache.get(it.next());
                sc.setDeleted();
            }
            myStorageControllerCache.clear();


            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting DRGroups");
            // The DR group and folder caches are cleared while holding the map's monitor.
            synchronized (myDrmGroupsCache) {
                it = myDrmGroupsCache.keySet().iterator();
                while (it.hasNext()) {
                    BorgDrmGroup drg = (BorgDrmGroup) myDrmGroupsCache.get(it.next());
                    drg.setDeleted();
                }
                myDrmGroupsCache.clear();
            }


            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting Folders");
            synchronized (myFolderCache) {
                it = myFolderCache.keySet().iterator();
                while (it.hasNext()) {
                    BorgFolder f = (BorgFolder) myFolderCache.get(it.next());
                    f.setDeleted();
                }
                myFolderCache.clear();
            }

            myLogger.log1("deleting StorageSystem: " + getName() + ", deleting StorageSynchronized");
            it = myStorageSynchronizedCache.keySet().iterator();
            while (it.hasNext()) {
                BorgStorageSynchronized stsy = (BorgStorageSynchronized) myStorageSynchronizedCache.get(it.next());
                if (stsy != null) {
                    removeBorgStorageSynchronized(stsy.getStorageSynchronizedId());
                    // restart iteration, the map was modified; otherwise concurrent modification exception
                    it = myStorageSynchronizedCache.keySet().iterator();
                }
            }

            // The final clear covers entries whose value was null.
            myStorageSynchronizedCache.clear();

            if(myRefreshCount>0) {
                setSsUpdated();
            }   

            myLogger.log1("deleting StorageSystem: " + getName() +", done.");

        } catch(Exception ignore) {
            // Any exception ends the cleanup early and is only logged, leaving the remaining
            // caches as they were.
            myLogger.logIgnoredException(ignore);
        }
    } 

	/**
	 * Marks deleted and clears the caches that RSM model mode does not keep: disk drives, disk
	 * shelves, controller shelves, cabinets and folders. Volumes, pools, hosts, controllers, DR
	 * groups and synchronizations stay.
	 */
	private synchronized void removeNonRsmModelElements() {
		try {
			myLogger.log1("removing StorageSystem '" + getName() + "' elements StorageDiskDrives") ;
			Iterator it = myStorageDiskDriveCache.keySet().iterator() ;
			while(it.hasNext()) {
				BorgStorageDiskDrive sd = (BorgStorageDiskDrive) myStorageDiskDriveCache.get(it.next()) ;
				sd.setDeleted() ;
			}
			myStorageDiskDriveCache.clear() ;
			myLogger.log1("removing StorageSystem '" + getName() + "' elements StorageDiskShelves") ;
			it = myStorageDiskShelfCache.keySet().iterator() ;
			while(it.hasNext()) {
				BorgStorageDiskShelf sh = (BorgStorageDiskShelf) myStorageDiskShelfCache.get(it.next()) ;
				sh.setDeleted() ;
			}
			myStorageDiskShelfCache.clear() ;
			myLogger.log1("removing StorageSystem '" + getName() + "' elements StorageControllerShelves") ;
			it = myStorageControllerShelfCache.keySet().iterator() ;
			while(it.hasNext()) {
				BorgStorageControllerShelf sh = (BorgStorageControllerShelf) myStorageControllerShelfCache.get(it.next()) ;
				sh.setDeleted() ;
			}
			myStorageControllerShelfCache.clear() ;
			myLogger.log1("removing StorageSystem '" + getName() + "' elements StorageCabinet") ;
			it = myStorageCabinetCache.keySet().iterator() ;
			while(it.hasNext()) {
				BorgStorageCabinet sc = (BorgStorageCabinet) myStorageCabinetCache.get(it.next()) ;
				sc.setDeleted() ;
			}
			myStorageCabinetCache.clear() ;
			myLogger.log1("removing StorageSystem '" + getName() + "' elements Folders") ;
			synchronized(myFolderCache) {
				it = myFolderCache.keySet().iterator() ;
				while(it.hasNext()) {
					BorgFolder f = (BorgFolder) myFolderCache.get(it.next()) ;
					f.setDeleted() ;
				}
				myFolderCache.clear() ;
			}
		} catch (Exception ignore) {
			// An exception ends the purge early and is only logged.
			myLogger.logIgnoredException(ignore);
		}
	}
	
	/**
	 * Reverses only the deleted flag; caches emptied by setDeleted stay empty.
	 */
	synchronized void setUnDeleted() {
		myDeletedTime = 0 ;
	}
	
	/**
	 * True once setDeleted has stored a deletion time.
	 */
	boolean isDeleted() {
		return (myDeletedTime != 0) ;		
	}
	
	/**
	 * Operational here means only not deleted, whatever the array state.
	 */
	boolean isOperational() {
		return (! isDeleted()) ;
	}

	
	/**
	 * Deletion time in milliseconds, 0 while live.
	 */
	long getDeletedTime() { return myDeletedTime ; }

	/**
	 * Performs the work of creating a replica and automatically setting up a DR group.
	 * @param associationName -- StorageSystemAssociation name
	 * @param sourceSvid -- SourceStorageVolumeId
	 * @param targetSsid -- TargetStorageSystemId
	 * @param targetSpid -- TargetStoragePoolId
	 * @param targetVolName -- TargetVolumeName
	 * @param raidlevel
	 * @param ct
	 * @param srcLogDiskPoolid
	 * @param destLogDiskPoolid
	 * @param maxLogDiskSizeMb
	 * @param prefPort
	 * @param linkDownAutoSuspend
	 * @return
	 * @throws SystemElementNotFoundException
	 * @throws SalServerException
	 */
	private StorageSynchronizedId doSyncDrm(String associationName,
			StorageVolumeId sourceSvid,
			StorageSystemId targetSsid,
			StoragePoolId targetSpid,
			String targetVolName,
			RaidLevel raidlevel,
			CopyType ct,
			StoragePoolId srcLogDiskPoolid,
			StoragePoolId destLogDiskPoolid,
			long maxLogDiskSizeMb,
			PreferredPortEnum prefPort,
			boolean linkDownAutoSuspend) throws SystemElementNotFoundException, SalServerException {
		
		// Creates a DR group on the array from one source volume, then waits until both ends of
		// the group are visible in the caches, and finally marks the source group as home.
		String drGrName = associationName ;
		// The remote volume name defaults to the source volume's name and path and is overridden
		// by targetVolName when that is non-empty.
		String tVolName = sourceSvid.getName() ;
		String tVolPath = sourceSvid.getPath() ;

		// Throws for a missing or deleted source volume before anything else is checked.
		BorgStorageVolume srcBsv = (BorgStorageVolume) getStorageVolume(sourceSvid) ;
		
		BorgStoragePool srcLogDiskBsp = null ;
		// Without a source log disk pool the request carries null for it.
		if(srcLogDiskPoolid != null) {
			srcLogDiskBsp = (BorgStoragePool) getStoragePool(srcLogDiskPoolid) ;
		}
		
		// An empty path means the root, written as a single backslash.
		if(tVolPath == null || tVolPath.length() == 0) {
			tVolPath = "\\" ;
		}
		
		// Only the name part of targetVolName is used; its path part is ignored.
		if(targetVolName != null && targetVolName.length() > 0) {
			tVolName = BorgStorageVolume.getNameFromObjectName(targetVolName) ;
		}
		if(tVolName == null) {
			tVolName = "" ;
		}

		// Without an association name, a name is built from the current date's toString:
		// characters 4 to 12, then the minute and second, joined by dots and prefixed with DR.
		if( (drGrName == null) || (drGrName.length() < 1) ) {
			GregorianCalendar cal = new GregorianCalendar() ;
			Date date = cal.getTime() ;
			StringBuffer name = new StringBuffer("DR ") ;
			name.append(date.toString().substring(4,13)) ;
			name.append(".") ;
			name.append(date.toString().substring(14,16)) ;
			name.append(".") ;
			name.append(date.toString().substring(17,19)) ;
			drGrName = name.toString() ;
		}

		if(drGrName.length() > MAX_NAME_LEN) {
			drGrName = drGrName.substring(0,MAX_NAME_LEN-1) ;
			myLogger.log1("truncated drGroup name to:" + drGrName) ;
		}

		
		BorgStorageSystem tBss = null ;
		
		// validate args
		try {
		// The source volume must belong to this system, and a target pool, when given, to the
		// target system.
		if(! sourceSvid.getStorageSystemId().equals(getStorageSystemId()) ) {
			SalServerException e = new SalServerException("DR replication failed for: " + drGrName +" - specified storage volume does not belong to this StorageSystem", 2310364201027109407L) ;
			myLogger.log1(e.toString()) ;
			throw e ;
		}


		// A null target pool passes this check.
		if(targetSpid != null && (! targetSpid.getStorageSystemId().equals(targetSsid)) ) {
			SalServerException e = new SalServerException("DR replication failed for: " + drGrName +" - specified storage pool is not from target storage system", 2310364201027109408L) ;
			myLogger.log1(e.toString()) ;
			throw e ;
		}
		
		Thread.currentThread().setName(getName() + ":"
						      + "doSyncDrm") ;
		
		StorageSynchronizedId stsyId = null ;
		BorgConnection connection = null ;
		try {
			connection = getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE) ;
			if(! connection.connect()) {
				throwSSEConnectionException("create replication group", null) ;
			}
			
			BorgTransaction transaction = new BorgTransaction(connection) ;
			
			BorgDrmGroup bdrg = null ;
			
			// find target storage system
			tBss = myCvInstance.getBorgStorageSystem(targetSsid) ;
			// The target system must be known to this appliance.
			if(tBss == null) {
				SalServerException e = new SalServerException("DR replication failed for: " + drGrName +" - Unable to locate target StorageSystem in SAL", 2310364201027109409L) ;
				throw e ;
			}
			
			BorgStoragePool destLogDiskBsp = null ;
			// The destination log disk pool is looked up on the target system and throws if
			// missing there.
			if(destLogDiskPoolid != null) {
				destLogDiskBsp = (BorgStoragePool) tBss.getStoragePool(destLogDiskPoolid) ;
			}
			
			// The group name must be free among live groups on both systems, and the target volume
			// name among live original and container volumes of the target.
			if (! isDrgNameUnique(drGrName, myDrmGroupsCache)) {
				SalServerException e = new SalServerException("DR replication failed for: " + drGrName +" - name not unique on source system", 2310364201027108886L) ;
				myLogger.logException("createReplica failed", e) ;
				throw e ;
			}
			if (! isDrgNameUnique(drGrName, tBss.myDrmGroupsCache)) {
				SalServerException e = new SalServerException("DR replication failed for: " + drGrName +" - name not unique on target system", 2310364201027108886L) ;
				myLogger.logException("createReplica failed", e) ;
				throw e ;
			}
			if (! isVdNameUnique(tVolName, tBss.myStorageVolumesCache, true)) {
				SalServerException e = new SalServerException("DR replication failed for: " + drGrName +"VD name '" + tVolName + "' - VD name not unique on target system", 2310364201027108886L) ;
				myLogger.logException("createReplica failed", e) ;
				throw e ;
			}

			
			// create the remote path info in the format Borg expects it
			String borgRemVolName = "" ;
			// Remote name examples: name vol1 with path dir gives \Virtual Disks\dir\vol1\ACTIVE,
			// root path \ gives \Virtual Disks\vol1\ACTIVE, and an empty name sends an empty
			// string.
			if (tVolName != null && tVolName.length() > 0) {
				if(tVolPath.equals("\\")) {
					if(! tVolName.startsWith("\\")) {
						borgRemVolName = tVolPath;
					}
				} else {
					if(tVolPath.startsWith("\\")) {
						borgRemVolName = tVolPath ;
					} else {
						borgRemVolName = "\\" + tVolPath ;
					}
					
					if(! tVolName.startsWith("\\")) {
						borgRemVolName = borgRemVolName + "\\" ;
					}
				}
				borgRemVolName = borgRemVolName + tVolName ;
				borgRemVolName = "\\Virtual Disks" + borgRemVolName + "\\ACTIVE" ;
			}

			myLogger.log3("Attempting to create DRM Group: " + drGrName) ;
			
			// The group is created in the fixed root folder id myDrGroupRootFolderHsvId with both
			// systems passed to the request builder.
			if(transaction.execTransaction(BorgMessages.getCreateDrmGroupRequest(
						myDrGroupRootFolderHsvId ,
						drGrName ,
						srcBsv,
						srcLogDiskBsp,
						destLogDiskBsp,
						maxLogDiskSizeMb,
						targetSpid, 
						borgRemVolName,
						raidlevel,
						linkDownAutoSuspend, 
						prefPort,
						this, tBss))) {
				
				
				try {
					// objectid is the new source group's id; a missing one is reported as a
					// probable failure below.
					String hsvId = BorgMessages.getFirstElementValue(transaction, "objectid") ;	

					if(myLogger.log4Enabled()) {
						myLogger.log4(CvInstance.ourExtApiName + " response from CreateDrmGroup:" + transaction.getSOAPResponse()) ;
					}

					// The SAL id of the new source group, used to find its synchronization.
					StorageObjectId drGroupSoid = new StorageObjectId(hsvId, drGrName, getStorageSystemId(), StorageObjectType.STORAGE_CONSISTENCY_SET) ;					
					long startWaitTime = System.currentTimeMillis() ;
					// Waits up to five transaction timeouts plus five refresh intervals: a 60 s
					// timeout and a 300000 ms interval give 300 s + 1500 s = 1800 s.
					long giveUpTime = startWaitTime + connection.getTransactionTimeoutSec() * 5 * 1000 
					+ (myCvInstance.getStorageSystemRefreshInterval() * 5L) ;

					// repeat until both sides of the DR group are complete or the time runs out
					BorgDrmGroup targetCs = null ;
					boolean refDestComplete = false ;
					boolean refSrcComplete = false ;
					// Each round refreshes the group by name on whichever side is still
					// incomplete, then looks for the synchronization whose source is the new
					// group. The target side is complete once its group is cached there, the
					// source side once its remote info is complete.
					while((! refDestComplete) || (! refSrcComplete)) {
						if(giveUpTime < System.currentTimeMillis()) {
							SalServerException e = new SalServerException("DR replication probably failed for: " + drGrName +" - Unable to locate target DR group", 2310364201027109410L) ;
							myLogger.log1(e.toString()) ;
							throw e ;
						}
						// attempt to refresh the DRGroup by name
						try {
							// Refresh errors are logged and the round continues with the check.
							if(! refDestComplete) {
								BorgDrmGroup.refreshDrgByName(tBss, connection,
										drGrName, myLogger) ; 
							}
							if(! refSrcComplete) {
								BorgDrmGroup.refreshDrgByName(this, connection,
										drGrName, myLogger) ; 
							}
						} catch(Exception ex) {
							myLogger.logIgnoredException(ex) ;
						}
						// check the drSyncInfo
						List stsyList = myCvInstance.listStorageSynchronizedIds(
								getStorageSystemId(), 
								targetSsid, 
								true);
						// Both completion flags are reset each round and set again only from this
						// round's data.
						Iterator stsyIt = stsyList.iterator() ;
						refDestComplete = false ;
						refSrcComplete = false ;
						while(stsyIt.hasNext()) {
							stsyId = (StorageSynchronizedId) stsyIt.next() ;
							if(	(stsyId.getSourceStorageObjectId() != null) && 
									(stsyId.getSourceStorageObjectId() != null) &&
									(stsyId.getSourceStorageObjectId().equals(drGroupSoid))) {
								// found one!
								StorageObjectId tCsId = stsyId.getTargetStorageObjectId() ;
								if(tCsId != null) {
									// we have the target -- so that side is complete
									targetCs = tBss.getBorgDrmGroup(tCsId) ;
									if(targetCs != null) {
										refDestComplete = true ;
										// now check the source
										BorgDrmGroup srcDrg =getBorgDrmGroup(stsyId.getSourceStorageObjectId()) ;
										if(srcDrg.drRemoteInfoIsComplete()) {
											refSrcComplete = true ;
											break ;
										}
									}
								}
							}
							// stsyId is reset after every entry that did not complete both sides,
							// so it is non-null after the scan only on success; otherwise the loop
							// sleeps 5 s.
							stsyId = null ;
						}
						if(stsyId == null) {
							myLogger.log3("waiting for complete information from array for " + drGrName + " - sleeping " + 
									"5s" +
									"s, total wait " +
									Long.toString((System.currentTimeMillis() - startWaitTime)/1000) + "s");							

							try {
								Thread.sleep(5000) ;
							} catch (InterruptedException ignore){
							}
						}
					}					

					myLogger.log3("DRM Group: " + drGrName + " successfully created") ;

					// set 'home' to the original source DR group
					try {
						myLogger.log3("Attempting to set 'home' to original source DRGroup") ;
						// The source group is made home; a failure is only logged, because the
						// group already exists.
						BorgStorageSynchronized stsy = myCvInstance.getBorgStorageSynchronized(stsyId) ;
						stsy.getSourceBorgDrmGroup().setAsHome() ;					
					} catch (Exception ignore) {
						myLogger.logException("Setting home", ignore);
					}

				} catch (BorgNoSuchElementException bnse) {
					// A missing objectid is reported as a probable failure, since the array
					// accepted the request.
					String msg = "DR replication probably failed for: " + drGrName +" - " + CvInstance.ourExtApiName + " did not return a DRGroup object id " ;
					myLogger.logException(msg, bnse) ;
					SalServerException e = new SalServerException(msg, 2310399385399197743L) ;
					throw e ;
				}
			} else {
				// Response code 600054 switches this system to unmanaged before the failure is
				// thrown.
				if(transaction.getResponseCode() == 600054) {
					setUnmanaged() ;
				}
				SalServerException e = new SalServerException("DR replication failed for: " + drGrName +" - " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(), 2310399385399197736L) ;
				myLogger.log1(e.toString()) ;
				throw e ;
			}		

		} catch (BadConnection bc) {
			// A BadConnection becomes SalServerException without its details.
			throwSSEConnectionException("create replication group", null) ;
		} finally {
			if(connection != null) {
				connection.disconnect() ;
			}
		}
		// The target's DR timestamp is stamped here and this system's in the outer finally, which
		// runs even on failure.
		tBss.setDrUpdated() ;
		return stsyId ;
		} finally {
			setDrUpdated() ;
		}
	}

	/**
	 * Create multiple replicas in a single invocation. (Throws if the arguments are bad or the
	 * desired snap type is not supported.)
	 * 
	 * @param svIds
	 * @param containerIds
	 * @param cts
	 * @param validate
	 * @return
	 * @throws SalServerException
	 * @throws SalServerException 
	 */
	public List multipleReplicateToContainer(List svIds, List containerIds, List cts, boolean validate) throws SalServerException, SalServerException {
		// validate args
		if(! ((svIds.size() >= 1) && (svIds.size() == containerIds.size()) && (svIds.size() == cts.size()))) {
			// All three lists must be non-empty and of equal length.
			throw new SalServerException("Bad arguments for BorgStorageSystem.multipleReplicateToContainer()", 2310364201027108887L) ;
		}
		StringBuffer svNames = new StringBuffer() ;
		for(Iterator svIt = svIds.iterator() ; svIt.hasNext() ; ) {
			svNames.append(((StorageVolumeId)svIt.next()).getName()) ;
			if(svIt.hasNext()) {
				svNames.append(", ") ;	
			}
		}
		StringBuffer conNames = new StringBuffer() ;
		for(Iterator conIt = containerIds.iterator() ; conIt.hasNext() ; ) {
			conNames.append(((StorageVolumeId)conIt.next()).getName()) ;
			if(conIt.hasNext()) {
				conNames.append(", ") ;	
			}
		}

		// One connection serves the whole batch and is closed in finally.
		BorgConnection connection = null ;
		try {
			connection = getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE) ;
			if(! connection.connect()) {
				throwSSEConnectionException("multiple replication to container", null) ;
			}
			ArrayList svs = new ArrayList() ;
			ArrayList cons = new ArrayList() ;
			
			// search for the source storage volumes
			StorageVolumeId svid = null ;
			BorgStorageVolume sv = null ;
			try{
				// Copy types are checked before each volume lookup: the eight snapshot variants
				// listed are rejected outright, fully allocated snapshots need
				// SNAPSHOT_TO_EVA_CONTAINER and mirror clones need EVA_MIRROR_CLONE.
				for(Iterator svIt = svIds.iterator(), ctIt = cts.iterator() ; svIt.hasNext() ; ) {
					CopyType ct = (CopyType) ctIt.next() ;
					if(ct.equals(CopyType.SNAPSHOT_DEFAULT) ||
							ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0) ||
							ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1) ||
							ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5) ||
							ct.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT) ||
							ct.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID0) ||
							ct.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID1) ||
							ct.equals(CopyType.SNAPSHOT_SPACE_EFFICIENT_TO_VRAID5)) {
						SalServerException e = new SalServerException("Snapshot to container failed for volume " + getName() + 
									" - inappropriate copy type.", 2310364201027108865L) ;
						myLogger.log1(e.toString()) ;
						throw e ;
						}
					if(ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED) 
							&& (! arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER)) ) {
						SalServerException e = new SalServerException("Snapshot to container failed for volume: " + getName() + " - not supported.", 2310364201027109420L) ;
						myLogger.log1(e.toString()) ;
						throw e ;
					}
					if(ct.equals(CopyType.MIRROR_CLONE) 
							&& (! arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE)) ) {
						SalServerException e = new SalServerException("Mirrorclone to container " + 
								"failed for volume: " + getName() + " - not supported.", 2310364201027109420L) ;
						myLogger.log1(e.toString()) ;
						throw e ;
					}
					// Source volumes are looked up after their copy type passes; a missing one
					// names that volume in the error.
					svid = (StorageVolumeId) svIt.next() ;
					sv = (BorgStorageVolume) getStorageVolume(svid) ;
					svs.add(sv) ;
				}
			} catch (SystemElementNotFoundException ex) {
				SalServerException e = new SalServerException("multipleReplicateToContainer failed for volume: " + svid.getName() +
				" - Failed to find container", 2310364201027109428L) ;
				myLogger.log1(e.toString()) ;
				throw e ;
			}
			// search for the containers
			try{
				// Every target must already be an EVA_CONTAINER volume.
				for(Iterator conIt = containerIds.iterator() ; conIt.hasNext() ; ) {
					svid = (StorageVolumeId) conIt.next() ;
					sv = (BorgStorageVolume) getStorageVolume(svid) ;
					if(! sv.myType.equals(StorageVolumeType.EVA_CONTAINER)) {
						SalServerException e = new SalServerException("replication failed for target: " + sv.getName() + " - Target must be a container", 2310364201027109428L) ;
						myLogger.log1(e.toString()) ;
						throw e ;
					}
					cons.add(sv) ;
				}
			} catch (SystemElementNotFoundException ex) {
				SalServerException e = new SalServerException("replication failed for StorageSystem: " + getName() +
				" - Failed to find container", 2310364201027109428L) ;
				myLogger.log1(e.toString()) ;
				throw e ;
			}

			// Collects the synchronization ids of all chunks in request order.
			ArrayList results = new ArrayList() ;
			
			//add all of the replications
			if(! arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER)) {
				// create the replicas singly
				results.addAll(doMultipleReplicateToContainerSingly(connection, svs, cons, cts)) ;
			} else {
				// Without the multisnap feature each pair is replicated by its own call; with it,
				// pairs go out in chunks.
				int chunkEn ;

				// do the replicate in chunks of 10
				for(int index = 0 ; index < svs.size() ; index = chunkEn) {
					// Chunks of 10 pairs: 23 pairs go out as 0-9, 10-19 and 20-22, and all three
					// lists are sliced with the same bounds.
					int chunkSt = index ;
					chunkEn = index + 10 ;
					if(chunkEn > svs.size() ) {
						chunkEn = svs.size();
					}
					List svsChunk = svs.subList(chunkSt, chunkEn) ;
					List consChunk = cons.subList(chunkSt, chunkEn) ;
					List ctsChunk = cts.subList(chunkSt, chunkEn) ;

					results.addAll( doMultipleReplicateToContainer(connection, svsChunk, consChunk, ctsChunk, validate)) ;
				}
				
			}

			// Results follow the order of the input lists.
			return results ;

		} catch (BadConnection ex) {
			throwSSEConnectionException("multiple replication to container", ex) ;
		} finally {
			if(connection != null) {
				connection.disconnect() ;
			}
			setSvUpdated() ;
		}
		
		// Reached only after throwSSEConnectionException, which always throws.
		return null ;
	}

  /*******************************************************************************
    doMultipleReplicateToContainer 
   *******************************************************************************/
  private ArrayList doMultipleReplicateToContainer(
    BorgConnection connection, List svs, List containers, List cts, boolean validate)
    throws SalServerException
  {
    // A single transaction carries the whole chunk.
    BorgTransaction transaction = new BorgTransaction(connection);
    ArrayList stSyIdList = new ArrayList();
    StringBuffer svNames = new StringBuffer();
    Iterator svIt = svs.iterator();
    StringBuffer conNames = new StringBuffer();
    Iterator conIt = containers.iterator();
    // Names are joined for the log line while each pair is checked.
    while (svIt.hasNext() && conIt.hasNext()) {
      BorgStorageVolume sv = (BorgStorageVolume)svIt.next();
      BorgStorageVolume con = (BorgStorageVolume)conIt.next();
      svNames.append(sv.getName());
      if (svIt.hasNext()) {
        svNames.append(", ");
      }
      conNames.append(con.getName());
      if (conIt.hasNext()) {
        conNames.append(", ");
      }

      // early sanity checking before we get the array to do anything...
      if (sv.getCapacity() != con.getCapacity()) {
        // Each source must have exactly the capacity of its container; a mismatch throws before
        // anything is sent.
        SalServerException e = new SalServerException(
          "multipleReplicateToContainer failed "
          + "for volume: " + sv.getName() 
          + " - container is not same size",
          2310364201027109431L);
        myLogger.log1(e.toString());
        throw e;
      }
    }
    // The error is kept so that refreshes and the timestamp update still run before it is thrown.
    SalServerException error = null;
    try {
      myLogger.log3("Replicating '" + svNames.toString() 
        + "', to: " + conNames.toString());
      // A failed request becomes an error built from the per-item failures, or from the response
      // code when none are listed.
      if (!transaction.execTransaction
        (BorgMessages.getMultipleReplicateToContainerRequest
          (this, svs, containers, cts, validate))) {
        if (transaction.getResponseCode() == 600054) {
          setUnmanaged();
        }
        // Item failures give the more specific message when present.
        String errorMessage = extractMultiSnapFailures(svs, transaction);
        if (errorMessage.length() < 1) {
          errorMessage = 
            "Multisnap failed for : " + svNames.toString()
            + " - " 
            + CvInstance.ourExtApiName
            + " error: Code=" + transaction.getResponseCode() 
            + ", Description=" + transaction.getResponseDecription();
        }
        error = new SalServerException(
          errorMessage.toString(), 
          2310399385399197764L);
        myLogger.log1(error.toString());
      }
      
      // check for non-failure failure
      if (error == null) {
        // now run the command again checking for failed snaps that, 
        // for whatever reason, did not get an error code from 
        // transaction.execTransaction            
        String errors = extractMultiSnapFailures(svs, transaction);
        // A transaction reported as successful can still carry failed items, which are turned into
        // an error here.
        if (errors.length() > 0) {
          error = new SalServerException(
            errors.toString(), 
            2310399385399197764L);
          myLogger.log1(error.toString());
        }
      }

      // On success each container becomes ORIGINAL with cloning in progress and the source turns
      // COPYING before the synchronization id is generated; the synchronization is then cached and
      // announced.
      if (error == null) {
        // Update ST objects...
        conIt = containers.iterator();
        svIt = svs.iterator();
        Iterator ctIt = cts.iterator();
        while (conIt.hasNext()) {
          BorgStorageVolume sv = (BorgStorageVolume)svIt.next();
          BorgStorageVolume container = (BorgStorageVolume)conIt.next();
          CopyType ct = (CopyType)ctIt.next();

          // Set containers status etc..
          // Must be done before we generate the STSyId.
          container.updateType(StorageVolumeType.ORIGINAL);
          // The container records its source, and the source is flagged as copying.
          container.setCloningInProgress(sv);
          sv.myAmCopying = true;
          sv.setState(StorageObjectStateEnum.COPYING);

          // The id depends on the container's new type, so the updates above must come first.
          StorageSynchronizedId stsyId = sv.genStSyId(container, ct);
          BorgStorageSynchronized bstsy = 
            new BorgStorageSynchronized(stsyId, sv, container);
          addBorgStorageSynchronized(bstsy);
          myLogger.eventable(
            bstsy.getStorageSynchronizedId(), 
            SalEventableEnum.OBJECT_CREATED, null);
          stSyIdList.add(bstsy.getStorageSynchronizedId());
          container.setUpdated(System.currentTimeMillis());
        } // while (conIt.hasNext()) {
      }  // if (error == null) {

      // Catch ignorable exceptions from svs.refreshFromArray() and 
      // con.refreshFromArray() until these methods properly throw 
      // defined/ignorable exceptions...
      conIt = containers.iterator();
      // Both ends of every pair are refreshed even after an error, and errors from these refreshes
      // are logged and ignored.
      svIt = svs.iterator();
      while (conIt.hasNext()) {
        try {
          BorgStorageVolume sv = (BorgStorageVolume)svIt.next();
          BorgStorageVolume container = (BorgStorageVolume)conIt.next();
          myLogger.log3("Post replicate: Refreshing original '" 
                    + sv.getName() + "' from array");
          sv.refreshFromArray();
          myLogger.log3("Post replicate: Refreshing snap '" 
                    + container.getName() + "' from array");
          container.refreshFromArray();
        }
        catch (Exception e) {
          myLogger.logIgnoredException(e);
        }
      }
    }
    catch (BadConnection bc) {
      throwSSEConnectionException("multiple replication to container", bc);
    }
    finally {
      setSvUpdated();
    }  
    // The stored error is thrown only after the refresh and the timestamp update.
    if (error != null) {
      throw error;
    }
    return stSyIdList;
  }

  
  // Serial numbers/vcs differences may make these results differ
  // everywhere - need to code defensively here.
  String extractMultiSnapFailures(List svs, BorgTransaction transaction) {
    // Collects one message per failed item.
    StringBuffer message = new StringBuffer();
    try {
      // Lists snapitemresult elements; results whose statusdesc lacks Successful Status are
      // reported as snapmode of name result: description, separated by commas.
      ArrayList results = BorgMessages.listElementValues(
        transaction, "snapitemresult");
      
      // Get source volume ids, modes etc for each snap in the multisnap so we can
      // produce better messages
      Iterator rit = results.iterator();
      int offset = 0;
      while (rit.hasNext()) {
        String result = (String)rit.next();
        String srcvdiskid = tidyHexId(XmlHelper.getFirstElementValue(
          result, "srcvdiskid"));
        String snapmode = BorgMessages.getFirstElementValue(
          result, "snapmode", true);
        String statusdesc = BorgMessages.getFirstElementValue(
          result, "statusdesc", true);
        // The successful items add nothing to the message.
        if (statusdesc.indexOf("Successful Status") < 0) {
          Iterator svIt = svs.iterator();
          String vdName = null;
          while (svIt.hasNext()) {
            BorgStorageVolume sv = (BorgStorageVolume)svIt.next();
            String svHexId = sv.getHsvId();
            // Matches by the tail of the tidied source id: ABCD1234 matches a volume whose hex id
            // is 1234.
            String resHexId = srcvdiskid.substring(
              (srcvdiskid.length() - svHexId.length()));
            if (svHexId.equals(resHexId)) {
              vdName = sv.getName();
              break;
            }
          }
          
          // in case the hex volume id (vdiskid) unexpectedly changes or some 
          // other funny business is happening, we fall back to arrayed 
          // correspondence here.
          if (vdName == null) {
            // Falls back to the volume at the same position in the list.
            vdName = ((BorgStorageVolume)svs.get(offset)).getName();
          }
          if (message.length() > 0) {
            message.append(", ");
          }
          message.append(snapmode + " of " 
            + vdName + " result: " + statusdesc);
        }
        offset++;
      }
    }
    catch (Exception ignore) {
      myLogger.logIgnoredException(ignore);
    }
    return message.toString();
  }

  
  /*******************************************************************************
    doMultipleReplicateToContainerSingly - replicates each volume to its 
    container one at a time. 
   *******************************************************************************/
  private ArrayList doMultipleReplicateToContainerSingly(
    BorgConnection connection, List svs, List containers, List cts)
    throws SalServerException, SalServerException
  {
    // Non-blocking replicateToContainer for each pair; stops at the shortest of the three lists,
    // and the first exception ends the batch.
    ArrayList stSyIdList = new ArrayList();      
    Iterator svIt = svs.iterator();
    Iterator conIt = containers.iterator();
    Iterator ctIt = cts.iterator();

    while (svIt.hasNext() && conIt.hasNext()&& ctIt.hasNext()) {
      BorgStorageVolume sv = (BorgStorageVolume)svIt.next();
      BorgStorageVolume con = (BorgStorageVolume)conIt.next();
      CopyType ct = (CopyType)ctIt.next();
      // Each call returns the new synchronization id for its pair.
      stSyIdList.add(sv.replicateToContainer(
        con.getStorageVolumeId(), ct, false));
    }
    return stSyIdList;
  }


  /*******************************************************************************
    refreshLicenseInfo
   *******************************************************************************/
  public void refreshLicenseInfo() {
    // Carefully handle the case where the storage system may be deleted 
    // but the caller has a reference to the storage system object
    if (!isDeleted()) {
      // Runs only for a system that is not deleted; the fetched connection is closed in finally.
      BorgConnection connection = null;
      try {
        connection = getCvInstance().getNewBorgConnection(
          myLogger, SalUserRoleEnum.MANAGE);
        // A null storage system data makes updateAdditionalInfo fetch the properties itself.
        updateAdditionalInfo(connection, null);
      }
      finally {
        if (connection != null) {
          connection.disconnect();
        }
        // The system timestamp is stamped only once a refresh attempt has been counted.
        if (myRefreshCount > 0) {
          setSsUpdated();
        }
      }
    }
  }
  
      
  /*******************************************************************************
    updateAdditionalInfo
   *******************************************************************************/
  private void updateAdditionalInfo(
    BorgConnection connection, String storageSystemData)
  {
    // All work happens under the myAdditionalInfo lock. An exception is printed and leaves the
    // previous document in place, since the new one is stored only at the end.
    synchronized(myAdditionalInfo) {
      myRefreshLogger.log3(
        "Updating additional info for StorageSystem EVA:" 
        + myCvInstance.getName() + ":" + getName());
      try {
        // License fields are refreshed first because the XML below embeds them.
        updateLicensedCapacities(connection, getHsvId());
        // The properties are fetched when the caller has none; if that also fails, nothing is
        // stored.
        if (storageSystemData == null) {
          BorgTransaction transaction = new BorgTransaction(connection);
          if (transaction.execRefreshTransaction
            (BorgMessages.getStorageCellPropertiesRequest(getHsvId()))) {
            storageSystemData = 
              BorgMessages.getFirstElementValue(transaction, "object");
          }
        }
        // The document is rebuilt only when properties data is available.
        if (storageSystemData != null) {
          StringBuffer info = new StringBuffer("<object>\n");
          info.append("    <devicehandler>" +
            "com.hp.nss.sal.device.borg.BorgDeviceHandler" +
            "</devicehandler>");
          info.append("    <managedby>" + myCvInstance.getName() + "</managedby>");

          // Without extra license info, take the feature ids from the storage cell flags
          if (!myExtraLicenseInfo) {
            // snaplicensed true gives the Bc id 0, otherwise -1; drmlicensed true gives the Ca id
            // 1, otherwise -1.
            String snapLicensed =
              BorgMessages.getFirstElementValue(storageSystemData, "snaplicensed");
            myBcLicFeature = snapLicensed.equalsIgnoreCase("true") ? 0 : -1;
            String drmLicensed = 
              BorgMessages.getFirstElementValue(storageSystemData, "drmlicensed");
            myCaLicFeature = drmLicensed.equalsIgnoreCase("true") ? 1 : -1;
          }
            
          // Attempt to extract capacity from storagecell
          try {
            // The value is read as GB and converted to MB.
            String capacityGbStr = 
              BorgMessages.getFirstElementValue(storageSystemData, "totalstoragespace");
            float capacityMb = Float.parseFloat(capacityGbStr)*1024;
            myCapacityMb = (long)capacityMb;
          }
          catch (Exception ignore) {
            myLogger.logIgnoredException(ignore);
            myCapacityMb = 0;
          }

          info.append("    <licenses>\n");
          // The cv block is written only for protocol 5 and above; the bc and ca blocks always.
          if (connection.getProtocol().getValue() >= 5) {
            info.append("      <cv>\n");
            info.append("        <feature_id>" 
              + Integer.toString(myCvLicFeature) + "</feature_id>\n");
            info.append("        <license_validity>" 
              + myCvLicValidity + "</license_validity>\n");
            info.append("        <expiration_ms>" 
              + Long.toString(myCvLicExpirationMs) + "</expiration_ms>\n");
            info.append("        <licensed_capacity_GB>" 
              + Integer.toString(myCvLicCapGB) + "</licensed_capacity_GB>\n");
            info.append("        <used_capacity_GB>" 
              + Long.toString(myCvUsedCapGB) + "</used_capacity_GB>\n");
            info.append("        <license_state>" 
              + myCvLicState + "</license_state>\n");
            info.append("      </cv>\n");
          }
          // Each block writes feature id, validity, expiration, licensed and used capacity and
          // state in the same order.
          info.append("      <bc>\n");
          info.append("        <feature_id>" 
            + Integer.toString(myBcLicFeature) + "</feature_id>\n");
          info.append("        <license_validity>" 
            + myBcLicValidity + "</license_validity>\n");
          info.append("        <expiration_ms>" 
            + Long.toString(myBcLicExpirationMs) + "</expiration_ms>\n");
          info.append("        <licensed_capacity_GB>" 
            + Integer.toString(myBcLicCapGB) + "</licensed_capacity_GB>\n");
          info.append("        <used_capacity_GB>" 
            + Long.toString(myBcUsedCapGB) + "</used_capacity_GB>\n");
          info.append("        <license_state>" 
            + myBcLicState + "</license_state>\n");
          info.append("      </bc>\n");
          info.append("      <ca>\n");
          info.append("        <feature_id>" 
            + Integer.toString(myCaLicFeature) + "</feature_id>\n");
          info.append("        <license_validity>" 
            + myCaLicValidity + "</license_validity>\n");
          info.append("        <expiration_ms>" 
            + Long.toString(myCaLicExpirationMs) + "</expiration_ms>\n");
          info.append("        <licensed_capacity_GB>" 
            + Integer.toString(myCaLicCapGB) + "</licensed_capacity_GB>\n");
          info.append("        <used_capacity_GB>" 
            + Long.toString(myCaUsedCapGB) + "</used_capacity_GB>\n");
          info.append("        <license_state>" 
            + myCaLicState + "</license_state>\n");
          info.append("      </ca>\n");
          info.append("    </licenses>\n");
          // The raw properties object is embedded unchanged.
          info.append("    <storagecell>" + storageSystemData + "</storagecell>\n");
          // Merge the additional info of each controller into the storage system info.
          info.append("    <controllers>\n");
          // Each live controller's additional info is nested in a controller element whose
          // multiple attribute is the last character of its controllername; errors are logged and
          // the loop moves on.
          Iterator conIt = listStorageControllers().iterator();
          while (conIt.hasNext()) {
            try {
              StorageController con = 
                getStorageController((StorageControllerId)conIt.next());
              String conInfo = con.getAdditionalInfo();
              // The controller name is read from the controller's own additional info.
              String aOrB = BorgMessages.getFirstElementValue(conInfo, "controllername");
              // The last character of the controller name tells the controllers apart
              String lastChar = aOrB.substring(aOrB.length() - 1);
              // For a controller named ctrl A the attribute is A.
              info.append("    <controller multiple=\"" + lastChar + "\">\n");

              // Derive the array subtype from the controller model number
              String model = BorgMessages.getFirstElementValue(conInfo, "modelnumber");
              // Subtype patterns are tested in the order 100, 110, 200, 210 against the model
              // number; a model containing 110 but not 100 gives 2. The first controller that
              // matches settles the value.
              if (myArraySubtype == 0) {
                if (model.indexOf("100") >= 0) {
                  myArraySubtype = 1;
                }
                else if (model.indexOf("110") >= 0) {
                  myArraySubtype = 2;
                }
                else if (model.indexOf("200") >= 0) {
                  myArraySubtype = 3;
                }
                else if (model.indexOf("210") >= 0) {
                  myArraySubtype = 4;
                }
              } // if (myArraySubtype == 0) {
              info.append(conInfo);
            }
            catch (Exception ignore) {
              myRefreshLogger.logIgnoredException(ignore);
            }
            info.append("    </controller>\n");
          }
          info.append("    </controllers>\n");
          info.append("</object>");
          // The new document replaces the old one in a single put.
          myAdditionalInfo.put("info", info.toString());
        }
        else {
          // Without properties data the previous document stays.
          myRefreshLogger.log3(
            "License info not updated for StorageSystem EVA (no cell info yet):" 
            + myCvInstance.getName() + ":" + getName());
        }
      }
      catch (Exception ignore) {
        ignore.printStackTrace();
      }
    } // synchronized(myAdditionalInfo) { 
  }
  
    
  /*******************************************************************************
    updateLicensedCapacities
   *******************************************************************************/
  private void updateLicensedCapacities(
    BorgConnection connection, String storageCellId)
  {
    // Protocol 5 and above reads the license blocks of this cell; protocols 3 and 4 read the
    // license list of all cells and use the entry whose nodewwn equals this system's WWN; older
    // protocols change nothing. Errors are logged and keep the earlier values.
    if (connection.getProtocol().getValue() >= 5) {
      try {
        BorgTransaction transaction = new BorgTransaction(connection);
        if (transaction.execRefreshTransaction
          (BorgMessages.getArrayLicenseInfoRequest(storageCellId))) {
          BorgMessages.getFirstElementValue(
            transaction.getSOAPResponse(), "nodewwn", true);
          BorgMessages.getFirstElementValue(
            transaction.getSOAPResponse(), "scellid", true);
          // Each block is taken as raw XML text for the extract methods.
          String cvinfo = 
            BorgMessages.getFirstElementValue(
              transaction.getSOAPResponse(), "cvlicense", true);
          String bcinfo = 
            BorgMessages.getFirstElementValue(
              transaction.getSOAPResponse(), "bclicense", true);
          String cainfo = 
            BorgMessages.getFirstElementValue(
              transaction.getSOAPResponse(), "calicense", true);
          try {
            myCvLicCapGB = extractLicensedCapacityGb(cvinfo, myCvLicCapGB);
            myCvUsedCapGB = extractUsedCapacityGb(cvinfo, myCvUsedCapGB);
            myCvLicExpirationMs = extractLicenseExpirationMs(cvinfo);
            myCvLicState = extractLicenseState(cvinfo);
            myCvLicValidity = extractLicenseValidity(cvinfo);
            // An n/a validity is reported as evaluation with expiration -2.
            if (myCvLicValidity.compareToIgnoreCase("n/a") == 0) {
              myCvLicValidity = "evaluation";
              myCvLicExpirationMs = -2; // unknown
            }

            myBcLicCapGB = extractLicensedCapacityGb(bcinfo, myBcLicCapGB);
            myBcUsedCapGB = extractUsedCapacityGb(bcinfo, myBcUsedCapGB);
            myBcLicExpirationMs = extractLicenseExpirationMs(bcinfo);
            myBcLicState = extractLicenseState(bcinfo);
            myBcLicValidity = extractLicenseValidity(bcinfo);
            if (myBcLicValidity.compareToIgnoreCase("n/a") == 0) {
              myBcLicValidity = "evaluation";
              myBcLicExpirationMs = -2; // unknown
            }
            // Only invalid_capacity sets the violation flag; any other state clears it.
            if (myBcLicState.compareToIgnoreCase("invalid_capacity") == 0) {
              myBcLicCapacityViolated = true;
            }
            else {
              myBcLicCapacityViolated = false;
            }
            // Only invalid_expired clears validity, so state good gives a valid license that is
            // not violated.
            if (myBcLicState.compareToIgnoreCase("invalid_expired") == 0) {
              myBcValidLicense = false;
            }
            else {
              myBcValidLicense = true;
            }

            myCaLicCapGB = extractLicensedCapacityGb(cainfo, myCaLicCapGB);
            myCaUsedCapGB = extractUsedCapacityGb(cainfo, myCaUsedCapGB);
            myCaLicExpirationMs = extractLicenseExpirationMs(cainfo);
            myCaLicState = extractLicenseState(cainfo);
            myCaLicValidity = extractLicenseValidity(cainfo);
            if (myCaLicValidity.compareToIgnoreCase("n/a") == 0) {
              myCaLicValidity = "evaluation";
              myCaLicExpirationMs = -2; // unknown
            }
            if (myCaLicState.compareToIgnoreCase("invalid_capacity") == 0) {
              myCaLicCapacityViolated = true;
            }
            else {
              myCaLicCapacityViolated = false;
            }
            if (myCaLicState.compareToIgnoreCase("invalid_expired") == 0) {
              myCaValidLicense = false;
            }
            else {
              myCaValidLicense = true;
            }
          }
          catch (Exception ex) {
            myLogger.logIgnoredException(ex);
          }
        }
      }
      catch (Exception ex) {
        myLogger.logIgnoredException(ex);
      }
    }
    else if (connection.getProtocol().getValue() >= 3) {
      // Protocols 3 and 4 carry no used capacity, so it is set to -1.
      try {
        BorgTransaction transaction = new BorgTransaction(connection);
        if (transaction.execRefreshTransaction
          (BorgMessages.getLicenseInfoRequest())) {
          // One storagecell element per cell of the appliance.
          ArrayList cellInfoList = 
            BorgMessages.listElementValues(transaction, "storagecell"); 
          Iterator cellInfoIt = cellInfoList.iterator();
          while (cellInfoIt.hasNext()) {
            String cellInfo = (String)cellInfoIt.next();
            String wnnStr = BorgMessages.getFirstElementValue(
              cellInfo, "nodewwn", true);
            String bcinfo = BorgMessages.getFirstElementValue(
              cellInfo, "bclicense", true);
            String cainfo = BorgMessages.getFirstElementValue(
              cellInfo, "calicense", true);
            try {
              WWN64 wwn = new WWN64(wnnStr);
              // Only this system's entry is used, and the loop stops there.
              if (getWwn().equals(wwn)) {
                myBcLicCapGB = extractLicenseCapacityGb(bcinfo, myBcLicCapGB);
                myBcUsedCapGB = -1;
                myBcLicValidity = extractLicenseValidity(bcinfo);
                myBcLicExpirationMs = extractLicenseExpirationMs(bcinfo);
                myBcLicState = extractLicenseState(bcinfo);
                // Protocols 3 and 4 count a license as valid when its capacity is positive.
                myBcValidLicense = (myBcLicCapGB > 0);

                myCaLicCapGB = extractLicenseCapacityGb(cainfo, myCaLicCapGB);
                myCaUsedCapGB = -1;
                myCaLicValidity = extractLicenseValidity(cainfo);
                myCaLicExpirationMs = extractLicenseExpirationMs(cainfo);
                myCaLicState = extractLicenseState(cainfo);
                myCaValidLicense = (myCaLicCapGB > 0);
                break;
              }
            }
            catch (Exception ex) {
              myLogger.logIgnoredException(ex);
            }
          }
        }
      }
      catch (Exception ex) {
        myLogger.logIgnoredException(ex);
      }
    }
  }

  /*******************************************************************************
    extractLicenseCapacityGb
   *******************************************************************************/
  private int extractLicenseCapacityGb(String licInfo, int currCapacity) {
    // Parse failures keep the current capacity.
    int ret = currCapacity;
    try {
      String validity = 
        BorgMessages.getFirstElementValue(
          licInfo, "validity", true);
      // For these validities, unlimited or 0 becomes Integer.MAX_VALUE and 1 to 3 is multiplied by
      // 1024, so 2 gives 2048; other numbers keep the current value. Any other validity gives 0.
      if (validity.equalsIgnoreCase("permanent") 
        || validity.equalsIgnoreCase("temporary")
        || validity.equalsIgnoreCase("evaluation")) {
        String capacity = 
          BorgMessages.getFirstElementValue(
            licInfo, "capacity", true);
        if (capacity.equalsIgnoreCase("unlimited")) {
          ret = Integer.MAX_VALUE;
        }
        else {
          // The number is parsed as an integer, so a fractional value throws and keeps the current
          // capacity.
          int cap = Integer.parseInt(capacity);
          // a capacity of 0 means unlimited
          if (cap == 0) {
            ret = Integer.MAX_VALUE;
          }
          // small values are taken as terabytes
          else if (cap > 0 && cap < 4) {
            ret = cap * 1024;
          }
        }
      }
      else { // invalid license info
        ret = 0; // assume violation
      }
    }
    catch (Exception ex) {
      myLogger.logIgnoredException(ex);
    }
    return ret;
  }

    /**
     * Evaluation licenses count as unlimited; permanent and temporary ones take licensedcapacity,
     * with unlimited as Integer.MAX_VALUE; any other validity gives 0. Parse failures keep
     * currCapacity.
     */
    private int extractLicensedCapacityGb(String licInfo, int currCapacity) {
        int ret = currCapacity;
        try {
            String validity = BorgMessages.getFirstElementValue(licInfo, "validity", true);

            // Evaluation is tested before the capacity element is read, so it needs no capacity
            // value.
            if (validity.equalsIgnoreCase("evaluation")) {
                ret = Integer.MAX_VALUE;       // infinite
            } else if (validity.equalsIgnoreCase("permanent") || validity.equalsIgnoreCase("temporary") ) {
                String licensedCapacity = BorgMessages.getFirstElementValue(licInfo, "licensedcapacity", true);

                if ( licensedCapacity.equalsIgnoreCase("unlimited")) {
                    ret = Integer.MAX_VALUE;
                } else {
                    ret = Integer.parseInt(licensedCapacity);
                }
            } else {
                ret = 0;
            }
        } catch (Exception ex) {
            myLogger.logIgnoredException(ex);
        }

        return ret;
    }

    /**
     * Extract usedcapacity from licInfo string.
     * Will return size in GB or currCapacity if conversion fails.
     *
     */
    private long extractUsedCapacityGb(String licInfo, long currCapacity) {
        // Parse failures keep currCapacity.
        long ret = currCapacity;

        try {
            String usedCapacity = BorgMessages.getFirstElementValue(licInfo, "usedcapacity", true);

            // Missing, unknown or n/a reads as 0.
            if (usedCapacity.length() < 1 || usedCapacity.equalsIgnoreCase("unknown") || usedCapacity.equalsIgnoreCase("n/a")) {
                ret = 0;
            } else {
                float floatValue = Float.parseFloat(usedCapacity);

                // The number is multiplied by 1024 and truncated, so 1.5 gives 1536.
                ret = (int) (floatValue * 1024);
            }

        } catch (Exception ex) {
            myLogger.logIgnoredException(ex);
        }

        return ret;
    }

    /**
     * Protocol 5 reads licensestate when that tag name appears after the start of the text; older
     * protocols map validity invalid to no_license and anything else to good. Errors leave an
     * empty string.
     */
    private String extractLicenseState(String licInfo) {
        String licenseState = "";

        try {
            // The appliance's protocol level is used here, not the connection's.
            if (myCvInstance.getBorgProtocol().getValue() >= 5) {
                if (licInfo.indexOf("licensestate") > 0) {
                    licenseState = BorgMessages.getFirstElementValue(licInfo, "licensestate", true);
                }
            } else {
                String useValidity = BorgMessages.getFirstElementValue(licInfo, "validity", true);
                if (useValidity.equalsIgnoreCase("invalid")) {
                    licenseState = "no_license";
                } else {
                    licenseState = "good";
                }
            }
        } catch (Exception ex) {
            myLogger.logIgnoredException(ex);
        }

        return licenseState;
    }

    /**
     * Extract expiration date from licInfo string.
     * Will return expiration date in ms
     *
     */
    private long extractLicenseExpirationMs(String licInfo) {
        // -3 is the result when the validity is missing or not one of those listed, or when
        // reading throws.
        long ret = -3;

        try {
            String validity = BorgMessages.getFirstElementValue(licInfo, "validity", true);

            // Permanent licenses never expire and give -1.
            if (validity.equalsIgnoreCase("permanent")) {
                ret = -1;       // infinite
            } else if (validity.equalsIgnoreCase("temporary") || validity.equalsIgnoreCase("evaluation")
                    || validity.equalsIgnoreCase("invalid")
                    || validity.equalsIgnoreCase("unknown")) {
                // The other listed validities read day, month and year elements.
                String day = BorgMessages.getFirstElementValue(licInfo, "day", true);
                String month = BorgMessages.getFirstElementValue(licInfo, "month", true);
                String year = BorgMessages.getFirstElementValue(licInfo, "year", true);

                // All three parts must be non-empty before any date is built.
                if (day.length() > 0 && month.length() > 0 && year.length() > 0) {
                    if (year.equalsIgnoreCase("n/a")
                            || month.equalsIgnoreCase("n/a")
                            || day.equalsIgnoreCase("n/a")) {
                        ret = 0;
                    }

                    int dayInt = Integer.parseInt(day);
                    int monthInt = Integer.parseInt(month) - 1;     // Gregorian Calendar expects 0 to 11
                    int yearInt = Integer.parseInt(year);

                    // The expiration is 23:59:59 local time on the given day; day 31 and month 12
                    // build a calendar with month index 11.
                    if (dayInt > 0 && monthInt >= 0 && yearInt > 0 ) {
                        // Create date with yyyy mm dd hh mn ss (end of the day)
                        GregorianCalendar gcal = new GregorianCalendar(yearInt, monthInt, dayInt, 23, 59, 59);

                        // retrieve time
                        ret = gcal.getTimeInMillis();
                    }
                }
            }

        } catch (Exception ignore) {
        }

        return ret;
    }

    /**
     * Extract validity string from licInfo string.
     *
     */
    private String extractLicenseValidity(String licInfo) {
        // Empty when the validity element is missing or reading throws.
        String validity = "";

        try {
            validity = BorgMessages.getFirstElementValue(licInfo, "validity", true);
        } catch (Exception ignore) {
        }

        return validity;
    }

    /**************************************************************************************
     * Feature handling
     **************************************************************************************/
    boolean arrayFeatureAvailable(StorageArrayFeatureEnum feature) {
        // Starts as false, which is the result for values without a case.
        boolean ret = false;

        // Feature numbers map to fixed rules: some always true, some always false, and the rest
        // need a minimum Borg protocol and VCS version. For example, 120 to 124 need protocol 4
        // and VCS 8, so VCS 8 over protocol 3 gives false.
        switch (feature.getValue()) {
            case 1:
            case 2:
            case 3:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 2  && myVcsVersion.getValue() >= 3);
                break;

            case 4:
                // This rule is an upper bound: VCS 4 or older passes, VCS 5 does not.
                ret = (myVcsVersion.getValue() <= 4);
                break;

            case 5:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 51:
            case 52:
            case 53:
            case 81:
            case 82:
            case 83:
            case 84:
                ret =  true;
                break;

            case 26:
            case 32:
            case 63:
            case 64:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
                // Protocol 2 and VCS 4 or later; e.g. VCS 3 over protocol 5 gives false.
                ret = (myCvInstance.getBorgProtocol().getValue() >= 2  && myVcsVersion.getValue() >= 4);
                break;

            case 31:
            case 100:
                ret = false;
                break;

            case 61:
            case 62:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 2  && myVcsVersion.getValue() >= 2);
                break;

            case 101:
                if (myCvInstance.getBorgProtocol().getValue() >= 2) {
                    ret = myVcsVersion.getValue() >= 4;
                } else {
                    ret = false;
                }
                break;

            case 110:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 3  && myVcsVersion.getValue() >= 7);
                break;

            case 111:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 3  && myVcsVersion.getValue() >= 7);
                break;

            case 112:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 6  && myVcsVersion.getValue() >= 7);
                break;

            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 4  && myVcsVersion.getValue() >= 8);
                break;

            case 125:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 6  && myVcsVersion.getValue() >= 8);
                break;

            case 130:
            case 131:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 5  && myVcsVersion.getValue() >= 9);
                break;

            case 150:
            case 153:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * Adds the feature only when it is available, keeping the caller's order.
     */
    void addFeatureIfAvailable(List list, StorageArrayFeatureEnum feature) {
        if (arrayFeatureAvailable(feature)) {
            list.add(feature);
        }
    }


    /**************************************************************************************
     * CS Modes handling
     **************************************************************************************/
    boolean csSourceModeAvailable(ConsistencySetSourceMode mode) {
        // Mode values 0 and 8 need protocol 2 and VCS 4; 1, 2, 4, 16, 32 and 64 are always
        // available; any other value is not.
        boolean ret = false;
        switch (mode.getValue()) {
            case 0:
            case 8:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 2  && myVcsVersion.getValue() >= 4);
                break;
            case 1:
            case 2:
            case 4:
            case 16:
            case 32:
            case 64:
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * Adds the mode only when this system supports it.
     */
    void addCsSourceModeIfAvailable(List list, ConsistencySetSourceMode mode) {
        if (csSourceModeAvailable(mode)) {
            list.add(mode);
        }
    }

    /**
     * With a target system the mode must pass on both ends: a VCS 3 target rules out modes 0 and 8
     * even when this system is VCS 4.
     */
    void addCsSourceModeIfAvailableForBothEnds(BorgStorageSystem target, List list, ConsistencySetSourceMode mode) {
        if (target == null) {
            if (csSourceModeAvailable(mode)) {
                list.add(mode);
            }
        } else {
            // Both systems' own protocol and version rules apply.
            if (target.csSourceModeAvailable(mode) && this.csSourceModeAvailable(mode)) {
                list.add(mode);
            }
        }
    }

    /**
     * Value 1048576 needs protocol 2 and VCS 4, 65536 and 131072 are always available, and 262144
     * never is.
     */
    boolean csDestModeAvailable(ConsistencySetDestinationMode mode) {
        boolean ret = false;
        switch (mode.getValue()) {
            case 1048576:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 2  && myVcsVersion.getValue() >= 4);
                break;
            case 65536:
            case 131072:
                ret = true;
                break;
            case 262144:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Adds the mode only when this system supports it.
     */
    void addCsDestinationModeIfAvailable(List list, ConsistencySetDestinationMode mode) {
        if (csDestModeAvailable(mode)) {
            list.add(mode);
        }
    }

    /**
     * With a source system the mode must pass on both ends, as in the source-mode variant above.
     */
    void addCsDestinationModeIfAvailableForBothEnds(BorgStorageSystem source, List list, ConsistencySetDestinationMode mode) {
        if (source == null) {
            if (csDestModeAvailable(mode)) {
                list.add(mode);
            }
        } else  {
            if (source.csDestModeAvailable(mode) && this.csDestModeAvailable(mode)) {
                list.add(mode);
            }
        }
    }


    /**************************************************************************************
     * Utility methods
     **************************************************************************************/
    boolean isVdNameUnique(String name, List svidList) {
        // Exact, case-sensitive match on id names; only ids are given, so there is no deleted
        // check.
        StorageVolumeId svid;
        Iterator svidIt = svidList.iterator();
        while (svidIt.hasNext()) {
            svid = (StorageVolumeId) svidIt.next();

            if (name.equals(svid.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Skips null and deleted volumes and, with ignoreSnapNames, every type except ORIGINAL and
     * EVA_CONTAINER; the comparison is case-sensitive.
     */
    boolean isVdNameUnique(String name, UnlockableProtectedHashMap bsvMap, boolean ignoreSnapNames) {
        BorgStorageVolume bsv;
        Iterator bsvIt = bsvMap.keySet().iterator();
        while (bsvIt.hasNext()) {
            bsv = (BorgStorageVolume) bsvMap.get(bsvIt.next());
            if (bsv == null) {
                continue;
            }
            if (bsv.isDeleted()) continue;
            // Only original and container names count when snapshot names are ignored, so a
            // snapshot named vol1 does not block vol1.
            if (ignoreSnapNames) {
                // Only original and container volumes take part in the name comparison
                if (!bsv.getType().equals(StorageVolumeType.ORIGINAL)
                        && !bsv.getType().equals(StorageVolumeType.EVA_CONTAINER)) {
                    continue;
                }
            }

            // Don't even bother to do the name comparison on a deleted volume
            if (bsv.isDeleted()) continue;
            if (name.equals(bsv.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-sensitive comparison against live groups only; null and deleted entries are skipped.
     */
    boolean isDrgNameUnique(String name, UnlockableProtectedHashMap drgMap) {
        BorgDrmGroup bdrg;
        Iterator drIt = drgMap.keySet().iterator();
        while (drIt.hasNext()) {
            bdrg = (BorgDrmGroup) drgMap.get(drIt.next());
            if (bdrg == null) {
                continue;
            }
            if (bdrg.isDeleted()) continue;

            if (name.equals(bdrg.getName())) {
                return false;
            }
        }
        return true;
    }


    /**************************************************************************************
     * Management check
     **************************************************************************************/
    static boolean checkManagement(String hostIp, CvInstance bapp, BorgStorageSystem bss, String arrayName, String hsvId, SalLoggerI sl) {
        // Probes the appliance with a folder request to learn whether the array is managed
        // elsewhere. It returns true only when the failure description names another agent and bss
        // is known; the system is then marked unmanaged once, with hostIp recorded. Every other
        // outcome, including a successful probe, returns false.
        boolean deadToCV = true;

        // The probe runs only when bss is null, or when it is managed and hostIp differs from the
        // last recorded IP.
        if (bss == null || (bss.myIsManagedFlag && ! hostIp.equalsIgnoreCase(bss.hostIp))) {
            try {
                // A VIEW_ONLY connection is enough for this probe.
                BorgConnection connection = bapp.getNewBorgConnection(sl, SalUserRoleEnum.VIEW_ONLY);

                if (connection.connect()) {
                    // We managed to connect : assume alive and we have a connection
                    BorgTransaction transaction = new BorgTransaction(connection);

                    // Probe with a folder request; a failure description tells how the array is managed
                    if (!transaction.execRefreshTransaction(BorgMessages.getFolderRequest(bss.getHsvId(), "0101010101010101010101010101010101010101"))) {
                        // The description text decides the outcome; a successful probe leaves
                        // deadToCV true.
                        String desc = transaction.getResponseDecription();
                        if (desc.indexOf("managed by another agent") > 0) {

                            // Only a known system can be reported as managed elsewhere.
                            if (bss != null) {
                                deadToCV = false;

                            if (bss.myIsManagedFlag) {
                                bss.hostIp = hostIp;
                                bss.myIsManagedFlag = false;
                                String msg = "StorageSystem " + arrayName + " managed by another agent";
                                if (bss.myUpdatedRefreshCount == 0) {
                                    bss.myUpdatedRefreshCount ++;
                                    sl.log1(msg);
                                } else {
                                    sl.log3(msg);
                                }
                            }

                        }
                        } else if (desc.indexOf("invalid storage cell pointer") > 0) {
                                    // This description keeps the system counted as unreachable
                                    // through the appliance.
                                    String msg = "StorageSystem " + arrayName + " cannot be accessed by CV";
                                    sl.log3(msg);
                                    deadToCV = true;            // this is dead
                        }
                    }
                }
            } catch (BadConnection bc) {
                // A communication failure marks the cell unreachable once; before any updating
                // refresh it is also logged and counted as a refresh attempt.
                if (bss != null && !bss.myStorageCellIncomunicado) {
                    bss.myStorageCellIncomunicado = true;
                    if (bss.myUpdatedRefreshCount == 0) {
                        sl.logException("checkManagement() for StorageSystem EVA:" + bss.getName() +" communication failure", bc);
                        bss.myRefreshCount ++;
                    }
                }
            } catch (Exception ex) {
                sl.logIgnoredException(ex);
            }
        }

        return (! deadToCV);
    }


    /**************************************************************************************
     * Factory methods
     **************************************************************************************/
    public ArraySpecificPerformanceAPI getArraySpecificPerformanceAPI() throws SalServerException {
        // A new performance connector is created on every call.
        return new EvaPerfConnector(this, false);
    }


    /**************************************************************************************
     * Management state
     **************************************************************************************/
    boolean isManaged() {
        // Current managed flag; false while another agent manages the array.
        return myIsManagedFlag;
    }

    /**
     * Logs and stamps the system timestamp only on the managed-to-unmanaged transition; repeated
     * calls are silent.
     */
    void setUnmanaged() {
        if (myIsManagedFlag) {
            myLogger.log1("StorageSystem '" + getName() + "' is no longer managed");
            if (myRefreshCount > 0) setSsUpdated();
        }
        myIsManagedFlag = false;
    }

    /**
     * Logs and stamps only on the unmanaged-to-managed transition.
     */
    void setManaged() {
        if (! myIsManagedFlag) {
            myLogger.log1("StorageSystem '" + getName() + "' management is back");
            if (myRefreshCount > 0) setSsUpdated();
        }
        myIsManagedFlag = true;
    }

    /**
     * Copies the current name and the getState result into the bean; nothing happens without a
     * bean.
     */
    void updateConfigBean() {
        if (myStorageSystemConfigurationBean != null) {
            myStorageSystemConfigurationBean.setAlias(getName());
            myStorageSystemConfigurationBean.setState(getState().toString());
        }

    }


    /**************************************************************************************
     * Miscelaneous
     **************************************************************************************/
    private void setRefreshThreadState(String state, boolean logIt) {
        // Publishes the refresh step to the path's refresh task with a Refreshing, prefix; does
        // nothing without a path or task and prints any error.
        BorgManagementPath mp = (BorgManagementPath) getManagementPath();

        if (mp != null && mp.myRefreshTask != null) {
            try {
                mp.myRefreshTask.setThreadState("Refreshing," + state, logIt);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the flag set by updateLicensedCapacities; false until licenses have been read.
     */
    boolean bcLicensed() {
        return this.myBcValidLicense;
    }

    boolean caLicensed() {
        return this.myCaValidLicense;
    }

    /**
     * True only after protocol 5 reported invalid_capacity for the Bc license.
     */
    boolean bcLicCapacityViolated() {
        return this.myBcLicCapacityViolated;
    }

    boolean caLicCapacityViolated() {
        return this.myCaLicCapacityViolated;
    }

    /**
     * Example: VCS 4 or later allows 256, older or unknown versions 128.
     */
    int getMaxDrVDs() {
        if (this.myVcsVersion.getValue() >= 4) {
            return 256;
        } else {
            return 128;
        }

    }

    /**
     * Example: VCS 4 or later allows 2 links, older or unknown versions 1.
     */
    int getMaxRemoteReplicationLinks() {
        if (this.myVcsVersion.getValue() >= 4) {
            return 2;
        } else {
            return 1;
        }

    }

    /**
     * Example: VCS 4 or later allows 32 volumes per consistency set, older or unknown versions 8.
     */
    int getMaxStorageVolumesInConsistencySet() {

        if (this.myVcsVersion.getValue() >= 4) {
            return 32;
        } else {
            return 8;
        }
    }

    /**
     * Always throws, so callers that follow it with return do so only for the compiler.
     */
    private void throwSSEConnectionException(String operation, BadConnection ex) throws SalServerException {
        SalServerException e = new SalServerException(
                connectionFailureMessage(operation, ex),
                2310399385399197740L);
        throw e;
    }

    /**
     * Logs the message at level 1 while building it, so each connection failure is logged when the
     * exception is created.
     */
    private String connectionFailureMessage(String operation, BadConnection ex) {
        StringBuffer error = new StringBuffer(
            		             CvInstance.ourExtApiName + " communication error for storage system " + this.getName() +
            		             " performing " + operation);
        if (ex != null) {
            error.append(", details: " + ex.toString());
        }
        myLogger.log1(error.toString());
        return error.toString();
    }

    /**
     * Logs and throws in one step; the call never returns.
     */
    private void throwSSException(String description, long errorCode) throws SalServerException {
        SalServerException ex = new SalServerException(description, errorCode);
        myLogger.logException("Throwing exception", ex);
        throw ex;
    }

    /**
     * Only logs the collection and then hands over to the superclass finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            myLogger.log3("BorgStorageSystem " + getName() + " is being garbage collected");
        } finally {
            super.finalize();        // we call super.finalize
        }
    }

    /**
     * Each setter stamps one type's timestamp under myTimestampUpdateSyncObj; getAdditionalInfo
     * reports these values in changes-only mode.
     */
    void setSsUpdated() {
        synchronized (myTimestampUpdateSyncObj) {
            mySsLastUpdateTimestamp = System.currentTimeMillis();
        }
    }

    void setSvUpdated() {
        synchronized (myTimestampUpdateSyncObj) {
            mySvLastUpdateTimestamp = System.currentTimeMillis();
        }
    }

    void setSpUpdated() {
        synchronized (myTimestampUpdateSyncObj) {
            mySpLastUpdateTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Drive timestamp; refresh also sets it directly when it rebuilds drives.
     */
    void setDdUpdated() {
        synchronized (myTimestampUpdateSyncObj) {
            myDdLastUpdateTimestamp = System.currentTimeMillis();
        }
    }

    void setHostsUpdated() {
        synchronized (myTimestampUpdateSyncObj) {
            myHostsLastUpdateTimestamp = System.currentTimeMillis();
        }
    }

    void setFoldersUpdated() {
        synchronized (myTimestampUpdateSyncObj) {
            myFoldersLastUpdateTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Hardware timestamp shared by disk shelves, controller shelves and cabinets.
     */
    void setHwUpdated() {
        synchronized (myTimestampUpdateSyncObj) {
            myHwLastUpdateTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * DR timestamp, also raised by getAdditionalInfo to the latest group change in changes-only
     * mode.
     */
    void setDrUpdated() {
        synchronized (myTimestampUpdateSyncObj) {
            myDrLastUpdateTimestamp = System.currentTimeMillis();
        }
    }
}
