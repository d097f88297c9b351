package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseConsistencySet;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.storage.AsyncLogLimitEnum;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A DR group on a Borg storage system. It reports its state as an AdditionalInfo XML block and
 * offers a list of actions that depends on the array's features.
 */
public class BorgDrmGroup extends BaseConsistencySet implements ConsistencySet {

	// extra tags copied verbatim into the AdditionalInfo XML block
	private HashMap myPassthroughData = new HashMap<>() ;
	/**
	 * Used to find the target storage system when no source group is linked.
	 */
	private String myTargCellHsvId = "" ;
	/**
	 * Only logged here, next to each target group's invariant ID, so a mismatch can be spotted in
	 * the log.
	 */
	private String myRemInvariantId = "" ;
	
	final BorgStorageSystem myStorageSystem ;
	private SalLoggerI myLogger;

	BorgStorageSynchronized myBstsy = null;
	
	private String myHexUid = "";
	
	// additional info that will be stored in the AdditionalInfo XML block
	private String myAccessMode = "";
	private String myComments = "";
	private long mySuggestedSynchLogSize = 0 ;
	private long mySuggestedAsynchLogSize = 0 ;
	
	// statistics for EnhancedAsync copy processes
	private AsyncLogLimitEnum myEALogLimitParameter = AsyncLogLimitEnum.UNKNOWN;
	private long myEALogUserDataPortion_MB = 0 ;
	private int myEALogPercentFull = 0 ;
	private long myEALogTransactionsInLog = 0 ;
	private float myEADrainRate_mbs = 0.0F ;
	private boolean myEAAsyncRundown = false ;
	private int myMembersCopying = 0 ;
	private boolean myModeIsEA = false ;
	
	// values are stored in the AdditionalInfo block
	private long myAI_RequestedLogSize_MB = 0 ;
	private long myAI_logdiskusedstoragespace = 0 ;
	private long myAI_logdiskreservedcapacity = 0 ;
	private long myAI_drmMaxLogSize = 0 ;
	/**
	 * These limits are static, so every group reports the same bounds of 136 to 2000000 MB in
	 * minlogsizelimit_mb and maxlogsizelimit_mb.
	 */
	private static long myAI_drmMinLogSizeLimit = 136 ;
	private static long myAI_drmMaxLogSizeLimit = 2000000  ;
	private String myAI_logdiskdiskgroupname = "not available" ;
	
	/**
	 * Builds the AdditionalInfo XML for this group from cached fields and the latest state
	 * strings. Values and passthrough tags are inserted as they are.
	 */
	public String getAdditionalInfo() {

		checkStorageSynchronized() ;
		// normally the suspendstate requested here is  mirrored from the source 
		// group assigned to the target group
		BorgDrmGroup preferedSuspendInfoSource = this ;
		// if there is no source group, log the groups of the target system whose
		// invariant IDs did not match and use my own suspendstate
		if (myBstsy!=null) {
			// If there is no source group, suspendstate falls back to this group's own value, and
			// the code below only logs diagnostics without changing the result.
			BorgDrmGroup src = myBstsy.getSourceBorgDrmGroup() ;
			if (src!=null) {
				preferedSuspendInfoSource = src ;
			} else {
				// get the target system
				BorgStorageSystem tBss = myStorageSystem.myCvInstance.getBorgStorageSystemByHsvId(myTargCellHsvId) ;
				if (tBss != null) {
					List tBdrgIds = tBss.listBorgDrmGroupIds() ;
					Iterator tBdgrIdIt = tBdrgIds.iterator() ;
					// The mismatch header is logged only when the target system has at least one
					// group. An unknown target cell or an empty group list logs nothing.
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

		// The lookup and logging above run before ssCacheSync is taken, so they do not hold the
		// cache lock.
		StringBuffer info = new StringBuffer("<AdditionalInfo>\n") ;
		// prevent the cache from being refreshed while filling the buffer
		synchronized (myStorageSystem.ssCacheSync) {

			info.append("  <drcomments>" +myComments +"</drcomments>\n") ;
			info.append("  <objecthexuid>" +myHexUid +"</objecthexuid>\n") ;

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
			
			// The map's own monitor is held while iterating, so writers that also lock it cannot
			// change it mid-loop; an unsynchronized change here could throw
			// ConcurrentModificationException. HashMap order is not defined, so these tags may
			// come out in any order.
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
			// Float concatenation writes Java float text, for example 12.5 or 0.0 when unset.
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
	 * Returns a new list on every call. The base actions are always listed, and each later action
	 * is added only if the array reports the matching feature.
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
		
		// This is the same feature check that gates REPLICATION_FAILOVER_AND_SUSPEND, so both
		// actions are either offered together or both left out.
		if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER)) {
			actions.add(StorageObjectActionEnum.SET_REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER) ;
		}
		
		return actions;
	}
}
