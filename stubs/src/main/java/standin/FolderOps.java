/*
 * Stand-in array-management server, part of it: the folder jobs. createobject, deleteobject and
 * setproperties folder, and moveobject of a virtual disk, host, DR group or folder. A folder's
 * objectname is its backslash path and what lies in it is every object whose objectname goes on
 * under that path, so a rename or move rewrites the paths under it. The fixed folders (an id of
 * one hex pair repeated) can be neither renamed, moved nor deleted. Refusals answer a non-zero status.
 */
package standin;

import java.util.Map;

public class FolderOps {

	static final int BAD_VALUE = 600011, NAME_IN_USE = 600012, NOT_EMPTY = 600015;

	public static void register(Map<String, Server.Op> ops) {
		ops.put("createobject:folder", (m, q) -> {
			Model.Obj p = folder(m, q.get("scellid"), q.get("objectid"));
			if (!p.get("objecttype").matches("(virtualdisk|host|drm).*"))
				throw new Server.Fail(BAD_VALUE, "no folder can be made in " + p.get("objectname"));
			String path = free(m, p.cell, p.get("objectname") + "\\" + leaf(q.get("objectname")));
			String id;
			for (int n = 1; m.get(p.cell.id, id = String.format("F0%038d", n)) != null; n++) ;
			Model.Obj f = new Model.Obj("folder", id, p.cell);
			VolumeOps.put(f, "objectname", path, "objecttype", p.get("objecttype"), "objectparentid", p.id, "comments", q.get("comments"));
			m.add(f);
			return "<objectid>" + id + "</objectid>";
		});
		ops.put("deleteobject:folder", (m, q) -> {
			Model.Obj f = fixed(folder(m, q.get("scellid"), q.get("objectid")));
			for (Model.Obj o : m.myCells.get(f.cell.id).values())
				if (o.get("objectname").startsWith(f.get("objectname") + "\\"))
					throw new Server.Fail(NOT_EMPTY, "folder " + f.get("objectname") + " is not empty");
			m.remove(f);
			return "";
		});
		ops.put("setproperties:folder", (m, q) -> {
			Model.Obj f = folder(m, q.get("scellid"), q.get("objectid"));
			if (q.f.containsKey("objectname")) {
				String old = fixed(f).get("objectname");
				move(m, f.cell, old, old.substring(0, old.lastIndexOf('\\') + 1) + leaf(q.get("objectname")));
			}
			if (q.f.containsKey("comments")) f.p.put("comments", q.get("comments"));
			m.changed("folder");
			return "";
		});
		ops.put("moveobject", (m, q) -> {
			String cell = q.get("scellid");
			Model.Obj o = ReadOps.find(m, cell, q.get("objectid")), d = folder(m, cell, q.get("destinationfolderid")), p = null;
			String name = o.get("objectname");
			for (Model.Obj f : m.list(cell, "folder"))
				if (name.startsWith(f.get("objectname") + "\\") && (p == null || f.get("objectname").length() > p.get("objectname").length())) p = f;
			if (o.kind.equals("folder")) fixed(o);
			if (p == null) throw new Server.Fail(BAD_VALUE, "object " + o.id + " is in no folder");
			// what moves is the object's entry in its folder: a virtual disk moves with its family
			int e = name.indexOf('\\', p.get("objectname").length() + 1);
			String unit = e < 0 ? name : name.substring(0, e);
			if (!d.get("objecttype").equals(p.get("objecttype")) || (d.get("objectname") + "\\").startsWith(unit + "\\"))
				throw new Server.Fail(BAD_VALUE, "object " + o.id + " cannot move to " + d.get("objectname"));
			String to = d.get("objectname") + unit.substring(p.get("objectname").length());
			move(m, o.cell, unit, to);
			for (Model.Obj x : m.myCells.get(cell).values())
				if ((x.get("objectname") + "\\").startsWith(to + "\\") && x.get("objectparentid").equals(p.id)) x.p.put("objectparentid", d.id);
			o.p.put("objectparentid", d.id);
			return "";
		});
	}

	static Model.Obj folder(Model m, String cell, String id) throws Server.Fail {
		Model.Obj f = ReadOps.find(m, cell, id);
		if (!f.kind.equals("folder")) throw new Server.Fail(BAD_VALUE, "object " + id + " is not a folder");
		return f;
	}

	static Model.Obj fixed(Model.Obj f) throws Server.Fail {
		if (f.id.matches("(..)\\1{19}")) throw new Server.Fail(BAD_VALUE, "folder " + f.get("objectname") + " is fixed");
		return f;
	}

	static String leaf(String name) throws Server.Fail {
		if (name.isEmpty() || name.contains("\\")) throw new Server.Fail(BAD_VALUE, "name '" + name + "' is not valid");
		return name;
	}

	/** The path, refused when an object has it or lies under it. */
	static String free(Model m, Model.Obj cell, String path) throws Server.Fail {
		for (Model.Obj o : m.myCells.get(cell.id).values())
			if ((o.get("objectname") + "\\").startsWith(path + "\\")) throw new Server.Fail(NAME_IN_USE, "name " + path + " already exists");
		return path;
	}

	/** Renames path from to path to, with everything under it; each changed kind's slot moves. */
	static void move(Model m, Model.Obj cell, String from, String to) throws Server.Fail {
		if (from.equals(to)) return;
		free(m, cell, to);
		for (Model.Obj o : m.myCells.get(cell.id).values()) {
			String n = o.get("objectname");
			if ((n + "\\").startsWith(from + "\\")) {
				o.p.put("objectname", to + n.substring(from.length()));
				m.changed(o.kind);
			}
		}
	}
}
