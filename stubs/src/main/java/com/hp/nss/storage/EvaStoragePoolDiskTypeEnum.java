// Stand-in for the host's API: disk types of a new storage pool; the host hands one in, named as the array names it.
package com.hp.nss.storage;

public final class EvaStoragePoolDiskTypeEnum extends EnumBase
{
	public static final EvaStoragePoolDiskTypeEnum FIBRE_CHANNEL = new EvaStoragePoolDiskTypeEnum("fibre_channel_disk", 1);

	private EvaStoragePoolDiskTypeEnum(String name, int value)
	{
		super(name, value);
	}
}
