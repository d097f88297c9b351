// Stand-in for the host's API: a storage cabinet.
package com.hp.nss.storage;

public interface StorageCabinet
{
}
