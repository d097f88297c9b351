// Stand-in for the host's API: what a device handler tells about itself.
package com.hp.nss.sal.device;

public interface DeviceHandlerInfo {
	String getName();

	String getInfo();
}
