/*
 * Keeps an in-memory model of a Borg array's folders, one BorgFolder per folder, stored in the
 * owning storage system's folder cache. A refresh first stores the raw enumerate-folders reply
 * with its gather time (gatherRefreshFolderInfo). refreshAllFolders then passes each object
 * through refreshFolder and evicts folders stamped before that gather time. updateFolderMembership
 * links child folders to parents by parent-id string and files volumes, pools, ungrouped disks,
 * DRM groups and hosts into folders. It then culls stale members from the root folders down and
 * rewrites the cached FolderId keys. Name and comment changes are sent to the array first and
 * copied locally only after the array accepts them.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseFolder;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.AccessPoint;
import com.hp.nss.storage.Folder;
import com.hp.nss.storage.FolderId;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.StorageDiskDriveId;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectType;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageVolumeId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Folder implementation for the folders of a Borg storage system.
 */
public class BorgFolder extends BaseFolder implements Folder
{
    /**
     * Stamps the refresh time with the current clock. refreshFolder later overwrites it with the
     * gather time, and refreshAllFolders evicts any folder whose stamp is older than the latest
     * gather time.
     */
    public BorgFolder(FolderId fid, BorgStorageSystem storageSystem) {
            super(fid);
            myStorageSystem = storageSystem;
            myLogger = SalLoggerFactory.getNewLogger(
                    SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
            setUpdated(System.currentTimeMillis());
	}

    public AccessPoint getAccessPoint() {
			// The access point is looked up by this folder's array-side id.
			return myStorageSystem.getAccessPoint(getHsvId());
	}

	/**
	 * 
	 * @param delimiter
	 * @return a string that represents the directory path to this object
	 */
	String getPath(String delimiter) {
	    // Builds the path recursively through parents found in the storage system's folder cache.
	    // A null parent link, or a parent missing from the cache, ends the recursion with an empty
	    // prefix. Example: with delimiter "\" and a chain A (no parent) to B to C, A gives "\A", B
	    // gives "\A\B" and C gives "\A\B\C".
	    String path = "";
	    if (myParentId != null) {
	        Object obj = myStorageSystem.myFolderCache.get(myParentId);
	        if (obj != null) {
	            path = ((BorgFolder)obj).getPath(delimiter);
	        }
	    }
	    return path + delimiter + getName(); 
	}

	/**
	 * 
	 * @return the array-side ID of this Folder.
	 */
	public String getHsvId() {
		// This string is the id sent in array requests and compared against parent-id strings from
		// the array.
		return getIdentifier().toString();
	}

	/**
	 * gather the info for all the folders
	 * it gets classified and separated later.
	 * @param storageSystem
	 * @param connection
	 * @return true on success
	 */
	public static boolean gatherRefreshFolderInfo(
	        BorgStorageSystem storageSystem,BorgConnection connection){
        SalLoggerI sl = storageSystem.getRefreshLogger();
        // One transaction object is reused for every attempt.
        BorgTransaction transaction = new BorgTransaction(connection);
        try {
            // Makes up to three attempts and returns on the first success. Every failure path
            // falls through to the failure log and false.
            for (int retries = 0;
                 retries < 3;
                 retries++) {
                if (retries > 0) sl.log4("gatherFolderInfo() retry " + retries);
                if (transaction.execRefreshTransaction(
                        BorgMessages.getEnumerateFoldersRequest(
                                storageSystem.getHsvId()))) {
                    // The gather timestamp is appended as its own element so refreshAllFolders can
                    // read back when the data was fetched. It uses that time as the eviction
                    // cutoff, not the time it runs.
                    StringBuffer data = new StringBuffer(transaction.getSOAPResponse());
                    data.append("<foInfoGatherTime>" + System.currentTimeMillis() +
                                "</foInfoGatherTime>");
                    // Stored under the "foInfo" key, which refreshAllFolders reads back.
                    storageSystem.putRefreshInfo("foInfo",data.toString());
                    return true;
                }
                // Response code 600054 marks the storage system unmanaged without logging. The
                // loop still goes on to the next attempt.
                if (transaction.getResponseCode() == 600054) {
                    storageSystem.setUnmanaged();
                } else {
                    sl.log1("gatherRefreshInfo() failed with " + CvInstance.ourExtApiName +
                            " error: Code=" + transaction.getResponseCode() +
                            ", Description=" + transaction.getResponseDecription());
                }
            }
        } catch (BadConnection bc) {
            // A BadConnection ends all remaining attempts at once.
            sl.logException("Failure during gatherRefreshPoolInfo()", bc);
        }
        // Reached after three failed attempts or after a connection failure.
        sl.log1("Failed to gatherRefreshPoolInfo()"); 
        return false;
    }
	
	/**
	 * refresh the folder with the given id and its ancestors up to the
	 * root, "discovering" all the newly seen folders.
	 * @param ss
	 * @param connection
	 * @param folderId
	 * @param name
	 */
    static void refreshFolderTreeFromId(BorgStorageSystem ss,
            BorgConnection connection, String folderId, String name) {
        // Starts the recursion with a count of zero.
        refreshFolderTreeFromId(ss, connection, folderId, name, 0);
    }

	/**
	 * recursively refresh folder info to the root
	 * @param ss
	 * @param connection
	 * @param folderId
	 * @param name
	 * @param count how many recursive calls have happened... this helps
	 * break the recursion out
	 */
	private static void refreshFolderTreeFromId(BorgStorageSystem ss,
                BorgConnection connection, String folderId, String name,
                int count){
		 // Only ids with the same length as nofolderId, and not equal to it, are walked. A null or
		 // malformed id skips straight to the membership check below.
		 if (folderId != null &&
		     folderId.length() == nofolderId.length() &&
		     !folderId.equals(nofolderId)) {
        	    FolderId nfid = new FolderId(folderId, name, ss.getStorageSystemId());
                BorgFolder f = (BorgFolder)ss.myFolderCache.get(nfid);
                if (f == null) {
                    // A folder not yet cached is refreshed from the array before it is cached. If
                    // that refresh fails, the method returns at once: the folder is not cached,
                    // the walk stops and updateFolderMembership is not run.
                    f = new BorgFolder(nfid, ss);

                    if (!f.refreshFromArray(connection)) return;
                    ss.myFolderCache.put(nfid,f);
                }
            // parentid will be empty or 0 AND NULL for root obj...
                if (f.refreshFromArray(connection) &&
                    f.myParentIdStr != null &&
                    !isRootFolderId(f.myParentIdStr)) {
                        refreshFolderTreeFromId(ss, connection, f.myParentIdStr,
                                "", count++);
		        }
	     }
	     // resolve any incompatible relationships and leave it all
	     // nicely set up
	     if (count == 0) updateFolderMembership(ss);
		
	}
	
	  /**
	    * Refresh this folder's properties from the array.
	    * @param connection an active connection to the array
	    * @return true on success
	    */
    boolean refreshFromArray(BorgConnection connection) {
            // Stays false unless the properties request succeeds and refreshFolder parses the
            // reply.
            boolean ret = false;
            BorgTransaction transaction = new BorgTransaction(connection);
            
            try {
	            // Fetches this folder's properties by its array-side id. On success the system is
	            // marked managed, and the first "object" element is parsed by refreshFolder, using
	            // the current time as the refresh stamp.
	            if (transaction.execTransaction(
	                    BorgMessages.getFolderPropertiesRequest(myStorageSystem, getHsvId()))) {
	                myStorageSystem.setManaged();
	                ret = refreshFolder(
	                        BorgMessages.getFirstElementValue(transaction,"object"),
							myStorageSystem,myLogger,System.currentTimeMillis());
	            } else if (transaction.getResponseCode() == 600054) {
	                // Code 600054 marks the system unmanaged. Code 600018 marks this folder
	                // deleted. Any other failure code just leaves the result false.
	                myStorageSystem.setUnmanaged();
	            } else if (transaction.getResponseCode() == 600018) {
	                    // array has removed the object out from under us
	                setDeleted();
	            }
        } catch (Exception ignore) {ignore.printStackTrace();}
        // Any exception during the request or parse is printed, and the method reports false.
        return ret;
	}
	
	/**
	 * Refresh all the information we have about the Folders in the given
	 * BorgStorageSystem. This will add any new Folders to the storage system's
	 * cache and remove any folders that used to exist but can no
	 * longer be found.
	 * @param storageSystem the BorgStorageSystem to be refreshed
	 * @return true on success
	 */
	public static boolean refreshAllFolders(BorgStorageSystem storageSystem){
        SalLoggerI sl = storageSystem.getRefreshLogger();
	    try {
	        long rTime;
	        String foInfo = storageSystem.getRefreshInfo("foInfo");
	        // The current time is the cutoff if no gather time can be read.
	        rTime = System.currentTimeMillis();
	        // If there is no gathered info, parsing is skipped but the eviction pass below still
	        // runs. In that case rTime is the current time, so every cached folder stamped earlier
	        // is removed.
	        if (foInfo != null && foInfo.length()>0) {
                try {
                    String foInfoGatherTime =
                            BorgMessages.getFirstElementValue(foInfo,"foInfoGatherTime");
                    // A missing or unparsable gather time is logged, and the cutoff stays at the
                    // current time.
                    rTime = Long.parseLong(foInfoGatherTime);
                } catch (Exception ex) {
                    sl.logException("refreshAllFolders",ex);
                }
                // Every object element is refreshed with the same rTime, so each folder the array
                // reported gets the same stamp.
                List objects = BorgMessages.listElementValues(foInfo,"object");
                Iterator objIt = objects.iterator();
                while (objIt.hasNext()) {
                    String objInfo = (String)objIt.next();
                    refreshFolder(objInfo, storageSystem, sl, rTime);
                } // end of loop on instances
            }
            // look for and remove folders that must have gone away
            List flit = new ArrayList(storageSystem.myFolderCache.keySet());
            Iterator fit = flit.iterator();
            while (fit.hasNext()) {
                FolderId removalCandidateId = (FolderId) fit.next();
                BorgFolder removalCandidate = (BorgFolder)storageSystem.myFolderCache.get(removalCandidateId);
                if (removalCandidate != null &&
                    removalCandidate.myRTime < rTime) {
                    removeFolderFromParentsChildList(storageSystem,removalCandidate);
                    storageSystem.myFolderCache.remove(removalCandidateId);
                    sl.log3(removalCandidate.getName() + " Folder went away.");
                }
            }
        } finally {
            // Runs even when parsing throws, so listeners are told folders were updated either
            // way.
            storageSystem.setFoldersUpdated();
        }
        return true;
	}
	
	/**
	 * 
	 * @param info
	 * @param storageSystem which storage system is the owner of this folder?
	 * @param sl BorgCV logger
	 * @param rTime refresh time
	 * @return true on success
	 */
	public static boolean refreshFolder(String info,
            	                        BorgStorageSystem storageSystem,
										SalLoggerI sl,
										long rTime) {
        // The whole parse and cache update runs under the storage system's ssCacheSync lock. This
        // stops concurrent refreshes from creating duplicate entries for the same id.
        synchronized (storageSystem.ssCacheSync) {
            try {
                // A missing required element throws BorgNoSuchElementException, which makes the
                // method return false.
                String hsvId = BorgMessages.getFirstElementValue(info,"objectid");
                String parentId = BorgMessages.getFirstElementValue(info, "objectparentid");
                String foBorgName = BorgMessages.getFirstElementValue(info,"objectname");
                String fotype = BorgMessages.getFirstElementValue(info,"objecttype");
                // A trailing backslash is dropped, then only the last backslash-separated segment
                // is kept. Example: "\A\B\" becomes "\A\B" and then "B"; a name with no backslash
                // stays whole.
                String foName =
                    foBorgName.endsWith("\\") ?
                            foBorgName.substring(0,foBorgName.length()-1) :
                                foBorgName;
                foName = foName.substring(foName.lastIndexOf("\\")+1);
                // An empty name is only printed; the folder is still created or updated under that
                // empty name.
                if (foName == null || foName.length()<1) {
                    System.out.println("no name in: " + info);
                }
                String comments = BorgMessages.getFirstElementValue(info,
                        "comments",true);
                // The cache key combines the array id, the short name and the storage system id.
                FolderId fid = new FolderId(hsvId, foName, storageSystem.getStorageSystemId());
                BorgFolder bf = (BorgFolder)storageSystem.myFolderCache.get(fid);
                // For a new folder, the raw object XML (wrapped in an object element), comments,
                // raw parent id and type are recorded before it is cached.
                if (bf == null) {
                    bf = new BorgFolder(fid,storageSystem);
                    synchronized (bf.myAdditionalInfo) {
                        bf.myAdditionalInfo = "<object>\n" + info + "\n</object>";
                    }
                    bf.myComments = comments;
                    bf.myParentIdStr = parentId;
                    bf.myTypeStr = fotype;
                    sl.log3(bf.getName() + " Folder found.");
                    storageSystem.myFolderCache.put(fid, bf);
                } else {
                    synchronized(bf.myAdditionalInfo) {
                        bf.myAdditionalInfo = "<object>\n" + info + "\n</object>";
                    }
                    // A folder marked deleted before this refresh's cutoff, yet still reported by
                    // the array, is undeleted and logged as a failed delete. Example: deleted at
                    // 500 with a gather time of 1000 means the folder is restored.
                    if (bf.isDeleted() && bf.myDeletedTime < rTime) {
                        bf.setUnDeleted();
                        sl.log1("Folder " + bf.getName() + " failed to delete");
                        
                    }
                    bf.myComments = comments;
                    bf.myParentIdStr = parentId;
                    bf.myTypeStr = fotype;
                    // if the name of the folder is changed, change its foid
                    if (bf.getName().compareTo(foName) != 0) {
                        bf.updateName(foName);
                    }
                }
                // Every folder this object describes gets the cutoff as its stamp, which keeps it
                // safe from eviction in refreshAllFolders.
                bf.setUpdated(rTime);
            } catch (BorgNoSuchElementException bnse) {
                // Logged under the refreshAllFolders label, because that is the usual caller.
                sl.logException("refreshAllFolders()",bnse);
                return false;
            }
            
        } // synch on ds cache sync obj
        return true;
	}
    /**
	 * <p>walk through the folder list and associate each object in the system
	 * with its membership in a folder, even though borg returns this data in
	 * scatterdown fashion.
	 * </p>
	 * @param storageSystem
	 * @return true
	 */
    public static boolean updateFolderMembership (BorgStorageSystem storageSystem) {
        /*
         * go through all the folders, update parent pointers...
         */
        List flit = new ArrayList(storageSystem.myFolderCache.keySet());
        // The keys are snapshotted because the relinking below changes folder links while the
        // cache is iterated.
        Iterator fit = flit.iterator();
        while (fit.hasNext()) {
            FolderId fid = (FolderId) fit.next();
            BorgFolder f = (BorgFolder)storageSystem.myFolderCache.get(fid);
            // A parent id with the full folder-id length is treated as a real parent. A folder
            // already linked to a different parent is moved, and an unlinked non-root folder is
            // attached. A parent id of any other length, as roots carry, clears an existing link
            // in the else branch.
            if (f != null &&
                f.myParentIdStr.length()==virtualdiskfolderId.length()) {
                if (f.myParentId != null) {
                    // Compares the raw parent id from the array with the array id of the currently
                    // linked parent FolderId.
                    if (!f.myParentIdStr.equals((String)f.myParentId.getSystemId().getId())) {
                        removeFolderFromParentsChildList(storageSystem,f);
                        addAsChildFolderToParent(storageSystem,f,f.myParentIdStr);
                    }
                } else if (!f.isRootFolder()) {
                    addAsChildFolderToParent(storageSystem,f,f.myParentIdStr);
                }
            } else if (f != null && f.myParentId != null) {
            	removeFolderFromParentsChildList(storageSystem,f);
            }
        } // end of for loop on folder objects
 
        //
        // go through all the virtualDisks
        //
        Iterator svIt = storageSystem.myStorageVolumesCache.keySet().iterator();
        // Each non-deleted volume whose parent id has full folder-id length becomes a member of
        // that folder and points back at it. A deleted folder clears the volume's back-pointer.
        // Other parent ids clear it too, and lookup failures are ignored.
        while (svIt.hasNext()) {
            BorgStorageVolume bsv = (BorgStorageVolume)storageSystem.myStorageVolumesCache.get(svIt.next());
            if (bsv != null && !bsv.isDeleted()) {
                String pid = bsv.myParentId;
                if (pid != null && pid.length() == virtualdiskfolderId.length() ) {
                    try {
                        // The lookup key holds only the array id and an empty name.
                        FolderId fid = new FolderId(pid,"",null,null);
                        BorgFolder folder = (BorgFolder)storageSystem.getFolder(fid);
                        if (folder != null) {
                        	if (folder.isDeleted()) {
                        		bsv.myFolder = null;
                        	} else {
                        		// addMember drops any existing entry before adding, so repeated
                        		// passes never duplicate a member.
                        		folder.addMember(bsv.getStorageVolumeId());
                        		bsv.myFolder = folder;
                        	}
                        }
                    } catch (Exception notFound) {;}
                } else {
                    bsv.myFolder = null;
                }
            }
        }
        //
        // go through all the storagePools
        //
        Iterator spIt = storageSystem.myStoragePoolsCache.keySet().iterator();
        // Pools are filed under any non-empty parent id. Unlike volumes, pools keep no
        // back-pointer to their folder.
        while (spIt.hasNext()) {
            BorgStoragePool bsp = (BorgStoragePool)storageSystem.myStoragePoolsCache.get(spIt.next());
            if (bsp != null && !bsp.isDeleted()) {
                String pid = bsp.myParentId;
                if (pid != null && pid.length()>0) {
                    try {
                        FolderId fid = new FolderId(pid,"",null,null);
                        BorgFolder folder = (BorgFolder)storageSystem.getFolder(fid);
                        if (folder != null) {
                        	folder.addMember(bsp.getStoragePoolId());
                        }
                    } catch (Exception notFound) {;}
                }
            }
        }
        //
        // Add the fabricated "Ungrouped" folder
        //
        try {
            // Disk drives with no pool, or in the fabricated ungrouped pool, are added to the
            // fixed ungrouped-disks folder. Any exception, including a missing folder, abandons
            // the rest of this pass.
            FolderId ungroupedFid = new FolderId(ungroupedDisksFolderId,"",null,null);
            BorgFolder ungroupedFolder = (BorgFolder)storageSystem.getFolder(ungroupedFid);

        
            Iterator ddIt = storageSystem.myStorageDiskDriveCache.keySet().iterator();
            String ungroupedSpid = BorgStoragePool.getFabricatedUngroupedUid(storageSystem);
            while (ddIt.hasNext()) {
                BorgStorageDiskDrive bdd = (BorgStorageDiskDrive)storageSystem.myStorageDiskDriveCache.get(ddIt.next());
                if (bdd != null) {
                    StoragePoolId spid = bdd.getStoragePoolId();
                    if (spid == null || ((String)spid.getId()).equals(ungroupedSpid)) {
                        ungroupedFolder.addMember(bdd.getStorageDiskDriveId());
                    }
                }
            }
        } catch (Exception notFound) {;}

        //
        // go through all the DRMGroups
        //

        Iterator drgIt = storageSystem.myDrmGroupsCache.keySet().iterator();
        // There is no null check on the folder here. A null lookup throws inside the per-group
        // try, and that group is skipped.
        while (drgIt.hasNext()) {
            BorgDrmGroup bdrg = (BorgDrmGroup)storageSystem.myDrmGroupsCache.get(drgIt.next());
            if (bdrg != null && !bdrg.isDeleted()) {
                String pid = bdrg.myParentId;
                if (pid != null && pid.length()>0) {
                    try {
                        FolderId fid = new FolderId(pid,"",null,null);
                        BorgFolder folder = (BorgFolder)storageSystem.getFolder(fid);
                        folder.addMember(bdrg.getStorageObjectId());
                    } catch (Exception notFound) {;}
                }
            }
        }
            //
            // add HostComputerSystems named by Folder name to the Root Hosts folder
            //
            try {
                // Each non-deleted host is placed by folder name, using a depth-first search from
                // the root hosts folder. A missing root folder skips all hosts.
                FolderId rootHostFid = new FolderId(hostfolderId, "",null,null);
                BorgFolder rootHostFolder = (BorgFolder)storageSystem.getFolder(rootHostFid);
                Iterator hIt = storageSystem.myHostComputerSystemsCache.keySet().iterator();
                while (hIt.hasNext()) {
                    try {
                        BorgHostComputerSystem bhcs = (BorgHostComputerSystem)
                                storageSystem.myHostComputerSystemsCache.get(hIt.next());
                        if (bhcs != null && !bhcs.isDeleted()) {
                            addToFolderByName(storageSystem, rootHostFolder,
                                    bhcs.getPresentationTargetId(),
                                    bhcs.getFolderName());
                        }
                    } catch (Exception notFound) {;}
                }
            } catch (Exception notFound) {;}
		//
		// All right, the folder list is built and all kinds of info
        // is stored where it should be - now go through and verify
		// that our records of folder membership are correct and up to date
		//
		List roots = listRootFolders(storageSystem);
		// Culling starts at each root folder and recurses through child links. A folder not
		// reachable from a root is therefore never culled.
		Iterator rit = roots.iterator();
		while (rit.hasNext()) {
			try {
				BorgFolder bf = (BorgFolder)storageSystem.getFolder((FolderId)(rit.next()));
				cullMovedOrDeletedMembers(storageSystem, bf);
                
			} catch (Exception notFound) {;}
		}
        // Runs last so the cached keys reflect the parent links and names settled above.
        updateMapKeyValues(storageSystem);
            
        return true;
	}
	
	/**
	 * be sure to put the curent name in the map keys if it did not get set
	 * by the time we arrive here.
	 * @param storageSystem
	 */
    private static void updateMapKeyValues(BorgStorageSystem storageSystem) {
        // Changes the FolderId key objects in place, copying each folder's current name and parent
        // into the key that maps to it. Lookup failures are ignored per key.
        Iterator fidIt = storageSystem.myFolderCache.keySet().iterator();
        while (fidIt.hasNext()) {
            try {
                FolderId fid = (FolderId)fidIt.next();
                Folder f = storageSystem.getFolder(fid);
                if (f != null) {
                    fid.setName(f.getName());
                    fid.setParentFolder(f.getParentFolder());
                }
            } catch (Exception ignore) {}
        }
        
    }

    /**
     * Depth-first search that adds the target to the first folder whose name equals fName,
     * checking f before its children in list order. It returns true once added, and children that
     * can't be found are skipped. A null fName throws, and the caller's per-host catch ignores it.
     */
    private static boolean addToFolderByName(BorgStorageSystem storageSystem,
            BorgFolder f, PresentationTargetId ptid, String fName) {
        if (fName.equals(f.getName())) {
            f.addMember(ptid);
            return true;
        }
        List children = f.listChildFolders();
        Iterator cit = children.iterator();
        while (cit.hasNext()) {
            FolderId fid = (FolderId)cit.next();
            try {
                BorgFolder cf = (BorgFolder)storageSystem.getFolder(fid);
                if (addToFolderByName(storageSystem, cf, ptid, fName)) return true;
            } catch (SystemElementNotFoundException ignore) {;}
        }
        return false;
    }

    /**
	 * do the work for updateFolderMembership - this is the recursive
	 * subroutine to do the real work that drives the whole thing.
	 * 
	 * @param bf specific folder to check for culling
	 */
	private static void cullMovedOrDeletedMembers(BorgStorageSystem storageSystem,
					       BorgFolder bf) {
		// Iterates over a copy from listMembers, so removing members inside the loop is safe.
		List members = bf.listMembers();
		Iterator mit = members.iterator();
		String ungroupedSpid = BorgStoragePool.getFabricatedUngroupedUid(storageSystem);
		while (mit.hasNext()) {
			try {
				Object oid= mit.next();
				// Host members are matched by exact class. A host is removed when it is deleted,
				// when its folder name no longer equals this folder's name, or when it can't be
				// found.
				if (oid.getClass() == PresentationTargetId.class) {
					PresentationTargetId ptid = (PresentationTargetId)oid;
					try {
						BorgHostComputerSystem bhcs =
							(BorgHostComputerSystem)
							storageSystem.getPresentationTarget(ptid);
						if (bhcs.isDeleted() ||
						    !bhcs.getFolderName().equals(bf.getName())) {
							bf.removeMember(ptid); // deleted or moved!
						}
					} catch (SystemElementNotFoundException nf) {
						bf.removeMember(ptid); // it went away completely...
					}
					continue;
				}
				// Every other member is treated as a StorageObjectId and checked against this
				// folder's array id, fpid.
				StorageObjectId soid = (StorageObjectId) oid;
				String fpid = (String)bf.getFolderId().getSystemId().getId();
				try {
					// Volumes, pools and DRM groups are kept only while they are not deleted and
					// their parent id equals fpid. Type values outside the four cases leave the
					// member untouched.
					switch (soid.getStorageObjectType().getValue()) {
					case 0 : // StorageVolume
					    BorgStorageVolume bsv =
					    	(BorgStorageVolume)storageSystem.getStorageVolume((StorageVolumeId)soid);
					    if (bsv.isDeleted() ||
					        !fpid.equals(bsv.myParentId)) {
					        bf.removeMember(soid); // deleted or from another folder
					    }
					    break;
					case 1 : // StoragePool
					    BorgStoragePool bsp =  (BorgStoragePool)storageSystem.getStoragePool((StoragePoolId)soid);
					    if (bsp.isDeleted() ||
					        !fpid.equals(bsp.myParentId)) {
					        bf.removeMember(soid); // deleted or from another folder
					    }
					    break;
					case 2 : // DrmGroup (Consistency Set)
					    BorgDrmGroup bdrg = (BorgDrmGroup)storageSystem.getConsistencySet(soid);
					    if (bdrg.isDeleted()||
					        !fpid.equals(bdrg.myParentId) ) {
					            bf.removeMember(soid); // deleted or from another folder
					    }
					    break;
					case 3 : // StorageDiskDrive
					    BorgStorageDiskDrive bdd =
					    	(BorgStorageDiskDrive)storageSystem.getStorageDiskDrive((StorageDiskDriveId)soid);
						// A drive is removed once it belongs to a real pool. A drive with no pool,
						// or in the fabricated ungrouped pool, stays.
						StoragePoolId spid = bdd.getStoragePoolId();
					    if (spid != null && !((String)spid.getId()).equals(ungroupedSpid)) {
					    	// deleted or now a member of some pool
					    	// we put all the unGrouped in their own pool.
					    	bf.removeMember(soid);
					    }
					    break;
					} // end of switch
                } catch (SystemElementNotFoundException nf) {
                	// An object the storage system no longer knows is removed.
                	bf.removeMember(soid);      // external system has removed it
                }
            } catch (Exception unexpected) { unexpected.printStackTrace() ;}
		} // end looping through this folder's object list
		//
		// now go through and check out all of this folder's child folders...
		//
		List childFolders = bf.listChildFolders();
		// Recurses into each child so the whole subtree below a root is culled. A child that can't
		// be found leads to removeChild with its id.
		Iterator cit = childFolders.iterator();
		while (cit.hasNext()) {
			FolderId cfid = (FolderId)cit.next();
			try {
				BorgFolder cf = (BorgFolder)storageSystem.getFolder(cfid);
				cullMovedOrDeletedMembers(storageSystem,cf);
			} catch (SystemElementNotFoundException notFound) {
				bf.removeChild(cfid);
			}
		}
		
	}
	/**
	 * 
	 * @return a list of the ids of all the root Folders
	 */
	public static List listRootFolders(BorgStorageSystem storageSystem) {
        // Filters every known folder id down to those equal to one of the fixed root ids.
        ArrayList rootFolders = new ArrayList();
        List list = storageSystem.listAllFolderIds();
        Iterator fit = list.iterator();
        while (fit.hasNext()) {
            FolderId fid = (FolderId)fit.next();
            if (isRootFolderId(fid))  {
            	rootFolders.add(fid);
            }
        }
        return rootFolders;
	}
	
	public boolean isRootFolder() {
        return isRootFolderId(getFolderId());
	}
	
	private static boolean isRootFolderId(FolderId fid) {
        String idVal = (String)fid.getSystemId().getId();
	    return isRootFolderId(idVal);
	}
	
	/**
	 * Returns true exactly when the id equals one of the five root constants.
	 * ungroupedDisksFolderId and nofolderId are not roots.
	 */
	private static boolean isRootFolderId(String idVal) {
    if (!idVal.equals(BorgFolder.virtualdiskfolderId) &&
        !idVal.equals(BorgFolder.hostfolderId) &&
        !idVal.equals(BorgFolder.diskgrouprootfolderId) &&
        !idVal.equals(BorgFolder.drmgroupfolderId) &&
        !idVal.equals(BorgFolder.hardwarerootfolderId)) {
            return false;
        }
        return true;    
	}
	
	public List listChildFolders() {
        // Builds a fresh list of child FolderIds from the folder objects held in myChildFolders,
        // so callers may change it without affecting this folder.
        ArrayList list = new ArrayList();
        Iterator it = myChildFolders.iterator();
        while (it.hasNext()) {
            Folder f = (Folder)it.next();
            list.add(f.getFolderId());
        }
        return list;
	}
	
	/**
	 * Add the Folder reference to its parent's list of child folders  
	 */
	private static void addAsChildFolderToParent(
	        BorgStorageSystem storageSystem,
	        BorgFolder childFolder, String parentId) {
	
	    // Null or deleted children are skipped. If the parent isn't cached, nothing changes and
	    // the child stays unlinked.
	    if (childFolder == null || childFolder.isDeleted()) return;
	    FolderId pfid = new FolderId(parentId,"",null);
	    Object obj = storageSystem.myFolderCache.get(pfid);
		if (obj != null) {
			BorgFolder pf = (BorgFolder)obj;
			// The contains check stops a child from being listed twice when membership is rebuilt
			// repeatedly.
			if (!pf.myChildFolders.contains(childFolder)) {
				pf.myChildFolders.add(childFolder);
			}
			// Both the folder's parent link and its key's parent are set, so they agree.
			childFolder.myParentId = pf.getFolderId();
			childFolder.getFolderId().setParentFolder(pf.getFolderId());
		}
	}
	
	private static void removeFolderFromParentsChildList(
	        BorgStorageSystem storageSystem,
	        BorgFolder folder ) {
	    // Does nothing without a parent link. Otherwise both links are cleared even when the
	    // parent is no longer cached.
	    if (folder.myParentId != null) {
	        Object obj = storageSystem.myFolderCache.get(folder.myParentId);
	        if (obj != null) {
	        	BorgFolder pf = (BorgFolder)obj;
	        	pf.myChildFolders.remove(folder);
	        }
	        folder.myParentId = null;
	        folder.getFolderId().setParentFolder(null);
	    }
	}
	
	void removeMember(StorageObjectId soid) {
		myMembers.remove(soid);
	}
	void removeMember(PresentationTargetId ptid) {
		myMembers.remove(ptid);
	}
	void addMember(StorageObjectId soid) {
	    // Remove-then-add keeps one entry per member and moves it to the end of the list.
	    if (myMembers.contains(soid)) {
	        removeMember(soid);
	    }
		myMembers.add(soid);
	}
	void addMember(PresentationTargetId ptid) {
        if (myMembers.contains(ptid)) {
            removeMember(ptid);
        }
		myMembers.add(ptid);
	}
	public void removeChild(FolderId fid) {
		myChildFolders.remove(fid);
	}
	public void addChild(FolderId fid) {
        if (myChildFolders.contains(fid)) {
            removeChild(fid);
        }
		myChildFolders.add(fid);
	}
	/**
	 * 
	 * @return the storage system that owns this folder
	 */
	public BorgStorageSystem getStorageSystem() {
		return myStorageSystem;
	}

    public void setUpdated(long rTime) {
            myRTime = rTime;
	}

    public String getAdditionalInfo () {
        synchronized (myAdditionalInfo) {
            return myAdditionalInfo;
        }
    }

    /**
     * Fixed array-side folder ids. The five roots are recognised by isRootFolderId, and
     * virtualdiskfolderId's length doubles as the expected length of a real folder id in the
     * checks above.
     */
    static final String virtualdiskfolderId="0303030303030303030303030303030303030303";
	private static final String hostfolderId="0404040404040404040404040404040404040404";
	static final String diskgrouprootfolderId="0606060606060606060606060606060606060606";
    static final String ungroupedDisksFolderId="0707070707070707070707070707070707070707";
    static final String hardwarerootfolderId = "0101010101010101010101010101010101010101";
	private static final String drmgroupfolderId="0808080808080808080808080808080808080808";
	private static final String nofolderId="0000000000000000000000000000000000000000";

    /**
     * Folders offer no actions; each call returns a new empty list.
     */
    public List relevantActions() {
        ArrayList actions = new ArrayList();
        return actions;
    }

    public List actionsAvailable() {
        ArrayList avail = new ArrayList();
        return avail;
    }

    public List assocActionsAvailable() {
        return actionsAvailable();
    }

    public boolean canSetName() {
        return true;
    }
    
    @Override
    public void setName(String name) throws SalServerException {
        // Uses a new connection with the MANAGE role. If it won't connect, a SalServerException is
        // thrown.
        BorgConnection connection = null;
        try {
            connection = myStorageSystem.getCvInstance()
                        .getNewBorgConnection(myLogger,SalUserRoleEnum.MANAGE);
            if (!connection.connect()) {
                throwSSEConnectionException("set name", null);
            }

            BorgTransaction transaction = new BorgTransaction(connection);
            // retry with a 5s sleep, at most twice
            int count = 0;
            // Success renames locally and returns, and 600054 marks the system unmanaged and
            // fails. Code 60018 is retried after a 5 s sleep while count is 1 or 2, and any other
            // code fails at once. Example: failures at counts 1 and 2 each sleep; a failure at
            // count 3 breaks, giving three attempts at most.
            while (true) {
                count++;
                if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(
                        myStorageSystem,"folder",getHsvId(),"objectname",name))) {
                    updateName(name);
                    return;   // changed!
                } else if (transaction.getResponseCode() == 600054) {
                    myStorageSystem.setUnmanaged();
                    break;
                } else if (transaction.getResponseCode() == 60018 &&
                        count <= 2) {
                    myLogger.log3("Changing name of Folder: " + getName() +
                      " is failing with " + CvInstance.ourExtApiName + " error code=" +
                      transaction.getResponseCode() +
                      " - retrying after 5s sleep");
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignore) {}
                } else {
                    break;
                }
            }
            // Built from the last response's code and description, logged, then thrown to the
            // caller.
            SalServerException ex = new SalServerException("Set name failed for Folder: " + getName() +
                    ", " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() +
                    ", Description=" + transaction.getResponseDecription(), 
                    2310399385399197698L);
            myLogger.logException("setName()", ex);
            throw ex;
        } catch (BadConnection bc) {
            // A dropped connection is turned into a SalServerException with a logged message.
            throwSSEConnectionException("set name", bc);
        } finally {
            // The connection is disconnected on every exit path, including success and thrown
            // exceptions.
            if (connection != null) connection.disconnect();
        }
        
    }

    /**
     * Renames the FolderId and the base object, then rewrites every cached key. Any exception is
     * logged and swallowed, so callers see no failure.
     */
    void updateName(String name) {
        try {
            FolderId fid = getFolderId();
            fid.setName(name);
            super.setName(name);
            
            updateMapKeyValues(myStorageSystem);
            
            myLogger.log3("Folder name changed to " + name);
        } catch (Exception ex) {
            myLogger.logIgnoredException(ex);
        }
    }

    public boolean canGetComments() {
        return true;
    }
    
    public String getComments() {
        return myComments;
    }

    public boolean canSetComments() {
        return true;
    }
    
    public void setComments(String comment) throws SalServerException {
        BorgConnection connection = null;
        try {
            connection = myStorageSystem.getCvInstance()
                        .getNewBorgConnection(myLogger,SalUserRoleEnum.MANAGE);
            if (!connection.connect()) {
                throwSSEConnectionException("set comments", null);
            }

            BorgTransaction transaction = new BorgTransaction(connection);
            // retry with a 5s sleep, at most twice
            int count = 0;
            // Same attempt and retry pattern as setName: at most three attempts, with 5 s sleeps
            // only on code 60018.
            while (true) {
                count++;
                if (transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(
                        myStorageSystem,"folder",getHsvId(),"comments",comment))) {
                    // The local copy changes only after the array has accepted the new comments.
                    myComments = comment;
                    myLogger.log3("Changed comments of Folder: " + getName() +
                            ", to: " + comment);
                    return;   // completed successfully!
                } else if (transaction.getResponseCode() == 600054) {
                    myStorageSystem.setUnmanaged();
                    break;
                } else if (transaction.getResponseCode() == 60018 &&
                        count <= 2) {
                    myLogger.log3("Changing comments of Folder: " + getName() +
                      " is failing with " + CvInstance.ourExtApiName + " error code=" +
                      transaction.getResponseCode() +
                      " - retrying after 5s sleep");
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignore) {}
                } else {
                    break;  // we have failed and it isn't recoverable
                }
            }
            SalServerException ex = new SalServerException(
                    "Set comments failed for Folder: " + getName() +
                    CvInstance.ourExtApiName + " error: Code=" +
                    transaction.getResponseCode() +
                    ", Description=" + transaction.getResponseDecription(), 
                    2310399385399197738L);
            myLogger.logException("setComments()", ex);
            throw ex;
        } catch (BadConnection bc) {
            throwSSEConnectionException("set comments", bc);
        } finally {
            if (connection != null) connection.disconnect();
        }
        
    }


    public long getUpdatedRefreshNum() {
        return myLastUpdateRefresh;
    }

    public boolean isLeafFolder() {
        return myChildFolders.isEmpty();
    }

    public StorageObjectType folderOf() {
        // Maps the raw type string by its prefix. Any other value, including the default empty
        // string, gives null.
        if (myTypeStr.startsWith("virtualdisk")) {
            return StorageObjectType.STORAGE_VOLUME;
        } else if(myTypeStr.startsWith("drm")) {
            return StorageObjectType.STORAGE_CONSISTENCY_SET;
        } else if (myTypeStr.startsWith("diskgroup")) {
            return StorageObjectType.STORAGE_POOL;
        }
        return null;
    }
    
    public FolderId getParentFolder() {
        return myParentId;
    }

    public List listMembers() {
        ArrayList list = new ArrayList();
        Iterator it = myMembers.iterator();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }
    
    void setDeleted(){
    	// Under the cache lock, the deletion time and the refresh stamp are set to the same
    	// moment. A later refreshAllFolders with a newer gather time therefore evicts the folder,
    	// unless the array reports it again and refreshFolder undeletes it.
    	synchronized (myStorageSystem.ssCacheSync) {
    	    myDeletedTime = System.currentTimeMillis();
            myRTime = myDeletedTime;
            myLogger.eventable(getFolderId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
            myStorageSystem.setFoldersUpdated();
    	}
    }
    
    void setUnDeleted() {
        myDeletedTime = 0;
    }
    
    boolean isDeleted() {
        // A zero deletion time means not deleted.
        return myDeletedTime != 0;
    }
    
    long getDeletedTime() {
        return myDeletedTime;
    }
    
	private void throwSSEConnectionException(String operation, BadConnection ex) throws SalServerException {
	    
	    // Always throws; it never returns normally.
	    SalServerException e = new SalServerException(connectionFailureMessage(operation, ex), 2310399385399197740L);
	    throw e;
	}

	private String connectionFailureMessage(String operation, BadConnection ex) {
	    // The message is logged at level 1 and also returned for the exception. Connection details
	    // are appended only when an exception is given.
	    StringBuffer error = new StringBuffer(
	        CvInstance.ourExtApiName + " communication error for storage pool " + 
	        getName() + " performing " + operation);
	    if (ex != null) {
	    	error.append(", details: " + ex.toString());
	    }
	    myLogger.log1(error.toString());
	    return error.toString();
	}
    private long myLastUpdateRefresh = 0;
	private final BorgStorageSystem myStorageSystem;
	/**
	 * Holds both StorageObjectId and PresentationTargetId members, which cullMovedOrDeletedMembers
	 * tells apart.
	 */
	private ArrayList myMembers = new ArrayList();
	/**
	 * Holds child folder objects added by addAsChildFolderToParent; listChildFolders casts them to
	 * Folder.
	 */
	private ArrayList myChildFolders = new ArrayList();
	/**
	 * The raw parent id as read from the array. myParentId is the resolved link that
	 * updateFolderMembership keeps in line with it.
	 */
	String myParentIdStr = "";
	private String myTypeStr = "";
	FolderId myParentId = null;
	private SalLoggerI myLogger;
	private String myComments = "";
    /**
     * The last raw object XML, wrapped in an object element.
     */
    private String myAdditionalInfo = "";
    /**
     * Zero means not deleted; any other value is the time setDeleted ran.
     */
    private long myDeletedTime = 0;
    /**
     * Stamp from the last refresh that reported this folder; it is compared against the gather
     * time when evicting.
     */
    private long myRTime = 0;
}
