// Stand-in for the host's API: root of the host's checked exceptions, with an error code.
package com.hp.nss.sal.exception;

public class BaseSalException extends Exception {
	private final long myErrorCode;

	public BaseSalException(String msg) {
		this(msg, null, 0L);
	}

	public BaseSalException(String msg, Throwable cause, long errorCode) {
		super(msg, cause);
		myErrorCode = errorCode;
	}

	public long getErrorCode() {
		return myErrorCode;
	}

	public String toString() {
		return super.toString() + (myErrorCode != 0 ? " [code " + myErrorCode + "]" : "");
	}
}
