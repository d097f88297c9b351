// Stand-in for the host's API: the id of a presentation (a storage volume presented to a target).
package com.hp.nss.storage;

public class PresentationId extends SystemId
{
	private String myName;
	private final StorageSystemId myStorageSystemId;
	private final StorageObjectId myPresentedObjectId;
	private PresentationTargetId myPresentedToTargetId;

	public PresentationId(String id, String name, StorageSystemId ssid, StorageObjectId presented,
		PresentationTargetId target)
	{
		super(id);
		myName = name;
		myStorageSystemId = ssid;
		myPresentedObjectId = presented;
		myPresentedToTargetId = target;
	}

	public String getName()
	{
		return myName;
	}

	public void setName(String name)
	{
		myName = name;
	}

	public StorageObjectId getPresentedObjectId()
	{
		return myPresentedObjectId;
	}

	public PresentationTargetId getPresentedToTargetId()
	{
		return myPresentedToTargetId;
	}

	public void setPresentedToTargetId(PresentationTargetId target)
	{
		myPresentedToTargetId = target;
	}
}
