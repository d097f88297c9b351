// Stand-in for the host's API: the performance interface of a disk array.
package com.hp.nss.storage;

public interface EvaPerfAPI extends ArraySpecificPerformanceAPI
{
}
