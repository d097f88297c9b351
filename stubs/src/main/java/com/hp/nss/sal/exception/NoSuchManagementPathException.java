// Stand-in for the host's API: a requested management path does not exist.
package com.hp.nss.sal.exception;

public class NoSuchManagementPathException extends BaseSalException {
	public NoSuchManagementPathException(String msg, long errorCode) {
		super(msg, null, errorCode);
	}
}
