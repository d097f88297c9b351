/*
 * Manages EVA storage arrays through a list of CvInstance objects, one per configured CommandView
 * host, built from the child beans of the handler's configuration bean. initialize stores the bean
 * and builds the list; setConfigurationBean later resyncs and persists the bean and reconciles the
 * list again through createCvInstances. Discovery, path listing and lookup calls fan out over the
 * list in its order and merge or pick results, and return empty, null or true early while the
 * handler is disabled. deviceSpecificAPI dispatches named calls with positional parameters,
 * including a standalone probe that opens its own connection and reports what it finds as XML.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.ManagementPathId;
import com.hp.nss.sal.ManagementPointStateEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.config.BaseConfigurationBean;
import com.hp.nss.sal.config.BorgDeviceHandlerConfigurationBeanI;
import com.hp.nss.sal.config.ConfigurationBeanI;
import com.hp.nss.sal.config.CvEvaBorgConfigurationBeanI;
import com.hp.nss.sal.config.SalDeviceHandlerConfigurationBeanI;
import com.hp.nss.sal.device.DeviceHandler;
import com.hp.nss.sal.device.DeviceHandlerInfo;
import com.hp.nss.sal.device.SalManagementPath;
import com.hp.nss.sal.exception.NoSuchManagementPathException;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sso.CertificateHelper;
import com.hp.nss.storage.StorageSystemStateEnum;
import com.hp.nss.util.WWN64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BorgDeviceHandler implements DeviceHandler {
	/**
	 * The logger and handler info are set before anything else because getDeviceHandlerName reads
	 * the info's name. The thread group is static, so only the first handler constructed creates
	 * it and later ones reuse it.
	 */
	public BorgDeviceHandler() {
		myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.SAL, SalLogCategoryEnum.INIT);
		myDeviceHandlerInfo = new BorgDeviceHandlerInfo(this);
		if (ourThreadGroup == null) {
			ourThreadGroup = new ThreadGroup("SALBorgThreads");
		}
	}

	/**
	 * A new info object is built on each call, so its XML carries the Borg transaction statistics
	 * as they are now rather than as they were at construction.
	 */
	public DeviceHandlerInfo getDeviceHandlerInfo() {
		myDeviceHandlerInfo = new BorgDeviceHandlerInfo(this);
		return myDeviceHandlerInfo;
	}

	public String getDeviceHandlerName() {
		return this.myDeviceHandlerInfo.getName();
	}

	/**
	 * Parameters are positional and read in order with unchecked casts. A missing or wrongly typed
	 * parameter, or a null method name, raises a runtime exception that is logged and rethrown
	 * wrapped as an "Unexpected" SalServerException. A SalServerException is logged and rethrown
	 * unchanged.
	 */
	public Object deviceSpecificAPI(String apiMethodName, List params) throws SalServerException {
		try {
			if (apiMethodName.equals("fastFailoverEva")) {
				Iterator pit = params.iterator();
				return fastFailoverEva((WWN64) pit.next(), (List) pit.next(), (String) pit.next(), (Integer) pit.next(),
						(Boolean) pit.next());
			}
			if (apiMethodName.equals("getEvaFastDrProperties")) {
				Iterator pit = params.iterator();
				return getEvaFastDrProperties((WWN64) pit.next(), (List) pit.next(), (String) pit.next(),
						(Boolean) pit.next());
			}
			if (apiMethodName.equals("probeDevice")) {
				Iterator pit = params.iterator();
				return probeDevice((String) pit.next(), ((Integer) pit.next()).intValue(), ((Boolean) pit.next())
						.booleanValue(), (String) pit.next(), (String) pit.next());
			}

			throw new SalServerException("DeviceHandler api '" + apiMethodName + "' not avaialable",
					2310364201027108865L);
		} catch (SalServerException sse) {
			myLogger.logException("Error detected in BorgDeviceHandler.deviceSpecificAPI(...)", sse);
			throw sse;
		} catch (Exception e) {
			myLogger.logException("Error detected in BorgDeviceHandler.deviceSpecificAPI(...)", e);
			throw new SalServerException("Unexpected: ", e, 3463285705633955860L);
		}
	}

	/**
	 * Picks the CommandView instance by host name and delegates to it. A null or empty name
	 * matches the first instance in list order. Any other name must match exactly, and the match
	 * is case-sensitive, unlike the case-insensitive match in createCvInstances. If no instance
	 * matches, or the list is null, it throws.
	 */
	private String getEvaFastDrProperties(WWN64 ssWwn, List csIds, String cvHostName, boolean refresh)
			throws SalServerException {
		if (myCvInstances != null) {
			Iterator it = myCvInstances.iterator();
			while (it.hasNext()) {
				CvInstance cv = (CvInstance) it.next();
				if (cvHostName == null || cvHostName.length() < 1 || cv.getCvHostName().equals(cvHostName)) {
					return cv.getEvaFastDrProperties(ssWwn, csIds, refresh);
				}
			}
		}
		throw new SalServerException("CommandView EVA handler not located", 2310364201027108865L);
	}

	/**
	 * Uses the same host selection rule as getEvaFastDrProperties and passes the retry count and
	 * refresh flag through to the chosen instance.
	 */
	private String fastFailoverEva(WWN64 ssWwn, List csIds, String cvHostName, int retries, boolean refresh)
			throws SalServerException {
		if (myCvInstances != null) {
			Iterator it = myCvInstances.iterator();
			while (it.hasNext()) {
				CvInstance cv = (CvInstance) it.next();
				if (cvHostName == null || cvHostName.length() < 1 || cv.getCvHostName().equals(cvHostName)) {
					return cv.fastFailoverEva(ssWwn, csIds, retries, refresh);
				}
			}
		}
		throw new SalServerException("CommandView EVA handler not located", 2310364201027108865L);
	}

	/**
	 * Builds an XML report from a throwaway VIEW_ONLY connection and never touches the configured
	 * instances. The connection gets both credential forms: an MD5-based one and a base64
	 * "user:password" one, the latter used when SSL is requested.
	 */
	private String probeDevice(String hostName, int port, boolean requiresSSL, String username, String password) {
		StringBuffer res = new StringBuffer("<info>\n");
		try {
			String legacyBorgPassword = BorgMD5.getMD5Authorization(username, password);
			String sslBorgPassword = BorgMD5.base64encode(username + ":" + password);
			BorgConnection connection = new BorgConnection(ProtocolEnum.BORG_V3, hostName, port, username,
					"SalProbe", legacyBorgPassword, sslBorgPassword, requiresSSL, true, myLogger,
					SalUserRoleEnum.VIEW_ONLY);
			res.append("  <ConnectionState>");
			boolean authenticated = false;
			String emversion = "";
			// The version query doubles as the authentication check. Its result is either one of
			// two failure state names or a real version string, and only the latter counts as
			// GOOD.
			if (connection.connect()) {
				myLogger.log4("probeDevice " + hostName + " connected to port " + port + " ssl=" + connection.isSSL());
				emversion = CvInstance.getEmVersion(connection, myLogger);
				if (emversion.equals(ManagementPointStateEnum.AUTHORIZATION_FAILURE.toString())) {
					res.append("AUTHORIZATION_FAILURE");
				} else if (emversion.equals(ManagementPointStateEnum.ISUFFICIENT_PRIV.toString())) {
					res.append("ISUFFICIENT_PRIV");
				} else {
					res.append("GOOD");
					authenticated = true;
				}
			} else {
				res.append("FAILED");
			}

			res.append("</ConnectionState>\n");

			if (authenticated) {
				res.append("  <Protocol>");
				// The protocol is chosen from the major version prefix. For example "6.2" gives
				// BORG_V6. An empty string or an unlisted major version falls back to BORG_V3.
				if (emversion.length() > 0 && emversion.startsWith("7.")) {
					res.append(ProtocolEnum.BORG_V7.toString());
				} else if (emversion.length() > 0 && emversion.startsWith("6.")) {
					res.append(ProtocolEnum.BORG_V6.toString());
				} else if (emversion.length() > 0 && emversion.startsWith("5.")) {
					res.append(ProtocolEnum.BORG_V5.toString());
				} else if (emversion.length() > 0 && emversion.startsWith("4.")) {
					res.append(ProtocolEnum.BORG_V4.toString());
				} else {
					res.append(ProtocolEnum.BORG_V3.toString());
				}
				res.append("</Protocol>\n");
			}

			// Storage cells are enumerated whether or not authentication succeeded. If the refresh
			// transaction fails, the report ends after the connection state.
			BorgTransaction transaction = new BorgTransaction(connection);
			if (transaction.execRefreshTransaction(BorgMessages.getEnumerateStorageCellRequest())) {
				List objects = BorgMessages.listElementValues(transaction, "object");
				Iterator objIt = objects.iterator();
				while (objIt.hasNext()) {
					String objInfo = (String) objIt.next();
					try {

						String hsvId = BorgMessages.getFirstElementValue(objInfo, "objectid");
						String ssName = BorgMessages.getFirstElementValue(objInfo, "objectname");
						String ssWwn = BorgMessages.getFirstElementValue(objInfo, "objectwwn");
						String operationalstate = BorgMessages.getFirstElementValue(objInfo, "operationalstate");
						String operationalstatedetail = BorgMessages.getFirstElementValue(objInfo,
								"operationalstatedetail");
						String managementhostname = BorgMessages.getFirstElementValue(objInfo, "managementhostname");
						String managementhostip = BorgMessages.getFirstElementValue(objInfo, "managementhostip");
						String sFailed = "Failed";
						// Entries whose WWN field is "Failed" in any case are left out. A WWN that
						// cannot be parsed throws inside the per-object try, so only that object
						// is skipped and the rest are still listed.
						if (!sFailed.equalsIgnoreCase(ssWwn)) {
							WWN64 wwn = new WWN64(ssWwn);
							res.append("  <StorageSystem>\n");
							res.append("    <name>" + ssName + "</name>\n");
							res.append("    <hsvId>" + hsvId + "</hsvId>\n");
							res.append("    <WWN>" + wwn.toString() + "</WWN>\n");
							res.append("    <operationalstate>" + operationalstate + "</operationalstate>\n");
							res.append("    <operationalstatedetail>" + operationalstatedetail
									+ "</operationalstatedetail>\n");
							res.append("    <managementhostname>" + managementhostname + "</managementhostname>\n");
							res.append("    <managementhostip>" + managementhostip + "</managementhostip>\n");
							res.append("  </StorageSystem>\n");
						}
					} catch (Exception ignore) {
					}
				}
			}

		} catch (Throwable t) {
			// Any failure discards everything gathered so far and returns a minimal FAILED
			// document instead of throwing.
			myLogger.logIgnoredThrowable(t);
			return "<info>\n" + "  <ConnectionState>FAILED</ConnectionState>\n" + "</info>";
		}
		res.append("</info>");
		return res.toString();
	}

	/**
	 * Must run before the other methods, because myBdhCb is dereferenced by most of them.
	 */
	public void initialize(SalDeviceHandlerConfigurationBeanI cb) {

		myBdhCb = (BorgDeviceHandlerConfigurationBeanI) cb;

		if (myBdhCb.getDisabledFlag()) {
			myLogger.log1("Borg device handler is initializing to disabled state.");
			myDisabledFlag = true;
		} else {
			myLogger.log3("Borg device handler is initializing");
			myDisabledFlag = false;
		}

		CertificateHelper.init(cb.getGenProps());

		// A fresh list is installed before createCvInstances, so every configured host gets a new
		// CvInstance rather than being matched to an earlier one.
		myCvInstances = new CopyOnWriteArrayList();
		myLogger.log3("creating Borg adapters:");
		createCvInstances();
		myLogger.log3("creating EVA event monitor:");
	}

	public void discoveryRefresh() {
		try {
			// A throwable from one instance ends the loop, so the instances after it are not
			// refreshed on this call.
			if (deviceHandlerIsDisabled())
				return;
			Iterator it = myCvInstances.iterator();
			while (it.hasNext()) {
				CvInstance cv = (CvInstance) it.next();
				cv.discoveryRefresh(true);
			}

		} catch (Throwable t) {
			myLogger.logIgnoredThrowable(t);
		}
	}

	/**
	 * Concatenates each instance's paths in list order. Paths reported by more than one instance
	 * appear more than once.
	 */
	public List listManagementPaths(boolean fullyInitialized) {
		if (deviceHandlerIsDisabled())
			return new ArrayList();
		List paths = new ArrayList(100);
		Iterator it = myCvInstances.iterator();
		while (it.hasNext()) {
			List manPaths = ((CvInstance) it.next()).listManagementPaths(fullyInitialized);
			Iterator pit = manPaths.iterator();
			while (pit.hasNext()) {
				paths.add(pit.next());
			}
		}
		return paths;
	}

	public List listDiscoveredManagementPaths() {
		if (deviceHandlerIsDisabled())
			return new ArrayList();
		List paths = new ArrayList(100);
		Iterator it = myCvInstances.iterator();
		while (it.hasNext()) {
			List manPaths = ((CvInstance) it.next()).listDiscoveredManagementPaths();
			Iterator pit = manPaths.iterator();
			while (pit.hasNext()) {
				paths.add(pit.next());
			}
		}
		return paths;
	}

	/**
	 * Returns true when disabled or when there are no instances. Otherwise it returns true only if
	 * every instance reports complete.
	 */
	public boolean storageSystemDiscoveryComplete() {
		if (myDisabledFlag)
			return true;
		Iterator it = myCvInstances.iterator();
		while (it.hasNext()) {
			CvInstance cv = (CvInstance) it.next();
			if (!cv.storageSystemDiscoveryComplete()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes the first non-null path found and replaces it with a later instance's path only while
	 * the current one's storage system is UNMANAGED. It stops as soon as the chosen path's system
	 * is operational. For example, if instance A returns an UNMANAGED, non-operational path and
	 * instance B also has the path, B's path is returned. A NoSuchManagementPathException ends the
	 * search and returns whatever was chosen so far.
	 */
	public SalManagementPath getManagementPath(ManagementPathId spid) {
		if (deviceHandlerIsDisabled()) {
			return null;
		}
		SalManagementPath mp = null;

		Iterator it = myCvInstances.iterator();
		while (it.hasNext()) {
			CvInstance cv = (CvInstance) it.next();

			try {
				if (!cv.hasPath(spid)) {
					continue;
				}

				SalManagementPath contender = cv.getManagementPath(spid);
				if (contender != null) {
					if (mp == null) {
						mp = contender;
					} else {
						if (mp.getSalStorageSystem().getState().equals(StorageSystemStateEnum.UNMANAGED)) {
							mp = contender;
						}
					}
				}
				if (mp != null) {
					if (mp.getSalStorageSystem().getState().isStateOperational()) {
						break;
					}
				}
			} catch (NoSuchManagementPathException e) {
				myLogger.logException("getManagementPath()", e);
				break;
			}
		}
		return mp;
	}

	/**
	 * Returns the match from the first instance in list order that knows the name. It throws both
	 * when disabled and when nothing matches.
	 */
	public BorgStorageSystem getBorgStorageSystem(String name) throws SalServerException {
		CvInstance cv = null;
		Iterator iterator = null;
		BorgStorageSystem storageSystem = null;

		if (deviceHandlerIsDisabled())
			throw new SalServerException("Device handler is disabled", 2310399385399197728L);
		iterator = myCvInstances.iterator();
		while (iterator.hasNext()) {
			cv = (CvInstance) iterator.next();
			storageSystem = cv.getBorgStorageSystemByName(name);
			if (storageSystem != null) {
				return storageSystem;
			}
		}
		throw new SalServerException("Unable to locate storage system: " + name,
				2310399385399197729L);
	}

	public SalDeviceHandlerConfigurationBeanI getConfigurationBean() {

		// Each instance first writes its current state back into the configuration, so the clone
		// reflects live settings. Returns null if cloning is not supported.
		Iterator it = myCvInstances.iterator();
		while (it.hasNext()) {
			CvInstance cv = (CvInstance) it.next();
			cv.updateConfigBean();
		}
		try {
			return (BorgDeviceHandlerConfigurationBeanI) myBdhCb.clone();
		} catch (CloneNotSupportedException ex) {
			myLogger.logIgnoredException(ex);
			return null;
		}
	}

	public void setConfigurationBean(SalDeviceHandlerConfigurationBeanI cb) {
		myLogger.log3("setConfigurationBean entry");
		// Syncing, persisting and certificate setup run under the config lock so they do not
		// interleave with another call to this method. The instance rebuild runs outside that lock
		// and is serialized by createCvInstances' own synchronization on this object. When
		// enabled, the bean is persisted a second time inside createCvInstances.
		synchronized (myConfigSyncObject) {
			myLogger.log3("setConfigurationBean myBdhCb.syncTo");
			myBdhCb.syncTo((BaseConfigurationBean) cb);
			myLogger.log3("setConfigurationBean writeConfigToDisk");
			writeConfigToDisk();
			CertificateHelper.init(cb.getGenProps());
		}

		myLogger.log3("setConfigurationBean createBorgAdapters");
		createCvInstances();
		myLogger.log3("setConfigurationBean exit");
	}

	void writeConfigToDisk() {
		myLogger.log2("Persisting BorgDeviceHandler config beans");
		myBdhCb.persist();
	}

	/**
	 * Reconciles myCvInstances with the child beans by host name, compared case-insensitively. A
	 * host that already has an instance is resynced, and a new host gets a new instance appended.
	 * A failure on one bean is logged and the next bean is still processed. When the handler is
	 * disabled, every child bean is marked disabled and the method returns before either pass,
	 * leaving the current instances in place. It always returns true.
	 */
	private synchronized boolean createCvInstances() {
		myLogger.log4("createCvInstances entry");
		ConfigurationBeanI[] appCbs;
		myDisabledFlag = myBdhCb.getDisabledFlag();
		if (myDisabledFlag) {
			myLogger.log1(getDeviceHandlerName() + " is DISABLED");
			ConfigurationBeanI[] myApplianceBeans = myBdhCb.getChildConfigurationBeans(false);
			for (int i = 0; i < myApplianceBeans.length; i++) {
				CvEvaBorgConfigurationBeanI apCb = (CvEvaBorgConfigurationBeanI) myApplianceBeans[i];
				apCb.setDisabledFlag(true);
			}

			return true;
		}
		myLogger.log1(getDeviceHandlerName() + " is ENABLED");
		CvInstance cv;
		myLogger.log4("createCvInstances iterating children");
		appCbs = myBdhCb.getChildConfigurationBeans(false);
		if (appCbs != null && appCbs.length > 0) {
			for (int i = 0; i < appCbs.length; i++) {
				try {
					CvEvaBorgConfigurationBeanI baCb = (CvEvaBorgConfigurationBeanI) appCbs[i];
					String hostName;

					cv = null;
					hostName = baCb.getHostName();
					myLogger.log3("createCvInstances host : " + hostName);
					for (Iterator adIt = myCvInstances.iterator(); adIt.hasNext();) {
						CvInstance candidate = (CvInstance) adIt.next();
						String candidateHostName = candidate.getCvHostName();
						if (candidateHostName.equalsIgnoreCase(hostName)) {
							cv = candidate;
							myLogger.log3("createCvInstances syncToConfigBean for existing appliance " + hostName);
							cv.syncToConfigBean();
							break;
						}
					}
					if (cv == null) {
						cv = new CvInstance(baCb, this);
						myLogger.log3("createCvInstances syncToConfigBean for new appliance " + hostName);
						myCvInstances.add(cv);
					}
				} catch (Exception ex) {
					myLogger.logException(
							"Unexpected exception during createCvInstances() while processing config bean", ex);
				}
			}
		}

		try {
			// Removal pass: any instance whose host no longer appears in the beans is dropped.
			// Removing while iterating is allowed because the CopyOnWriteArrayList iterator works
			// on a snapshot.
			for (Iterator adIt = myCvInstances.iterator(); adIt.hasNext();) {
				cv = (CvInstance) adIt.next();
				String adapterHostName = cv.getCvHostName();
				boolean found = false;
				if (appCbs != null && appCbs.length > 0) {
					for (int i = 0; i < appCbs.length; i++) {
						CvEvaBorgConfigurationBeanI baCb = (CvEvaBorgConfigurationBeanI) appCbs[i];
						String cbHostName = baCb.getHostName();
						if (adapterHostName.equalsIgnoreCase(cbHostName)) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					// instance no longer configured: disable, drop it and rescan from the start
					cv.setCvInstanceDisabled(true);
					myCvInstances.remove(cv);
					adIt = myCvInstances.iterator();
				}
			}
		} catch (Exception ex) {
			myLogger
					.logException(
							"Unexpected exception, during adapter removal, in createCvInstances() while processing config bean",
							ex);
		}

		if (!myDisabledFlag) {
			myLogger.log3("createCvInstances writeConfigToDisk");
			writeConfigToDisk();
		}
		myLogger.log4("createCvInstances exit");
		return true;
	}

	boolean deviceHandlerIsDisabled() {
		return myDisabledFlag;
	}

	public long getUniqueId() {
		return myBdhCb.getUniqueId();
	}

	private BorgDeviceHandlerConfigurationBeanI myBdhCb = null;
	private boolean myDisabledFlag = false;
	/**
	 * Copy-on-write, so the fan-out loops in other methods iterate a stable snapshot while
	 * createCvInstances adds and removes instances.
	 */
	private List myCvInstances = new CopyOnWriteArrayList();
	private SalLoggerI myLogger;
	/**
	 * Lock object used only by setConfigurationBean.
	 */
	private Object myConfigSyncObject = new Object();
	private BorgDeviceHandlerInfo myDeviceHandlerInfo;
	static ThreadGroup ourThreadGroup = null;
}
