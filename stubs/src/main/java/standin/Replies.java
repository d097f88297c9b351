/*
 * Stand-in array-management server: builds the reply bodies. Plain <tag>value</tag> XML inside
 * <NsaServerOperationResponse>, the status block last; an object is its id, its objecttype, its
 * model properties, then the fields the server derives from the rest of the model.
 */
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Replies {

	/** Fields that getobjectlist gives besides objectid and objecttype (getobjectlistfull and getproperties give all). */
	static final List<String> SUMMARY = Arrays.asList("objectname", "objectwwn", "operationalstate",
			"operationalstatedetail", "managementhostname", "managementhostip", "statestring", "timestampmodify");

	public static String ok(String inner) {
		return "<NsaServerOperationResponse>" + inner
				+ "<status><statuscode>0</statuscode><statusdescription>Success</statusdescription></status></NsaServerOperationResponse>";
	}

	public static String fail(int code, String desc) {
		return "<NsaServerOperationResponse><status><statuscode>" + code + "</statuscode><statusdescription>" + desc
				+ "</statusdescription></status></NsaServerOperationResponse>";
	}

	public static String fields(Map<String, String> v) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : v.entrySet())
			b.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
		return b.toString();
	}

	public static String object(Model m, Model.Obj o, boolean full, Server.Req q) {
		Map<String, String> v = view(m, o, q);
		if (!full) v.keySet().retainAll(SUMMARY);
		Map<String, String> w = new LinkedHashMap<>();
		w.put("objectid", o.id);
		w.put("objecttype", o.p.containsKey("objecttype") ? o.get("objecttype") : o.kind);
		w.putAll(v);
		return "<object>" + fields(w) + "</object>";
	}

	/** The model properties of o plus the fields derived from other objects. */
	static Map<String, String> view(Model m, Model.Obj o, Server.Req q) {
		Map<String, String> v = new LinkedHashMap<>(o.p);
		String cell = o.cell.id;
		switch (o.kind) {
		case "storagecell":
			v.put("managementhostname", q.sock.getLocalAddress().getHostName());
			v.put("managementhostip", q.sock.getLocalAddress().getHostAddress());
			v.put("statestring", m.statestring());
			v.put("snaplicensed", "false"); // licences: see ReadOps, nothing is licensed
			v.put("drmlicensed", "false");
			break;
		case "virtualdisk":
		case "disk":
			Model.Obj g = m.get(cell, o.get("diskgroupid"));
			if (g != null) v.put("diskgroupname", g.get("objectname"));
			break;
		case "diskshelf":
			Model.Obj pa = m.get(cell, o.get("objectparentid"));
			v.put("objectparenthexuid", pa == null ? "" : pa.get("objecthexuid"));
			StringBuilder s = new StringBuilder();
			for (Model.Obj d : m.find(cell, "disk", "shelfid", o.id))
				s.append("<diskslot><diskwwn>").append(d.get("nodewwid")).append("</diskwwn><name>")
						.append(d.get("slotname")).append("</name></diskslot>");
			v.put("diskslots", s.toString());
			break;
		case "host":
			StringBuilder f = new StringBuilder();
			for (String w : o.get("fcadapterports").split(","))
				if (!w.isBlank()) f.append("<portwwn>").append(w.trim()).append("</portwwn>");
			v.put("fcadapterports", f.toString());
			break;
		}
		return v;
	}
}
