// Stand-in for the host's API: a presentation target made of several ports (a host).
package com.hp.nss.storage;

public interface PresentationTargetSet extends PresentationTarget
{
}
