// Stand-in for the host's API: a device handler's configuration bean.
package com.hp.nss.sal.config;

import java.util.Map;

public interface SalDeviceHandlerConfigurationBeanI extends ConfigurationBeanI {
	/** General properties: String names to String values. */
	Map getGenProps();
}
