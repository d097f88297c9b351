package com.hp.nss.sal.device.borg;
import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.StorageController;
import com.hp.nss.storage.StorageControllerId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN64;
import com.hp.nss.util.XmlHelper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Storage system on this array type. It keeps license state per feature and an XML additional-info
 * document that is rebuilt on refresh.
 */
public class BorgStorageSystem extends BaseStorageSystem implements StorageSystem 
{
  private int myArraySubtype = 0; // 0 = not yet determined
      
  private long           	myCapacityMb       = 0;
  private SalLoggerI     	myLogger;
  private SalLoggerI     	myRefreshLogger;
  CvInstance        	     	myCvInstance;
  /**
   * Must be above zero before refreshLicenseInfo marks the system as updated.
   */
  private long           	myRefreshCount    = 0L;
  private boolean          myExtraLicenseInfo = false;
  private int              myCaLicFeature = 1; // DRM feature
  private int              myBcLicFeature = 0; // Snapshot feature
  private int              myCvLicFeature = 2;

  private boolean          myBcValidLicense = false;
  private boolean          myCaValidLicense = false;
  private boolean          myBcLicCapacityViolated = false;
  private boolean          myCaLicCapacityViolated = false;
  /**
   * -1 means not yet read; -2 means the expiration is unknown for an evaluation license.
   */
  private long             myCaLicExpirationMs=-1;   
  private long             myBcLicExpirationMs=-1;   
  private long             myCvLicExpirationMs=-1;   
  private int              myCaLicCapGB=-1;     
  private int              myBcLicCapGB=-1;
  private int              myCvLicCapGB=-1;
  private long             myCvUsedCapGB=-1;
  private long             myBcUsedCapGB=-1;
  private long             myCaUsedCapGB=-1;
  private String           myCvLicState="";
  private String           myBcLicState="";
  private String           myCaLicState="";
  private String           myCvLicValidity="";
  private String           myBcLicValidity="";
  private String           myCaLicValidity="";

  private UnlockableProtectedHashMap myAdditionalInfo =
    new UnlockableProtectedHashMap();


  /*******************************************************************************
    doMultipleReplicateToContainer 
   *******************************************************************************/
  private ArrayList doMultipleReplicateToContainer(
    BorgConnection connection, List svs, List containers, List cts, boolean validate)
    throws SalServerException
  {
    BorgTransaction transaction = new BorgTransaction(connection);
    ArrayList stSyIdList = new ArrayList();
    StringBuffer svNames = new StringBuffer();
    Iterator svIt = svs.iterator();
    StringBuffer conNames = new StringBuffer();
    Iterator conIt = containers.iterator();
    // Stops at the shorter of svs and containers, so size checks cover only the paired entries.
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
        SalServerException e = new SalServerException(
          "multipleReplicateToContainer failed "
          + "for volume: " + sv.getName() 
          + " - container is not same size",
          2310364201027109431L);
        myLogger.log1(e.toString());
        throw e;
      }
    }
    // The error is held rather than thrown so the refresh loop and setSvUpdated still run before
    // it reaches the caller.
    SalServerException error = null;
    try {
      myLogger.log3("Replicating '" + svNames.toString() 
        + "', to: " + conNames.toString());
      if (!transaction.execTransaction
        (BorgMessages.getMultipleReplicateToContainerRequest
          (this, svs, containers, cts, validate))) {
        // This response code also marks the system unmanaged before the error is built.
        if (transaction.getResponseCode() == 600054) {
          setUnmanaged();
        }
        String errorMessage = extractMultiSnapFailures(svs, transaction);
        // Used only when no per-snap failure could be read from the response.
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
        // The call can succeed while single snaps report a non-success status; any such item fails
        // the whole request and no container is updated.
        if (errors.length() > 0) {
          error = new SalServerException(
            errors.toString(), 
            2310399385399197764L);
          myLogger.log1(error.toString());
        }
      }

      if (error == null) {
        // Update ST objects...
        conIt = containers.iterator();
        svIt = svs.iterator();
        Iterator ctIt = cts.iterator();
        // Driven by the container list, so svs and cts must each hold at least as many entries as
        // containers or next() throws.
        while (conIt.hasNext()) {
          BorgStorageVolume sv = (BorgStorageVolume)svIt.next();
          BorgStorageVolume container = (BorgStorageVolume)conIt.next();
          CopyType ct = (CopyType)ctIt.next();

          // Set containers status etc..
          // Must be done before we generate the STSyId.
          container.updateType(StorageVolumeType.ORIGINAL);
          container.setCloningInProgress(sv);
          // The source is marked as copying only after the whole request has succeeded.
          sv.myAmCopying = true;
          sv.setState(StorageObjectStateEnum.COPYING);

          StorageSynchronizedId stsyId = sv.genStSyId(container, ct);
          BorgStorageSynchronized bstsy = 
            new BorgStorageSynchronized(stsyId, sv, container);
          addBorgStorageSynchronized(bstsy);
          myLogger.eventable(
            bstsy.getStorageSynchronizedId(), 
            SalEventableEnum.OBJECT_CREATED, null);
          stSyIdList.add(bstsy.getStorageSynchronizedId());
          // Each container gets its own timestamp as it is updated.
          container.setUpdated(System.currentTimeMillis());
        } // while (conIt.hasNext()) {
      }  // if (error == null) {

      // Catch ignorable exceptions from svs.refreshFromArray() and 
      // con.refreshFromArray() until these methods properly throw 
      // defined/ignorable exceptions...
      conIt = containers.iterator();
      svIt = svs.iterator();
      // Runs whether or not the replicate failed; each pair has its own try so one failed refresh
      // does not stop the others.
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
      // Runs on success, on failure and on a lost connection alike.
      setSvUpdated();
    }  
    if (error != null) {
      throw error;
    }
    return stSyIdList;
  }

  
  // Serial numbers/vcs differences may make these results differ
  // everywhere - need to code defensively here.
  String extractMultiSnapFailures(List svs, BorgTransaction transaction) {
    StringBuffer message = new StringBuffer();
    // Any exception ends parsing and returns only the failures collected so far, so an empty
    // result means either no failures or nothing could be read.
    try {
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
        if (statusdesc.indexOf("Successful Status") < 0) {
          Iterator svIt = svs.iterator();
          String vdName = null;
          while (svIt.hasNext()) {
            BorgStorageVolume sv = (BorgStorageVolume)svIt.next();
            String svHexId = sv.getHsvId();
            // Only the trailing characters of the returned id are compared, so a padded id such as
            // "0000ABCD" matches a volume id of "ABCD".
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
            // Falls back to position: the n-th result is assumed to belong to the n-th volume in
            // svs.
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
    ArrayList stSyIdList = new ArrayList();      
    Iterator svIt = svs.iterator();
    Iterator conIt = containers.iterator();
    Iterator ctIt = cts.iterator();

    // Stops at the shortest of the three lists. An exception from any pair propagates at once and
    // the ids collected so far are not returned.
    while (svIt.hasNext() && conIt.hasNext()&& ctIt.hasNext()) {
      BorgStorageVolume sv = (BorgStorageVolume)svIt.next();
      BorgStorageVolume con = (BorgStorageVolume)conIt.next();
      CopyType ct = (CopyType)ctIt.next();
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
      // Kept outside the try so the finally block can disconnect whatever was opened.
      BorgConnection connection = null;
      try {
        connection = getCvInstance().getNewBorgConnection(
          myLogger, SalUserRoleEnum.MANAGE);
        updateAdditionalInfo(connection, null);
      }
      finally {
        if (connection != null) {
          connection.disconnect();
        }
        // The system is marked updated only after at least one refresh has taken place.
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
    // Held on the info map so concurrent refreshes cannot interleave writes to the license fields
    // and the map.
    synchronized(myAdditionalInfo) {
      myRefreshLogger.log3(
        "Updating additional info for StorageSystem EVA:" 
        + myCvInstance.getName() + ":" + getName());
      try {
        // Run first so the license sections built below show the freshly read values.
        updateLicensedCapacities(connection, getHsvId());
        // A null argument makes this method fetch the cell properties itself.
        if (storageSystemData == null) {
          BorgTransaction transaction = new BorgTransaction(connection);
          if (transaction.execRefreshTransaction
            (BorgMessages.getStorageCellPropertiesRequest(getHsvId()))) {
            storageSystemData = 
              BorgMessages.getFirstElementValue(transaction, "object");
          }
        }
        // If the cell properties could not be read, the previous "info" entry is left unchanged.
        if (storageSystemData != null) {
          StringBuffer info = new StringBuffer("<object>\n");
          info.append("    <devicehandler>" +
            "com.hp.nss.sal.device.borg.BorgDeviceHandler" +
            "</devicehandler>");
          info.append("    <managedby>" + myCvInstance.getName() + "</managedby>");

          // Without extra license info, take the feature ids from the storage cell flags
          if (!myExtraLicenseInfo) {
            String snapLicensed =
              BorgMessages.getFirstElementValue(storageSystemData, "snaplicensed");
            // Feature id is 0 for snapshot and 1 for DRM when licensed, and -1 when not.
            myBcLicFeature = snapLicensed.equalsIgnoreCase("true") ? 0 : -1;
            String drmLicensed = 
              BorgMessages.getFirstElementValue(storageSystemData, "drmlicensed");
            myCaLicFeature = drmLicensed.equalsIgnoreCase("true") ? 1 : -1;
          }
            
          // Attempt to extract capacity from storagecell
          try {
            String capacityGbStr = 
              BorgMessages.getFirstElementValue(storageSystemData, "totalstoragespace");
            // The cell reports gigabytes; for example "1.5" becomes 1536 MB. Any parse failure
            // resets the capacity to 0.
            float capacityMb = Float.parseFloat(capacityGbStr)*1024;
            myCapacityMb = (long)capacityMb;
          }
          catch (Exception ignore) {
            myLogger.logIgnoredException(ignore);
            myCapacityMb = 0;
          }

          info.append("    <licenses>\n");
          // The cv section exists only at protocol 5 and above, the only level at which its fields
          // are read.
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
          // The raw cell data is embedded as-is inside the storagecell element.
          info.append("    <storagecell>" + storageSystemData + "</storagecell>\n");
          // Merge the additional info of each controller into the storage system info.
          info.append("    <controllers>\n");
          Iterator conIt = listStorageControllers().iterator();
          while (conIt.hasNext()) {
            // A failure on one controller is logged and the loop moves on to the next.
            try {
              StorageController con = 
                getStorageController((StorageControllerId)conIt.next());
              String conInfo = con.getAdditionalInfo();
              String aOrB = BorgMessages.getFirstElementValue(conInfo, "controllername");
              // The last character of the controller name tells the controllers apart
              String lastChar = aOrB.substring(aOrB.length() - 1);
              info.append("    <controller multiple=\"" + lastChar + "\">\n");

              // Derive the array subtype from the controller model number
              String model = BorgMessages.getFirstElementValue(conInfo, "modelnumber");
              // Set once, from the first controller whose model matches; the checks run in order
              // and the first match wins.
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
          // The map entry is replaced only after the whole document has been built.
          myAdditionalInfo.put("info", info.toString());
        }
        else {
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
    // Protocol 5 and above reads cv, bc and ca licenses for one cell; 3 and 4 read bc and ca from
    // a list of all cells; below 3 nothing changes.
    if (connection.getProtocol().getValue() >= 5) {
      try {
        BorgTransaction transaction = new BorgTransaction(connection);
        if (transaction.execRefreshTransaction
          (BorgMessages.getArrayLicenseInfoRequest(storageCellId))) {
          BorgMessages.getFirstElementValue(
            transaction.getSOAPResponse(), "nodewwn", true);
          BorgMessages.getFirstElementValue(
            transaction.getSOAPResponse(), "scellid", true);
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
            // "n/a" validity is reported as evaluation with expiration -2, meaning unknown.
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
            if (myBcLicState.compareToIgnoreCase("invalid_capacity") == 0) {
              myBcLicCapacityViolated = true;
            }
            else {
              myBcLicCapacityViolated = false;
            }
            // At this protocol any state other than invalid_expired counts as a valid license,
            // including invalid_capacity.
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
      try {
        BorgTransaction transaction = new BorgTransaction(connection);
        if (transaction.execRefreshTransaction
          (BorgMessages.getLicenseInfoRequest())) {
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
            // A bad entry for one cell is logged and the search continues with the next.
            try {
              WWN64 wwn = new WWN64(wnnStr);
              // Only the cell whose node WWN equals this system's WWN is used; the first match
              // ends the search.
              if (getWwn().equals(wwn)) {
                myBcLicCapGB = extractLicenseCapacityGb(bcinfo, myBcLicCapGB);
                // Used capacity is not reported at this protocol, so it is set to -1.
                myBcUsedCapGB = -1;
                myBcLicValidity = extractLicenseValidity(bcinfo);
                myBcLicExpirationMs = extractLicenseExpirationMs(bcinfo);
                myBcLicState = extractLicenseState(bcinfo);
                // At this protocol a license counts as valid only if its capacity is above zero.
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
    // A parse failure keeps the capacity passed in.
    int ret = currCapacity;
    try {
      String validity = 
        BorgMessages.getFirstElementValue(
          licInfo, "validity", true);
      // Any other validity is treated as no valid license and gives a capacity of 0.
      if (validity.equalsIgnoreCase("permanent") 
        || validity.equalsIgnoreCase("temporary")
        || validity.equalsIgnoreCase("evaluation")) {
        String capacity = 
          BorgMessages.getFirstElementValue(
            licInfo, "capacity", true);
        // Both "unlimited" and 0 map to Integer.MAX_VALUE.
        if (capacity.equalsIgnoreCase("unlimited")) {
          ret = Integer.MAX_VALUE;
        }
        else {
          int cap = Integer.parseInt(capacity);
          // a capacity of 0 means unlimited
          if (cap == 0) {
            ret = Integer.MAX_VALUE;
          }
          // small values are taken as terabytes
          else if (cap > 0 && cap < 4) {
            // For example 3 becomes 3072 GB.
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


}
