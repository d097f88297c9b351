// Stand-in for the host's API: the common part of its enum-like constant classes.
package com.hp.nss.storage;

import com.hp.nss.util.NoSuchEnum;

/**
 * A named constant with an int value. Each constant is a single instance, so equals is identity.
 */
public abstract class EnumBase
{
	private final String myName;
	private final int myValue;

	protected EnumBase(String name, int value)
	{
		myName = name;
		myValue = value;
	}

	public int getValue()
	{
		return myValue;
	}

	public String toString()
	{
		return myName;
	}

	/** The constant whose name matches, ignoring case. */
	static EnumBase byName(EnumBase[] all, String name) throws NoSuchEnum
	{
		for (int i = 0; i < all.length; i++) {
			if (all[i].myName.equalsIgnoreCase(name)) {
				return all[i];
			}
		}
		throw new NoSuchEnum("No constant named '" + name + "'");
	}

	/** The constant with this value. */
	static EnumBase byValue(EnumBase[] all, int value) throws NoSuchEnum
	{
		for (int i = 0; i < all.length; i++) {
			if (all[i].myValue == value) {
				return all[i];
			}
		}
		throw new NoSuchEnum("No constant for value " + value);
	}
}
