// Stand-in for the host's API: what a storage system supports.
package com.hp.nss.sal;

import com.hp.nss.storage.StorageCapabilities;
import java.util.ArrayList;
import java.util.HashMap;

/** Holds each value under its setter's name; get(name) reads it back (null when unset). */
public class BaseStorageCapabilities implements StorageCapabilities {
	private final HashMap myValues = new HashMap();

	public void setFirmwareDescription(String v) {
		myValues.put("FirmwareDescription", v);
	}

	public void setStorageSystemGenCapabilities(BaseElementGenCapabilities v) {
		myValues.put("StorageSystemGenCapabilities", v);
	}

	public void setStorageVolumeGenCapabilities(BaseElementGenCapabilities v) {
		myValues.put("StorageVolumeGenCapabilities", v);
	}

	public void setConsistencySetGenCapabilities(BaseElementGenCapabilities v) {
		myValues.put("ConsistencySetGenCapabilities", v);
	}

	public void setPresentationTargetGenCapabilities(BaseElementGenCapabilities v) {
		myValues.put("PresentationTargetGenCapabilities", v);
	}

	public void setSupportedCopyTypes(ArrayList v) {
		myValues.put("SupportedCopyTypes", v);
	}

	public void setSupportedRaidLevels(ArrayList v) {
		myValues.put("SupportedRaidLevels", v);
	}

	public void setSupportedRemoteReplicationDestinationModes(ArrayList v) {
		myValues.put("SupportedRemoteReplicationDestinationModes", v);
	}

	public void setSupportedRemoteReplicationSourceModes(ArrayList v) {
		myValues.put("SupportedRemoteReplicationSourceModes", v);
	}

	public void setSupportedArrayFeatures(ArrayList v) {
		myValues.put("SupportedArrayFeatures", v);
	}

	public void setMaxRemoteReplicationLinks(int v) {
		myValues.put("MaxRemoteReplicationLinks", Integer.valueOf(v));
	}

	public void setMaxRemoteReplicatedStorageVolumes(int v) {
		myValues.put("MaxRemoteReplicatedStorageVolumes", Integer.valueOf(v));
	}

	public void setMaxStorageVolumesInConsistencySet(int v) {
		myValues.put("MaxStorageVolumesInConsistencySet", Integer.valueOf(v));
	}

	public Object get(String name) {
		return myValues.get(name);
	}
}
