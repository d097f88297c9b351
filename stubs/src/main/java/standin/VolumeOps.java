/*
 * Stand-in array-management server, part of it: the virtual disk jobs. createobject virtualdisk /
 * container adds a disk to the model, deleteobject virtualdisk removes one, setproperties
 * virtualdisk changes one; each moves the virtualdisk statestring slot. Refusals answer a
 * non-zero status as an array would.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VolumeOps {

	static final int BAD_VALUE = 10, NAME_IN_USE = 11, NO_SPACE = 12, PRESENTED = 13;

	/** Raw space one GB of each redundancy takes from its disk group, in quarter GB. */
	static final Map<String, Integer> RAID = Map.of("vraid0", 4, "vraid1", 8, "vraid5", 5);

	/** The values each mode property takes. */
	static final Map<String, List<String>> MODES = Map.of("writeprotect", List.of("enable", "disable"),
			"readcache", List.of("enable", "disable"), "mirrorcache", List.of("mirrored", "notmirrored"),
			"writecache", List.of("writethrough", "writeback"),
			"preferredpath", List.of("no_preference", "a_failover", "a_failover_failback", "b_failover", "b_failover_failback"));

	/** What a virtual disk has and a container has not. */
	static final List<String> HOST_SIDE = List.of("wwlunid", "requestedcapacity", "sharingrelationship", "writeprotect",
			"readcache", "mirrorcache", "preferredpath", "writecache", "writecacheactual", "osunitid", "familyname");

	public static void register(Map<String, Server.Op> ops) {
		ops.put("createobject:virtualdisk", VolumeOps::create);
		ops.put("createobject:container", VolumeOps::create);
		ops.put("deleteobject:virtualdisk", VolumeOps::delete);
		ops.put("setproperties:virtualdisk", VolumeOps::set);
	}

	/** objectid is the folder; the new disk's id and name are answered. "default" redundancy is taken as vraid5. */
	static String create(Model m, Server.Req q) throws Server.Fail {
		String cell = q.get("scellid"), name = q.get("objectname");
		boolean vd = q.get("objecttype").equals("virtualdisk");
		Model.Obj f = ReadOps.find(m, cell, q.get("objectid")), g = ReadOps.find(m, cell, q.get("diskgroupid"));
		if (!f.kind.equals("folder") || !f.get("objecttype").startsWith("virtualdisk"))
			throw new Server.Fail(BAD_VALUE, "object " + f.id + " is not a virtual disk folder");
		if (!g.kind.equals("diskgroup")) throw new Server.Fail(BAD_VALUE, "object " + g.id + " is not a disk group");
		String red = q.get(vd ? "redundancy" : "targetredundancy").replace("default", "vraid5");
		String gb = size(q.get(vd ? "requestedcapacity" : "containercapacity"));
		room(m, g, red, gb, null);
		String id;
		for (int n = 0x3001; m.get(cell, id = String.format("100000000000000000000000000000000000%04X", n)) != null; n++) ;
		Model.Obj o = new Model.Obj("virtualdisk", id, f.cell);
		String uid = "600508B4" + f.cell.get("objectwwn").substring(8) + "0000A000" + id.substring(32);
		if (!vd) o.p.put("objecttype", "container");
		put(o, "objectname", name(m, f, name, null), "objecthexuid", uid, "virtualdisktype", vd ? "original" : "container",
				"operationalstate", "good", "operationalstatedetail", "operating_normally", "objectparentid", f.id,
				"diskgroupid", g.id, "redundancy", red);
		if (vd) {
			put(o, "wwlunid", uid, "requestedcapacity", gb, "allocatedcapacity", gb, "sharingrelationship", "none",
					"writecache", "writeback", "writecacheactual", "writeback", "familyname", name, "osunitid", q.get("osunitid"));
			for (String k : List.of("writeprotect", "readcache", "mirrorcache", "preferredpath")) o.p.put(k, mode(k, q.get(k)));
		} else o.p.put("allocatedcapacity", gb);
		put(o, "creationdatetime", new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US).format(new Date()),
				"timestampmodify", "1", "comments", q.get("activecomments"));
		m.add(o);
		return "<objectid>" + id + "</objectid><objectname>" + o.get("objectname") + "</objectname>";
	}

	/** Refused while the disk is presented to a host. */
	static String delete(Model m, Server.Req q) throws Server.Fail {
		Model.Obj o = vd(m, q);
		unpresented(m, o);
		m.remove(o);
		return "";
	}

	static String set(Model m, Server.Req q) throws Server.Fail {
		Model.Obj o = vd(m, q), f = m.get(o.cell.id, o.get("objectparentid"));
		boolean vd = !o.get("objecttype").equals("container");
		for (Map.Entry<String, String> e : q.f.entrySet()) {
			String k = e.getKey(), v = e.getValue();
			switch (k) {
			case "scellid": case "objectid": case "objecttype":
				break;
			case "restore": case "fracturemirror": case "resyncmirror": case "detachmirror":
				throw ReplicationOps.refusal(m, q, o.cell, "snaplicensed", "Business copy");
			case "objectname":
				o.p.put(k, name(m, f, v, o));
				if (vd) o.p.put("familyname", v);
				break;
			case "comments":
				o.p.put(k, v);
				break;
			case "requestedcapacity":
				if (!vd) throw new Server.Fail(BAD_VALUE, "a container has no requested capacity");
				room(m, m.get(o.cell.id, o.get("diskgroupid")), o.get("redundancy"), size(v), o);
				put(o, k, v, "allocatedcapacity", v);
				break;
			case "changeintocontainer":
				if (!vd) throw new Server.Fail(BAD_VALUE, "virtual disk is a container already");
				unpresented(m, o);
				String n = name(m, f, v, o);
				o.p.keySet().removeAll(HOST_SIDE);
				put(o, "objecttype", "container", "virtualdisktype", "container", "objectname", n);
				break;
			case "wwlunid":
				String w = v.replaceAll("[-:\\s]", "").toUpperCase();
				if (!vd || !w.matches("[0-9A-F]{32}")) throw new Server.Fail(BAD_VALUE, "wwlunid " + v + " is not valid here");
				if (m.find(o.cell.id, "virtualdisk", k, w).stream().anyMatch(x -> x != o))
					throw new Server.Fail(NAME_IN_USE, "wwlunid " + v + " is in use");
				o.p.put(k, w);
				break;
			default:
				if (!vd || !MODES.containsKey(k) && !k.equals("osunitid"))
					throw new Server.Fail(BAD_VALUE, "property " + k + " cannot be set on this virtual disk");
				o.p.put(k, k.equals("osunitid") ? v : mode(k, v));
				if (k.equals("writecache")) o.p.put("writecacheactual", v);
			}
		}
		o.p.put("timestampmodify", Long.toString(num(o.get("timestampmodify")) + 1));
		m.changed("virtualdisk");
		return "";
	}

	static Model.Obj vd(Model m, Server.Req q) throws Server.Fail {
		return ReadOps.find(m, q, "virtualdisk");
	}

	static void unpresented(Model m, Model.Obj o) throws Server.Fail {
		if (!m.find(o.cell.id, "presentedunit", "virtualdiskid", o.id).isEmpty())
			throw new Server.Fail(PRESENTED, "virtual disk " + o.get("objectname") + " is presented to a host");
	}

	/** The full name of a disk called name in folder f, refused when another object has that path or lies under it. */
	static String name(Model m, Model.Obj f, String name, Model.Obj self) throws Server.Fail {
		String family = f.get("objectname") + "\\" + FolderOps.leaf(name);
		if (self == null || !self.get("objectname").equals(family + "\\ACTIVE")) FolderOps.free(m, f.cell, family);
		return family + "\\ACTIVE";
	}

	/** Refuses when gb more GB of that redundancy (replacing self's) would not fit in disk group g. */
	static void room(Model m, Model.Obj g, String red, String gb, Model.Obj self) throws Server.Fail {
		if (!RAID.containsKey(red)) throw new Server.Fail(BAD_VALUE, "redundancy " + red + " is not valid");
		long quarters = Long.parseLong(gb) * RAID.get(red);
		for (Model.Obj o : m.find(g.cell.id, "virtualdisk", "diskgroupid", g.id))
			if (o != self) quarters += num(o.get("allocatedcapacity")) * RAID.getOrDefault(o.get("redundancy"), 4);
		if (quarters > num(g.get("totalstoragespace")) / 524288) // blocks of 512 bytes to quarter GB
			throw new Server.Fail(NO_SPACE, "not enough space in disk group " + g.get("objectname") + " for " + gb + " GB " + red);
	}

	static long num(String v) {
		return v.isEmpty() ? 0 : Long.parseLong(v);
	}

	static String size(String gb) throws Server.Fail {
		if (!gb.matches("[1-9][0-9]{0,8}")) throw new Server.Fail(BAD_VALUE, "capacity " + gb + " GB is not valid");
		return gb;
	}

	static String mode(String k, String v) throws Server.Fail {
		if (!MODES.get(k).contains(v)) throw new Server.Fail(BAD_VALUE, k + " " + v + " is not valid");
		return v;
	}

	static void put(Model.Obj o, String... kv) {
		for (int i = 0; i < kv.length; i += 2) o.p.put(kv[i], kv[i + 1]);
	}
}
