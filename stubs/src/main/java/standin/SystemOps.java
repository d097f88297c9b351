/*
 * Stand-in array-management server, part of it: the storage system jobs. setproperties storagecell
 * renames an array (objectname) or sets its comments and moves the storagecell statestring slot; a
 * name another array of this server has is refused. What the handler reads about an array and its
 * hardware (state, firmware, capacity, controllers, shelves, cabinets, licences) ReadOps answers
 * from the model.
 */
package standin;

import java.util.Map;

public class SystemOps {

	static final int NAME_IN_USE = 600012;

	public static void register(Map<String, Server.Op> ops) {
		ops.put("setproperties:storagecell", (m, q) -> {
			Model.Obj c = ReadOps.find(m, q.get("scellid"), q.get("objectid"));
			for (Model.Obj o : m.cells())
				if (o != c && q.f.containsKey("objectname") && o.get("objectname").equals(q.get("objectname")))
					throw new Server.Fail(NAME_IN_USE, "an array named " + q.get("objectname") + " exists");
			for (String k : new String[] { "objectname", "comments" })
				if (q.f.containsKey(k)) c.p.put(k, q.get(k));
			m.changed("storagecell");
			return "";
		});
	}
}
