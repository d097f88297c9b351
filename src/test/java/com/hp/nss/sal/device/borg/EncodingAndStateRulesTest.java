/*
 * Pins down the encoding and parsing rules the handler's protocol code relies on, each checked
 * against a JDK reference or a hand-built case. MD5 authorization strings and plain base64 are
 * compared with java.util.Base64, and the word-reversing decoder with a hand-built result. Change
 * detection is checked slot by slot between two comma-separated state strings, followed by the
 * protocol and version enum lookups. The tests share no state and need no server.
 */
package com.hp.nss.sal.device.borg;

import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/** The rules the protocol rests on: authorization strings, word-reversed base64, state-string change detection, enum lookups. */
class EncodingAndStateRulesTest {

	@Test
	void md5AuthorizationIsBase64OfUserAndUppercaseHexDigest() throws Exception {
		// Builds the expected header value independently: the MD5 digest of user:password as two
		// uppercase hex digits per byte, put after the user name and a colon, then base64 encoded.
		byte[] d = MessageDigest.getInstance("MD5").digest("admin:secret".getBytes());
		StringBuilder hex = new StringBuilder();
		for (byte b : d) hex.append(String.format("%02X", b));
		String expected = Base64.getEncoder().encodeToString(("admin:" + hex).getBytes());
		assertEquals(expected, BorgMD5.getMD5Authorization("admin", "secret"));
		assertEquals(Base64.getEncoder().encodeToString("u:acl".getBytes()), BorgMD5.getMD5AuthorizationFromAclEntry("u", "acl"));
		assertFalse(BorgMD5.getMD5Authorization("u".repeat(30), "secret").contains("\n")); // a long user name stays one header line
		// one and two leftover bytes pad; a header value has no line break, even past 76 characters
		for (String s : new String[] {"", "a", "ab", "abc", "abcd"})
			assertEquals(Base64.getEncoder().encodeToString(s.getBytes()), BorgMD5.base64encode(s));
		// Fifty-seven bytes encode to exactly 76 characters (57 / 3 × 4), the length at which
		// line-breaking encoders wrap, so this length shows that no break is inserted.
		String s57 = "x".repeat(57);
		assertEquals(Base64.getEncoder().encodeToString(s57.getBytes()), BorgMD5.base64encode(s57));
	}

	@Test
	void base64CoderReversesEachFourByteWordAndRejectsBadCharacters() throws Exception {
		byte[] raw = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		byte[] out = Base64Coder.decode(Base64.getEncoder().encodeToString(raw));
		// whole words come out reversed; the trailing partial word is dropped
		assertArrayEquals(new byte[] {4, 3, 2, 1, 8, 7, 6, 5}, out);
		assertThrows(BadEncoding.class, () -> Base64Coder.decode("AB*D"));
		assertThrows(BadEncoding.class, () -> Base64Coder.decode("AB\u00ffD"));
		assertThrows(BadEncoding.class, () -> Base64Coder.decode("AB\u0100D"));
	}

	@Test
	void stateStringSlotsDetectTheirOwnChanges() {
		// Twelve slots each hold their own index, so changing one slot to 99 shows which check
		// watches it: slot 2 storage cells, 3 volumes or pools, 4 hosts, 6 disk drives, 7
		// controllers, 9 folders, 10 DRM.
		BorgStorageSystemState old = new BorgStorageSystemState("0,1,2,3,4,5,6,7,8,9,10,11");
		assertFalse(new BorgStorageSystemState("0,1,2,3,4,5,6,7,8,9,10,11").volumeOrPoolChange(old));
		BorgStorageSystemState vd = new BorgStorageSystemState("0,1,2,99,4,5,6,7,8,9,10,11");
		assertTrue(vd.volumeOrPoolChange(old));
		assertFalse(vd.hostChange(old));
		BorgStorageSystemState host = new BorgStorageSystemState("0,1,2,3,99,5,6,7,8,9,10,11");
		assertTrue(host.hostChange(old));
		assertFalse(host.volumeOrPoolChange(old));
		assertTrue(new BorgStorageSystemState("0,1,2,3,4,5,6,7,8,99,10,11").folderChange(old));
		assertTrue(new BorgStorageSystemState("0,1,2,3,4,5,6,7,8,9,99,11").drmChange(old));
		assertTrue(new BorgStorageSystemState("0,1,2,3,4,5,6,99,8,9,10,11").controllerChange(old));
		assertTrue(new BorgStorageSystemState("0,1,2,3,4,5,99,7,8,9,10,11").diskDriveChange(old));
		assertTrue(new BorgStorageSystemState("0,1,99,3,4,5,6,7,8,9,10,11").storageCellChange(old));
		// missing slots take the clock, so they read as changed; null old state is a change
		assertTrue(new BorgStorageSystemState("0,1,2").drmChange(old));
		assertTrue(old.anySignificantChanges(null));
		// A slot that is not a number makes the constructor throw rather than being skipped or
		// read as changed.
		assertThrows(NumberFormatException.class, () -> new BorgStorageSystemState("0,x"));
		// slots hold millisecond timestamps
		assertTrue(new BorgStorageSystemState("0,1,2,1765800000003,4,5,6,7,8,9,10,11").volumeOrPoolChange(old));
	}

	@Test
	void enumLookupsByNameAndValue() throws Exception {
		// Protocol lookups take the constant name or a numeric value, 5 giving BORG_V7, and throw
		// NoSuchBorgProtocol on anything unknown; VcsVersionEnum instead answers VUNKNOWN, even
		// for a name that differs only in case.
		assertSame(ProtocolEnum.BORG_V8, ProtocolEnum.enumOf("BORG_V8"));
		assertSame(ProtocolEnum.BORG_V7, ProtocolEnum.enumOf(5));
		assertTrue(ProtocolEnum.BORG_V8.isBorgProtocol());
		assertTrue(ProtocolEnum.EVAPERF_V1.isEvaPerfProtocol());
		assertFalse(ProtocolEnum.EVAPERF_V1.isBorgProtocol());
		assertThrows(NoSuchBorgProtocol.class, () -> ProtocolEnum.enumOf("BORG_V9"));
		assertThrows(NoSuchBorgProtocol.class, () -> ProtocolEnum.enumOf(7));
		assertSame(VcsVersionEnum.V6100, VcsVersionEnum.enumOf("V6100"));
		assertSame(VcsVersionEnum.V5000, VcsVersionEnum.enumOf(5));
		assertSame(VcsVersionEnum.VUNKNOWN, VcsVersionEnum.enumOf("v6100"));
		assertSame(VcsVersionEnum.VUNKNOWN, VcsVersionEnum.enumOf(11));
	}
}
