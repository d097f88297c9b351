// Stand-in for the host's API: a consistency set (a group of replicated volumes).
package com.hp.nss.storage;

public interface ConsistencySet
{
}
