/*
 * Models one controller shelf of a Borg storage array and keeps it in step with the array through
 * two refresh paths. In the bulk path, gatherRefreshControllerShelfInfo enumerates the shelves
 * over a BorgConnection and stores their property blocks as "cshInfo" refresh info on the storage
 * system. refreshAllControllerShelves later replays that text through the static refresh(String,
 * ...) and drops cached shelves whose refresh time is older than the gather time. refreshFromArray
 * fetches one shelf's properties directly. Both paths share the storage system's
 * myStorageControllerShelfCache, lock on its ssCacheSync, and use myRTime to skip data older than
 * what was last applied.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseStorageControllerShelf;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.StorageController;
import com.hp.nss.storage.StorageControllerId;
import com.hp.nss.storage.StorageControllerShelf;
import com.hp.nss.storage.StorageControllerShelfId;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;
import com.hp.nss.storage.StorageObjectCanDeleteEnum;
import com.hp.nss.storage.StorageObjectStateEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BorgStorageControllerShelf
	extends BaseStorageControllerShelf
	implements StorageControllerShelf
{

	/**
	 * Constructor for BorgStorageControllerShelf.
	 * @param scid identifiers of the BorgStorageControllerShelf.
	 */
	public BorgStorageControllerShelf(
					StorageControllerShelfId scid,
					BorgStorageSystem storageSystem)
	{
		super(scid);

		// myStorageSystem must be assigned before setUpdated runs, because setUpdated calls
		// setHwUpdated on it.
		myStorageSystem = storageSystem;
		myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
		setUpdated(System.currentTimeMillis());
	}

	/**
	 * return List of StorageControllerId's on this SSE.
	 */
	public List listControllerIds()
	{
		// Scans every controller of the storage system and keeps those whose parent id equals this
		// shelf's hsvId. A controller that is listed but can no longer be looked up is logged and
		// skipped, so the result may be shorter than the listing.
		ArrayList ret = new ArrayList();

		List allCons = myStorageSystem.listStorageControllers();
		Iterator conIdIt = allCons.iterator();
		while(conIdIt.hasNext())
		{
			StorageControllerId conId = (StorageControllerId) conIdIt.next();
			BorgStorageController con = null;
			try
			{
				con = (BorgStorageController) myStorageSystem.getStorageController(conId);
				if(con.getParentId().equals(getHsvId()))
				{
					ret.add(con.getStorageControllerId());
				}
			}
			catch(SystemElementNotFoundException ignore)
			{
				myLogger.logIgnoredException(ignore);
			}
		}

		return ret;
	}

	/**
	 * Returns the StorageController with the given id from the StorageSystem.
	 */
	public StorageController getStorageController(StorageControllerId scid)
		throws SystemElementNotFoundException
	{
		return myStorageSystem.getStorageController(scid);
	}

	/**
	 * Returns the hsvId for this StorageControllerShelf
	 * @return String StorageControllerShelf hsvId
	 */
	public String getHsvId()
	{
		// The identifier's string form serves both as the parent id that controllers are matched
		// against and as the key in property requests to the array.
		return getIdentifier().toString();
	}

	/**
	 * Returns the hsvHexId for this StorageControllerShelf
	 * @return String StorageControllerShelf hsvHexId
	 */
	String getHsvHexId()
	{
		return myHsvHexId;
	}

	/**
	 * Returns the StorageSystem for this StorageControllerShelf
	 * @return StorageSystem StorageSystem
	 */
	public BorgStorageSystem getStorageSystem()
	{
		return myStorageSystem;
	}

	/**
	 * @see com.hp.nss.storage.StorageControllerShelf#getState()
	 */
	public StorageObjectStateEnum getState()
	{
		return myState;
	}
	/**
	 * The new state is stored only while myState is non-null; myState starts as NORMAL, and
	 * setUnmanaged assigns UNKNOWN directly.
	 */
	void setState(StorageObjectStateEnum state)
	{
		if(myState != null)
		{
			myState = state;
		}
	}

	public void setUpdated(long rTime)
	{
		// myRTime is the time of the data last applied; refresh(String, ...) skips older data and
		// refreshAllControllerShelves removes shelves whose myRTime is older than the gather time.
		myRTime = rTime;
		myStorageSystem.setHwUpdated();
	}

	/**
	 * Returns the name part of a string that looks like this:
	 * \Systems\0-0-0016F:50021D028260001:500110A00013779A\Internal Physical Devices\shelf2
	 * where shelf2 is the name returned.
	 * @param objName The string from the line: <objectname>\Systems\0-000...</objectname>
	 * @return String the name part of the given string above.
	 */
	public static String getNameFromObjectName(String objName)
	{
		String name = objName;
		// With no backslash, or one only at index 0, or a trailing backslash, the whole input is
		// returned unchanged; for example "\shelf2" stays "\shelf2".
		int stName = objName.lastIndexOf("\\");
		if(stName > 0 && objName.length() > (stName + 1))
		{
			name = objName.substring(stName + 1);
		}
		return name;
	}

	/**
	 * Returns the path part of a string that looks like this:
	 * \Systems\0-0-0016F:50021D028260001:500110A00013779A\Internal Physical Devices\shelf2
	 * where \Systems\0-0-0016F:50021D028260001:500110A00013779A\Internal Physical Devices
	 * is the path returned.
	 * @param objName The string from the line: <objectname>...</objectname>
	 * @return String the path part of the given string above.
	 */
	public static String getPathFromObjectName(String objName)
	{
		// A null input is returned as null. The path ends just before the separator that precedes
		// the last occurrence of the name. If the name starts the string, the path is "\". For
		// "a\b", the name is "b", i is 2, and the result is "\a", because a leading backslash is
		// added when missing.
		String path = objName;
		String fn = objName;
		if (path != null) {
		// lastIndex of objectName
		fn = getNameFromObjectName(path);
		int i = path.lastIndexOf(fn);
		if(i == 0) {
			path = "\\";
		} else if (i > 0){
			if (path.startsWith("\\")) {
				path = path.substring(0,i - 1);
			} else {
				path = "\\" + path.substring(0,i - 1);
			}
		}
		}
		return path;
	}


	/**
	 * return a String representing additional SSE related information
	 * @return String the additional information
	 */
	public String getAdditionalInfo()
	{
		// An empty value means no refresh has stored data yet, and a placeholder object is
		// returned instead. Otherwise anything after the last "</object>" is dropped and the tag
		// is put back, so the result keeps the stored wrapping.
		String info = myAdditionalInfo;
		synchronized(info)
		{
			if(info.length() < 1)
			{
				return "<object>No "+CvInstance.ourExtApiName+" info yet </object>";
			}
			else
			{
				StringBuffer also = new StringBuffer();
				int i = info.lastIndexOf("</object>");
				String ret;
				if(i > 0)
				{
						ret = info.substring(0, i) + also.toString() + "</object>";
				}
				else
				{
					ret = info + also.toString();
				}
				return ret;
			}
		}
	}
	
	public List relevantActions()
	{
		ArrayList actions = new ArrayList();

		actions.add(StorageObjectActionEnum.LOW_LEVEL_REFRESH);

		return actions;
	}

	/**
	 * Each relevant action is mapped by its numeric value, and only value 3 yields an availability
	 * entry; any other value adds nothing.
	 */
	public List actionsAvailable()
	{
		ArrayList avail = new ArrayList();
		Iterator actionIt = relevantActions().iterator();
		while(actionIt.hasNext())
		{
			StorageObjectActionEnum action = (StorageObjectActionEnum) actionIt.next();
			switch (action.getValue())
			{
				case 3:
					avail.add(StorageObjectActionAvailabilityEnum.LOW_LEVEL_REFRESH_AVAILABLE);
					break;
			}
		}
		return avail;
	}

	public List assocActionsAvailable()
	{
		List l = new ArrayList();
		// Every relevant action is reported as available for associations, with no check of the
		// shelf's state.
		addAllActionsAsAvailable(l, relevantActions());
		return l;
	}

	private void addAllActionsAsAvailable(List l, List actions)
	{
		StorageObjectActionAvailabilityEnum.addAllActionsAsAvailable(l, actions);
	}
	
	public boolean canSetName()
	{
		return true;
	}

	void updatePath(String path)
	{
		// The id object is changed in place, so any map that holds this same instance as a key
		// sees the new path.
		StorageControllerShelfId scid = (StorageControllerShelfId) getStorageControllerShelfId();
		scid.setPath(path);
		myLogger.eventable(scid, SalEventableEnum.OBJECT_PROPERTY_CHANGED, "path changed to "+path) ;
	}
	
	void updateName(String name)
	{
		try
		{
			// Nothing happens when the name is unchanged. The change event is raised only when a
			// previous non-empty name existed, so the first naming of a fresh shelf is silent.
			if(name.equals(getName()) == false)
			{
				if(getName().length() > 0)
				{
					super.setName(name);
					myLogger.eventable(getStorageControllerShelfId(), SalEventableEnum.OBJECT_PROPERTY_CHANGED, "name changed to "+name) ;
				}
				else
				{
					super.setName(name);
				}
				
				// in case we've got the id saved with a different name...
				ArrayList keys = new ArrayList(myStorageSystem.myStorageControllerShelfCache.keySet());
				Iterator kit = keys.iterator();
			
				((StorageControllerShelfId)getStorageControllerShelfId()).setName(name);
				StorageControllerShelfId myId = (StorageControllerShelfId) getStorageControllerShelfId();
				while(kit.hasNext())
				{
					StorageControllerShelfId iShid = (StorageControllerShelfId) kit.next();
					if(iShid.equals(myId))
					{
						iShid.setName(name);
						break;
					}
				}
				setUpdated(System.currentTimeMillis());
			}
		}
		catch(Exception ex)
		{
			// Any failure while renaming is logged and dropped, so callers never see an exception
			// from this method.
			myLogger.logIgnoredException(ex);
		}
	}

	public boolean canGetComments()
	{
		return false;
	}
	
	public String getComments()
	{
		return "";
	}

	public boolean canSetComments()
	{
		return false;
	}
	
	public StorageObjectCanDeleteEnum canDelete()
	{
		return StorageObjectCanDeleteEnum.CANNOT_DELETE;
	}

	public void setComments(String comment)
		throws SalServerException
	{
	}

	public void refreshFromArray()
		throws SalServerException
	{
		// A fresh view-only connection is opened for this single refresh and always disconnected
		// in the finally block, including when connect() fails and an exception is thrown.
		BorgConnection connection = myStorageSystem.getCvInstance().
								getNewBorgConnection(myLogger, SalUserRoleEnum.VIEW_ONLY);
		try
		{
			if(connection.connect() == false)
			{
				throwSSEConnectionException("low level refresh", null);
			}
			refreshFromArray(connection);
		}
		catch(BadConnection ex)
		{
			throwSSEConnectionException("low level refresh", ex);
		}
		finally
		{
			connection.disconnect();
		}
	}

	void refreshFromArray(BorgConnection connection)
		throws SalServerException
	{
		myLogger.log4("Refreshing StorageControllerShelf "+getName()+" from array - starting");
		String error = null;
		try
		{
			BorgTransaction transaction = new BorgTransaction(connection);
			// On success the storage system is marked managed and the shelf's object block is
			// applied with the current time. Response 600018 marks the shelf deleted, and 600054
			// marks it and the system unmanaged; any other code becomes an error.
			if(transaction.execTransaction(BorgMessages.getControllerShelfPropertiesRequest(myStorageSystem, getHsvId())))
			{
				setManaged();
				try
				{
					refresh(BorgMessages.getFirstElementValue(transaction, "object"), myStorageSystem, System.currentTimeMillis());
				}
				catch(BorgNoSuchElementException ex1)
				{
					error = "low level refresh failed for "+getName()+" with unexpected error - no data returned by "
						+ CvInstance.ourExtApiName;
				}
			}
			else if(transaction.getResponseCode() == 600018)
			{
				setDeleted();
			}
			else if(transaction.getResponseCode() == 600054)
			{
				setUnmanaged();
			}
			else
			{
				error = "low level refresh failed for "+getName()+" with unexpected "+CvInstance.ourExtApiName+" error code="+transaction.getResponseCode()+", description="+transaction.getResponseDecription();
			}
		}
		catch(BadConnection ex)
		{
			throwSSEConnectionException("low level refresh", ex);
		}
		
		// Errors are logged at level 1 and then thrown tagged with errorTag, after any deleted or
		// unmanaged handling above.
		if(error != null)
		{
			myLogger.log1(error);
			throw new SalServerException(error, errorTag);
		}
		myLogger.log4("Refreshing StorageControllerShelf "+getName()+" from array - finished");
	}

	/**
	 * Collects the properties of all controller shelves of the array and
	 * stores them as "cshInfo" refresh info.
	 */
	static boolean gatherRefreshControllerShelfInfo(BorgStorageSystem storageSystem, BorgConnection connection)
	{
		// The enumeration and every per-shelf properties request share one transaction, cleared
		// before each request.
		SalLoggerI sl = storageSystem.getRefreshLogger();
		BorgTransaction transaction = new BorgTransaction(connection);
		try
		{
			StringBuffer data = new StringBuffer();
			transaction.clear();
			sl.log4("getting objectList of controller shelves for "+storageSystem.getName());
			transaction.registerRefreshingSystem(storageSystem);
			if(transaction.execRefreshTransaction(BorgMessages.getEnumerateControllerShelfRequest(storageSystem.getHsvId())))
			{

				// The gather time is recorded before any per-shelf request, so each later
				// per-shelf gatherTime is at least this value; refreshAllControllerShelves relies
				// on that when it removes shelves older than this time.
				data.append("<cshInfoGatherTime>"+System.currentTimeMillis()+"</cshInfoGatherTime>");
				storageSystem.setManaged();
				List objList = BorgMessages.listElementValues(transaction, "object");
				Iterator objListIt = objList.iterator();
				while(objListIt.hasNext())
				{
					try
					{
						String objData = (String)objListIt.next();
						String hsvSdid = BorgMessages.getFirstElementValue(objData, "objectid");
						StorageControllerShelfId shid = new StorageControllerShelfId(hsvSdid, "", storageSystem.getStorageSystemId());
						// The cached shelf, if any, is looked up only to decide how a failed
						// properties request is handled.
						BorgStorageControllerShelf bcsh = (BorgStorageControllerShelf)storageSystem.myStorageControllerShelfCache.get(new StorageControllerShelfId(hsvSdid));
		
						transaction.clear();
						sl.log4("getting object properties of controller Shelf for "+storageSystem.getName()+":"+BorgMessages.getFirstElementValue(objData, "objectname", true));
						if(transaction.execTransaction(BorgMessages.getControllerShelfPropertiesRequest(storageSystem, hsvSdid)))
						{
							// Each successful reply is wrapped as
							// <object>...<gatherTime>ms</gatherTime></object>, which
							// refresh(String, ...) later reads back.
							data.append("<object>");
							data.append(BorgMessages.getFirstElementValue(transaction, "object"));
							data.append("<gatherTime>"+System.currentTimeMillis()+"</gatherTime>");
							data.append("</object>");
						}
						else
						{
							if (transaction.getResponseCode() == 600054) {
								storageSystem.setUnmanaged();
								// Response 600054 marks the whole system unmanaged and stops the
								// loop, but the data gathered so far is still stored.
								break;
							}
							if(bcsh == null)
							{
								try
								{
									String objName = BorgMessages.getFirstElementValue(objData, "objectname");
									shid = new StorageControllerShelfId(hsvSdid, getNameFromObjectName(objName), storageSystem.getStorageSystemId());
									// An unknown shelf whose properties could not be read is still
									// cached, in UNKNOWN state and with a current refresh time, so
									// the removal pass in refreshAllControllerShelves keeps it.
									bcsh = new BorgStorageControllerShelf(shid, storageSystem);
									bcsh.setState(StorageObjectStateEnum.UNKNOWN);
									bcsh.myDataFoundOnArray = true;
									bcsh.setUpdated(System.currentTimeMillis());
									sl.eventable(shid, SalEventableEnum.OBJECT_FOUND, "");
									storageSystem.myStorageControllerShelfCache.put(shid, bcsh);
								}
								catch(Exception ignore)
								{
									sl.logIgnoredException(ignore);
								}
							}
							else
							{
								if(transaction.getResponseCode() == 600018)
								{
									// it has gone!
									bcsh.setDeleted();
								}
								else
								{
									bcsh.setState(StorageObjectStateEnum.UNKNOWN);
									bcsh.setUpdated(System.currentTimeMillis());
								}
							}
						}
					}
					catch(BadConnection bc)
					{
						// A connection failure stops the loop, and the partial data is still
						// stored and true returned.
						bc.printStackTrace();
						// break out of loop - gather the rest next time!
						break;
					}
					catch(Exception ignore)
					{
						ignore.printStackTrace();
					}
				
				}
				// True means the enumeration succeeded, even if some shelves were skipped.
				storageSystem.putRefreshInfo("cshInfo", data.toString());
				return true;
			}
			else
			{
				// Only an enumeration failure or a connection error reaches the final false;
				// nothing is stored as cshInfo then.
				if (transaction.getResponseCode() == 600054)
				{
						storageSystem.setUnmanaged();

				}
				else
				{
					sl.log1("gatherRefreshControllerShelfInfo(), brief list, failed with "+CvInstance.ourExtApiName
						+" error: Code="
						+transaction.getResponseCode()+
						", Description="+
						transaction.getResponseDecription());
				}
			}
		}
		catch(BadConnection bc)
		{
			sl.logException("Communication failure during gatherRefreshControllerShelfInfo()", bc);
		}
		finally
		{
			sl.log4("gatherRefreshControllerShelfInfo() done for "+storageSystem.getName());
		}
		sl.log1("Failed to gatherRefreshControllerShelfInfo()");
		return false;
	}

	/**
	 * Use the gatherRefreshControllerShelfInfo() results to refresh.
	 * @param storageSystem Array whose controller Shelfs are to be refreshed.
	 * @return boolean if true, StorageControllerShelf got refreshed.
	 */
	static boolean refreshAllControllerShelves(BorgStorageSystem storageSystem)
	{
		SalLoggerI sl = storageSystem.getRefreshLogger();
		// With no gathered info, rTime stays at now, so every cached shelf refreshed earlier than
		// now goes through the removal check below.
		String cshInfo = storageSystem.getRefreshInfo("cshInfo");
		long rTime = System.currentTimeMillis();

		if(cshInfo != null && cshInfo.length() > 0)
		{
			// make sure that userdata added after the controller shelfInfo gather
			// doesn't get destroyed
			try
			{
				String cshInfoGatherTime = BorgMessages.getFirstElementValue(cshInfo, "cshInfoGatherTime");
				// Using the gather time rather than now keeps shelves updated after the gather,
				// for example renamed by a user, from being treated as stale.
				rTime = Long.parseLong(cshInfoGatherTime);
			}
			catch (Exception ex)
			{
				sl.logException("refreshAllControllerShelves", ex);
			}
		
			List objects = BorgMessages.listElementValues(cshInfo, "object");
			Iterator objit = objects.iterator();
			while(objit.hasNext())
			{
				String objInfo = (String) objit.next();
				refresh(objInfo, storageSystem, rTime);
			}
		}
	
		// now remove the ones that can't be found!
		List dlit = new ArrayList(storageSystem.myStorageControllerShelfCache.keySet());
		Iterator dit = dlit.iterator();
		BorgConnection connection = null;
		while(dit.hasNext())
		{
			StorageControllerShelfId scsid = (StorageControllerShelfId) dit.next();
			BorgStorageControllerShelf dcsh = (BorgStorageControllerShelf)storageSystem.myStorageControllerShelfCache.get(scsid);
			// Only shelves not refreshed since rTime are checked. A shelf not already deleted is
			// re-queried once, and it is removed only if that query fails or throws.
			if(dcsh != null && dcsh.myRTime < rTime)
			{
				boolean needsDeleting = true;
				try
				{
					if(dcsh.isDeleted() == false)
					{
						if(connection == null)
						{
							// One connection is opened lazily, only if some shelf needs
							// re-querying, and shared by every later shelf in this pass.
							connection = storageSystem.myCvInstance.getNewBorgConnection(sl, SalUserRoleEnum.VIEW_ONLY);
						}
						needsDeleting = !dcsh.refresh(connection);
					}
				}
				catch(Exception ignore)
				{
					sl.logIgnoredException(ignore);
				}
				
				if (needsDeleting && dcsh.myDataFoundOnArray == false)
				{
					// probably still showing up at the CommandView API wire level, but 
					// not at higher levels.
					sl.log1("StorageControllerShelf: "+dcsh.getName()+" not showing "
						+"up at CommandView API although otherwise referenced");
				}

				if(needsDeleting)
				{
					storageSystem.myStorageControllerShelfCache.remove(dcsh.getStorageControllerShelfId());
					// A shelf already marked deleted raised OBJECT_WENT_AWAY in setDeleted, so the
					// event is not raised twice.
					if(dcsh.isDeleted() == false)
					{
						sl.eventable(dcsh.getStorageControllerShelfId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
					}
				}
			}
		}
		if(connection != null)
		{
			connection.disconnect();
		}
	
		return true;
	}
	
	/**
	 * Returns true only when the properties were fetched and applied; every exception is printed
	 * and swallowed, giving false, which the removal pass treats as needing deletion.
	 */
	boolean refresh(BorgConnection connection)
	{
		BorgTransaction transaction = new BorgTransaction(connection);

		try
		{
			if(transaction.execTransaction(BorgMessages.getControllerShelfPropertiesRequest(myStorageSystem, getHsvId())))
			{
				setManaged();
				return refresh(BorgMessages.getFirstElementValue(transaction, "object") ,
						myStorageSystem, System.currentTimeMillis());
			}
			else
			{
				if (transaction.getResponseCode() == 600018)
				{
					setDeleted();
				}
				else if(transaction.getResponseCode() == 600054)
				{
					setUnmanaged();
				}
			}
		}
		catch(Exception ignore)
		{
			ignore.printStackTrace();
		}

		return false;
	}

	/**
	 * Use a brief listing of parm information to refresh the
	 * StorageControllerShelf
	 * @param props the information from a brief listing of parms
	 * @param storageSystem the StorageSystem for the StorageControllerShelf
	 * @param rTime the time this refresh took effect.
	 */
	static boolean refresh(String props, BorgStorageSystem storageSystem, long rTime)
	{
		// All updates to the shelf cache and a shelf's fields happen under the storage system's
		// ssCacheSync lock.
		synchronized(storageSystem.ssCacheSync)
		{
			SalLoggerI sl = storageSystem.getRefreshLogger();
			try
			{
				try
				{
					// A per-object gatherTime, when present with more than one character, replaces
					// the caller's rTime; a missing or unparsable value keeps the caller's time.
					String gatherTimeStr = BorgMessages.getFirstElementValue(props,"gatherTime",true);
					if(gatherTimeStr.length() > 1)
					{
						long gTime = Long.parseLong(gatherTimeStr);
						rTime = gTime;
					}
				}
				catch (Exception ex)
				{
					sl.logIgnoredException(ex);
				}

				String dshBorgName = BorgMessages.getFirstElementValue(props,"objectname");
				sl.log4("current controller shelf name reported for "+storageSystem.getName()+":"+dshBorgName);
				String name = getNameFromObjectName(dshBorgName);
				String hsvSdid = BorgMessages.getFirstElementValue(props, "objectid");
				BorgStorageControllerShelf bsh = (BorgStorageControllerShelf)storageSystem.myStorageControllerShelfCache.get(new StorageControllerShelfId(hsvSdid));
				String hsvHexId = BorgMessages.getFirstElementValue(props, "objecthexuid");
				// The name-bearing id is used as the key only when the shelf is new; an existing
				// shelf keeps its cached key.
				StorageControllerShelfId shid = new StorageControllerShelfId(hsvSdid, name, storageSystem.getStorageSystemId());
				if(bsh == null)
				{
					bsh = new BorgStorageControllerShelf(shid, storageSystem);
					sl.eventable(shid, SalEventableEnum.OBJECT_FOUND, "");
					storageSystem.myStorageControllerShelfCache.put(shid, bsh);
				}
				else
				{
					// Data gathered before the last applied refresh is skipped, yet counts as
					// success; for example a gatherTime of 1000 against myRTime 2000 returns true
					// without changes.
					if(rTime < bsh.myRTime)
					{
						sl.log4("Skipping update of ControllerShelf "+bsh.getName()
								+", reason: data is older than last update.");
						return true;
					}
				}
				synchronized(bsh.myAdditionalInfo)
				{
					bsh.myAdditionalInfo = "<object>"+props+"</object>";
				}
				bsh.myDataFoundOnArray = true;
				// The name is set through setName rather than updateName, so no property-change
				// event is raised here.
				bsh.setName(name);
				bsh.myHsvHexId = tidyHexId(hsvHexId);
				bsh.myParentRackName = getRackNameFromObjectName(dshBorgName);
				bsh.setUpdated(rTime);
				return true;
			}
			catch (BorgNoSuchElementException bnse)
			{
				sl.logException("StorageControllerShelf.refresh()",bnse);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			finally
			{
				// setHwUpdated runs on every outcome, including failures, which return false.
				storageSystem.setHwUpdated();
			}
			return false;
		}
	}

	/**
	 * Mark the StorageControllerShelf as deleted in CommandView.
	 */
	void setDeleted()
	{
		synchronized(myStorageSystem.ssCacheSync)
		{
			// myRTime is set to the deletion time, so a removal pass with a later rTime still
			// checks this shelf and, since it is deleted, removes it without re-querying.
			myDeletedTime = System.currentTimeMillis();
			myRTime = myDeletedTime;
			myLogger.eventable(getStorageControllerShelfId(), SalEventableEnum.OBJECT_WENT_AWAY, null);
			myStorageSystem.setHwUpdated();
		}
	}

	/**
	 * Clear the deleted mark of the StorageControllerShelf.
	 */
	void setUnDeleted()
	{
		myDeletedTime = 0L;
	}

	/**
	 * @return boolean true if the StorageControllerShelf is marked as deleted.
	 */
	boolean isDeleted()
	{
		// A shelf counts as deleted whenever myDeletedTime is non-zero; setUnDeleted clears it by
		// resetting to zero.
		return (myDeletedTime != 0L);
	}



	/**
	 * @return StorageControllerShelf rack name
	 */
	String getParentRackName()
	{
		return myParentRackName;
	}

	/**
	 * @return long the time CV was told this ControllerShelf with this caching id
	 * had been deleted.
	 */
	long getDeletedTime()
	{
		return myDeletedTime;
	}
	
	private void throwSSEConnectionException(String operation, BadConnection ex)
		throws SalServerException
	{
		// The message is built and logged before the exception is thrown, tagged with a fixed
		// numeric id.
		SalServerException e = new SalServerException(connectionFailureMessage(operation, ex), 2310399385399197740L);
		throw e;
	}

	private String connectionFailureMessage(String operation, BadConnection ex)
	{
		StringBuffer error = new StringBuffer(CvInstance.ourExtApiName+" communication error for StorageControllerShelf "+getName()+" performing "+operation);
		if(ex != null)
		{
			// Details are appended only when an underlying BadConnection exists; a failed
			// connect() passes null.
			error.append(", details: "+ex.toString());
		}
		myLogger.log1(error.toString());
		return error.toString();
	}

	@Override
	protected void finalize()
		throws Throwable
	{
		try
		{
			// The logger is told this shelf is collected before the superclass finalizer runs, and
			// the finally block makes sure that finalizer still runs if logging throws.
			myLogger.garbageCollected(getStorageObjectId());
		}
		finally
		{
			super.finalize();
		}
	}

	private static final long errorTag = 3463285705633955860L;

	private static String getRackNameFromObjectName(String objName)
	{
		String name = objName;
		if(name != null)
		{
			// The rack name is the text after "Hardware" and one separator, up to the next
			// backslash. For "\Hardware\Rack 1\shelf2", i becomes 10 and j 16, giving "Rack 1". If
			// "Hardware" is absent or at index 0, or no later backslash exists, the whole input is
			// returned.
			int i = objName.indexOf("Hardware");
			if(i > 0)
			{
				i = i+9;
				int j = objName.indexOf("\\", i);
				if(j > 0)
				{
					name = objName.substring(i, j);
				}
			}
		}
		return name;
	}

	private static String tidyHexId(String hexId)
	{
		// Upper-cases and removes every hyphen, so "ab-cd" becomes "ABCD"; hexId must not be null.
		String sUpperHexId = hexId.toUpperCase();
		StringBuffer sb = new StringBuffer();
		for (int i = 0;i < sUpperHexId.length();i++)
		{
			char c = sUpperHexId.charAt(i);
			if (c != '-')
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void setUnmanaged()
	{
		// Marks this shelf UNKNOWN as well as marking the whole storage system unmanaged.
		myState = StorageObjectStateEnum.UNKNOWN;
		myStorageSystem.setUnmanaged();
	}
	private void setManaged()
	{
		myStorageSystem.setManaged();
	}
	/**
	 * Set whenever array data or a placeholder for this shelf is stored; the removal pass only
	 * uses it to choose an extra log message.
	 */
	private boolean myDataFoundOnArray = false;
	private SalLoggerI myLogger;
	BorgStorageSystem myStorageSystem;
	private StorageObjectStateEnum myState = StorageObjectStateEnum.NORMAL;
	private long myDeletedTime = 0L;
	private String myHsvHexId = "";
	private String myParentRackName = "";
	String myFamilyName = "";

	// cv-AdditionalInfo
	private String       myAdditionalInfo = "";
	private long	myRTime = 0L;
}
