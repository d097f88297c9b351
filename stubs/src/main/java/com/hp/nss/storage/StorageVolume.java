// Stand-in for the host's API: a storage volume.
package com.hp.nss.storage;

public interface StorageVolume
{
	StoragePoolId getStoragePoolId();
}
