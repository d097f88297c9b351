// Stand-in for the host's API: the array-specific performance interface of a storage system.
package com.hp.nss.storage;

public interface ArraySpecificPerformanceAPI
{
}
