/*
 * Keeps track of one appliance named in its configuration bean. It works out which port, SSL
 * setting and protocol version reach the appliance, lists the storage systems the appliance
 * reports, and keeps one BorgManagementPath for each of them in myManagementPaths. A
 * DiscoveryRefreshTask thread calls refreshManagementPaths once per discovery period, or sooner
 * when scheduleDiscovery or discoveryRefresh asks. Between cycles the same thread runs the
 * BackgroundWorkItem objects queued by the failover and fast DR property calls. syncToConfigBean
 * is rerun after the bean changes, and a new password, host, port, user, SSL or SSO setting forces
 * the appliance to be located again. Paths sit behind the map's read and write locks, while
 * storage-synchronized entries and cached DR properties each sit behind their own monitor.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.ManagementPathId;
import com.hp.nss.sal.ManagementPointStateEnum;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.config.ConfigurationBeanI;
import com.hp.nss.sal.config.CvEvaBorgConfigurationBeanI;
import com.hp.nss.sal.config.StorageSystemConfigurationBeanI;
import com.hp.nss.sal.device.SalManagementPath;
import com.hp.nss.sal.exception.NoSuchManagementPathException;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.ArrayTypeEnum;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageSystemStateEnum;
import com.hp.nss.util.WWN64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CvInstance   {
  
	/**
	 * Reads the bean before the thread starts, so host, port and periods are set when the first
	 * cycle runs one second later; myReconnect starts true so that cycle locates the appliance
	 * unless syncToConfigBean already reached NORMAL.
	 */
	public CvInstance(CvEvaBorgConfigurationBeanI bacb, BorgDeviceHandler bdh) {
		myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.REFRESH);
		myDeviceHandler = bdh;
		myBaCb = bacb;
		myReconnect = true;
		
		syncToConfigBean();
		
		if (myDiscoveryRefreshTask == null) {
			scheduleDiscovery(1000);
		}
	}
	
	//returns true if a significant (re-discovery required) change occurred
	boolean syncToConfigBean() {
		// Both password forms come from the bean's user name and password, one through
		// getMD5Authorization and one as base64 of 'user:password'; a change in either counts as
		// significant.
		String password = myBaCb.getAppliancePassword();
		boolean significantChange = false;
		String oldBorgPassword = BorgMD5.getMD5Authorization(myBaCb.getApplianceUserName(), password);
		String sslBorgPassword = BorgMD5.base64encode(myBaCb.getApplianceUserName()+":"+password);
		
		myApplicationNameForCv = myBaCb.getApplicationNameForCv();
		// Period changes are copied without being significant, so an open connection is kept; the
		// thread reads the discovery period again each time it works out its idle phase.
		if (myDiscoveryPeriod != myBaCb.getDiscoveryPeriod() || 
				myRefreshPeriod != myBaCb.getRefreshPeriod()) {
			//refresh config, these changes are not 'significant' to rebuild of an existing connection
			myDiscoveryPeriod = myBaCb.getDiscoveryPeriod();
			myRefreshPeriod = myBaCb.getRefreshPeriod();
		} 
		
		myName = myBaCb.getApplianceName();
		if (!myOldBorgPassword.equals(oldBorgPassword) || !mySSLBorgPassword.equals(sslBorgPassword)) {
			myOldBorgPassword = oldBorgPassword;
			mySSLBorgPassword = sslBorgPassword;
			significantChange = true;
		} 
		if (!myHostName.equals(myBaCb.getHostName())) {
			myHostName = myBaCb.getHostName();
			significantChange = true;
		}
		if (myBorgPort != myBaCb.getPortNumber()) {
			myBorgPort = myBaCb.getPortNumber();
			significantChange = true;
		}
		
		if (myConnectionShouldTrySSL != myBaCb.getShouldTrySSL()) {
			myConnectionShouldTrySSL = myBaCb.getShouldTrySSL();
			significantChange = true;
		} 
		if (myConnectionShouldTrySSO != myBaCb.getShouldTrySSO()) {
			myConnectionShouldTrySSO = myBaCb.getShouldTrySSO();
			// Zeroing the last SSO attempt lets connectionShouldTrySSO offer SSO on its next call
			// instead of waiting out its two-minute back-off.
			myLastSsoAttemptTime = 0;
			significantChange = true;
		} 
		if (!myUserName.equals(myBaCb.getApplianceUserName())) {
			myUserName = myBaCb.getApplianceUserName();
			significantChange = true;
		}

		// A significant change clears every login flag, because locateElementManager makes no
		// attempt at all while myLoginFailure is set.
		if (significantChange) {
			myAuthFailure = false;
			myInsufficientPriv = false;
			myLoginFailure = false;
		}

		//inform existing paths of any interesting changes, see if base mpState impacted
		Iterator it = myManagementPaths.keySet().iterator();
		while (it.hasNext()) {
			BorgManagementPath mp = (BorgManagementPath) myManagementPaths.get(it.next());
			if (mp != null) {
				//propagates significant changes to old mp
				mp.syncToConfigBean(); 
			} 
		}
		
		//make sure base ManagementPointState reasonable based on above evaluation
		if (significantChange) {
			// Only a significant change locates the appliance here; NORMAL clears myReconnect so
			// the next cycle reuses the found port and protocol, any other state keeps it set so
			// that cycle retries first, and with no change the bean state is reset to the last
			// located state.
			ManagementPointStateEnum mpe = locateElementManagerAndDetermineProtocol();		
			if (mpe.equals(ManagementPointStateEnum.NORMAL)) {
				myReconnect = false;
			} else {
				myReconnect = true;
			}
		} else {
			myBaCb.setState(myCurrentMPState);
		}
		// Zeroing the throttle time makes the next listDiscoveredManagementPaths call run a full
		// discovery whatever its 30-second window says.
		synchronized (mySyncObject) {
			myLastPathLowLevelDiscovery = 0; //force new discover refresh list to see if get other paths
		}
		
		return significantChange;
	}
	
	/**
	 * Runs one discovery cycle under mySyncObject, so the thread, listDiscoveredManagementPaths
	 * and updateConfigBean never run it at the same time: flag unmanaged paths, locate the
	 * appliance if needed, list systems over a VIEW_ONLY connection, add or refresh paths, then
	 * remove paths that are gone. Returns NORMAL, a login state or FAILED.
	 */
	ManagementPointStateEnum refreshManagementPaths() {
		synchronized (mySyncObject) {
			// Paths whose system is marked unmanaged in the bean are flagged deleted here, and the
			// sweep at the end of this method then takes them out of the map.
			removeSelectivelyUnmanagedStorageSystems();   //TODO might be helpful to optimize?
			try {
				myLogger.log3("Checking for new management paths on CvInstance: "+myName);
				BorgConnection connection = null;
				try {
					// After a failed or changed location, the appliance is located again first; a
					// non-NORMAL result returns at once without touching any path.
					if (myReconnect) {
						ManagementPointStateEnum mpe = locateElementManagerAndDetermineProtocol();
						if (!mpe.equals(ManagementPointStateEnum.NORMAL)) {
							return mpe;
						} else {
							myReconnect = false;
						}
					}
					connection = getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
					BorgTransaction transaction = new BorgTransaction(connection);          
					if (!transaction.execUrgentRefreshTransaction(BorgMessages.getEnumerateStorageCellRequest())) {
						myLogger.log1("CvInstance discovery refresh failed for: "+myName);
						//TODO: timeout exceptions, non fatal vs. others
						myLogger.log2("CvInstance discovery refresh failed for: "+myName+" ,"+ourExtApiName+" response: "
								+ transaction.getSOAPResponse());
						// The reply text picks the state: 'nauthorized' matches both
						// 'Unauthorized' and 'unauthorized', insufficient credentials or privilege
						// give ISUFFICIENT_PRIV, and anything else gives FAILED.
						if (transaction.getSOAPResponse().indexOf("nauthorized") > 0) {
							return  ManagementPointStateEnum.AUTHORIZATION_FAILURE;
						} else if (
								transaction.getSOAPResponse().indexOf("insufficient credentials") > 0 ||
								transaction.getSOAPResponse().indexOf("insufficient priv") > 0) {
							return  ManagementPointStateEnum.ISUFFICIENT_PRIV;						
						} else	{
							return ManagementPointStateEnum.FAILED;
						}
					} else {
						// Each object element describes one storage system; a missing element
						// raises BorgNoSuchElementException, which is logged below and skips only
						// that object.
						List objects = BorgMessages.listElementValues(transaction, "object"); 
						Iterator objIt = objects.iterator();
						while (objIt.hasNext()) {
							String objInfo = (String) objIt.next();
							try {
								String hsvId = BorgMessages.getFirstElementValue(objInfo, "objectid");
								String ssName = BorgMessages.getFirstElementValue(objInfo, "objectname");
								String ssWwn = BorgMessages.getFirstElementValue(objInfo, "objectwwn");
								String hostIp = BorgMessages.getFirstElementValue(objInfo, "managementhostip");
								String hostName = BorgMessages.getFirstElementValue(objInfo, "managementhostname");
								String operationalstate = BorgMessages.getFirstElementValue(objInfo, "operationalstate");
								// The appliance's own IP is learned once, from the first object
								// whose management IP or host name matches the configured host
								// name; it later allows refreshing UNMANAGED systems managed from
								// this appliance.
								if (myCvInstanceHostIp.length() < 1) {
									if (getHostName().equalsIgnoreCase(hostIp) || getHostName().equalsIgnoreCase(hostName)) {
										myCvInstanceHostIp = hostIp;
									}
								}
								final String sFailed = "Failed";
								boolean deadToCV = false;
								WWN64 wwn;
								// A WWN reported as 'Failed' becomes WWN 0 and sets deadToCV, so
								// the whole object is skipped.
								if (sFailed.equalsIgnoreCase(ssWwn)) {
									myLogger.log2("Get WWN failed for StorageSystem "+ssName);
									wwn = new WWN64(0l);
									deadToCV = true;
								} else {
									wwn = new WWN64(ssWwn);
								}
								
								//try base array type - will be upgraded later when details or ss known
								ArrayTypeEnum arrayType = new ArrayTypeEnum(BASE_ARRAY_TYPE, 0);
								if (!deadToCV) {
									if (!isSelectivelyUnmanaged(wwn)) {
										StorageSystemId ssid = new StorageSystemId(wwn.toString(), ssName, wwn, arrayType);
										//if storage system in cache already but has different ip, log change 
										BorgStorageSystem locTest = getBorgStorageSystem(ssid);
										if (locTest != null) {
											if (!locTest.hostIp.equalsIgnoreCase(hostIp)) {
												BorgStorageSystem.checkManagement(hostIp, this, locTest, ssName, locTest.getHsvId(), myLogger);
												locTest.hostIp = hostIp;
											}
										}
										//#### update management path, may be better to do as a background task ####
										List devicePaths = myDeviceHandler.listManagementPaths(false);
										Iterator dpIdIt = devicePaths.iterator();
										boolean alternateGoodPath = false;
										while (dpIdIt.hasNext()) {
											BorgManagementPath bmp = (BorgManagementPath) myDeviceHandler.getManagementPath((ManagementPathId) dpIdIt.next());
											if (bmp != null) {  //may be deleted now
												if (bmp.getBorgStorageSystem().getStorageSystemId().equals(ssid)) {
													if (bmp.getBorgStorageSystem().myCvInstance != this) {
														//is an alternate path to an existing storage system
														if (!bmp.isDisabled() &&
																!bmp.getBorgStorageSystem().getState().equals(StorageSystemStateEnum.DISABLED) &&
																!bmp.getBorgStorageSystem().getState().equals(StorageSystemStateEnum.UNMANAGED) &&
																!bmp.getBorgStorageSystem().getState().equals(StorageSystemStateEnum.BAD_CONNECTION)) {
															alternateGoodPath = true;
														}
													} else {
														//is an existing path for the SS from generating CV instance, confirm alias
														BorgStorageSystem curBss = bmp.getBorgStorageSystem();
														if (curBss != null) {
															if (curBss.getName().compareTo(ssName) != 0) {
																//new alias from config change detected
																curBss.updateName(ssName);
															}
														}
													}
												}
											}
										}
										
										//esablish as good path only if no alternate ...
										ManagementPathId mpid =	new ManagementPathId(ourExtApiName+":"+ssid.getWwn().toString(), ssid, 
												connection.getProtocol().toString()
												+":"+ myName + ":" + ssid.getWwn().toString());    

										if (!alternateGoodPath) {
											BorgManagementPath mp = null;
											try {
												// getManagementPath throws when the path is absent
												// or the instance is disabled; both leave mp null
												// and lead to the creation branch.
												mp = (BorgManagementPath) getManagementPath(mpid);
											} catch (Exception ignore) {}

											if (mp != null) {
												myLogger.log4("Checking "+mp.getPathDescription()+" from CvInstance "+myName);
												//check current state (e.g. if unmanaged, bad conn. state etc.), refresh to try if needed ...
												BorgStorageSystem bss = 
													(BorgStorageSystem) mp.getSalStorageSystem();
												// An existing path is refreshed only when its system
												// looks stuck: BAD_CONNECTION, DISABLED or UNKNOWN,
												// or UNMANAGED when the reported management IP is
												// this appliance's learned IP.
												if (
														(bss.getState().equals(StorageSystemStateEnum.UNMANAGED) && (myCvInstanceHostIp.equalsIgnoreCase(hostIp)))
														|| bss.getState().equals(StorageSystemStateEnum.BAD_CONNECTION)
														|| bss.getState().equals(StorageSystemStateEnum.DISABLED)
														|| bss.getState().equals(StorageSystemStateEnum.UNKNOWN))
												{
													mp.refresh(false, false);
												}
											} else {
												// deadToCV is worked out again for a new system:
												// operational state 'good' or 'attention' is
												// accepted, any other state only if checkManagement
												// returns true, and a dead system gets no path.
												deadToCV = false;
												if (!(operationalstate.equalsIgnoreCase("good") 
														|| operationalstate.equalsIgnoreCase("attention"))
													) {
													deadToCV = !BorgStorageSystem.checkManagement(hostIp, this, null, ssName, hsvId, myLogger);
												}
												if (deadToCV) {
												} else {

													try {
														// The map is checked again under the write lock
														// before creating; the new system gets the reported
														// host IP, is linked to its path and starts its
														// refreshes before it is put in the map and
														// announced as discovered.
														myManagementPaths.lockWrite();
														//somewhat optimistic ...
														SalManagementPath p = (SalManagementPath) myManagementPaths.get(mpid);
														if (p == null) {
															// Finds or creates the per-system config bean, which
															// also fixes whether a new system starts out
															// managed.
															StorageSystemConfigurationBeanI ssCb = getStorageSystemConfigurationBean(ssid);   
															BorgStorageSystem newBss = new BorgStorageSystem(ssid,  this, null, hsvId, ssCb);
															//propagate the hostIp discovered for this Cv appliance
															newBss.hostIp = hostIp;
															BorgManagementPath newMp = new BorgManagementPath(mpid, newBss, 
																	(BorgDeviceHandlerInfo) myDeviceHandler.getDeviceHandlerInfo(), this);
															newBss.setManagementPath(newMp);
															myLogger.log3("Found new path: "+newMp.getPathDescription()+" from CvInstance "+myName);
															newMp.startRefreshes();
															myManagementPaths.put(mpid, newMp);
															myLogger.eventable(newBss.getStorageSystemId(), SalEventableEnum.OBJECT_DISCOVERED, "discovered new array attached to "+ourExtApiName+":"+myName+", called "+ssName);
														}
													} finally {
														myManagementPaths.unlock();
													}
												}
											}
										}
									}
								}
							} catch (BorgNoSuchElementException bnse) {
								//got to try to catch these in each targeted method ...
								myLogger.logException("CvInstance.refresh()", bnse);
							}
						}
					}
				} finally {
					// The listing connection is closed on every exit, including the early returns
					// for login failures.
					if (connection != null) {
						connection.disconnect();
					}
				}
				//remove disappeared paths
				Iterator pit = listAllManagementPaths().iterator();
				while (pit.hasNext()) {
					ManagementPathId mpid = (ManagementPathId) pit.next();
					BorgManagementPath mp = null;
					try {
						mp = (BorgManagementPath) getManagementPath(mpid);
					} catch (Exception ignore) {}
					if (mp != null) {
						if (!mp.isDeleted()) {
							continue;
						}
					} 
					// no such path, remove
					removeBorgManagementPath(mpid);
					myLogger.log3("CvInstance: "+getName()+", lost path: "+mpid.getStorageSystemId().getWwn()+":"+mpid.getStorageSystemId().getName());
				}	
			} catch (Exception e) {
				// Any exception or error in the cycle is logged and turned into FAILED instead of
				// ending the discovery thread.
				myLogger.logException("Something bad happening in CvInstance.refreshManagementPaths", e);
				return ManagementPointStateEnum.FAILED;
			} catch (Throwable t) {
				myLogger.log2("Something bad happening in CvInstance.refreshManagementPaths");
				myLogger.logIgnoredThrowable(t);
				return ManagementPointStateEnum.FAILED;
			} finally {
				// Set even when the cycle fails, so storageSystemDiscoveryComplete reports true
				// after the first attempt of any outcome.
				myDiscoveryComplete = true;
			}
			return ManagementPointStateEnum.NORMAL;
		}
	}
	
	/**
	 * While myLoginFailure is set this does nothing and returns the last state, so a rejected
	 * login isn't retried until syncToConfigBean clears the flag; otherwise it maps the string
	 * from locateElementManager to a state and, on success, to a protocol, storing both in the
	 * bean.
	 */
	private ManagementPointStateEnum locateElementManagerAndDetermineProtocol()  {
		if (!myLoginFailure) {
			try {
				String emversion = locateElementManager();
				// locateElementManager returns the names of AUTHORIZATION_FAILURE and
				// ISUFFICIENT_PRIV as marker strings in place of a version, so they are compared
				// before any version parsing.
				if (emversion.equals(ManagementPointStateEnum.AUTHORIZATION_FAILURE.toString())) {
					myLogger.log1("CvInstance refresh failed for: "+getName()+", Unauthorized (username/password error)");
					myCurrentMPState = ManagementPointStateEnum.AUTHORIZATION_FAILURE;
				} else if (emversion.equals(ManagementPointStateEnum.ISUFFICIENT_PRIV.toString())) {
					myLogger.log1("CvInstance refresh failed for: "+getName()+", Insufficient priviledge");
					myCurrentMPState = ManagementPointStateEnum.ISUFFICIENT_PRIV;
				} else {
					// The major version is matched at the start of the string, so "5.6.0" selects
					// V5. A string that matches none, such as "9.0", falls back to V3 with a log
					// entry.
					if (emversion.length() > 0 && emversion.startsWith("8")) {
						myBorgProt = ProtocolEnum.BORG_V8;
					} else if (emversion.length() > 0 && emversion.startsWith("7")) {
						myBorgProt = ProtocolEnum.BORG_V7;
					} else if (emversion.length() > 0 && emversion.startsWith("6.")) {
						myBorgProt = ProtocolEnum.BORG_V6;
					} else if (emversion.length() > 0 && emversion.startsWith("5.")) {
						myBorgProt = ProtocolEnum.BORG_V5;
					} else if (emversion.length() > 0 && emversion.startsWith("4.")) {
						myBorgProt = ProtocolEnum.BORG_V4;
					} else if (emversion.length() > 0 && emversion.startsWith("3.")) {
						myBorgProt = ProtocolEnum.BORG_V3;
					} else {
						myLogger.log1(
								"Don't know what version of the XML interface to use to talk to CV instance "+myName+", " +
								"the reported version string was "+emversion+" - we will play safe with Borg version V3");
						myBorgProt = ProtocolEnum.BORG_V3;
					}
					//update config bean with protocol that should be used ...
					myBaCb.setProtocolName(myBorgProt.toString());
					myCurrentMPState = ManagementPointStateEnum.NORMAL;
					myLogger.log4("Selected Borg protocol "+ myBorgProt.toString());
				}

			} catch(Exception e) {
				// A BadConnection thrown when no port answers ends up here and becomes FAILED.
				myLogger.logException("Something bad happening in CvInstance.locateElementManagerAndDetermineProtocol", e);
				myCurrentMPState = ManagementPointStateEnum.FAILED;
			} catch(Throwable t) {
				myLogger.log2("Something bad happening in CvInstance.locateElementManagerAndDetermineProtocol");
				myLogger.logIgnoredThrowable(t);
				myCurrentMPState = ManagementPointStateEnum.FAILED;
			}
			// The bean's state follows every location attempt, including the failures caught
			// above.
			myBaCb.setState(myCurrentMPState);
		}
		return myCurrentMPState;
	}
	
	/**
	 * Tries up to three ways to reach the appliance and returns its version or a login marker: the
	 * configured port and SSL flag, then port 2372 with SSL, then port 12301 without SSL, stopping
	 * at the first that answers. A working fallback is saved to the bean and written to disk; if
	 * none works, the port and SSL flag are restored and the first connection error, or a new
	 * BadConnection, is thrown.
	 */
	private String locateElementManager() throws BadConnection { 
		BadConnection savedEx = null;
		String emVersion = "";
		try {
			// Old login flags are cleared so that only this call's results pick the returned
			// marker.
			myInsufficientPriv = false;
			myAuthFailure = false;
			if (!myLoginFailure) {
				BorgConnection connection = getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
				try {
				// If connect() returns false nothing is recorded, and the fallbacks run with no
				// saved exception.
				if (connection.connect()) {
					myLogger.log4("CvInstance "+getName()+" connected to port "+myBorgPort
							+", try ssl="+myConnectionShouldTrySSL+", try sso="+myConnectionShouldTrySSO);
					emVersion = getEmVersion(connection, myLogger);
					if (emVersion.equals(ManagementPointStateEnum.AUTHORIZATION_FAILURE.toString())) {
						myAuthFailure = true;
						// A login rejection on any port but 12301 blocks all further attempts,
						// including the fallbacks below; on 12301 the fallbacks are still tried.
						if (myBorgPort != 12301) {
							//no point in re-trying same password across multiple ports
							myLoginFailure = true;
						}
					} else if (emVersion.equals(ManagementPointStateEnum.ISUFFICIENT_PRIV.toString())) {
						myInsufficientPriv = true;
						if (myBorgPort != 12301) {
							//no point in re-trying same password across multiple ports
							myLoginFailure = true;
						}
					} else {
						//end of successful connection, update mani config  
						myBaCb.setIsUsingSSL(connection.isSSL());
						myBaCb.setIsUsingSSO(connection.isSSO());
						return emVersion;
					}
				}
				} finally {
					connection.disconnect();
				}
			}
		} catch (BadConnection bc) {
			//look for alternatives
			myLogger.log4("CvInstance "+getName()+" refresh error attempting connection to port "+myBorgPort
					+", try ssl="+myConnectionShouldTrySSL+", try sso="+myConnectionShouldTrySSO);
			savedEx = bc;
		} 
		
		//try some alternatives if needed
		int existingPort = myBorgPort;
		boolean existingSSL = myConnectionShouldTrySSL;
		//try port 2372 with SSL
		if (existingPort != 2372 && !myLoginFailure) {
			BorgConnection connection = null;
			try {
				myBorgPort = 2372;
				myConnectionShouldTrySSL = true;
				connection = getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
				emVersion = getEmVersion(connection, myLogger);
				// On port 2372 any login rejection blocks further logins until a significant
				// config change.
				if (emVersion.equals(ManagementPointStateEnum.AUTHORIZATION_FAILURE.toString())) {
					myAuthFailure = true;
					myLoginFailure = true;
				} else if (emVersion.equals(ManagementPointStateEnum.ISUFFICIENT_PRIV.toString())) {
					myInsufficientPriv = true;
					myLoginFailure = true;
				} else if (emVersion.length() > 0) {
					//looks like port is correct as is, update mani config
					try {
						myAuthFailure = false;
						myInsufficientPriv = false;
						// A working 2372 connection becomes the configured port, with SSL and SSO
						// taken from what the connection used; if saving throws, the version is
						// dropped and the 12301 attempt still runs.
						myBaCb.setPortNumber(myBorgPort);
						myConnectionShouldTrySSL = connection.isSSL();
						myBaCb.setShouldTrySSL(connection.isSSL());
						myConnectionShouldTrySSO = connection.isSSO();
						myBaCb.setIsUsingSSL(connection.isSSL());
						myBaCb.setIsUsingSSO(connection.isSSO());
						myDeviceHandler.writeConfigToDisk();
						return emVersion;
					} catch (Exception ignored) {
					}
				}
			} catch (BadConnection bc) {
				myLogger.log4("CvInstance "+getName()+" refresh error attempting connection to port "+myBorgPort
						+", try ssl="+myConnectionShouldTrySSL+", try sso="+myConnectionShouldTrySSO);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		//try port 12301 without SSL
		if ((existingPort != 12301 && !myLoginFailure) || myConnectionShouldTrySSL) {
			BorgConnection connection = null;
			try {
				myBorgPort = 12301;
				myConnectionShouldTrySSL = false;
				connection = getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
				emVersion = getEmVersion(connection, myLogger);
				// Success here clears all three login flags and saves port 12301 with SSL off
				// before writing the config.
				if (emVersion.length() > 0 &&
						!emVersion.equals(ManagementPointStateEnum.AUTHORIZATION_FAILURE.toString())) {
					//looks like port is correct as is, update mani config
					try {
						myAuthFailure = false;
						myInsufficientPriv = false;
						myLoginFailure = false;
						myBaCb.setPortNumber(myBorgPort);
						myBaCb.setShouldTrySSL(myConnectionShouldTrySSL);
						myBaCb.setIsUsingSSL(connection.isSSL());  
						myBaCb.setIsUsingSSO(connection.isSSO()); 
						myDeviceHandler.writeConfigToDisk();
						return emVersion;
					} catch (Exception ignored) {}
				}
			} catch (BadConnection bc) {
				myLogger.log4("CvInstance "+getName()+" refresh error attempting connection to port "+myBorgPort
						+", try ssl="+myConnectionShouldTrySSL+", try sso="+myConnectionShouldTrySSO);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		
		//go back to what was set at beginning
		myBorgPort = existingPort;
		myConnectionShouldTrySSL = existingSSL;
		
		// Login markers win over connection errors, so a rejected login is reported even when
		// another port failed to connect.
		if (myAuthFailure) {
			return ManagementPointStateEnum.AUTHORIZATION_FAILURE.toString();
		} else if (myInsufficientPriv) {
			return ManagementPointStateEnum.ISUFFICIENT_PRIV.toString();
		} else if (savedEx != null) {
			throw savedEx;
		} else {
			throw new BadConnection("Failed to find CommandView");
		}
	}
	
		/**
		 * Sends the system info request and returns the emversion value, '' when the reply lacks
		 * it, or a state name as marker when the request is refused for authorization or
		 * privilege; any other failure throws BadConnection with the transaction's description.
		 */
		static String getEmVersion(BorgConnection connection, SalLoggerI logger) throws BadConnection {
			String emVersion = "";
			BorgTransaction transaction = new BorgTransaction(connection);  
			if (transaction.execRefreshTransaction(BorgMessages.getSystemInfoRequest())) {
				try {
					emVersion = BorgMessages.getFirstElementValue(transaction, "emversion", true);
				} catch (BorgNoSuchElementException ex) {
					//lenient first, allow to change handling if trouble with other versions
					logger.log4("CvInstance "+connection.getHost()+" connected to port "+connection.getPort()
							+" ssl="+connection.isSSL()
							+", did not find 'emversion' in Borg response");
				}
			} else {
				if (transaction.getSOAPResponse().indexOf("Unauthorized") > 0) {
					emVersion = ManagementPointStateEnum.AUTHORIZATION_FAILURE.toString();
				} else if ( transaction.getSOAPResponse().indexOf("insufficient credentials") > 0 ||
							transaction.getSOAPResponse().indexOf("insufficient priv") > 0) {
					emVersion = ManagementPointStateEnum.ISUFFICIENT_PRIV.toString();
				} else {
					throw new BadConnection(transaction.getResponseDecription());
				}
			}
			return emVersion;
		}
		
		/**
		 * Reads fast DR properties for each id in csIds over one VIEW_ONLY connection and returns
		 * the fragments joined in list order, '' for an empty list. A failed connect or
		 * BadConnection becomes SalServerException through throwSSEConnectionException, which
		 * always throws, so the final return is never reached.
		 */
		String getEvaFastDrProperties(WWN64 ssWwn, List csIds, boolean refresh) throws SalServerException {
			BorgConnection connection = null;
			try {
				connection = getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
				if (!connection.connect()) {
					throwSSEConnectionException("getEvaFastDrProperties", null);
				}
				BorgTransaction transaction = new BorgTransaction(connection);
					StringBuffer data = new StringBuffer();
					Iterator csIt = csIds.iterator();
					while (csIt.hasNext()) {
						String drId = (String) csIt.next();
						data.append(getEvaFastDrProperties(ssWwn, drId, transaction, refresh));
					}
					return data.toString();

			} catch (BadConnection bc) {
				throwSSEConnectionException("getEvaFastDrProperties", bc);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;   //won't get here
		}
	//TODO remove redundant lookup in data store?
		private String getEvaFastDrProperties(WWN64 ssWwn, String drId, 
				BorgTransaction transaction, boolean refresh) throws BadConnection {
					// One transaction is reused per id and cleared first; the id is turned into
					// hex form, and the timestamp is taken before the request is sent.
					transaction.clear();
					String drHexId = extractHexId(drId);
					String ts = "<readts>"+System.currentTimeMillis()+"</readts>";
					transaction.execNonValidatedTransaction(BorgMessages.getEvaFastDrPropertiesRequest(ssWwn, drHexId));
					String info = transaction.getSOAPResponse();
					// The fragment is the reply text from '<scellwwn>' up to, not including,
					// '<status>', wrapped in an object element; if either tag is missing,
					// substring throws StringIndexOutOfBoundsException to the caller.
					info = "<object>"+info.substring(info.indexOf("<scellwwn>"), info.indexOf("<status>"))+"</object>";
					//cache for next IoMapping query if status is good, since fast props are good condition
					//TODO: CACHE EXIPREY.  Best to use to of borg props, not of xml construction
					//TODO do this only if new status
					try {
						// Only replies with internalstatus 0 are cached, under the group's hex id
						// with the read timestamp in front; with refresh set, a
						// CheckIfDrGroupUpdated item is queued under a ticket of task name and hex
						// id. Parse errors are logged and the fragment is still returned.
						if (BorgMessages.getFirstElementValue(info, "internalstatus", true).equals("0")) {
							synchronized (myFastDrProperties) {
								myFastDrProperties.put(drHexId, ts+info);
							}
							if (refresh) {
								BackgroundWorkItem bw = new BackgroundWorkItem("CheckIfDrGroupUpdated");
								bw.args.put("drHexId", drHexId);
								bw.args.put("ssWwn", ssWwn);
								submitBackgroundWork("CheckIfDrGroupUpdated"+":"+drHexId, bw);
							}
						}
					} catch (Exception e) {
						myLogger.logIgnoredException(e);
					}
					return info;
		}

		/**
		 * Returns the newest value of tag for a DR group, preferring the cached fast properties
		 * over cacheVal only if they were read after myRefreshReadTs; an older entry is dropped.
		 * Example: cached readts 1000 with myRefreshReadTs 1200 removes the entry and returns
		 * cacheVal, while 900 returns the cached value unless it is empty or 'n/a'. A missing
		 * readts counts as 0.
		 */
		String getLatestDrProp(String drgHexUid, long myRefreshReadTs, String tag, String cacheVal) {
					String fprop = null;
					synchronized (myFastDrProperties) {
						fprop = (String) myFastDrProperties.get(drgHexUid);
						if (fprop != null) {
							try {
								long fpropReadTs = 0;
								String s = BorgMessages.getFirstElementValue(fprop, "readts");
								if (s.length() > 0) {fpropReadTs = Long.parseLong(s);}
								if (fpropReadTs <= myRefreshReadTs) {
									myFastDrProperties.remove(drgHexUid);
									return cacheVal;
								}
								s = BorgMessages.getFirstElementValue(fprop, tag);
								if (s.length() > 0 && !s.equalsIgnoreCase("n/a")) {
									cacheVal = s; 
								}
							} catch (Exception e) {
								myLogger.logIgnoredException(e);
							}
						}
						return cacheVal;
					}
		}
		
		/**
		 * Sends the fast failover request for all pending groups over one MANAGE connection,
		 * repeating it only for groups whose status wasn't 0, with 2 s between rounds. At most
		 * retries plus one requests go out: retries 2 allows three. Returns the last raw reply, or
		 * '' when csIds is empty or retries is below 0.
		 */
		String fastFailoverEva(WWN64 ssWwn, List csIds, int retries, boolean refresh) throws SalServerException {
			BorgConnection connection = null;
			ArrayList csHIdsToFailedOver = extractHexIds(csIds);
			String xmlResponse = "";
			try {
				connection = getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
				if (!connection.connect()) {
					throwSSEConnectionException("fastFailoverEva", null);
				}
				BorgTransaction transaction = new BorgTransaction(connection);
				//Request
				int attempts = 0;
				while (!csHIdsToFailedOver.isEmpty() && (attempts-retries) < 1) {
					transaction.clear();
					transaction.execNonValidatedTransaction(BorgMessages.getFastFailoverRequest(ssWwn, csHIdsToFailedOver));
					xmlResponse = transaction.getSOAPResponse();
					csHIdsToFailedOver = processFailoverResults(xmlResponse, ssWwn, csHIdsToFailedOver, refresh);
					
					if (!csHIdsToFailedOver.isEmpty()) {
						//sleep
						try {
							// An interrupt during the pause is swallowed and the next round starts
							// at once.
							Thread.sleep(2000);
						} catch (InterruptedException e) {}
					}
					attempts++;
				}
				return xmlResponse;
			} catch (BadConnection bc) {
				throwSSEConnectionException("fastFailoverEva", bc);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return xmlResponse; //won't get here
		}

		// get hex id if other format passed in
		private ArrayList extractHexIds(List csIds) {
			ArrayList list = new ArrayList();
			Iterator csIt = csIds.iterator();
			while (csIt.hasNext()) {
				String drId = (String) csIt.next();
				list.add(extractHexId(drId));
			}
			return list;
		}

		//internal format to string hex format used by CV
		private String extractHexId(String id) {
			// An id with '-' after its first character is taken as already converted. Otherwise
			// the first 8 characters are dropped, and the next 32 are read as four 8-character
			// groups, each written as its byte pairs in reverse with '-' in the middle, groups
			// joined by '-'. Example: suffix 00112233445566778899aabbccddeeff gives
			// 3322-1100-7766-5544-bbaa-9988-ffee-ddcc; shorter input throws
			// StringIndexOutOfBoundsException.
			if (id.indexOf('-') > 0) {
				//already in hex format
				return id;
			}
			String lcOid = id.substring(8).toLowerCase();
			
			StringBuffer hexId = new StringBuffer();
			for (int i=0; i<32; i+=8) {
				for (int j=6; j>=0; j-=2) {
					int bst = i+j;
					hexId.append(lcOid.substring(bst, bst+2));
					if (j == 4) {
						hexId.append('-');
					}
				}
				if (i < 24) {
					hexId.append('-');
				}				
			}
			return hexId.toString();
		}

		/**
		 * Walks the status, description and drmhexuid lists in step, stopping at the shortest, and
		 * matches each group against the pending ids case-insensitively. Status '0' logs success
		 * and, with refresh set, queues a RefreshDrGroup item; any other status puts the group on
		 * the returned retry list. Pending ids absent from the reply aren't retried. Example:
		 * pending a and b, statuses 0 and 5, returns [b].
		 */
		private ArrayList processFailoverResults(String xmlResponse, WWN64 ssWwn, List csHIdsToFailedOver, boolean refresh) {
			ArrayList retries = new ArrayList();
			List statusList = BorgMessages.listElementValues(xmlResponse, "failoverstatus");
			List descOverList = BorgMessages.listElementValues(xmlResponse, "failoverstatusdescription");
			List drHexIdList = BorgMessages.listElementValues(xmlResponse, "drmhexuid");
			Iterator stIt = statusList.iterator();
			Iterator descIt = descOverList.iterator();
			Iterator drHexIt = drHexIdList.iterator();
			while (stIt.hasNext() && descIt.hasNext() && drHexIt.hasNext()) {
				String status = (String) stIt.next();
				String desc = (String) descIt.next();
				String drHexId = (String) drHexIt.next();
				Iterator csIt = csHIdsToFailedOver.iterator();
				while (csIt.hasNext()) {
					String csHId = (String) csIt.next();
					if (csHId.equalsIgnoreCase(drHexId)) {
						if (status.equals("0")) {
							//success, refresh if needed
							myLogger.log2("fastFailoverEva success for drHexId="+drHexId);
							if (refresh) {
								BackgroundWorkItem bw = new BackgroundWorkItem("RefreshDrGroup");
								bw.args.put("drHexId", drHexId);
								bw.args.put("ssWwn", ssWwn);
								submitBackgroundWork("RefreshDrGroup"+":"+drHexId, bw);
							}
						} else {
							//prepare for retry
							retries.add(drHexId);
							myLogger.log1("fastFailoverEva failed for drHexId="+drHexId+" reason : "+desc);
						}
						break;
					}
				}
			}
			return retries;
		}
		
	private boolean isSelectivelyUnmanaged(WWN64 wwn) {
		// WWN 0, given to systems whose WWN read failed, is never unmanaged; otherwise the child
		// beans are scanned under the bean's monitor for one with the same WWN, compared
		// case-insensitively, whose managed flag is off.
		if (wwn.getValue() == 0) {
			return false;
		} else {
			//config beans may be changed over time, but used to avoid pick up sync changes, .e.g. removal for ss unmanagement
			synchronized (myBaCb) {
				ConfigurationBeanI[] cbs =  
					(ConfigurationBeanI[]) myBaCb.getChildConfigurationBeans(false);
				for (int i = 0; i < cbs.length; i++){
					StorageSystemConfigurationBeanI ssCb = (StorageSystemConfigurationBeanI) cbs[i];	
					String ssWwn = ssCb.getWwn();
					if (wwn.toString().equalsIgnoreCase(ssWwn)) {
						if (!(ssCb.getManagedFlag())) {
							myLogger.log3("Unmanaged StorageSystem wwn="+ssWwn+", alias="+ssCb.getAlias());
							return true;
						}  
					}
				}
			}
			return false;
		}
	}
	
	//before processing discovery refresh results
	private void removeSelectivelyUnmanagedStorageSystems() {
		// Runs at the start of each discovery cycle; each path from listManagementPaths whose WWN
		// matches an unmanaged bean is flagged deleted, so paths that list hides, such as
		// BAD_CONNECTION ones, aren't checked, and errors are logged and ignored.
		synchronized (myBaCb) {
			try {
				ConfigurationBeanI[] cbs =  
					(ConfigurationBeanI[]) myBaCb.getChildConfigurationBeans(false);
				if (cbs.length > 0){
					List mpIds = listManagementPaths(false);
					Iterator mpIt = mpIds.iterator();
					while (mpIt.hasNext()) {
						ManagementPathId mpid = (ManagementPathId) mpIt.next();
						String mpWwn = mpid.getStorageSystemId().getWwn().toString();
						for (int i = 0; i < cbs.length; i++){
							StorageSystemConfigurationBeanI ssCb = (StorageSystemConfigurationBeanI) cbs[i];	
								if (mpWwn.toString().equalsIgnoreCase(ssCb.getWwn())) {
									if (!(ssCb.getManagedFlag())) {
										try {
											BorgManagementPath mp = (BorgManagementPath) getManagementPath(mpid);
											mp.setDeleted();
										} catch (Exception ex) {myLogger.logIgnoredException(ex);}
										break;
									}  
								}
						}
					}
				}
			} catch (Exception ex) {myLogger.logIgnoredException(ex);}
		}
	}
			
	public boolean storageSystemDiscoveryComplete() {
		// A disabled instance counts as complete at once; otherwise the flag turns true once the
		// first discovery cycle ends, whatever its result.
		if (myBaCb.getDisabledFlag()) {
			return true;
		} else {
			return myDiscoveryComplete;
		}
	}
	
	BorgConnection getNewBorgConnection(SalLoggerI sl, SalUserRoleEnum defaultRole) {
		// Each call builds a fresh BorgConnection bound to this instance; every caller in this
		// class disconnects it in a finally block.
		return new BorgConnection(this, sl, defaultRole);
	}
	
	EvaPerfConnection getNewEvaPerfConnection(SalLoggerI sl) {
		// Uses the configured host and the fixed myEvaPerfPort, not the port found for the Borg
		// connection.
		return new EvaPerfConnection(ProtocolEnum.EVAPERF_V1, 
				myHostName, myEvaPerfPort,
				sl);
	}
	
	public String getName() {
		return myName;
	}
	
	List listStorageSynchronizedIds(StorageSystemId sSsid, StorageSystemId tSsid, boolean drm) {
		return listStorageSynchronizedIds(sSsid,  tSsid,  drm, false);
	}
	
	/**
	 * Takes cached ids that are good, or any when incIncomplete is set, whose DRM flag equals drm;
	 * a null sSsid or tSsid matches any system, and an end without a storage system id passes its
	 * test. When drm is false, ids from each managed, undeleted system on a fully refreshed path
	 * are added, filtered by sSsid only. Example: sSsid A, tSsid B adds cached A-to-B entries plus
	 * every id held by system A.
	 */
	List listStorageSynchronizedIds(StorageSystemId sSsid, StorageSystemId tSsid, boolean drm, boolean incIncomplete) {
		ArrayList list = new ArrayList();
		synchronized (myStorageSynchronizedCache) {
			Iterator stsyIt = myStorageSynchronizedCache.iterator();
			try {
				while (stsyIt.hasNext()) {
					BorgStorageSynchronized bstsy = (BorgStorageSynchronized) stsyIt.next();
					if ((incIncomplete || isGood(bstsy)) && (bstsy.isDrm() == drm)) {
						StorageSynchronizedId stsyId = bstsy.getStorageSynchronizedId();
						boolean match = true;
						if (sSsid != null) {
							if (stsyId.getSourceStorageObjectId() != null) {
								if (stsyId.getSourceStorageObjectId().getStorageSystemId() != null) {
									match = stsyId.getSourceStorageObjectId().getStorageSystemId().equals(sSsid);
								}
							}
						}
						if (match && tSsid != null) {
							if (stsyId.getTargetStorageObjectId() != null) {
								if (stsyId.getTargetStorageObjectId().getStorageSystemId() != null) {
									match = stsyId.getTargetStorageObjectId().getStorageSystemId().equals(tSsid);
								}
							}
						}
						if (match) {
							list.add(stsyId);
						}
					}
				}
			} catch (Exception ignore) {
				// An exception stops the cache scan but keeps the ids already collected.
				ignore.printStackTrace();
			}
		}
		if (!drm) {
			//get SM info
			List paths = listManagementPaths(true);
			Iterator pit = paths.iterator();
			while (pit.hasNext()) {
				try {
					BorgManagementPath bmp = (BorgManagementPath) getManagementPath((ManagementPathId) pit.next());
					if (bmp != null) {
						BorgStorageSystem bss = bmp.getBorgStorageSystem();
						if (bss != null && !bss.isDeleted() && bss.isManaged()) {
							if (sSsid == null || sSsid.equals(bss.getStorageSystemId())) {
								list.addAll(bss.listStorageSynchronizedIds(null,  null));
							}
						}
					}
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
		return list;
	}
	
	/**
	 * Unlike listStorageSynchronizedIds, applies no good or DRM filter and matches ssid at either
	 * end; entries with a null id are skipped.
	 */
	List listAnyDrStorageSynchronizedIds(StorageSystemId ssid) {
		ArrayList list = new ArrayList();
		synchronized (myStorageSynchronizedCache) {
			Iterator stsyIt = myStorageSynchronizedCache.iterator();
			try {
				while (stsyIt.hasNext()) {
					BorgStorageSynchronized bstsy = (BorgStorageSynchronized) stsyIt.next();
					StorageSynchronizedId stsyId = bstsy.getStorageSynchronizedId();
					if (stsyId != null) {
						boolean match = false;
						if (stsyId.getSourceStorageObjectId() != null) {
							if (stsyId.getSourceStorageObjectId().getStorageSystemId() != null) {
								match = stsyId.getSourceStorageObjectId().getStorageSystemId().equals(ssid);
							}
						}
						if (!match && stsyId.getTargetStorageObjectId() != null) {
							if (stsyId.getTargetStorageObjectId().getStorageSystemId() != null) {
								match = stsyId.getTargetStorageObjectId().getStorageSystemId().equals(ssid);
							}					
						}
						if (match) {
							list.add(stsyId);
						}
					}
				}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Returns the first cached entry whose id equals stsyId, or null; addBorgStorageSynchronized
	 * keeps at most one entry per id.
	 */
	BorgStorageSynchronized getBorgStorageSynchronized(StorageSynchronizedId stsyId) {
		synchronized (myStorageSynchronizedCache) {
			Iterator stsyIt = myStorageSynchronizedCache.iterator();
			while (stsyIt.hasNext()) {
				BorgStorageSynchronized candidate = (BorgStorageSynchronized) stsyIt.next();
				if (stsyId.equals(candidate.getStorageSynchronizedId())) {
					return candidate;
				};
			}
			return null;
		}

	}
	
	/**
	 * Finds the first cached entry of either kind with csid as its source or target, checking the
	 * source first.
	 */
	BorgStorageSynchronized getSmisStorageSynchronizedForCs(StorageObjectId csid) {
		synchronized (myStorageSynchronizedCache) {
			Iterator stsyIt = myStorageSynchronizedCache.iterator();
			while (stsyIt.hasNext()) {
				BorgStorageSynchronized candidate = (BorgStorageSynchronized) stsyIt.next();
				StorageObjectId src = candidate.getStorageSynchronizedId().getSourceStorageObjectId();
				if (src != null && src.equals(csid)) {
					return candidate;
				};
				StorageObjectId trg = candidate.getStorageSynchronizedId().getTargetStorageObjectId();
				if (trg != null && trg.equals(csid)) {
					return candidate;
				}
			}
			return null;
		}
	}
	
	/**
	 * Replacing goes through removeBorgStorageSynchronized, so an old entry with the same id is
	 * marked deleted and announced as gone before the new one is appended.
	 */
	void  addBorgStorageSynchronized(BorgStorageSynchronized bss) {
		synchronized (myStorageSynchronizedCache) {
			// remove duplicates if any
			removeBorgStorageSynchronized(bss.getStorageSynchronizedId());
			myStorageSynchronizedCache.add(bss);
		}
	}
	
	/**
	 * Removes only the first match, after announcing it as gone and marking it deleted; an unknown
	 * id changes nothing.
	 */
	void removeBorgStorageSynchronized(StorageSynchronizedId stsyId) {
		synchronized (myStorageSynchronizedCache) {
			Iterator stsyIt = myStorageSynchronizedCache.iterator();
			while (stsyIt.hasNext()) {
				BorgStorageSynchronized candidate = (BorgStorageSynchronized) stsyIt.next();
				if (stsyId.equals(candidate.getStorageSynchronizedId())) {
					myLogger.eventable(stsyId, SalEventableEnum.OBJECT_WENT_AWAY, null);
					candidate.setDeleted();
					stsyIt.remove();
					break;
				};
			}
		}
	}
	
	/**
	 * Only DRM entries are considered, and every one with stoId at either end is marked deleted,
	 * removed through the iterator and announced as gone.
	 */
	void removeBorgStorageSynchronized(StorageObjectId stoId) {
		synchronized (myStorageSynchronizedCache) {
			Iterator stsyIt = myStorageSynchronizedCache.iterator();
			while (stsyIt.hasNext()) {
				BorgStorageSynchronized candidate = (BorgStorageSynchronized) stsyIt.next();
				if (candidate.isDrm()) {
					if (stoId.equals(candidate.getStorageSynchronizedId().getSourceStorageObjectId()) ||
							stoId.equals(candidate.getStorageSynchronizedId().getTargetStorageObjectId())) {
						candidate.setDeleted();
						stsyIt.remove();
						myLogger.eventable(candidate.getStorageSynchronizedId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
					}
				};
			}
		}
	}

	private boolean isGood(BorgStorageSynchronized candidate) {
		// DRM entries only need to be undeleted since they have no target volume; others also need
		// both source and target volumes present and undeleted.
		if (candidate.isDeleted()) {
			return false;
		} else {
			//drm will not have tgt bvd
			if (candidate.isDrm() ||
					(candidate.getSourceBorgStorageVolume() != null && 
							(!candidate.getSourceBorgStorageVolume().isDeleted()) &&
							candidate.getTargetBorgStorageVolume() != null &&
							(!candidate.getTargetBorgStorageVolume().isDeleted()))) {
				return true;
			}
			return false;
		}
	}
	
	//create as needed
	StorageSystemConfigurationBeanI getStorageSystemConfigurationBean(StorageSystemId ssid) {
		// Returns the child bean with the same WWN, compared case-insensitively, or creates one
		// with the system's name as alias and the managed flag on unless the WWN is already
		// unmanaged, then writes the config to disk, ignoring write errors. Holding the bean's
		// monitor makes lookup and creation one step for callers of this method.
		synchronized (myBaCb) {
			ConfigurationBeanI[] cbs =  
				myBaCb.getChildConfigurationBeans(true);
			for (int i = 0; i < cbs.length; i++){
				StorageSystemConfigurationBeanI ssCb = (StorageSystemConfigurationBeanI) cbs[i];	
				if (ssCb.getWwn().equalsIgnoreCase(ssid.getWwn().toString())) {
					return ssCb;
				}
			}
			StorageSystemConfigurationBeanI ssCb = 
				(StorageSystemConfigurationBeanI) myBaCb.getNewChildConfigurationBean();
			ssCb.setWwn(ssid.getWwn().toString());
			ssCb.setAlias(ssid.getName());
			ssCb.setManagedFlag(!isSelectivelyUnmanaged(ssid.getWwn()));
			myBaCb.setNewChildConfigurationBean(ssCb);
			try {
				myDeviceHandler.writeConfigToDisk();
			} catch (Exception ignored) {}
			return ssCb;
		}
	}
		
	boolean isDisabled() {
		return myBaCb.getDisabledFlag();
	}

	/**
	 * Seconds to milliseconds: the default 1800 s gives 1,800,000 ms.
	 */
	long getStorageSystemRefreshInterval() {
		return myRefreshPeriod*1000;
	}
	
	int getStorageSystemRefreshPeriodSec() {
		return myRefreshPeriod;
	}

	Map getGeneralProperties() {
		// Falls back to an empty map when there is no bean.
		if (myBaCb != null) {
			return myBaCb.getGenProps();
		} else {
			return new HashMap();
		}
	}
	
	//retry SSO at most every 2 minutes while not in use
	private long myLastSsoAttemptTime = 0;
	/**
	 * With SSO configured, returns true while the bean says SSO is in use; otherwise returns false
	 * within 120,000 ms of the last stamped attempt and true after it, stamping a new time only
	 * when SSL is in use. Example: stamped at 0 ms, a call at 90,000 ms gives false and one at
	 * 130,000 ms gives true.
	 */
	boolean connectionShouldTrySSO() {
		//TODO revist...
		if (myConnectionShouldTrySSO) {
			if (myBaCb.getIsUsingSSO() || System.currentTimeMillis() - myLastSsoAttemptTime <= 2*60*1000l) {
				return myBaCb.getIsUsingSSO();
			} else {
				if (myBaCb.getIsUsingSSL()) {
					myLastSsoAttemptTime = System.currentTimeMillis();  
				} 
				return true;
			}
		} else {
			return false;
		}
	}
	
	boolean authorizationFailure() {
		// Reads the state stored in the bean, which the discovery thread updates each cycle, not
		// myCurrentMPState.
		if (myBaCb != null && myBaCb.getState() != null) {
			return (myBaCb.getState().equals(ManagementPointStateEnum.AUTHORIZATION_FAILURE));
		} else {
			return false;
		}
	}
	
	boolean isufficentPriv() {
		if (myBaCb != null && myBaCb.getState() != null) {
			return (myBaCb.getState().equals(ManagementPointStateEnum.ISUFFICIENT_PRIV));
		} else {
			return false;
		}
	}
	
	//share through here
	SalLoggerI getRefreshLogger() {
		return myLogger;
	}
	
	/**
	 * Always throws; connectionFailureMessage builds the text from the API name, host and
	 * operation and logs it at level 1.
	 */
	private void throwSSEConnectionException(String operation, BadConnection ex) throws SalServerException {
		SalServerException e = new SalServerException(connectionFailureMessage(operation, ex), 2310399385399197740L);
		throw e;
	}

	private String connectionFailureMessage(String operation, BadConnection ex) {
		// ex is null when connect() returned false, and then no details are appended.
		StringBuffer error =  new StringBuffer(ourExtApiName+" communication error on host "+
				myHostName+" performing "+operation);
		if (ex != null){
			error.append(", details: "+ex.toString());
		} 
		myLogger.log1(error.toString());
		return error.toString();
	}
		
	void updateConfigBean() {
		// Stores the current state, runs a discovery cycle, has each path update its own bean
		// while collecting its WWN, then deletes child beans of managed arrays no longer found;
		// unmanaged beans stay, keeping their flag off. Example: beans X managed and Y unmanaged,
		// with only Z found, deletes X and keeps Y.
		myBaCb.setState(getState());
		try {
			refreshManagementPaths();
			//each managed array
			ArrayList knowArrayWwns = new ArrayList();
			// The read lock is held to the end, through the bean deletions, and released in the
			// finally block.
			myManagementPaths.lockRead();
			ArrayList candidates =
				new ArrayList(myManagementPaths.keySet());
			Iterator cit = candidates.iterator();
			while (cit.hasNext()) {
				try {
					BorgManagementPath bmp = 
						(BorgManagementPath) myManagementPaths.get(cit.next());
					knowArrayWwns.add(bmp.getBorgStorageSystem().getWwn().toString());
					bmp.updateConfigBean();
				} catch (Exception ignore) {
					myLogger.logIgnoredException(ignore);
				}
			}
			//remove any ss config beans if we haven't found the array after a refresh
			ConfigurationBeanI[] ssCbs = myBaCb.getChildConfigurationBeans(false);
			if (ssCbs != null && ssCbs.length >0) {
				for (int i = 0; i < ssCbs.length; i++) {
					StorageSystemConfigurationBeanI ssCb = 
						(StorageSystemConfigurationBeanI) ssCbs[i];
					boolean known = false;
					//see if know
					Iterator knWwnIt = knowArrayWwns.iterator();
					while (knWwnIt.hasNext()) {
						if (ssCb.getWwn().equalsIgnoreCase((String) knWwnIt.next())) {
							known = true;
							break;
						}
					}
					if (!known && ssCb.getManagedFlag()) {
						//remove
						myLogger.log3("Removing config bean for array "+ ssCb.getAlias()+", which can no longer be contacted.");
						myBaCb.deleteChild(ssCb);
					}
				}
			}
			
		} finally {
			myManagementPaths.unlock();
		}
	}
	/**
	 * Retrieves the ManagementPointState for this managed point.
	 * INITIALIZING until the discovery refresh task has been created.
	 * 
	 * @return the ManagementPointState
	 */
	public ManagementPointStateEnum getState() {
		if (myDiscoveryRefreshTask == null) {
			//still initializing
			return ManagementPointStateEnum.INITIALIZING;
		} else {
			return myDiscoveryRefreshTask.getMpState();
		}
	}


	/*
	 * Initialization - start the discovery refresh task
	 */
	void scheduleDiscovery(long delay) {
		// The first call creates and starts the thread under the class-wide ourSyncObject, so
		// creation is serialized across all instances; later calls ignore delay and queue a
		// non-blocking refresh.
		if (myDiscoveryRefreshTask == null) {
			synchronized (ourSyncObject) {
				myDiscoveryRefreshTask = new DiscoveryRefreshTask(delay, this);
				myDiscoveryRefreshTask.start();
			}
		} else {
			myDiscoveryRefreshTask.scheduleRefreshDoNotBlock();
		}
	}
	
	/*
	 * Take action on discovery refresh request
	 */
	void discoveryRefresh(boolean block) throws SalServerException {
		// Requests are dropped while disabled, before the thread exists, or within 60 s of the
		// last cycle's end. Example: a cycle ending at 100,000 ms ignores a request at 130,000 ms
		// and accepts one at 161,000 ms.
		if (isDisabled()) {
			myLogger.log4("Ignoring discoveryRefresh() request for CvInstance "+getName()+
					" because CvInstance is disabled.");
			return;
		}
		
		if (myDiscoveryRefreshTask == null) {
			//still initializing
			return;
		}
		
		long t = System.currentTimeMillis() - myLastRefreshEnded;
		if (t < 60*1000) {
			myLogger.log4("Ignoring discoveryRefresh() request for CvInstance "+getName()+
					" because a discovery has been done within the last 60s.");
			return;
		}

		myLogger.log4("Starting discoveryRefresh() request for CvInstance "+getName()+" [block="+
				Boolean.toString(block)+"]");
		// With block set, waits on the thread's counters until a cycle finishes; otherwise the
		// request just wakes the thread if it is sleeping.
		if (block) {
			myDiscoveryRefreshTask.refreshNowAndWait();
		} else {
			myDiscoveryRefreshTask.scheduleRefreshDoNotBlock();
		}
	}
	
	public List listManagementPaths(boolean fullyInitialized) {
		// Lists usable paths: none while disabled, otherwise those with a non-zero WWN, not
		// disabled, whose system is neither DISABLED nor BAD_CONNECTION; fullyInitialized also
		// needs one finished refresh. Keys are copied under the read lock, and a failing entry is
		// logged and skipped.
		ArrayList arr = new ArrayList();
		if (myBaCb.getDisabledFlag()) { 
			//don't carry on the pretense after disabling of existing paths
		} else {
			try {
				myManagementPaths.lockRead();
				ArrayList candidates =
					new ArrayList(myManagementPaths.keySet());
				Iterator cit = candidates.iterator();
				while (cit.hasNext()) {
					try {
						BorgManagementPath bmp = 
							(BorgManagementPath) myManagementPaths.get(cit.next());
						if ((bmp.getBorgStorageSystem().getWwn().getValue() != 0) && 
								!bmp.isDisabled() &&
								(!fullyInitialized || (fullyInitialized && bmp.getRefreshCount() > 0)) &&
								!bmp.getBorgStorageSystem().getState().equals(StorageSystemStateEnum.DISABLED) && 
								!bmp.getBorgStorageSystem().getState().equals(StorageSystemStateEnum.BAD_CONNECTION)){		
							arr.add(bmp.getManagementPathId());
						}
					} catch (Exception ignore) {
						myLogger.logIgnoredException(ignore);
					}
				}
			} finally {
				myManagementPaths.unlock();
			}
		}
		return arr;

	}


	
	//lists paths after a low level discovery refresh, throttled to once every 30s
	public List listDiscoveredManagementPaths() {
		
		// Runs a discovery cycle at most once per 30 s across callers, claiming the slot under
		// mySyncObject, then filters as listManagementPaths(false) does. Example: last run at
		// 10,000 ms, a call at 35,000 ms is throttled and one at 41,000 ms discovers.
		boolean throttled = true;
		synchronized (mySyncObject) {
			if (myLastPathLowLevelDiscovery + 30000 < System.currentTimeMillis()) {
				throttled = false;
				myLastPathLowLevelDiscovery = System.currentTimeMillis();
			}
		}
		if (!throttled) {
			refreshManagementPaths();
		}
		ArrayList arr = new ArrayList();
		if (myBaCb.getDisabledFlag()) { 
			//don't carry on the pretense after disabling of existing paths
		} else {
			try {
				myManagementPaths.lockRead();
				ArrayList candidates =
					new ArrayList(myManagementPaths.keySet());
				Iterator cit = candidates.iterator();
				while (cit.hasNext()) {
					try {
						BorgManagementPath bmp = 
							(BorgManagementPath) myManagementPaths.get(cit.next());
						if ((bmp.getBorgStorageSystem().getWwn().getValue() != 0) && 
								!bmp.isDisabled() &&
								!bmp.getBorgStorageSystem().getState().equals(StorageSystemStateEnum.DISABLED) && 
								!bmp.getBorgStorageSystem().getState().equals(StorageSystemStateEnum.BAD_CONNECTION)){		
							arr.add(bmp.getManagementPathId());
						}
					} catch (Exception ignore) {
						myLogger.logIgnoredException(ignore);
					}
				}
			} finally {
				myManagementPaths.unlock();
			}
		}
		return arr;
	}

	List listAllManagementPaths() {
		// Unfiltered and unaffected by the disabled flag, so the sweep in refreshManagementPaths
		// sees every path.
		ArrayList arr = new ArrayList();
		try {
			myManagementPaths.lockRead();
			ArrayList candidates =
				new ArrayList(myManagementPaths.keySet());
			Iterator cit = candidates.iterator();
			while (cit.hasNext()) {
				try {
					BorgManagementPath bmp = 
						(BorgManagementPath) myManagementPaths.get(cit.next());
					arr.add(bmp.getManagementPathId());
				} catch (Exception ignore) {
					myLogger.logIgnoredException(ignore);
				}
			}
		} finally {
			myManagementPaths.unlock();
		}
		return arr;
	}
			
	public boolean hasPath(ManagementPathId mpid) {
		// A disabled instance hides all its paths.
		if (myBaCb.getDisabledFlag()) { 
			return false;
		} else {
			return myManagementPaths.containsKey(mpid);
		}
	}

	public synchronized SalManagementPath getManagementPath(ManagementPathId mpid)
	throws NoSuchManagementPathException {
		// Throws NoSuchManagementPathException both while disabled and for an absent id, never
		// returning null; callers in this class treat either as no path.
		if (myBaCb.getDisabledFlag()) { 
			throw new NoSuchManagementPathException(
					"CvInstance disabled", 2310399385399197731L);
		} else {
			SalManagementPath p = (SalManagementPath) myManagementPaths.get(mpid);
			if (p != null){
				return p;
			} else {
				throw new NoSuchManagementPathException(
						mpid+" not here",
						2310364201027109634L);
			}
		}
	}

	
	BorgDeviceHandler getDeviceHandler() {
		return myDeviceHandler;
	}

	BorgStorageSystem getBorgStorageSystem(StorageSystemId sid) {
		// Returns the system of the first path whose storage system id equals sid, or null,
		// scanning a key copy under the read lock.
		try {
			myManagementPaths.lockRead();
			List paths = new ArrayList(myManagementPaths.keySet());
			Iterator pit = paths.iterator();
			while (pit.hasNext()) {
				ManagementPathId pid = (ManagementPathId) pit.next();
				if (pid.getStorageSystemId().equals(sid)) {
					SalManagementPath path = (SalManagementPath) myManagementPaths.get(pid);
					return (BorgStorageSystem) path.getSalStorageSystem();
				}
			}
			return null;
		} finally {
			myManagementPaths.unlock();
		}
	}
	
	BorgStorageSystem getBorgStorageSystemByHsvId (String hsvid) {
		try {
			myManagementPaths.lockRead();
			List paths = new ArrayList(myManagementPaths.keySet());
			Iterator pit = paths.iterator();
			while (pit.hasNext()) {
				BorgManagementPath mmp = 
					(BorgManagementPath) myManagementPaths.get(pit.next());
				BorgStorageSystem bss = mmp.getBorgStorageSystem();
				if (bss.getHsvId().equals(hsvid)) {
					return bss;
				}
			}
			return null;
		} finally {
			myManagementPaths.unlock();
		}
	}

	BorgStorageSystem getBorgStorageSystemByName (String name) {
		try {
			myManagementPaths.lockRead();
			List paths = new ArrayList(myManagementPaths.keySet());
			Iterator pit = paths.iterator();
			while (pit.hasNext()) {
				BorgManagementPath mmp = 
					(BorgManagementPath) myManagementPaths.get(pit.next());
				BorgStorageSystem bss = mmp.getBorgStorageSystem();
				// A name matches the system's name, its WWN text or its hsv id; the first match
				// wins.
				if (bss.getName().equals(name) || bss.getWwn().toString().equals(name) || bss.getHsvId().equals(name)) {
					return bss;
				}
			}
			return null;
		} finally {
			myManagementPaths.unlock();
		}
	}


	/*
	 * Class to hold info needed for CvInstance task/thread
	 */
	private class DiscoveryRefreshTask extends Thread {
		public DiscoveryRefreshTask(long initialDelay_ms, CvInstance cv) {
			// Runs in the device handler's thread group under a name that setThreadState later
			// replaces with a status line.
			super(BorgDeviceHandler.ourThreadGroup,"Refresh:"+cv.getName());
			myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.SAL, SalLogCategoryEnum.REFRESH);
			myInitialDelay = initialDelay_ms;
			myCvInstance = cv;
		}

		public ManagementPointStateEnum getMpState() {
			// While disabled, reports DISABLED, or DISABLED_DUPLICATE_MANAGEMENT if the last cycle
			// returned that; otherwise the state last stored in the bean.
			if (myDisablement) {
				if (myLastRefreshStatus.equals(ManagementPointStateEnum.DISABLED_DUPLICATE_MANAGEMENT)) {
					return ManagementPointStateEnum.DISABLED_DUPLICATE_MANAGEMENT;
				} else {
				return ManagementPointStateEnum.DISABLED;
				}
			} else {
				return myBaCb.getState();
			}
		}
		
		void scheduleRefreshDoNotBlock() {
			// pendingRefresh counts requests and refreshComplete records how many were covered
			// when a cycle ended; only a sleeping thread is interrupted, so a running cycle isn't
			// disturbed.
			synchronized (syncObject) {
				pendingRefresh++;
				if (myRefreshThreadSleeping) {
					this.interrupt();
				}
				myLogger.log4("scheduleRefreshDoNotBlock: done for "+myCvInstance.getName());
			}
		}

		void refreshNowAndWait() { 
			// Takes a request number, then polls every 500 ms until a cycle end copies a count at
			// least that high into refreshComplete, logging at most every 10 s. Example: with both
			// counters at 3, this call makes pendingRefresh 4 and waits for refreshComplete to
			// reach 4.
			int refreshNum = 0;
			synchronized (syncObject) {
				pendingRefresh++;
				refreshNum = pendingRefresh;
				if (myRefreshThreadSleeping) {
					this.interrupt();
				}
				myLogger.log4("refreshNowAndWait: calling waitForCurrentRefreshToEnd() for "+myCvInstance.getName());
			}
			long lastLogTime = System.currentTimeMillis();
			while (refreshNum > refreshComplete) {
				lastLogTime = logEvery10s(lastLogTime,
						"refreshNowAndWait: waiting for new refresh to end for "+myCvInstance.getName());
				try {
					sleep(500);
				} catch (Exception ignore) {};
			}
			myLogger.log4("refreshNowAndWait: done for "+myCvInstance.getName());
		}

		private void refreshComplete() {
			// Marks every request so far as served and stamps the end time used by
			// discoveryRefresh's 60-second check.
			synchronized (syncObject) {
				refreshComplete = pendingRefresh;
				myLastRefreshEnded = System.currentTimeMillis();
				setThreadState("RefreshDone", false);
			}
		}
		
		private boolean refreshIsPending() {
			synchronized (syncObject) {
				return refreshComplete < pendingRefresh;
			}
		}
			
		private void goToSleep (String info, int s, boolean logIt) {
			// The sleeping flag is set under syncObject so a request arriving now sees it and
			// interrupts; an interrupt just ends the sleep early.
			synchronized (syncObject) {
				myRefreshThreadSleeping = true;
				setThreadState(info+s+"s", logIt);
			}
			try {
				long ms = s*1000;
				sleep(ms);
			} catch (InterruptedException e) {
				myLogger.log4("RefreshCvInstance interrupted for "+myCvInstance.getName());
			} 
			synchronized (syncObject) {
				myRefreshThreadSleeping = false;
			}
		}

		/**
		 * The loop has no exit: after the initial delay each turn either deletes all paths while
		 * disabled or runs one cycle, then fills the rest of the discovery interval with
		 * background work; only an Error escaping the loop ends the thread, which the finally
		 * block logs.
		 */
		@Override
		public void run() {
			try {
				myLogger.incrementThreadCount(ourExtApiName+" discovery monitor for CvInstance "+getName());
				setThreadState("starting", true);
				try {
					sleep(myInitialDelay);			
				} catch (Exception ignore) {}
				while (true) {
					try {
						if (myBaCb.getDisabledFlag()) {
							// While disabled, every path is marked deleted on each cycle and the
							// thread sleeps one discovery period per turn. Each path removes itself
							// from the map, so the loop walks a copy of the keys.
							myDisablement = true;
							//virtual mps delete array/load on ops as a result of this
							try {
								myManagementPaths.lockWrite();
								if (myManagementPaths.size() > 0) {
									setThreadState("DeletingPaths", true);
									synchronized(myBaCb) {
										Set paths = myManagementPaths.keySet();
										Iterator pit = new ArrayList(paths).iterator();
										while (pit.hasNext()) {
											SalManagementPath p = (SalManagementPath) myManagementPaths.get(pit.next());
											p.setDeleted();
										}
									}
								}
							} finally {
								myManagementPaths.unlock();
							}
							goToSleep("Disabled, sleeping ", getDiscoveryPeriodSec(), false); 
						} else {
							myDisablement = false;
							setThreadState("Refresh", false);
							//for refresh after discovery
							myLastRefreshStatus = myCvInstance.refreshManagementPaths();
							myRefreshCount++;
							// The failure count resets on NORMAL and an event goes out only on the
							// first failure in a row, and sendRefreshEvent acts only on
							// AUTHORIZATION_FAILURE; the status is then stored in the bean for
							// getMpState to read.
							if (myLastRefreshStatus.equals(ManagementPointStateEnum.NORMAL)) {
								myRefreshFailureCount = 0;
							} else if (++myRefreshFailureCount == 1) {
								sendRefreshEvent(myLastRefreshStatus);
							}
							myBaCb.setState(myLastRefreshStatus);
						}
					} catch (Exception e) {
						// An exception escaping the cycle counts as a failure and reuses the
						// previous status for the event.
						e.printStackTrace();
						myRefreshFailureCount++;
						if (myRefreshFailureCount == 1) {
							sendRefreshEvent(myLastRefreshStatus);
						}
					} finally {
						// Runs on disabled turns too, so refreshNowAndWait callers are released
						// either way.
						refreshComplete();
					}
					/*
					 * Sleep to discovery time, but wake up for immediate requests
					 */
					if (!myBaCb.getDisabledFlag()) {
						long enDiscSleep = System.currentTimeMillis() + getDiscoveryIntervalms();
						do {
							boolean moreWorkToDo = backgroundTasks();
							if (!moreWorkToDo) {
								goToSleep("idle", 5, false);
							}
						} while (
								System.currentTimeMillis() <= enDiscSleep &&
								!refreshIsPending());
					}
				}
			} finally {
				myLogger.log1(ourExtApiName+" discovery monitor for CvInstance "+getName()+" is terminating.");
				myLogger.decrementThreadCount(ourExtApiName+" discovery monitor for CvInstance "+getName());
			}
		}

		/**
		 * Renames the current thread with a status line; name cv1 idling after 12 refreshes and 2
		 * failures gives 'CvInstance [cv1]:idle5s,failing,ref=12,fails=2,sleeping'.
		 */
		private void setThreadState(String state, boolean logIt) {
			try{
				StringBuffer sb = new StringBuffer("CvInstance ["+myCvInstance.getName()+"]:"+state);
				if (myRefreshFailureCount > 0) {
					sb.append(",failing");
				}
				sb.append(",ref="+myRefreshCount);
				sb.append(",fails="+myRefreshFailureCount);
				if (myDisablement) {
					sb.append(",disabled");
				}
				if (myRefreshThreadSleeping) {
					sb.append(",sleeping");
				}
				if (logIt) {myLogger.log4(sb.toString());}
				Thread.currentThread().setName(sb.toString());
			} catch (Exception ex) {ex.printStackTrace();}
		}
		
		long logEvery10s(long lastLogTime, String msg) {
			// Returns the new time when it logs and the old one otherwise, so the caller's loop
			// logs at most once per 10 s.
			if (System.currentTimeMillis() - lastLogTime > 10000) {
				myLogger.log4(msg);
				return System.currentTimeMillis();
			} 
			return lastLogTime;
		}

		private boolean backgroundTasks() {
			// Takes the first key in the map's iteration order under the write lock and runs the
			// item outside it, so new work can be queued meanwhile; if taking fails, the null item
			// is ignored. Returns true when the count read first was above 1: 3 pending gives
			// true, 1 gives false.
			int pendingWorkItemCount = myCvInstance.myBackgroundTasks.size();
			if (pendingWorkItemCount > 0) {
				setThreadState("backgroundTasks", false);
				BackgroundWorkItem workItem = null;
				try {
					myCvInstance.myBackgroundTasks.lockWrite();
					Iterator it = myCvInstance.myBackgroundTasks.keySet().iterator();
					Object workTicket = it.next();
					workItem = (BackgroundWorkItem) myCvInstance.myBackgroundTasks.get(workTicket);
					myCvInstance.myBackgroundTasks.remove(workTicket);
				} catch (Exception e) {
					myLogger.logIgnoredException(e);
				} finally {
					myCvInstance.myBackgroundTasks.unlock();
				}
				//outside of locked block ...
				myCvInstance.doBackgroundWork(workItem);
				setThreadState("waitingDiscCycle, sleeping "+getDiscoveryPeriodSec()+"s", false);
			}
			return pendingWorkItemCount > 1;
		}

		/**
		 * Result of the last cycle; starts INITIALIZING and is reused for the event when a cycle
		 * throws.
		 */
		private ManagementPointStateEnum myLastRefreshStatus = ManagementPointStateEnum.INITIALIZING;
		private long myInitialDelay;
		private volatile long myRefreshCount = 0;
		private volatile int myRefreshFailureCount = 0;
		private CvInstance myCvInstance;
		boolean myDisablement = false;
		private volatile boolean myRefreshThreadSleeping = false;
		private SalLoggerI myLogger;

		/**
		 * Requests made and requests served, both changed under syncObject; a refresh is pending
		 * while refreshComplete is below pendingRefresh.
		 */
		private int pendingRefresh = 0;
		private int refreshComplete = 0;
		private Object syncObject = new Object();

	}




	private void sendRefreshEvent(ManagementPointStateEnum mpState) {
		// Only AUTHORIZATION_FAILURE is passed on, to every path under the read lock; other states
		// send nothing.
		if (mpState.equals(ManagementPointStateEnum.AUTHORIZATION_FAILURE)) {
			try {
				myManagementPaths.lockRead();
				ArrayList paths = new ArrayList(myManagementPaths.keySet());
				Iterator p = paths.iterator();
				while (p.hasNext()) {
					try {
						BorgManagementPath bmp = 
							(BorgManagementPath) myManagementPaths.get(p.next());
						bmp.sendRefreshEvent(mpState, myLogger);
					} catch (Exception ignore) {
						myLogger.logIgnoredException(ignore);
					}
				}
			} catch (Throwable t) {
				myLogger.logIgnoredThrowable(t);
			} finally {
				myManagementPaths.unlock();
			}
		}
	}

			
	void removeBorgManagementPath(ManagementPathId mpid) {
		myManagementPaths.remove(mpid);
	}
	
	int getDiscoveryPeriodSec() {
		return myDiscoveryPeriod;
	}
	
	long getDiscoveryIntervalms() {
		// The default 60 s gives 60,000 ms.
		long period = myDiscoveryPeriod*1000;
		return period;
	}
	
	String getCvHostName() {
		return myBaCb.getHostName();
	}
	
	void setCvInstanceDisabled(boolean disabled) {
		myBaCb.setDisabledFlag(disabled);
	}

	void submitBackgroundWork(String ticket, BackgroundWorkItem workItem) {
		// Tickets join the task name and DR group hex id, as in 'RefreshDrGroup:' plus the id, so
		// one group's work for one task shares a key.
		myBackgroundTasks.put(ticket, workItem);
	}
	
	void doBackgroundWork(BackgroundWorkItem wi) {
		// Handles the two task names queued in this class: RefreshDrGroup refreshes the group at
		// both ends every time, CheckIfDrGroupUpdated only when the group reports a significant
		// fast property difference; exceptions are logged.
		try {
			if (wi != null) {
				
				if (wi.task.equals("RefreshDrGroup")) {
					WWN64 ssWwn = (WWN64) wi.args.get("ssWwn");
					String drHexId = (String) wi.args.get("drHexId");
					myLogger.log4("Background task: attempting refresh of DRGroup, wwn="+
							ssWwn.toString()+", drg hex Id= "+drHexId);
					BorgDrmGroup bdrg = locateBdrg("Background task: attempting refresh of DRGroup", ssWwn, drHexId);
					if (bdrg != null) {
						refreshBdrgAtBothEnds(bdrg);
					}
				}
				/*
				 * Direct refresh of this specific DR group, done apart from the regular refresh
				 */
				else if (wi.task.equals("CheckIfDrGroupUpdated")) {
					WWN64 ssWwn = (WWN64) wi.args.get("ssWwn");
					String drHexId = (String) wi.args.get("drHexId");
					myLogger.log4("Background task: checking if refresh needed for DRGroup, wwn="+
							ssWwn.toString()+", drg hex Id= "+drHexId);
					BorgDrmGroup bdrg = locateBdrg("Background task: checking if refresh needed for DRGroup", ssWwn, drHexId);
					if (bdrg != null && bdrg.significantFastDrPropertyDifference()) {
						refreshBdrgAtBothEnds(bdrg);
					}
				} else {
					myLogger.log2("Ignoring unknown background task = "+wi.task);
				}
			}
		} catch (Exception e) {
			myLogger.logIgnoredException(e);
		}
		
	}

	private BorgDrmGroup locateBdrg(String whoCares, WWN64 ssWwn, String drHexId) {
		// Finds the managed system by an id built from the WWN alone, then the DR group among its
		// consistency sets by hex uid, case-insensitively; logs with the whoCares prefix and
		// returns null when either is missing.
		BorgStorageSystem bss = getBorgStorageSystem(new StorageSystemId(ssWwn.toString(), "", ssWwn, null));
		BorgDrmGroup conSet = null;
		if (bss != null) {
			Iterator bit = bss.listConsistencySets().iterator();
			while (bit.hasNext()) {
				StorageObjectId soid = (StorageObjectId) bit.next();
				BorgDrmGroup bdrg = bss.getBorgDrmGroup(soid);
				if (bdrg.getHexUid().equalsIgnoreCase(drHexId)) {
					conSet = bdrg;
					break;
				}
			}
			if (conSet == null) {
				myLogger.log4(whoCares+", "+"did not locate DRGroup in cache - nothing to do.");
			}
		} else {
			myLogger.log4(whoCares+", "+"did not locate managed StorageSystem in cache - nothing to do.");
		}
		return conSet;
	}

	private void refreshBdrgAtBothEnds(BorgDrmGroup bdrg) {
		// With a synchronized relation, refreshes its source and target groups, each failure
		// swallowed so the other end still refreshes; otherwise refreshes just this group.
		BorgStorageSynchronized bstsy = bdrg.getBorgStorageSynchronized();
		if (bstsy != null) {
			BorgDrmGroup src = bstsy.getSourceBorgDrmGroup();
			BorgDrmGroup dest = bstsy.getTargetBorgDrmGroup();
			if (src != null) {
				try {
					src.refreshFromArray();
				} catch (SalServerException ex) {}
			}
			if (dest != null) {
				try {
					dest.refreshFromArray();
				} catch (SalServerException ex) {}
			}
		} else {
			//NOT SM
			try {
				bdrg.refreshFromArray();
			} catch (SalServerException ex) {}
		}

	}


	ProtocolEnum getBorgProtocol() {return myBorgProt;}
	
	int getBorgPort() {return myBorgPort;}
	
	String getHostName() {return myHostName;}
	
	String getUserName() {return myUserName;}
	
	String getApplicationNameForCv() {return myApplicationNameForCv;}
	
	String  getOldBorgPassword() {return myOldBorgPassword;}
	
	String  getSSLBorgPassword() {return mySSLBorgPassword;}
	
	boolean connectionShouldTrySSL() {return myConnectionShouldTrySSL;}


	/**
	 * DR group hex id to the read timestamp element followed by its cached fast property fragment,
	 * guarded by its own monitor.
	 */
	HashMap myFastDrProperties = new HashMap();
	Thread myScheduledRefreshTask = null;
	
	
	/**
	 * Serializes refreshManagementPaths and guards myLastPathLowLevelDiscovery.
	 */
	private Object mySyncObject  = new Object();
	private volatile boolean myDiscoveryComplete = false;
	/**
	 * True when the next cycle must locate the appliance again before listing systems.
	 */
	private boolean myReconnect = true;
	private boolean myAuthFailure = false;
	private boolean myInsufficientPriv = false;
	/**
	 * Once set, no login is attempted until a significant bean change clears it.
	 */
	private boolean myLoginFailure = false;

	/**
	 * Result of the last location attempt, returned unchanged while logins are blocked.
	 */
	private ManagementPointStateEnum myCurrentMPState  = ManagementPointStateEnum.UNKNOWN;
	/**
	 * BorgStorageSynchronized entries, at most one per id, guarded by the list's own monitor.
	 */
	private ArrayList myStorageSynchronizedCache  = new ArrayList();
	private ProtocolEnum myBorgProt = ProtocolEnum.BORG_V3;
	private String myHostName = "";
	/**
	 * Set from the bean by syncToConfigBean; locateElementManager changes it while trying fallback
	 * ports and restores it if none works.
	 */
	private int myBorgPort = 0;
	private int myEvaPerfPort = 860;
		
	private String myUserName = "";
	private String myOldBorgPassword = "";  //MD5 digest 
	private String mySSLBorgPassword = "";  //base64 encoded
	private String myName;
	private SalLoggerI myLogger;
	
	private boolean myConnectionShouldTrySSL = false;
	private boolean myConnectionShouldTrySSO = false; 
	private CvEvaBorgConfigurationBeanI myBaCb;
	/**
	 * Learned during discovery and not reset here; empty until a listed object matches the host
	 * name.
	 */
	private String myCvInstanceHostIp = "";
	private String myApplicationNameForCv = "SAL";
	private int myDiscoveryPeriod = 60; //seconds
	private int myRefreshPeriod = 1800;  //seconds 
	/**
	 * End of the last discovery cycle, set by the thread and read by discoveryRefresh.
	 */
	private long myLastRefreshEnded = 0;

	private static Object ourSyncObject = new Object();
	/**
	 * Management paths keyed by ManagementPathId, guarded by the map's read and write locks.
	 */
	private ProtectedHashMap myManagementPaths = new ProtectedHashMap();
	/**
	 * Pending BackgroundWorkItem objects keyed by ticket, run one per turn by the discovery
	 * thread.
	 */
	ProtectedHashMap myBackgroundTasks = new ProtectedHashMap();
	private DiscoveryRefreshTask myDiscoveryRefreshTask;
	BorgDeviceHandler myDeviceHandler;
	public static final ArrayTypeEnum BASE_ARRAY_TYPE = ArrayTypeEnum.HP_EVA;
	static String ourExtApiName = "CommandView";
	/**
	 * Time of the last discovery run by listDiscoveredManagementPaths; zeroed by syncToConfigBean.
	 */
	private long myLastPathLowLevelDiscovery = 0;
	
}
