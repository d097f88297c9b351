// Stand-in for the host's API: the id of any system element, the root of the id classes.
package com.hp.nss.storage;

import java.util.Objects;

/**
 * Ids key the caches, so two ids are equal when they are of the same class and have the same id
 * value. Names, paths and the other fields they carry may change and take no part in equality.
 */
public class SystemId
{
	private final String myId;

	public SystemId(String id)
	{
		myId = id;
	}

	/** The id value, a String. */
	public Object getId()
	{
		return myId;
	}

	/** The id itself, as a SystemId. */
	public SystemId getSystemId()
	{
		return this;
	}

	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass() && Objects.equals(myId, ((SystemId) o).myId);
	}

	public int hashCode()
	{
		return Objects.hashCode(myId);
	}

	public String toString()
	{
		return myId;
	}
}
