// Stand-in for the host's API: a storage volume presented to a target.
package com.hp.nss.storage;

public interface Presentation
{
}
