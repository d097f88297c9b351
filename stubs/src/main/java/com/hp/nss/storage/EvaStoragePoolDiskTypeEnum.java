// Stand-in for the host's API: disk types of a new storage pool (no constant is named by the handler).
package com.hp.nss.storage;

public final class EvaStoragePoolDiskTypeEnum extends EnumBase
{
	private EvaStoragePoolDiskTypeEnum(String name, int value)
	{
		super(name, value);
	}
}
