// Stand-in for the host's API: the Borg device handler's configuration bean.
package com.hp.nss.sal.config;

public class BorgDeviceHandlerConfigurationBean extends BaseConfigurationBean implements BorgDeviceHandlerConfigurationBeanI {
}
