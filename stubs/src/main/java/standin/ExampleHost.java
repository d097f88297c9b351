/*
 * Example host: does the storage-management server's part of the start and no more. It reads a config file
 * (stubs/example-host.properties), builds the config beans, creates BorgDeviceHandler, initializes it, waits
 * for discovery and prints what the handler found. Config written back by the handler goes to a copy.
 * Args: configfile [persisted-copy, default target/example-host.properties]
 */
package standin;

import com.hp.nss.sal.ManagementPathId;
import com.hp.nss.sal.config.BaseConfigurationBean;
import com.hp.nss.sal.config.SalDeviceHandlerConfigurationBeanI;
import com.hp.nss.sal.device.SalManagementPath;
import com.hp.nss.sal.device.borg.BorgDeviceHandler;
import com.hp.nss.sal.device.borg.BorgStorageCabinet;
import com.hp.nss.sal.device.borg.BorgStorageSystem;
import com.hp.nss.storage.StorageCabinetId;
import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ExampleHost {

	public static void main(String[] a) throws Exception {
		BorgDeviceHandler h = start(new File(a[0]), new File(a.length > 1 ? a[1] : "target/example-host.properties"), 120000);
		for (Iterator it = h.listManagementPaths(true).iterator(); it.hasNext();) {
			SalManagementPath mp = h.getManagementPath((ManagementPathId) it.next());
			BorgStorageSystem s = (BorgStorageSystem) mp.getSalStorageSystem();
			System.out.println("management path " + mp.getPathDescription());
			System.out.println("  storage system " + s.getName() + ": state " + s.getState() + ", version " + s.getVersion()
					+ ", capacity " + s.getCapacity());
			print("pools", s.listStoragePools());
			print("volumes", s.listStorageVolumes());
			print("disks", s.listStorageDiskDrives());
			print("hosts", s.listPresentationTargetIds());
			print("presentations", s.listPresentationIds());
			print("folders", s.listAllFolderIds());
			print("controllers", s.listStorageControllers());
			print("controller shelves", s.listStorageControllerShelves());
			print("cabinets", s.listStorageCabinets());
			for (Iterator c = s.listStorageCabinets().iterator(); c.hasNext();)
				print("disk shelves", ((BorgStorageCabinet) s.getStorageCabinet((StorageCabinetId) c.next())).listStorageDiskShelves());
		}
		System.exit(0);
	}

	/**
	 * Reads the config, starts the handler and waits until discovery is complete and every discovered array
	 * has a fully initialized management path, or the timeout passes.
	 */
	public static BorgDeviceHandler start(File config, File persistTo, long timeoutMs) throws Exception {
		BaseConfigurationBean cb = BaseConfigurationBean.read(config);
		cb.setFile(persistTo);
		BorgDeviceHandler h = new BorgDeviceHandler();
		h.initialize((SalDeviceHandlerConfigurationBeanI) cb);
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end && !(h.storageSystemDiscoveryComplete()
				&& h.listManagementPaths(true).size() >= h.listDiscoveredManagementPaths().size()))
			Thread.sleep(200);
		return h;
	}

	static void print(String what, List items) {
		StringBuilder b = new StringBuilder("    " + what + ":");
		for (Iterator it = items.iterator(); it.hasNext();)
			b.append(' ').append(name(it.next()));
		System.out.println(b);
	}

	/** Elements and ids print their names where they have one. */
	static String name(Object o) {
		try {
			return String.valueOf(o.getClass().getMethod("getName").invoke(o));
		} catch (Exception e) {
			return String.valueOf(o);
		}
	}
}
