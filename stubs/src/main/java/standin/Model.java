/*
 * Stand-in array-management server: the in-memory model it answers from. Each object is a kind,
 * an id, the array (storagecell) it belongs to and an ordered map of wire property names to
 * values; links between objects are property values holding other objects' ids. A change counter
 * per kind feeds the statestring slots. Loaded from a plain text file, see stubs/standin-model.txt.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Model {

	public static class Obj {
		public final String kind, id;
		/** The storagecell this object belongs to (itself for a storagecell). */
		public final Obj cell;
		public final Map<String, String> p = new LinkedHashMap<>();

		public Obj(String kind, String id, Obj cell) {
			this.kind = kind;
			this.id = id;
			this.cell = cell == null ? this : cell;
		}

		public String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}
	}

	/** statestring slot of each kind (index), as the handler reads them; "" marks unused slots. */
	static final List<String> SLOTS = Arrays.asList("", "subicon", "storagecell", "virtualdisk", "host",
			"diskgroup", "disk", "controller", "", "folder", "drmgroup", "presentedunit");

	/** storagecell id to (object id to object), in file order; each cell is listed under its own id. */
	final Map<String, Map<String, Obj>> myCells = new LinkedHashMap<>();
	public Obj mySystem = new Obj("systeminfo", "", null);
	final int[] myCounts = new int[SLOTS.size()];

	/**
	 * File format: blank lines and lines starting with # are skipped; a line "kind id" starts an
	 * object, each following "name=value" line adds a property. Objects after a storagecell belong
	 * to it. A "systeminfo" object (no id) holds the getsysteminfo answer.
	 */
	public Model(Path file) throws IOException {
		for (int i = 0; i < myCounts.length; i++) myCounts[i] = SLOTS.get(i).isEmpty() ? 0 : 1;
		Obj o = null, cell = null;
		for (String l : Files.readAllLines(file)) {
			l = l.trim();
			if (l.isEmpty() || l.startsWith("#")) continue;
			int e = l.indexOf('=');
			if (e > 0) {
				o.p.put(l.substring(0, e).trim(), l.substring(e + 1).trim());
				continue;
			}
			String[] w = l.split("\\s+");
			if (w[0].equals("systeminfo")) {
				o = mySystem;
			} else if (w[0].equals("storagecell")) {
				o = cell = new Obj(w[0], w[1], null);
				myCells.put(cell.id, new LinkedHashMap<>());
				myCells.get(cell.id).put(cell.id, cell);
			} else {
				o = new Obj(w[0], w[1], cell);
				myCells.get(cell.id).put(o.id, o);
			}
		}
	}

	public List<Obj> cells() {
		List<Obj> l = new ArrayList<>();
		for (Map<String, Obj> m : myCells.values()) l.add(m.values().iterator().next());
		return l;
	}

	/** The object with that id in that array, or null. */
	public Obj get(String cellId, String id) {
		Map<String, Obj> m = myCells.get(cellId);
		return m == null ? null : m.get(id);
	}

	/** The objects of a kind in an array, or null for an unknown array. */
	public List<Obj> list(String cellId, String kind) {
		return find(cellId, kind, null, null);
	}

	/** The objects of a kind in an array whose property prop equals value (all of them when prop is null). */
	public List<Obj> find(String cellId, String kind, String prop, String value) {
		Map<String, Obj> m = myCells.get(cellId);
		if (m == null) return null;
		List<Obj> l = new ArrayList<>();
		for (Obj o : m.values())
			if (o.kind.equals(kind) && (prop == null || value.equals(o.p.get(prop)))) l.add(o);
		return l;
	}

	/** Adds o to its array; a storagecell starts a new array. */
	public void add(Obj o) {
		// Changes made through add, remove and removeCell stay in memory only, since the model
		// never writes its file back, whereas a real array keeps its configuration across
		// restarts.
		myCells.computeIfAbsent(o.cell.id, k -> new LinkedHashMap<>()).put(o.id, o);
		changed(o.kind);
	}

	public void remove(Obj o) {
		myCells.get(o.cell.id).remove(o.id);
		changed(o.kind);
	}

	/** Takes a whole array out; returns its objects, the storagecell first, which add() puts back. */
	public List<Obj> removeCell(String cellId) {
		List<Obj> l = new ArrayList<>(myCells.remove(cellId).values());
		changed("storagecell");
		return l;
	}

	/** Call after any change to objects of that kind, so the kind's statestring slot moves. */
	public void changed(String kind) {
		int s = SLOTS.indexOf(kind);
		if (s > 0) myCounts[s]++;
	}

	public String statestring() {
		StringBuilder b = new StringBuilder();
		for (int c : myCounts) b.append(b.length() > 0 ? "," : "").append(c);
		return b.toString();
	}
}
