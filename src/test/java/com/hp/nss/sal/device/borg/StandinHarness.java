/*
 * The harness pairs a standin.Server with a BorgDeviceHandler that standin.ExampleHost starts from
 * a config file written into a new temporary directory. That config is
 * stubs/example-host.properties, either with its port and password text replaced or with extra
 * lines appended. Tests then reach the discovered arrays through array and force re-reads through
 * refresh. close must run last: it detaches the handler from the server's arrays before stopping
 * the server.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.config.BaseConfigurationBean;
import com.hp.nss.sal.config.SalDeviceHandlerConfigurationBeanI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the stand-in array-management server on a free loopback port, with the model of stubs/standin-model.txt,
 * and a BorgDeviceHandler the way the example host does (same config file and code), and waits for discovery.
 */
final class StandinHarness implements AutoCloseable {
	/**
	 * The server is always started with this password; start(String) swaps it in the config only
	 * where the file's text is literally "AppliancePassword=" followed by this value, and
	 * otherwise leaves the config unchanged.
	 */
	static final String PASSWORD = "secret";

	final standin.Server server;
	final BorgDeviceHandler handler;
	final Path dir;

	private StandinHarness(String password) throws Exception {
		// Port 0 lets the server pick a free port, which is then read back from myPort for the
		// config.
		server = standin.Server.start(0, "admin", PASSWORD, "stubs/standin-model.txt");
		dir = Files.createTempDirectory("standin");
		// Only the literal text "PortNumber=8900" is replaced, so if the file holds any other port
		// the handler is pointed away from this server.
		String config = Files.readString(Paths.get("stubs/example-host.properties"))
				.replace("PortNumber=8900", "PortNumber=" + server.myPort)
				.replace("AppliancePassword=" + PASSWORD, "AppliancePassword=" + password);
		Files.writeString(dir.resolve("config.properties"), config);
		// The persisted-properties file also lives in the new temporary directory, so no harness
		// inherits another's saved state.
		handler = standin.ExampleHost.start(dir.resolve("config.properties").toFile(), dir.resolve("persisted.properties").toFile(), 60000);
	}

	static StandinHarness start() throws Exception {
		return new StandinHarness(PASSWORD);
	}

	static StandinHarness start(String password) throws Exception {
		return new StandinHarness(password);
	}

	/**
	 * This constructor reuses a server that is already running and keeps the file's password
	 * unchanged.
	 */
	private StandinHarness(standin.Server s, String extra) throws Exception {
		server = s;
		dir = Files.createTempDirectory("standin");
		Files.writeString(dir.resolve("config.properties"), Files.readString(Paths.get("stubs/example-host.properties"))
				.replace("PortNumber=8900", "PortNumber=" + s.myPort) + extra);
		handler = standin.ExampleHost.start(dir.resolve("config.properties").toFile(), dir.resolve("persisted.properties").toFile(), 60000);
	}

	/** The handler on the given server, from the example config with these lines added (they win over the file's). */
	static StandinHarness start(standin.Server s, String... configLines) throws Exception {
		// The leading newline keeps the first added line from joining the file's last line; for
		// example, start(s, "A=1", "B=2") appends "\nA=1\nB=2\n".
		return new StandinHarness(s, "\n" + String.join("\n", configLines) + "\n");
	}

	/** The discovered array, through the handler. */
	BorgStorageSystem array(String name) throws Exception {
		return handler.getBorgStorageSystem(name);
	}

	/** Makes the handler re-read that array now, as the host's refresh call does. */
	void refresh(BorgStorageSystem s) throws Exception {
		s.refresh(false, true);
	}

	/** Drops the handler's instances (a config without management servers) and stops the server. */
	public void close() {
		try {
			BaseConfigurationBean cb = (BaseConfigurationBean) handler.getConfigurationBean();
			// A new bean of the current bean's own class is made through its no-argument
			// constructor. Only the general properties are copied into it, so the handler keeps
			// those settings but receives no management servers.
			BaseConfigurationBean empty = (BaseConfigurationBean) cb.getClass().getDeclaredConstructor().newInstance();
			empty.getGenProps().putAll(cb.getGenProps());
			handler.setConfigurationBean((SalDeviceHandlerConfigurationBeanI) empty);
			// The server is stopped only after the handler has been given the empty config. Any
			// failure is wrapped in IllegalStateException because this close declares no checked
			// exceptions.
			server.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
