// Stand-in for the host's API: a Fibre Channel host port.
package com.hp.nss.storage;

import com.hp.nss.util.WWN64;

public interface FcPort
{
	Object getIdentifier();

	WWN64 getWwn();
}
