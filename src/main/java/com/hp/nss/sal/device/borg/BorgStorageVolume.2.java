package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageVolume;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.LunAccessEnum;
import com.hp.nss.storage.Presentation;
import com.hp.nss.storage.PresentationId;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The representation of an EVA storage volume in SAL.
 */
public class BorgStorageVolume
    extends BaseStorageVolume
    implements StorageVolume
{

   private SalLoggerI myLogger;
   BorgStorageSystem myStorageSystem;
   StorageVolumeType myType;

   // Write cache enabled.

   private boolean myWriteCacheRequestedEnabled = true;
   /**
    * Both cache flags start true and are reported as-is in getAdditionalInfo.
    */
   private boolean myWriteCacheActualEnabled = true;


   /**
    * Passed to the performance monitor together with the volume id.
    */
   private String myHsvHexId = "";   // HSV VD id needed for some operations.

   // corresponding VD id in a remote replication relationship between EVAs

   String myRemoteVdHsvId = "";

   // Parent Borg Drm Group. Should be null if this SV is not a member of one.

   BorgDrmGroup myBdrg = null;

   // Extra info from CV; empty until it has been filled in.

   private String myAdditionalInfo = "";

   // Progress percent for either transition or replication.

   private int myMirrorProgPercent = 0;


    /**
     * This method gets a presentation by id
     *
     * @param pid     - PresentationId
     * @return presentation
     */
    public Presentation getPresentation(PresentationId pid)
        throws com.hp.nss.sal.exception.SystemElementNotFoundException  {
       BorgHostPresentation bhp = getPresentationsFromList(pid);
       // A presentation marked deleted is reported the same as one that does not exist.
       if(bhp == null || bhp.isDeleted())
            throw new SystemElementNotFoundException
            	("Presentation not found.",
                 2310364201027109636L);
       // An unconfirmed presentation triggers one view-only refresh of all presentations. The same
       // bhp object is returned even if it is still unconfirmed afterwards.
       if(!bhp.isConfirmed()) {
    	   // Refresh presentations from the array until this one is confirmed
           BorgConnection connection = null;
    	   try {
    	       connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
    	       BorgHostPresentation.refreshAllPresentationsFromArray(myStorageSystem, connection);
    	   }
    	   finally {
    		   // The system is flagged for update even if the refresh throws.
    		   myStorageSystem.setSvUpdated();
    	   }
    	    	   
       }
       return bhp;
    }

    /**
     * This method presents a storage volume to the selected Presentation Targets
     * @param targets  - list of targets, list is supported here, because some
     *                   storage types may need to present one lun to multiple
     *                   targets for example: all servers that are part of a cluster
     *
     * @param lunNumber   - number representing the LUN
     *	
     * @param lae - LUN access to be set after presenting
     *
     * @return PresentationId of the last created or already existing Presentation
     */
    public PresentationId present(List targets,
                                  int lunNumber, LunAccessEnum lae)
        throws com.hp.nss.sal.exception.SalServerException {
    	if(targets == null || targets.size() == 0)
    		return null;
       	// Containers cannot be presented; this check comes after the empty-target check, so an
       	// empty list on a container still returns null.
       	if(myType.equals(StorageVolumeType.EVA_CONTAINER)) {
      		 SalServerException e = new SalServerException("Present action inapropriate for container: " + getName(),
      				 2310364201027109150L);
      	     myLogger.log1(e.toString());
      		 throw e;
   	   }
    	PresentationId lastPresentationId = null;
    	BorgConnection connection = null;
    	try 
    	{
    		connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
    		// A failed connect goes to throwPFEConnectionException with no cause; a BadConnection
    		// below passes its cause.
    		if(!connection.connect())
    			throwPFEConnectionException("presentation",null);
    		Iterator prIt = targets.iterator();
    		while(prIt.hasNext())
    		{
    			PresentationTargetId ptid = (PresentationTargetId)prIt.next();
    			ArrayList currentPresentations = getPresentationsListClone();
    			Iterator prLocIt = currentPresentations.iterator();
    			boolean skipPresentation = false;
    			while(prLocIt.hasNext())
    			{
    				BorgHostPresentation localHp = (BorgHostPresentation)prLocIt.next();
    				// see if this PresentationId already exists
    				if(ptid.equals(localHp.getPresentedToTargetId()))
    				{
    					if(localHp.isDeleted())
    					{
    						// A deleted match is dropped from the working list and does not block
    						// a new presentation to that target.
    						prLocIt.remove();
    						continue;
    					}
    					int curLunN = 0;
    					try
    					{
    						curLunN = localHp.getLunNumber();
    					}
    					catch (Exception ex)
    					{
    						ex.printStackTrace();
    					}
    					// If the target is already presented under a different LUN, the old
    					// presentation is removed and a new one is created below. If getLunNumber
    					// threw, curLunN stays 0, so a request for LUN 0 counts as a match and any
    					// other LUN causes a replacement.
    					if( curLunN != lunNumber)
    					{
    						ArrayList remList = new ArrayList();
    						remList.add(localHp.getPresentationId());
    						myLogger.log(3, "Removing '" + localHp.getName() + "' (being replaced)", this, "present");
    						removePresentions(remList);
    						continue;
    					}
    					// The same target with the same LUN reuses the existing presentation: no
    					// array call is made, and its id becomes the return value.
    					lastPresentationId = localHp.getPresentationId();
    					skipPresentation = true;	// no need to call present API for this one
  
    				}
    			}
    			if ( ! skipPresentation)
    			{
    				BorgTransaction transaction = new BorgTransaction(connection);

    				if(transaction.execTransaction(BorgMessages.getPresentRequest(myStorageSystem, getStorageVolumeId(), ptid, lunNumber)))
    				{
    					// The id joins the HSV id and the target id, so HSV id "0A1" and target id
    					// 42 give "0A1_42". The display name joins the volume name and target name
    					// the same way.
    					PresentationId prid = new PresentationId(getHsvId() + "_" + ptid.getId().toString(),
    							getName() + "_" + ptid.getName(), myStorageSystem.getStorageSystemId(),
    							getStorageObjectId(), ptid);
    					lastPresentationId = prid;
    					addPresentationToList(new BorgHostPresentation(prid, myStorageSystem, this, lunNumber, ""));
    					myLogger.log(3, "Created presentation " + prid.getName(), this, "present");
    				}
    				else
    				{
    					// This response code marks the storage system unmanaged before the failure
    					// is reported.
    					if(transaction.getResponseCode() == 600054)
    						myStorageSystem.setUnmanaged();
    					
    					// Targets handled before this one stay presented; the exception stops the
    					// loop partway.
    					SalServerException e = new SalServerException("Present failed for volume " + getName() +
                                " to host " + ptid.getName() + " - " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + 
    							", Description=" + transaction.getResponseDecription(), 2310399385399197741L);
                        myLogger.log1(e.toString());
                        throw e;
    				}
    			}
    		}
    		try
    		{
    			// LUN access is set once, after all targets, and never for a member of a remote
    			// destination group. A failure here is rethrown with its own message even though
    			// the presentations already exist.
    			if (isMemberOfRemoteDRGroup())
    			{
    				myLogger.log(3, "Ignoring LUN access because this VD is a member of a destination ConsistencySet", this, "present");
    			}
    			else
    			{
    				setLunAccess(lae);
    			}
    		}
    		catch (SalServerException sse)
    		{
    			SalServerException e = new SalServerException("Failed to set LUN access: " + sse.toString(),
                        2310364201027109146L);
    			myLogger.log3("Presention failed for " + getName() + ": " + e.toString());
        		throw e;
    		}
    	}
    	catch (BadConnection bc)
    	{
    		throwPFEConnectionException("presentation", bc);
    	}
    	finally {
    		// Whether the call succeeds or fails, the connection is closed and the system is
    		// flagged for update, so the cached presentation state is re-read.
    		if(connection != null)
    			connection.disconnect();
    		myStorageSystem.setSvUpdated(); // Force an update
    	}
		// Null when targets is null or empty; otherwise the id from the last target processed.
		return lastPresentationId;
    }

    /**
     *  This routine deletes the presentations from the array
     *
     * @param presentationIds - list of com.hp.nss.storage.PresentationId
     *
     * @throws SalServerException
     */
    public void removePresentions(List presentationIds)
	    throws SalServerException {
    	// An empty or null list is a no-op and opens no connection.
    	if(presentationIds == null || presentationIds.size() == 0)
    		return;
    	// Containers cannot be unpresented; the exception is logged and thrown before any
    	// connection is made.
    	if(myType.equals(StorageVolumeType.EVA_CONTAINER)) {
    		SalServerException e = new SalServerException("Unpresent action inapropriate for container: " + getName(),
    				2310364201027109150L);
 	        myLogger.log1(e.toString());
    		throw e;
    	}
    	BorgConnection connection = null;
    	try 
    	{
    		connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
    		if(!connection.connect())
    			throwPFEConnectionException("remove presentation",null);
    		Iterator prIt = presentationIds.iterator();
     		int refreshCount = 0;
    		while(prIt.hasNext())
    		{
				PresentationId pid = (PresentationId)prIt.next();
    			ArrayList currentPresentations = getPresentationsListClone();
    			Iterator prLocIt = currentPresentations.iterator();
    			while(prLocIt.hasNext())
    			{
    				BorgHostPresentation localHp = (BorgHostPresentation)prLocIt.next();
    				// see if this PresentationId still exists
    				if(pid.equals(localHp.getPresentationId()))
    				{
    					if(localHp.isDeleted())
    					{
    						// An entry already marked deleted is not unpresented again; other
    						// matches for the same id are still examined.
    						continue;
    					}
    					// The retry budget in refreshCount is shared by every id in this call, not
    					// reset per presentation. The first wait refreshes at once; later passes
    					// sleep 5 s first. The fourth pass throws, so the worst case is three
    					// sleeps, about 15 s in total.
    					while ( ! localHp.isConfirmed())
        				{
    						if(++refreshCount > 1)
    						{
    							try
    							{
    								Thread.sleep(5000);
    							}
    							catch(InterruptedException unlikely) {}
    						}
    	    				if(refreshCount >= 4) // Give up after about 15 seconds of waiting for confirmation
    	    				{
    	    					SalServerException e = new SalServerException("unPresent for '" + localHp.getName()
    	    								+ "' cannot be done yet, because it has not been confirmed by the array.",
    	    								2310364201027109147L);
    	    						myLogger.log1(e.toString());
    	    						throw e;
    	    				}
    	    				myLogger.log2("unPresent for '" + localHp.getName()
    	    						+ "' cannot be done yet - trying refresh (" + refreshCount + ") to get id needed for unpresent");
    	    				try {
    	    					// A refresh can replace the cached presentation objects, so the
    	    					// working list and iterator are rebuilt. The loop still tests the
    	    					// localHp object found before the refresh.
    	    					BorgHostPresentation.refreshAllPresentationsFromArray(myStorageSystem, connection);
    	    					// New BorgHostPresentations may be created when the above method is call.
    	    					currentPresentations = getPresentationsListClone();
        						prLocIt = currentPresentations.iterator();
    	    				}
    	    				finally {
    	    					myStorageSystem.setSvUpdated();
    	    				}
        				}
    					
   				           				
    					BorgTransaction transaction = new BorgTransaction(connection);

    					if(transaction.execTransaction(BorgMessages.getUnPresentRequest(myStorageSystem,
    							localHp.getHsvId())))
    					{
   							myLogger.log3("removed presentation " + localHp.getName());
   							removePresentationFromList(localHp.getPresentationId());
   							// Once one matching presentation is unpresented, stop scanning and go
   							// on to the next requested id.
   							break;
    					}	
    					else
    					{
    						// This response code marks the storage system unmanaged before the
    						// failure is reported.
    						if(transaction.getResponseCode() == 600054)
    							myStorageSystem.setUnmanaged();
    						
    						SalServerException e = new SalServerException("unPresent failed for " + localHp.getName() +
                                    ", " + CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() + 
    								", Description=" + transaction.getResponseDecription(), 2310399385399197742L);
    	                    myLogger.log1(e.toString());
    	                    throw e;
    					}
    				}
    			}
    		}             		 
    	}
    	catch (BadConnection bc)
    	{
    		throwPFEConnectionException("remove presentation", bc);
    	}
        finally {
        	if(connection != null)
        		connection.disconnect();
        	myStorageSystem.setSvUpdated(); // Force an update
        }
    }

    public String getPerformanceInfo(long maxMsOld) throws SalServerException
    {
    	BorgPerformanceMonitor bpm = (BorgPerformanceMonitor)myStorageSystem.getPerformanceMonitor();
    	// maxMsOld is passed unchanged to the performance monitor.
    	return(bpm.getVdPerformanceInfo(getStorageVolumeId(), myHsvHexId, maxMsOld));
    }

    /*
     * Return additional CV info with the volume's own details appended.
     */
	public String getAdditionalInfo() {
		synchronized(myAdditionalInfo)
		{
			// Until CV info has been filled in, a placeholder object is returned and no volume
			// details are added.
			if(myAdditionalInfo.length() < 1)
				return("<object>" +"No " + CvInstance.ourExtApiName + " info yet </object>");
			StringBuffer also = new StringBuffer();
			also.append("<raidlevel>" + getRedundancy().toString() + "</raidlevel>");
			also.append("<writecacheRequestedenabled>" + Boolean.toString(myWriteCacheRequestedEnabled) + "</writecacheRequestedenabled>");
			also.append("<writecacheActualenabled>" + Boolean.toString(myWriteCacheActualEnabled) + "</writecacheActualenabled>");
			also.append("<familymemberdeleting>" + Boolean.toString(familyMemberDeleting()) + "</familymemberdeleting>");
			also.append("<mirrorprogpercent>" + myMirrorProgPercent + "</mirrorprogpercent>");
			String ret;
			// The volume details go just inside the last closing tag, so
			// "<object><a>1</a></object>" becomes
			// "<object><a>1</a><raidlevel>...</raidlevel>...</object>". If the tag is missing, or
			// sits at index 0, the details are appended at the end.
			int i = myAdditionalInfo.lastIndexOf("</object>");
			if(i > 0)
				ret = myAdditionalInfo.substring(0, i) + also.toString() + "</object>";
			else  // Not complete presumably so </object> not found
				ret = myAdditionalInfo + also.toString();
			return(ret);
		}
	}
	
	
    /**
     *
     * @return the actions relevant for this storage volume
     */
    public List relevantActions() {
       // Every volume type gets these four actions. Only originals, mirror clones and the two
       // snapshot types get the rest, so containers offer just rename, comments, refresh and
       // delete.
       ArrayList actions = new ArrayList();

       //All vds can set name comments and refresh
       actions.add(StorageObjectActionEnum.SET_NAME);
       actions.add(StorageObjectActionEnum.SET_COMMENTS);
       actions.add(StorageObjectActionEnum.LOW_LEVEL_REFRESH);
       // All arrays can delete a VD
       actions.add(StorageObjectActionEnum.DELETE_STORAGE_VOLUME);
       
       // Most VD's relevant actions depend on array features
       if(getType().equals(StorageVolumeType.ORIGINAL)  ||
    		getType().equals(StorageVolumeType.MIRROR_CLONE) ||
    		getType().equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED) ||
    		getType().equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)) {	

		   actions.add(StorageObjectActionEnum.CREATE_EVA_REMOTE_REPLICA);
		   actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_ADD_MEMBER);
		   actions.add(StorageObjectActionEnum.REMOTE_REPLICATION_REMOVE_MEMBER);
		   actions.add(StorageObjectActionEnum.ADD_PRESENTATION);
		   actions.add(StorageObjectActionEnum.REMOVE_PRESENTATION);
		   
		   actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPCLONE);
		   actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED);
		   actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT);
			
		   if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER)) {
		      actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER);
		   }
		   if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPCLONE_TO_EVA_CONTAINER)) {
		      actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER);
		   }
		   if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER)) {
		      actions.add(StorageObjectActionEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER);
		   }
		   if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER_NON_VALIDATED)) {
		      actions.add(StorageObjectActionEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED);
		   }
		
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.STORAGE_VOLUME_WRITE_CACHE_CONTROL))
		      actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_WRITE_CACHE_MODE);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.STORAGE_VOLUME_READ_CACHE_CONTROL))
		      actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_READ_CACHE_MODE);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.STORAGE_VOLUME_MIRROR_CACHE_CONTROL))
		      actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_MIRROR_CACHE_MODE);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.STORAGE_VOLUME_SET_WWN))
		      actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_WWN);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.STORAGE_VOLUME_PREFERRED_PATH_CONTROL))
			actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_PREFERRED_PATH_MODE);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_SNAPSHOT_RESTORE))
		      actions.add(StorageObjectActionEnum.EVA_SNAPSHOT_RESTORE);
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.CREATE_EVA_CONTAINER))
              actions.add(StorageObjectActionEnum.CONVERT_EVA_VD_TO_CONTAINER);
		   // The mirror snapshot restore and mirror restore actions need this feature and their
		   // own feature as well.
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE)) {
		   		// If the array can do mirror cloning then the mirror clone
		   		// actions should be available.      
			  if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_SNAPSHOT_RESTORE))
			     actions.add(StorageObjectActionEnum.EVA_MIRROR_SNAPSHOT_RESTORE);
			  if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE_RESTORE))
			     actions.add(StorageObjectActionEnum.EVA_MIRROR_RESTORE);
		      actions.add(StorageObjectActionEnum.CREATE_EVA_MIRROR_CLONE);
		      actions.add(StorageObjectActionEnum.EVA_MIRROR_BREAK);
		      actions.add(StorageObjectActionEnum.EVA_MIRROR_FRACTURE);
		      actions.add(StorageObjectActionEnum.EVA_MIRROR_RESYNC);
		   }
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_LUN_EXPAND)) {
			   actions.add(StorageObjectActionEnum.STORAGE_VOLUME_EXPAND);
		   }
		   if(myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_LUN_SHRINK)) {
			   actions.add(StorageObjectActionEnum.STORAGE_VOLUME_SHRINK);
                   }
       }
       return actions;
    }

    /**
     *
     * @return the availability of each relevant action
     */
    public List actionsAvailable() {
       ArrayList avail = new ArrayList();
       // Examine each storage system object action relevant for storagevolume
       // Actions without a case here get no availability entry.
       Iterator actionIt = relevantActions().iterator();
       while(actionIt.hasNext()) {
          StorageObjectActionEnum action = (StorageObjectActionEnum)actionIt.next();
          // Cases match numeric action values; the trailing comments name the constants they stand
          // for.
          switch(action.getValue()) {
             case 1: // SET_NAME
                avail.add(StorageObjectActionAvailabilityEnum
                          .SET_NAME_AVAILABLE);
                break;
             case 2: // SET_COMMENTS
                avail.add(StorageObjectActionAvailabilityEnum
                          .SET_COMMENTS_AVAILABLE);
                break;
             case 3: // LOW_LEVEL_REFRESH
                avail.add(StorageObjectActionAvailabilityEnum
                          .LOW_LEVEL_REFRESH_AVAILABLE);
                break;
             case 7: // DELETE_STORAGE_VOLUME
            	// The delete checks run in a fixed order and the first failing one decides the
            	// reason. Membership in a DR group counts if either a parent group is set or a
            	// remote VD id is present.
            	if (myBdrg != null  || (myRemoteVdHsvId != null && myRemoteVdHsvId.length() > 0))
            	{
                    avail.add(StorageObjectActionAvailabilityEnum
                            .CANNOT_DELETE_SV_IS_IN_DRGROUP);
            		break;
            	}
            	if(hasPresentations())
            	{
            		avail.add(StorageObjectActionAvailabilityEnum
            				.CANNOT_DELETE_SV_IS_PRESENTED);
            		break;
            	}
            	if(familyMemberDeleting())
            	{
            		avail.add(StorageObjectActionAvailabilityEnum
            				.CANNOT_DELETE_SV_ANOTHER_FAMILY_MEMBER_IS_DELETING);
            		break;
            	}
            	// Only originals and mirror clones are checked for snapshots; any other type that
            	// gets this far can be deleted.
            	if(myType != StorageVolumeType.ORIGINAL && myType != StorageVolumeType.MIRROR_CLONE)
            	{
            		// It is a clone or snapshot
            		avail.add(StorageObjectActionAvailabilityEnum
            				.DELETE_STORAGE_VOLUME_AVAILABLE);
            		break;
            	}
            	// It is a VD original or a mirror clone
             	// See if it has snapshots
            	if(hasSnapshots())
            	{
            		avail.add(StorageObjectActionAvailabilityEnum
            				.CANNOT_DELETE_SV_WITH_SNAPSHOT);
            		break;
            	}
                avail.add(StorageObjectActionAvailabilityEnum
                         .DELETE_STORAGE_VOLUME_AVAILABLE);
                break;      
             
             // Most actions should be ignored if this vd is not an ORIGINAL
             
             case 10: // SET_STORAGE_VOLUME_WRITE_CACHE_MODE
                // The cache, path, expand, shrink and WWN actions are available only for
                // originals, even though relevantActions also lists them for mirror clones and
                // snapshots.
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                    .SET_STORAGE_VOLUME_WRITE_CACHE_MODE_AVAILABLE);
                }
                break;
             case 15: // SET_STORAGE_VOLUME_READ_CACHE_MODE
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                   .SET_STORAGE_VOLUME_READ_CACHE_MODE_AVAILABLE);
                }
                break;
             case 16: // SET_STORAGE_VOLUME_MIRROR_CACHE_MODE
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                   .SET_STORAGE_VOLUME_MIRROR_CACHE_MODE_AVAILABLE);
                }
                break;
             case 17: // SET_STORAGE_VOLUME_PREFERRED_PATH_MODE
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                   .SET_STORAGE_VOLUME_PREFERRED_PATH_MODE_AVAILABLE);
                }
                break;
             case 18: // STORAGE_VOLUME_EXPAND
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                   .STORAGE_VOLUME_EXPAND_AVAILABLE);
                }
                break;
             case 110: // STORAGE_VOLUME_SHRINK
            	if(getType().equals(StorageVolumeType.ORIGINAL)) {
            		avail.add(StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_AVAILABLE);
                }
            	break;
             case 19: // SET_STORAGE_VOLUME_WWN
                if(getType().equals(StorageVolumeType.ORIGINAL)) {
                   avail.add(StorageObjectActionAvailabilityEnum
                   .STORAGE_VOLUME_SET_WWN_AVAILABLE);
                }
                break;
          }
       }
       return avail;
    }

} // End of BorgStorageVolume class
