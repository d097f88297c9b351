// Stand-in for the host's API: a storage pool (disk group).
package com.hp.nss.storage;

public interface StoragePool
{
}
