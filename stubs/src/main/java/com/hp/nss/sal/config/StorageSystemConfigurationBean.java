// Stand-in for the host's API: a storage system's configuration bean.
package com.hp.nss.sal.config;

public class StorageSystemConfigurationBean extends BaseConfigurationBean implements StorageSystemConfigurationBeanI {
	public String getWwn() {
		return getValue("Wwn");
	}

	public void setWwn(String wwn) {
		setValue("Wwn", wwn);
	}

	public String getAlias() {
		return getValue("Alias");
	}

	public void setAlias(String alias) {
		setValue("Alias", alias);
	}

	/** True when unset. */
	public boolean getManagedFlag() {
		return getBool("ManagedFlag", true);
	}

	public void setManagedFlag(boolean managed) {
		setValue("ManagedFlag", Boolean.valueOf(managed));
	}

	public void setState(String state) {
		setValue("State", state);
	}
}
