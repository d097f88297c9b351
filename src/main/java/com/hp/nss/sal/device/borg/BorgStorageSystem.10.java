package com.hp.nss.sal.device.borg;
import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.PreferredPortEnum;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectType;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Storage system whose array elements are held in per-type caches; a nonzero myDeletedTime marks
 * the whole system as deleted.
 */
public class BorgStorageSystem extends BaseStorageSystem implements StorageSystem {

	// default DR storage folder
	private String myDrGroupRootFolderHsvId = "0808080808080808080808080808080808080808" ;

	private SalLoggerI myLogger ;

	CvInstance myCvInstance ;
	
	/**
	 * Zero means not deleted; any other value makes isDeleted() true.
	 */
	private long myDeletedTime = 0 ;
	
	/**
	 * Names longer than this are cut to MAX_NAME_LEN-1, so a 40-character name keeps 31
	 * characters.
	 */
	private static int MAX_NAME_LEN = 32 ;
		
  /**
   * Caches of the elements of the underlying array.
   */
  UnlockableProtectedHashMap myStorageCabinetCache = new UnlockableProtectedHashMap() ;
  UnlockableProtectedHashMap myStorageVolumesCache = new UnlockableProtectedHashMap() ;
  UnlockableProtectedHashMap myFolderCache = new UnlockableProtectedHashMap() ;

  UnlockableProtectedHashMap myStorageDiskDriveCache = new UnlockableProtectedHashMap() ;
  UnlockableProtectedHashMap myStorageDiskShelfCache = new UnlockableProtectedHashMap() ;
  UnlockableProtectedHashMap myStorageControllerShelfCache = new UnlockableProtectedHashMap() ;	
  
  UnlockableProtectedHashMap myDrmGroupsCache = new UnlockableProtectedHashMap() ;

	/**
	 * Each cached element is flagged deleted before its cache is cleared, so holders of an element
	 * reference see the flag. Any exception stops the sequence, is logged and not rethrown,
	 * leaving later caches filled. Volume and DRM group caches are not touched here.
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
			// Held while walking the folder cache so code that also synchronizes on myFolderCache
			// cannot change it mid-iteration.
			synchronized(myFolderCache) {
				it = myFolderCache.keySet().iterator() ;
				while(it.hasNext()) {
					BorgFolder f = (BorgFolder) myFolderCache.get(it.next()) ;
					f.setDeleted() ;
				}
				myFolderCache.clear() ;
			}
		} catch (Exception ignore) {
			myLogger.logIgnoredException(ignore);
		}
	}
	
	synchronized void setUnDeleted() {
		myDeletedTime = 0 ;
	}
	
	boolean isDeleted() {
		return (myDeletedTime != 0) ;		
	}
	
	boolean isOperational() {
		return (! isDeleted()) ;
	}

	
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
		
		String drGrName = associationName ;
		String tVolName = sourceSvid.getName() ;
		String tVolPath = sourceSvid.getPath() ;

		BorgStorageVolume srcBsv = (BorgStorageVolume) getStorageVolume(sourceSvid) ;
		
		BorgStoragePool srcLogDiskBsp = null ;
		if(srcLogDiskPoolid != null) {
			srcLogDiskBsp = (BorgStoragePool) getStoragePool(srcLogDiskPoolid) ;
		}
		
		// An empty or missing path means the root folder, a single backslash.
		if(tVolPath == null || tVolPath.length() == 0) {
			tVolPath = "\\" ;
		}
		
		// A supplied target name replaces the source volume name; otherwise the replica reuses the
		// source name.
		if(targetVolName != null && targetVolName.length() > 0) {
			tVolName = BorgStorageVolume.getNameFromObjectName(targetVolName) ;
		}
		if(tVolName == null) {
			tVolName = "" ;
		}

		// Built from Date.toString() ("EEE MMM dd HH:mm:ss zzz yyyy"): characters 4-13 give "MMM
		// dd HH", then minutes and seconds follow with dots instead of colons, giving the
		// 18-character form "DR MMM dd HH.mm.ss".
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
		if(! sourceSvid.getStorageSystemId().equals(getStorageSystemId()) ) {
			SalServerException e = new SalServerException("DR replication failed for: " + drGrName +" - specified storage volume does not belong to this StorageSystem", 2310364201027109407L) ;
			myLogger.log1(e.toString()) ;
			throw e ;
		}


		if(targetSpid != null && (! targetSpid.getStorageSystemId().equals(targetSsid)) ) {
			SalServerException e = new SalServerException("DR replication failed for: " + drGrName +" - specified storage pool is not from target storage system", 2310364201027109408L) ;
			myLogger.log1(e.toString()) ;
			throw e ;
		}
		
		// The thread keeps this name after the method returns.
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
			if(tBss == null) {
				SalServerException e = new SalServerException("DR replication failed for: " + drGrName +" - Unable to locate target StorageSystem in SAL", 2310364201027109409L) ;
				throw e ;
			}
			
			BorgStoragePool destLogDiskBsp = null ;
			if(destLogDiskPoolid != null) {
				destLogDiskBsp = (BorgStoragePool) tBss.getStoragePool(destLogDiskPoolid) ;
			}
			
			// The group name must be free on both arrays and the replica volume name free on the
			// target, all checked before the create request is sent.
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
					// If the response has no objectid, the catch below reports the replica as
					// probably failed.
					String hsvId = BorgMessages.getFirstElementValue(transaction, "objectid") ;	

					if(myLogger.log4Enabled()) {
						myLogger.log4(CvInstance.ourExtApiName + " response from CreateDrmGroup:" + transaction.getSOAPResponse()) ;
					}

					StorageObjectId drGroupSoid = new StorageObjectId(hsvId, drGrName, getStorageSystemId(), StorageObjectType.STORAGE_CONSISTENCY_SET) ;					
					long startWaitTime = System.currentTimeMillis() ;
					// Deadline is five transaction timeouts in milliseconds plus five refresh
					// intervals; a 60 s timeout gives 300000 ms plus 5 × the refresh interval.
					long giveUpTime = startWaitTime + connection.getTransactionTimeoutSec() * 5 * 1000 
					+ (myCvInstance.getStorageSystemRefreshInterval() * 5L) ;

					// repeat until both sides of the DR group are complete or the time runs out
					BorgDrmGroup targetCs = null ;
					boolean refDestComplete = false ;
					boolean refSrcComplete = false ;
					// Polls until the target group exists and the source group has complete remote
					// info. Refresh errors are ignored, so the loop ends only on success or when
					// the deadline throws.
					while((! refDestComplete) || (! refSrcComplete)) {
						if(giveUpTime < System.currentTimeMillis()) {
							SalServerException e = new SalServerException("DR replication probably failed for: " + drGrName +" - Unable to locate target DR group", 2310364201027109410L) ;
							myLogger.log1(e.toString()) ;
							throw e ;
						}
						// attempt to refresh the DRGroup by name
						try {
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
						Iterator stsyIt = stsyList.iterator() ;
						// Reset every pass so completeness is judged only from the current scan.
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
							// Cleared for every entry that is not a full match, so stsyId is
							// non-null after the scan only when the break was taken. That makes it
							// the value returned.
							stsyId = null ;
						}
						// Sleeps 5 s only when no full match was found; an interrupt just starts
						// the next pass early.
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
						// A failure to set home is logged only; the replica is still returned.
						BorgStorageSynchronized stsy = myCvInstance.getBorgStorageSynchronized(stsyId) ;
						stsy.getSourceBorgDrmGroup().setAsHome() ;					
					} catch (Exception ignore) {
						myLogger.logException("Setting home", ignore);
					}

				} catch (BorgNoSuchElementException bnse) {
					String msg = "DR replication probably failed for: " + drGrName +" - " + CvInstance.ourExtApiName + " did not return a DRGroup object id " ;
					myLogger.logException(msg, bnse) ;
					SalServerException e = new SalServerException(msg, 2310399385399197743L) ;
					throw e ;
				}
			} else {
				// This response code marks the system unmanaged before the failure is reported.
				if(transaction.getResponseCode() == 600054) {
					setUnmanaged() ;
				}
				SalServerException e = new SalServerException("DR replication failed for: " + drGrName +" - " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(), 2310399385399197736L) ;
				myLogger.log1(e.toString()) ;
				throw e ;
			}		

		} catch (BadConnection bc) {
			throwSSEConnectionException("create replication group", null) ;
		} finally {
			if(connection != null) {
				connection.disconnect() ;
			}
		}
		// Reached only when the group was created and found on both sides.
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
				// ctIt advances with svIt. The copy type is checked before the volume lookup, so
				// svid names the volume that failed.
				for(Iterator svIt = svIds.iterator(), ctIt = cts.iterator() ; svIt.hasNext() ; ) {
					CopyType ct = (CopyType) ctIt.next() ;
					// Snapshot types with a space-efficient or explicit RAID target layout are
					// rejected for containers.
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
					// Fully allocated snapshots and mirror clones each need their array feature.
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
				for(Iterator conIt = containerIds.iterator() ; conIt.hasNext() ; ) {
					svid = (StorageVolumeId) conIt.next() ;
					sv = (BorgStorageVolume) getStorageVolume(svid) ;
					// Every target must already be an EVA container volume.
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

			ArrayList results = new ArrayList() ;
			
			//add all of the replications
			if(! arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER)) {
				// create the replicas singly
				results.addAll(doMultipleReplicateToContainerSingly(connection, svs, cons, cts)) ;
			} else {
				int chunkEn ;

				// do the replicate in chunks of 10
				for(int index = 0 ; index < svs.size() ; index = chunkEn) {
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

			return results ;

		} catch (BadConnection ex) {
			throwSSEConnectionException("multiple replication to container", ex) ;
		} finally {
			if(connection != null) {
				connection.disconnect() ;
			}
			setSvUpdated() ;
		}
		
		return null ;
	}


}
