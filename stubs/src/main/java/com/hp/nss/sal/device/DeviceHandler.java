// Stand-in for the host's API: the plug-in interface the host loads a device handler by.
package com.hp.nss.sal.device;

import com.hp.nss.sal.ManagementPathId;
import com.hp.nss.sal.config.SalDeviceHandlerConfigurationBeanI;
import com.hp.nss.sal.exception.SalServerException;
import java.util.List;

public interface DeviceHandler {
	void initialize(SalDeviceHandlerConfigurationBeanI cb);

	DeviceHandlerInfo getDeviceHandlerInfo();

	String getDeviceHandlerName();

	Object deviceSpecificAPI(String apiMethodName, List params) throws SalServerException;

	void discoveryRefresh();

	List listManagementPaths(boolean fullyInitialized);

	List listDiscoveredManagementPaths();

	boolean storageSystemDiscoveryComplete();

	SalManagementPath getManagementPath(ManagementPathId id);

	SalDeviceHandlerConfigurationBeanI getConfigurationBean();

	void setConfigurationBean(SalDeviceHandlerConfigurationBeanI cb);

	long getUniqueId();
}
