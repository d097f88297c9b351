package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseConsistencySet;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.ConsistencySet;
import com.hp.nss.storage.ConsistencySetDestinationMode;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageObjectActionAvailabilityEnum;
import com.hp.nss.storage.StorageObjectActionEnum;

import java.util.ArrayList;
import java.util.List;

import static com.hp.nss.storage.StorageObjectActionAvailabilityEnum.*;

/**
 * One replication group on a Borg storage system. Action availability is worked out from the
 * latest cached state of this group and of its partner group through myBstsy.
 */
public class BorgDrmGroup extends BaseConsistencySet implements ConsistencySet
{

    /**
     * Minimum gap in milliseconds (10000 = 10 s) that setName keeps after myLastMemberChangeTime
     * before sending a change.
     */
    private int myBorgDelayAfterAddMember = 10000;

    /**
     * Set when the object is built, so a rename within the first 10 s of this object's life still
     * waits out the throttle in setName.
     */
    private long myLastMemberChangeTime = System.currentTimeMillis();

    final BorgStorageSystem myStorageSystem;

    /**
     * Link to the synchronized pair. While null, every check that needs the partner group treats
     * it as unknown or unreachable.
     */
    BorgStorageSynchronized myBstsy = null;

    private SalLoggerI myLogger;

    private String myComments = "";

    public List actionsAvailable()
    {
        
        ArrayList l  = new ArrayList();
        // Every relevant action starts out available. Each block below only marks an action
        // unavailable, with the reason that applies.
        addAllActionsAsAvailable(l, relevantActions());

        // enhanced async: not in synchronous write mode on an array supporting advanced async replication
        boolean inEnhAsync = !getLatestWritemodeStr().equalsIgnoreCase("synchronous") && myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.EVA_ADVANCED_ASYNC_REMOTE_REPLICATION);
        

        ///////////////////////////////////////////////////////////////////////////////
        // SET_REPLICATION_HOME_FLAG
        ///////////////////////////////////////////////////////////////////////////////
        if( ! getState().isStateOperational() )
        {
            setNonAvailabilityReason(l,SET_REPLICATION_HOME_FLAG_NOT_AVAILABLE);
        }

        
        /////////////////////////////////////////////////////////////////////////////////////
        // SET FAILSAFE MODE
        /////////////////////////////////////////////////////////////////////////////////////
        // ENABLE / DISABLE FAILSAFE MODE   
        /////////////////////////////////////////////////////////////////////////////////////

        if(isSource()) {
          // Enabling failsafe is reported unavailable when it is already on. Otherwise it is
          // blocked while suspended, or while the write mode is not "synchronous".
          if(!failsafeModeEnabled()) {
            if(getLatestSuspendstateStr().equalsIgnoreCase("suspend"))
            { 
              setNonAvailabilityReason(l, CANNOT_SET_FAILSAFE_WHILE_SUSPENDED);
            }
            else if(!getLatestWritemodeStr().equalsIgnoreCase("synchronous"))
            { 
              setNonAvailabilityReason(l, CANNOT_SET_FAILSAFE_IN_ASYNC);
            }
          }
          else {
            setNonAvailabilityReason(l, ENABLE_REPLICATION_FAILSAFE_MODE_NOT_AVAILABLE);
          }
        }
        else {
                setNonAvailabilityReason(l, CANNOT_SET_FAILSAFE_AT_DESTINATION);
        }
        
        // Disabling failsafe is only offered on the source, and only when failsafe is currently
        // on.
        if(isSource()) {
          if(!failsafeModeEnabled()) {
            setNonAvailabilityReason(l, DISABLE_REPLICATION_FAILSAFE_MODE_NOT_AVAILABLE);
          }
        }
        else {
              setNonAvailabilityReason(l, DISABLE_REPLICATION_FAILSAFE_MODE_NOT_AVAILABLE);        
        }

        /////////////////////////////////////////////////////////////////////////////////////
        // Failover
        ///////////////////////////////////////////////////////////////////////////////////// 

        boolean iamSrc = getLatestIAmSource();

        String myRequestedWriteMode = getLatestWritemoderequestedStr();
        String myWriteMode  = getLatestWritemodeStr();

        String mySuspendState = getLatestSuspendstateStr();

        if(iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_FAILOVER_FROM_SOURCE);                
        }
        else if(myBstsy != null)
        {
            BorgDrmGroup srcCs = myBstsy.getSourceBorgDrmGroup();
            // Source suspension only blocks failover when the source group is known and its array
            // is operational. If the source is unreachable, failover from the destination stays
            // allowed.
            if(srcCs != null && srcCs.getStorageSystem().isOperational() )
            {
                if (myBstsy.isSuspended())
                {
                    setNonAvailabilityReason(l, CANNOT_FAILOVER_WHILE_SOURCE_IS_SUSPENDED);                    
                }
            }
        }
        
        if(normalizing())
        {
            setNonAvailabilityReason(l, CANNOT_FAILOVER_WHILE_NORMALIZING);            
        }
        
        ///////////////////////////////////////////////////////////////////////////////
        // Failover & suspend

        if(iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_FAILOVER_AND_SUSPEND_FROM_SOURCE);
        }
        else if(myBstsy != null)
        {
            BorgDrmGroup srcCs = myBstsy.getSourceBorgDrmGroup();
            if(srcCs != null && srcCs.getStorageSystem().isOperational()  )
            {
                if(myBstsy.isSuspended())
                {
                    setNonAvailabilityReason(l, CANNOT_FAILOVER_AND_SUSPEND_WHILE_SOURCE_IS_SUSPENDED);
                }
            }
        }
        
        if(normalizing())
        {
            setNonAvailabilityReason(l, CANNOT_FAILOVER_AND_SUSPEND_WHILE_NORMALIZING);            
        }
        else if(failsafeModeEnabled())
        {
            setNonAvailabilityReason(l, CANNOT_FAILOVER_AND_SUSPEND_IN_FAILSAFE);            
        }
        ///////////////////////////////////////////////////////////////////////////////
        // Add Member
        ///////////////////////////////////////////////////////////////////////////////
    
            
        if (! iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_AT_DESTINATION);            
        }
        else 
        {
            if(inEnhAsync) {
                  setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_IN_ASYNC_MODE);            
            }   
            else {
                
                if(! myStorageSystem.caLicensed() )
                {
                    setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_NOT_LICENSED);
                }
                else 
                {               
                    if(myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null) {
                         // A result of 0 from getMaxAdditionalMembers() means the group is full.
                         // The check only runs when the target group is known.
                         if(getMaxAdditionalMembers() == 0)
                         {
                            setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_MAX_MEMBERS_REACHED);
                         }
                        else 
                        {
                            // during a write mode transition, can't add a member
                            if(myRequestedWriteMode.length() > 1 && !myRequestedWriteMode.equals(myWriteMode))
                            {
                                setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_DURING_WRITE_MODE_TRANSITION);                                
                            }                            
                        }    
                    }
                    else
                    {
                        // if the target cs is unknown then
                        // destination is not reachable
                        setNonAvailabilityReason(l, CANNOT_ADD_MEMBER_DESTINATION_NOT_REACHABLE);
                    }
                }
            }
        }


        ///////////////////////////////////////////////////////////////////////////////
        // Remove Member
        ///////////////////////////////////////////////////////////////////////////////

        if (! iamSrc) 
           {
            setNonAvailabilityReason(l, CANNOT_REMOVE_MEMBER_AT_DESTINATION);            
           }
           else {
               
               if(inEnhAsync) {
                     setNonAvailabilityReason(l, CANNOT_REMOVE_MEMBER_IN_ASYNC_MODE);                                           
               }
               else {
            // during a write mode transition, can't remove a member
            if(myRequestedWriteMode.length() > 1 && !myRequestedWriteMode.equals(myWriteMode))
            {
                setNonAvailabilityReason(l, CANNOT_REMOVE_MEMBER_DURING_WRITE_MODE_TRANSITION);                                
            }
               }
           }



        ///////////////////////////////////////////////////////////////////////////////
        // Suspend
        ///////////////////////////////////////////////////////////////////////////////

        if(iamSrc) {
        	if(mySuspendState.equalsIgnoreCase("suspend"))
            {
            	setNonAvailabilityReason(l, REMOTE_REPLICATION_SUSPEND_CURRENTLY_SUSPENDED);
            }
        	else if(failsafeModeEnabled()){
        		setNonAvailabilityReason(l, REMOTE_REPLICATION_SUSPEND_NOT_AVAILABLE_IN_FAILSAFE_MODE);

        	}
        }
        else {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_SUSPEND_NOT_AVAILABLE_AT_DESTINATION);            
        }

        ///////////////////////////////////////////////////////////////////////////////
        // Resume
        ///////////////////////////////////////////////////////////////////////////////

        if (iamSrc) {
        	if(!mySuspendState.equalsIgnoreCase("suspend"))
        	{
        		setNonAvailabilityReason(l, REMOTE_REPLICATION_RESUME_CURRENTLY_RESUMED);
        	}
        }
        else {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_RESUME_NOT_AVAILABLE_AT_DESTINATION);            
        }


        ///////////////////////////////////////////////////////////////////////////////
        // Switch to async
        ///////////////////////////////////////////////////////////////////////////////

        if(iamSrc) {
        	if(!myWriteMode.equalsIgnoreCase("synchronous"))
        	{
        		setNonAvailabilityReason(l, REMOTE_REPLICATION_ASYNC_MODE_CURRENTLY_ASYNC);
        	}
        }
        else {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_ASYNC_MODE_NOT_AVAILABLE_AT_DESTINATION);           
        }

        ///////////////////////////////////////////////////////////////////////////////
        // Switch to sync
        ///////////////////////////////////////////////////////////////////////////////

        if(iamSrc) {
        	if(myWriteMode.equalsIgnoreCase("synchronous"))
        	{
        		setNonAvailabilityReason(l, REMOTE_REPLICATION_SYNC_MODE_CURRENTLY_SYNC);
        	}
        }
        else {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_SYNC_MODE_NOT_AVAILABLE_AT_DESTINATION);            
        }

        //////////////////////////////////////////////////////////////////////////////
        // Change destination mode to read only
        //////////////////////////////////////////////////////////////////////////////
        if (this.listDestinationModes().contains(ConsistencySetDestinationMode.DESTINATION_READ_ONLY)) {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_DEST_READ_ONLY_MODE_CURRENTLY_READONLY);
        }

        //////////////////////////////////////////////////////////////////////////////
        // Change destination mode to no mode
        //////////////////////////////////////////////////////////////////////////////
        if (this.listDestinationModes().contains(ConsistencySetDestinationMode.DESTINATION_NO_MODE)) {
        	setNonAvailabilityReason(l, REMOTE_REPLICATION_DEST_NO_MODE_CURRENTLY_NO_MODE);
        }

        ///////////////////////////////////////////////////////////////////////////////
        // Set Full Copy Mode
        ///////////////////////////////////////////////////////////////////////////////
        
        if(! iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_SET_FULL_COPY_AT_DESTINATION);            
        }
        else {
            if(! myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FULL_COPY_CONTROL))
            {
                setNonAvailabilityReason(l, SET_REPLICATION_FULL_COPY_MODE_NOT_AVAILABLE);
            }
        }


        ///////////////////////////////////////////////////////////////////////////////
        // Set Max Log Size
        ///////////////////////////////////////////////////////////////////////////////
  
        BorgStorageSystem thisSs = myStorageSystem;
        BorgStorageSystem otherSs=null;
        // The partner array is the target's when this group is source, otherwise the source's. A
        // source with no known target can still pick up the source group's array through the else
        // branch.
        if(iamSrc && myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null) {
              otherSs = myBstsy.getTargetBorgDrmGroup().getStorageSystem();                
        }
        else if(myBstsy != null && myBstsy.getSourceBorgDrmGroup() != null)
        {
               otherSs = myBstsy.getSourceBorgDrmGroup().getStorageSystem();                
        }
        
        // Log size control needs the feature on both this array and the partner array. An
        // unreachable partner (otherSs null) is reported before any version check.
        if(! thisSs.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_DYNAMIC_LOG_CONTROL))
        {
            setNonAvailabilityReason(l, SET_REPLICATION_MAX_LOG_SIZE_NOT_AVAILABLE);
        }
        else {
            if(inEnhAsync) {
                setNonAvailabilityReason(l, CANNOT_SET_LOG_SIZE_IN_ASYNC_MODE);
            }
            else if (otherSs == null)
            {
                setNonAvailabilityReason(l, CANNOT_SET_LOG_SIZE_PARTNER_NOT_REACHABLE);
            }
            else if(! otherSs.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_DYNAMIC_LOG_CONTROL))
            {                
               setNonAvailabilityReason(l, CANNOT_SET_LOG_SIZE_PARTNER_VERSION_INCOMPATIBLE);                                    
            }
        }

        ///////////////////////////////////////////////////////////////////////////////
        // Set Link Recovery Resync Policy
        ///////////////////////////////////////////////////////////////////////////////
        BorgStorageSystem source = myStorageSystem;
        BorgStorageSystem target=null;
        // target is taken from myBstsy whatever the role, but it is only read in the source-side
        // branches below.
        if(myBstsy != null && myBstsy.getTargetBorgDrmGroup() != null) {
            target = myBstsy.getTargetBorgDrmGroup().getStorageSystem();                
        }
  
        if(! iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_SET_LINK_RECOVERY_RESYNC_POLICY_AT_DESTINATION);
        }
        else if(! source.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_LINK_RECOVERY_RESYNC_POLICY))
        {            
            setNonAvailabilityReason(l, SET_REMOTE_REPLICATION_LINK_RECOVERY_RESYNC_POLICY_NOT_AVAILABLE);            
            
        }
        else {
            if(inEnhAsync) { 
                setNonAvailabilityReason(l, CANNOT_SET_LINK_RECOVERY_RESYNC_POLICY_IN_ASYNC);
            }
            else if (target == null)
            {
                setNonAvailabilityReason(l, CANNOT_SET_LINK_RECOVERY_RESYNC_POLICY_DESTINATION_NOT_REACHABLE);
            }
            else if(! target.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_LINK_RECOVERY_RESYNC_POLICY))
            {                
               setNonAvailabilityReason(l, CANNOT_SET_LINK_RECOVERY_RESYNC_POLICY_DESTINATION_VERSION_INCOMPATIBLE);                                    
            }
        }


        ///////////////////////////////////////////////////////////////////////////////
        // Set Auto Suspend on Write Failure
        ///////////////////////////////////////////////////////////////////////////////

        if(! iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_SET_AUTO_SUSPEND_AT_DESTINATION);
        }
        else if(! source.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE))
        {            
            setNonAvailabilityReason(l, SET_REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE_NOT_AVAILABLE);            
            
        }
        else {
             if (target == null)
            {
                setNonAvailabilityReason(l, CANNOT_SET_AUTO_SUSPEND_DESTINATION_NOT_REACHABLE);
            }
            else if(! target.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE))
            {                
               setNonAvailabilityReason(l, CANNOT_SET_AUTO_SUSPEND_DESTINATION_VERSION_INCOMPATIBLE);                                    
            }
        }
        
        ///////////////////////////////////////////////////////////////////////////////
        // Set Forced Suspend on Failover
        ///////////////////////////////////////////////////////////////////////////////

        if(! iamSrc) 
        {
            setNonAvailabilityReason(l, CANNOT_SET_FORCED_SUSPEND_ON_FAILOVER_AT_DESTINATION);
        }
        else 
        {
            if(! myStorageSystem.arrayFeatureAvailable(StorageArrayFeatureEnum.REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER ))
            {
                setNonAvailabilityReason(l, SET_REMOTE_REPLICATION_FORCED_SUSPEND_ON_FAILOVER_NOT_AVAILABLE);
            }
        }

        return l;            
    }


    public List assocActionsAvailable()
    {
        List avail = actionsAvailable();
        // DELETE Associated Source  and Target object 
        if( isSource() )
        {            
            avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_AVAILABLE);
        }
        else if(myBstsy != null && myBstsy.getSourceBorgDrmGroup() == null)
        {
            avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_AVAILABLE);            
        }
        else
        {            
            avail.add(StorageObjectActionAvailabilityEnum.DELETE_EVA_REMOTE_REPLICA_NOT_AVAILABLE);
        }
        
        return avail;
    }


    private void addAllActionsAsAvailable(List l, List actions)
    {
        StorageObjectActionAvailabilityEnum.addAllActionsAsAvailable(l,actions);
    }

    private void setNonAvailabilityReason(List l, StorageObjectActionAvailabilityEnum nonAvailabilityReason)
    {
        StorageObjectActionAvailabilityEnum.setNonAvailabilityReason(l, nonAvailabilityReason);
    }

    /**
     * Recomputes the full availability list on every call. When the action is missing, the closest
     * reason becomes the message, which is either thrown as SalServerException or logged with
     * false returned.
     */
    private boolean actionAvailable(String methodName, StorageObjectActionEnum action, boolean throwException) throws SalServerException
    {
        List avail = actionsAvailable();
        if(StorageObjectActionAvailabilityEnum.actionAvailable(avail, action)) 
        {
            return true;
        }
        else {
            StorageObjectActionAvailabilityEnum reason = StorageObjectActionAvailabilityEnum.closestEnum(avail,action);                
            String msg =  reason.toString();
            
            if(throwException)
            {
                myLogger.log2("Method '" + methodName + "' called, but action not available, throwing SalServerException: " + msg);
                throw new SalServerException(msg, 2310364201027108865L);
            }
            else
            {
                myLogger.log2("Method '" + methodName + "' called, but action not available: " + msg);
                return false;
            }            
        }
    }

    /**
     * Same checks and results as actionAvailable. Only the log text differs.
     */
    private boolean modificationActionAvailable(String methodName, StorageObjectActionEnum action, boolean throwException) throws SalServerException
    {
        List avail = actionsAvailable();
        if(StorageObjectActionAvailabilityEnum.actionAvailable(avail, action)) 
        {
            return true;
        }
        else {
            StorageObjectActionAvailabilityEnum reason = StorageObjectActionAvailabilityEnum.closestEnum(avail,action);                
            String msg =  reason.toString();
            if(throwException)
            {
                myLogger.log2("Method '" + methodName + "' called, but action not available, throwing SalServerException: : " + msg);
                throw new SalServerException(msg, 2310364201027108865L);
            }
            else
            {
                myLogger.log2("Method '" + methodName + "' called, but action not available: " + msg);
                return false;
            }            
        }
    }


    public boolean canSetName()
    {
        return true;
    }


    public void setName(String name) throws SalServerException
    {
        // Runs before any connection is opened.
        checkStorageSynchronized();
        BorgConnection connection = null;
        try {
            connection = myStorageSystem.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);

            if( !connection.connect() )             
            { 
                throwSSEConnectionException("set name", null);
            }

            BorgTransaction transaction = new BorgTransaction(connection);
            
            int count = 0;

            boolean done = false;
            // count goes up before each attempt, so the first attempt runs with count 1.
            while(!done) {
                count++;


                // throttle changes 

                while( ( System.currentTimeMillis() - myLastMemberChangeTime) < myBorgDelayAfterAddMember  ) {
                    try {
                        Thread.sleep(1000); 
                    }
                    catch(InterruptedException ignore) {}
                }
                // Each attempt sends a single property change of "objectname" on this group's
                // "drmgroup" object.
                boolean status = transaction.execTransaction(BorgMessages.getSetPropertyChangeRequest(myStorageSystem, "drmgroup", getHsvId(), "objectname", name));
                if(status)
                {
                    // The cached state is refreshed over the same connection before the loop ends.
                    refresh(connection);
                    done = true;
                    // success
                }
                else {
                    // failed
                    if(transaction.getResponseCode() == 60018 && count <= 2) 
                    {                
                        myLogger.log3("Changing name of DrmGroup: " + getName() + " is failing with " + CvInstance.ourExtApiName + " error code=" + transaction.getResponseCode() + " - retrying after 5s sleep");
                        if(transaction.getResponseCode() == 600054) {
                            myStorageSystem.setUnmanaged();
                            done = true;
                        }
                        else{
                            try {
                                // Fixed 5 s pause between retries. An interrupt only cuts the
                                // pause short.
                                Thread.sleep(5000); 
                            }
                            catch(InterruptedException ignore) {}
                        }
                    }
                    else {                        

                        // A final failure is logged, not thrown. The connection is closed and the
                        // method returns normally, so a caller cannot tell this outcome from
                        // success by the return alone.
                        SalServerException ex = new SalServerException("Set name failed for DrmGroup: " + getName() 
                                + "- " + CvInstance.ourExtApiName + " error: " 
                                + "Code=" + transaction.getResponseCode() + ", Description=" + transaction.getResponseDecription(), 2310399385399197705L);
                        myLogger.logException("RRGroup set name", ex);                        
                        connection.disconnect();
                        return;
                    }
                }
            }
        }
        catch(BadConnection  bc)
        {
            throwSSEConnectionException("set name", bc);
        }

        if (connection != null)
        {
            refresh(connection);
            connection.disconnect();
        }
    }

    public boolean canGetComments()
    {
        return true;
    }


    public String getComments()
    {
        return myComments;
    }


    public boolean canSetComments()
    {
        return true;
    }

}
