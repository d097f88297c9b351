package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.ManagementPointStateEnum;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.storage.AccessPoint;
import com.hp.nss.storage.AccessPointType;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageSystemStateEnum;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Storage system backed by a CvInstance. State, access URL and action availability are derived
 * from that instance, from license checks and from array features.
 */
public class BorgStorageSystem extends BaseStorageSystem implements StorageSystem
{
    private SalLoggerI myLogger;
    /**
     * Source of the disabled flag, adapter state, host, protocol and port used by getState() and
     * getAccessPoint().
     */
    CvInstance myCvInstance;
    /**
     * Starts managed; while false, getState() reports UNMANAGED unless an earlier check matches
     * first.
     */
    private boolean myIsManagedFlag = true;
    /**
     * Zero means no refresh has completed; getState() then turns a NORMAL operational state into
     * INITIALIZING.
     */
    private long myUpdatedRefreshCount = 0;
    /**
     * Starts INITIALIZING, which getState() returns once the earlier checks pass.
     */
    private StorageSystemStateEnum myOperationalState =
        StorageSystemStateEnum.INITIALIZING;
    /**
     * When true, getState() reports BAD_CONNECTION even if the adapter itself is connected.
     */
    private boolean myStorageCellIncomunicado = false;
    /**
     * Only its size is read here; a size of zero disables remote replica deletion.
     */
    UnlockableProtectedHashMap myDrmGroupsCache = new UnlockableProtectedHashMap();


    /**
     * Builds a new list on every call. The fifteen base actions are always present. The rest are
     * appended only when arrayFeatureAvailable() reports their feature, and this order is the
     * order actionsAvailable() returns.
     */
    public List relevantActions() {
        ArrayList actions = new ArrayList();
        actions.add(StorageObjectActionEnum.SET_NAME);
        actions.add(StorageObjectActionEnum.SET_COMMENTS);
        actions.add(StorageObjectActionEnum.LOW_LEVEL_REFRESH);
        actions.add(StorageObjectActionEnum.ADD_PRESENTATION);
        actions.add(StorageObjectActionEnum.REMOVE_PRESENTATION);
        actions.add(StorageObjectActionEnum.CREATE_STORAGE_VOLUME);
        actions.add(StorageObjectActionEnum.DELETE_STORAGE_VOLUME);
        actions.add(StorageObjectActionEnum.CREATE_PRESENTATION_TARGET);
        actions.add(StorageObjectActionEnum.DELETE_PRESENTATION_TARGET);
        actions.add(StorageObjectActionEnum.SET_STORAGE_VOLUME_WRITE_CACHE_MODE);
        actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT);
        actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED);
        actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPCLONE);
        actions.add(StorageObjectActionEnum.CREATE_EVA_REMOTE_REPLICA);
        actions.add(StorageObjectActionEnum.DELETE_EVA_REMOTE_REPLICA);
        // One feature gates four container actions together.
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.CREATE_EVA_CONTAINER)) {
            actions.add(StorageObjectActionEnum.CREATE_EVA_CONTAINER);
            actions.add(StorageObjectActionEnum.DELETE_EVA_CONTAINER);
            actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER);
            actions.add(StorageObjectActionEnum.CONVERT_EVA_VD_TO_CONTAINER);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER)) {
            actions.add(StorageObjectActionEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER)) {
            actions.add(StorageObjectActionEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER_NON_VALIDATED)) {
            actions.add(StorageObjectActionEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_PREFERRED_PORT)) {
            actions.add(StorageObjectActionEnum.SET_EVA_PREFERRED_PORT);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_SNAPSHOT_RESTORE)) {
            actions.add(StorageObjectActionEnum.EVA_SNAPSHOT_RESTORE);
        }
        if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE)) {
            actions.add(StorageObjectActionEnum.CREATE_EVA_MIRROR_CLONE);
        }

        if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_CONVERT_SNAP_TO_VD)) {
            actions.add(StorageObjectActionEnum.CONVERT_EVA_SNAP_TO_VD);
        }

        if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_SNAPSHOT_RESTORE)) {
            actions.add(StorageObjectActionEnum.EVA_MIRROR_SNAPSHOT_RESTORE);
        }

        return actions;
    }


    /**
     * Returns one availability entry per relevant action, in the same order, each chosen from the
     * current license, capacity and feature state.
     */
    public List actionsAvailable() {
        ArrayList avail = new ArrayList();
        // Each case number must equal the getValue() of the action whose availability it adds; a
        // value with no case falls to default and adds nothing, so this list can be shorter than
        // relevantActions().
        for (Iterator actionIt=relevantActions().iterator(); actionIt.hasNext(); ) {
            StorageObjectActionEnum action = (StorageObjectActionEnum)actionIt.next();
            int actVal=0;
            actVal=action.getValue();
            switch (actVal) {
                case 1:
                    avail.add(StorageObjectActionAvailabilityEnum.SET_NAME_AVAILABLE);
                break;
                case 2:
                    avail.add(StorageObjectActionAvailabilityEnum.SET_COMMENTS_AVAILABLE);
                break;
                case 3:
                    avail.add(StorageObjectActionAvailabilityEnum.LOW_LEVEL_REFRESH_AVAILABLE);
                break;
                case 4:
                    avail.add(StorageObjectActionAvailabilityEnum.ADD_PRESENTATION_AVAILABLE);
                break;
                case 5:
                    avail.add(StorageObjectActionAvailabilityEnum.REMOVE_PRESENTATION_AVAILABLE);
                break;
                case 6:
                    avail.add(StorageObjectActionAvailabilityEnum.CREATE_STORAGE_VOLUME_AVAILABLE);
                break;
                case 7:
                    avail.add(StorageObjectActionAvailabilityEnum.DELETE_STORAGE_VOLUME_AVAILABLE);
                break;
                case 8:
                    avail.add(StorageObjectActionAvailabilityEnum.CREATE_PRESENTATION_TARGET_AVAILABLE);
                break;
                case 9:
                    avail.add(StorageObjectActionAvailabilityEnum.DELETE_PRESENTATION_TARGET_AVAILABLE);
                break;
                case 10:
                    avail.add(StorageObjectActionAvailabilityEnum.SET_STORAGE_VOLUME_WRITE_CACHE_MODE_AVAILABLE);
                break;
                case 20:
                    // Capacity violation is tested before the license, so a licensed array over
                    // its capacity still reports the capacity-violated entry, never the available
                    // one.
                    if (bcLicCapacityViolated()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_CAPACITY_VIOLATED);
                    } else if (bcLicensed()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_AVAILABLE);
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_LICENSED);
                    }
                break;
                case 21:
                    if (bcLicCapacityViolated()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_CAPACITY_VIOLATED);
                    } else if (bcLicensed()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_AVAILABLE);
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_LICENSED);
                    }
                break;
                case 22:
                    if (bcLicCapacityViolated()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_CAPACITY_VIOLATED);
                    } else if (bcLicensed()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_AVAILABLE);
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_LICENSED);
                    }
                break;
                case 23:
                    if (caLicCapacityViolated()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE_CAPACITY_VIOLATED);
                    } else if (caLicensed()) {
                        // Even when licensed and within capacity, creation is refused once
                        // maxDrGroupsReached() is true, giving the reached-capacity entry instead.
                        if (!maxDrGroupsReached()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_REACHED_CAPACITY_FOR_STORAGE_SYSTEM);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_LICENSED);
                    }
                break;
                case 24:
                    // Delete is offered only while the DR group cache holds at least one entry; an
                    // empty cache gives the no-remote-replicas entry.
                    if (myDrmGroupsCache.size() > 0) {
                        avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_AVAILABLE);
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_NO_REMOTE_REPLICAS);
                    }
                break;
                // Container cases add only the available entry with no license or capacity check;
                // relevantActions() adds them only when the container feature is present.
                case 30:
                    avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_CONTAINER_AVAILABLE);
                break;
                case 31:
                    avail.add(StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_AVAILABLE);
                break;
                case 32:
                    avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_CONTAINER_AVAILABLE);
                break;
                case 33:
                    if (bcLicCapacityViolated()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
                    } else if (bcLicensed()) {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_AVAILABLE);
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_LICENSED);
                    }
                break;
                case 80:
                    // The feature is tested again here, so this method picks the not-available
                    // entry by itself whatever list it iterates.
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.SNAPSHOT_TO_EVA_CONTAINER)) {
                        if (bcLicCapacityViolated()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
                        } else if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE);
                    }
                break;
                case 81:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER)) {
                        if (bcLicCapacityViolated()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
                        } else if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_AVAILABLE);
                    }
                break;
                case 82:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER_NON_VALIDATED)) {
                        if (bcLicCapacityViolated()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_AVAILABLE_CAPACITY_VIOLATED);
                        } else if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_AVAILABLE);
                    }
                break;
                case 90:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION)) {
                        if (caLicCapacityViolated()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_ADVANCED_ASYNC_REMOTE_REPLICATION_NOT_AVAILABLE_CAPACITY_VIOLATED);
                        } else if (caLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_ADVANCED_ASYNC_REMOTE_REPLICATION_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_ADVANCED_ASYNC_REMOTE_REPLICATION_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_ADVANCED_ASYNC_REMOTE_REPLICATION_NOT_AVAILABLE);
                    }
                break;
                case 100:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_CLONE)) {
                        if (bcLicCapacityViolated()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_CAPACITY_VIOLATED);
                        } else if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE);
                    }
                break;
                // Unlike the create cases, restore checks only the license, with no
                // capacity-violation test.
                case 101:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_SNAPSHOT_RESTORE)) {
                        if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE);
                    }
                break;
                // The preferred port setting is gated on the ca license, not the bc license used
                // by the snapshot cases.
                case 106:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_PREFERRED_PORT)) {
                        if (caLicensed()) {
                             avail.add(StorageObjectActionAvailabilityEnum.SET_EVA_PREFERRED_PORT_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.SET_EVA_PREFERRED_PORT_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.SET_EVA_PREFERRED_PORT_NOT_AVAILABLE);
                    }
                break;
                case 200:
                    // always reported as not available
                    avail.add(StorageObjectActionAvailabilityEnum.CONVERT_EVA_SNAP_TO_VD_NOT_AVAILABLE);
                break;
                case 201:
                    if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MIRROR_SNAPSHOT_RESTORE)) {
                        if (bcLicensed()) {
                            avail.add(StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_AVAILABLE);
                        } else {
                            avail.add(StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_LICENSED);
                        }
                    } else {
                        avail.add(StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_AVAILABLE);
                    }
                break;
                default:
            }
        }
        return avail;
    }

    /**
     * Shares the result of actionsAvailable(), so changes there apply to both.
     */
    public List assocActionsAvailable() {
        // note assoc actions same as base actions for
        // EVA's flavor of BorgSS
        return actionsAvailable();
    }

    /**
     * Returns the raw count; callers see 0 until a refresh has been recorded.
     */
    public long getUpdatingRefreshCount() {
        return myUpdatedRefreshCount;
    }

    
    /**
     * Checks run in priority order: disabled, adapter authorization failure, adapter bad
     * connection, deleted, cell out of contact, unmanaged, then the operational state. A disabled
     * instance reports DISABLED even if its connection is also bad.
     */
    public StorageSystemStateEnum getState() {
        if (myCvInstance.isDisabled()) {
            return StorageSystemStateEnum.DISABLED;
        }
        ManagementPointStateEnum adapterState = myCvInstance.getState();
        // An authorization failure maps to UNKNOWN rather than BAD_CONNECTION.
        if (adapterState.equals(ManagementPointStateEnum.AUTHORIZATION_FAILURE)) {
            return StorageSystemStateEnum.UNKNOWN;
        }
        if (adapterState.equals(ManagementPointStateEnum.BAD_CONNECTION)) {
            return StorageSystemStateEnum.BAD_CONNECTION;
        }
        if (isDeleted()) {
                    return StorageSystemStateEnum.UNKNOWN;
        }
        if (myStorageCellIncomunicado) {                        
                return StorageSystemStateEnum.BAD_CONNECTION;
        }
        if (!myIsManagedFlag) {
            return StorageSystemStateEnum.UNMANAGED;
        }
        // a NORMAL state before the first completed refresh is still initializing
        if ( (myUpdatedRefreshCount==0) &&
            (   myOperationalState.equals(StorageSystemStateEnum.NORMAL)   )     ) {
                return StorageSystemStateEnum.INITIALIZING;
        } else {
                // Any operational state other than NORMAL is returned as is, even before the first
                // refresh.
                return myOperationalState;
        }
    }

    /**
     * Builds an https URL from the host, a port, then the scHandle (getBridgeUid()) and objId
     * query parameters. A disabled instance gets a NONE access point with an empty string instead.
     */
    AccessPoint getAccessPoint(String objId) {
        if (myCvInstance.isDisabled()) {
            return new AccessPoint(AccessPointType.NONE, "");
        }
        StringBuffer url = new StringBuffer("https://");
        // The host is read from a connection opened with the VIEW_ONLY role.
        String hostName =
            myCvInstance.getNewBorgConnection(myLogger,SalUserRoleEnum.VIEW_ONLY).getHost();
        if (hostName.equalsIgnoreCase("localhost")) {
            // The CvInstance is entered as localhost, try to look up the local host name:
            try {
                InetAddress addr = InetAddress.getLocalHost();
                // The name is upper-cased. If the lookup throws, the exception is logged and the
                // host stays "localhost".
                hostName = addr.getHostName().toUpperCase();
            } catch (Exception ignore) {
                myLogger.logIgnoredException(ignore);
            }
        }
        url.append(hostName);
        // Protocol values of 4 or more use the port configured on the CvInstance.
        if (myCvInstance.getBorgProtocol().getValue() >= 4) {
            url.append(":" + myCvInstance.getBorgPort()
                  + "/command_view_eva/ContextUrl?scHandle=");
        } else {
            // older protocols use the fixed port 2381
            url.append(":2381/command_view_eva/ContextUrl?scHandle=");
        }
        url.append(getBridgeUid());
        url.append("&objId=");
        // objId is appended exactly as given, with no encoding.
        url.append(objId);

        return new AccessPoint(AccessPointType.URL, url.toString());
    }

    /**
     * The system itself is addressed by its HSV id as the objId.
     */
    public AccessPoint getAccessPoint() {
        return getAccessPoint(getHsvId());
    }

    public boolean canSetName() { return true;}

}
