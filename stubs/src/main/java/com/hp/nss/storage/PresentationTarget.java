// Stand-in for the host's API: a target that storage volumes are presented to.
package com.hp.nss.storage;

public interface PresentationTarget
{
	String getName();

	PresentationTargetId getPresentationTargetId();
}
