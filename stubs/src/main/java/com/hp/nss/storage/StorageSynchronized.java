// Stand-in for the host's API: a replication relationship.
package com.hp.nss.storage;

public interface StorageSynchronized
{
}
