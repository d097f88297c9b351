/*
 * Stand-in array-management server: disk group (storage pool) operations. createobject diskgroup
 * groups that many free disks of the asked disk type, deleteobject diskgroup gives its disks back
 * to the ungrouped disks folder (refused while it holds virtual disks), setproperties diskgroup
 * renames, sets comments, alarm level and spare policy, and groups or ungroups disks. A group's
 * totalstoragespace is the sum of its disks' formattedcapacity; a disk's objectname follows its group.
 */
package standin;

import java.util.List;
import java.util.Map;

public class PoolOps {

	/** The folder that holds the disks of no group. */
	static final String FREE = "0707070707070707070707070707070707070707";
	static final int NOT_EMPTY = 20, NO_DISKS = 21;

	public static void register(Map<String, Server.Op> ops) {
		ops.put("createobject:diskgroup", (m, q) -> {
			Model.Obj f = ReadOps.find(m, q.get("scellid"), q.get("objectid"));
			String id = null;
			for (int i = 1; id == null || m.get(f.cell.id, id) != null; i++) id = String.format("1%035dD6%02X", 0, i);
			Model.Obj g = new Model.Obj("diskgroup", id, f.cell);
			g.p.put("objectname", f.get("objectname") + "\\" + q.get("objectname"));
			g.p.put("objectparentid", f.id);
			g.p.put("totalstoragespace", "0");
			g.p.put("occupancyalarmlevel", q.get("occupancyalarmlevel"));
			g.p.put("requestedsparepolicy", q.get("sparepolicy"));
			g.p.put("comments", q.get("comments"));
			group(m, g, Integer.parseInt(q.get("nbdisks")), q.get("diskgrpdisktype"));
			m.add(g);
			return "<objectid>" + id + "</objectid>";
		});
		ops.put("deleteobject:diskgroup", (m, q) -> {
			Model.Obj g = group(m, q);
			if (!m.find(g.cell.id, "virtualdisk", "diskgroupid", g.id).isEmpty())
				throw new Server.Fail(NOT_EMPTY, "disk group " + g.get("objectname") + " holds virtual disks");
			for (Model.Obj d : disks(m, g)) move(m, d, m.get(g.cell.id, FREE));
			m.remove(g);
			return "";
		});
		ops.put("setproperties:diskgroup", (m, q) -> {
			Model.Obj g = group(m, q);
			for (Map.Entry<String, String> e : q.f.entrySet()) {
				String v = e.getValue();
				switch (e.getKey()) {
				case "objectname":
					String n = g.get("objectname");
					g.p.put("objectname", n.substring(0, n.lastIndexOf('\\') + 1) + v);
					for (Model.Obj d : disks(m, g)) move(m, d, g);
					break;
				case "comments":
				case "occupancyalarmlevel":
					g.p.put(e.getKey(), v);
					break;
				case "sparepolicy":
					g.p.put("requestedsparepolicy", v);
					break;
				case "groupdisks":
					group(m, g, Integer.parseInt(v), disks(m, g).get(0).get("disktype"));
					break;
				case "groupdiskid":
					Model.Obj d = ReadOps.find(m, g.cell.id, v);
					if (!d.get("diskgroupid").equals(FREE)) throw new Server.Fail(NO_DISKS, "disk " + v + " is not ungrouped");
					move(m, d, g);
					break;
				case "ungroupdiskid":
					d = ReadOps.find(m, g.cell.id, v);
					if (!d.get("diskgroupid").equals(g.id) || disks(m, g).size() < 2)
						throw new Server.Fail(NO_DISKS, "disk " + v + " cannot leave disk group " + g.get("objectname"));
					move(m, d, m.get(g.cell.id, FREE));
				}
			}
			m.changed("diskgroup");
			return "";
		});
	}

	static Model.Obj group(Model m, Server.Req q) throws Server.Fail {
		return ReadOps.find(m, q, "diskgroup");
	}

	static List<Model.Obj> disks(Model m, Model.Obj g) {
		return m.find(g.cell.id, "disk", "diskgroupid", g.id);
	}

	/** Moves n ungrouped disks of that type into g, or none when fewer are free. */
	static void group(Model m, Model.Obj g, int n, String type) throws Server.Fail {
		List<Model.Obj> free = m.find(g.cell.id, "disk", "diskgroupid", FREE);
		free.removeIf(d -> !d.get("disktype").equals(type));
		if (n < 1 || free.size() < n)
			throw new Server.Fail(NO_DISKS, "not enough ungrouped disks of type " + type + ": " + free.size() + " free, " + n + " asked");
		for (Model.Obj d : free.subList(0, n)) move(m, d, g);
	}

	/** Puts disk d into group or folder to, renaming it under it, and resizes both groups. */
	static void move(Model m, Model.Obj d, Model.Obj to) {
		Model.Obj from = m.get(d.cell.id, d.get("diskgroupid"));
		String n = d.get("objectname");
		d.p.put("objectname", to.get("objectname") + n.substring(n.lastIndexOf('\\')));
		d.p.put("diskgroupid", to.id);
		for (Model.Obj g : new Model.Obj[] { from, to }) {
			long t = 0;
			for (Model.Obj x : disks(m, g)) t += Long.parseLong(x.get("formattedcapacity"));
			if (g.kind.equals("diskgroup")) g.p.put("totalstoragespace", Long.toString(t));
		}
		m.changed("disk");
		m.changed("diskgroup");
	}
}
