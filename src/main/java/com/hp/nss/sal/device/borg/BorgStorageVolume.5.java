package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageVolume;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN128;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BorgStorageVolume extends BaseStorageVolume implements StorageVolume {
  BorgStorageSystem myStorageSystem;
  private long myCreationTimestamp;
  String myFamilyName = "";
  private long myBorgModifyTime = 0;
  String myParentId = "";
  private long myRTime = 0;

  /**
   * Gather info on all the Storage Volumes known at CommandView.
   * @param storageSystem BorgStorageSystem getting volume info from
   * @param connection BorgConnection for exterior communications
   * @return true if info gathered w/o error, false otherwise
   */
  static boolean gatherRefreshVolumeInfo(BorgStorageSystem storageSystem, BorgConnection connection) {
    SalLoggerI sl = storageSystem.getRefreshLogger();
    // Only a String value equal to "true", in any case, turns the optimization on. Absent or other
    // values leave it off.
    boolean heavyLoadOptimizations = false;
    {
      Object heavyLoadOptimizationsStr = storageSystem.getCvInstance().getGeneralProperties().get("HeavyLoadOptimizations");
      if (heavyLoadOptimizationsStr != null && ((String)heavyLoadOptimizationsStr).equalsIgnoreCase("true"))
        heavyLoadOptimizations = true;
    }

      BorgTransaction transaction = new BorgTransaction(connection);
      try
      {
        StringBuffer data = new StringBuffer();
        //optimizations:
        // don't check volumes with a modify time that hasn't changed.

        // get list of volumes from CommandView
        transaction.clear();
        sl.log4("getting objectList of VDs for " + storageSystem.getName());
        transaction.registerRefreshingSystem(storageSystem);
        if (transaction.execRefreshTransaction(BorgMessages.getEnumerateStorageVolumesRequest(storageSystem.getHsvId())))
        {
          // This time is recorded before any per-volume request. refreshAllVolumes later compares
          // each volume's myRTime against it.
          data.append ("<svInfoGatherTime>" + System.currentTimeMillis() + "</svInfoGatherTime>");
          storageSystem.setManaged();

          List objList = BorgMessages.listElementValues(transaction, "object");
          Iterator objListIt = objList.iterator();
          while (objListIt.hasNext()) {
            try {
              String objData = (String)objListIt.next();
              // get detailed info on each volume individually
              String hsvSvid = BorgMessages.getFirstElementValue(objData, "objectid");
              String modify_ts = BorgMessages.getFirstElementValue(objData, "timestampmodify", true);
              String svBorgName = BorgMessages.getFirstElementValue(objData, "objectname");
              String objName = "unknown";
              // Names of 15 characters or fewer give "unknown". For a 20 character name, only the
              // last 5 characters are kept.
              if (svBorgName.length() > 15)
                  objName = svBorgName.substring(15);

              // Only the id and storage system are meaningful here. This id is used just for the
              // cache lookup below.
              StorageVolumeId svid = new StorageVolumeId(hsvSvid, "", "", storageSystem.getStorageSystemId(), new WWN128(0L, 0L), StorageVolumeType.UNKNOWN, null);

              // check if modify time has changed.
              // if not, there is no more info needed
              BorgStorageVolume bsv = null;
              boolean getFullInfo = true;
              // bsv is looked up only on this path. With the optimization off, bsv is still null
              // when a property query fails.
              if (heavyLoadOptimizations && modify_ts.length() > 0)
              {
                long modifyTime;
                try
                {
                  modifyTime = Long.parseLong(modify_ts);
                  bsv = (BorgStorageVolume) storageSystem.getStorageVolume(svid);
                  // A volume is skipped only if the array's modify time still matches the stored
                  // one, it is neither allocating nor constructing, its state is operational and
                  // its path still matches the name. Any other case gets a full property query.
                  if (bsv.myBorgModifyTime == modifyTime && (!bsv.getState().equals(StorageObjectStateEnum.ALLOCATING)) &&
                      (!bsv.getState().equals(StorageObjectStateEnum.CONSTRUCTING)) && (bsv.getState().isStateOperational()) && bsv.getPath().equals(getPathFromObjectName(objName)) ) {
                    getFullInfo = false;
                    bsv.setUpdated(System.currentTimeMillis());
                    // A skipped volume is recorded with a skip marker and its brief list data
                    // instead of full properties.
                    data.append("<object><skip>true</skip>" + objData + "</object>");
                  }
                } catch (SystemElementNotFoundException senf) {
                  //just means that this is a new volume.
                }
                catch(Exception ignore)
                {
                  ignore.printStackTrace();
                }
              }
              // end modify time check

              if(!getFullInfo)
                continue;

              transaction.clear();
              sl.log4("getting object properties of VD for " + storageSystem.getName() + ":" +
                      BorgMessages.getFirstElementValue(objData, "objectname", true));
              if (transaction.execTransaction(BorgMessages.getStorageVolumePropertiesRequest(storageSystem, hsvSvid)))
              {
                data.append ("<object>");
                data.append(BorgMessages.listElementValues(transaction, "object"));
                data.append ("<gatherTime>" + System.currentTimeMillis()+"</gatherTime>");
                data.append ("</object>");
              }
              else if (transaction.getResponseCode() != 600054)
              {
                if(bsv == null){
                  // volume not known yet: add it in the FAILED state
                  try
                  {
                    String objType = BorgMessages.getFirstElementValue(objData, "objecttype");
                    StorageVolumeType vdType = BorgMessages.calcSVType(objType, "virtualdisk");

                    WWN128 svWwn = new WWN128(0L, 0L);
                    // Containers keep a zero WWN. A WWN that fails to parse also falls back to
                    // zero.
                    if (!vdType.equals(StorageVolumeType.EVA_CONTAINER))
                    {
                        try
                        {
                            String objWwn = BorgMessages.getFirstElementValue(objData, "objectwwn");
                            svWwn = new WWN128(objWwn);
                        }
                        catch(Exception ex)
                        {
                            // don't set the WWN, presumed to be unset
                            ex.printStackTrace();
                            svWwn = new WWN128(0L, 0L);
                        }
                    }
                    long creationTime = System.currentTimeMillis();
                    svid = new StorageVolumeId(hsvSvid, getNameFromObjectName(objName), getPathFromObjectName(objName),
                        storageSystem.getStorageSystemId(), svWwn, vdType, BorgStoragePool.getFabricatedUngroupedStoragePoolId(storageSystem));
                    bsv = new BorgStorageVolume(svid, BorgStoragePool.getFabricatedUngroupedStoragePoolId(storageSystem), storageSystem, RaidLevel.UNKNOWN, creationTime);
                    bsv.updateType(svid.getType());
                    bsv.setState(StorageObjectStateEnum.FAILED);
                    bsv.myFamilyName = "unknown";
                    // The modify time starts at the local creation time, so a later array
                    // timestamp will normally differ and force a full query.
                    bsv.myBorgModifyTime = creationTime;
                    bsv.setUpdated(System.currentTimeMillis());
                    sl.eventable(svid, SalEventableEnum.OBJECT_FOUND," type: " + bsv.getType().toString());
                    storageSystem.myStorageVolumesCache.put(svid, bsv);
                  }
                  catch(Exception ignore)
                  {
                    sl.logIgnoredException(ignore);
                  }
                  continue;
                }

                // With 600018 the volume is marked deleted and the loop goes on to the next
                // object.
                if (transaction.getResponseCode() == 600018) {
                  bsv.setDeleted();
                }
                else //otherwise just update and continue.
                {
                  bsv.setState(StorageObjectStateEnum.FAILED);
                  bsv.setUpdated(System.currentTimeMillis());
                  continue;
                }
              }
              else
              {
                // if we can't talk to CV, skip refresh for this storage system
                storageSystem.setUnmanaged();
                // Leaving the loop early still stores the partial data and returns true.
                break;
              }
            }
            catch (BadConnection bc)
            {
              // if we can't talk to CV, skip refresh for this storage system
              // and get out of loop
              bc.printStackTrace();
              // The partial data gathered so far is still stored and true returned.
              break;
            }
            catch(Exception ignore)
            {
              ignore.printStackTrace();
            }
          }// end-of while loop

          // put the collected volume info, converted to a String, into the
          //  storage system
          storageSystem.putRefreshInfo("svInfo", data.toString());

          return true;
        }

        // A failed enumerate returns false. Only code 600054 also marks the system unmanaged.
        if (transaction.getResponseCode() == 600054) {
          storageSystem.setUnmanaged();
        }
        else
        {
          sl.log1("gatherRefreshVolumeInfo(), brief list, failed with " + CvInstance.ourExtApiName + " error: Code="+
                  transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription());
        }
      }
      catch (BadConnection bc)
      {
          sl.logException("Communication failure during gatherRefreshVolumeInfo()", bc);
      }
      finally{
        sl.log4("gatherRefreshVolumeInfo() done for " + storageSystem.getName());
      }
      sl.log1("Failed to gatherRefreshVolumeInfo()");
      return false;
  }

  /**
   * Look through a refresh info object, which contains info on all the
   *  volumes in a storage system, digest what it contains and apply it to
   *  the volumes of the storage system.
   * @param storageSystem BorgStorageSystem object to refresh volumes for
   * @return true
   */
  static boolean refreshAllVolumes(BorgStorageSystem storageSystem) {
    SalLoggerI sl = storageSystem.getRefreshLogger();
    String svInfo = storageSystem.getRefreshInfo("svInfo");
    // This stays at the current time if there is no svInfo or its gather time does not parse. Then
    // every cached volume counts as stale and is queried one by one.
    long rTime = System.currentTimeMillis();

    // refresh all volumes based on the refresh info
    if (svInfo != null && svInfo.length() > 0) {
      List objects = BorgMessages.listElementValues(svInfo, "object");
      try {
        String svInfoGatherTime = BorgMessages.getFirstElementValue(svInfo, "svInfoGatherTime");
        rTime = Long.parseLong(svInfoGatherTime);
      }
      catch(Exception ex)
      {
        sl.logException("refreshAllVolumes", ex);

      }
      Iterator objit = objects.iterator();
      while (objit.hasNext()) {
        String objInfo = (String)objit.next();
        refresh(objInfo, storageSystem, rTime);
      }
    }
    // remove volumes that haven't been updated

    List vlit = new ArrayList(storageSystem.myStorageVolumesCache.keySet());
    Iterator vit = vlit.iterator();
    // One connection is opened lazily and shared by all stale volumes in this pass.
    BorgConnection connection = null;
    while (vit.hasNext()) {
      StorageVolumeId svidId = (StorageVolumeId) vit.next();
      BorgStorageVolume sv = (BorgStorageVolume) storageSystem.myStorageVolumesCache.get(svidId);
      // Skip keys whose entry is already gone by the time it is read.
      if (sv == null) continue;
      // The gather time stamped in gatherRefreshVolumeInfo is used as rTime, so any volume whose
      // myRTime is older was not touched by this round of data.
      if ( sv.myRTime < rTime) {
        // not updated by this refresh
        boolean needsDeleting = true;
        try
        {
          if(!sv.isDeleted())
          {
              if (connection == null)
              {
                  connection = storageSystem.myCvInstance.getNewBorgConnection(sl, SalUserRoleEnum.VIEW_ONLY);
              }
              // mark deleted if needed
              needsDeleting = !sv.refreshFromArray(connection);
          }
        }
        catch(Exception ignore)
        {
          sl.logIgnoredException(ignore);
        }

        // leave newly created volumes alone for 10 minutes.
        if (needsDeleting && !sv.foundOnArray())
        {
          // 600000 ms is the 10 minute grace period, counted from myCreationTimestamp.
          if (System.currentTimeMillis() - sv.myCreationTimestamp < 600000)
            needsDeleting = false;
          else
            sl.log1("StorageVolume: " + sv.getName() + " not showing up at CommandView API more than 10min after reported as constructed");
        }

        if (needsDeleting)
        {
          // need to delete
          sv.getStorageSystem().removeBorgStorageSynchronized(sv.getStorageVolumeId());

          String pid = sv.myParentId;
          // Parent ids of one character or fewer are treated as having no folder to refresh.
          if (pid != null && pid.length() > 1 ){
            // tell system to remove the SV from the Folder tree.
            if (connection == null)
            {
                connection = storageSystem.myCvInstance.getNewBorgConnection(sl, SalUserRoleEnum.VIEW_ONLY);
            }
            BorgFolder.refreshFolderTreeFromId(sv.myStorageSystem, connection, pid, "");
          }

          // remove from systems cache
          storageSystem.myStorageVolumesCache.remove(sv.getStorageVolumeId());
          // OBJECT_WENT_AWAY is raised only for volumes not already marked deleted.
          if(!sv.isDeleted())
            sl.eventable(sv.getStorageVolumeId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
        }

      }
      else {
        // updated by this refresh: update any associated structures.
        sv.updateStorageSynchronized();
      }
    }

    return true;
  }

  /**
   * Refresh this Storage Volume object with fresh info from CommandView/array
   * @param connection BorgConnection for exterior communications
   * @return true if refresh successful, false otherwise
   */
  boolean refreshFromArray(BorgConnection connection) {

      BorgTransaction transaction = new BorgTransaction(connection);
      try
      {
        if (transaction.execTransaction(BorgMessages.getStorageVolumePropertiesRequest(myStorageSystem, getHsvId())))
        {
          setManaged();
          // Passing the current time as rTime marks the volume as refreshed now.
          return refresh(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem, System.currentTimeMillis());
        }
        else
        {
          // 600018 marks the volume deleted and 600054 marks it unmanaged. Any outcome other than
          // success, including an exception, returns false.
          if(transaction.getResponseCode() == 600018)
          {
            setDeleted();
          }
          else if(transaction.getResponseCode() == 600054)
          {
            // if we can't talk to CV, just bail
            setUnmanaged();
          }
        }
      }
      catch(Exception ignore)
      {
        ignore.printStackTrace();
      }
      return false;

  }
}
