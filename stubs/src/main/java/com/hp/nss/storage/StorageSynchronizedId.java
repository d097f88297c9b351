// Stand-in for the host's API: the id of a replication relationship between two storage objects.
package com.hp.nss.storage;

public class StorageSynchronizedId extends SystemId
{
	private String myName;
	private StorageObjectId mySource;
	private StorageObjectId myTarget;
	private final CopyType myType;

	public StorageSynchronizedId(String id, String name, StorageObjectId source, StorageObjectId target, CopyType type)
	{
		super(id);
		myName = name;
		mySource = source;
		myTarget = target;
		myType = type;
	}

	public String getName()
	{
		return myName;
	}

	public void setName(String name)
	{
		myName = name;
	}

	public StorageObjectId getSourceStorageObjectId()
	{
		return mySource;
	}

	public void setSourceStorageObjectId(StorageObjectId source)
	{
		mySource = source;
	}

	public StorageObjectId getTargetStorageObjectId()
	{
		return myTarget;
	}

	public void setTargetStorageObjectId(StorageObjectId target)
	{
		myTarget = target;
	}

	public CopyType getType()
	{
		return myType;
	}
}
