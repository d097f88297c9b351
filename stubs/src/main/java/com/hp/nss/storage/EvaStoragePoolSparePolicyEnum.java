// Stand-in for the host's API: disk sparing policies of a storage pool (the name is the array's text).
package com.hp.nss.storage;

import com.hp.nss.util.NoSuchEnum;

public final class EvaStoragePoolSparePolicyEnum extends EnumBase
{
	public static final EvaStoragePoolSparePolicyEnum
		NONE = new EvaStoragePoolSparePolicyEnum("none", 0),
		SINGLE = new EvaStoragePoolSparePolicyEnum("single", 1);

	private EvaStoragePoolSparePolicyEnum(String name, int value)
	{
		super(name, value);
	}

	/** The constant with this name, ignoring case. */
	public static EvaStoragePoolSparePolicyEnum enumOf(String name) throws NoSuchEnum
	{
		return (EvaStoragePoolSparePolicyEnum) byName(new EnumBase[] { NONE, SINGLE }, name);
	}
}
