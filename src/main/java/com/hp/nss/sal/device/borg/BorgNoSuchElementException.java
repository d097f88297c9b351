/*
 * Exception type for the Borg device handler that passes only a message to BaseSalException.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.exception.BaseSalException;

public class BorgNoSuchElementException extends BaseSalException
{
	private static final long serialVersionUID = 2045784655611271231L;


	public BorgNoSuchElementException(String info)
	{
		super(info);
	}
}
