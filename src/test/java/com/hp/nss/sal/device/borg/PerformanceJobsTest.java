package com.hp.nss.sal.device.borg;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.ControllerEnum;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.util.WWN64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.PerfServer;

/** Performance data through the handler: volume counters over getcontrollerdata, and the performance service on port 860. */
class PerformanceJobsTest {

	@Test
	void twoSamplesGiveEachVolumeCurrentCountersAbovePrevious() throws Exception {
		try (StandinHarness h = StandinHarness.start()) {
			BorgStorageSystem s = h.array("ARRAY-1");
			List ids = s.listStorageVolumes();
			BorgPerformanceMonitor mon = (BorgPerformanceMonitor) s.getPerformanceMonitor();
			// The sample count before and after shows that the two getPerformanceInfo calls add
			// exactly two samples.
			long samples = mon.updateAvailable(ids, 60000);
			s.getPerformanceInfo(ids, 0);
			// Spaces the two samples apart in time, so the second sample is taken later than the
			// first.
			Thread.sleep(100);
			String xml = s.getPerformanceInfo(ids, 0);
			// Lazily pairs each Current ReadRequests value with the next Previous one; DOTALL lets
			// .*? cross lines, and one find per volume walks the XML in order.
			Matcher m = Pattern.compile("<Current>.*?<ReadRequests>(\\d+)<.*?<Previous>.*?<ReadRequests>(\\d+)<", Pattern.DOTALL).matcher(xml);
			for (Object id : ids) {
				assertTrue(m.find() && xml.contains(((StorageVolumeId) id).getName()), xml);
				assertTrue(Long.parseLong(m.group(2)) > 0 && Long.parseLong(m.group(1)) > Long.parseLong(m.group(2)), xml);
			}
			assertEquals(samples + 2, mon.updateAvailable(ids, 60000));
		}
	}

	@Test
	void performanceServiceListsTheArraysAndTheSelectedArraysVolumes() throws Exception {
		try (StandinHarness h = StandinHarness.start(); PerfServer p = PerfServer.start(860, h.server.model())) {
			BorgStorageSystem s = h.array("ARRAY-1");
			EvaPerfConnector api = (EvaPerfConnector) s.getArraySpecificPerformanceAPI();
			String systems = api.getEvaPerfSystems();
			assertTrue(systems.contains(s.getWwn().toString()) && systems.contains(h.array("ARRAY-2").getWwn().toString()), systems);
			String vd = api.getEvaPerfVdiskMetrics(ControllerEnum.CONTROLLER_A);
			// One vDisk element per volume the handler lists for the array.
			assertEquals(s.listStorageVolumes().size(), vd.split("<vDisk>").length - 1, vd);
			for (Object id : s.listStorageVolumes()) assertTrue(vd.contains(((StorageVolumeId) id).getName()), vd);
			String b = api.getEvaPerfControllerMetrics(ControllerEnum.CONTROLLER_B);
			assertTrue(b.contains("cpuPercent") && !b.equals(api.getEvaPerfControllerMetrics(ControllerEnum.CONTROLLER_A)), b);
		}
	}

	@Test
	void metricsForAnArrayTheServiceDoesNotKnowFail() throws Exception {
		try (StandinHarness h = StandinHarness.start(); PerfServer p = PerfServer.start(860, h.server.model())) {
			EvaPerfConnector api = (EvaPerfConnector) h.array("ARRAY-1").getArraySpecificPerformanceAPI();
			// Selecting a WWN the service does not list makes the next metrics call fail with the
			// service's message.
			api.SelectStorageSystem(new WWN64("50001FE1500099FF"));
			SalServerException e = assertThrows(SalServerException.class, () -> api.getEvaPerfVdiskMetrics(ControllerEnum.CONTROLLER_A));
			assertTrue(e.getMessage().contains("WWN is not known"), e.getMessage());
		}
	}
}
