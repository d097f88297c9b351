/*
 * Each test either calls a volume job, such as create, delete, resize, rename or a mode or type
 * change, or edits the standin model directly. It then has the harness refresh the array and reads
 * the volume back by name. Because volume objects are fetched again after each refresh, a rename
 * means looking the volume up under its new name. Capacities are checked as the requested figure
 * times 1024, and paths are checked as they follow from the folder's objectname.
 */
package com.hp.nss.sal.device.borg;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.FolderId;
import com.hp.nss.storage.LunAccessEnum;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeMode;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN128;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Model;

/** Volume jobs run through the handler against the stand-in, checked on the volumes the handler lists after its refresh. */
class VolumeJobsTest extends FreshStandin {

	@Test
	void createsVolumeAndContainerInThePoolAndFolderAsked() throws Exception {
		Model m = h.server.model();
		// The folder is put in the array's own cell object, which is found by using the HSV id as
		// both cell and id. Its objectname gives the path "\Apps" that is expected below.
		String fid = "F000000000000000000000000000000000000099";
		synchronized (m) {
			Model.Obj f = new Model.Obj("folder", fid, m.get(s.getHsvId(), s.getHsvId()));
			f.p.put("objectname", "\\Virtual Disks\\Apps");
			f.p.put("objecttype", "virtualdiskfolder");
			f.p.put("objectparentid", "0303030303030303030303030303030303030303");
			m.add(f);
		}
		StoragePoolId pool = volume("vd01").getStoragePoolId();
		// 20 * 1024 = 20480 here and 50 * 1024 = 51200 for the container, the exact capacities
		// checked after the refresh.
		StorageVolumeId vd = s.createStorageVolume(20 * 1024, StorageVolumeType.ORIGINAL, RaidLevel.RAID1, "vd03", pool,
				new FolderId(fid, "Apps", s.getStorageSystemId()), true);
		StorageVolumeId ct = s.createStorageVolume(50 * 1024, StorageVolumeType.EVA_CONTAINER, RaidLevel.RAID5, "c1", pool, null, true);
		h.refresh(s);
		BorgStorageVolume v = volume("vd03"), c = volume("c1");
		assertEquals(vd, v.getStorageVolumeId());
		assertEquals(ct, c.getStorageVolumeId());
		assertEquals(Arrays.asList("\\Apps", StorageVolumeType.ORIGINAL, RaidLevel.RAID1, 20480L, pool, StorageObjectStateEnum.NORMAL),
				Arrays.asList(v.getPath(), v.getType(), v.getRedundancy(), v.getCapacity(), v.getStoragePoolId(), v.getState()));
		// Created with no folder, the container sits at the root path "\".
		assertEquals(Arrays.asList("\\", StorageVolumeType.EVA_CONTAINER, RaidLevel.RAID5, 51200L, pool, StorageObjectStateEnum.NORMAL),
				Arrays.asList(c.getPath(), c.getType(), c.getRedundancy(), c.getCapacity(), c.getStoragePoolId(), c.getState()));
	}

	@Test
	void createPastThePoolIsRefused() throws Exception {
		// 500 * 1024 = 512000 units is more than the pool holds. The refusal must leave no volume
		// behind, which the refresh and the null lookup confirm.
		SalServerException e = assertThrows(SalServerException.class, () -> s.createStorageVolume(500 * 1024, StorageVolumeType.ORIGINAL,
				RaidLevel.RAID0, "big", volume("vd01").getStoragePoolId(), null, true));
		assertTrue(e.getMessage().contains("not enough space"), e.getMessage());
		h.refresh(s);
		assertNull(volume("big"));
	}

	@Test
	void deletesVolume() throws Exception {
		StorageVolumeId id = volume("vd02").getStorageVolumeId();
		s.deleteStorageVolume(id);
		h.refresh(s);
		assertNull(volume("vd02"));
		// After deletion, a lookup by the old id throws rather than returning null.
		assertThrows(SystemElementNotFoundException.class, () -> s.getStorageVolume(id));
	}

	@Test
	void changesVolume() throws Exception {
		BorgStorageVolume v = volume("vd02");
		WWN128 wwn = new WWN128(0x600508B400010001L, 0x0000A00000039999L);
		v.setName("data");
		v.setComments("db files");
		// The size is given in units of 1024 capacity units: 30 becomes 30 * 1024 = 30720, as
		// checked below.
		v.setSize(30);
		v.setOSUnitID("7");
		v.setWwn(wwn);
		v.setLunAccess(LunAccessEnum.READ);
		List modes = Arrays.asList(StorageVolumeMode.WRITE_CACHE_DISABLED, StorageVolumeMode.READ_CACHE_DISABLED,
				StorageVolumeMode.MIRROR_CACHE_NOT_MIRRORED, StorageVolumeMode.PREFERRED_PATH_B_FAILOVER);
		// The modes are set one at a time, and listModes is expected to return exactly this list
		// in this order.
		for (Object mode : modes) v.setMode((StorageVolumeMode) mode);
		h.refresh(s);
		// The volume is fetched again under its new name because the object held before the
		// refresh is not the one checked.
		v = volume("data");
		assertEquals(Arrays.asList("db files", 30720L, wwn, LunAccessEnum.READ, modes),
				Arrays.asList(v.getComments(), v.getCapacity(), v.getWwn(), v.getLunAccess(), v.listModes()));
		assertTrue(v.getAdditionalInfo().contains("<osunitid>7</osunitid>"));
		v.changeType(StorageVolumeType.EVA_CONTAINER);
		h.refresh(s);
		assertEquals(StorageVolumeType.EVA_CONTAINER, volume("data").getType());
	}

	@Test
	void modesAndActionsFollowTheRefreshedProperties() throws Exception {
		Model m = h.server.model();
		synchronized (m) {
			// The expectations below make this object vd02 (free): its read cache and preferred
			// path change, while vd01 is left alone.
			Model.Obj o = m.get(s.getHsvId(), "1000000000000000000000000000000000003002");
			o.p.put("readcache", "disable");
			o.p.put("preferredpath", "a_failover");
			m.changed("virtualdisk");
		}
		h.refresh(s);
		BorgStorageVolume presented = volume("vd01"), free = volume("vd02");
		assertEquals(Arrays.asList(StorageVolumeMode.WRITE_CACHE_ENABLED, StorageVolumeMode.READ_CACHE_DISABLED,
				StorageVolumeMode.MIRROR_CACHE_MIRRORED, StorageVolumeMode.PREFERRED_PATH_A_FAILOVER), free.listModes());
		// Available modes are the settings the volume does not already have. With write cache
		// enabled, read cache disabled, mirrored cache and A_FAILOVER, that leaves write disabled,
		// read enabled, not mirrored and the other four preferred paths.
		assertEquals(Arrays.asList(StorageVolumeMode.WRITE_CACHE_DISABLED, StorageVolumeMode.READ_CACHE_ENABLED,
				StorageVolumeMode.MIRROR_CACHE_NOT_MIRRORED, StorageVolumeMode.PREFERRED_PATH_A_FAILOVER_FAILBACK,
				StorageVolumeMode.PREFERRED_PATH_B_FAILOVER, StorageVolumeMode.PREFERRED_PATH_B_FAILOVER_FAILBACK,
				StorageVolumeMode.PREFERRED_PATH_NONE), free.listAvailableModes());
		// no mirror cache change while presented
		assertFalse(presented.listAvailableModes().contains(StorageVolumeMode.MIRROR_CACHE_NOT_MIRRORED));
		// The only type change offered is to a container.
		assertEquals(Arrays.asList(StorageVolumeType.EVA_CONTAINER), free.availableTypeModifications());
		assertTrue(free.actionsAvailable().contains(StorageObjectActionAvailabilityEnum.DELETE_STORAGE_VOLUME_AVAILABLE));
		// A volume that is presented cannot be deleted, while the free one can.
		assertTrue(presented.actionsAvailable().contains(StorageObjectActionAvailabilityEnum.CANNOT_DELETE_SV_IS_PRESENTED));
	}
}
