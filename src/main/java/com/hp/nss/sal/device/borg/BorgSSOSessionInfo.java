/*
 * Holds a session string with a lease that each leaseRenewed call restarts, beginning at
 * construction.
 */
package com.hp.nss.sal.device.borg;

public class BorgSSOSessionInfo {

	public BorgSSOSessionInfo(String info) {
		myInfo = info;
		leaseRenewed();
	}

	public synchronized String getInfo() {
		return myInfo;
	}
	
	public synchronized void leaseRenewed() {
		myInfoLastUsedTs = System.currentTimeMillis();
	}
	
	public synchronized boolean leaseExpired() {
		return System.currentTimeMillis() - myInfoLastUsedTs > LEASE_PERIOD_MS;
	}
	
	private String myInfo = null;
	private long myInfoLastUsedTs = 0;
	/**
	 * 3000 * 1000 ms is 50 minutes since the last renewal.
	 */
	private static final long LEASE_PERIOD_MS = 3000 * 1000;
}
