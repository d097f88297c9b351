package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageVolume;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.storage.LunAccessEnum;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeMode;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN128;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Cached view of one virtual disk on a Borg storage system. Instances are created and updated only
 * through refresh(), which keys them in the storage system's volume cache by StorageVolumeId.
 */
public class BorgStorageVolume extends BaseStorageVolume implements StorageVolume
{
	private long myDeletedTime = 0;
	private SalLoggerI myLogger;
	BorgStorageSystem myStorageSystem;
	private long myRefreshCount = 0;

	private boolean myWriteCacheRequestedEnabled = true, myWriteCacheActualEnabled = true;
	private String myHsvHexId = "";
	String myCloneSrcVdHexId = ""; 
	String myFamilyName = "";		
	String myRemoteVdHsvId = "";
	String myRemoteVdName = "";
	String myRemoteScHsvId = "";
	String myRemoteCopyState = "";
	String myRemoteCopyStateComplete = "";
	boolean myAmCopying = false;
		
	BorgDrmGroup myBdrg = null;

	private long myCapacityInMb = 0;
	private LunAccessEnum myLae = LunAccessEnum.NOT_DEFINED; 
	private String myComments = "";
	private String myAdditionalInfo = "";
		                                    
	private RaidLevel myRedundancy;
	private long myBorgModifyTime = 0;
	private boolean myIsSharing = false;
	private int myMirrorProgPercent = 0;
	private boolean myReadCacheEnabled = false;
	private boolean myMirrorCacheEnabled = false;
	private StorageVolumeMode myPreferredPathMode = StorageVolumeMode.PREFERRED_PATH_NONE;;
	String myParentId = "";
	boolean myConstructorIsBlocking = false;

	private long myRTime = 0;

	/**
	 * Creates or updates the cached volume described by the given properties.
	 * Synchronizes on the storage system.
	 */
	static boolean refresh(String props, BorgStorageSystem storageSystem, 
			long rTime)
	{
		synchronized(storageSystem)
		{
			SalLoggerI sl = storageSystem.getRefreshLogger();

			try
			{
				String svBorgName = BorgMessages.getFirstElementValue(props, "objectname");
				sl.log4("current VD name reported for " +
						storageSystem.getName() + ":" + svBorgName);
				String objName = "unknown";
				// Names of 15 characters or fewer fall back to "unknown". Longer names drop their
				// first 15 characters before being split into name and path.
				if (svBorgName.length() > 15) {
					objName = svBorgName.substring(15);
				}
				String name = getNameFromObjectName(objName);
	
				String skip = BorgMessages.
				getFirstElementValue(props, "skip", true);

				String hsvSvid = BorgMessages.getFirstElementValue(props, "objectid");
				String parentId = BorgMessages.getFirstElementValue(props, "objectparentid", true);
				String sharingStr = BorgMessages.getFirstElementValue(props, "sharingrelationship", true);
				// Use the StorageSystem update time if not otherwise given
				try
				{
					String gatherTimeStr = BorgMessages.getFirstElementValue(props, "gatherTime", true);
					// A gatherTime of one character or less is ignored. A value that fails to
					// parse is logged, and the caller's rTime is kept.
					if (gatherTimeStr.length()> 1)
					{
						long gTime = Long.parseLong(gatherTimeStr);
						rTime = gTime;
					}
				}
				catch (Exception ex)
				{
					sl.logIgnoredException(ex);
				}
				boolean sharing = true;
				// Only the exact, case-sensitive value "none" turns sharing off. Anything else,
				// including an empty value, counts as sharing.
				if (sharingStr.equals("none")) {
					sharing = false;
				}

				BorgStorageVolume bsv = (BorgStorageVolume) storageSystem.myStorageVolumesCache.
					get(new StorageVolumeId(hsvSvid,"","",null,null,
							null,null));	// Throwaway, just for key.
				// The comparison is strict, so data with the same timestamp as the last update is
				// applied again. setDeleted pushes myRTime to the deletion time, so a refresh
				// gathered before a delete is dropped here.
				if ((bsv != null) && (rTime < bsv.myRTime))
				{
					sl.log4("Skipping update of StorageVolume " +
							bsv.getName() + 
							", reason: data is older than last update.");
					return true;
				}

				// On a skip, only the timestamp and a changed name are applied. State, capacity
				// and the other properties keep their cached values.
				if (skip.equals("true"))
				{
					sl.log4("skipping update of VD " + storageSystem.getName() 
							+ ":" + svBorgName + " (same timestamp)");
					if (bsv != null) {
						if (rTime < bsv.myRTime)
						{
							sl.log4("Skipping update of StorageVolume " +
									bsv.getName() + 
									", reason: data is older than last update.");
							return true;
						}
						bsv.myRTime = rTime;
						if(! bsv.getName().equals(name)) { 
							// The cache keys are copied into a list before the loop. The name is
							// changed on the key object itself, so the map key and the cached
							// volume show the same name.
							ArrayList keys = new ArrayList(storageSystem.myStorageVolumesCache.keySet());
							for(Iterator kit = keys.iterator(); kit.hasNext(); ) {
								StorageVolumeId iSvid = (StorageVolumeId) kit.next();
								if(iSvid.equals(bsv.getStorageVolumeId())) {
									sl.eventable(iSvid, SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"name changed to " + name);
									iSvid.setName(name);
									bsv.updateName(name); // Set the cached object.
								}
							}
						}
					}
					return true;
				}

				String vdOpStateDetail = BorgMessages.
				getFirstElementValue(props, "operationalstatedetail", true);
				// A volume being deleted is only marked DELETING. Its timestamp and properties are
				// left as they were until a later refresh.
				if (vdOpStateDetail.equalsIgnoreCase("deletion_in_progress")) {
					if (bsv != null) {
						bsv.setState(StorageObjectStateEnum.DELETING);
					}
					return true;
				}
	
				long svAllocCapGb = 0;	
				long svReqCapGb = 0;
				
				String hsvHexId = BorgMessages.getFirstElementValue(props, "objecthexuid");
				String objType = BorgMessages.getFirstElementValue(props, "objecttype");
				String vdTypeS = BorgMessages.getFirstElementValue(props, "virtualdisktype", true);
				StorageVolumeType vdType = BorgMessages.calcSVType(objType, vdTypeS);
				// A type that cannot be classified removes the cached volume, if there is one, and
				// reports failure.
				if(vdType.equals(StorageVolumeType.UNKNOWN)) {
					if (bsv != null) {
						bsv.setDeleted();
					}
					return false;
				}

				if (vdType.equals(StorageVolumeType.MIRROR_CLONE)) {
					// Rewrites the raw type string so calcSVState sees mirror clones under one
					// name, whatever virtualdisktype reported.
					vdTypeS = "mirrorclone";
				}
	
				String redundancyStr = BorgMessages.getFirstElementValue(props, "redundancy", true);
				RaidLevel redundancy = BorgMessages.getRaidLevelFromBorgString(redundancyStr);
				String vdOpState = BorgMessages.getFirstElementValue(props, "operationalstate");
				String vdSecState = BorgMessages.
				getFirstElementValue(props, "vdisksecondarystate", true);
				String modify_ts = BorgMessages.getFirstElementValue(props, "timestampmodify",
 						true);
				
				String pMask = "";
				// The presentation mask comes from the DRM group already linked to the cached
				// volume. A volume seen for the first time therefore has its state computed with
				// an empty mask.
				if (bsv != null) {
					BorgDrmGroup drg = bsv.myBdrg;
					if ((drg != null) && (drg.myPMask != null)) {
						pMask = drg.myPMask;
					}
				}
				long modifyTime = 0;
				// A timestamp that cannot be parsed leaves modifyTime at 0.
				if (modify_ts.length() > 0) {
					try {
						modifyTime = Long.parseLong(modify_ts);
					}
					catch (Exception ignore)
					{
						ignore.printStackTrace();
					}
				}
	
				String restoreProg = BorgMessages.getFirstElementValue(props, "restoreprogress",
						true);
				int restorePercent = 0;
				// "n/a", an empty value and unparsable text all give a mirror progress of 0.
				if ((restoreProg.length()> 0)  && (!restoreProg.equals("n/a"))) {
					try
					{
						restorePercent = Integer.parseInt(restoreProg);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				String svSharing = "";
				String wProtect = "";
				String readCache = "";
				String mirrorCache = "";
				String preferredPath = "";
				String writeCacheActual = "";
				String writeCacheRequested = "";
				String remoteVdBlock = "";
				String comments = "";
				String srcVdHexId = "";
				String familyName = "";
				WWN128 svWwn;
				// EVA containers report no WWN, LUN settings or remote disk. Those strings stay
				// empty, so the parsing below yields read-only access, caches off, no preferred
				// path and write cache off.
				if (vdType.equals(StorageVolumeType.EVA_CONTAINER))
				{
					// Set phony WWN for all EVA containers
					svWwn = new WWN128(0,0);
					
					try
					{
						// Use the allocated capacity as the requested capacity
						String svReqCapacity = BorgMessages.getFirstElementValue(props, "allocatedcapacity");
						svReqCapGb = Long.parseLong(svReqCapacity);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
					// Get contents of comments element for EVA storage container
					comments = BorgMessages.getFirstElementValue(props, "comments", true);
				}
				else
				{
					try {
						svWwn = new WWN128(BorgMessages.getFirstElementValue(props, "wwlunid"));
					}
					catch (Exception ex) {
						ex.printStackTrace();
						svWwn = new WWN128(0,0);
					}
					svSharing = BorgMessages.getFirstElementValue(props, "sharingrelationship", true);
					
					try {
						String svAllocCapacity = BorgMessages.getFirstElementValue(props, "allocatedcapacity");
						svAllocCapGb = Long.parseLong(svAllocCapacity);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					
					try {
						String svReqCapacity = BorgMessages.getFirstElementValue(props, "requestedcapacity");
						svReqCapGb = Long.parseLong(svReqCapacity);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					wProtect = BorgMessages.getFirstElementValue(props, "writeprotect", true);
					readCache = 
						BorgMessages.getFirstElementValue(props, "readcache", true);
					mirrorCache = 
						BorgMessages.getFirstElementValue(props, "mirrorcache", true);
					preferredPath = 
						BorgMessages.getFirstElementValue(props, "preferredpath", true);
					writeCacheRequested = 
						BorgMessages.getFirstElementValue(props, "writecache", true);
					writeCacheActual = 
						BorgMessages.getFirstElementValue(props, "writecacheactual", true);
					remoteVdBlock = BorgMessages.getFirstElementValue(props, "remotevdisk", true);
					comments = BorgMessages.getFirstElementValue(props, "comments", true);
					srcVdHexId = 
						BorgMessages.getFirstElementValue(props, "previousclonesourcevdiskhexuid", true);
					srcVdHexId = tidyHexId(srcVdHexId);
					
					if(! srcVdHexId.endsWith("000000000")) {
						System.out.println("*** clone of " + svBorgName + " = " + srcVdHexId);
					}
					familyName = BorgMessages.getFirstElementValue(props, "familyname", true);
				} // OK, not EVA container
				String remoteVdHsvId = "";
				String remoteVdName = "";
				String remoteScHsvId = "";
				String remoteCopyState = "";
				String remoteCopyStateComplete = "";
				if(remoteVdBlock.length() > 0) {
					remoteVdHsvId = BorgMessages.getFirstElementValue(remoteVdBlock,
							"remotevirtualdiskid", true);
					remoteVdName = BorgMessages.getFirstElementValue(remoteVdBlock,
							"remotevirtualdiskname", true);
					remoteScHsvId = BorgMessages.getFirstElementValue(remoteVdBlock,
							"remotescellid", true);
					remoteCopyState = BorgMessages.getFirstElementValue(remoteVdBlock,
							"copystate", true);
					remoteCopyStateComplete = BorgMessages.getFirstElementValue(
							remoteVdBlock,
							"copystatecomplete", true);
				}
				
				
				LunAccessEnum lae = LunAccessEnum.READ;	
	
				// Access stays READ unless write protection is exactly "disable".
				if ( wProtect.compareTo("disable") == 0 ) {
					lae = LunAccessEnum.READ_WRITE;
				}
				
				boolean readCacheEnabled = false;
				if (readCache.compareTo("enable") == 0) 
				{
					readCacheEnabled = true;
				}

				boolean mirrorCacheEnabled = false;
				if (mirrorCache.compareTo("mirrored") == 0) 
				{
					mirrorCacheEnabled = true;
				}

				StorageVolumeMode preferredPathMode = StorageVolumeMode.PREFERRED_PATH_NONE;
				if (preferredPath.compareTo("a_failover") == 0) 
				{
					preferredPathMode = StorageVolumeMode.PREFERRED_PATH_A_FAILOVER;
				}
				else if (preferredPath.compareTo("a_failover_failback") == 0) 
				{
					preferredPathMode = StorageVolumeMode.PREFERRED_PATH_A_FAILOVER_FAILBACK;
				}
				else if (preferredPath.compareTo("b_failover") == 0) 
				{
					preferredPathMode = StorageVolumeMode.PREFERRED_PATH_B_FAILOVER;
				}
				else if (preferredPath.compareTo("b_failover_failback") == 0) 
				{
					preferredPathMode = StorageVolumeMode.PREFERRED_PATH_B_FAILOVER_FAILBACK;
				}

				StoragePoolId spid = BorgStoragePool.getFabricatedUngroupedStoragePoolId(storageSystem);
				
				String hsvSpid = BorgMessages.getFirstElementValue(props, "diskgroupid");
				// Disk group ids of 15 characters or fewer put the volume in the fabricated
				// ungrouped pool. Otherwise the pool name is the second backslash-separated token
				// of diskgroupname, or the first if there is only one. For example, "x\y" gives
				// "y" and "y" gives "y".
				if (hsvSpid.length() > 15) {
					String spBorgName = BorgMessages.getFirstElementValue(props, "diskgroupname");
					String spName = "unknown";
					StringTokenizer stp = new StringTokenizer(spBorgName, "\\");
					if (stp.hasMoreTokens()) {
						spName = stp.nextToken();
						if (stp.hasMoreTokens()) {
							spName = stp.nextToken();
						}
					}
					spid = new StoragePoolId(hsvSpid, spName, storageSystem.getStorageSystemId());
				}
 
				StorageVolumeId svid =
					new StorageVolumeId(hsvSvid, getNameFromObjectName(objName),
							getPathFromObjectName(objName), storageSystem.getStorageSystemId(),
							svWwn, vdType, spid);		
								
				if (bsv == null) {
					long creationTime = 0;

					String crts = BorgMessages.getFirstElementValue(props, "creationdatetime", true);
					if (crts.length() > 0) {
						creationTime = BorgMessages.decodeBorgTime(crts);
					}
					else {
						// No creation time reported; use now.
						creationTime = System.currentTimeMillis();
					}
					bsv = new BorgStorageVolume(svid, spid, storageSystem, 
							redundancy, creationTime);
					synchronized(bsv.myAdditionalInfo) {
						bsv.myAdditionalInfo = "<object>\n" + props + "\n</object>";
					}

					bsv.updateType(svid.getType());
	
					bsv.setState(BorgMessages.calcSVState(objType, vdTypeS, svSharing, vdOpState, 
							vdOpStateDetail, vdSecState, svReqCapGb, svAllocCapGb, pMask));
					// Capacity is reported in GB and stored in MB. For example, 50 GB becomes
					// 51200 MB. For EVA containers the allocated capacity stands in for the
					// requested capacity.
					bsv.myCapacityInMb = svReqCapGb * 1024;
					bsv.myLae = lae;
					// A remote storage cell id shorter than two characters is treated as no remote
					// copy, and all the remote fields are cleared together.
					if(remoteScHsvId.length() < 2) {
						bsv.myRemoteVdHsvId = "";
						bsv.myRemoteVdName = "";
						bsv.myRemoteScHsvId = "";
						bsv.myRemoteCopyState = "";
						bsv.myRemoteCopyStateComplete = "";
					}
					else {
						bsv.myRemoteVdHsvId = remoteVdHsvId;
						bsv.myRemoteVdName = remoteVdName;
						bsv.myRemoteScHsvId = remoteScHsvId;
						bsv.myRemoteCopyState = remoteCopyState;
						bsv.myRemoteCopyStateComplete = remoteCopyStateComplete;
					}
					bsv.myComments = comments;
					bsv.myCloneSrcVdHexId = srcVdHexId;
					bsv.myFamilyName = familyName;
					
					bsv.myParentId = parentId;
					bsv.myBorgModifyTime = modifyTime;
					
					bsv.myMirrorProgPercent = restorePercent;
					
					bsv.myReadCacheEnabled = readCacheEnabled;
					bsv.myMirrorCacheEnabled = mirrorCacheEnabled;
					bsv.myPreferredPathMode = preferredPathMode;
					bsv.myIsSharing = sharing;
					
					if (writeCacheRequested.equalsIgnoreCase("writeback")) {
						bsv.myWriteCacheRequestedEnabled = true;
					}
					else {
						bsv.myWriteCacheRequestedEnabled = false;
					}

					if (writeCacheActual.equalsIgnoreCase("writeback")) {
						bsv.myWriteCacheActualEnabled = true;
					}
					else {
						bsv.myWriteCacheActualEnabled = false;
					}

					// New volumes get their settings directly and raise a single OBJECT_FOUND
					// event. Only changes to an existing volume raise property-changed events. The
					// volume enters the cache only after it is fully populated.
					bsv.myConstructorIsBlocking = false;
					sl.eventable(svid, SalEventableEnum.OBJECT_FOUND, 
							" type: " + bsv.getType().toString());
					storageSystem.myStorageVolumesCache.put(svid, bsv);
				}
				else {
					synchronized(bsv.myAdditionalInfo) {
						bsv.myAdditionalInfo = "<object>\n" + props + "\n</object>";
					}
					if (remoteScHsvId.length() < 2) {
						bsv.myRemoteVdHsvId = "";
						bsv.myRemoteScHsvId = "";
						bsv.myRemoteCopyState = "";
						bsv.myRemoteCopyStateComplete = "";
					}
					else {
						bsv.myRemoteVdHsvId = remoteVdHsvId;
						// myRemoteVdName is set on creation only
						bsv.myRemoteScHsvId = remoteScHsvId;
						bsv.myRemoteCopyState = remoteCopyState;
						bsv.myRemoteCopyStateComplete = remoteCopyStateComplete;
					}
					bsv.myComments = comments;
					bsv.myCloneSrcVdHexId = srcVdHexId;
					bsv.myFamilyName = familyName;
					
					bsv.myParentId = parentId;
					bsv.myBorgModifyTime = modifyTime;
					bsv.myMirrorProgPercent = restorePercent;
					
					bsv.myReadCacheEnabled = readCacheEnabled;
					bsv.myMirrorCacheEnabled = mirrorCacheEnabled;
					bsv.myPreferredPathMode = preferredPathMode;
					bsv.myIsSharing = sharing;
					
					StorageObjectStateEnum curState = BorgMessages.calcSVState(objType, vdTypeS, svSharing,
							vdOpState, vdOpStateDetail, vdSecState, 
							svReqCapGb, svAllocCapGb, pMask);
					bsv.setState(curState);
					// The volume still appears in data gathered after it was marked deleted, so
					// the delete did not take effect. The volume is restored and the failure is
					// logged.
					if((bsv.isDeleted() == true)
						&& (bsv.myDeletedTime < rTime)) {
						bsv.setUnDeleted();
						sl.log1("StorageVolume " + bsv.getName() + " failed to delete");
					}
	
					bsv.updateType(vdType);
	
					// Name and WWN are part of the cache key, so they are changed on the stored
					// key object as well as on the volume. The key set is copied first so the loop
					// does not iterate over the live map.
					if ((bsv.getName().compareTo(name) != 0) || !bsv.getWwn().equals(svWwn) )
		        	{
		        		ArrayList keys = new ArrayList(storageSystem.myStorageVolumesCache.keySet());
		    			for(Iterator kit = keys.iterator(); kit.hasNext(); )
		    			{
		    				StorageVolumeId iSvid = (StorageVolumeId) kit.next();
		    				if(iSvid.equals(svid))
		    				{
		    					if (bsv.getName().compareTo(name) != 0) 
		    					{
		    						sl.eventable(iSvid, SalEventableEnum.OBJECT_PROPERTY_CHANGED,
		    								"name changed to " + name);
		    						iSvid.setName(name);
		    						bsv.updateName(name); // Set the cached object.
		    					}
		    					if(!bsv.getWwn().equals(svWwn))
		    					{
		    						iSvid.setWwn(svWwn);
		    						bsv.updateWwn(svWwn);
		    					}
		    				}
		    			}
		        	}

					if(! bsv.myRedundancy.equals(redundancy)) {
						bsv.myRedundancy = redundancy;
						sl.eventable(bsv.getStorageVolumeId(), 
								SalEventableEnum.OBJECT_PROPERTY_CHANGED,
								"RaidLevel setting changed to " + redundancy.toString());
					}
					
					// The requested and actual write cache settings are tracked separately, and
					// each raises an event only when its own value changes. Only "writeback" (any
					// case) counts as enabled.
					boolean wCacheRequestedEnabled = false, wCacheActualEnabled = false;
					if (writeCacheActual.equalsIgnoreCase("writeback")) {
						wCacheActualEnabled = true;
					}

					if (bsv.myWriteCacheActualEnabled != wCacheActualEnabled) {
						bsv.myWriteCacheActualEnabled = wCacheActualEnabled;
						sl.eventable(bsv.getStorageVolumeId(), 
								SalEventableEnum.OBJECT_PROPERTY_CHANGED,
								"Write cache actual enabled setting changed to " + 
								Boolean.toString(wCacheActualEnabled));
					}

					if (writeCacheRequested.equalsIgnoreCase("writeback")) {
						wCacheRequestedEnabled = true;
					}	
					
					if (bsv.myWriteCacheRequestedEnabled != wCacheRequestedEnabled) {
						bsv.myWriteCacheRequestedEnabled = wCacheRequestedEnabled;
						sl.eventable(bsv.getStorageVolumeId(), 
								SalEventableEnum.OBJECT_PROPERTY_CHANGED,
								"Write cache requested enabled setting changed to " + 
								Boolean.toString(wCacheRequestedEnabled)); 
					}
	
					// Update the path if it changed.
					String currentPath = bsv.getStorageVolumeId().getPath();
					
					// The path is compared with the freshly derived path and, like the name, is
					// updated on both the stored key and the volume.
					if (currentPath.compareTo(getPathFromObjectName(objName)) != 0)
		        	{
		        		ArrayList keys = new ArrayList(storageSystem.myStorageVolumesCache.keySet());
		    			for(Iterator kit = keys.iterator(); kit.hasNext(); )
		    			{
		    				StorageVolumeId iSvid = (StorageVolumeId) kit.next();
		    				if(iSvid.equals(svid))
		    				{
		    					iSvid.setPath(getPathFromObjectName(objName));
								bsv.updatePath(getPathFromObjectName(objName)); // Set the cached object.
								sl.eventable(iSvid, SalEventableEnum.OBJECT_PROPERTY_CHANGED,
										"path changed to " + getPathFromObjectName(objName));
		    				}
		    			}
		        	}

					if (bsv.getStoragePoolId() == null ||
							!bsv.getStoragePoolId().equals(spid)) {
						bsv.updatePool(spid);
					}
	
	
					long svCapMb = svReqCapGb * 1024; 
					if (bsv.myCapacityInMb != svCapMb) {
						bsv.updateCapacity(svCapMb);
					}
					
					if (!bsv.myLae.equals(lae)) {
						bsv.updateAccess(lae);
					}
				}

				// The hex id and refresh timestamp are set on both the new-volume and update
				// paths. They are not set on the skip or deleting paths.
				bsv.myHsvHexId = tidyHexId(hsvHexId);

				bsv.setUpdated(rTime);		// Update timestamp.
				bsv.myRefreshCount++;
			}
			catch (BorgNoSuchElementException bnse)
			{
				sl.logException("StorageVolume.refresh()", bnse);
				return false;
			}
			catch(Throwable t){
				// Any other failure is printed rather than propagated, so one bad volume does not
				// stop the caller's refresh loop.
				t.printStackTrace();
				return false;
			}
			finally
			{
				storageSystem.setSvUpdated();
			}
			
			return true;
		}
	}
	
	/**
	 * Sets the deleted timestamp and removes the volume from its storage system.
	 * Synchronized on the storage system cache.
	 */
	
	void setDeleted()
	{
		synchronized (myStorageSystem.ssCacheSync)
		{
			myDeletedTime = System.currentTimeMillis();
			// Setting myRTime to the deletion time makes refresh skip any data gathered before the
			// delete. Data gathered afterwards can still undelete the volume.
			myRTime = myDeletedTime; // Newer than any previous found data.

			if (myAmCopying) {
				myLogger.log4(getName() + " has a clone in progress - "
						+ "waitForCloneSourceToUnshare(10)");
				waitForCloneSourceToUnshare(120); // Seconds.
			}

			myLogger.eventable(getStorageVolumeId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
			myStorageSystem.removeBorgStorageSynchronized(getStorageVolumeId());
			myStorageSystem.setSvUpdated();
		}
	}
}
