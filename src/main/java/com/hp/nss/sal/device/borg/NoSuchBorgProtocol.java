/*
 * Checked exception raised by the ProtocolEnum.enumOf lookups when no protocol matches the given
 * name or value.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.exception.BaseSalException;

public class NoSuchBorgProtocol extends BaseSalException
{
  private static final long serialVersionUID = 2974622882754196692L;


  public NoSuchBorgProtocol(String message)
  {
    super(message);
  }
}
