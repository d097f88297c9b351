// Stand-in for the host's API: base of a storage system's performance monitor (id and name).
package com.hp.nss.sal.device;

import com.hp.nss.sal.BaseSystemElement;
import com.hp.nss.storage.PerformanceMonitor;

public abstract class SalPerformanceMonitor extends BaseSystemElement implements PerformanceMonitor {
	public SalPerformanceMonitor(String uid, String name) {
		super(uid, name);
	}
}
