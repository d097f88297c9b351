package com.hp.nss.sal.device.borg;
import com.hp.nss.sal.BaseStorageSystem;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.device.SalManagementPath;
import com.hp.nss.storage.ArrayTypeEnum;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StorageSystem;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageSystemStateEnum;
import com.hp.nss.util.WWN64;
import java.util.Iterator;
import java.util.List;

/**
 * Storage system reached through a CvInstance appliance. Its object caches are rebuilt by
 * refresh() from change flags in the system state.
 */
public class BorgStorageSystem extends BaseStorageSystem implements StorageSystem
{  
	protected SalManagementPath mySmp;
	  	
	private VcsVersionEnum myVcsVersion = VcsVersionEnum.VUNKNOWN;
	private int myArraySubtype = 0;
	/**
	 * Guards the update timestamps, myLastRefreshElapsed_ms and myUpdatedRefreshCount, which
	 * refresh() publishes together.
	 */
	private Object myTimestampUpdateSyncObj = new Object();
	private long mySvLastUpdateTimestamp = 0;
	private long mySpLastUpdateTimestamp = 0;
	private long myDdLastUpdateTimestamp = 0;
	private long myHostsLastUpdateTimestamp = 0;
	private long myFoldersLastUpdateTimestamp = 0;
	private long myHwLastUpdateTimestamp = 0;
	private long myDrLastUpdateTimestamp = 0;
	private long myLastRefreshElapsed_ms = 0;
	
	private boolean myRsmModelMode = false;
	
	private SalLoggerI myLogger;
	private SalLoggerI myRefreshLogger;
	private String myManagerHostName 	= "";
	private String myManagerHostIp 		= "";
	CvInstance myCvInstance;
	private String myFirmwareVersion = "unknown";
    private BorgStorageSystemState myBState = new BorgStorageSystemState();
    /**
     * Held for the whole of refresh() so that two refreshes never interleave their cache rebuilds.
     */
    private Object myRefreshSyncObj = new Object(); 
	private boolean myIsManagedFlag = true;
	private long   myUpdatedRefreshCount = 0;
	private long   myRefreshCount = 0;
	private long   myRefreshCompleteCount = 0;
	private String myBridgeUid = "";
	private String myComments = "";
	private StorageSystemStateEnum myOperationalState = StorageSystemStateEnum.INITIALIZING;
	private BorgPerformanceMonitor myPerfMon;
	private boolean myStorageCellIncomunicado = false;   

	/**
	 * These caches are read during change detection and rebuilt by the static refreshAll methods
	 * from gathered data.
	 */
	UnlockableProtectedHashMap myStorageVolumesCache 		= new UnlockableProtectedHashMap();
	UnlockableProtectedHashMap myStorageDiskShelfCache  	= new UnlockableProtectedHashMap();
	UnlockableProtectedHashMap myStorageControllerShelfCache= new UnlockableProtectedHashMap();
	UnlockableProtectedHashMap myStoragePoolsCache 			= new UnlockableProtectedHashMap();
	UnlockableProtectedHashMap myDrmGroupsCache 			= new UnlockableProtectedHashMap();	

	
	// Refreshes the cached state of this storage system from the appliance.
	// Returns false if the refresh failed or the system is unavailable.
	// Only one refresh runs at a time.
	
	boolean refresh( boolean lowLevel ) 
	{
		synchronized( myRefreshSyncObj )
		{
			if( lowLevel )
			{
				// A low-level refresh swaps the baseline for a newly constructed state, so every
				// change test below compares against that instead of the last applied one.
				myBState = new BorgStorageSystemState();
			}

	    	String ssName = getName();
	    	String aplName = myCvInstance.getName();

			Package salPackage = this.getClass().getPackage();
			String salVersion = salPackage.getImplementationVersion();
			
			myLogger.log2("Refresh (low level=" + lowLevel + ") starting for:" + aplName + ":" + ssName
					   + ", Sal version=" + salVersion );
			
			boolean outcome = true;
			boolean totallyDead = true;
			boolean dropManagementPath = false;

			//  the number of times to try for good connection 
			final int maxGatherTries = 3;
			final long retryDelayMs  = 5000;
			
			BorgConnection connection = null; 

			// first quick check only if object unmanaged
			if( !this.myIsManagedFlag )
			{
		        this.myBState = new BorgStorageSystemState();  // clear state

				connection = this.getCvInstance().getNewBorgConnection(
	    				this.myLogger, SalUserRoleEnum.MANAGE );
		        BorgTransaction transaction = new BorgTransaction( connection );
		        
		        try 
		        {
					if( transaction.execRefreshTransaction( 
					 		BorgMessages.getStorageCellPropertiesRequest( this.getHsvId()) ) == true )
					{
						this.myIsManagedFlag = true;
					}
					else if( transaction.getResponseDecription().indexOf( "managed by another agent" ) > 0 )
					{
						this.myRefreshLogger.log1( "Refresh:"+ ssName + ", aborting (not managed) for appliance" 
								+ this.getCvInstance().getName() );
					}
				} 
		        catch (BadConnection ignore ) 
		        {
		        	if( connection != null)
		        	{
		        		connection.disconnect();
		        	}
		        	connection = null;
				}
			}
    	
	    	while( true )
	        {
	    		// includes the low level refresh
	    		if( !this.myIsManagedFlag )
	    		{
	    			this.myRefreshLogger.log1( "Refresh:"+ ssName + ", aborting (not managed) for appliance" 
	    					+ this.getCvInstance().getName() );
	    			outcome = false;
	    			break;
	    		}
	    		
		    	this.clearRefreshInfo();
	
		    	long refreshTime = System.currentTimeMillis();
	    	
		    	this.myStorageCellIncomunicado = false;
		    	boolean incompleteDrUpdate;
		    	
		    	
		    	try {	    		
		    		// A connection is opened only if the unmanaged probe did not already leave
		    		// one.
		    		if( connection == null)
		    		{
			    		connection = this.getCvInstance().getNewBorgConnection(
			    				this.myLogger, SalUserRoleEnum.MANAGE );
		    		}

		    		if( connection.connect()  == false )
					{
		    			this.myRefreshLogger.log1( "Refresh:"+ ssName + ", failure connecting to appliance: " 
		    					+ this.getCvInstance().getName() );
						outcome = false;
						this.myStorageCellIncomunicado = true;
						this.myRefreshCount++;
						setRefreshThreadState( "failure connecting to appliance", true );
		    			return false;
					}
		    		
					outcome = true;
					BorgStorageSystemState bstate = null;
	
					// Check for incomplete DR Group update from prev refresh
					
					incompleteDrUpdate = this.anyLinkedSystemsInoperative();
					 
					if( !incompleteDrUpdate )
					{
						Iterator it3 = this.myDrmGroupsCache.keySet().iterator();
					
						while( it3.hasNext() )
						{
							BorgDrmGroup drg = (BorgDrmGroup) this.myDrmGroupsCache.get( it3.next());
							if( drg != null )
							{
								if( drg.updateNeeded())
								{
									incompleteDrUpdate = true;
									this.myRefreshLogger.log2( "Refresh:"+ ssName + ", forced DR refreash is needed" );
									break;
								}
							}
						}
					}
					

					// Check for incomplete VD update from prev refresh
					
					boolean incompleteVdUpdate = false;
					  
					Iterator vdIt = this.myStorageVolumesCache.keySet().iterator();  

					while( vdIt.hasNext() )  
					{
						BorgStorageVolume bsv = (BorgStorageVolume) this.myStorageVolumesCache.get( vdIt.next() );
						
						// Any volume still allocating, constructing or not operational forces
						// volumes to be gathered again on this pass. Its state may still change on
						// the appliance.
						if( bsv.getState().equals( StorageObjectStateEnum.ALLOCATING )
								||  bsv.getState().equals( StorageObjectStateEnum.CONSTRUCTING ) 
								||  !bsv.getState().isStateOperational() )
						{
							incompleteVdUpdate = true;
							this.myRefreshLogger.log2( "Refresh:"+ ssName + ", previous VD refreash was incomplete or may change" );
							break;
						}
					}
					
					
					
					// from here in all paths must free the connection
					
					try
					{

						if( !this.myIsManagedFlag )
						{
							// A continue anywhere in this pass runs the finally below, which drops
							// the connection. Control then returns to the top of the loop, where
							// the cleared managed flag logs the abort and leaves with outcome
							// false.
							continue;  
						}

						
						this.setRefreshThreadState( "check for changes", true );
						
						
						BorgTransaction transaction = new BorgTransaction( connection );
						this.myRefreshLogger.log3( "Checking  StorageSystem EVA:" + aplName + ":" +  ssName + " for changes" );
						if( transaction.execRefreshTransaction( BorgMessages.getEnumerateStorageCellRequest() ) == true )
						{
						
							List objects = BorgMessages.listElementValues( transaction, "object");				
							Iterator it = objects.iterator();
								
							while( it.hasNext() )
							{
								String objInfo = (String) it.next();	
								try
								{
									String objSsWwn = BorgMessages.getFirstElementValue( objInfo, "objectwwn" );
									String sFailed = "Failed";
									// Enumerated entries whose WWN field reads "Failed" are
									// skipped before parsing. WWNs are compared by numeric value,
									// not by string.
									if( sFailed.equalsIgnoreCase(objSsWwn ) )
									{
										continue;
									}
									WWN64 objWwn = new WWN64( objSsWwn );
									if( objWwn.getValue() == this.getWwn().getValue() )
									{
										String managerHostName = BorgMessages.getFirstElementValue( objInfo, "managementhostname", true );
										String managerHostIp   = BorgMessages.getFirstElementValue( objInfo, "managementhostip", true );
										// The state is taken only when both the manager host name
										// and IP equal the stored values. Otherwise bstate stays
										// null, which skips the fast path and forces the
										// null-driven gathers and cache updates.
										if( this.myManagerHostName.equals( managerHostName ) &&
												 this.myManagerHostIp.equals( managerHostIp ) )
										{
											// only get the state if the management appliance is unchanged
											String state = BorgMessages.getFirstElementValue( transaction, "statestring" );
											bstate = new BorgStorageSystemState( state );
											break;
										}
										// management appliance has changed
										if( this.myRefreshCount > 0   )  // not 1st refresh
										{
											if( managerHostName.length() >= 1 && myManagerHostName.length() <= 1 )
											{
												if( managerHostIp.length() < 1 || myManagerHostIp.length()  > 1 )
												{
													this.myLogger.log2( "StorageSystem " + ssName + 
															" 'managementhostip' changed from '"
															+ this.myManagerHostIp + "' to '"
															+ managerHostIp + " - forces SAL refresh (possible change in management appliance)" );
												}
											}
											else
											{
												this.myLogger.log2( "StorageSystem "+ ssName + " 'managementhostname' changed from '"
														+ this.myManagerHostName + "' to '"
														+ managerHostName + " - forces SAL refresh (possible change in management appliance)" );
											}
										}
										// management appliance has changed so time for total rebuild	
										this.myManagerHostName = managerHostName;
										this.myManagerHostIp = managerHostIp;
										break;
									}
								}
								catch(Exception ignore )
								{
									this.myLogger.logIgnoredException( ignore );
								}
							}
							
						}
						
						// Fast path: the enumerate reply matched this WWN with an unchanged
						// management host, no significant state change was seen, and no DR group
						// or volume was left incomplete. Only pools, shelves and performance data
						// are refreshed in place, then the pass ends as a success.
						if( bstate != null && !bstate.anySignificantChanges( this.myBState ) && !incompleteDrUpdate && !incompleteVdUpdate )
						{
							if( this.myIsManagedFlag )
							{
								Iterator pit = this.myStoragePoolsCache.keySet().iterator();
								while( pit.hasNext() )
								{
									BorgStoragePool bsp = (BorgStoragePool) this.myStoragePoolsCache.get( pit.next() );
									// skip the fabricated ungrouped pool
									if( bsp != null && !bsp.getStoragePoolId()
											.equals( BorgStoragePool.getFabricatedUngroupedStoragePoolId( this ) ) )
									{
										bsp.refreshFromArray( connection );
									}
								}
								
								if( !this.myRsmModelMode )
								{
									Iterator dsit = this.myStorageDiskShelfCache.keySet().iterator();
									while( dsit.hasNext() )
									{
										BorgStorageDiskShelf sh = (BorgStorageDiskShelf) this.myStorageDiskShelfCache.get( dsit.next() );
										if( sh != null )
										{
											sh.refreshFromArray( connection );
										}
									}
									
									Iterator csit = this.myStorageControllerShelfCache.keySet().iterator();
									while( csit.hasNext() )
									{
										BorgStorageControllerShelf sh = (BorgStorageControllerShelf) this.myStorageControllerShelfCache.get( csit.next() );
										if( sh != null )
										{
											sh.refreshFromArray( connection );
										}
									}
								}
								
								try
								{
									this.setRefreshThreadState( "checking performance info", true );
									// The interval argument is 300000 ms, that is 5 minutes × 60 s
									// × 1000 ms.
									this.myPerfMon.refreshPerformanceInfo( 300000, connection );  // every 5 minutes
								}
								catch( Exception ignore )
								{
									this.myLogger.logIgnoredException( ignore );
								}
							}
							
							this.myRefreshLogger.log2( "Refresh:"+ ssName + ", no changes detected" );  
			    			outcome = true;
							break;
						}
							
						// The enumerate reply is cleared before the same transaction is reused for
						// the properties request.
						transaction.clear();
						if( transaction.execRefreshTransaction( 
						 		BorgMessages.getStorageCellPropertiesRequest( this.getHsvId()) ) == false )
						{

							if( transaction.getResponseDecription().indexOf( "managed by another agent" ) > 0 )
							{
								// not managed by CommandView 
								this.myIsManagedFlag = false;
	    						String msg = "StorageSystem " + ssName+ " managed by another agent";
								// myUpdatedRefreshCount is also incremented after each full cache
								// update. So this message is logged at level 1 only while no full
								// update has ever completed; after that it is logged at level 3.
								if( this.myUpdatedRefreshCount == 0 )  // just log first refresh only
								{
		    						this.myUpdatedRefreshCount = 1;
									this.myRefreshLogger.log1( msg );
								}
								else
								{
									this.myRefreshLogger.log3( msg );
								}
							}
							else if( transaction.getResponseCode() == 600003 ||
									transaction.getResponseCode() == 600018 ||
									transaction.getResponseCode() == 600013 )
							{
								// the appliance no longer knows this object - drop the management path
								dropManagementPath = true;
								break;
							}
							else
							{
								// other errors do not remove the storage system
								this.myIsManagedFlag = true;

								this.myRefreshLogger.log1( "getStorageCellPropertiesRequest() failed with "
										+ CvInstance.ourExtApiName + " error: Code=" + transaction.getResponseCode() 
										+ ", Description=" + transaction.getResponseDecription() );  
							}
							outcome = false;
							break;
						}

						// Reaching here means the properties request succeeded, so the system is
						// managed by this agent.
						this.myIsManagedFlag = true;
						
						
						try
						{
							this.setRefreshThreadState( "checking performance info", true );
							this.myPerfMon.refreshPerformanceInfo( 300000, connection );  // every 5 minutes
						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}
						
						if( bstate == null ||  bstate.controllerChange( this.myBState ))
						{
							int  gatherTriesLeft = maxGatherTries;
							boolean gathered;
							// At most three gather attempts are made. Every failed attempt
							// reconnects with the 5000 ms retry delay, including the last one, so
							// a step that never succeeds reconnects three times before giving up.
							// The same pattern repeats for each gather below.
							do {
								gathered = BorgStorageController.gatherRefreshControllerInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;
								}
							} while( !gathered && gatherTriesLeft > 0 );
							// A failed controller gather does not fail the refresh. It only skips
							// updating the controller objects, unlike the other gathers, which
							// break out with outcome false.
							if( gathered )
							{
								BorgStorageController.refreshAllControllers( this, connection );
							}
						}
						
						this.updateAdditionalInfo( connection, BorgMessages.getFirstElementValue( transaction, "object" ) );
						totallyDead = false;
						this.myStorageCellIncomunicado = false;
						
						String state = BorgMessages.getFirstElementValue( transaction, "statestring" );
						this.myRefreshLogger.log3( "state string for system " + ssName + " = " + state );
						
						this.myFirmwareVersion = BorgMessages.getFirstElementValue( transaction, "firmwareversion" );
						this.myVcsVersion = BorgMessages.enumFromBorgFwVersion( this.myFirmwareVersion );
						// An unrecognised firmware version is only logged at level 3. The refresh
						// carries on with VUNKNOWN.
						if( this.myVcsVersion.equals( VcsVersionEnum.VUNKNOWN ) )
						{
							this.myLogger.log3( "Unrecognised VCS version number '" + this.myFirmwareVersion
									+ "' for StorageSystem " + ssName );
						}
						
						this.myBridgeUid = BorgMessages.getFirstElementValue( transaction, "uid" );
						this.myComments = BorgMessages.getFirstElementValue( transaction, "comments", true );
						String operationalState = BorgMessages.getFirstElementValue( transaction, "operationalstate" );
						this.myOperationalState = BorgMessages.calcSSState( operationalState );
						
						// When the stored subtype differs from the id's type, the id is given a
						// new ArrayTypeEnum built from the base array type and myArraySubtype.
						if( this.getStorageSystemId().getType().getSubtype() != this.myArraySubtype )
						{
							StorageSystemId ssid = this.getStorageSystemId();
							ArrayTypeEnum arrayType = new ArrayTypeEnum( CvInstance.BASE_ARRAY_TYPE, this.myArraySubtype );
							ssid.setType( arrayType );
							this.myLogger.log3( ssName + " subtype set to " + Integer.toString( this.myArraySubtype ) );
						}
						
						this.setSsUpdated();
						
						// The properties reply replaces any state from the enumerate step. A
						// refresh with no significant change and no pending DR update ends here as
						// a success, before the costly gathers.
						bstate = new BorgStorageSystemState( state );
						if( !bstate.anySignificantChanges( this.myBState ) && !incompleteDrUpdate )
						{
							outcome = true;
							break;
						}
						
						// perform the expensive operations (then do the caches later)

			            if( !this.myRsmModelMode )
			            {
			            	if( !this.myIsManagedFlag )
			            	{
			            		continue;
			            	}
			            	
							// Folder info is gathered only outside RSM model mode.
							if( bstate == null || bstate.folderChange( this.myBState ))
							{
								this.myRefreshLogger.log3( "getting Folder info for StorageSystem EVA:" + aplName + ":" + ssName );
								this.setRefreshThreadState( "getting folder info", true );
								int  gatherTriesLeft = maxGatherTries;
								boolean gathered;
								do {
									gathered = BorgFolder.gatherRefreshFolderInfo(this, connection);
									if( !gathered )
									{
										connection.reconnect( retryDelayMs );
										gatherTriesLeft--;	
									}
								} while( !gathered && gatherTriesLeft > 0 );

								if( !gathered ) 
								{
									this.myRefreshLogger.log1( "refresh: gatherFolderInfo failed for StorageSystem EVA:"
											+ aplName + ":" + this.getName() );
									outcome = false;
									break;
								}
							}
			            }
							
			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						this.myRefreshLogger.log3( "getting pool info for StorageSystem EVA: " + aplName + ":" + ssName );
						this.setRefreshThreadState( "getting pool info", true );
						int  gatherTriesLeft = maxGatherTries;
						boolean gathered;
						do {
							gathered = BorgStoragePool.gatherRefreshPoolInfo(this, connection);
							if( !gathered )
							{
								connection.reconnect( retryDelayMs );
								gatherTriesLeft--;	
							}
						} while( !gathered && gatherTriesLeft > 0 );
						if( !gathered )
						{
							this.myRefreshLogger.log1( "refresh: gatherRefreshPoolInfo failed for StorageSystem EVA:"
									+ aplName + ":" + ssName );
							outcome = false;
							break;
						}
							
			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						// update the vdisks
						if( bstate == null || bstate.volumeOrPoolChange( this.myBState ) ||  bstate.folderChange( this.myBState ) 
								|| incompleteVdUpdate )
						{
							this.myRefreshLogger.log3( "getting VD info for StorageSystem EVA:" + aplName + ":" + ssName );
				            if( !this.myIsManagedFlag )
			            	{
			            		continue;
			            	}
							this.setRefreshThreadState( "getting volume info", true );
							gatherTriesLeft = maxGatherTries;
							do {
								gathered = BorgStorageVolume.gatherRefreshVolumeInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;	
								}
							} while( !gathered && gatherTriesLeft > 0 );
							if( !gathered )
							{
								this.myRefreshLogger.log1( "refresh: gatherRefreshVolumeInfo failed for StorageSystem EVA:"
										+  aplName + ":" +this.getName() );
								outcome = false;
								break;
							}
						}

			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						// update the  drives
						if( !this.myRsmModelMode && bstate != null && bstate.diskDriveChange( this.myBState ))
						{
							this.myRefreshLogger.log3( "getting DiskDrive info for StorageSystem EVA: " + aplName + ":" + ssName );
							this.setRefreshThreadState( "getting DiskDrive info", true );
							gatherTriesLeft = maxGatherTries;
							do {
								gathered = BorgStorageDiskDrive.gatherRefreshDiskDriveInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;	
								}
							} while( !gathered && gatherTriesLeft > 0 );
							if( !gathered )
							{
								this.myRefreshLogger.log1( "refresh: gatherRefreshDiskDriveInfo failed for StorageSystem EVA:" 
										+ aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}

			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						// update the  hosts
						if( bstate != null &&  bstate.hostChange( this.myBState ) )
						{
							this.myRefreshLogger.log3( "getting hosts info for StorageSystem EVA:" + aplName + ":" +  ssName );
							this.setRefreshThreadState( "getting host info", true );
							gatherTriesLeft = maxGatherTries;
							do {
								gathered = BorgHostComputerSystem.gatherRefreshHostInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;	
								}
							} while( !gathered && gatherTriesLeft > 0 );
							if( !gathered )
							{
								this.myRefreshLogger.log1( "refresh: gatherRefreshHostInfo failed for "
								        + " StorageSystem EVA:" + aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}

			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						// update the presentations
						if( bstate != null &&  ( bstate.volumeOrPoolChange( this.myBState )  || bstate.hostChange( this.myBState ) ))
						{
							this.myRefreshLogger.log3( "getting presentation info for StorageSystem EVA: " + aplName + ":" + ssName );
							this.setRefreshThreadState( "getting presentation info", true );
							gatherTriesLeft = maxGatherTries;
							do {
								gathered = BorgHostPresentation.gatherRefreshPresentationInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;	
								}
							} while( !gathered && gatherTriesLeft > 0);
							if( !gathered )
							{
								this.myRefreshLogger.log1( "refresh: gatherRefreshPresentationInfo failed for " 
										+ "StorageSystem EVA:" + aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}

			            if( !this.myIsManagedFlag )
		            	{
		            		continue;
		            	}
		            	
						// update array based DR cache
						if( incompleteDrUpdate ||  bstate != null && bstate.drmChange( this.myBState ))
						{
							this.myRefreshLogger.log3( "getting dr info for StorageSystem EVA:" + aplName + ":" +  ssName );
							this.setRefreshThreadState( "getting drgroup info", true );
							gatherTriesLeft = maxGatherTries;
							do {
								gathered = BorgDrmGroup.gatherRefreshDrGroupInfo(this, connection);
								if( !gathered )
								{
									connection.reconnect( retryDelayMs );
									gatherTriesLeft--;	
								}
							} while( !gathered && gatherTriesLeft > 0 );
							if( !gathered )
							{
								this.myRefreshLogger.log1( "refresh: gatherRefreshDrGroupInfo failed for "
								        + "StorageSystem EVA:" + aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}

						
			            if( !this.myRsmModelMode  )
			            {
			            	if( !this.myIsManagedFlag )
			            	{
			            		continue;
			             	}
			            	
			            	// update the disk shelves
			            	if( bstate != null && bstate.diskShelfChange( this.myBState ))
			            	{
			            		this.myRefreshLogger.log3( "getting disk shelf info for StorageSystem EVA:" 
			            				+ aplName + ":" + ssName );
			            		this.setRefreshThreadState( "getting disk shelf info", true );
			            		gatherTriesLeft = maxGatherTries;
			            		do 
			            		{
			            			gathered = BorgStorageDiskShelf.gatherRefreshDiskShelfInfo(this, connection);
			            			if( !gathered )
			            			{
			            				connection.reconnect( retryDelayMs );
			            				gatherTriesLeft--;	
			            			}
			            		} 
			            		while( !gathered && gatherTriesLeft > 0 );

			            		if( !gathered )
			            		{
			            			this.myRefreshLogger.log1( "refresh: gatherRefreshDiskShelfInfo failed for StorageSystem EVA:"
			            					+ aplName + ":" + ssName );
			            			outcome = false;
			            			break;
			            		}
			            	}
			            }
			            
			            
			            if( !this.myRsmModelMode  )
			            {
			            	if( !this.myIsManagedFlag )
			            	{
			            		continue;
			             	}
			            	
			            	// update the controller shelves
			            	if( bstate != null && bstate.controllerShelfChange( this.myBState ))
			            	{
			            		this.myRefreshLogger.log3( "getting controller shelf info for StorageSystem EVA:" 
			            				+ aplName + ":" + ssName );
			            		this.setRefreshThreadState( "getting controller shelf info", true );
			            		gatherTriesLeft = maxGatherTries;
			            		do 
			            		{
			            			gathered = BorgStorageControllerShelf.gatherRefreshControllerShelfInfo(this, connection);
			            			if( !gathered )
			            			{
			            				connection.reconnect( retryDelayMs );
			            				gatherTriesLeft--;	
			            			}
			            		} while( !gathered && gatherTriesLeft > 0 );

			            		if( !gathered )
			            		{
			            			this.myRefreshLogger.log1( "refresh: gatherRefreshControllerShelfInfo failed for StorageSystem EVA:"
			            					+  aplName + ":" + ssName );
			            			outcome = false;
			            			break;
			            		}
			            	}
			            }
			            
			            if( !this.myRsmModelMode  )
			            {
			            	if( !this.myIsManagedFlag )
			            	{
			            		continue;
			             	}
			            	
			            	// update the  cabinet
			            	if( bstate != null && bstate.cabinetChange( this.myBState ))
			            	{
			            		this.myRefreshLogger.log3( "getting cabinet info for StorageSystem EVA:" + aplName + ":" + ssName );
			            		this.setRefreshThreadState( "getting cabinet info", true );
			            		gatherTriesLeft = maxGatherTries;
			            		do {
			            			gathered = BorgStorageCabinet.gatherRefreshCabinetInfo(this, connection);
			            			if( !gathered )
			            			{
			            				connection.reconnect( retryDelayMs );
			            				gatherTriesLeft--;	
			            			}
			            		} while( !gathered && gatherTriesLeft > 0 );
			            		if( !gathered )
			            		{
			            			this.myRefreshLogger.log1( "refresh: gatherRefreshCabinetInfo failed for StorageSystem EVA:" 
			            					+ aplName  + ":" + ssName );
			            			outcome = false;
			            			break;
			            		}
			            	}
			            }
					}
					catch( BorgNoSuchElementException bnse )
					{
						this.myRefreshLogger.log1( "Refresh failed for '" + aplName + ":" + ssName
								+ "' - no state information found" );
						outcome = false;
						break;
					}
					catch( Exception ex )
					{
						this.myRefreshLogger.logException( "Refresh failed for '" + aplName + ":" + ssName, ex );
						outcome = false;
						// totallyDead is cleared only once the properties request has been
						// handled. An exception before that point returns at once, without
						// counting the refresh, without dropping the management path and without
						// the unmanaged update at the end. The finally still disconnects.
						if( totallyDead )
						{
							this.myStorageCellIncomunicado = true;
							return false;
						}
						break;
					}
					finally
					{
						if( connection != null )
						{
							connection.disconnect();
						}
						connection = null;
					}
					
					if( !this.myIsManagedFlag )
					{
						continue;
					}
					
					this.setRefreshThreadState( "updating cache", true );

					// Timestamps are worked out in locals and published together at the end under
					// the timestamp lock. Readers therefore never see a half-updated set, and a
					// pass that breaks early publishes none of them.
					long svLastUpdateTime = mySvLastUpdateTimestamp;
					long spLastUpdateTime = mySpLastUpdateTimestamp;
					long hostsLastUpdateTime = myHostsLastUpdateTimestamp;
					long drLastUpdateTime = myDrLastUpdateTimestamp;
					long ddLastUpdateTime = myDdLastUpdateTimestamp;
					long foLastUpdateTime = myFoldersLastUpdateTimestamp ;
					long hwLastUpdateTime = this.myHwLastUpdateTimestamp ;
					
					
					if( bstate == null ||  bstate.folderChange( this.myBState ))
					{
						if( !this.myIsManagedFlag )
						{
							continue;
						}
						try
						{
							this.myRefreshLogger.log3( "updating folders for StorageSystem EVA:" + aplName + ":"
									+  this.getName() );
							if( BorgFolder.refreshAllFolders(this) == false )
							{
								this.myRefreshLogger.log1( "refresh: refreshAllFolders failed for " 
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}
					}
					
					// ensures all StoragePools are at least listed so VDs forward refs can be resolved
					
					this.myRefreshLogger.log3( "updating pools for StorageSystem EVA:" + aplName + ":" +  ssName );
					// Pools are always rebuilt, whatever changed, so that the volume references
					// below can resolve.
					if( BorgStoragePool.refreshAllStoragePools(this) == false )
					{
						this.myRefreshLogger.log1( "refresh: refreshAllStoragePools failed for " 
								+  aplName + ":" + ssName );
						outcome = false;
						break;
					}
					
					this.setSpUpdated();


					if( bstate == null ||  bstate.volumeOrPoolChange( this.myBState ) || incompleteVdUpdate )
					{
						if( !this.myIsManagedFlag )
						{
							continue;
						}	
						try
						{
							this.myRefreshLogger.log3( "updating volumes for StorageSystem EVA:" + aplName + ":"
									+  this.getName() );
							if( BorgStorageVolume.refreshAllVolumes(this) == false )
							{
								this.myRefreshLogger.log1( "refresh: refreshAllVolumes failed for " 
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}
							
							// The LUN id index is rebuilt right after the volume cache so it
							// matches the new volumes.
							updateStorageVolumeByLunIdIndex();
							
							// Pool membership is recomputed only for a real volume or pool change,
							// not when the volume rebuild was forced only by incomplete volumes.
							if( bstate == null ||  bstate.volumeOrPoolChange( BorgStorageSystem.this.myBState ))
							{
								this.myRefreshLogger.log3( "updating pool membership for StorageSystem EVA:" + aplName  + ":" +  this.getName() );
								if( BorgStoragePool.updateStoragePoolMembership(this)  == false )
								{
									this.myRefreshLogger.log1( "refresh: updateStoragePoolMembership failed for "
											+  aplName + ":" + ssName );
									outcome = false;
									break;
								}
							}

							synchronized( this.myTimestampUpdateSyncObj )
							{
								svLastUpdateTime = System.currentTimeMillis();
								spLastUpdateTime = svLastUpdateTime;
							}
						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}
					}
			
					if( bstate == null ||  bstate.diskDriveChange( this.myBState ))
					{
						if( !this.myIsManagedFlag )
						{
							continue;
						}	
						try
						{
							this.myRefreshLogger.log3( "updating DiskDrive for StorageSystem EVA:" + aplName + ":"
									+  this.getName() );
							if( BorgStorageDiskDrive.refreshAllDiskDrives(this) == false )
							{
								this.myRefreshLogger.log1( "refresh: refreshAllDiskDrives failed for " 
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}
							
							// Pool disk membership depends on the disk drive cache, so it must
							// follow refreshAllDiskDrives.
							if( BorgStoragePool.updateStoragePoolDiskMembership(this) == false  )
							{
								this.myRefreshLogger.log1( "refresh: updateStoragePoolDiskMembership failed for "
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}
						
						// The drive timestamp advances even if the rebuild above threw and the
						// exception was ignored. The host timestamp below works the same way.
						ddLastUpdateTime = System.currentTimeMillis();
					}
					
					if( bstate != null &&  bstate.hostChange( this.myBState ))

					{
						if( !this.myIsManagedFlag )
						{
							continue;
						}
						try
						{
							this.myRefreshLogger.log3( "updating hosts for StorageSystem EVA:" + aplName + ":" + ssName );
							if( BorgHostComputerSystem.refreshAllHostComputerSystems(this) == false )
							{
								this.myRefreshLogger.log1( "refresh: refreshAllHostComputerSystems failed for "
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}
						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}

						hostsLastUpdateTime = System.currentTimeMillis();
					}
					
					
					if( bstate != null &&  ( bstate.volumeOrPoolChange( this.myBState ) || bstate.hostChange( this.myBState ) ))
					{

						if( !this.myIsManagedFlag )
						{
							continue;
						}
						try
						{
							this.myRefreshLogger.log3( "updating presentations for StorageSystem EVA:" +  aplName + ":" +  ssName );
							if( BorgHostPresentation.refreshAllPresentations(this) == false )
							{
								this.myRefreshLogger.log1(  "refresh: refreshAllPresentations failed for " 
										+  aplName + ":" + ssName );
								outcome = false;
								break;
							}

						}
						catch( Exception ignore )
						{
							this.myLogger.logIgnoredException( ignore );
						}
					}

					if( incompleteDrUpdate || ( bstate != null && bstate.drmChange( this.myBState )  ))
					{
						if( !this.myIsManagedFlag )
						{
							continue;
						}
						this.myRefreshLogger.log3( "updating dr info for StorageSystem EVA:" + aplName + ":" +  ssName );
						if( BorgDrmGroup.refreshAllDrmGroups(this) == false )
						{
							this.myRefreshLogger.log1( "refresh: refreshAllDrmGroups failed for " 
									+  aplName + ":" + ssName );
							outcome = false;
							break;
						}

						drLastUpdateTime = System.currentTimeMillis();
					}

		           	if( bstate != null && bstate.diskShelfChange( this.myBState ) )
					{
		            	if( !this.myIsManagedFlag )
		            	{
		            		continue;
		             	}
		            	
	            		this.myRefreshLogger.log3( "updating disk shelves for StorageSystem EVA:" + aplName + ":" + ssName );
	            		if( BorgStorageDiskShelf.refreshAllDiskShelves(this) == false )
	            		{
	            			this.myRefreshLogger.log1( "refresh: refreshAllDiskShelves failed for " 
	            					+  aplName + ":" + ssName );
	            			outcome = false;
	            			break;
	            		}			
	            		// The disk shelf, controller shelf and cabinet updates all share the one
	            		// hardware timestamp. The last one to succeed sets it.
	            		hwLastUpdateTime = System.currentTimeMillis();  

					}
		            
	           		if( bstate != null && bstate.controllerShelfChange( this.myBState ))
	           		{
		            	if( !this.myIsManagedFlag )
		            	{
		            		continue;
		             	}
		            	
	           			this.myRefreshLogger.log3( "updating controller shelves for StorageSystem EVA:" 
	           					+ aplName + ":" + ssName );
	           			if( BorgStorageControllerShelf.refreshAllControllerShelves(this) == false )
	           			{
	           				this.myRefreshLogger.log1( "refresh: refreshAllControllerShelves failed for " 
	           						+  aplName + ":" + ssName );
	           				outcome = false;
	           				break;
	           			}
	           			hwLastUpdateTime = System.currentTimeMillis();  
	           		}
		            
		           if( bstate != null && bstate.cabinetChange( this.myBState ) )
		           {
		            	if( !this.myIsManagedFlag )
		            	{
		            		continue;
		             	}
		            	
		        	   this.myRefreshLogger.log3( "updating cabinet for StorageSystem EVA:" +  aplName + ":" +ssName );
		        	   if( BorgStorageCabinet.refreshAllCabinets(this) == false )
		        	   {
		        		   this.myRefreshLogger.log1( "refresh: refreshAllCabinets failed for " 
		        				   +  aplName  + ":" + ssName );
		        		   outcome = false;
		        		   break;
		        	   }
		        	   hwLastUpdateTime = System.currentTimeMillis();
		           }
			           
					// Folder membership is updated and the folder timestamp advanced on every full
					// pass, even when no folder change was seen.
					BorgFolder.updateFolderMembership(this);
					foLastUpdateTime = System.currentTimeMillis();

					this.updateStorageSynchronized();
					
					// The baseline state is replaced only after every cache update has gone
					// through. Any earlier break leaves the old state in place, so the next
					// refresh sees the same differences and tries those steps again.
					if( bstate != null )
					{
						this.myBState = bstate;
					}
					
					// The elapsed time covers only the last pass through the loop, measured from
					// refreshTime.
					long elapsed = System.currentTimeMillis() - refreshTime;

					this.myRefreshLogger.log3( "Refresh of StorageSystem EVA:" + aplName + ":" + ssName 
							+ " completed in " + elapsed + "ms" );

					// This lock guards the seven update timestamps, the elapsed time and
					// myUpdatedRefreshCount as one unit.
					synchronized( myTimestampUpdateSyncObj )
					{
						mySvLastUpdateTimestamp = svLastUpdateTime;
						mySpLastUpdateTimestamp = spLastUpdateTime;
						myHostsLastUpdateTimestamp = hostsLastUpdateTime;
						myDrLastUpdateTimestamp = drLastUpdateTime;
						myDdLastUpdateTimestamp =ddLastUpdateTime;
						myFoldersLastUpdateTimestamp = foLastUpdateTime;
						myHwLastUpdateTimestamp = hwLastUpdateTime;
						
						myLastRefreshElapsed_ms = elapsed;

						this.myUpdatedRefreshCount++;
					}
				} 
				catch (BadConnection bc) 
				{
	    			this.myRefreshLogger.logException( 
	    					"Refresh of StorageSystem EVA:" + aplName + ":" + ssName
	    					+ " communication failure", bc );
	    			outcome = false;
					this.myStorageCellIncomunicado = true;
					this.myRefreshCount++;
					setRefreshThreadState( "failure communicating to appliance", true );
	    			// A communication failure counts as a refresh in myRefreshCount but not in
	    			// myRefreshCompleteCount. The summary log and the unmanaged update at the end
	    			// are skipped.
	    			return false;
					
				}
				finally 
				{
					if( connection != null )
		        	{
		        		connection.disconnect();
		        	}
				}
				
				// The loop body normally runs once. The while(true) exists only so that the break
				// and continue statements can leave a pass from any step.
				break;
	        }
 
			// the appliance has invalidated this object:
			// stop consuming resources and force the management path to re-discover it
			if( dropManagementPath )
			{
				this.myIsManagedFlag = false;
				this.myStorageCellIncomunicado = true;
				this.setDeleted();
				this.mySmp.setDeleted();
				if( myRefreshCount > 0  )
				{
					this.myRefreshLogger.log2( "destroy this StorageSystem instance and re-discover  - "
							+  CvInstance.ourExtApiName + " has invalidated the object data for : " + ssName );
				}
				return false;
			}
			
			// Everything OK
			if( outcome )
    		{
    			// myRefreshCount counts successful refreshes and connection failures.
    			// myRefreshCompleteCount counts successes only.
    			this.myRefreshCount++;
    			this.myRefreshCompleteCount++;
    			this.myRefreshLogger.log2( "Refresh " + this.myRefreshCompleteCount 
    					+ " completed successful for StorageSystem EVA:" + aplName + ":" +  ssName );
    		}
    		else
    		{
    			this.myRefreshLogger.log2( "Refresh " + this.myRefreshCount + " failed for StorageSystem EVA:"
    					+ aplName + ":" + ssName );
    		}
    		

			// Once another agent is found to manage the system, the unmanaged update runs after
			// the refresh is logged.
			if( !this.myIsManagedFlag )
			{
				// another agent manages this system
				this.doUnmanagedFastUpdate( null );
			}
			return outcome;
		}      
	}
}
