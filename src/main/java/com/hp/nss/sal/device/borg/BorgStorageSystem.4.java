package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BasePresentationTargetSet;
import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.FcPort;
import com.hp.nss.storage.MirrorMOpEnum;
import com.hp.nss.storage.PreferredPortEnum;
import com.hp.nss.storage.PresentationTarget;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.PresentationTargetType;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.ReplicaType;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSynchronizedId;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.XmlHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Storage system backed by an appliance connection. Volumes, DR groups and synchronizations are
 * cached here, keyed by their ids.
 */
public class BorgStorageSystem extends BaseStorageSystem
	implements StorageSystem
{

	private String  myHsvId = null;

	private String  myHostFolderHsvId = "0404040404040404040404040404040404040404"; //default host folder

	private SalLoggerI		myLogger;
	CvInstance		myCvInstance = null;

	/**
	 * Left at 1, this lets maxDrGroupsReached compare against getMaxDrVDs() instead of refusing
	 * outright.
	 */
	private int myCaLicFeature = 1;

	//start of collections used to cache the volumes contained in the array
	UnlockableProtectedHashMap myStorageVolumesCache = new UnlockableProtectedHashMap();
    

    
	UnlockableProtectedHashMap myDrmGroupsCache = new UnlockableProtectedHashMap();


	private UnlockableProtectedHashMap myStorageSynchronizedCache = new UnlockableProtectedHashMap();
	//end of collections used to cache the volumes


	boolean maxDrGroupsReached()
	{
		int curDrVds = 0;
		// Any licence feature value other than 1 means no more DR groups can be created.
		if (myCaLicFeature != 1)
			return true;

		Iterator vdIt = myStorageVolumesCache.keySet().iterator();
		while (vdIt.hasNext())
		{
			BorgStorageVolume bsv =(BorgStorageVolume)myStorageVolumesCache.get(vdIt.next());
			if (bsv != null && bsv.myBdrg != null)
				curDrVds++;
		}
		// The limit is checked against the number of cached DR groups, not against the volume
		// count from the loop above.
		return (myDrmGroupsCache.size() >= getMaxDrVDs());
	}


	public StorageSynchronizedId createReplica
	(StorageVolumeId sourceSvid, StoragePoolId targetSpid, String targetVolName, CopyType ct, boolean block)
		throws SystemElementNotFoundException, SalServerException
	{
		if (myCvInstance.isDisabled())
			throw new SalServerException("Appliance is disabled", 2310399385399197731L);

		//check to see that ct is valid for eva
		if (!CopyType.SNAPSHOT_DEFAULT.equals(ct) &&
			!CopyType.SNAPSHOT_FULLY_ALLOCATED.equals(ct) &&
			!CopyType.SNAPSHOT_SPACE_EFFICIENT.equals(ct) &&
			!CopyType.CLONE.equals(ct) &&
			!CopyType.MIRROR_CLONE.equals(ct))
			throw new SalServerException("ct must be a snapshot or clone type",
							2310364201027109406L);

		BorgStorageVolume bsv = null;
		bsv = (BorgStorageVolume)myStorageVolumesCache.get(sourceSvid);

		if (bsv == null)
		{
			throw new SystemElementNotFoundException
				("Source StorageVolume could not be found",
					2310399385399197700L);
		}

		// Passing null as the RAID level leaves its choice to the volume's replicate call.
		return bsv.replicate(targetSpid, targetVolName, ct, null, block);
	}

	public StorageSynchronizedId createReplica(StorageVolumeId sourceSvid, StorageVolumeId targetContainer, CopyType ct,
			boolean block) throws SystemElementNotFoundException, SalServerException
	{
		if (myCvInstance.isDisabled())
			throw new SalServerException("Appliance is disabled", 2310399385399197731L);

		BorgStorageVolume bsv = null;
		bsv = (BorgStorageVolume)myStorageVolumesCache.get(sourceSvid);

		if (bsv == null)
		{
			throw new SystemElementNotFoundException("Source StorageVolume could not be found",
				2310399385399197700L);
		}

		// Only original volumes and mirror clones can be copied into a container. The copy type is
		// not checked in this overload.
		if (!bsv.getStorageVolumeId().getType().equals(StorageVolumeType.ORIGINAL)
				&& !bsv.getStorageVolumeId().getType().equals(StorageVolumeType.MIRROR_CLONE))
		{
			throw new SalServerException("Source of replication must be an original VD",
					2310364201027108887L);
		}
		BorgStorageVolume tcon = (BorgStorageVolume)myStorageVolumesCache.get(targetContainer);

		if (tcon == null)
		{
			throw new SystemElementNotFoundException("Target container could not be found",
				2310399385399197700L);

		}
		// The target must already exist as an EVA container volume in the cache.
		if (!tcon.getStorageVolumeId().getType().equals(StorageVolumeType.EVA_CONTAINER))
		{
			throw new SalServerException("Target of replication must be a container",
					2310364201027108887L);
		}
		return bsv.replicateToContainer(targetContainer, ct, block);
	}

	public StorageSynchronizedId createReplica
		(StorageVolumeId sourceSvid, StoragePoolId targetSpid, String targetVolName, CopyType ct, RaidLevel raidLevel,
			boolean block) throws SystemElementNotFoundException, SalServerException
	{
		if (myCvInstance.isDisabled())
			throw new SalServerException("Appliance is disabled", 2310399385399197731L);

		//check to see that ct is valid for eva
		if (!CopyType.SNAPSHOT_DEFAULT.equals(ct) &&
			!CopyType.SNAPSHOT_FULLY_ALLOCATED.equals(ct) &&
			!CopyType.SNAPSHOT_SPACE_EFFICIENT.equals(ct) &&
			!CopyType.CLONE.equals(ct) &&
			!CopyType.MIRROR_CLONE.equals(ct))
			throw new SalServerException("ct must be a snapshot or clone type",
							2310364201027109406L);

		BorgStorageVolume bsv = null;
		bsv = (BorgStorageVolume)myStorageVolumesCache.get(sourceSvid);

		if (bsv == null)
		{
			throw new SystemElementNotFoundException("Source StorageVolume could not be found",
					2310399385399197700L);
		}
		return bsv.replicate(targetSpid, targetVolName, ct, raidLevel, block);
	}

	public StorageSynchronizedId createReplica
			(String associationName, StorageVolumeId sourceSvid, StorageSystemId targetSsid, StoragePoolId targetSpid,
			 String targetVolName, CopyType ct, boolean block)
	throws SystemElementNotFoundException, SalServerException
	{
		boolean linkDownAutoSuspend = false;
		PreferredPortEnum prefPort = PreferredPortEnum.PREFPORT_NONE;
		StoragePoolId logDiskPoolid = null;
		RaidLevel destVdRaidLevel = RaidLevel.SAME;
		long maxLogDiskSizeMb = 0;
		// Delegates with defaults: same RAID level, no log-disk pools, log size 0, no preferred
		// port and no link-down auto-suspend.
		return createReplica(associationName, sourceSvid, targetSsid, targetSpid, targetVolName, destVdRaidLevel, ct,
				logDiskPoolid, null, maxLogDiskSizeMb, prefPort, linkDownAutoSuspend);
	}

	public StorageSynchronizedId createReplica
			(String associationName, StorageVolumeId sourceSvid, StorageSystemId targetSsid, StoragePoolId targetSpid,
			 String targetVolName, RaidLevel raidlevel, CopyType ct,
			 StoragePoolId srcLogDiskPoolid, StoragePoolId destLogDiskPoolid, long maxLogDiskSizeMb,
			PreferredPortEnum prefPort, boolean linkDownAutoSuspend)
			throws
			SystemElementNotFoundException, SalServerException,
			SalServerException
	{
		if (myCvInstance.isDisabled())
			throw new SalServerException("Appliance is disabled", 2310399385399197731L);

		// Remote replicas accept only REMOTE_COPY_DEFAULT.
		if (!ct.equals(CopyType.REMOTE_COPY_DEFAULT))
		{
			SalServerException rfe = new SalServerException("createReplica failed - only CopyType: " +
					CopyType.REMOTE_COPY_DEFAULT + ", currently supported", 2310364201027109406L);
			throw rfe;
		}

		return doSyncDrm(associationName, sourceSvid, targetSsid, targetSpid, targetVolName, raidlevel,
				ct, srcLogDiskPoolid, destLogDiskPoolid, maxLogDiskSizeMb, prefPort, linkDownAutoSuspend);

	}

	public String multipleMirrorOperator(List svids, MirrorMOpEnum operation, boolean throwExceptionOnError)
			throws SalServerException
	{
		if (svids.size() < 1)
			throwSSException("multipleMirrorOperator() no mirrorclones were specified.",
					2310364201027108887L);

		String overallCVStatusStr = "";
		String operationStr = "";
		// Only operation values 0 to 2 are named. Any other value leaves operationtype empty in
		// the result XML.
		switch (operation.getValue())
		{
			case 0 : operationStr = "fracturemirror"; break;
			case 1 : operationStr = "resyncmirror"; break;
			case 2 : operationStr = "detachmirror"; break;
			default : break;
		}
		StringBuffer allResults = new StringBuffer();
		StringBuffer failures = new StringBuffer();
		if (arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_MULTIMIRROR_CLONE_OPERATIONS))
		{
			myLogger.log4("multipleMirrorOperator() called and multi operations _are_ available");

			BorgConnection connection = null;
			try
			{
				ArrayList mirrorList = new ArrayList();
				HashMap idMap = new HashMap();
				int hexIdLen = 0;

				Iterator svit = svids.iterator();
				while (svit.hasNext())
				{
					StorageVolumeId svid = (StorageVolumeId)svit.next();
					BorgStorageVolume bsv = (BorgStorageVolume)myStorageVolumesCache.get(svid);
					if (bsv == null) throwSSException("multipleMirrorOperator() " +
							svid.getName() + " not found.", 2310364201027108887L);
					if (!bsv.getType().equals(StorageVolumeType.MIRROR_CLONE))
						throwSSException("multipleMirrorOperator() " +
								bsv.getName() + " not a mirrorclone.", 2310364201027108887L);

					mirrorList.add(bsv);
					hexIdLen = bsv.getHsvHexId().length();
					idMap.put(bsv.getHsvHexId(), svid);
				}

				connection = myCvInstance.getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
				if (!connection.connect())
					throwSSEConnectionException("multipleMirrorOperator", null);

				BorgTransaction transaction = new BorgTransaction(connection);
				if (!transaction.execTransaction(
						BorgMessages.getMultipleMirrorRequest
								(this, mirrorList, operation)))
				{
					// A failed transaction does not stop result parsing. A non-empty
					// overallCVStatusStr makes the method throw at the end, whatever
					// throwExceptionOnError says.
					overallCVStatusStr = "<multimirrorresult><multimirrorstatuscode>"+
							transaction.getResponseCode()+"</multimirrorstatuscode>"+
							"<multimirrordescription>"+transaction.getResponseDecription()+"</multimirrordescription>"+
							"</multimirrorresult>";
				}
				List results = XmlHelper.listElementValues(transaction.getSOAPResponse(), "mirroritemresult");
				if (results.size() < 1)
					throwSSException("multipleMirrorOperator() " + operation.toString() + " failed: " +
							getName() + " " + CvInstance.ourExtApiName +
							" error: mirroritemresult(s) were not returned.", 52776558133248L);

				Iterator resultsIt = results.iterator();
				int offset = 0;
				while (resultsIt.hasNext())
				{
					String res = (String)resultsIt.next();
					String statusCode = XmlHelper.getFirstElementValue(res, "statuscode");
					String statusDesc = "success";
					// Array status codes 0, 10073 and 10074 all count as success and are reported
					// as "0". Any other code, or no code, is a failure, and its statusdesc is
					// copied into the result.
					if (statusCode != null &&
							(statusCode.equals("0") ||
									statusCode.equals("10073") ||
									statusCode.equals("10074")))
						statusCode = "0";
					else statusDesc = XmlHelper.getFirstElementValue(res, "statusdesc");

					String mirrorId = tidyHexId(XmlHelper.getFirstElementValue(res, "mirrorid"));
					// The returned mirror id is upper-cased and stripped of dashes, then only its
					// last hexIdLen characters are kept for the lookup. hexIdLen comes from the
					// last requested volume, so this works only while all hex ids have the same
					// length.
					String mirrorHexId = mirrorId.substring(mirrorId.length()-hexIdLen);
					StorageVolumeId mid = (StorageVolumeId)idMap.get(mirrorHexId);
					// If the trimmed id does not match an idMap key (the keys are getHsvHexId() as
					// it stands, untidied), the result is matched to the request at the same
					// position. This relies on results coming back in request order.
					if (mid == null) mid = (StorageVolumeId)svids.get(offset);
					String resXml = "<mirroritemresult><mirrorid>"+mid.getSystemId().toString()+"</mirrorid>"+
							"<mirrorname>"+mid.getName()+"</mirrorname>"+
							"<operationtype>"+operationStr+"</operationtype>"+
							"<statuscode>"+statusCode+"</statuscode><statusdesc>"+statusDesc+"</statusdesc></mirroritemresult>";
					allResults.append(resXml);

					// After the normalisation above, only "0" can pass here. Everything else is
					// logged and added to failures.
					if (statusCode != null &&
							(statusCode.equals("0") || statusCode.equals("10073") ||
									statusCode.equals("10074")))
					{
						myLogger.log4(mid.getName() + " multipleMirrorOperator() " +
								operation.toString() + " success.");

					} else
					{
						myLogger.log1(mid.getName() + " multipleMirrorOperator()" +
								operation.toString() + " failed: " + res);
						failures.append(resXml);
					}
					offset++;
				}

				// Refreshes both ends of every mirror relationship of each requested volume over
				// the same connection, so cached state shows the operation's outcome. A refresh
				// error is logged and skipped so the other volumes are still refreshed.
				svit = svids.iterator();
				while (svit.hasNext())
				{
					StorageVolumeId svid = (StorageVolumeId) svit.next();
					try
					{
						List stsys = listMirrorStorageSynchronizedForSv(svid);
						Iterator stsyIt = stsys.iterator();
						while (stsyIt.hasNext())
						{
							BorgStorageSynchronized bstsy = (BorgStorageSynchronized) stsyIt.next();
							BorgStorageVolume src = bstsy.getSourceBorgStorageVolume();
							BorgStorageVolume trg = bstsy.getTargetBorgStorageVolume();
							if (src != null) src.refreshFromArray(connection);
							if (trg != null) trg.refreshFromArray(connection);
						}
					} catch (Exception ignore)
					{
						myLogger.logIgnoredException(ignore);
					}
				}
			} catch (BadConnection bc)
			{
				throwSSEConnectionException("multipleMirrorOperator", bc);
			} finally
			{
				if (connection != null) connection.disconnect();
			}
		} else
		{
			myLogger.log4("multipleMirrorOperator() called, reverting to sequential calls due to ");

			Iterator svit = svids.iterator();
			while (svit.hasNext())
			{
				StorageVolumeId svid = (StorageVolumeId)svit.next();
				List stsys = listMirrorStorageSynchronizedForSv(svid);
				Iterator stsyIt = stsys.iterator();
				while (stsyIt.hasNext())
				{
					BorgStorageSynchronized bstsy = (BorgStorageSynchronized)stsyIt.next();
					String statusCode = "0";
					String statusDesc = "success";
					// In the sequential path, every relationship found for a volume gets its own
					// result item, tagged with the requested volume's id and name.
					String mirrorId = svid.getSystemId().toString();
					String mirrorName = svid.getName();
					try
					{
						if (operation.equals(MirrorMOpEnum.FRACTURE))
							bstsy.fracture();
						else if (operation.equals(MirrorMOpEnum.RESYNC))
							bstsy.resync();
						else if (operation.equals(MirrorMOpEnum.DETACH))
							bstsy.detach();
					} catch (SalServerException sse) {
						// Status is parsed from the exception text. For a message ending
						// "Code=600054, Description=xyz", the code is "600054" and the description
						// is "xyz". If "Code=" is missing, the code is "" and the item counts as a
						// failure.
						statusCode = getTokenFromSse("Code=", false, sse);
						statusDesc = getTokenFromSse("Description=", true, sse);
					}
					String resXml = "<mirroritemresult><mirrorid>" + mirrorId + "</mirrorid>" +
							"<mirrorname>" + mirrorName + "</mirrorname>" +
							"<operationtype>" + operationStr + "</operationtype>" +
							"<statuscode>" + statusCode + "</statuscode><statusdesc>" + statusDesc +
							"</statusdesc></mirroritemresult>";
					allResults.append(resXml);
					if (!statusCode.equals("0"))
						failures.append(resXml);
				}
			}
		}

		// The overall status block always comes last, after the per-item results.
		allResults.append(overallCVStatusStr);
		if (overallCVStatusStr.length() != 0)
		{
			myLogger.log1("multipleMirrorOperator has failed!! " + allResults);
			SalServerException e = new SalServerException(allResults.toString(), 52776558133248L);
			throw e;
		}

		// Any failure appended to failures makes its length well above 1, so one failed item is
		// enough to throw here when requested.
		if (throwExceptionOnError && failures.length() > 1)
			throwSSException(allResults.toString(), 52776558133248L);

		return allResults.toString();

	}

	private static String tidyHexId(String hexId)
	{
		// upper-case the id and strip the dashes so that differently formatted ids compare equal
		String sUpperHexId = hexId.toUpperCase();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sUpperHexId.length(); i++)
		{
			char c = sUpperHexId.charAt(i);
			if (c != '-')
				sb.append(c);
		}
		return sb.toString();
	}

	private String getTokenFromSse(String tokenName, boolean toEos, SalServerException sse)
	{
		StringBuffer ret = new StringBuffer();
		String mess = sse.getMessage();
		int st = mess.indexOf(tokenName);
		// A token at index 0 is treated like a missing one, and an empty string is returned.
		if (st>0)
		{
			if (toEos)
				ret.append(mess.substring(st+tokenName.length()));
			else
			{
				// The code token runs up to the next comma, or to the end of the message if there
				// is none.
				for (int i=st+tokenName.length(); i<mess.length() && mess.charAt(i) != ','; i++)
					ret.append(mess.charAt(i));
			}
		}
		return ret.toString();
	}


	List listMirrorStorageSynchronizedForSv(StorageVolumeId svid)
	{
		ArrayList list = new ArrayList();
		Iterator stsyIt = myStorageSynchronizedCache.keySet().iterator();
		while (stsyIt.hasNext())
		{
			BorgStorageSynchronized bstsy = (BorgStorageSynchronized)myStorageSynchronizedCache.get(stsyIt.next());
			// Deleted relationships and non-mirror replicas are skipped. A relationship with svid
			// on both sides is added twice.
			if (bstsy != null && !bstsy.isDeleted() && bstsy.getReplicaType().equals(ReplicaType.EVA_MIRROR))
			{
				if (bstsy.getSourceBorgStorageVolume() != null &&
						svid.equals(bstsy.getSourceBorgStorageVolume().getStorageVolumeId()))
					list.add(bstsy);

				if (bstsy.getTargetBorgStorageVolume() != null &&
						svid.equals(bstsy.getTargetBorgStorageVolume().getStorageVolumeId()))
					list.add(bstsy);
			}
		}
		return list;
	}




	public PresentationTargetId createPresentationTarget(PresentationTarget bpt)
			throws SalServerException
	{
		if (myCvInstance.isDisabled())
			throw new SalServerException("Appliance disabled", 2310399385399197731L);

		// The test is on the exact class, so subclasses of BasePresentationTargetSet are rejected
		// too.
		if (bpt.getClass() != BasePresentationTargetSet.class)
		{
			SalServerException sme = new SalServerException("EVA requires a BasePresentationTargetSet instance",
					2310364201027109411L);
			myLogger.log1(sme.toString()); throw sme;
		}
		BasePresentationTargetSet bpts = (BasePresentationTargetSet)bpt;

		List fcPorts = null;

		fcPorts = bpts.listMembers();

		if (fcPorts == null || fcPorts.size() < 1)
		{
			SalServerException sme = new SalServerException("A host fc port must be defined",
					2310364201027109888L);
			myLogger.log1(sme.toString());
			throw sme;
		}

		// The host is created with the first FC port only. The other ports are added after the
		// host shows up on the array.
		FcPort hostPort = (FcPort)fcPorts.get(0);

		// The thread name records which system and operation are running, which helps tell log
		// lines apart.
		Thread.currentThread().setName(getName()+":"+"createPresentationTarget");
		PresentationTargetId ptid = null;
		BorgHostComputerSystem bhcs = null;
		BorgConnection connection = null;
		try
		{
			connection = getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
			if (!connection.connect())
				throwSSEConnectionException("creating presentation target", null);

			BorgTransaction transaction = new BorgTransaction(connection);

			if (!transaction.execTransaction(BorgMessages.getCreateHostRequest
					(myHostFolderHsvId, bpts.getName(), "", myHsvId, hostPort)))
			{
				// Response code 600054 also marks this system as unmanaged before the failure is
				// thrown.
				if (transaction.getResponseCode() == 600054)
					setUnmanaged();
				SalServerException sme = new SalServerException(
						"createPresentationTarget() failed for StorageSystem: " +
								getName() + " - " + CvInstance.ourExtApiName +
								" error: Code=" + transaction.getResponseCode() +
								", Description=" + transaction.getResponseDecription(), 2310381793213153304L);
				myLogger.log1(sme.toString());
				throw sme;
			}

			String hsvId = BorgMessages.getFirstElementValue(transaction, "objectid");
			bhcs = new BorgHostComputerSystem(new PresentationTargetId
					(hsvId, bpts.getName(), getStorageSystemId(),
							PresentationTargetType.HOST_PRESENTATION_SET),
					"", this);

			// poll the array until the created host shows up, timeout after 5min.
			long crTime = System.currentTimeMillis();
			// Polls every 10s during the first minute, then every 2s, and gives up once 5 minutes
			// have passed. Refresh errors and interrupts are ignored so polling keeps going.
			while (ptid == null)
			{
				try
				{
					if (bhcs.refreshFromArray(connection))
					{
						ptid = bhcs.getPresentationTargetId();
						BorgFolder.updateFolderMembership(this);
					}
				} catch (Exception ignore) {}

				if (ptid == null)
				{
					if (System.currentTimeMillis() - crTime > 1000*60*5)
					{
						SalServerException sme = new SalServerException(
								"created presentation target "+bpt.getName()+
										" did not show up in array within 5min",
								2310381793213153304L);
						throw sme;
					} else if (System.currentTimeMillis() - crTime > 1000*60)
					{
						try { Thread.sleep(2000); } catch (InterruptedException ex) {  }
					} else
					{
						try { Thread.sleep(10000); } catch (InterruptedException ex) {  }
					}
				}
			}
		} catch ( BadConnection bce )
		{
			throwSSEConnectionException("creating presentation target", bce);
		} catch ( BorgNoSuchElementException bnse )
		{
			String msg = "createPresentationTarget "+getName();
			myLogger.logException(msg, bnse);
			SalServerException sme = new SalServerException(
					msg + ", NoSuchElementException exception: " + bnse.toString(),
					2310399385399197743L );
			throw sme;
		} finally
		{
			if (connection != null) connection.disconnect();
			// Runs on success and on failure alike, so host data is marked updated even when
			// creation stopped partway.
			setHostsUpdated();
		}

		// add the remaining elements to the set if it has more than 1 member
		if (bhcs != null && fcPorts.size()>1)
		{
			int nPorts = fcPorts.size();
			for (int i=1; i<nPorts; i++)
			{
				FcPort additionalPort = (FcPort)fcPorts.get(i);
				bhcs.addMember(additionalPort);
			}
		}

		return ptid;
	}







}
