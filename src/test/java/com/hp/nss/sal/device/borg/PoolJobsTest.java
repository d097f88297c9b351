/*
 * Runs disk group and disk jobs on ARRAY-1 and checks pools and disks on fresh lookups after the
 * harness refresh. The model starts with Disk 001 to 003 in Default Disk Group and Disk 004 to 006
 * in Ungrouped Disks. All disks have one capacity, so pool capacities are checked through mb as
 * multiples of it. The disks helper also checks that every listed disk names its pool back.
 */
package com.hp.nss.sal.device.borg;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.EvaStoragePoolDiskTypeEnum;
import com.hp.nss.storage.EvaStoragePoolSparePolicyEnum;
import com.hp.nss.storage.StorageDiskDrive;
import com.hp.nss.storage.StorageDiskDriveId;
import com.hp.nss.storage.StoragePoolId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Disk group and disk jobs run through the handler against the stand-in, checked on what the handler lists after its refresh. */
class PoolJobsTest extends FreshStandin {
	/** The capacity in MB of n of the stand-in's disks. */
	static long mb(int n) {
		// Multiplying before dividing lets the per-disk remainders add up: one disk gives 140014
		// MB, but four give 560057 rather than 4 × 140014 = 560056; the long factor also keeps n
		// above 7 from overflowing int.
		return n * 286749488L / 2048;
	}

	static final EvaStoragePoolSparePolicyEnum NONE = EvaStoragePoolSparePolicyEnum.NONE;

	BorgStoragePool pool(String name) throws Exception {
		for (Object id : s.listStoragePools())
			if (((StoragePoolId) id).getName().equals(name)) return (BorgStoragePool) s.getStoragePool((StoragePoolId) id);
		return null;
	}

	BorgStorageDiskDrive disk(String name) throws Exception {
		for (Object id : s.listStorageDiskDrives())
			if (((StorageDiskDriveId) id).getName().equals(name)) return (BorgStorageDiskDrive) s.getStorageDiskDrive((StorageDiskDriveId) id);
		return null;
	}

	/** The names of the disks that the pool of that name lists, each also naming that pool as its own, sorted. */
	List<String> disks(String pool) throws Exception {
		List<String> l = new ArrayList<>();
		BorgStoragePool p = pool(pool);
		for (Object id : p.listStorageDiskDrives()) {
			// A disk listed in a pool that it does not name as its own fails here.
			assertEquals(p.getStoragePoolId(), ((StorageDiskDrive) s.getStorageDiskDrive((StorageDiskDriveId) id)).getStoragePoolId());
			l.add(((StorageDiskDriveId) id).getName());
		}
		Collections.sort(l);
		return l;
	}

	@Test
	void listsDisksWithPoolShelfAndSlot() throws Exception {
		BorgStorageDiskDrive d = disk("Disk 005");
		// Disk 005 is ungrouped, and its pool id is formed from the array's hsv id followed by
		// _usp.
		assertEquals(Arrays.asList(s.getHsvId() + "_usp", "100000000000000000000000000000000000A501", "Bay 5", mb(1)),
				Arrays.asList(d.getStoragePoolId().getId(), d.getDiskShelfId().getId(), d.getDiskSlotName(), d.getCapacity()));
		assertEquals(Arrays.asList("Disk 001", "Disk 002", "Disk 003"), disks("Default Disk Group"));
		assertEquals(Arrays.asList("Disk 004", "Disk 005", "Disk 006"), disks("Ungrouped Disks"));
		assertEquals(3, pool("Ungrouped Disks").listStorageDiskDrives().size());
	}

	@Test
	void createsPoolFromFreeDisks() throws Exception {
		// Asks for two of the three free disks; the asserts expect Disk 004 and 005 to be taken
		// and Disk 006 to stay free.
		StoragePoolId id = s.createEvaStoragePool("Pool2", 2, NONE, EvaStoragePoolDiskTypeEnum.FIBRE_CHANNEL, 80, "new");
		h.refresh(s);
		BorgStoragePool p = pool("Pool2");
		assertEquals(id, p.getStoragePoolId());
		assertEquals(Arrays.asList(mb(2), 80, "new", 2), Arrays.asList(p.getCapacity(), p.getOccupancyAlarm(), p.getComments(),
				p.listStorageDiskDrives().size()));
		assertEquals(Arrays.asList("Disk 004", "Disk 005"), disks("Pool2"));
		assertEquals(Arrays.asList("Disk 006"), disks("Ungrouped Disks"));
	}

	@Test
	void deletesPoolAndFreesItsDisks() throws Exception {
		s.deleteStoragePool(s.createEvaStoragePool("Pool2", 3, NONE, EvaStoragePoolDiskTypeEnum.FIBRE_CHANNEL, 80, ""));
		h.refresh(s);
		assertNull(pool("Pool2"));
		assertEquals(Arrays.asList("Disk 004", "Disk 005", "Disk 006"), disks("Ungrouped Disks"));
	}

	@Test
	void changesPoolAndItsDisks() throws Exception {
		BorgStoragePool p = pool("Default Disk Group");
		assertEquals(EvaStoragePoolSparePolicyEnum.SINGLE, p.getSparePolicy());
		// Expanding by one takes Disk 004, grouping adds Disk 006 and ungrouping frees Disk 001,
		// so the group ends with 002, 003, 004 and 006, four disks.
		p.expand(1);
		p.groupDisk(disk("Disk 006").getStorageDiskDriveId());
		p.ungroupDisk(disk("Disk 001").getStorageDiskDriveId());
		p.setComments("main");
		p.setOccupancyAlarm(70);
		p.setSparePolicy(NONE);
		// The rename comes last, and after the refresh the pool is looked up by its new name.
		p.setName("Main");
		h.refresh(s);
		p = pool("Main");
		assertEquals(Arrays.asList(mb(4), 70, "main"), Arrays.asList(p.getCapacity(), p.getOccupancyAlarm(), p.getComments()));
		assertEquals(NONE, p.getSparePolicy());
		assertEquals(Arrays.asList("Disk 002", "Disk 003", "Disk 004", "Disk 006"), disks("Main"));
		assertEquals(Arrays.asList("Disk 001", "Disk 005"), disks("Ungrouped Disks"));
	}

	@Test
	void refusesTooFewFreeDisksAndDeletingAPoolWithVolumes() throws Exception {
		// With only three free disks a four-disk pool is refused, and the group holding the
		// volumes cannot be deleted; after the refresh, both disk lists are unchanged.
		assertThrows(SalServerException.class, () -> s.createEvaStoragePool("Pool2", 4, NONE, EvaStoragePoolDiskTypeEnum.FIBRE_CHANNEL, 80, ""));
		assertThrows(SalServerException.class, () -> s.deleteStoragePool(pool("Default Disk Group").getStoragePoolId()));
		h.refresh(s);
		assertNull(pool("Pool2"));
		assertEquals(3, disks("Default Disk Group").size());
		assertEquals(3, disks("Ungrouped Disks").size());
	}
}
