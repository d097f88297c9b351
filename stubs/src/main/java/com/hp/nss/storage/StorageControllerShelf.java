// Stand-in for the host's API: a controller shelf.
package com.hp.nss.storage;

public interface StorageControllerShelf
{
}
