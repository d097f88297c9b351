// Stand-in for the host's API: a levelled log for one area and category.
package com.hp.nss.sal;

/**
 * Level 1 is the most important and 4 the most detailed; a line is written when its level is at
 * most the configured one. Ids are any element id.
 */
public interface SalLoggerI {
	void log1(String msg);

	void log2(String msg);

	void log3(String msg);

	void log4(String msg);

	void log(int level, String msg);

	void log(int level, String msg, Object element, String operation);

	boolean log4Enabled();

	int getLogLevel();

	void logException(String msg, Throwable t);

	void logIgnoredException(Exception e);

	void logIgnoredThrowable(Throwable t);

	void eventable(Object id, SalEventableEnum event, String detail);

	void garbageCollected(Object id);

	void sendEvent(Object destination, int severity, String msgKey, String[] args);

	void incrementThreadCount(String threadName);

	void decrementThreadCount(String threadName);
}
