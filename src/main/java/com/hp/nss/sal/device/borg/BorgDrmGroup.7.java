package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseConsistencySet;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.ConsistencySetDestinationMode;
import com.hp.nss.storage.ConsistencySetSourceMode;
import com.hp.nss.storage.StorageArrayFeatureEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * One end, source or destination, of a replicated group. Many reads and writes are passed to the
 * other end through myBstsy.
 */
public class BorgDrmGroup extends BaseConsistencySet implements ConsistencySet
{
    // delay to allow energy pack after adding a member
    private int myBorgDelayAfterAddMember=10000;

    // time that members were last added or removed
    private long myLastMemberChangeTime=System.currentTimeMillis();
    

    //
    // local time that this was has been determined to have been deleted
    // 0 means not deleted
    //
    private long myDeletedTime=0;
	
    //
    // stuff from myStorageObject
    //
    final BorgStorageSystem myStorageSystem;

    //
    // Storage Volumes
    //
    ArrayList myStorageVolumes=new ArrayList(50);
    
    private SalLoggerI myLogger;
    
    //
    // Storage Synchronized object matching this drmgroup
    //
    BorgStorageSynchronized myBstsy=null;

    //
    // uid as committed to being in myLatestXX values
    //
    private String myHexUid="";

    /**
     * Compared against "readonly" and "presentonly". Anything else is read as no mode.
     */
    private String myAccessMode="";

    /**
     * Byte 0 holds the home flag in its low two bits. Null means no metadata has been read or
     * written.
     */
    byte[] myMetadata=null;

    /**
     * Length of a new metadata buffer when none exists yet.
     */
    private int METADATA_LEN=4;

    /**
     * Compared against "enable" and "disable" only.
     */
    private String myAutoSuspend="";
    
    /**
     * Set to the deletion time when this is marked deleted.
     */
    private long myRTime =0;

    //
    // see parent class
    //
    public List listSourceModes ()
    {
    	BorgStorageSystem target=null;
	    checkStorageSynchronized();
	    if (getLatestIAmSource())
		{
		    ArrayList current = new ArrayList ();
		    // Any value other than "enable", such as an empty one, is reported as NO_FAILSAFE. The
		    // write mode below follows the same pattern with "synchronous".
		    if (getLatestFailsafeStr().equalsIgnoreCase("enable"))
			current.add(ConsistencySetSourceMode.FAILSAFE);
		    else
				current.add(ConsistencySetSourceMode.NO_FAILSAFE);
		    if (getLatestWritemodeStr().equalsIgnoreCase("synchronous"))
			current.add(ConsistencySetSourceMode.SYNCHRONOUS_DEST_WRITES);
		    else
			current.add(ConsistencySetSourceMode.ASYNCHRONOUS_DEST_WRITES);
		    if (myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE))
		    {
		    	// auto suspend must also be supported by the target storage system
		    	if (myBstsy!= null && myBstsy.getTargetBorgDrmGroup() != null) {
		    		target = myBstsy.getTargetBorgDrmGroup().getStorageSystem();
			    }
		    	// A missing target counts as supporting auto suspend, so only a known target that
		    	// lacks the feature hides the mode.
		    	if ( (target==null) ||
		    		 (target.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE)))
		    	{
			    // Only "enable" or "disable" add an auto-suspend mode. Any other value, including
			    // the initial empty string, adds neither.
			    if (myAutoSuspend.equalsIgnoreCase("enable"))
				current.add(ConsistencySetSourceMode.AUTO_SUSPEND_ON_LINK_DOWN);
		    	else
		    	if (myAutoSuspend.equalsIgnoreCase("disable"))
		    		current.add(ConsistencySetSourceMode.NO_AUTO_SUSPEND_ON_LINK_DOWN);
		    }
		    }
		    return current;
		}
	    else
	    {
	    	BorgDrmGroup src;
	    	//
	    	// should call this on our source
	    	//
	    	if (myBstsy != null)
	    	{
	    	    // A destination answers with its source's modes, because source modes are kept on
	    	    // the source side.
	    	    src = myBstsy.getSourceBorgDrmGroup();
	    	    if (src != null)
	    		return src.listSourceModes();
	    	}
		
	    	String msg = "Unable to locate Source ConsistencySet";
		myLogger.log2(msg);
		return new ArrayList();
	    }
    }

    //
    // see parent class
    //
    public List listSupportedDestinationModes ()
    {
	checkStorageSynchronized();
	if (!getLatestIAmSource())
	    {
		ArrayList avail = new ArrayList ();
	    	BorgStorageSystem source;

	    	//
	    	// add the modes available on both our source and this end
	    	//
	    	if (myBstsy != null && myBstsy.getSourceBorgDrmGroup()!=null)
	    	{
	    	    source = myBstsy.getSourceBorgDrmGroup().getStorageSystem();

	    	    myStorageSystem.addCsDestinationModeIfAvailableForBothEnds (source,
	    		avail, ConsistencySetDestinationMode.DESTINATION_NO_MODE);
	    	    myStorageSystem.addCsDestinationModeIfAvailableForBothEnds (source,
	    		avail, ConsistencySetDestinationMode.DESTINATION_READ_ONLY);
	    	    myStorageSystem.addCsDestinationModeIfAvailableForBothEnds (source,
	    		avail, ConsistencySetDestinationMode.DESTINATION_NO_READ);
	    	}
	    	return avail;
	    }

	else
	    {
	    	BorgDrmGroup dest;
	    	//
	    	// call listSupportedDestinationModes() on our destination
	    	//
	    	if (myBstsy!=null)
	    	{
	    	    dest = myBstsy.getTargetBorgDrmGroup();
	    	    // The destination must not itself report as source. Without this check, two ends
	    	    // that both claim source could pass the call back and forth without end.
	    	    if (dest != null && dest.getLatestIAmSource()==false)
	    		return dest.listSupportedDestinationModes ();
	    	}
		
	    	String msg = "Unable to locate Destination ConsistencySet";
		myLogger.log2(msg);
		return new ArrayList();
	    }
    }

    public List listRequestedDestinationModes ()
    {
	    // Requested modes are the same as the current modes read from the source.
	    return listDestinationModes ();
    }

    //
    // see parent class
    //
    public List listDestinationModes ()
    {
    	BorgDrmGroup src;
	
    	checkStorageSynchronized();    
    	ArrayList current = new ArrayList ();
    		
    	if (getLatestIAmSource())
	    {
    		// "readonly" maps to READ_ONLY and "presentonly" to NO_READ. Any other value,
    		// including empty, is reported as NO_MODE.
    		if (myAccessMode.equalsIgnoreCase ("readonly"))
    			current.add(ConsistencySetDestinationMode.DESTINATION_READ_ONLY);
    		else
    		if (myAccessMode.equalsIgnoreCase ("presentonly"))
    			current.add(ConsistencySetDestinationMode.DESTINATION_NO_READ);
    		else
    			current.add(ConsistencySetDestinationMode.DESTINATION_NO_MODE);
	    }
    	else
	    {
    	    //
    	    // call listDestinationModes() on our source
    	    //
    	    if (myBstsy!=null)
    	    {
        		src = myBstsy.getSourceBorgDrmGroup();
        		if (src != null)
        		    return src.listDestinationModes();
    	    }
    	     // With no reachable source, the empty list is returned after logging.
    	     myLogger.log2("Unable to locate Source ConsistencySet");
	    }
	
    	return current;
    }

    //
    // see parent class
    //
    public void setSourceMode (ConsistencySetSourceMode mode) 
	throws SalServerException
    {
    	BorgDrmGroup src;

    	checkStorageSynchronized();
    	if (getLatestIAmSource())
    	{
    		if (mode.equals(ConsistencySetSourceMode.FAILSAFE))
    		{
    			setFailsafeMode(true);
    			return;
    		}
    		else
    		if (mode.equals(ConsistencySetSourceMode.NO_FAILSAFE))
    		{
    			setFailsafeMode(false);
    			return;
    		}
    		else
    		if (mode.equals(ConsistencySetSourceMode.SYNCHRONOUS_DEST_WRITES))
    		{
    			setSynchronousWriteMode(true);
    			return;
    		}
    		else
    		if (mode.equals(ConsistencySetSourceMode.ASYNCHRONOUS_DEST_WRITES))
    		{
    			setSynchronousWriteMode(false);
    			return;
    		}
    		else
    		if (mode.equals(ConsistencySetSourceMode.AUTO_SUSPEND_ON_LINK_DOWN))
    		{
    			setAutosuspendOnLinkDownMode(true);
    			return;
    		}
    		else
    		if (mode.equals(ConsistencySetSourceMode.NO_AUTO_SUSPEND_ON_LINK_DOWN))
    		{
    			setAutosuspendOnLinkDownMode(false);
    			return;
    		}

    		String msg = "Mode: "+mode.toString()+" not supported by this ConsistencySet";
    		myLogger.log2(msg);
    		// Thrown only when the mode matches none of the six source modes.
    		throw new SalServerException(msg,
    				2310364201027109892L);

    	}
    	else
    	{
    		// 
    		// call setSourceMode() on our source
    		//
    		if (myBstsy != null)
    		{
    			src = myBstsy.getSourceBorgDrmGroup();
	    	    if (src != null)
    		{
	    	    	src.setSourceMode(mode);
	    	    	return;
    		}
    		}
    	String msg = "Unable to locate Source ConsistencySet";
    	myLogger.log2(msg);
    	throw new SalServerException(msg,
    								 2310399385399197713L);
    	}
    }

    //
    // see parent class
    //
    public void setDestinationMode (ConsistencySetDestinationMode mode) 
	throws SalServerException
    {
    	BorgDrmGroup dest;
    	checkStorageSynchronized();
	
    	if (!getLatestIAmSource())
    	{
	    
	    if (mode.equals(ConsistencySetDestinationMode.DESTINATION_NO_MODE))
	    {
		// NO_MODE is applied by switching read-only off.
		setReadOnlyMode(false);
		return;
	    }
	    else
	    if (mode.equals(ConsistencySetDestinationMode.DESTINATION_READ_ONLY))
	    {
		setReadOnlyMode(true);
		return;
	    }
	    else
	    if (mode.equals(ConsistencySetDestinationMode.DESTINATION_NO_READ))
	    {
		setNoReadMode(true);
		return;
	    }

	    String msg = "Mode: "+mode.toString()+" not supported by this ConsistencySet";
	    myLogger.log2(msg);
	    throw new SalServerException(msg,
					 2310364201027109892L);

	}
	else
	{
		// 
		// call setDestinationMode() on our destination
		//
		if (myBstsy != null)
	    {
			dest = myBstsy.getTargetBorgDrmGroup();
			// Same guard as in listSupportedDestinationModes: only a true destination may receive
			// the delegated call.
			if (dest!=null && dest.getLatestIAmSource()==false)
			{
				dest.setDestinationMode(mode);
				return;
			}
	    }
    	String msg = "Unable to locate Source ConsistencySet";
    	myLogger.log2(msg);
    	throw new SalServerException(msg,
    								 2310399385399197713L);
	}

    }

    public boolean supportsHomeFlag ()
    {
	    return true;
    }

    public boolean isHome ()
    {
    	BorgDrmGroup otherCs=null;

    	checkStorageSynchronized();
    	// The low two bits of metadata byte 0 hold the home flag: 1 means home, 2 means not home,
    	// and 0 means unset. Only a non-zero value is trusted here.
    	if (myMetadata!=null && (myMetadata[0] & 3)!=0)
    	{
    		return(myMetadata[0] & 3)==1;
    	}

    	//
    	// if metadata not set - try to initialize here.
    	// we have to go to the "other" end to figure out home status

    	if (myBstsy!=null)
    	{
    		if (getLatestIAmSource())
    			otherCs=myBstsy.getTargetBorgDrmGroup();
    		else
    			otherCs=myBstsy.getSourceBorgDrmGroup();
    	}
    	if(otherCs!=null)
    	{
    		if (myMetadata==null || (myMetadata[0] & 3)==0)
    		{
    			//
    			// use other end to see if home is set
    			//
    			if (otherCs.myMetadata!=null && (otherCs.myMetadata[0] & 3)!=0)
    			{
    				myLogger.log2("Home lost - attempting to rebuild from destination");
    				try
    				{
    					// Mirrors the other end: if the other end is marked home (1), this end is
    					// set to not home, and the reverse.
    					setHome(otherCs, ((otherCs.myMetadata[0] & 3)!=1));
    				}
    				catch (SalServerException sse)
    				{
    					myLogger.logIgnoredException (sse);
    				}
    			}
    			else
    			{
    				myLogger.log2("Home not set - attempting to initialize to current source");
    				try
    				{
    					// Neither end has a home flag yet, so the current source becomes home.
    					setHome(otherCs, getLatestIAmSource());
    				}
    				catch (SalServerException sse)
    				{
    					myLogger.logIgnoredException (sse);
    				}
    			}
    		}
    	}
    	//
    	// if metadata still not set - default to source status.
    	//
    	if (myMetadata!=null && (myMetadata[0] & 3)!=0)
    	{
    		return(myMetadata[0] & 3)==1;
    	}
    	else
    	{
    		return getLatestIAmSource();
    	}
    }
    
    public boolean isSource ()
    {
    	return getLatestIAmSource();
    }

    public void setAsHome()
	throws SalServerException
    {
    	BorgDrmGroup otherCs=null;

    	checkStorageSynchronized();
    	//
    	// we have to go to the "other" end to figure out home status

    	if (myBstsy!=null)
    	{
    		if (getLatestIAmSource())
    			otherCs=myBstsy.getTargetBorgDrmGroup();
    		else
    			otherCs=myBstsy.getSourceBorgDrmGroup();
    	}
    	if(otherCs!=null)
    	{
    		try
    		{
    			setHome(otherCs,true);
    		}
    		catch (SalServerException ex)
			{
				// Rethrows with the same message and error code.
				throw new SalServerException (ex.getMessage(),ex.getErrorCode());
			}
			return;
    	}

    	String msg = "Home not set - can't set without access to other DRGroup";
    	myLogger.log1(msg);
    	throw new SalServerException(msg,
				     2310364201027109635L);
    }
    
    private void setHome(BorgDrmGroup otherCs, boolean home)
    		throws SalServerException
    {
    	if(otherCs==null)
    	{
    		String msg = "Home not set - can't set without access to other DRGroup";
    		myLogger.log1(msg);
    		return;
    	}    	
       	// With no metadata yet, a zeroed METADATA_LEN buffer is used. Otherwise a clone is used,
       	// so the cached array is not changed before the array write.
       	byte[]data = new byte[METADATA_LEN];

     	// set this end 
    	if (myMetadata!=null)
    		data=(byte[]) myMetadata.clone();
    	if (home)
    	{
    		// Clears the two low home bits (mask 0xfc) and sets 1 for home or 2 for not home,
    		// keeping the upper bits. For example, 0x06 becomes 0x04 + 1 = 0x05 for home.
    		data[0]=(byte)((data[0] & (byte)0xfc)+(byte)1);
    	}
    	else
    	{
    		data[0]=(byte)((data[0] & (byte)0xfc)+(byte)2);
    	}
    	// This end is written before the other end. If this write throws, the other end keeps its
    	// old flag.
    	setMetaDataOnArray (data);

      	// set other end
    	data = new byte[METADATA_LEN];
    	if (otherCs.myMetadata!=null)
    		data=(byte[]) otherCs.myMetadata.clone();
    	if (home)
    	{
    		// The other end always gets the opposite flag from this end, so exactly one of the
    		// pair reads as home.
    		data[0]=(byte)((data[0] & (byte)0xfc)+(byte)2);
    	}
    	else
    	{
    		data[0]=(byte)((data[0] & (byte)0xfc)+(byte)1);
    	}
    	otherCs.setMetaDataOnArray (data);
    }
    
    public void setDeleted()
    {
    	checkStorageSynchronized();
    	// Holds the storage system cache lock so that marking deleted and detaching from myBstsy
    	// happen as one step for other holders of that lock.
    	synchronized (myStorageSystem.ssCacheSync)
    	{
    		// Only the first call records the deletion time. Repeated calls change nothing.
    		if (myDeletedTime==0)
    		{
    			myDeletedTime=System.currentTimeMillis();
    			myRTime=myDeletedTime;

    			synchronized(myStorageVolumes)
    			{
    				myStorageVolumes.clear ();
    			}
    			if (myBstsy!=null)
    			{
    				if (myBstsy.getSourceBorgDrmGroup() == this)
    					myBstsy.setSourceBorgDrmGroup(null);					
    				if(myBstsy.getTargetBorgDrmGroup() == this)
    					myBstsy.setTargetBorgDrmGroup(null);
    				// The synchronized object is dropped from the instance only when neither end
    				// is attached to it any more.
    				if (myBstsy.getSourceBorgDrmGroup() == null && 
    						myBstsy.getTargetBorgDrmGroup() == null)
    				{
    					myStorageSystem.getCvInstance().removeBorgStorageSynchronized (
    							myBstsy.getStorageSynchronizedId());
    				}
    			}
    		}
    	}
    }

    public void setUnDeleted()
    {
    	checkStorageSynchronized();
    	//
    	// NOTE - we do not repopulate the storage volumes list
    	myDeletedTime=0;
    	if (myBstsy!=null)
    	{
    		if (myBstsy.isDeleted())
    		{
    			myBstsy.setUnDeleted();
    		}
    	}
    }

    public boolean isDeleted()
    {
	return(myDeletedTime!=0);
    }

    public long getDeletedTime()
    {
	    return myDeletedTime;
    }

    BorgStorageSynchronized getBorgStorageSynchronized()
    {
	    return myBstsy;
    }

    String getLogState ()
    {
    	return getLatestLogstateStr();
    }

    String getLinkState()
    {
    	return getLatestLinkstateStr();
    }

    String getWriteMode()
    {
    	return getLatestWritemodeStr();
    }

    String getFailsafeSetting()
    {
    	return getFailsafeString();
    }

    String getDrMode()
    {
    	return getLatestDrmodeStr();
    }

    public String getHexUid ()
    {
    	return myHexUid;
    }

    private void setSynchronousWriteMode (boolean enable)
	throws SalServerException
    {
    	BorgTransaction        transaction=null;
    	BorgConnection         connection=null;

    	BorgDrmGroup drg=null;

    	checkStorageSynchronized();

    	// for a destination - we really want to do this on our source
    	//
    	if (!getLatestIAmSource())
    	{
    		//
    		// get our source and do it there
    		//
    		if (myBstsy != null)
    		{
    			drg = myBstsy.getSourceBorgDrmGroup();
    			if (drg != null)
    				drg.setSynchronousWriteMode(enable);
    		}
    		// A destination with no reachable source returns without error and without changing
    		// anything.
    		return;
    	}

    	try
    	{
    		connection=myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, 
    				SalUserRoleEnum.MANAGE);
    		if(!connection.connect()) {
                throwSSEConnectionException("set synchronous write mode", null);
            }
    		transaction = new BorgTransaction (connection);
    		//
    		// delay a while to provide time for energy pack
    		//
    		while ((System.currentTimeMillis()-myLastMemberChangeTime) <
    				myBorgDelayAfterAddMember)
    		{
    			try
    			{
    				Thread.sleep(1000);
    			}
    			catch (InterruptedException ignore)
    			{    	
    			}
    		}

    		if (!transaction.execTransaction(
    				BorgMessages.getDrmSynchronousWriteModeRequest (
    						myStorageSystem.getHsvId(), getHsvId(), enable)))
    		{
    			SalServerException e= new SalServerException(
    					"setSynchronousWriteMode failed for DrmGroup "+getName()+"- "+
    					CvInstance.ourExtApiName+ " error: Code = "+transaction.getResponseCode()+
    					", Description = "+transaction.getResponseDecription(),
    					2310399385399197751L);
    			myLogger.log1(e.toString());
    			throw e;
    		}
    		// Re-reads state over the same connection so the cached values show the new mode.
    		refresh(connection);
    	}
    	catch (BadConnection bc)
    	{
    		throwSSEConnectionException("set synchronous write mode", bc);
    	}
    	finally
		{
		    // The connection is always released, whether the request succeeds or throws.
		    if (connection != null) 
			connection.disconnect();
		}
    }
    
    //
    // set auto-suspend on link down
    //
    private void setAutosuspendOnLinkDownMode (boolean enable)
	throws SalServerException
    {
    	BorgTransaction        transaction=null;
    	BorgConnection         connection=null;

    	BorgDrmGroup drg=null;

    	checkStorageSynchronized();

    	// for a destination - we really want to do this on our source
    	//
    	if (!getLatestIAmSource())
    	{
    		//
    		// get our source and do it there
    		//
    		if (myBstsy != null)
    		{
    			drg = myBstsy.getSourceBorgDrmGroup();
    			if (drg != null)
    				drg.setAutosuspendOnLinkDownMode(enable);
    		}
    		return;
    	}

    	try
    	{
    		connection=myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, 
    				SalUserRoleEnum.MANAGE);
    		if(!connection.connect()) {
                throwSSEConnectionException("set autosuspend link down mode", null);
            }
    		transaction = new BorgTransaction (connection);
    		//
    		// delay a while to provide time for energy pack
    		//
    		while ((System.currentTimeMillis()-myLastMemberChangeTime) <
    				myBorgDelayAfterAddMember)
    		{
    			try
    			{
    				Thread.sleep(1000);
    			}
    			catch (InterruptedException ignore)
    			{    	
    			}
    		}

    		if (!transaction.execTransaction(
    				BorgMessages.getDrmAutoSuspendLinkDownModeRequest (
    						myStorageSystem.getHsvId(), getHsvId(), enable)))
    		{
    			SalServerException e= new SalServerException(
    					"setAutosuspendOnLinkDownMode failed for DrmGroup "+getName()+"- "+
    					CvInstance.ourExtApiName+ " error: Code = "+transaction.getResponseCode()+
    					", Description = "+transaction.getResponseDecription(),
    					2310399385399197755L);
    			myLogger.log1(e.toString());
    			throw e;
    		}
    		
    	      //
    	      // the auto suspend mode takes time to show on array
    	      //
    	      boolean set = false;
    	      // The array may not report the new mode right away. The loop polls up to 3 times and
    	      // sleeps 5 s after each miss, including the last, so it adds up to about 15 s.
    	      for (int i=0; i<3; i++)
    	      {
    		  refresh(connection);
    		  if (enable && myAutoSuspend.equalsIgnoreCase(
    			      "enable"))
    		  {
    		      set=true;
    		      break;
    		  }
    		  else
    		  if (!enable && myAutoSuspend.equalsIgnoreCase(
    			      "disable"))
    		  {
    		      set=true;
    		      break;
    		  }
    		  
    		  try
    		  {
    		      Thread.sleep(5000);
    		  }
    		  catch (InterruptedException ignore)
    		  {
    		  }
    	      }
    	      // The request was accepted, but the array never showed the requested value, so this
    	      // still counts as a failure.
    	      if (set==false)
    	      {
    		  SalServerException e= new SalServerException(
    					"setAutosuspendOnLinkDownMode failed to show on array for DrmGroup "+getName(),
    					2310399385399197755L);
    			myLogger.log1(e.toString());
    			throw e;
    	      }
    	      
    	}
    	catch (BadConnection bc)
    	{
    		throwSSEConnectionException("set autosuspend link down mode", bc);
    	}
    	finally
    	{
    		if (connection != null) 
    			connection.disconnect();
    	}
    }

    //
    // set suspend on failover
    //
    void setSuspendOnFailoverMode (boolean enable)
	throws SalServerException
    {
    	BorgTransaction        transaction=null;
    	BorgConnection         connection=null;

    	BorgDrmGroup drg=null;

    	checkStorageSynchronized();

    	// for a destination - we really want to do this on our source
    	//
    	if (!getLatestIAmSource())
    	{
    		//
    		// get our source and do it there
    		//
    		if (myBstsy != null)
    		{
    			drg = myBstsy.getSourceBorgDrmGroup();
    			if (drg != null)
    				drg.setSuspendOnFailoverMode(enable);
    		}
    		return;
    	}

    	try
    	{
    		connection=myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, 
    				SalUserRoleEnum.MANAGE);
    		if(!connection.connect()) {
                throwSSEConnectionException("set suspend on failover mode", null);
            }
    		transaction = new BorgTransaction (connection);
    		//
    		// delay a while to provide time for energy pack
    		//
    		while ((System.currentTimeMillis()-myLastMemberChangeTime) <
    				10000)
    		{
    			try
    			{
    				Thread.sleep(1000);
    			}
    			catch (InterruptedException ignore)
    			{    	
    			}
    		}

    		if (!transaction.execTransaction(
    				BorgMessages.getDrmsuspendOnFailoverRequest (
    						myStorageSystem.getHsvId(), getHsvId(), enable)))
    		{
    			SalServerException e= new SalServerException(
    					"setSuspendOnFailoverMode failed for DrmGroup "+getName()+"- "+
    					CvInstance.ourExtApiName+ " error: Code = "+transaction.getResponseCode()+
    					", Description = "+transaction.getResponseDecription(),
    					2310399385399197751L);
    			myLogger.log1(e.toString());
    			throw e;
    		}
    		refresh(connection);
    	    }
    	catch (BadConnection bc)
    	{
    		throwSSEConnectionException("set suspend on failover mode", bc);
    	}
    	    finally
		{
		    if (connection != null) 
			connection.disconnect();
		}
    }
    
    //
    // set read only access mode - done on the source side of this consistency set
    //
    private void setReadOnlyMode (boolean enable)
	throws SalServerException
    {
    	BorgTransaction        transaction=null;
    	BorgConnection         connection=null;

    	checkStorageSynchronized();

    	BorgDrmGroup drg=null;

    	if (!getLatestIAmSource())
    	{
    		//
    		// get our source and do it there
    		//
    		if (myBstsy != null)
    		{
    			drg = myBstsy.getSourceBorgDrmGroup();
    			if (drg != null)
    				drg.setReadOnlyMode(enable);
    		}
    		return;
    	}
    	try
    	{
    		connection=myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, 
			SalUserRoleEnum.MANAGE);
    		if(!connection.connect()) {
                throwSSEConnectionException("set read only mode", null);
            }
    		transaction = new BorgTransaction (connection);
    		String msg="";
    		//
    		// delay a while to provide time for energy pack
    		//
    		int max_retries=3;
    		for (int i=0;i<max_retries;i++)
    		{
    			// Each retry waits again for the member-change delay before the next request.
    			while ((System.currentTimeMillis()-myLastMemberChangeTime) <
    					myBorgDelayAfterAddMember)
    			{
    				try
    				{
    					Thread.sleep(1000);
    				}
    				catch (InterruptedException ignore)
    				{ 	
    				}
    			}
    			if (transaction.execTransaction(
    					BorgMessages.getDrmReadOnlyModeRequest (
    							myStorageSystem.getHsvId(), getHsvId(), enable)))
    			{
    				refresh(connection);
    				return;
    			}
    			msg="setAccessMode failed for DrmGroup "+getName()+"- "+
    					CvInstance.ourExtApiName+ " error: Code = " 
    					+ transaction.getResponseCode()+", Description = "
    					+ transaction.getResponseDecription();
    			myLogger.log1(msg);
    			//
    			// if energy pack timeout, only then  retry
    			// otherwise there is a real problem
    			//    			
    			if (transaction.getResponseCode() != 600020 || i==max_retries-1)
        		{
    			    SalServerException e = new SalServerException(msg,
    					2310399385399197752L);
        			throw e;
        		}
    			try
    			{
    				Thread.sleep(5000);
    			}
    			catch (InterruptedException ignore)
				{    	
				}
    		}
    	}
    	catch (BadConnection bc)
    	{
    		throwSSEConnectionException("set read only mode", bc);
    	}
    	finally
		{
		    if (connection != null) 
			connection.disconnect();
		}
    }

}
