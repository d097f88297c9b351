// Stand-in for the host's API: a set of presentation targets (id, name and member ports).
package com.hp.nss.sal;

import com.hp.nss.storage.PresentationTarget;
import com.hp.nss.storage.PresentationTargetId;
import java.util.ArrayList;
import java.util.List;

public class BasePresentationTargetSet extends BaseSystemElement implements PresentationTarget {
	protected List myPorts = new ArrayList();

	public BasePresentationTargetSet(PresentationTargetId id) {
		super(id, id.getName());
	}

	public PresentationTargetId getPresentationTargetId() {
		return (PresentationTargetId) getIdentifier();
	}

	public List listMembers() {
		return myPorts;
	}
}
