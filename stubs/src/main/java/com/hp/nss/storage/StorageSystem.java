// Stand-in for the host's API: a storage system (disk array).
package com.hp.nss.storage;

public interface StorageSystem
{
}
