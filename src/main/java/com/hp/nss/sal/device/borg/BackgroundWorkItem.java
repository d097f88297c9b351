/*
 * Holds a task string plus an initially empty argument map for a piece of background work.
 */
package com.hp.nss.sal.device.borg;

import java.util.HashMap;

final class BackgroundWorkItem {
	String task;

	BackgroundWorkItem(String todoString) { task = todoString; }
	HashMap args = new HashMap();
}
