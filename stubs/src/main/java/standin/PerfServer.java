/*
 * Stand-in for an array's performance service, the one EvaPerfConnector reads on port 860 of the
 * array-management server's host. It is not part of the array-management server but answers from the
 * same Model. Chunk protocol: each request RPCC{vers, HEAD{fnid, cuid}, BODY{args}} gets one reply
 * chunk RPCR{vers, HEAD{fnid, cuid}, BODY{rslt, data}}, payload values little-endian, built with the
 * project's EvaPerfChunk. It reports version 8.0.0 and lays records out as EvaPerfConnector reads them
 * for major 8. Records come from the arrays, volumes, disks, controllers and their host ports (the
 * controllers' hostports), hosts and DR groups of the model, at rates from PerfOps.rate: "this sample"
 * counts cover the time since the same call on the connection, cumulative counters the time since the
 * stand-in started. A metrics call for an array WWN it does not know answers 0xE0002.
 * Args: port mgmtport user password modelfile (starts the array-management stand-in on mgmtport too).
 */
package standin;

import com.hp.nss.sal.device.borg.EvaPerfChunk;
import com.hp.nss.util.WWN128;
import com.hp.nss.util.WWN64;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PerfServer implements AutoCloseable {

	static final int MAJOR = 8, MINOR = 0, PATCH = 0;

	final Model myModel;
	final ServerSocket mySocket;
	int myLogins;

	PerfServer(Model model, ServerSocket socket) {
		myModel = model;
		mySocket = socket;
	}

	public static void main(String[] a) throws Exception {
		Server s = Server.start(Integer.parseInt(a[1]), a[2], a[3], a[4]);
		start(Integer.parseInt(a[0]), s.model());
		System.out.println("standin listening on 127.0.0.1:" + s.myPort + ", performance service on 127.0.0.1:" + a[0]);
	}

	/** Serves the model on the loopback address and that port, on a thread of its own. */
	public static PerfServer start(int port, Model model) throws IOException {
		PerfServer p = new PerfServer(model, new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		Server.accept(p.mySocket, p::serve);
		return p;
	}

	public void close() throws IOException {
		mySocket.close();
	}

	/** Requests in order, one reply chunk each (header and payload in one write), until the client closes. */
	void serve(Socket s) {
		double[] last = new double[22]; // per call: when this connection last made it (the first sample starts at T0)
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] q = new byte[8];
				in.readFully(q);
				q = Arrays.copyOf(q, 8 + (int) EvaPerfChunk.get_UINT32_FromByteArray(q, 4, true));
				in.readFully(q, 8, q.length - 8);
				int fn = (int) EvaPerfChunk.get_UINT32_FromByteArray(q, 36, false), code;
				Rec d = new Rec();
				synchronized (myModel) {
					code = answer(fn, q, d, last);
				}
				out.write(reply(fn, EvaPerfChunk.get_UINT32_FromByteArray(q, 48, false), code, d));
				out.flush();
			}
		} catch (Exception e) {
			// client went away
		}
	}

	/** One host port of a controller: controller index, port number, name, requests per second. */
	record Port(int ctl, int id, String name, long rate) {
	}

	/** Fills d with the payload of call fn (request bytes q); returns the result code. */
	int answer(int fn, byte[] q, Rec d, double[] last) {
		if (fn == 1) {
			// The login request's arguments are never read here, so any user and password get a
			// token, and no later call checks a token. The array's performance service
			// authenticates the user at login instead.
			d.u(++myLogins); // login: a user token
			return 0;
		}
		if (fn == 17) {
			d.u(MAJOR | MINOR << 16, PATCH); // u16 major, minor, patch
			return 0;
		}
		if (fn == 2) return systems(d);
		if (fn < 3 || fn > 21 || fn == 14 || fn == 15) return 0xE0012; // evapdcs: function not implemented
		if (q.length < 84) return 0xE0014; // evapdcs: no fn call args supplied
		Model.Obj cell = null;
		for (Model.Obj c : myModel.cells())
			if (wwn(c.get("objectwwn")) == EvaPerfChunk.get_UINT64_FromByteArray(q, 68, false)) cell = c;
		if (cell == null) return 0xE0002; // perfclientapi: WWN is not known
		double t = PerfOps.secs(), dt = t - last[fn];
		last[fn] = t;
		long node = wwn(cell.get("objectwwn")), ref = (long) (t * 1e7);
		List<Model.Obj> vds = myModel.list(cell.id, "virtualdisk"), disks = myModel.list(cell.id, "disk"),
				ctls = myModel.list(cell.id, "controller"), drgs = myModel.list(cell.id, "drmgroup"),
				groups = myModel.list(cell.id, "diskgroup");
		int nc = Math.max(1, ctls.size());
		List<Port> ports = new ArrayList<>();
		for (int k = 0; k < ctls.size(); k++) {
			String[] names = ctls.get(k).get("hostports").split(",");
			for (int j = 0; j < names.length; j++)
				if (!names[j].isEmpty()) ports.add(new Port(k, j + 1, names[j], load(vds, k, nc) / names.length));
		}
		d.list(fn != 7 && fn != 20); // the host port lists have no pad after the count but one in each record
		switch (fn) {
		case 3: // vdisks
		case 18: // vdisks, cumulative
			for (int i = 0; i < vds.size(); i++) {
				Model.Obj v = vds.get(i);
				long r = PerfOps.rate(v), hit = r / 2, miss = r / 4, wr = r - hit - miss;
				long h = (long) (hit * t), m = (long) (miss * t), w = (long) (wr * t);
				d.r();
				if (fn == 18) d.l(ref, 0).u(3600, 1);
				d.l(node).u(i % nc, 0).w(v.get("wwlunid"));
				if (fn == 3)
					d.u(hit, hit * 8, 100 + r / 10, 0).l((long) (hit * dt)).u(miss, miss * 8, 5000 + r, 0).l((long) (miss * dt))
							.u(wr, wr * 8, 500 + r, 0).l((long) (wr * dt)).u(wr / 2, wr * 4, wr * 8, miss * 8).s("", 16);
				else
					d.l(h, m, h * (100 + r / 10), m * (5000 + r), w, w * (500 + r), m * 16, w * 8, w * 16);
				d.u(0, idx(groups, v.get("diskgroupid")), i % nc, v.get("mirrorcache").equals("mirrored") ? 1 : 0,
						v.get("writecacheactual").equals("writeback") ? 1 : 0, 0);
			}
			break;
		case 11: // read latency, write latency, transfer size histograms: each bin half the one before
		case 12:
		case 13:
			for (int i = 0; i < vds.size(); i++) {
				long r = PerfOps.rate(vds.get(i)), n = (long) ((fn == 11 ? r * 3 / 4 : fn == 12 ? r - r * 3 / 4 : r) * dt);
				d.r().l(node).u(i % nc, 0).w(vds.get(i).get("wwlunid")).u(10);
				for (int b = 0; b < 10; b++) d.u(n >> (b + 1));
				d.u(0);
			}
			break;
		case 4: // physical disks
		case 19: // physical disks, cumulative
			for (int i = 0; i < disks.size(); i++) {
				Model.Obj k = disks.get(i);
				long r = PerfOps.rate(k), rd = r * 2 / 3, wr = r - rd, rn = (long) (rd * t), wn = (long) (wr * t);
				WWN128 id = w128(k.get("objecthexuid"));
				int bay = Integer.parseInt("0" + k.get("slotname").replaceAll("\\D", ""));
				int shelf = idx(myModel.list(cell.id, "diskshelf"), k.get("shelfid"));
				d.r();
				if (fn == 19)
					d.l(ref, 0).u(3600, 1).l(node, id.getHiVal() ^ id.getLoVal()).u(i % nc, shelf, bay, r / 20)
							.l(rn, rn * 16, rn * (4000 + r), wn, wn * 16, wn * (2000 + r));
				else
					d.l(node, id.getHiVal() ^ id.getLoVal()).u(i % nc, shelf, bay, r / 20, 3000 + r, rd, rd * 8, 0, 4000 + r, 0)
							.l((long) (rd * dt)).u(wr, wr * 8, 2000 + r, 0).l((long) (wr * dt));
				d.u(idx(groups, k.get("diskgroupid"))).s("", 16).u(0);
			}
			break;
		case 5: // host connections: each host port logged in to each array host port
			for (Model.Obj h : myModel.list(cell.id, "host"))
				for (String p : h.get("fcadapterports").split(","))
					if (!p.isBlank())
						for (Port o : ports)
							d.r().l(node).u(o.ctl).s(h.get("hostname"), 32)
									.u(o.id, new WWN64(p.trim()).getValue() & 0xFFFFFF, PerfOps.rate(h) / 100, 0, 0);
			break;
		case 6: // port status: host ports, up, error counts growing slowly
			for (Port o : ports) {
				long e = (long) (t * o.rate / 1e6);
				d.r().l(node).u(o.ctl, o.id).s(o.name, 16).u(3, 3, 0, e, e / 2, 0, 0, 0, e / 4, 0);
			}
			break;
		case 7: // host port statistics
			for (Port o : ports) {
				long rd = o.rate * 3 / 4, wr = o.rate - rd;
				d.r().u(0).l(node).u(o.ctl, o.id).s(o.name, 16).u(rd, rd * 8, 1000 + o.rate / 10, wr, wr * 8, 500 + o.rate / 10, o.rate / 100);
			}
			break;
		case 20: // host ports, cumulative
			for (Port o : ports) {
				long rd = (long) (o.rate * 3 / 4 * t), wr = (long) (o.rate * t) - rd;
				d.r().u(0).l(ref, 0).u(3600, 1).l(node).u(o.ctl, o.id).s(o.name, 16).l(rd, rd * 16, wr, wr * 16).u(o.rate / 100);
			}
			break;
		case 16: // DR groups: log filled and drained at the group's rate
			for (int i = 0; i < drgs.size(); i++) {
				long r = PerfOps.rate(drgs.get(i)), n = (long) (r * t);
				d.r().l(node).u(i % nc, i + 1).w(drgs.get(i).get("objecthexuid")).u(i + 1, 0, 0, 0, 0, 0, n, r, n * 16, r * 8, n, r, n * 16, r * 8);
			}
			break;
		case 8: // DRM tunnels, one per DR group
		case 21: // DRM tunnels, cumulative
			for (int i = 0; i < drgs.size(); i++) {
				long r = PerfOps.rate(drgs.get(i)), e = (long) (t * r / 1e6);
				d.r();
				if (fn == 21) d.l(ref, 0).u(3600, 1);
				d.l(node).u(i % nc).s("tunnel " + (i + 1), 16).u(i + 1, node & 0xFFFFFF, 0, 1000 + r, 0).l(e, e)
						.u(r * 8, r * 8, r * 8, r * 8, 64, 64, 64);
				if (fn == 21) d.u(0);
			}
			break;
		case 9: // system: no count, u64 totals
			d.n = -1;
			d.l(load(vds, 0, 1), load(vds, 0, 1) * 8);
			break;
		case 10: // controller: no count
			int ci = (int) EvaPerfChunk.get_UINT64_FromByteArray(q, 76, false);
			if (ci >= ctls.size()) return 0xE0041; // evametrics: no controller
			d.n = -1;
			d.u(Math.min(100, load(vds, ci, nc) / 20), Math.min(100, load(vds, ci, nc) / 40));
			break;
		}
		return 0;
	}

	/** Count, pad, then per system: WWN, firmware, controller count, two 224-byte controller slots. */
	int systems(Rec d) {
		d.list(true);
		for (Model.Obj c : myModel.cells()) {
			List<Model.Obj> ctls = myModel.list(c.id, "controller");
			String fw = c.get("firmwareversion").replaceAll("\\D", "");
			d.r().l(wwn(c.get("objectwwn"))).u(fw.isEmpty() ? 0 : Long.parseLong(fw), Math.min(2, ctls.size()));
			for (int k = 0; k < 2; k++) {
				if (k >= ctls.size()) {
					d.s("", 224);
					continue;
				}
				Model.Obj o = ctls.get(k);
				d.l(wwn(c.get("objectwwn"))).u(k).s(o.get("modelnumber"), 32).s(o.get("objecthexuid"), 32)
						.s(o.get("objectname"), 128).u(0, k, 0, 1, 0);
			}
		}
		return 0;
	}

	static byte[] reply(int fn, long cuid, int code, Rec d) throws Exception {
		EvaPerfChunk r = new EvaPerfChunk("RPCR", false), head = new EvaPerfChunk("HEAD", false),
				body = new EvaPerfChunk("BODY", false), data = new EvaPerfChunk("data", false);
		r.addSubChunk(u32("vers", 1));
		head.addSubChunk(u32("fnid", fn));
		head.addSubChunk(u32("cuid", cuid));
		r.addSubChunk(head);
		body.addSubChunk(u32("rslt", code));
		if (code == 0 && d.n >= 0) data.addUint32Value(d.n);
		if (code == 0 && d.n >= 0 && d.pad) data.addUint32Value(0);
		if (code == 0) data.addByteArrayValue(d.c.getEvaPerfChunkData());
		body.addSubChunk(data);
		r.addSubChunk(body);
		return r.render();
	}

	static EvaPerfChunk u32(String tag, long v) {
		EvaPerfChunk c = new EvaPerfChunk(tag, false);
		c.addUint32Value(v);
		return c;
	}

	static long wwn(String text) {
		return new WWN64(text).getValue();
	}

	static WWN128 w128(String hex) {
		return hex.isEmpty() ? new WWN128(0, 0) : new WWN128(hex);
	}

	/** Requests per second of the volumes online to controller k of nc (volume i is online to i % nc). */
	static long load(List<Model.Obj> vds, int k, int nc) {
		long s = 0;
		for (int i = k; i < vds.size(); i += nc) s += PerfOps.rate(vds.get(i));
		return s;
	}

	/** 1-based position of the object with that id in l, 0 if none. */
	static int idx(List<Model.Obj> l, String id) {
		for (int i = 0; i < l.size(); i++)
			if (l.get(i).id.equals(id)) return i + 1;
		return 0;
	}

	/** A reply payload: a record count (and pad) for list replies, then u32, u64 and fixed-width strings. */
	static final class Rec {
		final EvaPerfChunk c = new EvaPerfChunk("data", false);
		int n = -1;
		boolean pad;

		void list(boolean padded) {
			n = 0;
			pad = padded;
		}

		Rec r() {
			n++;
			return this;
		}

		Rec u(long... v) {
			for (long x : v) c.addUint32Value(x & 0xFFFFFFFFL);
			return this;
		}

		Rec l(long... v) {
			for (long x : v) c.addUint64Value(x >>> 32, x & 0xFFFFFFFFL);
			return this;
		}

		Rec s(String v, int len) {
			c.addByteArrayValue(Arrays.copyOf(v.getBytes(StandardCharsets.US_ASCII), len));
			return this;
		}

		/** A 128-bit WWN, low half first. */
		Rec w(String hex) {
			WWN128 v = w128(hex);
			return l(v.getLoVal(), v.getHiVal());
		}
	}
}
