// Stand-in for the host's API: array controllers.
package com.hp.nss.storage;

public final class ControllerEnum extends EnumBase
{
	public static final ControllerEnum
		CONTROLLER_A = new ControllerEnum("CONTROLLER_A", 0),
		CONTROLLER_B = new ControllerEnum("CONTROLLER_B", 1);

	private ControllerEnum(String name, int value)
	{
		super(name, value);
	}
}
