/*
 * Stand-in array-management server: the read operations (getsysteminfo, getobjectlist,
 * getobjectlistfull, getproperties of every kind, and the licence requests, which answer that
 * nothing is licensed). Other operations answer a non-zero status until a class registers them.
 */
package standin;

import java.util.List;
import java.util.Map;

public class ReadOps {

	/** A licence block the handler reads as not licensed (V7/V8 form, then V5/V6 form). */
	static final String NONE = "<validity>invalid</validity><licensedcapacity>0</licensedcapacity>"
			+ "<usedcapacity>n/a</usedcapacity><licensestate>invalid_expired</licensestate><day>n/a</day><month>n/a</month><year>n/a</year>";
	static final String NONE_OLD = "<validity>invalid</validity><capacity>0</capacity><day>n/a</day><month>n/a</month><year>n/a</year>";

	public static void register(Map<String, Server.Op> ops) {
		ops.put("getsysteminfo", (m, q) -> "<systeminfo>" + Replies.fields(m.mySystem.p) + "</systeminfo>");
		ops.put("getobjectlist", (m, q) -> list(m, q, false));
		ops.put("getobjectlistfull", (m, q) -> list(m, q, true));
		ops.put("getproperties", (m, q) -> Replies.object(m, find(m, q.get("scellid"), q.get("objectid")), true, q));
		ops.put("getarraylicenseinfo", (m, q) -> {
			Model.Obj c = find(m, q.get("scellid"), q.get("scellid"));
			return "<licenseinfo><nodewwn>" + c.get("objectwwn") + "</nodewwn><scellid>" + c.id + "</scellid><cvlicense>"
					+ NONE + "</cvlicense><bclicense>" + NONE + "</bclicense><calicense>" + NONE + "</calicense></licenseinfo>";
		});
		ops.put("getlicenseinfo", (m, q) -> {
			StringBuilder b = new StringBuilder("<licenseinfo>");
			for (Model.Obj c : m.cells())
				b.append("<storagecell><nodewwn>").append(c.get("objectwwn")).append("</nodewwn><bclicense>").append(NONE_OLD)
						.append("</bclicense><calicense>").append(NONE_OLD).append("</calicense></storagecell>");
			return b.append("</licenseinfo>").toString();
		});
	}

	/** The object, or the status the handler reads as "deleted". */
	static Model.Obj find(Model m, String cellId, String id) throws Server.Fail {
		Model.Obj o = m.get(cellId, id);
		if (o == null) throw new Server.Fail(600018, "object " + id + " does not exist");
		return o;
	}

	/** The object the request names, which must be of that kind. */
	static Model.Obj find(Model m, Server.Req q, String kind) throws Server.Fail {
		Model.Obj o = find(m, q.get("scellid"), q.get("objectid"));
		if (!o.kind.equals(kind)) throw new Server.Fail(600018, kind + " " + o.id + " does not exist");
		return o;
	}

	static String list(Model m, Server.Req q, boolean full) throws Server.Fail {
		String kind = q.get("objecttype");
		List<Model.Obj> l = kind.equals("storagecell") ? m.cells() : m.list(q.get("scellid"), kind);
		if (l == null) throw new Server.Fail(600018, "storage cell " + q.get("scellid") + " does not exist");
		StringBuilder b = new StringBuilder("<objectlist>");
		for (Model.Obj o : l) b.append(Replies.object(m, o, full, q));
		return b.append("</objectlist>").toString();
	}
}
