// Stand-in for the host's API: a reentrant readers-writer lock.
package com.hp.nss.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Many readers or one writer. A thread may nest locks of either kind; unlock() releases the
 * thread's most recent one. A writer may read, and a sole reader may start writing.
 */
public class ReadWriteLock {
	private final HashMap myHeld = new HashMap(); // Thread -> ArrayList of Boolean (true = write)
	private Thread myWriter;
	private int myReads;

	public synchronized void lockRead() {
		Thread me = Thread.currentThread();
		while (myWriter != null && myWriter != me)
			waitUninterruptibly();
		myReads++;
		held(me).add(Boolean.FALSE);
	}

	public synchronized void lockWrite() {
		Thread me = Thread.currentThread();
		while ((myWriter != null && myWriter != me) || myReads > count(me, Boolean.FALSE))
			waitUninterruptibly();
		myWriter = me;
		held(me).add(Boolean.TRUE);
	}

	public synchronized void unlock() {
		Thread me = Thread.currentThread();
		ArrayList held = (ArrayList) myHeld.get(me);
		if (held == null)
			throw new IllegalMonitorStateException("unlock() without a lock");
		if (held.remove(held.size() - 1) == Boolean.FALSE)
			myReads--;
		else if (count(me, Boolean.TRUE) == 0)
			myWriter = null;
		if (held.isEmpty())
			myHeld.remove(me);
		notifyAll();
	}

	private ArrayList held(Thread t) {
		ArrayList held = (ArrayList) myHeld.get(t);
		if (held == null)
			myHeld.put(t, held = new ArrayList());
		return held;
	}

	private int count(Thread t, Boolean kind) {
		ArrayList held = (ArrayList) myHeld.get(t);
		int n = 0;
		for (int i = 0; held != null && i < held.size(); i++)
			n += held.get(i) == kind ? 1 : 0;
		return n;
	}

	private void waitUninterruptibly() {
		try {
			wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
