package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseConsistencySet;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.AsyncLogLimitEnum;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.PreferredPortEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageSynchronizedId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BorgDrmGroup extends BaseConsistencySet implements
    ConsistencySet {

  /**
   * Parses pairs of hex digits into a byte array whose length is always drg.myMetadataLen.
   * Example: "0a01" with a length of 4 gives {0x0a, 0x01, 0, 0}. A non-hex pair throws
   * NumberFormatException, and a null string throws NullPointerException.
   */
  private static byte[] decodeMetadata(String sHex, BorgDrmGroup drg) {
    byte[] ret = new byte[drg.myMetadataLen];
    int i, o;
    // The (i + 1) test keeps substring from reading past the end, so an odd trailing digit is
    // dropped. Digits beyond the array length are ignored.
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
   * The result is always METADATA_LEN * 2 characters long. Bytes beyond METADATA_LEN are ignored,
   * and short input is padded with '0', so {0x01} gives "01000000".
   */
  String encodeMetadata (byte[] bytes) {
    StringBuffer ret = new StringBuffer();
    int i, o;
    for (i = 0, o = 0; i < bytes.length && o < METADATA_LEN * 2; i++, o += 2) { // two hex chars per byte
      // Masking with 0xff stops sign extension: byte -1 becomes "ff", not "ffffffff".
      String hexByte = Integer.toHexString(bytes[i] & 0xff);
      // toHexString drops the leading zero, so 0x05 would otherwise give "5" and shift every later
      // byte.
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

  @Override
  protected void finalize()
    throws Throwable {
    // super.finalize runs in the finally block, so it still runs if the logger throws.
    try {
      myLogger.garbageCollected(getStorageObjectId());
    } finally {
      super.finalize();
    }
  }

  /**
   * The relationship is looked up lazily. Relinking happens only once it already knows at least
   * one side.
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
      // The peer is searched for on the cell named by myTargCellHsvId and matched by remote
      // invariant id. If none is found, the other side is set to null.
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
            // The first match wins.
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

  private StorageSynchronizedId genStSyId(String uid, BorgDrmGroup src,
                                          BorgDrmGroup trg, String stsyName) {
    StorageObjectId srcId = null;
    StorageObjectId trgId = null;

    if (src != null) srcId = src.getStorageObjectId();
    if (trg != null) trgId = trg.getStorageObjectId();

    // The id is "BorgStSy:" plus uid. A missing side gives a null source or target id.
    return new StorageSynchronizedId("BorgStSy:" + uid,
        stsyName, srcId, trgId, CopyType.REMOTE_COPY_DEFAULT);
  }

  /**
   * A non-source group reports the source group's setting when the source is known, and otherwise
   * its own. The next two methods follow the same rule.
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

  long getLastDrChangeTime() {
    if (myBstsy != null) {
      BorgDrmGroup src = myBstsy.getSourceBorgDrmGroup();
      BorgDrmGroup trg = myBstsy.getTargetBorgDrmGroup();
      // If either side is unknown, or both times are equal, this group's own time is returned.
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
   * Returns true when the other side is unknown, is this same group, or differs in link or suspend
   * state (compared without case). Otherwise it returns the flag set by requestUpdate.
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
    // This is reached with a null peer only, because every non-null peer case has already returned
    // or fallen through.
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

  private void throwSSEConnectionException(String operation, BadConnection ex)
    throws SalServerException {
    SalServerException e =
    new SalServerException(connectionFailureMessage(operation, ex),
                           2310399385399197740L);
    throw e;
  }

  private String connectionFailureMessage(String operation, BadConnection ex) {
    // Every call logs the message at level 1 before returning it.
    StringBuffer error = new StringBuffer(CvInstance.ourExtApiName +
      " communication error for replication group " + getName() + " performing " + operation);
    if (ex != null) {
      error.append(", details: " + ex.toString());
    }
    myLogger.log1(error.toString());
    return error.toString();
  }

  /**
   * The target is returned when this group is the source, and the source otherwise. With no
   * relationship the result is null.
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
    // Live values are fetched only above a protocol level: 1 for these four, 3 for the next four,
    // and 4 for the rest. Below that, the cached string is returned unchanged.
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
    // When the protocol is 1 or lower, every getter returns its cached field, so this is always
    // false. Logstate, the transmit values and drmgrouponlinensc are not compared.
    return !getLatestDrmodeStr().equals(myDrmodeStr) ||
      !getLatestSuspendstateStr().equals(mySuspendstateStr) ||
      !getLatestLinkstateStr().equals(myLinkstateStr) ||
      !getLatestFullcopystateStr().equals(myFullcopystateStr) ||
      !getLatestWritemoderequestedStr().equals(myWritemoderequestedStr) ||
      !getLatestWritemodeStr().equals(myWritemodeStr) ||
      !getLatestFailsafeStr().equals(myFailsafeStr);
  }

  private boolean getLatestIAmSource() {
    String drmodeStr = this.getLatestDrmodeStr();
    // The comparison is exact and case-sensitive. An empty or unrecognised drmode counts as not
    // source.
    if (drmodeStr.compareTo("source") == 0 || drmodeStr.compareTo("master") == 0) {
      return true;
    }
    return false;
  }

  // now, member vars, first the drmdata ones!
  private String myDrmodeStr = "";
  private String myFailsafeStr = "";
  private String myLinkstateStr = "";
  private String myLogstateStr = "";
  private String myFullcopystateStr = "";
  private String myTotaltransmitStr = "";
  private String myWritemoderequestedStr = "";
  private String myWritemodeStr = "";
  String mySuspendstateStr = "";
  private String myDrmgrouponlinenscStr = "";

  private HashMap myPassthroughData = new HashMap();
  private final static String[] myPassthroughTags = {"logdiskdiskgroupid",
                "drmgroupinternaluid", "drmlogsize", "currentpercentloglevel",
                "loglimitparameter", "drmgroupcopystatecomplete",
                "drmgroupgeneration", "logresergsn", "usedlogdatablocks",
                "objectname", "maxcmdlogsize", "logresetgsn",
                "drmlogdiskgroupidsrc", "drcomments"};

  /**
   * The low two bits hold one of the values below, and the inverse mask keeps the other six bits.
   * Example: 0x05 & METADATA_MASK is 1, which is METADATA_HOME_VAL.
   */
  final static int METADATA_INVERSE_MASK = 0xfc;
  final static int METADATA_MASK         = 0x03;

  final static int METADATA_UNINIT_VAL =  0x0;
  final static int METADATA_HOME_VAL   =  0x1;
  final static int METADATA_AWAY_VAL   =  0x2;

  private int     myBorgProtocolVal = 0;
  private long    myRefreshReadTs = 0;
  private boolean myUpdateRequested= false;

  private long myBorgModifyTime = 0;
  private int myBorgDelayAfterAddMember = 10000; // milliseconds
  private long myLastMemberChangeTime = System.currentTimeMillis();
  private long myDeletedTime = 0;

  // to remember target cs hsv id, remote invariant id for reconcilation
  private String myTargCellHsvId = "";
  private String myRemInvariantId = "";

  final BorgStorageSystem myStorageSystem;
  ArrayList myStorageVolumes = new ArrayList(50);
  private SalLoggerI myLogger;
  BorgStorageSynchronized myBstsy = null;

  private String myHexUid   = "";
  private String myAccessMode = "";
  private String myLocalFailsafeLockSetting = "";
  private String myComments = "";

  byte[]  myMetadata = null;
  private int     myMetadataLen;
  private int     METADATA_LEN   = 4; // bytes; encoded as a String it has 2 chars per byte
  String  myPMask = "";

  private StorageObjectStateEnum  myOperationalState = StorageObjectStateEnum.UNKNOWN;
  private PreferredPortEnum       myPrefPort         = PreferredPortEnum.PREFPORT_NONE;

  private long mySuggestedSynchLogSize = 0;
  private long mySuggestedAsynchLogSize= 0;
  private AsyncLogLimitEnum        myEALogLimitParameter = AsyncLogLimitEnum.UNKNOWN;
  private long    myEALogUserDataPortion_MB = 0;
  private int     myEALogPercentFull      = 0;

  private long  myEALogTransactionsInLog        = 0;
  private float myEADrainRate_mbs               = 0.0f;
  private long  mylastEADrainRateSampleTime     = 0;
  private boolean myEAAsyncRundown              = false;
  private int   myMembersCopying                = 0;

  private boolean myModeIsEA = false;

  // Additional Info fields
  private long myAI_RequestedLogSize_MB = 0;

  private long myLastlogdiskusedstoragespace = 0;
  private long myAI_logdiskusedstoragespace    = 0;
  private long myAI_logdiskreservedcapacity    = 0;
  private long myAI_drmMaxLogSize   = 0;
  private static long myAI_drmMinLogSizeLimit = 136;
  private static long myAI_drmMaxLogSizeLimit = 2000000;
  private String myAI_logdiskdiskgroupname = "not available";

  private String myAI_lefttransmit           = "0";
  private String myAI_percenttransmit        = "0";

  private String myAutoSuspend = "";

  private String mySrcLogDiskId  = "";
  private String myDestnLogDiskId= "";

  String myParentId = "";
  private long myRTime = 0;
}
