// Stand-in for the host's API: base of a folder (id and name).
package com.hp.nss.sal;

import com.hp.nss.storage.FolderId;

public class BaseFolder extends BaseSystemElement {
	public BaseFolder(FolderId id) {
		super(id, id.getName());
	}

	public FolderId getFolderId() {
		return (FolderId) getIdentifier();
	}
}
