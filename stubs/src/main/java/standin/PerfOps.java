/*
 * Stand-in array-management server: getcontrollerdata, the per-volume counters of an array.
 * Geometry lists every volume of the array with a handle and its hex id; performance gives, for the
 * same handles, counters that grow with the time since the stand-in started, at rates derived from
 * each volume. Both carry a probe id that moves when the array's volumes change, and hsvTime (0.1 us)
 * grows. The bytes go out word-reversed and base64-encoded: the client's Base64Coder reverses each
 * 4-byte word back. The rates here also feed the performance service stand-in (PerfServer).
 */
package standin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class PerfOps {

	/** Counters start when the stand-in is loaded. */
	static final long T0 = System.nanoTime();

	public static void register(Map<String, Server.Op> ops) {
		ops.put("getcontrollerdata", PerfOps::controllerData);
	}

	/** Seconds since T0. */
	static double secs() {
		return (System.nanoTime() - T0) / 1e9;
	}

	/** Requests per second an object (volume, disk, host, DR group) sees, from its id (hash spread): 100 to 999. */
	static long rate(Model.Obj o) {
		return 100 + Math.floorMod(o.id.hashCode() * 0x9E3779B1, 900);
	}

	static String controllerData(Model m, Server.Req q) throws Server.Fail {
		Model.Obj cell = ReadOps.find(m, q.get("scellid"), q.get("scellid"));
		List<String> hex = new ArrayList<>();
		List<Long> rates = new ArrayList<>();
		for (Model.Obj v : m.list(cell.id, "virtualdisk")) {
			String h = v.get("objecthexuid").replace("-", "").toUpperCase();
			if (!h.matches("[0-9A-F]{32}")) continue;
			hex.add(h);
			rates.add(rate(v));
		}
		int probe = m.myCounts[Model.SLOTS.indexOf("virtualdisk")], n = hex.size();
		ByteBuffer b;
		if (q.get("controllerdatatype").equals("geometry")) {
			int groups = m.list(cell.id, "diskgroup").size();
			b = ByteBuffer.allocate(32 + 32 * groups + 32 * n);
			b.putInt(12, probe).putInt(20, groups).putInt(24, n).position(32);
			for (int g = 0; g < groups; g++) b.putInt(g + 1).position(b.position() + 28);
			for (int i = 0; i < n; i++) {
				b.putInt(i + 1);
				for (int k = 0; k < 32; k += 8) b.putInt(Integer.parseUnsignedInt(hex.get(i).substring(k, k + 8), 16));
				b.position(b.position() + 12);
			}
		} else if (q.get("controllerdatatype").equals("performance")) {
			long ns = System.nanoTime() - T0;
			b = ByteBuffer.allocate(24 + 36 * n);
			b.putInt(4, probe).putLong(8, ns / 100 + 1).position(24);
			for (int i = 0; i < n; i++) {
				long r = rates.get(i), reads = r * ns / 1000000000L, writes = reads / 2;
				// response totals in the array's 0.625 us units: (1000 + r) us per read, (500 + r) per write
				long rResp = reads * (1000 + r) * 5 / 8, wResp = writes * (500 + r) * 5 / 8;
				b.putInt(i + 1).putInt((int) reads).putInt((int) reads * 16).putInt((int) rResp).putInt((int) (rResp >>> 32))
						.putInt((int) writes).putInt((int) writes * 16).putInt((int) wResp).putInt((int) (wResp >>> 32));
			}
		} else {
			throw new Server.Fail(1, "unknown controllerdatatype " + q.get("controllerdatatype"));
		}
		byte[] d = b.array();
		for (int i = 0; i < d.length; i += 4) {
			byte t = d[i];
			d[i] = d[i + 3];
			d[i + 3] = t;
			t = d[i + 1];
			d[i + 1] = d[i + 2];
			d[i + 2] = t;
		}
		return "<controllerdata>" + Base64.getEncoder().encodeToString(d) + "</controllerdata>";
	}
}
