/*
 * Runs folder jobs (create, delete, rename, comment, move) on ARRAY-1 through the handler and
 * checks the folder tree the handler holds once the harness has refreshed the array. Each test
 * issues its jobs, refreshes, then looks folders up again by id, so every check reads objects
 * fetched after the change. FreshStandin gives each test its own server and handler, so folders
 * made in one test never appear in another.
 */
package com.hp.nss.sal.device.borg;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.FolderId;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.StorageVolumeId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Folder jobs run through the handler against the stand-in, checked on the folder tree the handler holds after its refresh. */
class FolderJobsTest extends FreshStandin {
	static final String HW = "0101010101010101010101010101010101010101", VDS = "0303030303030303030303030303030303030303",
			HOSTS = "0404040404040404040404040404040404040404", GROUPS = "0606060606060606060606060606060606060606",
			UNGROUPED = "0707070707070707070707070707070707070707", DR = "0808080808080808080808080808080808080808";

	/**
	 * Builds a folder id from an hsv id with an empty name and ARRAY-1's system id; the asserts
	 * expect such ids to match the ones the handler lists and returns.
	 */
	FolderId id(String hsvId) {
		return new FolderId(hsvId, "", s.getStorageSystemId());
	}

	BorgFolder folder(FolderId f) throws Exception {
		return (BorgFolder) s.getFolder(f);
	}

	@Test
	void browsesTheTreeAsTheModelHoldsIt() throws Exception {
		assertEquals(Set.of(id(HW), id(VDS), id(HOSTS), id(GROUPS), id(DR)), new HashSet<>(s.listRootFolders()));
		// Six ids in all: the five roots plus Ungrouped Disks.
		assertEquals(6, s.listAllFolderIds().size());
		BorgFolder ungrouped = folder(id(UNGROUPED));
		assertEquals(Arrays.asList("Ungrouped Disks", id(GROUPS), List.of(id(UNGROUPED))),
				Arrays.asList(ungrouped.getName(), ungrouped.getParentFolder(), folder(id(GROUPS)).listChildFolders()));
		assertEquals(Set.of(volume("vd01").getStorageVolumeId(), volume("vd02").getStorageVolumeId()), new HashSet<>(folder(id(VDS)).listMembers()));
		// The hosts root holds every presentation target, in the handler's list order.
		assertEquals(s.listPresentationTargetIds(), folder(id(HOSTS)).listMembers());
	}

	@Test
	void createsFoldersUnderTheRootsAndUnderAFolder() throws Exception {
		FolderId apps = s.createFolder("Apps", id(VDS)), web = s.createFolder("Web", apps), lab = s.createFolder("Lab", id(HOSTS));
		// The jobs go to the array; names and parents are read only after this refresh.
		h.refresh(s);
		assertEquals(Arrays.asList("Web", id(VDS), apps, id(HOSTS), List.of(web)), Arrays.asList(folder(web).getName(),
				folder(apps).getParentFolder(), folder(web).getParentFolder(), folder(lab).getParentFolder(), folder(apps).listChildFolders()));
	}

	@Test
	void deletesAnEmptyFolder() throws Exception {
		FolderId old = s.createFolder("Old", id(VDS));
		s.deleteFolder(old);
		h.refresh(s);
		assertFalse(s.listAllFolderIds().contains(old));
		assertEquals(List.of(), folder(id(VDS)).listChildFolders());
	}

	@Test
	void refusesToDeleteAFolderThatIsNotEmpty() throws Exception {
		FolderId apps = s.createFolder("Apps", id(VDS));
		s.createFolder("Web", apps);
		SalServerException e = assertThrows(SalServerException.class, () -> s.deleteFolder(apps));
		assertTrue(e.getMessage().contains("not empty"), e.getMessage());
		h.refresh(s);
		assertTrue(s.listAllFolderIds().contains(apps));
	}

	@Test
	void renamesAndCommentsAFolderAndWhatLiesInItFollows() throws Exception {
		FolderId apps = s.createFolder("Apps", id(VDS));
		s.moveToFolder(volume("vd01").getStorageVolumeId(), apps);
		folder(apps).setName("Data");
		folder(apps).setComments("web tier");
		assertThrows(SalServerException.class, () -> folder(s.createFolder("Web", id(VDS))).setName("Data")); // refused: the name is in use
		h.refresh(s);
		// The volume moved into the folder follows the rename: its path becomes \Data, the new
		// name under the root, instead of \Apps.
		assertEquals(Arrays.asList("Data", "web tier", "\\Data"),
				Arrays.asList(folder(apps).getName(), folder(apps).getComments(), volume("vd01").getPath()));
	}

	@Test
	void movesAVolumeAndAHostIntoFolders() throws Exception {
		FolderId apps = s.createFolder("Apps", id(VDS)), lab = s.createFolder("Lab", id(HOSTS));
		StorageVolumeId vd = volume("vd01").getStorageVolumeId();
		PresentationTargetId host = (PresentationTargetId) s.listPresentationTargetIds().get(0);
		s.moveToFolder(vd, apps);
		s.moveToFolder(host, lab);
		h.refresh(s);
		assertEquals(Arrays.asList(List.of(vd), List.of(host), "\\Apps"),
				Arrays.asList(folder(apps).listMembers(), folder(lab).listMembers(), volume("vd01").getPath()));
		// Moving a member into a folder takes it out of its root: vd01 leaves the VDS root, and
		// the HOSTS root ends empty, so the one host moved was its only member.
		assertFalse(folder(id(VDS)).listMembers().contains(vd));
		assertEquals(List.of(), folder(id(HOSTS)).listMembers());
	}
}
