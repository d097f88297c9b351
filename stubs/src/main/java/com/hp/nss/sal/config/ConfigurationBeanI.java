// Stand-in for the host's API: any configuration bean.
package com.hp.nss.sal.config;

public interface ConfigurationBeanI {
	long getUniqueId();
}
