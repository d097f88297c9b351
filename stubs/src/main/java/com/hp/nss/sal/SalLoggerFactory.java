// Stand-in for the host's API: makes loggers that share one log and one level.
package com.hp.nss.sal;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * The log is the file named by system property sal.log.file (appended to), else stderr; the level
 * is system property sal.log.level (default 1). configure() changes both at run time.
 */
public class SalLoggerFactory {
	private static PrintStream ourOut = open(System.getProperty("sal.log.file"));
	private static int ourLevel = Integer.getInteger("sal.log.level", 1).intValue();
	private static int ourThreads;

	public static SalLoggerI getNewLogger(SalLogAreaEnum area, SalLogCategoryEnum category) {
		return new Logger(area + "/" + category);
	}

	/** logFile null means stderr. */
	public static synchronized void configure(String logFile, int level) {
		if (ourOut != System.err)
			ourOut.close();
		ourOut = open(logFile);
		ourLevel = level;
	}

	private static PrintStream open(String file) {
		try {
			return file == null ? System.err : new PrintStream(new FileOutputStream(file, true), true);
		} catch (IOException e) {
			System.err.println("Cannot open log " + file + ", using stderr: " + e);
			return System.err;
		}
	}

	private static synchronized void write(int level, String tag, String msg, Throwable t) {
		if (level > ourLevel)
			return;
		ourOut.println(LocalDateTime.now() + " " + level + " [" + tag + "] [" + Thread.currentThread().getName() + "] " + msg);
		if (t != null)
			t.printStackTrace(ourOut);
	}

	private static class Logger implements SalLoggerI {
		private final String myTag;

		Logger(String tag) {
			myTag = tag;
		}

		public void log1(String msg) {
			write(1, myTag, msg, null);
		}

		public void log2(String msg) {
			write(2, myTag, msg, null);
		}

		public void log3(String msg) {
			write(3, myTag, msg, null);
		}

		public void log4(String msg) {
			write(4, myTag, msg, null);
		}

		public void log(int level, String msg) {
			write(level, myTag, msg, null);
		}

		public void log(int level, String msg, Object element, String operation) {
			write(level, myTag, msg + " (" + operation + " on " + element + ")", null);
		}

		public boolean log4Enabled() {
			return getLogLevel() >= 4;
		}

		public int getLogLevel() {
			synchronized (SalLoggerFactory.class) {
				return ourLevel;
			}
		}

		public void logException(String msg, Throwable t) {
			write(1, myTag, "Exception: " + msg, t);
		}

		public void logIgnoredException(Exception e) {
			write(3, myTag, "Ignored exception:", e);
		}

		public void logIgnoredThrowable(Throwable t) {
			write(3, myTag, "Ignored throwable:", t);
		}

		public void eventable(Object id, SalEventableEnum event, String detail) {
			write(3, myTag, "Event " + event + " on " + id + (detail == null ? "" : ": " + detail), null);
		}

		public void garbageCollected(Object id) {
			write(4, myTag, "Garbage collected: " + id, null);
		}

		public void sendEvent(Object destination, int severity, String msgKey, String[] args) {
			write(2, myTag, "Send event to " + destination + ", severity " + severity + ": " + msgKey
					+ (args == null ? "" : " " + Arrays.asList(args)), null);
		}

		public void incrementThreadCount(String threadName) {
			synchronized (SalLoggerFactory.class) {
				write(4, myTag, "Thread started: " + threadName + ", threads=" + ++ourThreads, null);
			}
		}

		public void decrementThreadCount(String threadName) {
			synchronized (SalLoggerFactory.class) {
				write(4, myTag, "Thread ended: " + threadName + ", threads=" + --ourThreads, null);
			}
		}
	}
}
