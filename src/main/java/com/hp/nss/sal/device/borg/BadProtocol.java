/*
 * Subclass of BaseSalException that only passes its message to the parent constructor.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.exception.BaseSalException;

public class BadProtocol extends BaseSalException {

	private static final long serialVersionUID = 5606789232635163000L;

	public BadProtocol(String errorMsg) {
		super(errorMsg);
	}
}
