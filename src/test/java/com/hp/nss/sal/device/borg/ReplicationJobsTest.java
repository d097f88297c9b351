/*
 * Every job here is expected to fail, and the shared refused helper checks both the exception type
 * and a fragment of its message, so a refusal for some other reason still fails the test. One test
 * adds a mirror-clone object straight into the server's model and refreshes the array through the
 * harness, so that the handler lists it before the copy calls are tried. The others check remote
 * replication, failover of consistency sets, and the raw deviceSpecificAPI entry points. All of
 * them compare against fixed message or status text that the handler returns.
 */
package com.hp.nss.sal.device.borg;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.MirrorMOpEnum;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectType;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import standin.Model;

/** Replication and DR group jobs through the handler against the stand-in, whose arrays hold no snapshot or DR licence. */
class ReplicationJobsTest extends FreshStandin {
	/**
	 * No consistency set in the model carries this id, as noDrGroupsSoNothingFailsOver asserts, so
	 * every call made with it meets a group that is absent.
	 */
	static final String DR_ID = "0800071000112233445566778899AABBCCDDEEFF";

	/**
	 * Passes only if the job throws SalServerException and the message holds text; any other
	 * exception type, or none at all, fails. The actual message is used as the assertion message
	 * so that a mismatch shows it.
	 */
	static void refused(String text, Executable job) {
		SalServerException e = assertThrows(SalServerException.class, job);
		assertTrue(e.getMessage().contains(text), e.getMessage());
	}

	@Test
	void localReplicasAreRefusedUnlicensed() throws Exception {
		StorageVolumeId vd = volume("vd01").getStorageVolumeId();
		// Cast so that replicate, replicateToContainer and restore, which are called on the volume
		// below, can be reached.
		BorgStorageVolume v = (BorgStorageVolume) s.getStorageVolume(vd);
		// The container is made in vd01's own pool and serves as the target of every
		// copy-to-container call below: 10 * 1024 = 10240 capacity units.
		StorageVolumeId c = s.createStorageVolume(10 * 1024, StorageVolumeType.EVA_CONTAINER, RaidLevel.RAID5, "c1",
				v.getStoragePoolId(), null, true);
		Model m = h.server.model();
		synchronized (m) { // a mirror clone of vd01, made while the array was licensed
			// The clone gets a new id but reuses vd01's cell, so it lands in the same array as its
			// source.
			Model.Obj o = m.get(s.getHsvId(), vd.getId().toString()), mc = new Model.Obj("virtualdisk", "1000000000000000000000000000000000003101", o.cell);
			// The source's properties are copied first and then overridden, so pool, size and the
			// rest match vd01 while type, names, ids and the source link become the clone's own;
			// the reverse order would make the clone a copy of vd01.
			mc.p.putAll(o.p);
			mc.p.putAll(Map.of("objecttype", "mirrorclone", "virtualdisktype", "mirrorclone", "objectname", "\\Virtual Disks\\mc1\\ACTIVE",
					"familyname", "mc1", "objecthexuid", "600508B4000100010000A00000031001", "wwlunid", "600508B4000100010000A00000031001",
					"previousclonesourcevdiskhexuid", o.get("objecthexuid")));
			m.add(mc);
		}
		// Without this refresh the handler does not know mc1, and the volume("mc1") lookups below
		// would not find it.
		h.refresh(s);
		assertTrue(v.listAvailableCopyTypes().isEmpty());
		// Because the available copy types are empty, each local snapshot or clone type fails on
		// availability before any licence is consulted.
		for (CopyType ct : Arrays.asList(CopyType.SNAPSHOT_FULLY_ALLOCATED, CopyType.SNAPSHOT_SPACE_EFFICIENT, CopyType.CLONE))
			refused("not available", () -> v.replicate(null, "r1", ct, null, false));
		refused("not available", () -> s.createReplica(vd, null, "r1", CopyType.SNAPSHOT_DEFAULT, false));
		// Copies into an existing container fail on the business-copy licence instead, which gives
		// a different message from replicate.
		for (CopyType ct : Arrays.asList(CopyType.SNAPSHOT_FULLY_ALLOCATED, CopyType.CLONE, CopyType.MIRROR_CLONE))
			refused("Business copy is not licensed", () -> v.replicateToContainer(c, ct, false));
		refused("Business copy is not licensed", () -> s.createReplica(vd, c, CopyType.CLONE, false));
		refused("Business copy is not licensed", () -> s.multipleReplicateToContainer(List.of(vd), List.of(c), List.of(CopyType.CLONE), true));
		refused("Business copy is not licensed", () -> s.multipleMirrorOperator(List.of(volume("mc1").getStorageVolumeId()), MirrorMOpEnum.FRACTURE, true));
		// Restoring from the clone is refused for its state, not for the licence, so this message
		// differs from the lines above.
		refused("EVA_MIRRORCLONE_RESTORE_NOT_AVAILABLE_UNLESS_FRACTURED", () -> v.restore(volume("mc1").getStorageVolumeId(), false));
	}

	@Test
	void remoteReplicaIsRefusedUnlicensed() throws Exception {
		assertTrue(s.listAvailableRemoteReplicationDestinationSystemIds().isEmpty());
		// A remote copy to the second array is refused for the missing continuous-access licence,
		// which matches the empty destination list checked first.
		refused("Continuous access is not licensed", () -> s.createReplica("dr1", volume("vd01").getStorageVolumeId(), h.array("ARRAY-2").getStorageSystemId(),
				null, "vd01", CopyType.REMOTE_COPY_DEFAULT, false));
	}

	@Test
	void noDrGroupsSoNothingFailsOver() throws Exception {
		assertTrue(s.listConsistencySets().isEmpty());
		refused("Nothing can be failed over", () -> s.multipleFailover(List.of(new StorageObjectId(DR_ID, "dr1", s.getStorageSystemId(),
				StorageObjectType.STORAGE_CONSISTENCY_SET))));
	}

	@Test
	void fastDrCallsAnswerThatTheGroupDoesNotExist() throws Exception {
		List ids = List.of(DR_ID);
		// The answer comes back as an XML string rather than an exception; it must carry status
		// 600018 and the words "does not exist".
		String failover = (String) h.handler.deviceSpecificAPI("fastFailoverEva", Arrays.asList(s.getWwn(), ids, "", 0, false));
		assertTrue(failover.contains("<failoverstatus>600018</failoverstatus>") && failover.contains("does not exist"), failover);
		String props = (String) h.handler.deviceSpecificAPI("getEvaFastDrProperties", Arrays.asList(s.getWwn(), ids, "", false));
		// The properties answer opens with the array's own WWN and carries the same 600018 status
		// as the failover answer.
		assertTrue(props.startsWith("<object><scellwwn>" + s.getWwn() + "</scellwwn>") && props.contains("<internalstatus>600018</internalstatus>"), props);
		refused("not avaialable", () -> h.handler.deviceSpecificAPI("failoverAll", List.of()));
	}
}
