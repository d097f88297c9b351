/*
 * Exception that Base64Coder.decode throws when the input holds a character outside its alphabet.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.exception.BaseSalException;

public class BadEncoding extends BaseSalException {

	private static final long serialVersionUID = 4688609079477122702L;

	public BadEncoding(String errorMsg) {
		super(errorMsg);
	}
}
