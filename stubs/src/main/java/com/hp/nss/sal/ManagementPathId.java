// Stand-in for the host's API: the id of a management path; equal when the id text is equal.
package com.hp.nss.sal;

import com.hp.nss.storage.StorageSystemId;

public class ManagementPathId {
	private final String myId;
	private final StorageSystemId myStorageSystemId;
	private final String myName;

	public ManagementPathId(String id, StorageSystemId ssid, String name) {
		myId = id;
		myStorageSystemId = ssid;
		myName = name;
	}

	public StorageSystemId getStorageSystemId() {
		return myStorageSystemId;
	}

	public String getName() {
		return myName;
	}

	public boolean equals(Object o) {
		return o instanceof ManagementPathId && myId.equals(((ManagementPathId) o).myId);
	}

	public int hashCode() {
		return myId.hashCode();
	}

	public String toString() {
		return myId;
	}
}
