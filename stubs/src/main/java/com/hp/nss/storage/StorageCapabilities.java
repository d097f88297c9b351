// Stand-in for the host's API: what a storage system supports.
package com.hp.nss.storage;

public interface StorageCapabilities
{
}
