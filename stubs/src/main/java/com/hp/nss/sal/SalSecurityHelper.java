// Stand-in for the host's API: the user and role of the request on the current thread.
package com.hp.nss.sal;

public class SalSecurityHelper {
	private static final ThreadLocal ourInfo = new ThreadLocal();

	/** Called by the host for the thread that serves a request; a null user clears the info. */
	public static void setInfo(String userName, SalUserRoleEnum role) {
		ourInfo.set(userName == null ? null : new Object[] { userName, role });
	}

	public static boolean infoIsSet() {
		return ourInfo.get() != null;
	}

	public static String getUserName() {
		return (String) ((Object[]) ourInfo.get())[0];
	}

	public static SalUserRoleEnum getUserRole() {
		return (SalUserRoleEnum) ((Object[]) ourInfo.get())[1];
	}
}
