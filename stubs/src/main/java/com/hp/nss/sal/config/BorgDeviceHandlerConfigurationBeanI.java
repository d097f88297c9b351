// Stand-in for the host's API: the configuration of the Borg device handler; its children are appliance beans.
package com.hp.nss.sal.config;

public interface BorgDeviceHandlerConfigurationBeanI extends SalDeviceHandlerConfigurationBeanI {
	boolean getDisabledFlag();

	ConfigurationBeanI[] getChildConfigurationBeans(boolean unused);

	Object clone() throws CloneNotSupportedException;

	void syncTo(BaseConfigurationBean source);

	void persist();
}
