// Stand-in for the host's API: the performance monitor of a storage system.
package com.hp.nss.storage;

public interface PerformanceMonitor
{
}
