package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseElementGenCapabilities;
import com.hp.nss.sal.BaseStorageCapabilities;
import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.config.StorageSystemConfigurationBeanI;
import com.hp.nss.sal.device.SalManagementPath;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.ConsistencySetDestinationMode;
import com.hp.nss.storage.ConsistencySetSourceMode;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageCapabilities;
import com.hp.nss.storage.StorageDiskDriveId;
import com.hp.nss.storage.StoragePool;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageVolumeId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Storage system view of one CV instance. Volumes, disk drives and pools live in three caches
 * keyed by their ids; an entry marked deleted stays in its cache but is left out of every list and
 * lookup here.
 */
public class BorgStorageSystem extends BaseStorageSystem
      implements StorageSystem {

   protected SalManagementPath mySmp;
   private String myHsvId;
   /**
    * Stays VUNKNOWN until set. Snapshot and mirror limits are derived from its numeric value.
    */
   private VcsVersionEnum myVcsVersion = VcsVersionEnum.VUNKNOWN;
   /**
    * Capacity in megabytes, returned as is by getCapacity. It is 0 until set.
    */
   private long myCapacityMb = 0L;
   private boolean myChangesOnlyMode = false;
   private StorageSystemConfigurationBeanI myStorageSystemConfigurationBean = null;
   private boolean myExtraBorgDebug;
   private boolean myRsmModelMode = false;
   private SalLoggerI myLogger;
   private SalLoggerI myRefreshLogger;
   CvInstance myCvInstance;
   /**
    * Shown as "unknown" until set, so the capabilities then report "VCS unknown".
    */
   private String myFirmwareVersion = "unknown";
   /**
    * Stays 0 until a refresh completes. While it is 0, enabling RsmModelMode removes no elements.
    */
   private long myRefreshCompleteCount = 0L;
   private BorgPerformanceMonitor myPerfMon;
   /**
    * Name length limit shared by every element type in getCapabilities.
    */
   private static int MAX_NAME_LEN = 32;
   UnlockableProtectedHashMap myStorageVolumesCache = new UnlockableProtectedHashMap();
   UnlockableProtectedHashMap myStorageDiskDriveCache = new UnlockableProtectedHashMap();
   UnlockableProtectedHashMap myStoragePoolsCache = new UnlockableProtectedHashMap();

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
      // Runs after the CV instance is stored, because the flags are read from its general
      // properties. The refresh count is still 0 here, so a true RsmModelMode sets the flag
      // without removing anything.
      syncToConfigBean();
      myRefreshLogger = SalLoggerFactory.getNewLogger(
            SalLogAreaEnum.BORG_DEVICE_HANDLER,
            SalLogCategoryEnum.REFRESH );
      // The monitor's id and name are the system's own with ":PerfMon" appended, for example "X"
      // becomes "X:PerfMon".
      myPerfMon = new BorgPerformanceMonitor( ssid.getId().toString() + ":PerfMon",
                                              ssid.getName() + ":PerfMon",
                                              this,
                                              myLogger );
      // Runs last, so the pool receives this with the loggers, performance monitor and flags
      // already set.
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
      // Only a String equal to "true", ignoring case, sets a flag; a missing key or any other text
      // clears it. A non-String value fails the cast with ClassCastException. The same rule
      // applies to the other two flags.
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
         // Elements are removed only when RSM model mode turns on after at least one completed
         // refresh. This check reads the old value of myRsmModelMode, so it must come before the
         // assignment below. Turning the mode on before the first refresh removes nothing.
         if( !myRsmModelMode && myRefreshCompleteCount > 0 ) {
            removeNonRsmModelElements();
         }
         myRsmModelMode = true;
      }
      else
         myRsmModelMode = false;
   }

   public void setManagementPath( BorgManagementPath mp ) {
      mySmp = mp;
   }

   public SalManagementPath getManagementPath() {
      return mySmp;
   }

   public String getVersion() {
      return myFirmwareVersion;
   }

   public StorageCapabilities getCapabilities() {

      BaseStorageCapabilities cap = new BaseStorageCapabilities();
      cap.setFirmwareDescription( "VCS " + myFirmwareVersion );

      String invalidPathChars = ":|,<>*^~?&+%\"";
      // The first-character sets hold the same characters as the full sets. Any character banned
      // anywhere in a path or name is also banned in first position.
      String invalidFirstCharOfPath = "" + invalidPathChars;
      // Names additionally ban backslash and slash, which paths allow, so a name cannot contain a
      // path separator.
      String invalidNameChars = invalidPathChars + "\\/";
      String invalidFirstCharOfName = "" + invalidNameChars;

      // *************************************************************************
      // Here we fill in the  Capabilities for the standard actively managed
      // objects.
      // *************************************************************************

      // * Storage System ********************************************************
      BaseElementGenCapabilities ssCap = new BaseElementGenCapabilities();
      // All four element types share the same 32-character name limit and the same 192-character
      // path limit.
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
      // Consistency sets differ from the other types: comments are limited to 64 characters and
      // may not contain the name-forbidden characters.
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
      copyTypes.add( CopyType.CLONE );
      // Mirror clone is offered only when the array reports the feature. This list and the feature
      // list below must agree, because EVA_MIRROR_CLONE is also added there.
      if( arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE )) {
         copyTypes.add( CopyType.MIRROR_CLONE );
      }
      copyTypes.add( CopyType.SNAPSHOT_DEFAULT );
      copyTypes.add( CopyType.SNAPSHOT_FULLY_ALLOCATED );
      copyTypes.add( CopyType.SNAPSHOT_SPACE_EFFICIENT );
      copyTypes.add( CopyType.REMOTE_COPY_ASYNC );
      // Advanced async remote copy depends on its feature in the same way. The other copy types
      // are always listed.
      if( arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION ) ) {
         copyTypes.add( CopyType.REMOTE_COPY_ADVANCED_ASYNC );
      }
      copyTypes.add( CopyType.REMOTE_COPY_SYNC );
      copyTypes.add( CopyType.REMOTE_COPY_DEFAULT );
      cap.setSupportedCopyTypes( copyTypes);

      ArrayList raidLevel = new ArrayList();
      // RAID levels are fixed, unlike the replication modes below, which are filtered by
      // availability.
      raidLevel.add( RaidLevel.RAID0 );
      raidLevel.add( RaidLevel.RAID1 );
      raidLevel.add( RaidLevel.RAID5 );
      cap.setSupportedRaidLevels( raidLevel );

      ArrayList rcDestModes = new ArrayList();
      // Each mode is added only if the array offers it, so either list can end up empty.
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

      ArrayList supportedArrayFeatures = new ArrayList();
      // Only features the array reports are added, in the order listed here.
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

      cap.setMaxRemoteReplicationLinks( this.getMaxRemoteReplicationLinks() );
      cap.setMaxRemoteReplicatedStorageVolumes( this.getMaxDrVDs() );
      cap.setMaxStorageVolumesInConsistencySet( this.getMaxStorageVolumesInConsistencySet() );

      return cap;
   }

   /**
    * Both conditions must hold. For example, VCS 5 on protocol 3 gives 16, while VCS 6 on protocol
    * 2 gives 7.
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
    * VCS 8 or later on protocol 3 or later allows one mirror. Every other combination gives 0,
    * meaning no mirrors.
    */
   int getMaxMirrors() {
      // Depends on both the VCS version and the borg protocol level
      if ( (myVcsVersion.getValue() >= 8 ) &&
           (myCvInstance.getBorgProtocol().getValue() >= 3) )
         return 1;
      else
         return 0;
   }

   public List listStoragePools() {
      ArrayList list = new ArrayList();
      // A disabled CV instance yields an empty list here, while getStoragePool throws for the same
      // state.
      if ( !myCvInstance.isDisabled() ) {
         // Iterating over a copy of the keys keeps the loop apart from later changes to the cache.
         // A key whose entry is gone by lookup time gives null and is skipped.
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

   public long getCapacity() {
      return myCapacityMb;
   }
   
   public StoragePool getStoragePool(StoragePoolId spid)
         throws SystemElementNotFoundException {
      // Disabled is checked first, so an existing pool is also reported as not found.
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

   public List listStorageVolumes() {
      if ( myCvInstance.isDisabled() ) {
         return new ArrayList();
      }
      
      ArrayList list = new ArrayList();

      // Same copy-then-lookup pattern as listStoragePools; null and deleted entries are skipped.
      List svids = new ArrayList( myStorageVolumesCache.keySet() );
      Iterator vit = svids.iterator();
      while (vit.hasNext()) {
         StorageVolumeId svid = (StorageVolumeId)vit.next();
         BorgStorageVolume bsv = (BorgStorageVolume)myStorageVolumesCache.get(svid);
         // Volumes whose constructor is still blocking are hidden as well as deleted ones, so
         // callers never receive a half-built volume id.
         if ( (bsv != null) && (!bsv.isDeleted()) && (!bsv.myConstructorIsBlocking) ) {
            list.add(svid);
         }
      }
      return list;
   }

   public List listStorageDiskDrives() {
      if ( myCvInstance.isDisabled() ) {
         return new ArrayList();
      }
      
      ArrayList list = new ArrayList();

      // Same copy-then-lookup pattern as listStoragePools; null and deleted entries are skipped.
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

}
