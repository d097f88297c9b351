/*
 * Stand-in array-management server, HTTPS form (Server.start with a TLS context): the same model
 * and operations, posted to /command_view_eva/xmlintr as a bare envelope with Basic user:password
 * (base64, no digest), plus single sign-on: GET /sso/getkey gives a fresh key, GET /sso/login with
 * a key it gave sets a CCBSESSION cookie, and requests carrying that cookie need no Authorization.
 */
package standin;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecureServer extends Server {

	static final Pattern KEY = Pattern.compile("[?&]KEY=([^&\\s]*)");

	final String myBasic;
	final Set<String> myKeys = Collections.synchronizedSet(new HashSet<>());
	final Set<String> mySessions = Collections.synchronizedSet(new HashSet<>());

	SecureServer(Model model, String user, String password) {
		super(model, user, password);
		myBasic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	String reply(String line, Map<String, String> h, String body, Socket s, StringBuilder headers) {
		if (line.startsWith("GET /sso/getkey ")) {
			String k = UUID.randomUUID().toString().replace("-", "");
			myKeys.add(k);
			return k;
		}
		if (line.startsWith("GET /sso/login?")) {
			Matcher m = KEY.matcher(line);
			if (m.find() && myKeys.remove(m.group(1))) {
				String c = "CCBSESSION=" + UUID.randomUUID().toString().replace("-", "");
				mySessions.add(c);
				headers.append("Set-Cookie: ").append(c).append("; Path=/\r\n");
			}
			return "";
		}
		if (line.startsWith("POST ") && !line.startsWith("POST /command_view_eva/xmlintr "))
			return Replies.fail(1, "no such path");
		return super.reply(line, h, body, s, headers);
	}

	@Override
	boolean authorized(Map<String, String> h) {
		String auth = h.getOrDefault("authorization", "");
		return mySessions.contains(h.getOrDefault("cookie", ""))
				|| auth.startsWith("Basic ") && auth.substring(6).replaceAll("\\s", "").equals(myBasic);
	}
}
