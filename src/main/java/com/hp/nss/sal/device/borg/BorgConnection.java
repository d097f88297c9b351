/*
 * Opens and manages a client connection to a Borg service over plain or SSL sockets, exchanging
 * HTTP-style requests and replies. The constructors gather credentials and flags, then init reads
 * tuning values from the general properties. connect or reconnect then opens the socket and, on an
 * SSL link, may attempt SSO, which itself uses send and receive to fetch a key, sign a token and
 * capture a session cookie. send writes raw request text and receive parses the reply headers and
 * body; either one disconnects on an I/O failure. Connecting, SSO and connected-flag checks all
 * synchronize on one static lock shared by every instance.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalSecurityHelper;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sso.CertificateHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class BorgConnection extends SocketConnection {
	
	/**
	 * Takes every setting from the appliance, including its general properties map, and keeps the
	 * appliance so disconnect and reconnect can consult it later.
	 */
	public BorgConnection(CvInstance appl, SalLoggerI logger, SalUserRoleEnum defaultRole) {
		super(appl.getBorgProtocol(), appl.getHostName(), appl.getBorgPort(),
				logger);
		String username = appl.getUserName();
		String legacyAuthorizationString = appl.getOldBorgPassword();
		String SSLAuthorizationString = appl.getSSLBorgPassword();
		String applicationName = appl.getApplicationNameForCv();
		boolean connectionShouldTrySSL = appl.connectionShouldTrySSL();
		boolean connectionShouldTrySSO = appl.connectionShouldTrySSO();
		
		init(username, applicationName, legacyAuthorizationString,
				SSLAuthorizationString, connectionShouldTrySSL,
				connectionShouldTrySSO, logger, appl.getGeneralProperties(),
				appl, defaultRole);
	}
	
	
	
	/**
	 * Builds from explicit values with no general properties and no appliance, so init uses the
	 * default limits and disconnect never re-enables SSO from an appliance.
	 */
	public BorgConnection(
			ProtocolEnum protocol,
			String host,
			int port,	
			String username,
			String applicationName,
			String legacyAuthorizationString,
			String SSLAuthorizationString,
			boolean connectionShouldTrySSL,
			boolean connectionShouldTrySSO,			
			SalLoggerI logger,
			SalUserRoleEnum defaultRole) {
		super(protocol,host,port,logger);
	
		init(username, applicationName, legacyAuthorizationString,
				SSLAuthorizationString, connectionShouldTrySSL,
				connectionShouldTrySSO, logger, null, null, defaultRole);		
	}
	
	private void init(String username, String applicationName,
			String legacyAuthorizationString, String sslAuthorizationString,
			boolean connectionShouldTrySSL, boolean connectionShouldTrySSO,
			SalLoggerI logger, Map generalProperties, CvInstance appl, SalUserRoleEnum defaultRole) {

		// A missing map is replaced by an empty one, so the lookups below fall back to their
		// defaults instead of failing.
		if (generalProperties == null)
			generalProperties = new HashMap();

		myUsername = username;
		myBorgOldAuthorizationString = legacyAuthorizationString;
		myBorgSSLAuthorizationString = sslAuthorizationString;
		myConnectionShouldTrySSL = connectionShouldTrySSL;
		myConnectionShouldTrySSO = connectionShouldTrySSO;
		myApplicationName = applicationName;
		myAppliance = appl;
		myDefaultRole = defaultRole;

		// Logger, request limit, timeout and retry interval are set only for Borg protocols; for
		// other protocols those fields keep their initial values.
		if (this.getProtocol().isBorgProtocol()) {
			if (logger == null) {
				myLogger = SalLoggerFactory.getNewLogger(
						SalLogAreaEnum.BORG_DEVICE_HANDLER,
						SalLogCategoryEnum.OTHER);
			} else
				myLogger = logger;
			myConnectedFlag = false;
			int maxOutstandingBorgRequests = 10;
			Object maxOutstandingBorgRequestsStr = generalProperties
					.get("MaxOutstandingBorgRequests");
			if (maxOutstandingBorgRequestsStr != null) {
				// A value that is not a String or not an integer is caught here, logged, and
				// replaced by the default of 10.
				try {
					maxOutstandingBorgRequests = (Integer
							.parseInt((String) maxOutstandingBorgRequestsStr));
				} catch (Exception ignore) {
					myLogger.logIgnoredException(ignore);
					maxOutstandingBorgRequests = 10;
				}
			}
			myMaxOutstandingBorgRequests = maxOutstandingBorgRequests;
			int borgTransTimeoutSec = 300;
			Object borgTransTimeoutSecStr = generalProperties
					.get("BorgTransTimeoutSec");
			if (borgTransTimeoutSecStr != null) {
				try {
					borgTransTimeoutSec = (Integer
							.parseInt((String) borgTransTimeoutSecStr));
				} catch (Exception ignore) {
					myLogger.logIgnoredException(ignore);
					borgTransTimeoutSec = 300;
				}
			}
			// Timeouts below 60 s, including zero and negative values, are raised to 60.
			if (borgTransTimeoutSec < 60) {
				myLogger.log4("BorgTransTimeoutSec set too small - forcing to 60s");
				borgTransTimeoutSec = 60;
			}
			setTransactionTimeoutSec(borgTransTimeoutSec);
			// The retry interval is a tenth of the timeout, capped at 20 s: 300 s gives 30 and
			// then 20, 120 s gives 12, and the 60 s floor gives 6.
			myRetryIntervalSec = borgTransTimeoutSec / 10;
			if (myRetryIntervalSec > 20)
				myRetryIntervalSec = 20;
		}
	
	}
	
	/**
	 * Does nothing when already connected and just reports the flag. With SSL enabled, SSO is
	 * tried only after the SSL socket opens, and a failed SSO leaves the SSL link up.
	 * connectUsingSSLSocket throws instead of returning false, so failures reach the caller as
	 * BadConnection.
	 */
	public boolean connect() throws BadConnection {
		if (isConnected() == false) {
			myUsingSSO = false;
			if (myConnectionShouldTrySSL) {
				myConnectedFlag = connectUsingSSLSocket();
				if (myConnectedFlag) {
					myUsingSSL = true;
					if (myConnectionShouldTrySSO) {
						attemptSSO();
					}											
				}
			} else
				myConnectedFlag = connectUsingBasicSocket();
		}
		return (myConnectedFlag);
	}

	/**
	 * Always drops any current link first, optionally sleeps, then repeats connect's sequence
	 * without checking the flag. An interrupted sleep just shortens the delay.
	 */
	public boolean reconnect(long waitBeforeReconnect_ms) throws BadConnection {
		if (isConnected())
			disconnect();
		if (myAppliance != null)
			myLogger.log2("reconnecting to " + myAppliance.getName() + " after delay of " + 
					waitBeforeReconnect_ms + "ms");
		if (waitBeforeReconnect_ms > 0) {
			try {
				Thread.sleep(waitBeforeReconnect_ms);
			} catch (InterruptedException ignore) {
				// no problem
			}
		}
		myUsingSSO = false;
		if (myConnectionShouldTrySSL) {
			myConnectedFlag = connectUsingSSLSocket();
			if (myConnectedFlag) {
				myUsingSSL = true;
				if (myConnectionShouldTrySSO) {
					attemptSSO();
				}			
			}
		} else
			myConnectedFlag = connectUsingBasicSocket();

		return (myConnectedFlag);
	}

	/**
	 * Runs the SSO handshake over the already open connection: fetch a key, sign
	 * key:server:user:role with the private key recovered through CertificateHelper, send the
	 * login request, and look for a CCBSESSION cookie. Every exception is caught and logged, so a
	 * failed attempt leaves myUsingSSO false and the connection in whatever state send or receive
	 * left it.
	 */
	private void attemptSSO() throws BadConnection {
		
		synchronized(ourSyncObj) {
			
			try {
				String randomKeyRequest = "GET /sso/getkey HTTP/1.1 \r\n\r\n";
				send(randomKeyRequest);
				String key = receive(false);	
								
				// server is this machine's host name from the static getHostName, not the remote
				// host.
				String server = getHostName();
				String user = myApplicationName;
				String role = "StorageAdministrator";
				// The user from SalSecurityHelper is used only when set and non-empty; otherwise
				// the application name stays. Any role other than MANAGE, from either source,
				// downgrades to StorageUser.
				if (SalSecurityHelper.infoIsSet()) {
					String userName = SalSecurityHelper.getUserName();
					if (userName.length() > 0)
						user = SalSecurityHelper.getUserName();
					if (SalSecurityHelper.getUserRole().equals(
							SalUserRoleEnum.MANAGE) == false)
						role = "StorageUser";
				} else {
					if (myDefaultRole.equals(SalUserRoleEnum.MANAGE) == false)
						role = "StorageUser";
				}
				
				// The signed token joins key, server, user and role with colons, for example
				// k1:myhost:app:StorageAdministrator. The same values are also sent as separate
				// query parameters.
				String tokenString = key + ":" + server + ":" + user + ":" + role;
				
				KeyPair kp = CertificateHelper.recoverRsmKeyPair("CVCertificate");
				// The SecureRandom is created once and then shared by all instances; the static
				// lock held here guards its creation.
				if (ourSR == null) {
					ourSR = SecureRandom.getInstance("SHA1PRNG");
				}
				byte[] data = tokenString.getBytes("US-ASCII");
				java.security.Signature signatureGenerator =
					java.security.Signature.getInstance("SHA1withRSA");
				signatureGenerator.initSign(kp.getPrivate(), ourSR);
				signatureGenerator.update(data);
				byte[] signature = signatureGenerator.sign();
				String ssoKeyRequest = 
					"/sso/login?TKN=" + signatureToHexString(signature) +
					"&KEY=" + key +
					"&UN=" + user + 
					"&HOST=" + server + 
					"&ROLE=" + role +
					" HTTP/1.1\r\n\r\n";
				send("GET " + ssoKeyRequest);
				// Saving the headers here is what lets the cookie search below read Set-Cookie.
				receive(true);
				
				// see if we can find the magic SSO cookie
				if (mySavedHttpHeaders != null) {
					String cookie = mySavedHttpHeaders.findValue("Set-Cookie");
					if (cookie != null) {
						// The kept cookie is the text from CCBSESSION up to but not including the
						// next semicolon, so CCBSESSION=abc; path=/ yields CCBSESSION=abc.
						int st = cookie.indexOf("CCBSESSION");
						int en = cookie.indexOf( (byte)';',st);
						if (st >= 0 && en > st) {
							mySSOCookie = cookie.substring(st, en);
							String msg = "Successfull SSO attempt to CommandView";
							myLogger.log4(msg);				
							myUsingSSO = true;
						}
					}
				}
	
				// if not using SSO, make a note of it in the trace log
				if (myUsingSSO == false) {
					myLogger.log4("BorgConnection.attemptSSO() - not using SSO.");
				}
			} catch (Exception ex) {
				String msg = "Failed in BorgConnection.attemptSSO(): " +
					ex.toString();
				myLogger.log4(msg);
			}
		}
	}

	/**
	 * Renders each signature byte as exactly two lowercase hex digits. Integer.toHexString
	 * sign-extends negative bytes, so -1 gives ffffffff and is cut to its last two characters, ff;
	 * 5 gives 5 and is padded to 05.
	 */
	private String signatureToHexString(byte[] signature) {
		String byteString = "";
		for (int i=0; i < signature.length; i++) {
			Byte newby = new Byte(signature[i]);
			String hex = Integer.toHexString(newby.intValue());
			// force the string to be exactly two characters
			if (hex.length() == 1)
				hex = "0" + hex;
			else if (hex.length() > 2)
				hex = hex.substring(hex.length() - 2);
			else if (hex.length() == 0) {
				hex = "00";
				myLogger.log2("Error converting hex to string in BorgConnection.signatureToString()");
			}
			byteString += hex;
		}
		return(byteString);
	}
	/**
	 * Opens an SSL socket from CertificateHelper's factory, limits it to authenticated, non-null
	 * cipher suites, and sets the read timeout before storing the socket and streams in the fields
	 * that send and receive use. Every failure is logged and rethrown as BadConnection, so the
	 * method never returns false.
	 */
	private boolean connectUsingSSLSocket() throws BadConnection {
		
		synchronized(ourSyncObj) {

		boolean isConnected = false;
		try {
			SSLSocketFactory factory = CertificateHelper.getCvSSLSocketFactory();
			SSLSocket svr = (SSLSocket) factory.createSocket(getHost(), getPort());
			String[] supported = svr.getSupportedCipherSuites();
			svr.setEnabledCipherSuites(authenticatedCipherSuites(supported));
			int sockTimeout;
			// Timeouts above 1000000 s are capped so the millisecond product stays within int
			// range; 300 s becomes 300000 ms.
			if (getTransactionTimeoutSec() > 1000000)
				sockTimeout = 1000000 * 1000;
			else
				sockTimeout = getTransactionTimeoutSec() * 1000;
			svr.setSoTimeout( sockTimeout);
			BufferedInputStream in = new BufferedInputStream(svr.getInputStream());
			BufferedOutputStream out = new BufferedOutputStream(svr.getOutputStream());
			mySvr = svr;
			myIn = in;
			myOut = out;
			isConnected = true;
		} catch (ConnectException ce) {
			String err = "BorgConnection.connectUsingSSLSocket ConnectException for " + getHost();
			myLogger.logException(err, ce);
			throw new BadConnection(err);
		} catch (UnknownHostException ue) {
			String err = "BorgConnection.connectUsingSSLSocket UnknownHostException for " + getHost();
			myLogger.logException(err,ue);
			throw new BadConnection(err);
		} catch (IOException ioe) {
			String err = "BorgConnection.connectUsingSSLSocket IOException for " + getHost();
			myLogger.logException(err,ioe);
			throw new BadConnection(err);
		} catch (Exception e) {
			String err = "BorgConnection.connectUsingSSLSocket Exception for " + getHost();
			myLogger.logException(err,e);
			throw new BadConnection(err);
		}
		
		return(isConnected);
		}
	}

	/**
	 * Drops anonymous and null-encryption suites by name: anything containing _anon_ or _NULL_, or
	 * ending in _NULL, is removed, and the rest keep their order.
	 */
	private static String[] authenticatedCipherSuites(String[] suites) {
		List result = new ArrayList();
		for (int i = 0; i < suites.length; i++) {
			String suite = suites[i];
			if (suite.indexOf("_anon_") >= 0 || suite.indexOf("_NULL_") >= 0
					|| suite.endsWith("_NULL"))
				continue;
			result.add(suite);
		}
		return (String[]) result.toArray(new String[result.size()]);
	}

	/**
	 * Opens a plain socket with the same timeout rules as the SSL path, also capping negative
	 * timeouts. Returns at once when already flagged connected. On failure the finally block
	 * closes the half-opened socket, and BadConnection is thrown without logging.
	 */
	private boolean connectUsingBasicSocket() throws BadConnection {
		
		synchronized(ourSyncObj) {
			if (myConnectedFlag)
				return(true);
	
			boolean isConnected = false;
			Socket svr = null;
			try {
				svr = new Socket(getHost(), getPort());
				int sockTimeout;
				if (getTransactionTimeoutSec() > 1000000 || getTransactionTimeoutSec() < 0)
					sockTimeout = 1000000 * 1000;
				else
					sockTimeout = getTransactionTimeoutSec() * 1000;
				svr.setSoTimeout( sockTimeout);
				BufferedInputStream in = new BufferedInputStream(svr.getInputStream());
				BufferedOutputStream out = new BufferedOutputStream(svr.getOutputStream());
				mySvr = svr;
				myIn = in;
				myOut = out;
				isConnected = true;
			} catch (ConnectException ce) {
				String err = "BorgConnection.connectUsingBasicSocket ConnectException for " + getHost();
				throw new BadConnection(err);

			} catch (UnknownHostException ue) {
				String err = "BorgConnection.connectUsingBasicSocket UnknownHostException for " + getHost();
				throw new BadConnection(err);

			} catch (IOException ioe) {
				String err = "BorgConnection.connectUsingBasicSocket IOException for " + getHost();
				throw new BadConnection(err);
	
			} finally {
				if (isConnected == false && svr != null) {
					try {
						svr.close();
					} catch (IOException ignore) {
						// ignore;
					}
				}
			}
			return(isConnected);
		}
	}
	
	/**
	 * Connects first when no output stream exists, and throws if there is still none. The string
	 * is encoded with the platform default charset and flushed at once. An I/O error disconnects
	 * before rethrowing as BadConnection.
	 */
	public boolean send(String s) throws BadConnection {
		
		if (myOut == null)
			connect();
		try {
			if (myOut == null) {
				String msg =  "Error in BorgConnection.send() to " + getHost() + ", NO CONNECTION";
				myLogger.log2(msg);
				throw new BadConnection(msg);
			} else {
				myOut.write(s.getBytes());
				myOut.flush();
				return(true);
			}
		} catch (IOException ioe) {
			String msg = "Error in BorgConnection.send() to " + getHost() + ", IOException: " + ioe.toString();
			myLogger.log2(msg);
			disconnect();
			throw new BadConnection(msg);
		}
	}
	
	/**
	 * Reads one reply: parses headers straight from the input stream, optionally keeping them for
	 * attemptSSO, checks the status line, then reads Content-length bytes through getResponse. I/O
	 * errors disconnect the link before being rethrown as BadConnection.
	 */
	public String receive(boolean saveHeaders) throws BadConnection {
		if (this.getProtocol().isBorgProtocol() == false) {
			String msg =  "Error in BorgConnection.receive() from " + getHost() + ", Not a Borg Connection";
			myLogger.log2(msg);
			throw new BadConnection(msg);			
		}
		try {
			if (myIn == null) {
				String msg =  "Error in BorgConnection.receive() from " + getHost() + ", NO CONNECTION";
				myLogger.log2(msg);
				throw new BadConnection(msg);
			} else {					
				sun.net.www.MessageHeader httpHeaders;
				httpHeaders = new sun.net.www.MessageHeader(myIn);
				if (saveHeaders)
					mySavedHttpHeaders = httpHeaders;
				// Index 0 holds the status line, not a named header.
				String resp = httpHeaders.getValue(0);
				if (resp == null)
					throw new IOException("no status line received");
				
				// The status line must contain 200 after its first character; HTTP/1.1 200 OK
				// finds it at index 9, while a line without 200 gives -1 and fails.
				if (resp.indexOf("200") < 1) {
					String msg = "Error in BorgConnection.receive() from " + getHost() +  ", Unexpected response : " + resp; 
					myLogger.log2(msg);
					throw new BadConnection(msg);
				} else {
					int contentLen = 0;
					contentLen = Integer.parseInt(httpHeaders.findValue(
							"Content-length"));
					// A zero length returns an empty string without reading a body.
					if (contentLen == 0)
						return("");
					ByteArrayOutputStream response = getResponse(myIn,contentLen);
					if (mySSOInfo != null)
						mySSOInfo.leaseRenewed();
					return(response.toString());
				}
			}
		} catch (IOException e) {
			String msg = "BorgConnection.receive from "+getHost()+e.toString(); 
			myLogger.log2(msg);
			disconnect();
			throw new BadConnection(msg);
		}
	}
	
	/**
	 * Besides closing the socket, clears the SSO and connected state and re-enables SSO attempts
	 * when the appliance allows them; myUsingSSL is left as it was.
	 */
	public void disconnect() {
		super.disconnect();
		myUsingSSO = false;
		if (myAppliance != null && myAppliance.connectionShouldTrySSO())
			myConnectionShouldTrySSO = true;	
		myConnectedFlag = false;
	}
	
	String getUsername() {
		return(myUsername);
	}
	
	/**
	 * Picks the password that matches how the link was made: the SSL one once an SSL connection
	 * has succeeded, the legacy one otherwise.
	 */
	String getBorgAuthorizationString() {
		if (this.isSSL())
			return(myBorgSSLAuthorizationString);
		else
			return(myBorgOldAuthorizationString);
	}

	public SalLoggerI getLogger() {return(myLogger);}

	public int getTransactionRetrySec() { return(myRetryIntervalSec);}
	
	public boolean isSSL() {return(myUsingSSL);}
	public boolean isSSO() {return(myUsingSSO);}

	public BorgSSOSessionInfo getSSOSessionInfo() { return(mySSOInfo); }
	
    /**
     * Caches the local machine's name in a static field on first use and falls back to localhost
     * when the lookup fails.
     */
    public static String getHostName() {
        if (ourRsmHostName.length() < 1) {
            InetAddress addr = null;
			try {
				addr = InetAddress.getLocalHost();
	            ourRsmHostName=addr.getHostName();
			} catch (UnknownHostException ex) {
				System.out.println("SAL:exception in:connection.getRsmHostName(): " + ex.toString());
				ourRsmHostName="localhost";
			}
        }
        return ourRsmHostName;
    }
	
	public String getSSOCookie() {return mySSOCookie;}
	
	/**
	 * Reads the flag under the shared static lock, the same one held while connecting and during
	 * SSO.
	 */
	public boolean isConnected() {
		synchronized(ourSyncObj) {
			return myConnectedFlag;
		}
	}
	
	public static String getRsmHostIp() {
		if (ourRsmHostIp.length() < 1) {
			InetAddress inetAddress = null;
			try {
				inetAddress = InetAddress.getByName(getHostName());
				ourRsmHostIp=inetAddress.getHostAddress();
			} catch (UnknownHostException ex) {
				System.out.println("SAL:exception in:connection.getRsmHostIp(): " + ex.toString());
				ourRsmHostIp="127.0.0.1";
			}
		}
		return ourRsmHostIp;
	}
	
	private class MyX509TrustManager implements X509TrustManager {
		
		public void checkClientTrusted(X509Certificate[] x509CertificateArray,
				String string)
				throws CertificateException {
			return;
			
		}

		public void checkServerTrusted(X509Certificate[] x509CertificateArray,
				String string)
				throws CertificateException {
			return;
			
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	private class MyHostnameVerifier implements HostnameVerifier {		
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}	
	}

	int maxOutstandingBorgRequests() { return myMaxOutstandingBorgRequests;}
	
	private int myMaxOutstandingBorgRequests = 10;
	private boolean myConnectionShouldTrySSL = true;
	private boolean myConnectionShouldTrySSO = true;
	private BorgSSOSessionInfo mySSOInfo = null;
	String getApplicationName() { return(myApplicationName);}
	

	private String myUsername;
	private String myApplicationName;
	private String myBorgOldAuthorizationString;
	private String myBorgSSLAuthorizationString;
	private SalLoggerI myLogger;
	private int myRetryIntervalSec;
	/**
	 * Headers from the last receive(true), read by attemptSSO to find the cookie.
	 */
	private sun.net.www.MessageHeader mySavedHttpHeaders = null;
	private String mySSOCookie = null;
	private boolean myUsingSSO = false;
	private boolean myUsingSSL = false;
	private CvInstance myAppliance = null;
	private SalUserRoleEnum myDefaultRole = SalUserRoleEnum.MANAGE;
	
	private static String ourRsmHostName = "";
	private static String ourRsmHostIp = "";
	/**
	 * One lock for all instances, so connects and SSO handshakes on different connections run one
	 * at a time.
	 */
	private static Object ourSyncObj = new Object();
	private static java.security.SecureRandom ourSR = null;
	
	/**
	 * Closes the connection when the object is garbage collected, after the superclass finalizer
	 * has run.
	 */
	protected void finalize() throws Throwable {
    	super.finalize();
    	disconnect();    	
    }
		
}
