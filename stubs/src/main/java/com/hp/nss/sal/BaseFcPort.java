// Stand-in for the host's API: a Fibre Channel port (id, name, WWN).
package com.hp.nss.sal;

import com.hp.nss.storage.FcPort;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.util.WWN64;

public class BaseFcPort extends BaseSystemElement implements FcPort {
	private final WWN64 myWwn;

	public BaseFcPort(PresentationTargetId id, WWN64 wwn) {
		super(id, id.getName());
		myWwn = wwn;
	}

	public WWN64 getWwn() {
		return myWwn;
	}
}
