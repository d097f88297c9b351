/*
 * Runs host and presentation jobs on ARRAY-1 through the handler's objects and checks them on
 * fresh lookups after the harness refresh. Hosts are found by listing presentation targets and
 * matching names; presentations are found by listing presentation ids and keeping only those the
 * array has confirmed. A check therefore sees only what came back from the array. New hosts are
 * created from a presentation target set whose members are FC ports built from WWN strings.
 */
package com.hp.nss.sal.device.borg;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.nss.sal.BaseFcPort;
import com.hp.nss.sal.BasePresentationTargetSet;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.FcPort;
import com.hp.nss.storage.LunAccessEnum;
import com.hp.nss.storage.OsModeEnum;
import com.hp.nss.storage.PresentationId;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.PresentationTargetType;
import com.hp.nss.storage.SystemId;
import com.hp.nss.util.WWN64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Host and presentation jobs run through the handler against the stand-in, checked on what the handler lists after its refresh. */
class HostJobsTest extends FreshStandin {

	/** The host of that name the handler lists, or null. */
	BorgHostComputerSystem host(String name) throws Exception {
		for (Object id : s.listPresentationTargetIds())
			if (((PresentationTargetId) id).getName().equals(name)) return (BorgHostComputerSystem) s.getPresentationTarget((PresentationTargetId) id);
		return null;
	}

	/** The presentations the handler lists as confirmed by the array: name (volume_host) to LUN number. */
	Map<String, Integer> luns() throws Exception {
		Map<String, Integer> m = new HashMap<>();
		for (Object id : s.listPresentationIds()) {
			BorgHostPresentation p = (BorgHostPresentation) s.getPresentation((PresentationId) id);
			// Only confirmed presentations enter the map; at the start it holds one entry,
			// vd01_host01 on LUN 1.
			if (p.isConfirmed()) m.put(p.getName(), p.getLunNumber());
		}
		return m;
	}

	BaseFcPort port(String wwn) {
		// The port's target id uses the WWN string as both id and name, and its WWN64 is parsed
		// from the same string.
		return new BaseFcPort(new PresentationTargetId(wwn, wwn, s.getStorageSystemId(), PresentationTargetType.HOST_FC_PORT), new WWN64(wwn));
	}

	List<WWN64> wwns(BorgHostComputerSystem hc) {
		List<WWN64> l = new ArrayList<>();
		for (Object p : hc.listMembers()) l.add(((FcPort) p).getWwn());
		return l;
	}

	PresentationTargetId create(String name, String... wwns) throws Exception {
		// A new host set starts with an empty id and only a name; the id comes back from
		// createPresentationTarget.
		BasePresentationTargetSet set = new BasePresentationTargetSet(
				new PresentationTargetId("", name, s.getStorageSystemId(), PresentationTargetType.HOST_PRESENTATION_SET));
		for (String w : wwns) set.listMembers().add(port(w));
		return s.createPresentationTarget(set);
	}

	@Test
	void createsHost() throws Exception {
		PresentationTargetId id = create("h2", "10000000C9A1B2D1", "1066FD34A2ECF83E");
		h.refresh(s);
		assertEquals(id, host("h2").getPresentationTargetId());
		assertEquals(Arrays.asList(new WWN64("10000000C9A1B2D1"), new WWN64("1066FD34A2ECF83E")), wwns(host("h2")));
	}

	@Test
	void deletesHost() throws Exception {
		PresentationTargetId id = create("h2", "10000000C9A1B2D1");
		s.deletePresentationTarget(id);
		// host01 still has vd01 presented, so the array refuses and the code throws
		PresentationTargetId presented = host("host01").getPresentationTargetId();
		assertThrows(SalServerException.class, () -> s.deletePresentationTarget(presented));
		h.refresh(s);
		assertNull(host("h2"));
		assertNotNull(host("host01"));
	}

	@Test
	void changesHost() throws Exception {
		BorgHostComputerSystem hc = host("host01");
		assertEquals(OsModeEnum.MSWINDOWS, hc.getOsMode());
		// The old port's identifier is read before the add, so the original port is the one
		// removed, not the new one.
		Object old = ((FcPort) hc.listMembers().get(0)).getIdentifier();
		hc.addMember(port("10000000C9A1B2D3"));
		hc.removeMember((SystemId) old);
		hc.setName("db01");
		hc.setOsMode(OsModeEnum.UNKNOWN);
		h.refresh(s);
		assertNull(host("host01"));
		hc = host("db01");
		assertEquals(Arrays.asList(new WWN64("10000000C9A1B2D3")), wwns(hc));
		assertEquals(OsModeEnum.UNKNOWN, hc.getOsMode());
		// The additional info is expected to be an XML object element that starts with a newline.
		assertTrue(hc.getAdditionalInfo().startsWith("<object>\n<"), hc.getAdditionalInfo());
	}

	@Test
	void presentsVolume() throws Exception {
		// LUN 2 is free on host01, whose only presentation, vd01, uses LUN 1.
		volume("vd02").present(Arrays.asList(host("host01").getPresentationTargetId()), 2, LunAccessEnum.READ_WRITE);
		h.refresh(s);
		assertEquals(Map.of("vd01_host01", 1, "vd02_host01", 2), luns());
	}

	@Test
	void presentingOnAUsedLunIsRefused() throws Exception {
		PresentationTargetId id = host("host01").getPresentationTargetId();
		SalServerException e = assertThrows(SalServerException.class,
				() -> volume("vd02").present(Arrays.asList(id), 1, LunAccessEnum.READ_WRITE));
		assertTrue(e.getMessage().contains("already has LUN 1"), e.getMessage());
		h.refresh(s);
		assertEquals(Map.of("vd01_host01", 1), luns());
	}

	@Test
	void removesPresentation() throws Exception {
		BorgStorageVolume v = volume("vd01");
		// Passes vd01's own presentation list, so every presentation of that volume is removed.
		v.removePresentions(v.listPresentationIds());
		h.refresh(s);
		assertEquals(Map.of(), luns());
	}
}
