/*
 * Gives each subclass test a fresh harness and ARRAY-1 before it runs and closes the harness
 * after, so jobs that change the model never carry over between tests.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.storage.StorageVolumeId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Each test gets its own stand-in and handler; s is the array ARRAY-1 as the handler hands it out. */
abstract class FreshStandin {
	StandinHarness h;
	BorgStorageSystem s;

	@BeforeEach
	void start() throws Exception {
		h = StandinHarness.start();
		s = h.array("ARRAY-1");
	}

	@AfterEach
	void stop() {
		h.close();
	}

	/** The volume of that name the handler lists, or null. */
	BorgStorageVolume volume(String name) throws Exception {
		for (Object id : s.listStorageVolumes())
			if (((StorageVolumeId) id).getName().equals(name)) return (BorgStorageVolume) s.getStorageVolume((StorageVolumeId) id);
		return null;
	}
}
