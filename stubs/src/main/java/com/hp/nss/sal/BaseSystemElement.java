// Stand-in for the host's API: root of the host's elements (id, name, count of live elements).
package com.hp.nss.sal;

import com.hp.nss.sal.exception.SalServerException;
import java.util.concurrent.atomic.AtomicLong;

public class BaseSystemElement {
	private static final AtomicLong ourCount = new AtomicLong();
	private final Object myId;
	protected String name;

	protected BaseSystemElement(Object id, String name) {
		myId = id;
		this.name = name;
		ourCount.incrementAndGet();
	}

	/** Elements constructed and not yet garbage collected. */
	public static long getSystemElementCount() {
		return ourCount.get();
	}

	public Object getIdentifier() {
		return myId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws SalServerException {
		this.name = name;
	}

	protected void finalize() throws Throwable {
		ourCount.decrementAndGet();
	}
}
