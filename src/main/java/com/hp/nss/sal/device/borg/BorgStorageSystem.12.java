package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.config.StorageSystemConfigurationBeanI;
import com.hp.nss.sal.device.SalManagementPath;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.ArraySpecificPerformanceAPI;
import com.hp.nss.storage.ConsistencySetDestinationMode;
import com.hp.nss.storage.ConsistencySetSourceMode;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageSystemStateEnum;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class BorgStorageSystem extends BaseStorageSystem implements StorageSystem {

    /**
     * Integer.MAX_VALUE marks an unlimited licence, both for evaluation and for "unlimited". An
     * unrecognised validity gives 0. Any exception, such as a non-numeric capacity, returns
     * currCapacity unchanged.
     */
    private int extractLicensedCapacityGb(String licInfo, int currCapacity) {
        int ret = currCapacity;
        try {
            String validity = BorgMessages.getFirstElementValue(licInfo, "validity", true);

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
        long ret = currCapacity;

        try {
            String usedCapacity = BorgMessages.getFirstElementValue(licInfo, "usedcapacity", true);

            // An empty value, "unknown" or "n/a" counts as zero used capacity. A parse failure
            // instead keeps currCapacity.
            if (usedCapacity.length() < 1 || usedCapacity.equalsIgnoreCase("unknown") || usedCapacity.equalsIgnoreCase("n/a")) {
                ret = 0;
            } else {
                float floatValue = Float.parseFloat(usedCapacity);

                // The value is scaled by 1024 and truncated toward zero, so "1.5" gives 1536 and
                // "0.0005" gives 0. The cast to int happens before widening to long, so results
                // beyond Integer.MAX_VALUE are capped there.
                ret = (int) (floatValue * 1024);
            }

        } catch (Exception ex) {
            myLogger.logIgnoredException(ex);
        }

        return ret;
    }

    /**
     * Returns an empty string when the state cannot be determined or an exception occurs.
     */
    private String extractLicenseState(String licInfo) {
        String licenseState = "";

        try {
            // From BORG protocol 5 the array reports the state directly. The state stays empty
            // when the licensestate element is not present.
            if (myCvInstance.getBorgProtocol().getValue() >= 5) {
                if (licInfo.indexOf("licensestate") > 0) {
                    licenseState = BorgMessages.getFirstElementValue(licInfo, "licensestate", true);
                }
            } else {
                // Older protocols have no state element, so the state is derived from validity.
                // Only "invalid" maps to "no_license"; every other value, including unknown ones,
                // maps to "good".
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
        // Results: -1 means permanent, 0 means some date field is "n/a", and -3 means unknown or
        // unparsable. Otherwise it is epoch milliseconds at the end of the expiry day.
        long ret = -3;

        try {
            String validity = BorgMessages.getFirstElementValue(licInfo, "validity", true);

            if (validity.equalsIgnoreCase("permanent")) {
                ret = -1;       // infinite
            } else if (validity.equalsIgnoreCase("temporary") || validity.equalsIgnoreCase("evaluation")
                    || validity.equalsIgnoreCase("invalid")
                    || validity.equalsIgnoreCase("unknown")) {
                // Only these four validity values carry a date. Any other value, or a failure
                // before an assignment, leaves the -3 result. Permanent gives -1.
                String day = BorgMessages.getFirstElementValue(licInfo, "day", true);
                String month = BorgMessages.getFirstElementValue(licInfo, "month", true);
                String year = BorgMessages.getFirstElementValue(licInfo, "year", true);

                if (day.length() > 0 && month.length() > 0 && year.length() > 0) {
                    if (year.equalsIgnoreCase("n/a")
                            || month.equalsIgnoreCase("n/a")
                            || day.equalsIgnoreCase("n/a")) {
                        // An "n/a" field then makes the parseInt calls below throw. The exception
                        // is swallowed, so the method returns 0 rather than -3.
                        ret = 0;
                    }

                    int dayInt = Integer.parseInt(day);
                    int monthInt = Integer.parseInt(month) - 1;     // Gregorian Calendar expects 0 to 11
                    int yearInt = Integer.parseInt(year);

                    // A zero or negative field, or month "0", skips the calendar and keeps the
                    // earlier result. A month of "1" becomes 0, which is January.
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
        // An exception leaves the empty string, so callers cannot tell a missing element from an
        // empty one.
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
        boolean ret = false;

        // Each feature value is enabled only from a minimum BORG protocol and VCS version. Values
        // not listed, and those set to false, are never offered.
        switch (feature.getValue()) {
            case 1:
            case 2:
            case 3:
                ret = (myCvInstance.getBorgProtocol().getValue() >= 2  && myVcsVersion.getValue() >= 3);
                break;

            case 4:
                // This feature is an upper bound: only VCS versions up to 4 have it, whatever the
                // protocol.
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
                // This case gives the same result as the protocol 2 / VCS 4 group above.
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

    void addFeatureIfAvailable(List list, StorageArrayFeatureEnum feature) {
        if (arrayFeatureAvailable(feature)) {
            list.add(feature);
        }
    }


    /**************************************************************************************
     * CS Modes handling
     **************************************************************************************/
    boolean csSourceModeAvailable(ConsistencySetSourceMode mode) {
        boolean ret = false;
        // Source modes not listed here are reported as unavailable.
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

    void addCsSourceModeIfAvailable(List list, ConsistencySetSourceMode mode) {
        if (csSourceModeAvailable(mode)) {
            list.add(mode);
        }
    }

    /**
     * With no target, only this array is checked. Otherwise the mode must be supported by both
     * ends of the replication.
     */
    void addCsSourceModeIfAvailableForBothEnds(BorgStorageSystem target, List list, ConsistencySetSourceMode mode) {
        if (target == null) {
            if (csSourceModeAvailable(mode)) {
                list.add(mode);
            }
        } else {
            if (target.csSourceModeAvailable(mode) && this.csSourceModeAvailable(mode)) {
                list.add(mode);
            }
        }
    }

    boolean csDestModeAvailable(ConsistencySetDestinationMode mode) {
        boolean ret = false;
        // Destination modes not listed here are reported as unavailable.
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

    void addCsDestinationModeIfAvailable(List list, ConsistencySetDestinationMode mode) {
        if (csDestModeAvailable(mode)) {
            list.add(mode);
        }
    }

    /**
     * With no source, only this array is checked. Otherwise the mode must be supported by both
     * ends of the replication.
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
        // The comparison is exact and case-sensitive. An empty list always yields true.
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
     * Null entries and deleted volumes never clash. With ignoreSnapNames set, only original and
     * container volumes are compared.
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
     * Null entries and deleted groups are skipped, so a deleted group's name can be reused.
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
        // The default is dead. Only a "managed by another agent" reply for a known array turns the
        // result true.
        boolean deadToCV = true;

        // The probe runs only for an array not yet known, or for a managed array reported from a
        // different host address. Otherwise the method returns false without contacting the array.
        if (bss == null || (bss.myIsManagedFlag && ! hostIp.equalsIgnoreCase(bss.hostIp))) {
            try {
                BorgConnection connection = bapp.getNewBorgConnection(sl, SalUserRoleEnum.VIEW_ONLY);

                if (connection.connect()) {
                    // We managed to connect : assume alive and we have a connection
                    BorgTransaction transaction = new BorgTransaction(connection);

                    // Probe with a folder request; a failure description tells how the array is managed
                    if (!transaction.execRefreshTransaction(BorgMessages.getFolderRequest(bss.getHsvId(), "0101010101010101010101010101010101010101"))) {
                        String desc = transaction.getResponseDecription();
                        if (desc.indexOf("managed by another agent") > 0) {

                            if (bss != null) {
                                deadToCV = false;

                            // Only the first switch to unmanaged records the reporting host and
                            // clears the flag. The message is logged at level 1 once, and later
                            // repeats go to level 3.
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
                                    String msg = "StorageSystem " + arrayName + " cannot be accessed by CV";
                                    sl.log3(msg);
                                    deadToCV = true;            // this is dead
                        }
                    }
                }
            } catch (BadConnection bc) {
                // The incommunicado flag makes a communication failure log only once per array,
                // and only before any refresh update has been counted.
                if (bss != null && !bss.myStorageCellIncomunicado) {
                    bss.myStorageCellIncomunicado = true;
                    if (bss.myUpdatedRefreshCount == 0) {
                        sl.logException("checkManagement() for StorageSystem EVA:" + bss.getName() +" communication failure", bc);
                        bss.myRefreshCount ++;
                    }
                }
            } catch (Exception ex) {
                // Any other failure is logged and the array is reported as dead.
                sl.logIgnoredException(ex);
            }
        }

        // True means the array is reachable but managed elsewhere. False covers both dead and not
        // probed.
        return (! deadToCV);
    }


    /**************************************************************************************
     * Factory methods
     **************************************************************************************/
    public ArraySpecificPerformanceAPI getArraySpecificPerformanceAPI() throws SalServerException {
        return new EvaPerfConnector(this, false);
    }


    /**************************************************************************************
     * Management state
     **************************************************************************************/
    boolean isManaged() {
        return myIsManagedFlag;
    }

    /**
     * The log entry and timestamp bump happen only on a real transition. They also wait for at
     * least one refresh, so the initial state does not look like a change.
     */
    void setUnmanaged() {
        if (myIsManagedFlag) {
            myLogger.log1("StorageSystem '" + getName() + "' is no longer managed");
            if (myRefreshCount > 0) setSsUpdated();
        }
        myIsManagedFlag = false;
    }

    /**
     * The log entry and timestamp bump happen only on a real transition, and only after at least
     * one refresh has run.
     */
    void setManaged() {
        if (! myIsManagedFlag) {
            myLogger.log1("StorageSystem '" + getName() + "' management is back");
            if (myRefreshCount > 0) setSsUpdated();
        }
        myIsManagedFlag = true;
    }

    void updateConfigBean() {
        // Nothing is done when no configuration bean is attached.
        if (myStorageSystemConfigurationBean != null) {
            myStorageSystemConfigurationBean.setAlias(getName());
            myStorageSystemConfigurationBean.setState(getState().toString());
        }

    }


    /**************************************************************************************
     * Miscelaneous
     **************************************************************************************/
    private void setRefreshThreadState(String state, boolean logIt) {
        // Nothing happens without a management path or refresh task. Failures are printed, not
        // propagated, so a refresh is never aborted by thread-state reporting.
        BorgManagementPath mp = (BorgManagementPath) getManagementPath();

        if (mp != null && mp.myRefreshTask != null) {
            try {
                mp.myRefreshTask.setThreadState("Refreshing," + state, logIt);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    boolean bcLicensed() {
        return this.myBcValidLicense;
    }

    boolean caLicensed() {
        return this.myCaValidLicense;
    }

    boolean bcLicCapacityViolated() {
        return this.myBcLicCapacityViolated;
    }

    boolean caLicCapacityViolated() {
        return this.myCaLicCapacityViolated;
    }

    /**
     * VCS version 4 and later doubles the limit, from 128 to 256.
     */
    int getMaxDrVDs() {
        if (this.myVcsVersion.getValue() >= 4) {
            return 256;
        } else {
            return 128;
        }

    }

    /**
     * VCS version 4 and later allows two links instead of one.
     */
    int getMaxRemoteReplicationLinks() {
        if (this.myVcsVersion.getValue() >= 4) {
            return 2;
        } else {
            return 1;
        }

    }

    /**
     * VCS version 4 and later raises the limit from 8 to 32 volumes.
     */
    int getMaxStorageVolumesInConsistencySet() {

        if (this.myVcsVersion.getValue() >= 4) {
            return 32;
        } else {
            return 8;
        }
    }

    /**
     * connectionFailureMessage also logs the text at level 1, so every thrown connection error is
     * logged once.
     */
    private void throwSSEConnectionException(String operation, BadConnection ex) throws SalServerException {
        SalServerException e = new SalServerException(
                connectionFailureMessage(operation, ex),
                2310399385399197740L);
        throw e;
    }

    private String connectionFailureMessage(String operation, BadConnection ex) {
        StringBuffer error = new StringBuffer(
            		             CvInstance.ourExtApiName + " communication error for storage system " + this.getName() +
            		             " performing " + operation);
        // With a null exception, the message names only the operation and the storage system.
        if (ex != null) {
            error.append(", details: " + ex.toString());
        }
        myLogger.log1(error.toString());
        return error.toString();
    }

    private void throwSSException(String description, long errorCode) throws SalServerException {
        SalServerException ex = new SalServerException(description, errorCode);
        myLogger.logException("Throwing exception", ex);
        throw ex;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            myLogger.log3("BorgStorageSystem " + getName() + " is being garbage collected");
        } finally {
            // Kept in finally so the superclass finalizer runs even if logging throws.
            super.finalize();        // we call super.finalize
        }
    }

    /**
     * All update timestamps are written under one shared lock object.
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

    void setHwUpdated() {
        synchronized (myTimestampUpdateSyncObj) {
            myHwLastUpdateTimestamp = System.currentTimeMillis();
        }
    }

    void setDrUpdated() {
        synchronized (myTimestampUpdateSyncObj) {
            myDrLastUpdateTimestamp = System.currentTimeMillis();
        }
    }

    Object ssCacheSync = new Object();
    protected SalManagementPath mySmp;
    //The unique array hsvId
    private String myHsvId;
    /**
     * This stays VUNKNOWN until set. Feature, mode and limit checks compare its numeric value.
     */
    private VcsVersionEnum myVcsVersion = VcsVersionEnum.VUNKNOWN;
    private int myArraySubtype = 0;
    private long myCapacityMb = 0;

    private Object myTimestampUpdateSyncObj = new Object();
    private long mySsLastUpdateTimestamp = 0;
    private long mySvLastUpdateTimestamp = 0;
    private long mySpLastUpdateTimestamp = 0;
    private long myDdLastUpdateTimestamp = 0;
    private long myHostsLastUpdateTimestamp = 0;
    private long myFoldersLastUpdateTimestamp = 0;
    private long myHwLastUpdateTimestamp = 0;
    private long myDrLastUpdateTimestamp = 0;
    private long myLastRefreshElapsed_ms = 0;

    private boolean myChangesOnlyMode = false;

    private StorageSystemConfigurationBeanI myStorageSystemConfigurationBean = null;

    private String myDrGroupRootFolderHsvId = "0808080808080808080808080808080808080808";
    private String myHostFolderHsvId = "0404040404040404040404040404040404040404";

    private boolean myExtraBorgDebug;
    private boolean myRsmModelMode = false;

    private SalLoggerI myLogger;
    private SalLoggerI myRefreshLogger;

    private String myManagerHostName = "";

    private String myManagerHostIp = "";

    CvInstance myCvInstance;
    private String myFirmwareVersion = "unknown";
    private String myUnmanaged_firmwareversion = "";
    private String myUnmanaged_internalstatus = "";

    private BorgStorageSystemState myBState = new BorgStorageSystemState();

    private Object myRefreshSyncObj = new Object();
    private long myDeletedTime = 0;
    /**
     * Starts as managed. setManaged, setUnmanaged and checkManagement move it.
     */
    private boolean myIsManagedFlag = true;

    private long myUpdatedRefreshCount = 0;
    private long myRefreshCount = 0;
    private long myRefreshCompleteCount = 0;
    private String myBridgeUid = "";
    private String myComments = "";

    private StorageSystemStateEnum myOperationalState = StorageSystemStateEnum.INITIALIZING;
    private BorgPerformanceMonitor myPerfMon;
    /**
     * This is set on the first communication failure in checkManagement, to suppress repeated
     * logging.
     */
    private boolean myStorageCellIncomunicado = false;
    private static int MAX_NAME_LEN = 32;

    // Place to cache our fabricated ungrouped storage pool
    StoragePoolId myFabricatedUngoupedPoolId = null;

    private boolean myExtraLicenseInfo = false;
    private int myCaLicFeature = 1;
    private int myBcLicFeature = 0;
    private int myCvLicFeature = 2;
    private boolean myBcValidLicense = false;
    private boolean myCaValidLicense = false;
    private boolean myBcLicCapacityViolated = false;
    private boolean myCaLicCapacityViolated = false;
    /**
     * -1 follows the same convention as extractLicenseExpirationMs, where it means permanent or no
     * expiry.
     */
    private long myCaLicExpirationMs = -1;
    private long myBcLicExpirationMs = -1;
    private long myCvLicExpirationMs = -1;
    /**
     * -1 marks capacities that have not been read yet. Integer.MAX_VALUE from the extractors means
     * unlimited.
     */
    private int myCaLicCapGB = -1;
    private int myBcLicCapGB = -1;
    private int myCvLicCapGB = -1;
    private long myCvUsedCapGB = -1;
    private long myBcUsedCapGB = -1;
    private long myCaUsedCapGB = -1;
    private String myCvLicState = "";
    private String myBcLicState= "";
    private String myCaLicState = "";
    private String myCvLicValidity = "";
    private String myBcLicValidity = "";
    private String myCaLicValidity = "";

    String hostIp = "";

    
    private ArrayList myPreferredPortSettings = new ArrayList();

    // BORG Provider Caches
    UnlockableProtectedHashMap myHostComputerSystemsCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStorageCabinetCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStorageVolumesCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myFolderCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStorageDiskDriveCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStorageDiskShelfCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStorageControllerShelfCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStorageControllerCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myStoragePoolsCache = new UnlockableProtectedHashMap();
    UnlockableProtectedHashMap myDrmGroupsCache = new UnlockableProtectedHashMap();

    private UnlockableProtectedHashMap myRefreshInfo = new UnlockableProtectedHashMap();
    private UnlockableProtectedHashMap myAdditionalInfo = new UnlockableProtectedHashMap();

    private UnlockableProtectedHashMap myStorageSynchronizedCache = new UnlockableProtectedHashMap();

    // This is a hashtable with key (String) = LUN id and references a Storage Volume
    private ProtectedHashMap myStorageVolumesLunIdIndex = new ProtectedHashMap();

}
