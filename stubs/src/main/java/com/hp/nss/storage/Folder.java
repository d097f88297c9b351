// Stand-in for the host's API: a folder of a storage system.
package com.hp.nss.storage;

public interface Folder
{
	String getName();

	FolderId getFolderId();

	FolderId getParentFolder();
}
