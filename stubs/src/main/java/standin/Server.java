/*
 * Stand-in array-management server: speaks the Borg protocol the handler talks (POST /swbridge,
 * SOAP-wrapped entity-encoded envelope, raw XML reply whose status block comes last) and answers
 * from the in-memory Model. Transport, authorization and dispatch live here; operations are added
 * per op (and per object kind) to OPS, see ReadOps.
 * Args: port user password modelfile. Binds the loopback address only; port 0 picks a free port.
 */
package standin;

import com.hp.nss.sal.device.borg.BorgMD5;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

public class Server {

	/** One operation: its name, its raw inner text, its flat child elements (first wins), and the socket it came on. */
	public static class Req {
		public final String op, body;
		public final Map<String, String> f = new LinkedHashMap<>();
		public final Socket sock;

		Req(String op, String body, Socket sock) {
			this.op = op;
			this.body = body;
			this.sock = sock;
			Matcher c = CHILD.matcher(body);
			while (c.find()) f.putIfAbsent(c.group(1), c.group(2) == null ? "" : c.group(2));
		}

		public String get(String k) {
			String v = f.get(k);
			return v == null ? "" : v;
		}
	}

	/** Runs under the model's lock; returns the reply XML that goes before the status block. */
	public interface Op {
		String run(Model m, Req q) throws Fail;
	}

	/** A non-zero status answer, after any reply XML in myBody (per-item results of a refused batch). */
	public static class Fail extends Exception {
		final int myCode;
		String myBody = "";

		public Fail(int code, String desc) {
			super(desc);
			myCode = code;
		}
	}

	/** Operations keyed "op:objecttype" (tried first) or "op". */
	public static final Map<String, Op> OPS = new HashMap<>();

	static final Pattern OP = Pattern.compile("<NsaServerOperation>\\s*<(\\w+)\\s*(/?)>");
	static final Pattern CHILD = Pattern.compile("<(\\w+)(?:/>|>([^<]*)</\\1>)");

	final Model myModel;
	final String myAuth;

	Server(Model model, String user, String password) {
		myModel = model;
		myAuth = BorgMD5.getMD5Authorization(user, password).replaceAll("\\s", "");
	}

	public static void main(String[] a) throws Exception {
		Server s = start(Integer.parseInt(a[0]), a[1], a[2], a[3]);
		System.out.println("standin listening on 127.0.0.1:" + s.myPort);
	}

	/** Loads the model, registers the operations and accepts connections on a thread of its own. */
	public static Server start(int port, String user, String password, String modelFile) throws IOException {
		return start(port, user, password, modelFile, null);
	}

	/** With a TLS context, the HTTPS form (SecureServer). */
	public static Server start(int port, String user, String password, String modelFile, SSLContext tls) throws IOException {
		Model m = new Model(Paths.get(modelFile));
		Server s = tls == null ? new Server(m, user, password) : new SecureServer(m, user, password);
		ReadOps.register(OPS);
		ReplicationOps.register(OPS);
		SystemOps.register(OPS);
		PerfOps.register(OPS);
		FolderOps.register(OPS);
		PoolOps.register(OPS);
		HostOps.register(OPS);
		VolumeOps.register(OPS);
		ServerSocket ss = tls == null ? new ServerSocket(port, 50, InetAddress.getLoopbackAddress())
				: tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		s.myPort = ss.getLocalPort();
		s.mySocket = ss;
		accept(ss, s::serve);
		return s;
	}

	/** Accepts connections on a thread of its own until the socket closes, serving each on a thread of its own. */
	static void accept(ServerSocket ss, Consumer<Socket> serve) {
		new Thread(() -> {
			try {
				while (true) {
					Socket c = ss.accept();
					new Thread(() -> serve.accept(c)).start();
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
	}

	/** Stops accepting connections. */
	public void close() throws IOException {
		mySocket.close();
	}

	public Model model() {
		return myModel;
	}

	public int myPort;
	ServerSocket mySocket;

	/** Persistent connection: requests in order, one reply each, until the client closes. */
	void serve(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			for (String line; (line = readLine(in)) != null; ) {
				if (line.isEmpty()) continue;
				Map<String, String> h = new HashMap<>();
				String last = null;
				for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
					int c = l.indexOf(':');
					if (c > 0) h.put(last = l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
					else if (last != null) h.merge(last, l.trim(), String::concat); // BorgMD5 breaks long base64 lines
				}
				String len = h.get("content-length");
				String body = new String(in.readNBytes(len == null ? 0 : Integer.parseInt(len)), StandardCharsets.ISO_8859_1);
				StringBuilder x = new StringBuilder();
				byte[] r = reply(line, h, body, s, x).getBytes(StandardCharsets.ISO_8859_1);
				out.write(("HTTP/1.1 200 OK\r\n" + x + "Content-Type: text/xml; charset=utf-8\r\nContent-Length: " + r.length
						+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(r);
				out.flush();
			}
		} catch (IOException e) {
			// client went away
		}
	}

	/** The body of the answer to one request; extra response header lines go to headers. */
	String reply(String line, Map<String, String> h, String body, Socket s, StringBuilder headers) {
		return line.startsWith("POST") ? handle(body, h, s) : "";
	}

	/** Basic with the digest form of user:password. */
	boolean authorized(Map<String, String> h) {
		String auth = h.getOrDefault("authorization", "");
		return auth.startsWith("Basic ") && auth.substring(6).replaceAll("\\s", "").equals(myAuth);
	}

	String handle(String payload, Map<String, String> h, Socket s) {
		if (!authorized(h)) return Replies.fail(1, "Unauthorized");
		int i = payload.indexOf("<xmlPayload>");
		String env = i < 0 ? payload
				: payload.substring(i + 12, payload.indexOf("</xmlPayload>")).replace("&lt;", "<").replace("&gt;", ">");
		Matcher m = OP.matcher(env);
		if (!m.find()) return Replies.fail(1, "no operation in request");
		String op = m.group(1);
		Req q = new Req(op, m.group(2).isEmpty() ? env.substring(m.end(), env.indexOf("</" + op + ">", m.end())) : "", s);
		Op o = OPS.get(op + ":" + q.get("objecttype"));
		if (o == null) o = OPS.get(op);
		if (o == null) return Replies.fail(1, "not supported by stand-in: " + op);
		try {
			synchronized (myModel) {
				return Replies.ok(o.run(myModel, q));
			}
		} catch (Fail f) {
			return Replies.fail(f.myCode, f.getMessage()).replace("<status>", f.myBody + "<status>");
		}
	}

	/** A line up to LF without its CR, or null at end of stream. */
	static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) return b.length() == 0 ? null : b.toString();
			if (c != '\r') b.append((char) c);
		}
		return b.toString();
	}
}
