// Stand-in for the host's API: an array controller.
package com.hp.nss.storage;

public interface StorageController
{
	String getAdditionalInfo();
}
