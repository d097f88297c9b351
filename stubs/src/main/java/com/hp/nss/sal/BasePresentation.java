// Stand-in for the host's API: base of a presentation (id; presented object and target from the id).
package com.hp.nss.sal;

import com.hp.nss.storage.PresentationId;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.StorageObjectId;

public class BasePresentation extends BaseSystemElement {
	public BasePresentation(PresentationId id) {
		super(id, id.getName());
	}

	public PresentationId getPresentationId() {
		return (PresentationId) getIdentifier();
	}

	public StorageObjectId getPresentedObjectId() {
		return getPresentationId().getPresentedObjectId();
	}

	public PresentationTargetId getPresentedToTargetId() {
		return getPresentationId().getPresentedToTargetId();
	}
}
