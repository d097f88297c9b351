// Stand-in for the host's API: a disk drive.
package com.hp.nss.storage;

public interface StorageDiskDrive
{
	StoragePoolId getStoragePoolId();
}
