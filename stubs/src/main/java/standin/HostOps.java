/*
 * Stand-in array-management server, part of it: the host and presentation jobs. createobject,
 * setproperties and deleteobject host add, change and remove hosts (the host statestring slot
 * moves); createobject and deleteobject presentedunit present a virtual disk to a host on a LUN and
 * take it away (the presentation slot moves). Refusals answer a non-zero status as an array would.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HostOps {

	static final int BAD_VALUE = 30, IN_USE = 31, PRESENTED = 32;

	public static void register(Map<String, Server.Op> ops) {
		ops.put("createobject:host", HostOps::create);
		ops.put("setproperties:host", HostOps::set);
		ops.put("deleteobject:host", (m, q) -> {
			Model.Obj h = ReadOps.find(m, q, "host");
			if (!m.find(h.cell.id, "presentedunit", "hostid", h.id).isEmpty())
				throw new Server.Fail(PRESENTED, "host " + h.get("hostname") + " has virtual disks presented to it");
			m.remove(h);
			return "";
		});
		ops.put("createobject:presentedunit", HostOps::present);
		ops.put("deleteobject:presentedunit", (m, q) -> {
			m.remove(ReadOps.find(m, q, "presentedunit"));
			return "";
		});
	}

	/** objectid is the host folder; the new host has the one port given. Its id is answered. */
	static String create(Model m, Server.Req q) throws Server.Fail {
		Model.Obj f = ReadOps.find(m, q, "folder");
		if (!f.get("objecttype").equals("hostfolder")) throw new Server.Fail(BAD_VALUE, "object " + f.id + " is not a host folder");
		String w = wwn(m, f.cell, q.get("fcadapterportwwn")), id;
		for (int n = 0x4001; m.get(f.cell.id, id = String.format("100000000000000000000000000000000000%04X", n)) != null; n++) ;
		Model.Obj h = new Model.Obj("host", id, f.cell);
		put(h, "objectname", name(m, f.get("objectname"), q.get("objectname"), h), "hostname", q.get("objectname"),
				"ipaddress", q.get("ipaddress"), "osmode", q.get("osmode"), "fcadapterports", w, "comments", q.get("comments"));
		m.add(h);
		return "<objectid>" + id + "</objectid>";
	}

	/** One property a request: a port added or removed, a new name (kept in its folder) or OS mode. */
	static String set(Model m, Server.Req q) throws Server.Fail {
		Model.Obj h = ReadOps.find(m, q, "host");
		List<String> ports = new ArrayList<>(Arrays.asList(h.get("fcadapterports").split(",")));
		ports.remove("");
		for (Map.Entry<String, String> e : q.f.entrySet()) {
			String k = e.getKey(), v = e.getValue(), n = h.get("objectname");
			switch (k) {
			case "scellid": case "objectid": case "objecttype":
				break;
			case "addfcadapterportwwn":
				ports.add(wwn(m, h.cell, v));
				break;
			case "removefcadapterportwwn":
				if (!ports.remove(v.replaceAll("[-:\\s]", "").toUpperCase()))
					throw new Server.Fail(BAD_VALUE, "port " + v + " is not a port of host " + h.get("hostname"));
				break;
			case "objectname":
				put(h, k, name(m, n.substring(0, n.lastIndexOf('\\')), v, h), "hostname", v);
				break;
			case "osmode":
				if (v.isEmpty()) throw new Server.Fail(BAD_VALUE, "no OS mode given");
				h.p.put(k, v);
				break;
			default:
				throw new Server.Fail(BAD_VALUE, "property " + k + " cannot be set on a host");
			}
		}
		h.p.put("fcadapterports", String.join(",", ports));
		m.changed("host");
		return "";
	}

	/** objectid is the virtual disk; refused when the host already has that LUN number or that disk. */
	static String present(Model m, Server.Req q) throws Server.Fail {
		Model.Obj vd = ReadOps.find(m, q, "virtualdisk"), h = ReadOps.find(m, vd.cell.id, q.get("hostid"));
		if (!h.kind.equals("host")) throw new Server.Fail(600018, "host " + h.id + " does not exist");
		String lun = q.get("lunnumber"), id;
		if (!lun.matches("[1-9][0-9]{0,2}") || Integer.parseInt(lun) > 255)
			throw new Server.Fail(BAD_VALUE, "LUN number " + lun + " is not valid");
		for (Model.Obj p : m.find(vd.cell.id, "presentedunit", "hostid", h.id))
			if (p.get("lunnumber").equals(lun) || p.get("virtualdiskid").equals(vd.id))
				throw new Server.Fail(IN_USE, "host " + h.get("hostname") + " already has LUN " + p.get("lunnumber")
						+ (p.get("virtualdiskid").equals(vd.id) ? " for this virtual disk" : ""));
		for (int n = 0x5001; m.get(vd.cell.id, id = String.format("100000000000000000000000000000000000%04X", n)) != null; n++) ;
		Model.Obj p = new Model.Obj("presentedunit", id, vd.cell);
		put(p, "hostid", h.id, "virtualdiskid", vd.id, "lunnumber", lun);
		m.add(p);
		return "<objectid>" + id + "</objectid>";
	}

	static void put(Model.Obj o, String... kv) {
		for (int i = 0; i < kv.length; i += 2) o.p.put(kv[i], kv[i + 1]);
	}

	/** The port WWN in plain hex, refused when not 16 hex digits or when a host of the array has it. */
	static String wwn(Model m, Model.Obj cell, String v) throws Server.Fail {
		String w = v.replaceAll("[-:\\s]", "").toUpperCase();
		if (!w.matches("[0-9A-F]{16}")) throw new Server.Fail(BAD_VALUE, "port WWN " + v + " is not valid");
		for (Model.Obj h : m.list(cell.id, "host"))
			if (Arrays.asList(h.get("fcadapterports").split(",")).contains(w))
				throw new Server.Fail(IN_USE, "port " + v + " already exists on host " + h.get("hostname"));
		return w;
	}

	/** The full name of a host called name in folder path dir, refused when another host (not self) has it. */
	static String name(Model m, String dir, String name, Model.Obj self) throws Server.Fail {
		if (name.isEmpty() || name.contains("\\")) throw new Server.Fail(BAD_VALUE, "name '" + name + "' is not valid");
		for (Model.Obj o : m.find(self.cell.id, "host", "hostname", name))
			if (o != self) throw new Server.Fail(IN_USE, "host " + name + " already exists");
		return dir + "\\" + name;
	}
}
