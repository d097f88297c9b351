// Stand-in for the host's API: the configuration of one storage system.
package com.hp.nss.sal.config;

public interface StorageSystemConfigurationBeanI extends ConfigurationBeanI {
	String getWwn();

	void setWwn(String wwn);

	String getAlias();

	void setAlias(String alias);

	boolean getManagedFlag();

	void setManagedFlag(boolean managed);

	void setState(String state);
}
