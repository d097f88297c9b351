// Stand-in for the host's API: a disk shelf.
package com.hp.nss.storage;

public interface StorageDiskShelf
{
}
