// Stand-in for the host's API: kinds of replica.
package com.hp.nss.storage;

public final class ReplicaType extends EnumBase
{
	public static final ReplicaType
		NOT_SPECIFIED = new ReplicaType("NOT_SPECIFIED", 0),
		EVA_SNAPSHOT = new ReplicaType("EVA_SNAPSHOT", 1),
		EVA_SNAPCLONE = new ReplicaType("EVA_SNAPCLONE", 2),
		EVA_MIRROR = new ReplicaType("EVA_MIRROR", 3),
		EVA_REMOTE = new ReplicaType("EVA_REMOTE", 4);

	private ReplicaType(String name, int value)
	{
		super(name, value);
	}
}
