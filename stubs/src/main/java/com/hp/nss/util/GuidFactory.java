// Stand-in for the host's API: unique id source.
package com.hp.nss.util;

import java.util.UUID;

public class GuidFactory {
	public static String createGuid() {
		return UUID.randomUUID().toString();
	}
}
