// Stand-in for the host's API: the id of a storage system (disk array).
package com.hp.nss.storage;

import com.hp.nss.util.WWN64;

public class StorageSystemId extends SystemId
{
	private String myName;
	private final WWN64 myWwn;
	private ArrayTypeEnum myType;

	public StorageSystemId(String id, String name, WWN64 wwn, ArrayTypeEnum type)
	{
		super(id);
		myName = name;
		myWwn = wwn;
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

	public WWN64 getWwn()
	{
		return myWwn;
	}

	public ArrayTypeEnum getType()
	{
		return myType;
	}

	public void setType(ArrayTypeEnum type)
	{
		myType = type;
	}
}
