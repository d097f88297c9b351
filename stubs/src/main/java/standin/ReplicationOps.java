/*
 * Stand-in array-management server, part of it: the replication and DR group jobs. Local copies
 * (createobject snapshot / snapclone / mirrorclone, multisnap, multimirror) are under the business
 * copy licence, DR groups (createobject drmgroup) under the continuous access licence; each is
 * refused with the licence state the array's properties report (ReadOps, Replies: not licensed).
 * fastfailover and fastdrproperties answer per DR group from the model; an array without DR groups
 * answers getobjectlist drmgroup with 600058, as an array does.
 */
package standin;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplicationOps {

	static final int NOT_LICENSED = 600071, NO_OBJECT = 600018, NO_OBJECTS = 600058;

	static final Pattern DR = Pattern.compile("<scellwwn>([^<]*)</scellwwn><drmhexuid>([^<]*)</drmhexuid>"),
			SNAP = Pattern.compile("<srcvdiskid>([^<]*)</srcvdiskid><containerid>[^<]*</containerid><snapmode>([^<]*)</snapmode>"),
			MIRROR = Pattern.compile("<mirrorid>([^<]*)</mirrorid>");

	public static void register(Map<String, Server.Op> ops) {
		for (String t : new String[] { "snapshot", "snapclone", "mirrorclone" })
			ops.put("createobject:" + t, (m, q) -> {
				throw refusal(m, q, VolumeOps.vd(m, q).cell, "snaplicensed", "Business copy");
			});
		ops.put("multisnap", (m, q) -> {
			Server.Fail f = refusal(m, q, ReadOps.find(m, q.get("scellid"), q.get("scellid")), "snaplicensed", "Business copy");
			for (Matcher i = SNAP.matcher(q.body); i.find(); )
				f.myBody += "<snapitemresult><srcvdiskid>" + i.group(1) + "</srcvdiskid><snapmode>" + i.group(2)
						+ "</snapmode><statusdesc>" + f.getMessage() + "</statusdesc></snapitemresult>";
			throw f;
		});
		ops.put("multimirror", (m, q) -> {
			Server.Fail f = refusal(m, q, ReadOps.find(m, q.get("scellid"), q.get("scellid")), "snaplicensed", "Business copy");
			for (Matcher i = MIRROR.matcher(q.body); i.find(); )
				f.myBody += "<mirroritemresult><mirrorid>" + i.group(1) + "</mirrorid><statuscode>" + f.myCode
						+ "</statuscode><statusdesc>" + f.getMessage() + "</statusdesc></mirroritemresult>";
			throw f;
		});
		ops.put("createobject:drmgroup", (m, q) -> {
			throw refusal(m, q, ReadOps.find(m, q.get("scellid"), q.get("scellid")), "drmlicensed", "Continuous access");
		});
		ops.put("getobjectlist:drmgroup", (m, q) -> {
			if (m.list(q.get("scellid"), "drmgroup") != null && m.list(q.get("scellid"), "drmgroup").isEmpty())
				throw new Server.Fail(NO_OBJECTS, "no drmgroup objects exist");
			return ReadOps.list(m, q, false);
		});
		ops.put("fastfailover", (m, q) -> {
			StringBuilder b = new StringBuilder();
			for (Matcher e = DR.matcher(q.body); e.find(); ) {
				Server.Fail f = drGroup(m, q, e.group(1), e.group(2));
				b.append("<fastfailoverresponselement><scellwwn>").append(e.group(1)).append("</scellwwn><drmhexuid>").append(e.group(2))
						.append("</drmhexuid><failoverstatus>").append(f.myCode).append("</failoverstatus><failoverstatusdescription>")
						.append(f.getMessage()).append("</failoverstatusdescription></fastfailoverresponselement>");
			}
			return b.toString();
		});
		ops.put("fastdrproperties", (m, q) -> "<scellwwn>" + q.get("scellwwn") + "</scellwwn><drmhexuid>" + q.get("drmhexuid")
				+ "</drmhexuid><internalstatus>" + drGroup(m, q, q.get("scellwwn"), q.get("drmhexuid")).myCode + "</internalstatus>");
	}

	/**
	 * Why an operation under a licence is refused: not licensed, as the array's properties report
	 * (flag snaplicensed or drmlicensed). Licensed copies and DR groups the stand-in does not make.
	 */
	static Server.Fail refusal(Model m, Server.Req q, Model.Obj cell, String flag, String what) {
		return Replies.view(m, cell, q).get(flag).equals("true") ? new Server.Fail(1, "not supported by stand-in: " + q.op)
				: new Server.Fail(NOT_LICENSED, what + " is not licensed on array " + cell.get("objectname"));
	}

	/** Why a DR group operation is refused: no group with that hex uid on the array of that WWN, or the licence. */
	static Server.Fail drGroup(Model m, Server.Req q, String wwn, String hex) {
		for (Model.Obj c : m.cells())
			if (c.get("objectwwn").equalsIgnoreCase(wwn.replaceAll("[-:\\s]", "")))
				for (Model.Obj g : m.list(c.id, "drmgroup"))
					if (g.get("objecthexuid").equalsIgnoreCase(hex)) return refusal(m, q, c, "drmlicensed", "Continuous access");
		return new Server.Fail(NO_OBJECT, "DR group " + hex + " does not exist on array " + wwn);
	}
}
