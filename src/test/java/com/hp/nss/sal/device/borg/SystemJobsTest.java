/*
 * Each test changes the standin model, either with change or with a direct add, then has the
 * handler re-read the array and checks what it reports. The covered areas are state, version,
 * capacity and capabilities; management paths; licences; renaming; and the controller, cabinet,
 * shelf and drive inventory. The model is fetched before each test into m, and change always edits
 * objects inside the array's cell, CELL. Some checks read back the handler's XML additional-info
 * text or, through reflection, a private field of the access point.
 */
package com.hp.nss.sal.device.borg;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.nss.sal.BaseStorageCapabilities;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.StorageCabinetId;
import com.hp.nss.storage.StorageControllerId;
import com.hp.nss.storage.StorageDiskShelfId;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageSystemStateEnum;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The storage system and its hardware, through the handler against the stand-in, checked after the handler's refresh. */
class SystemJobsTest extends FreshStandin {
	/**
	 * Serves both as the cell key for model lookups and as the array's own object id, and it
	 * appears as objId in the expected access-point address.
	 */
	static final String CELL = "080007100000000000000000000000000000CE01";
	standin.Model m;

	@BeforeEach
	void more() throws Exception {
		m = h.server.model();
	}

	/** Sets properties of a model object (name, value, ...) and moves its kind's statestring slot. */
	void change(String id, String... kv) {
		// Only objects in the CELL cell are found. The pairs are applied in order before the kind
		// is marked changed once; an odd-length kv throws ArrayIndexOutOfBoundsException at kv[i +
		// 1].
		standin.Model.Obj o = m.get(CELL, id);
		for (int i = 0; i < kv.length; i += 2) o.p.put(kv[i], kv[i + 1]);
		m.changed(o.kind);
	}

	@Test
	void describesAnArrayFromItsRefreshedProperties() throws Exception {
		assertEquals(StorageSystemStateEnum.NORMAL, s.getState());
		assertEquals("6220", s.getVersion());
		// 410 * 1024 = 419840, which matches <totalstoragespace>410.0</totalstoragespace> in the
		// additional info; capacity is reported as the model's figure times 1024.
		assertEquals(410 * 1024, s.getCapacity());
		// The address is read reflectively from the private myAddress field. It must end with the
		// server's port, the scHandle value and CELL as objId.
		Field a = s.getAccessPoint().getClass().getDeclaredField("myAddress");
		a.setAccessible(true);
		assertTrue(((String) a.get(s.getAccessPoint())).endsWith(":" + h.server.myPort
				+ "/command_view_eva/ContextUrl?scHandle=50001FE150001A10&objId=" + CELL), (String) a.get(s.getAccessPoint()));
		BaseStorageCapabilities cap = (BaseStorageCapabilities) s.getCapabilities();
		assertEquals("VCS 6220", cap.get("FirmwareDescription"));
		assertTrue(((List) cap.get("SupportedCopyTypes")).contains(CopyType.MIRROR_CLONE));
		String info = s.getAdditionalInfo();
		assertTrue(info.contains("<managedby>standin</managedby>") && info.contains("<totalstoragespace>410.0</totalstoragespace>")
				&& info.contains("<controller multiple=\"A\">") && info.contains("<licenses>"), info);
		assertTrue(s.actionsAvailable().contains(StorageObjectActionAvailabilityEnum.SET_NAME_AVAILABLE));

		// After the refresh, attention maps to DEGRADED, 1.5 becomes 1.5 * 1024 = 1536, and with
		// firmware 5100 the mirror clone drops out of the supported copy types.
		change(CELL, "operationalstate", "attention", "firmwareversion", "5100", "totalstoragespace", "1.5");
		h.refresh(s);
		assertEquals(StorageSystemStateEnum.DEGRADED, s.getState());
		assertEquals("5100", s.getVersion());
		assertEquals(1536, s.getCapacity());
		assertFalse(((List) ((BaseStorageCapabilities) s.getCapabilities()).get("SupportedCopyTypes")).contains(CopyType.MIRROR_CLONE));
	}

	@Test
	void aFailedArrayIsGivenNoPath() throws Exception {
		// A third cell with no parent, already in the failed state.
		standin.Model.Obj c = new standin.Model.Obj("storagecell", "080007100000000000000000000000000000CE03", null);
		c.p.putAll(Map.of("objectname", "ARRAY-3", "objectwwn", "50001FE150001C30", "operationalstate", "failed"));
		m.add(c);
		// Rebuilding the management paths still yields only the two earlier ones, so the failed
		// array gets no path and looking it up by name throws.
		s.getCvInstance().refreshManagementPaths();
		assertEquals(2, h.handler.listManagementPaths(false).size());
		assertThrows(Exception.class, () -> h.array("ARRAY-3"));
	}

	@Test
	void licencesAreReadAsUnlicensed() throws Exception {
		s.refreshLicenseInfo();
		assertFalse(s.bcLicensed());
		assertFalse(s.caLicensed());
		String info = s.getAdditionalInfo();
		for (String l : new String[] { "cv", "bc", "ca" })
			assertTrue(info.matches("(?s).*<" + l + ">\\s*<feature_id>-?\\d+</feature_id>\\s*<license_validity>invalid</license_validity>.*"
					+ "<license_state>invalid_expired</license_state>\\s*</" + l + ">.*"), info);
	}

	@Test
	void licensedActionsStayRefusedWhateverTheModelSays() throws Exception {
		// Even with the model's licence flags set to true, the refreshed actions still report
		// snapshot, snapclone and remote replica as not licensed, and no volume is offered any
		// copy type.
		change(CELL, "snaplicensed", "true", "drmlicensed", "true");
		h.refresh(s);
		s.refreshLicenseInfo();
		List actions = s.actionsAvailable();
		assertTrue(actions.containsAll(List.of(StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPSHOT_SPACE_EFFICIENT_NOT_LICENSED,
				StorageObjectActionAvailabilityEnum.CREATE_EVA_SNAPCLONE_NOT_LICENSED,
				StorageObjectActionAvailabilityEnum.CREATE_EVA_REMOTE_REPLICA_NOT_LICENSED)), actions.toString());
		for (Object v : s.listStorageVolumes())
			assertTrue(s.listAvailableCopyTypes((StorageObjectId) v).isEmpty());
	}

	@Test
	void renamesAndCommentsAnArray() throws Exception {
		s.setName("ARRAY-9");
		s.setComments("row 4");
		// The rename to ARRAY-9 has already happened, so this refusal comes from ARRAY-2 being
		// taken by the other array, not from the earlier rename.
		assertThrows(SalServerException.class, () -> s.setName("ARRAY-2")); // refused: another array has that name
		h.refresh(s);
		// The paths are rebuilt after the rename so that a lookup by the new name returns this
		// same object, as assertSame requires.
		s.getCvInstance().refreshManagementPaths();
		assertEquals("ARRAY-9", s.getName());
		assertSame(s, h.array("ARRAY-9"));
		assertEquals("row 4", s.getComments());
	}

	@Test
	void listsTheHardwareWithStateAndInfo() throws Exception {
		// The expectations below tie this id to Controller B, the only controller that should come
		// back FAILED.
		change("100000000000000000000000000000000000C002", "operationalstate", "failed", "operationalstatedetail", "failed");
		h.refresh(s);
		assertEquals(2, s.listStorageControllers().size());
		for (Object id : s.listStorageControllers()) {
			BorgStorageController c = (BorgStorageController) s.getStorageController((StorageControllerId) id);
			assertEquals(c.getName().equals("Controller B") ? StorageObjectStateEnum.FAILED : StorageObjectStateEnum.NORMAL, c.getState(), c.getName());
			assertTrue(c.getAdditionalInfo().contains("<modelnumber>HSV210</modelnumber>"), c.getAdditionalInfo());
		}
		BorgStorageCabinet cab = (BorgStorageCabinet) s.getStorageCabinet((StorageCabinetId) s.listStorageCabinets().get(0));
		assertEquals("Rack 1", cab.getName());
		assertEquals(StorageObjectStateEnum.NORMAL, cab.getState());
		// The cabinet's shelf lists equal the array's, so the one cabinet holds every controller
		// shelf and disk shelf.
		assertEquals(s.listStorageControllerShelves(), cab.listStorageControllerShelves());
		assertEquals(1, s.listStorageControllerShelves().size());
		BorgStorageControllerShelf csh = (BorgStorageControllerShelf) s.getStorageControllerShelf(
				(com.hp.nss.storage.StorageControllerShelfId) s.listStorageControllerShelves().get(0));
		assertEquals("Controller Enclosure 1", csh.getName());
		assertEquals(2, csh.listControllerIds().size());
		assertEquals(s.listStorageDiskShelves(), cab.listStorageDiskShelves());
		BorgStorageDiskShelf dsh = (BorgStorageDiskShelf) s.getStorageDiskShelf((StorageDiskShelfId) s.listStorageDiskShelves().get(0));
		assertEquals("Disk Enclosure 1", dsh.getName());
		assertEquals(StorageObjectStateEnum.NORMAL, dsh.getState());
		assertEquals(6, dsh.listStorageDiskDrives().size());
		assertTrue(dsh.getAdditionalInfo().contains("<name>Bay 6</name>"), dsh.getAdditionalInfo());
	}
}
