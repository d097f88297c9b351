/*
 * Exercises BorgDeviceHandler's own operations against standin servers started through
 * StandinHarness. One shared harness, opened before all tests and closed after them, serves the
 * tests that leave handler and model as they found them; any test that removes arrays, changes
 * configuration for good, disables the handler or needs TLS starts its own harness. The tests go
 * through the handler's public calls (deviceSpecificAPI, listManagementPaths,
 * getConfigurationBean, setConfigurationBean) and check the XML strings, path lists, bean states
 * and persisted properties that come back.
 */
package com.hp.nss.sal.device.borg;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.nss.sal.ManagementPathId;
import com.hp.nss.sal.ManagementPointStateEnum;
import com.hp.nss.sal.config.BaseConfigurationBean;
import com.hp.nss.sal.config.BorgDeviceHandlerConfigurationBean;
import com.hp.nss.sal.config.ConfigurationBeanI;
import com.hp.nss.sal.config.CvEvaBorgConfigurationBean;
import com.hp.nss.sal.config.SalDeviceHandlerConfigurationBeanI;
import com.hp.nss.sal.config.StorageSystemConfigurationBean;
import com.hp.nss.sal.exception.SalServerException;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Model;

/** The handler's own jobs: probe, discovery refresh, configuration, unmanaging, disabling, info, SSL and SSO. */
class HandlerJobsTest {

	/** Shared by the jobs that leave the handler and the model as they found them. */
	static StandinHarness h;

	@BeforeAll
	static void start() throws Exception {
		// Every test that uses h relies on this harness, so each one must undo its changes before
		// it ends.
		h = StandinHarness.start();
	}

	@AfterAll
	static void stop() {
		h.close();
	}

	/**
	 * Turns management path ids into the names of their storage systems, keeping list order, so
	 * results can be compared with List.of or Set.of.
	 */
	static List arrays(List pathIds) {
		List names = new ArrayList();
		for (Iterator it = pathIds.iterator(); it.hasNext();)
			names.add(((ManagementPathId) it.next()).getStorageSystemId().getName());
		return names;
	}

	static ConfigurationBeanI[] children(Object bean) {
		return ((BaseConfigurationBean) bean).getChildConfigurationBeans(false);
	}

	static String probe(int port, String password) throws Exception {
		// Sends the probeDevice request through the handler's device-specific entry point with
		// host, port, a flag, user and password, and reads the XML reply as a String.
		return (String) h.handler.deviceSpecificAPI("probeDevice", List.of("localhost", port, false, "admin", password));
	}

	@Test
	void probeDeviceReportsConnectionProtocolAndArrays() throws Exception {
		String info = probe(h.server.myPort, StandinHarness.PASSWORD);
		assertTrue(info.contains("<ConnectionState>GOOD</ConnectionState>"), info);
		// the stand-in's emversion 8.0.2 holds none of "7.", "6.", "5.", "4.", so the probe names V3
		assertTrue(info.contains("<Protocol>BORG_V3</Protocol>"), info);
		// Splitting on the opening tag gives one more piece than there are tags, so with two cells
		// the split yields 3 pieces and the count is 2.
		assertEquals(h.server.model().cells().size(), info.split("<StorageSystem>").length - 1, info);
		assertTrue(info.contains("<name>ARRAY-1</name>") && info.contains("<name>ARRAY-2</name>"), info);
		assertTrue(probe(h.server.myPort, "wrong").contains("<ConnectionState>AUTHORIZATION_FAILURE</ConnectionState>"));
		int unused;
		// Binding to port 0 gets a free loopback port, which is released when the socket closes,
		// so the probe below is likely to reach a port with nothing listening.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			unused = s.getLocalPort();
		}
		assertTrue(probe(unused, StandinHarness.PASSWORD).contains("<ConnectionState>FAILED</ConnectionState>"));
	}

	@Test
	void discoveryRefreshFindsAGainedArrayAndALostOnesRefreshDropsItsPath() throws Exception {
		// no periodic discovery during the test: only the handler's discoveryRefresh() runs one
		try (StandinHarness d = StandinHarness.start(standin.Server.start(0, "admin", StandinHarness.PASSWORD,
				"stubs/standin-model.txt"), "child.0.value.DiscoveryPeriod=3600")) {
			long discovered = System.currentTimeMillis();
			Model m = d.server.model();
			String cell = null;
			// Finds the id of the model cell whose objectname is ARRAY-2, which removeCell needs.
			for (Model.Obj c : m.cells())
				if (c.get("objectname").equals("ARRAY-2")) cell = c.id;
			BorgStorageSystem lost = d.array("ARRAY-2");
			d.refresh(lost); // lets a refresh already under way end first
			List objects;
			// removeCell returns the objects it took out, and they are added back below so the
			// array can be found again.
			synchronized (m) {
				objects = m.removeCell(cell);
			}
			// discovery keeps the path; the array's own refresh meets "does not exist" and deletes it
			d.refresh(lost);
			assertEquals(List.of("ARRAY-1"), arrays(d.handler.listManagementPaths(false)));
			synchronized (m) {
				for (Iterator it = objects.iterator(); it.hasNext();)
					m.add((Model.Obj) it.next());
			}
			// within 60 s of the last discovery the request is dropped
			d.handler.discoveryRefresh();
			assertEquals(List.of("ARRAY-1"), arrays(d.handler.listManagementPaths(false)));
			// Sleeps until 61 s after the time taken when the harness was up; if 20 s have passed
			// it sleeps 41000 ms, and Math.max keeps the wait at zero once that time is past.
			Thread.sleep(Math.max(0, discovered + 61000 - System.currentTimeMillis()));
			d.handler.discoveryRefresh();
			assertEquals(Set.of("ARRAY-1", "ARRAY-2"), Set.copyOf(arrays(d.handler.listManagementPaths(false))));
		}
	}

	@Test
	void configurationAddsAndDropsManagementServersAndPersists() throws Exception {
		try (StandinHarness c = StandinHarness.start()) {
			BaseConfigurationBean cb = (BaseConfigurationBean) c.handler.getConfigurationBean();
			CvEvaBorgConfigurationBean first = (CvEvaBorgConfigurationBean) children(cb)[0];
			assertEquals(ManagementPointStateEnum.NORMAL, first.getState());
			CvEvaBorgConfigurationBean second = new CvEvaBorgConfigurationBean();
			for (String k : List.of("ApplianceUserName", "AppliancePassword", "PortNumber"))
				second.setValue(k, first.getValue(k));
			second.setValue("ApplianceName", "second");
			second.setValue("HostName", InetAddress.getLoopbackAddress().getHostAddress());
			cb.addChild(second);
			// The bean that getConfigurationBean returns is apart from the handler's own, so cb's
			// new child counts only once setConfigurationBean hands it over.
			assertEquals(1, children(c.handler.getConfigurationBean()).length); // a copy
			c.handler.setConfigurationBean((SalDeviceHandlerConfigurationBeanI) cb);

			// the new CvInstance has connected: its state and chosen protocol are written in, and persisted
			ConfigurationBeanI[] now = children(c.handler.getConfigurationBean());
			assertEquals(2, now.length);
			assertEquals(ManagementPointStateEnum.NORMAL, ((CvEvaBorgConfigurationBean) now[1]).getState());
			File saved = c.dir.resolve("persisted.properties").toFile();
			assertEquals("BORG_V8", load(saved).getProperty("child.1.value.ProtocolName"));

			// the example host started again from the persisted file comes up with both instances
			BorgDeviceHandler again = standin.ExampleHost.start(saved, c.dir.resolve("again.properties").toFile(), 60000);
			try {
				ConfigurationBeanI[] k = children(again.getConfigurationBean());
				assertEquals(2, k.length);
				for (int i = 0; i < 2; i++) {
					assertEquals(((CvEvaBorgConfigurationBean) now[i]).getHostName(), ((CvEvaBorgConfigurationBean) k[i]).getHostName());
					assertEquals(ManagementPointStateEnum.NORMAL, ((CvEvaBorgConfigurationBean) k[i]).getState());
				}
			} finally {
				// An empty configuration leaves the second handler with no management servers
				// while the first goes on being tested.
				again.setConfigurationBean(new BorgDeviceHandlerConfigurationBean());
			}

			// without the first child its instance goes, and the second one's discovery takes over the arrays
			BorgDeviceHandlerConfigurationBean one = new BorgDeviceHandlerConfigurationBean();
			// The new bean takes cb's general properties so that only the child list differs from
			// the last configuration.
			one.getGenProps().putAll(cb.getGenProps());
			one.addChild((BaseConfigurationBean) now[1]);
			c.handler.setConfigurationBean(one);
			// Persisting again rewrites the file with one child, so no child.1 entry is left and
			// child.0 now holds the second server's host.
			assertNull(load(saved).getProperty("child.1.class"));
			assertEquals(second.getValue("HostName"), load(saved).getProperty("child.0.value.HostName"));
			assertEquals(1, children(c.handler.getConfigurationBean()).length);
			List paths = c.handler.listManagementPaths(false);
			assertEquals(2, paths.size());
			// Path names carry the appliance name set above, so each remaining path must come from
			// the second server.
			for (Iterator it = paths.iterator(); it.hasNext();)
				assertTrue(((ManagementPathId) it.next()).getName().contains(":second:"));
		}
	}

	static Properties load(File f) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}

	@Test
	void anUnmanagedArrayHasNoPathUntilManagedAgain() throws Exception {
		BaseConfigurationBean cb = (BaseConfigurationBean) h.handler.getConfigurationBean();
		StorageSystemConfigurationBean array2 = null;
		ConfigurationBeanI[] arrays = children(children(cb)[0]);
		for (int i = 0; i < arrays.length; i++)
			if ("ARRAY-2".equals(((StorageSystemConfigurationBean) arrays[i]).getAlias())) array2 = (StorageSystemConfigurationBean) arrays[i];
		// Unmanaging ARRAY-2 and passing cb back should take its path away while the handler keeps
		// its bean.
		array2.setManagedFlag(false);
		h.handler.setConfigurationBean((SalDeviceHandlerConfigurationBeanI) cb);
		assertEquals(List.of("ARRAY-1"), arrays(h.handler.listDiscoveredManagementPaths()));
		// A lookup of an array with no path ends in SalServerException.
		assertThrows(SalServerException.class, () -> h.array("ARRAY-2"));
		boolean kept = false; // the handler keeps the unmanaged array's bean, so it stays unmanaged
		for (ConfigurationBeanI a : children(children(h.handler.getConfigurationBean())[0]))
			kept |= "ARRAY-2".equals(((StorageSystemConfigurationBean) a).getAlias()) && !((StorageSystemConfigurationBean) a).getManagedFlag();
		assertTrue(kept);
		// Managing ARRAY-2 again puts the shared harness back as it was, which later tests in this
		// class rely on.
		array2.setManagedFlag(true);
		h.handler.setConfigurationBean((SalDeviceHandlerConfigurationBeanI) cb);
		assertEquals(Set.of("ARRAY-1", "ARRAY-2"), Set.copyOf(arrays(h.handler.listDiscoveredManagementPaths())));
	}

	@Test
	void aDisabledHandlerListsNothingAndFindsNothing() throws Exception {
		// A harness of its own, so disabling does not reach the shared one.
		try (StandinHarness d = StandinHarness.start()) {
			ManagementPathId id = (ManagementPathId) d.handler.listManagementPaths(true).get(0);
			BaseConfigurationBean cb = (BaseConfigurationBean) d.handler.getConfigurationBean();
			// Setting the disabled flag on the handler's bean and passing it back should hide
			// every path, including one fetched before.
			cb.setDisabledFlag(true);
			d.handler.setConfigurationBean((SalDeviceHandlerConfigurationBeanI) cb);
			assertTrue(d.handler.listManagementPaths(false).isEmpty());
			assertTrue(d.handler.listDiscoveredManagementPaths().isEmpty());
			assertNull(d.handler.getManagementPath(id));
			assertThrows(SalServerException.class, () -> d.array("ARRAY-1"));
		}
	}

	@Test
	void handlerInfoHoldsNameVersionAndCurrentTransactionStatistics() throws Exception {
		assertEquals("EvaViaBorg", h.handler.getDeviceHandlerName());
		String before = h.handler.getDeviceHandlerInfo().getInfo();
		// title and version come from the jar manifest; classes run from a folder have none and print null
		Package p = BorgDeviceHandler.class.getPackage();
		// Matches name, jar title and version as one adjacent run in the info XML, so a change in
		// their order or in the tags between them fails the test.
		assertTrue(before.contains("<Name>EvaViaBorg</Name><jarTitle>" + p.getImplementationTitle() + "</jarTitle><Version>"
				+ p.getImplementationVersion() + "</Version>"), before);
		// A probe makes requests to the server, so the request total in the info must grow.
		probe(h.server.myPort, StandinHarness.PASSWORD);
		String after = h.handler.getDeviceHandlerInfo().getInfo();
		assertTrue(requests(after) > requests(before), after);
	}

	static long requests(String info) throws Exception {
		// Reads the first TotaBorgRequests element from the info XML and parses it as a long; a
		// missing or non-numeric value makes the test fail with an exception.
		return Long.parseLong(BorgMessages.getFirstElementValue(info, "TotaBorgRequests"));
	}

	@Test
	void sslAndSingleSignOn(@TempDir Path tmp) throws Exception {
		// the stand-in's certificate, trusted by the client through the trust-store properties
		keytool(tmp, "-keystore", "standin.p12", "-alias", "standin");
		// the handler makes its own keystore in CertificateConfDir with keytool, whose PKCS12 store
		// takes one password for store and key (pom.xml leaves its certificates readable without one)
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(tmp.resolve("standin.p12").toFile())) {
			ks.load(in, "standin".toCharArray());
		}
		// The standin server's TLS context presents the newly made certificate through a SunX509
		// key manager built from the PKCS12 store.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// These JSSE system properties make the client trust the standin's self-signed
		// certificate; they are cleared in the finally block so that later tests run without them.
		System.setProperty("javax.net.ssl.trustStore", tmp.resolve("standin.p12").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		standin.Server server = standin.Server.start(0, "admin", StandinHarness.PASSWORD, "stubs/standin-model.txt", tls);
		// The general properties point the handler at the temporary directory and its store
		// passwords, and the child properties let the first management server try TLS and single
		// sign-on.
		try (StandinHarness s = StandinHarness.start(server, "genprop.CertificateConfDir=" + tmp, "genprop.storepass=standin",
				"genprop.keypass=standin", "child.0.value.ShouldTrySSL=true", "child.0.value.ShouldTrySSO=true")) {
			assertEquals(Set.of("ARRAY-1", "ARRAY-2"), Set.copyOf(arrays(s.handler.listManagementPaths(true))));
			CvEvaBorgConfigurationBean cv = (CvEvaBorgConfigurationBean) children(s.handler.getConfigurationBean())[0];
			assertTrue(cv.getIsUsingSSL(), "TLS");
			assertTrue(cv.getIsUsingSSO(), "single sign-on");
			// the keystore's passwords are written to no file
			for (Path f : Files.list(tmp).toList())
				assertFalse(new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains("standin"), f.toString());
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	static void keytool(Path dir, String... args) throws Exception {
		// Runs the JDK's keytool to make an RSA key pair for CN=localhost, the host the client
		// connects to, with the same password for store and key; the caller adds the keystore file
		// and alias.
		List cmd = new ArrayList(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storepass", "standin", "-keypass", "standin"));
		cmd.addAll(List.of(args));
		// Waits for keytool and expects exit code 0; its output goes to keytool.log, whose text
		// becomes the failure message.
		assertEquals(0, new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("keytool.log").toFile()).start().waitFor(), Files.readString(dir.resolve("keytool.log")));
	}
}
