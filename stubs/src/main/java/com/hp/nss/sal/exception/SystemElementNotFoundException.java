// Stand-in for the host's API: a requested element does not exist.
package com.hp.nss.sal.exception;

public class SystemElementNotFoundException extends BaseSalException {
	public SystemElementNotFoundException(String msg, long errorCode) {
		super(msg, null, errorCode);
	}
}
