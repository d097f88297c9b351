// Stand-in for the host's API: a failed operation, with an error code.
package com.hp.nss.sal.exception;

public class SalServerException extends BaseSalException {
	public SalServerException(String msg, long errorCode) {
		super(msg, null, errorCode);
	}

	public SalServerException(String msg, Throwable cause, long errorCode) {
		super(msg, cause, errorCode);
	}
}
