// Stand-in for the host's API: the configuration of one array-management server; its children are storage system beans.
package com.hp.nss.sal.config;

import com.hp.nss.sal.ManagementPointStateEnum;
import java.util.Map;

public interface CvEvaBorgConfigurationBeanI extends ConfigurationBeanI {
	String getApplianceName();

	String getApplianceUserName();

	String getAppliancePassword();

	String getApplicationNameForCv();

	String getHostName();

	int getPortNumber();

	void setPortNumber(int port);

	int getDiscoveryPeriod();

	int getRefreshPeriod();

	boolean getShouldTrySSL();

	void setShouldTrySSL(boolean b);

	boolean getShouldTrySSO();

	boolean getIsUsingSSL();

	void setIsUsingSSL(boolean b);

	boolean getIsUsingSSO();

	void setIsUsingSSO(boolean b);

	boolean getDisabledFlag();

	void setDisabledFlag(boolean b);

	ManagementPointStateEnum getState();

	void setState(ManagementPointStateEnum state);

	void setProtocolName(String name);

	Map getGenProps();

	ConfigurationBeanI[] getChildConfigurationBeans(boolean unused);

	ConfigurationBeanI getNewChildConfigurationBean();

	void setNewChildConfigurationBean(StorageSystemConfigurationBeanI child);

	void deleteChild(StorageSystemConfigurationBeanI child);
}
