/*
 * Runs discovery tests against a BorgDeviceHandler wired to the standin server through
 * StandinHarness. The first test checks both arrays' paths and their volumes, pools, presentations
 * and controllers, then counts discovery events in a log file set up for the test. The second
 * starts with a wrong password and expects no paths and an authorization-failure state.
 */
package com.hp.nss.sal.device.borg;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.nss.sal.ManagementPathId;
import com.hp.nss.sal.ManagementPointStateEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.config.BorgDeviceHandlerConfigurationBeanI;
import com.hp.nss.sal.config.CvEvaBorgConfigurationBeanI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: the handler, started as the example host starts it, discovers the stand-in's arrays. */
class DiscoveryJobTest {

	/**
	 * Reads getName() from each element by reflection, since the lists are raw and no common
	 * element type is used here; an element without that method makes the call throw.
	 */
	static List names(List elements) throws Exception {
		List names = new ArrayList();
		for (Iterator it = elements.iterator(); it.hasNext();) {
			Object o = it.next();
			names.add(o.getClass().getMethod("getName").invoke(o));
		}
		return names;
	}

	@Test
	void discoversBothArraysWithTheirElements(@TempDir Path tmp) throws Exception {
		// the host's events reach the stand-in's log at level 2
		SalLoggerFactory.configure(tmp.resolve("log").toString(), 2);
		// Try-with-resources closes the harness even when an assertion fails.
		try (StandinHarness h = StandinHarness.start()) {
			List paths = h.handler.listManagementPaths(true);
			List arrays = new ArrayList();
			for (Iterator it = paths.iterator(); it.hasNext();)
				arrays.add(h.handler.getManagementPath((ManagementPathId) it.next()).getSalStorageSystem().getName());
			assertEquals(2, paths.size());
			assertTrue(arrays.contains("ARRAY-1") && arrays.contains("ARRAY-2"), arrays.toString());
			BorgStorageSystem s = h.array("ARRAY-1");
			List volumes = names(s.listStorageVolumes());
			assertTrue(volumes.containsAll(List.of("vd01", "vd02")), volumes.toString());
			assertTrue(names(s.listStoragePools()).contains("Default Disk Group"), names(s.listStoragePools()).toString());
			assertEquals(1, s.listPresentationIds().size());
			assertEquals(2, s.listStorageControllers().size());
			assertTrue(h.array("ARRAY-2").listStorageVolumes().isEmpty());
			// each array's first refresh tells the host it is discovered
			assertEquals(2, Files.readAllLines(tmp.resolve("log")).stream().filter(l -> l.contains("sal.storagesystem.discovered")).count());
		} finally {
			// Puts logging back to the sal.log.file and sal.log.level system properties, with
			// level 1 when unset, so later tests stop writing to this test's temporary log.
			SalLoggerFactory.configure(System.getProperty("sal.log.file"), Integer.getInteger("sal.log.level", 1));
		}
	}

	@Test
	void aWrongPasswordEndsInAuthorizationFailure() throws Exception {
		try (StandinHarness h = StandinHarness.start("wrong")) {
			assertTrue(h.handler.listManagementPaths(true).isEmpty());
			// The first child of the handler's configuration bean is the management server the
			// harness set up.
			CvEvaBorgConfigurationBeanI cb = (CvEvaBorgConfigurationBeanI) ((BorgDeviceHandlerConfigurationBeanI) h.handler.getConfigurationBean()).getChildConfigurationBeans(false)[0];
			assertEquals(ManagementPointStateEnum.AUTHORIZATION_FAILURE, cb.getState());
		}
	}
}
