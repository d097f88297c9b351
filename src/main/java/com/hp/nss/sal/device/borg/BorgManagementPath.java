/*
 * Keeps one storage system managed through a CvInstance by running a background thread that
 * refreshes it over and over. Callers ask for refreshes through refresh(), which can first run a
 * discovery pass on the CvInstance and then either queue a request or wait for one. Requests are
 * counted in pendingRefresh and marked served in refreshComplete, both guarded by syncObject, and
 * a sleeping refresh thread is interrupted so it acts on them sooner. Each pass reports its
 * outcome as a state event through sendRefreshEvent, and a failed refresh outside the unmanaged
 * state deletes the path. startRefreshes() must run before queued refreshes take effect.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.ManagementPathId;
import com.hp.nss.sal.ManagementPointStateEnum;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.device.SalManagementPath;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageSystemStateEnum;

public class BorgManagementPath extends SalManagementPath
{
	/**
	 * Builds the refresh thread but does not start it; startRefreshes() does that. The thread is
	 * named from the storage system that super() stores, so it is created after that call.
	 */
	public BorgManagementPath(ManagementPathId mpid, BorgStorageSystem bss, BorgDeviceHandlerInfo bdhInfo, CvInstance cv)
	{
		super(mpid, bss, bdhInfo);
		myRefreshLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.REFRESH);
		myCvInstance = cv;
		myRefreshTask = new RefreshManPath();
	}


	public String getDescription()
	{
		return "Management path to EVA using " + CvInstance.ourExtApiName + ", protocol: "
				+ myCvInstance.getBorgProtocol().toString();
	}


	void setDisabled(boolean disabled)
	{
		myDisabledFlag = disabled;
	}


	boolean isDisabled()
	{
		return myDisabledFlag;
	}


	@Override
	public String getPathDescription()
	{
		StorageSystemId ssid = mySalStorageSystem.getStorageSystemId();
		// Joins type, CvInstance name, array name and WWN with colons, e.g. type T, CvInstance
		// cv1, array a1 and WWN w give "T:cv1:a1:w".
		return ssid.getType().toString() + ":" + myCvInstance.getName() + ":" + ssid.getName() + ":" + ssid.getWwn();
	}


	public BorgStorageSystem getBorgStorageSystem()
	{
		return (BorgStorageSystem)getSalStorageSystem();
	}


	public ManagementPathId getManagementPathId()
	{
		return (ManagementPathId)getIdentifier();
	}


	public void startRefreshes()
	{
		// Starts the thread at most once; after removed() clears the task, this does nothing.
		if (myRefreshTask != null && refreshesStarted == false)
		{
			myRefreshTask.start();
			refreshesStarted = true;
		}
	}


	@Override
	public void refresh(boolean full, boolean block) throws SalServerException
	{
		// When the CvInstance is disabled, neither discovery nor a path refresh happens.
		if (myCvInstance.isDisabled())
			myRefreshLogger.log4("Ignoring refresh() request for " + getBorgStorageSystem().getName() + " because CvInstance is disabled.");
		else
		{
			myRefreshLogger.log4("Starting refresh() for " + getBorgStorageSystem().getName() + " [full=" + Boolean.toString(full) + ", block=" + Boolean.toString(block)
					+ "]");

			if (full)
			{
				myRefreshLogger.log4("Doing discovery refresh() for " + getBorgStorageSystem().getName() + " because full refresh was requested.");
				// A full request first rediscovers through the CvInstance, passing block along,
				// before the path itself is refreshed.
				myCvInstance.discoveryRefresh(block);
			}

			// Until startRefreshes() has run, or after removed(), only the discovery step above
			// takes effect.
			if (myRefreshTask != null && refreshesStarted == true)
			{
				// Blocking callers wait until the thread finishes a pass that covers their
				// request; other callers only queue it.
				if (block)
					myRefreshTask.refreshNowAndWait(full);

				else
					myRefreshTask.scheduleRefreshDoNotBlock(full);
			}
		}
	}


	/**
	 * Drops the reference so later refresh() and startRefreshes() calls no longer reach the
	 * thread; the running thread itself is not interrupted here.
	 */
	public void removed()
	{
		if (myRefreshTask != null)
		{
			myRefreshTask = null;
		}
	}


	/**
	 * Background loop that refreshes the storage system and then sleeps for the refresh interval
	 * or the discovery period; callers cut the sleep short by interrupting it.
	 */
	class RefreshManPath extends Thread
	{
		RefreshManPath()
		{
			super(BorgDeviceHandler.ourThreadGroup, "Refresh:" + getBorgStorageSystem().getName());
		}


		/**
		 * Increment the internal "refresh pending" counter, and return without blocking the calling thread.
		 */
		void scheduleRefreshDoNotBlock(boolean force)
		{
			synchronized (syncObject)
			{
				// forceNext is only ever raised here; refreshComplete() lowers it after a pass.
				if (force)
					forceNext = force;
				pendingRefresh++;
				// Interrupts only while the thread is flagged as sleeping, so the wake-up targets
				// its sleep rather than work in progress.
				if (myRefreshThreadSleeping)
				{
					this.interrupt();
				}

				myRefreshLogger.log4("scheduleRefreshDoNotBlock: done for " + getBorgStorageSystem().getName() + ", next refresh force Low Level = " + forceNext);
			}
		}


		void refreshNowAndWait(boolean force)
		{
			long lastLogTime;
			int refreshNum = 0;

			synchronized (syncObject)
			{
				if (force)
					forceNext = force;
				pendingRefresh++;
				// Remembers this request's number: with pendingRefresh at 4 and refreshComplete at
				// 3, the caller waits until a pass ends and copies 4 or more into refreshComplete.
				refreshNum = pendingRefresh;
				if (myRefreshThreadSleeping)
				{
					this.interrupt();
				}

				myRefreshLogger.log4("refreshNowAndWait: calling waitForCurrentRefreshToEnd() for " + getBorgStorageSystem().getName());
			}

			lastLogTime = System.currentTimeMillis();
			// Polls every 500 ms rather than waiting on syncObject; the wait also ends once the
			// path is deleted, so a deleted path does not hang the caller.
			while (refreshNum > refreshComplete && !isDeleted())
			{
				lastLogTime = logEvery10s(lastLogTime, "refreshNowAndWait: waiting for new refresh to end for " + getBorgStorageSystem().getName());

				try
				{
					Thread.sleep(500);
				}
				catch (Exception ignore)
				{}
			}

			myRefreshLogger.log4("refreshNowAndWait: done for " + getBorgStorageSystem().getName());
		}


		private void refreshComplete()
		{
			synchronized (syncObject)
			{
				// Every request counted by the time a pass ends is marked served by that pass, and
				// the end time becomes the new key for sendRefreshEvent.
				refreshComplete = pendingRefresh;
				forceNext = false;
				myLastRefreshEnded = System.currentTimeMillis();
			}
		}


		private boolean refreshIsPending()
		{
			synchronized (syncObject)
			{
				return refreshComplete < pendingRefresh;
			}
		}


		private void goToSleep(String info, int seconds, boolean logIt)
		{
			synchronized (syncObject)
			{
				// The flag is set under the lock, so a scheduler that sees it knows an interrupt
				// will cut this sleep short.
				myRefreshThreadSleeping = true;
				setThreadState((info + seconds + "s"), logIt);
			}
			try
			{
				// For example, 60 seconds becomes 60000 ms.
				long ms = (long)(seconds * 1000);
				sleep(ms);
			}
			catch (InterruptedException e)
			{
				myRefreshLogger.log4("RefreshManPath interrupted for " + getBorgStorageSystem().getName());
			}
			synchronized (syncObject)
			{
				myRefreshThreadSleeping = false;
			}
		}


		public void run()
		{
			try
			{
				myRefreshLogger.incrementThreadCount(CvInstance.ourExtApiName + " management path for EVA " + getBorgStorageSystem().getName());
				setThreadState("starting", true);
				// The first pass is always a full refresh.
				forceNext = true;
				// Loops until the CvInstance is disabled or, through the break below, the path is
				// deleted.
				while (!myCvInstance.isDisabled())
				{
					boolean force = false;

					// After a failure the loop waits one discovery period unless a request is
					// queued, and either way it retries with a full refresh.
					if (getRefreshFailureCount() > 0)
					{
						if (!refreshIsPending())
							goToSleep("failed, sleeping ", myCvInstance.getDiscoveryPeriodSec(), false);
						force = true;
					}
					else if (myDisabledFlag)
					{
						// While disabled, queued requests are marked served without any refresh,
						// so waiting callers are released.
						refreshComplete();
						goToSleep("disabled, sleeping ", myCvInstance.getDiscoveryPeriodSec(), true);
						force = true;
					}

					try
					{
						// Breaking here still runs the finally block, so waiters are released.
						if (isDeleted())
							break;
						if (!myDisabledFlag)
						{
							if (forceNext)
								force = true;
							if (force)
								setThreadState("fullRefresh", true);
							else
								setThreadState("incRefresh", true);

							if (getBorgStorageSystem().refresh(force))
							{
								incrementRefreshedCount();
								// The NORMAL event goes out on the first successful refresh or on
								// recovery after failures.
								if (getRefreshCount() == 1 || getRefreshFailureCount() > 0)
									sendRefreshEvent(ManagementPointStateEnum.NORMAL, myRefreshLogger);
								myAmUnmanaged = false;
							}
							else
							{
								// A false result in the unmanaged state is logged once and keeps
								// the path; any other false result deletes the path through
								// setDeleted().
								if (getBorgStorageSystem().getState().equals(StorageSystemStateEnum.UNMANAGED))
								{
									if (!myAmUnmanaged)
									{
										myRefreshLogger.log3(getName() + " refresh aborted: unmanaged.");
										myAmUnmanaged = true;
									}
								}
								else
								{
									myAmUnmanaged = false;
									setDeleted();
								}

								// Failure events go out only once getRefreshCount() is above zero,
								// choosing unmanaged, authorization failure, insufficient
								// privilege or plain failure in that order.
								if (getRefreshCount() > 0)
								{
									if (myAmUnmanaged)
										sendRefreshEvent(ManagementPointStateEnum.UNMANAGED, myRefreshLogger);
									else if (myCvInstance.authorizationFailure())
										sendRefreshEvent(ManagementPointStateEnum.AUTHORIZATION_FAILURE, myRefreshLogger);
									else if (myCvInstance.isufficentPriv())
										sendRefreshEvent(ManagementPointStateEnum.ISUFFICIENT_PRIV, myRefreshLogger);
									else
										sendRefreshEvent(ManagementPointStateEnum.FAILED, myRefreshLogger);
								}
								// The raised failure count makes the next loop pass wait one
								// discovery period before it retries.
								incrementRefreshFailureCount();
							}
						}
					}
					catch (Exception e)
					{
						myRefreshThreadSleeping = false;

						// Exceptions while the CvInstance is disabled are neither logged nor
						// counted as failures.
						if (!myCvInstance.isDisabled())
						{
							myRefreshLogger.logException("", e);
							incrementRefreshFailureCount();
							sendRefreshEvent(ManagementPointStateEnum.FAILED, myRefreshLogger);
						}
					}
					catch (Error err)
					{
						myRefreshThreadSleeping = false;
						err.printStackTrace();
						incrementRefreshFailureCount();
						sendRefreshEvent(ManagementPointStateEnum.FAILED, myRefreshLogger);
					}
					finally
					{
						// Always marks the pass complete, even after an exception, a break or an
						// Error, so refreshNowAndWait callers can return.
						refreshComplete();
					}

					// After an unmanaged result the interval sleep is skipped; the raised failure
					// count makes the next pass sleep the discovery period instead.
					if (!myDisabledFlag && !myAmUnmanaged)
					{
						try
						{
							setThreadState("refreshDone, sleeping " + myCvInstance.getStorageSystemRefreshPeriodSec() + "s", false);
							myRefreshThreadSleeping = true;
							// sleep takes milliseconds, so this uses the interval getter rather
							// than the seconds value shown in the state label.
							sleep(myCvInstance.getStorageSystemRefreshInterval());
							myRefreshThreadSleeping = false;
						}
						catch (Exception e)
						{
							myRefreshThreadSleeping = false;
							myRefreshLogger.log4("RefreshManPath interrupted for " + getBorgStorageSystem().getName());
						}
					}
				}
				setThreadState("exit", true);

			}
			finally
			{
				myRefreshLogger.decrementThreadCount(CvInstance.ourExtApiName + " management path for EVA " + getBorgStorageSystem().getName());

			}
		}


		/**
		 * Builds a label such as "[cv:array:wwn] :incRefresh,ref=3,fails=0" and sets it as the
		 * calling thread's name, so thread dumps show what the loop is doing. Any exception is
		 * printed and swallowed, so status reporting never ends the loop.
		 */
		void setThreadState(String state, boolean logIt)
		{
			try
			{
				StringBuffer sb = new StringBuffer("[" + myCvInstance.getName() + ":" + getBorgStorageSystem().getName() + ":"
						+ getBorgStorageSystem().getWwn().toString() + "] :" + state);

				if (getRefreshFailureCount() > 0)
				{
					sb.append(",failing");
				}
				sb.append(",ref=" + getRefreshCount());
				sb.append(",fails=" + getRefreshFailureCount());
				if (myCvInstance.isDisabled())
				{
					sb.append(",disabled");
				}
				if (myAmUnmanaged)
				{
					sb.append(",unmanaged");
				}
				if (myRefreshThreadSleeping)
				{
					sb.append(",sleeping");
				}

				if (logIt)
					myRefreshLogger.log4(sb.toString());
				Thread.currentThread().setName(sb.toString());
			}
			catch (Exception ex)
			{
				ex.printStackTrace(); // Just in case ...
			}
		}


		/**
		 * Returns the time of the last log line: with lastLogTime at 0 and the clock at 10001 ms
		 * it logs and returns 10001; at 9000 ms it returns 0 unchanged.
		 */
		long logEvery10s(long lastLogTime, String msg)
		{
			if (System.currentTimeMillis() - lastLogTime > 10000)
			{
				myRefreshLogger.log4(msg);
				return System.currentTimeMillis();
			}
			else
				return lastLogTime;
		}


		/**
		 * Set after an unmanaged result so the log line appears only once and the interval sleep
		 * is skipped; cleared by a success or by deletion.
		 */
		private boolean myAmUnmanaged = false;
		private boolean forceNext = false;
		/**
		 * volatile because the refresh thread and the schedulers both read it, partly outside
		 * syncObject.
		 */
		private volatile boolean myRefreshThreadSleeping = false;
		/**
		 * A request is pending while refreshComplete is below pendingRefresh.
		 */
		private int pendingRefresh = 0;
		private int refreshComplete = 0;
		private Object syncObject = new Object();
	}


	void sendRefreshEvent(ManagementPointStateEnum mpStat, SalLoggerI salLogger)
	{
		// At most one event is sent per value of myLastRefreshEnded. While both are equal, nothing
		// is sent; the marker starts below 0, so the first pass, ended at 0, sends one. A state
		// matching no branch sends nothing and leaves the marker unchanged.
		if (myLastRefreshEvent != myLastRefreshEnded)
		{
			// Any Throwable from event sending is logged and ignored, so the refresh loop keeps
			// running.
			try
			{
				BorgStorageSystem bss = getBorgStorageSystem();

				if (mpStat.equals(ManagementPointStateEnum.UNMANAGED))
				{
					salLogger.eventable(bss.getStorageSystemId(), SalEventableEnum.OBJECT_UNMANAGED, "array attached to " + CvInstance.ourExtApiName + " instance called "
							+ bss.myCvInstance.getName() + " is not unmanaged by it");
					salLogger.sendEvent(getBorgStorageSystem().getStorageSystemId(), 2, "sal.storagesystem.refresh.unmanaged", null);
					myLastRefreshEvent = myLastRefreshEnded;
				}
				else if (mpStat.equals(ManagementPointStateEnum.AUTHORIZATION_FAILURE))
				{
					salLogger.eventable(bss.getStorageSystemId(), SalEventableEnum.SECURITY_VIOLATION, "array attached to " + CvInstance.ourExtApiName + " instance called "
							+ bss.myCvInstance.getName() + " authentication failure");
					salLogger.sendEvent(getBorgStorageSystem().getStorageSystemId(), 2, "sal.storagesystem.refresh.unauthorized", null);
					myLastRefreshEvent = myLastRefreshEnded;
				}
				else if (mpStat.equals(ManagementPointStateEnum.FAILED))
				{
					salLogger.eventable(bss.getStorageSystemId(), SalEventableEnum.HANDLED_EXCEPTION, "array attached to " + CvInstance.ourExtApiName + " instance called "
							+ bss.myCvInstance.getName() + " failure to refresh");
					salLogger.sendEvent(getBorgStorageSystem().getStorageSystemId(), 2, "sal.storagesystem.refresh.failed", null);
					myLastRefreshEvent = myLastRefreshEnded;
				}
				else if (mpStat.equals(ManagementPointStateEnum.ISUFFICIENT_PRIV))
				{
					salLogger.eventable(bss.getStorageSystemId(), SalEventableEnum.SECURITY_VIOLATION, "array attached to " + CvInstance.ourExtApiName + " instance called "
							+ bss.myCvInstance.getName() + " insufficient privilege");
					salLogger.sendEvent(getBorgStorageSystem().getStorageSystemId(), 2, "sal.storagesystem.refresh.isufficient_priv", null);
					myLastRefreshEvent = myLastRefreshEnded;
				}
				else if (mpStat.equals(ManagementPointStateEnum.NORMAL))
				{
					salLogger.eventable(bss.getStorageSystemId(), SalEventableEnum.OBJECT_UNMANAGED, "array attached to " + CvInstance.ourExtApiName + " instance called "
							+ bss.myCvInstance.getName() + " is managed here");
					salLogger.sendEvent(getBorgStorageSystem().getStorageSystemId(), 3, "sal.storagesystem.discovered", null);
					myLastRefreshEvent = myLastRefreshEnded;
				}
			}
			catch (Throwable t)
			{
				myRefreshLogger.logIgnoredThrowable(t);
			}
		}
	}


	/**
	 * Runs under this object's lock: removes the path from its CvInstance, deletes the storage
	 * system, logs the deletion, then marks the path deleted; isDeleted() then ends the refresh
	 * loop and any waits.
	 */
	@Override
	public synchronized void setDeleted()
	{
		// Remove this path from its CvInstance
		getBorgStorageSystem().myCvInstance.removeBorgManagementPath(getManagementPathId());

		BorgStorageSystem bss = getBorgStorageSystem();

		bss.setDeleted();

		myRefreshLogger.eventable(bss.getStorageSystemId(), SalEventableEnum.OBJECT_DELETED, "array attached to " + CvInstance.ourExtApiName + " instance called "
				+ bss.myCvInstance.getName() + " is no longer found from here");

		super.setDeleted();
	}


	void updateConfigBean()
	{
		getBorgStorageSystem().updateConfigBean();
	}


	public void refreshLicenseInfo()
	{
		getBorgStorageSystem().refreshLicenseInfo();
	}


	/**
	 * Only logs the collection; super.finalize() runs even if logging fails.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			myRefreshLogger.log4("BorgManagementPath " + getName() + " is being garbage collected");
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Set to null by removed(), after which startRefreshes() and refresh() no longer reach the
	 * thread.
	 */
	RefreshManPath myRefreshTask = null;

	private SalLoggerI myRefreshLogger;

	/**
	 * Makes sure the thread is started only once; while false, refresh() queues nothing.
	 */
	private boolean refreshesStarted = false;

	private CvInstance myCvInstance;

	/**
	 * Set by setDisabled(); while true, the loop marks requests served without refreshing.
	 */
	private boolean myDisabledFlag = false;

	private long myLastRefreshEnded = 0;

	private long myLastRefreshEvent = -1;
}
