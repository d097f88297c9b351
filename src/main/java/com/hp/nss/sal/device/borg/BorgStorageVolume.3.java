package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageVolume;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageVolume;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.storage.SyncState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Storage volume of a BorgStorageSystem. Its action availability depends on the owning system's
 * licences and limits, its DR group, its mirror relationship and its presentations.
 */
public class BorgStorageVolume
    extends BaseStorageVolume
    implements StorageVolume
{
    BorgStorageSystem myStorageSystem;
    StorageVolumeType myType;
    /**
     * Starts as UNKNOWN. The DR group join and presentation checks read this field directly, while
     * the other checks go through getState().
     */
    private StorageObjectStateEnum myState = StorageObjectStateEnum.UNKNOWN;

    /**
     * When true, an ORIGINAL volume cannot expand, shrink, or create or restore replicas.
     */
    boolean myAmCopying = false;

    /**
     * Null while the volume is in no DR group. Every DR group rule in assocActionsAvailable keys
     * off this.
     */
    BorgDrmGroup myBdrg = null;

    /**
     * Read only to block changing the mirror cache mode.
     */
    private boolean myIsSharing = false;

    // Builds the list of actions for this volume, marking each one that is not available
    // with the reason, based on type, state, licensing, mirror, DR group, snapshots and
    // presentations.
    public List assocActionsAvailable()
    {
        List l = new ArrayList();
        // Every relevant action starts out available. The rest of the method only adds
        // non-availability reasons through setNonAvailabilityReason.
        addAllActionsAsAvailable(l, relevantActions());

        int nSnaps = 0;
        int nMirrors = 0;
        // This default is never read. snapType is consulted only when nSnaps > 0, and every
        // counted snapshot overwrites it. With mixed snapshot types, the last snapshot in
        // listReplicas() order decides which kind is blocked further down.
        StorageVolumeType snapType = StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
        // Replicas are counted only for ORIGINAL and MIRROR_CLONE volumes. For every other type
        // nSnaps and nMirrors stay 0, and the count-based checks below treat the volume as having
        // none.
        if (myType == StorageVolumeType.ORIGINAL ||
            myType == StorageVolumeType.MIRROR_CLONE)
        {
            List replicas = listReplicas();
            Iterator rit = replicas.iterator();
            while (rit.hasNext())
            {
                StorageVolumeType svType =
                    ((StorageVolumeId) rit.next()).getType();
                if (svType.equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED) ||
                    svType.equals(StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT))
                {
                    snapType = svType;
                    nSnaps++;
                }
                else if (svType.equals(StorageVolumeType.MIRROR_CLONE))
                {
                    nMirrors++;
                }
            }
        }

        // The capacity-violation reasons apply only to an ORIGINAL or MIRROR_CLONE volume that has
        // no snapshots and no mirror clones yet. A volume with replicas skips this branch and
        // falls to the licence check, so it can still be marked not licensed.
        if (myStorageSystem.bcLicCapacityViolated() &&
            nMirrors == 0 &&
            nSnaps == 0 &&
            (myType == StorageVolumeType.ORIGINAL ||
             myType == StorageVolumeType.MIRROR_CLONE))
        {
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(
                l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_AVAILABLE_CAPACITY_VIOLATED);
            // The else-if below is skipped when this branch runs, so the two restore actions are
            // marked not licensed here as well.
            if (!myStorageSystem.bcLicensed()) {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_LICENSED);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_LICENSED);
            }
        }
        else if (!myStorageSystem.bcLicensed() &&
                 (myType == StorageVolumeType.ORIGINAL ||
                  myType == StorageVolumeType.MIRROR_CLONE))
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_LICENSED);
        }

        // This check does not depend on the volume type. A capacity violation takes precedence, so
        // only one of the two reason pairs is ever set.
        if (myStorageSystem.caLicCapacityViolated()) {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE_CAPACITY_VIOLATED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_CAPACITY_VIOLATED);
        }
        else if (!myStorageSystem.caLicensed())
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_LICENSED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_NOT_LICENSED);
        }

        if (myType == StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED ||
            myType == StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_ON_SNAPSHOT);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_ON_SNAPSHOT);
        }

        else if (myType == StorageVolumeType.MIRROR_CLONE)
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_ON_MIRROR_CLONE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_ON_MIRROR_CLONE);
        }
        else if (myType == StorageVolumeType.EVA_CONTAINER)
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_ON_CONTAINER);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_ON_CONTAINER);
        }
        else if (myType == StorageVolumeType.ORIGINAL)
        {
            // On an ORIGINAL volume, existing replicas take precedence over the allocating or
            // copying state when choosing the reason that blocks expand and shrink.
            if (nSnaps > 0 || nMirrors > 0)
            {
                setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_HAS_REPLICAS);
                setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_HAS_REPLICAS);
            }
            else if (getState().equals(StorageObjectStateEnum.ALLOCATING) ||
                getState().equals(StorageObjectStateEnum.CONSTRUCTING) ||
                myAmCopying)
            {
                setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_WHILE_ALLOCATING);
                setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_WHILE_ALLOCATING);
            }
        }

        // A non-null myBdrg marks the volume as a DR group member. Destination members can never
        // expand, and expansion on source members depends on the group's synchronization state.
        if (myBdrg != null) {
            if (!myBdrg.isSource()) {
                setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_ON_MEMBER_OF_DESTINATION_DRGROUP);
            }
            else
            {
                // Expand only allowed if:
                //  1) target DR group exists
                //  2) DR Group is not suspended
                BorgStorageSynchronized tmpBstsy =
                    myBdrg.getBorgStorageSynchronized();
                if (tmpBstsy.isSuspended()) {
                    // if we're suspended...
                    setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_ON_MEMBER_OF_SUSPENDED_DRGROUP);
                }
                else if (tmpBstsy.getTargetBorgDrmGroup() == null) {
                    setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_EXPAND_NOT_AVAILABLE_DESTINATION_DRGROUP_NOT_REACHABLE);
                }

            }
            // Shrink is blocked for every DR group member, source and destination alike.
            setNonAvailabilityReason(l,StorageObjectActionAvailabilityEnum.STORAGE_VOLUME_SHRINK_NOT_AVAILABLE_ON_MEMBER_OF_DRGROUP);
        }

        // A volume that is still allocating or constructing cannot be replicated, restored or
        // converted, whatever its type.
        if (getState().equals(StorageObjectStateEnum.ALLOCATING) ||
            getState().equals(StorageObjectStateEnum.CONSTRUCTING))
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_WHILE_CONSTRUCTING);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_WHILE_CONSTRUCTING);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_WHILE_CONSTRUCTING);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_WHILE_CONSTRUCTING);
        }

        // If the array supports mirror clones on DR groups, an ORIGINAL volume with a mirror
        // relationship keeps remote replication, DR group add and advanced async replication.
        // Every other volume with a mirror relationship loses those actions as well.
        if (myType == StorageVolumeType.ORIGINAL && hasMirrorRelationship() &&
            myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.
                                                  EVA_CREATE_MIRROR_CLONE_ON_DRGROUP))
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_DELETE_SV_WITH_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
        }
        else if (hasMirrorRelationship())
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_DELETE_SV_WITH_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_TO_DRGROUP_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_ADVANCED_ASYNC_REMOTE_REPLICATION_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE_IN_MIRROR_RELATIONSHIP);
        }

        if (hasMirrorRelationship())
        {
            // If no synchronization object is found, the state stays UNKNOWN and fractured stays
            // true. On a mirror clone that blocks fracture but leaves resync, break, restore and
            // snapshot creation available.
            SyncState syncState = SyncState.UNKNOWN;
            boolean fractured = true;
            BorgStorageSynchronized stsy = getMirrorStsy();

            if (stsy != null) {
                syncState = stsy.getSyncState();
                fractured = syncState.equals(SyncState.FRACTURED);
            }

            // A mirror clone can be fractured only from STEADY_STATE and can never get a mirror
            // clone of its own. Actions that need a split mirror stay blocked until it is
            // fractured.
            if (myType == StorageVolumeType.MIRROR_CLONE)
            {
                if (!syncState.equals(SyncState.STEADY_STATE))
                {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                             EVA_MIRROR_FACTURE_NOT_AVAILABLE_UNLESS_IN_SYNC);
                }
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_ON_MIRRORCLONE);
                if (!fractured) {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_RESYNC_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_BREAK_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_RESYNC_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRRORCLONE_RESTORE_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_UNLESS_FRACTURED);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_UNLESS_FRACTURED);
                }
            }
            else
            {
                // On the mirror source, fracture, break and resync are never offered. Snapshots
                // cannot be created while the relationship exists.
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_FRACTURE_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_BREAK_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_RESYNC_NOT_AVAILABLE_ON_MIRROR_SOURCE);

                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MULTISNAP_TO_CONTAINER_NON_VALIDATED_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE_ON_MIRROR_SOURCE);
                // Example: if getMaxMirrors() returns 2 and two mirror clones are counted, a third
                // is blocked. In this branch nMirrors can be non-zero only for an ORIGINAL volume.
                if (nMirrors >= myStorageSystem.getMaxMirrors())
                {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_MAX_REACHED);
                }
            }
        }
        else
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_BREAK_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_FRACTURE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_RESTORE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_RESYNC_NOT_AVAILABLE);
        }

        // Example: if getMaxSnapshots() returns 8 and eight snapshots are counted, new snapshots
        // and snapclones are blocked. The test is >=, so a count above the limit blocks too.
        if (nSnaps >= myStorageSystem.getMaxSnapshots())
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_SNAPSHOTS_EXIST);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_MAX_SNAPS_REACHED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_MAX_SNAPS_REACHED);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE);
            if (myType == StorageVolumeType.ORIGINAL)
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_SNAPSHOTS_EXIST);
            }
            else
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE);
            }
        }

        // Once snapshots exist, only the type held in snapType stays creatable. Snapclones, mirror
        // clones and container conversion are blocked.
        if (nSnaps > 0)
        {
            if (snapType.equals(StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED))
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_FULLY_ALLOCATED_EXISTS);
            }
            else
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_SPACE_EFFICIENT_EXISTS);
            }
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_SNAPSHOTS_EXIST);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE_SNAPSHOTS_EXIST);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_SNAPSHOTS_EXIST);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_SNAPSHOTS_EXIST);
        }

        if (myType == StorageVolumeType.ORIGINAL)
        {
            // An ORIGINAL volume cannot be deleted while another member of its family is being
            // deleted.
            if (familyMemberDeleting())
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                         CANNOT_DELETE_SV_ANOTHER_FAMILY_MEMBER_IS_DELETING);
            }
            // Copying blocks the same creation and restore actions as the allocating and
            // constructing states above. myAmCopying is only consulted for ORIGINAL volumes.
            if (myAmCopying) {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                           CREATE_EVA_SNAPCLONE_NOT_AVAILABLE_WHILE_COPYING);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                           CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE_WHILE_COPYING);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                           CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE_WHILE_COPYING);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_AVAILABLE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                           CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_WHILE_COPYING);
            }
        }

        // Any type other than ORIGINAL or MIRROR_CLONE can never be the source of a new replica, a
        // mirror snapshot restore or a container conversion.
        if (myType != StorageVolumeType.ORIGINAL &&
            myType != StorageVolumeType.MIRROR_CLONE)
        {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_MIRROR_SNAPSHOT_RESTORE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_FULLY_ALLOCATED_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_TO_CONTAINER_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_TO_CONTAINER_NOT_AVAILABLE);
        }

        // remote replication referencing the VD's DR group members
        if (myBdrg != null) {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_ALREADY_A_MEMBER);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_ALREADY_A_MEMBER);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_PART_OF_REMOTE_REPLICATION);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_DELETE_SV_IS_IN_DRGROUP);
            if (!myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.
                                             EVA_CREATE_MIRROR_CLONE_ON_DRGROUP)) {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_MIRROR_CLONE_NOT_AVAILABLE_WHILE_IN_DRGROUP);
            }
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE_TO_A_DRGROUP_MEMBER);

            // A blocked source member cannot be removed from its group or have its remote replica
            // deleted. Destination members can never be removed from this side.
            if (myBdrg.isSource()) {
                if (getState().equals(StorageObjectStateEnum.BLOCKED)) {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.REMOTE_REPLICATION_REMOVE_MEMBER_NOT_AVAILABLE);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_NOT_AVAILABLE);
                }
            }
            else {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_REMOVE_MEMBER_AT_DESTINATION);
            }

        }
        else {
            // A volume outside any DR group has no membership to remove. Only an ORIGINAL volume
            // in NORMAL state may join a group or start remote replication.
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.REMOTE_REPLICATION_REMOVE_MEMBER_NOT_AVAILABLE);
            if (myType == StorageVolumeType.ORIGINAL) {
                if (myState.equals(StorageObjectStateEnum.NORMAL))
                {
                    if (listPresentationIds().size() < 1 &&
                        // unpresented VDs can only be replicated where the array supports it
                        !myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.
                                                              REMOTE_REPLICATION_OF_UNPRESENTED_VDS))
                    {
                        setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_MUST_BE_PRESENTED);
                    }
                    else if (!myStorageSystem.maxDrGroupsReached()) {
                        if (getState().equals(StorageObjectStateEnum.BLOCKED)) {
                            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE_INCOMPATIBLE_STATE);
                            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_INCOMPATIBLE_STATE);
                        }
                    }
                    else {
                        setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_REACHED_CAPACITY_FOR_STORAGE_SYSTEM);
                        setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_MAX_MEMBERS_REACHED);
                    }
                }
                else
                {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE_INCOMPATIBLE_STATE);
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CANNOT_ADD_MEMBER_INCOMPATIBLE_STATE);
                }
            }
            else {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.REMOTE_REPLICATION_ADD_MEMBER_NOT_AVAILABLE);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_AVAILABLE);
            }
        }

        // The count is taken once and reused by every presentation check below.
        int presentations = presentations();
        if (myType == StorageVolumeType.ORIGINAL ||
            myType == StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED ||
            myType == StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT ||
            myType == StorageVolumeType.MIRROR_CLONE)
        {
            // Because && binds tighter than ||, this reads as "the volume itself is blocked, or it
            // is in a DR group and that group is blocked". The null test on myBdrg guards only the
            // group half.
            if (myState.equals(StorageObjectStateEnum.BLOCKED) ||
                (myBdrg != null) &&
                myBdrg.getState().equals(StorageObjectStateEnum.BLOCKED)) {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.ADD_PRESENTATION_NOT_AVAILABLE_WHILE_BLOCKED);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.REMOVE_PRESENTATION_NOT_AVAILABLE);
            }

            if (myType == StorageVolumeType.MIRROR_CLONE)
            {
                // A mirror clone can be presented only while its mirror is fractured. Once it is
                // fractured, resync and restore are blocked as long as the target volume of the
                // relationship is presented.
                if (getMirrorSyncState() != SyncState.FRACTURED)
                {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                             ADD_PRESENTATION_NOT_AVAILABLE_UNLESS_MIRROR_IS_FRACTURED);
                }
                else
                {
                    boolean mirrorPresented = false;
                    BorgStorageSynchronized stsy = getMirrorStsy();
                    if (stsy != null)
                    {
                        BorgStorageVolume mirror =
                            stsy.getTargetBorgStorageVolume();
                        if (mirror != null)
                        {
                            mirrorPresented = mirror.presentations() > 0;
                        }
                    }
                    if (mirrorPresented)
                    {
                        setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                                 EVA_MIRROR_RESYNC_NOT_AVAILABLE_WHILE_MIRROR_PRESENTED);
                        setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                                 EVA_MIRROR_RESTORE_NOT_AVAILABLE_WHILE_MIRROR_PRESENTED);
                    }
                }
            }
            // With no hosts cached, removal is blocked whatever the presentation count.
            if (myStorageSystem.myHostComputerSystemsCache.size() < 1)
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                         REMOVE_PRESENTATION_NOT_AVAILABLE_NO_PRESENTATIONS);
            }
            // Example: with 3 cached hosts and 3 presentations, adding is blocked. With no hosts
            // cached, 0 >= 0 blocks adding as well.
            if (presentations >= myStorageSystem.myHostComputerSystemsCache.size())
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                         ADD_PRESENTATION_NOT_AVAILABLE_NO_TARGETS);
            }
            if (presentations < 1)
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                            REMOVE_PRESENTATION_NOT_AVAILABLE_NO_PRESENTATIONS);
            }
            // A presented volume cannot be converted or deleted, and its mirror cache mode cannot
            // be changed. A presented snapshot also cannot be restored.
            if (presentations > 0)
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE_PRESENTED);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.SET_STORAGE_VOLUME_MIRROR_CACHE_MODE_NOT_AVAILABLE_PRESENTATION_EXISTS);
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                         CANNOT_DELETE_SV_IS_PRESENTED);

                if (myType == StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED ||
                    myType == StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT)
                {
                    setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                             EVA_SNAPSHOT_RESTORE_NOT_AVAILABLE_WHILE_PRESENTED);
                }
            }
            // An ORIGINAL or MIRROR_CLONE volume that has snapshots cannot be deleted.
            if ((myType == StorageVolumeType.ORIGINAL ||
                 myType == StorageVolumeType.MIRROR_CLONE) &&
                hasSnapshots())
            {
                setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.
                                         CANNOT_DELETE_SV_WITH_SNAPSHOT);
            }
        }
        else
        {
            // Types outside the four above, such as EVA_CONTAINER, are never presentable or
            // convertible.
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.ADD_PRESENTATION_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.REMOVE_PRESENTATION_NOT_AVAILABLE);
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.CONVERT_EVA_VD_TO_CONTAINER_NOT_AVAILABLE);
        }

        // Sharing only affects whether the mirror cache mode can be changed.
        if (myIsSharing) {
            setNonAvailabilityReason(l, StorageObjectActionAvailabilityEnum.SET_STORAGE_VOLUME_MIRROR_CACHE_MODE_NOT_AVAILABLE_DURING_REPLICATION);
        }

        return l;
    }

}
