// Stand-in for the host's API: the kind of a disk array, a base type with a model subtype.
package com.hp.nss.storage;

public final class ArrayTypeEnum
{
	public static final ArrayTypeEnum HP_EVA = new ArrayTypeEnum("HP_EVA", 0);

	private final String myName;
	private final int mySubtype;

	private ArrayTypeEnum(String name, int subtype)
	{
		myName = name;
		mySubtype = subtype;
	}

	/** The base type with another subtype. */
	public ArrayTypeEnum(ArrayTypeEnum base, int subtype)
	{
		this(base.myName, subtype);
	}

	public int getSubtype()
	{
		return mySubtype;
	}

	/** The base name, followed by "_" and the subtype unless it is 0. */
	public String toString()
	{
		return mySubtype == 0 ? myName : myName + "_" + mySubtype;
	}
}
