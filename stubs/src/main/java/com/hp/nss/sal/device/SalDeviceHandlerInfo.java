// Stand-in for the host's API: base of a device handler's info (id and name).
package com.hp.nss.sal.device;

import com.hp.nss.sal.BaseSystemElement;
import com.hp.nss.storage.SystemId;

public abstract class SalDeviceHandlerInfo extends BaseSystemElement implements DeviceHandlerInfo {
	public SalDeviceHandlerInfo(SystemId id, String name, DeviceHandler dh) {
		super(id, name);
	}
}
