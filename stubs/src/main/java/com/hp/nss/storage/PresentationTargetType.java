// Stand-in for the host's API: kinds of presentation target.
package com.hp.nss.storage;

public final class PresentationTargetType extends EnumBase
{
	public static final PresentationTargetType
		HOST_PRESENTATION_SET = new PresentationTargetType("HOST_PRESENTATION_SET", 0),
		HOST_FC_PORT = new PresentationTargetType("HOST_FC_PORT", 1);

	private PresentationTargetType(String name, int value)
	{
		super(name, value);
	}
}
