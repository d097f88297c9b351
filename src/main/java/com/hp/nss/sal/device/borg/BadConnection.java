/*
 * Exception that carries a message; BorgConnection throws it when a connection cannot be opened,
 * written to or read from.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.exception.BaseSalException;

public class BadConnection extends BaseSalException {

   private static final long serialVersionUID = 8669612027796329947L;

	public BadConnection(String errorMsg) {
		super(errorMsg);		
	}
}
