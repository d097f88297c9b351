// Stand-in for the host's API: the configuration bean of one array-management server.
package com.hp.nss.sal.config;

import com.hp.nss.sal.ManagementPointStateEnum;

/**
 * Strings are null when unset; DiscoveryPeriod defaults to 60 s and RefreshPeriod to 1800 s. The
 * state is run-time status: it is neither persisted nor synced.
 */
public class CvEvaBorgConfigurationBean extends BaseConfigurationBean implements CvEvaBorgConfigurationBeanI {
	private ManagementPointStateEnum myState;

	public String getApplianceName() {
		return getValue("ApplianceName");
	}

	public String getApplianceUserName() {
		return getValue("ApplianceUserName");
	}

	public String getAppliancePassword() {
		return getValue("AppliancePassword");
	}

	public String getApplicationNameForCv() {
		return getValue("ApplicationNameForCv");
	}

	public String getHostName() {
		return getValue("HostName");
	}

	public int getPortNumber() {
		return getInt("PortNumber", 0);
	}

	public void setPortNumber(int v) {
		setValue("PortNumber", Integer.valueOf(v));
	}

	public int getDiscoveryPeriod() {
		return getInt("DiscoveryPeriod", 60);
	}

	public int getRefreshPeriod() {
		return getInt("RefreshPeriod", 1800);
	}

	public boolean getShouldTrySSL() {
		return getBool("ShouldTrySSL", false);
	}

	public void setShouldTrySSL(boolean v) {
		setValue("ShouldTrySSL", Boolean.valueOf(v));
	}

	public boolean getShouldTrySSO() {
		return getBool("ShouldTrySSO", false);
	}

	public boolean getIsUsingSSL() {
		return getBool("IsUsingSSL", false);
	}

	public void setIsUsingSSL(boolean v) {
		setValue("IsUsingSSL", Boolean.valueOf(v));
	}

	public boolean getIsUsingSSO() {
		return getBool("IsUsingSSO", false);
	}

	public void setIsUsingSSO(boolean v) {
		setValue("IsUsingSSO", Boolean.valueOf(v));
	}

	public void setProtocolName(String name) {
		setValue("ProtocolName", name);
	}

	public ManagementPointStateEnum getState() {
		return myState;
	}

	public void setState(ManagementPointStateEnum state) {
		myState = state;
	}

	public ConfigurationBeanI getNewChildConfigurationBean() {
		return new StorageSystemConfigurationBean();
	}

	public void setNewChildConfigurationBean(StorageSystemConfigurationBeanI child) {
		addChild((BaseConfigurationBean) child);
	}

	public void deleteChild(StorageSystemConfigurationBeanI child) {
		removeChild(child);
	}
}
