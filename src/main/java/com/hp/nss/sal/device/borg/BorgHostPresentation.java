/*
 * Represents one host presentation of a storage volume (LUN number, array-side id, confirmed and
 * deleted flags, last refresh time) and holds the static refresh logic that builds and reconciles
 * these objects from array responses. A two-step refresh first runs gatherRefreshPresentationInfo,
 * which stores tagged text under "presentationInfo" in the storage system, and then
 * refreshAllPresentations, which parses that text. refreshAllPresentationsFromArray instead
 * queries and applies each object in one pass. Both feed each object to refreshPresentation, which
 * updates a matching live presentation or adds a new one under storageSystem.ssCacheSync; only
 * refreshAllPresentations then culls stale entries.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BasePresentation;
import com.hp.nss.sal.SalEventableEnum;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.exception.SystemElementNotFoundException;
import com.hp.nss.storage.LunAccessEnum;
import com.hp.nss.storage.Presentation;
import com.hp.nss.storage.PresentationId;
import com.hp.nss.storage.PresentationTarget;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.PresentationTargetType;
import com.hp.nss.storage.StorageVolumeId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every state change goes through setUpdated, which also flags the owning storage system's hosts
 * as updated.
 */
public class BorgHostPresentation extends BasePresentation implements Presentation
{

    /**
     * The display name is taken from the id only when the id carries one; otherwise it stays "".
     */
    public BorgHostPresentation ( PresentationId pid, BorgStorageSystem storageSystem
                                , BorgStorageVolume storageVolume, int lunNumber
                                , String hsvId )
    {
        super( pid );
        myLogger = SalLoggerFactory.getNewLogger(
                SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);

        myLunNumber = lunNumber;
        myHsvId = hsvId;
        // Must be assigned before setUpdated below, because setUpdated calls into the storage
        // system.
        myStorageSystem = storageSystem;

        if ( pid.getName() != null ) {
            myName = pid.getName();
        }
        setUpdated( System.currentTimeMillis() );
    }

    public void setLunNumber( int lunNumber )
    {
        myLunNumber = lunNumber;
    }

    /**
     * Looks up the volume by the presented object id on each call; if it is not found, the stack
     * trace is printed and NOT_DEFINED is returned.
     */
    public LunAccessEnum getLunAccess ()
    {
        LunAccessEnum lae = LunAccessEnum.NOT_DEFINED;

        try {
            BorgStorageVolume bsv = (BorgStorageVolume) myStorageSystem
                    .getStorageVolume( (StorageVolumeId)
                                       getPresentationId().getPresentedObjectId() );

            lae = bsv.getLunAccess();
        }
        catch( SystemElementNotFoundException ex ) {
            ex.printStackTrace();
        }
        return lae;
    }

    public String getHsvId() {
        return myHsvId;
    }

    public void setHsvId( String hsvId ) {
        myHsvId = hsvId;
    }

    /**
     * myRTime is the time cullPresentations compares against the gather time of a refresh.
     */
    public void setUpdated( long rTime )
    {
        myRTime = rTime;
        myStorageSystem.setHostsUpdated();
    }

    /**
     * Once confirmed, cullPresentations judges this presentation by myRTime instead of by its age
     * since creation.
     */
    public void setConfirmed( long rTime )
    {
        myPresentationConfirmedOnArray = true;
        setUpdated( rTime );
    }

    public boolean isConfirmed()
    {
        return myPresentationConfirmedOnArray;
    }

    /**
     * Only the first call flags the storage system as updated; repeated calls just move myRTime to
     * the current time.
     */
    public void setDeleted()
    {
        synchronized ( myStorageSystem.ssCacheSync ) {
            long now = System.currentTimeMillis();
            if ( !myIsDeleted ) {
                myIsDeleted = true;
                setUpdated( now );
            }
            myRTime = now;
        }
    }

    public boolean isDeleted()
    {
        return myIsDeleted;
    }

    /**
     * Builds text of the form <presentationInfoGatherTime>t</presentationInfoGatherTime> followed
     * by one <object>…<gatherTime>t</gatherTime></object> per presentation whose properties
     * request succeeded. It returns true whenever the enumeration succeeded, even if some objects
     * failed. It returns false on enumeration failure or BadConnection.
     */
    static boolean gatherRefreshPresentationInfo( BorgStorageSystem storageSystem
                                                ,
                                                BorgConnection connection
    )
    {
        SalLoggerI sl = storageSystem.getRefreshLogger();

        BorgTransaction transaction = new BorgTransaction( connection );
        try {
            StringBuffer data = new StringBuffer();

            sl.log4( "getting objectList of presentationInfo for " + storageSystem.getName() );
            if ( transaction.execRefreshTransaction
                    ( BorgMessages.getEnumeratePresentationsRequest( storageSystem.getHsvId() )) ) {
                data.append( "<presentationInfoGatherTime>"
                             + System.currentTimeMillis() + "</presentationInfoGatherTime>" );
                List objList = BorgMessages.listElementValues( transaction, "object" );
                Iterator objListIt = objList.iterator();
                while (objListIt.hasNext()) {
                    try {
                        String objData = (String) objListIt.next();
                        String hsvPrId = BorgMessages.getFirstElementValue( objData, "objectid" );
                        // The one transaction object is reused for every per-object properties
                        // request, so it is cleared before each one.
                        transaction.clear();
                        sl.log4( "getting object properties for presentation " +
                                 storageSystem.getName() + ":" +
                                 BorgMessages.getFirstElementValue( objData, "objectname", true ) );
                        if ( transaction.execTransaction
                                ( BorgMessages.getStoragePresentationPropertiesRequest
                                        ( storageSystem, hsvPrId ) ) ) {

                            data.append( "<object>" );
                            data.append( BorgMessages.listElementValues( transaction, "object"  ) );
                            // A per-object time stamp lets refreshAllPresentations confirm each
                            // presentation with the time its own properties were read.
                            data.append( "<gatherTime>" + System.currentTimeMillis() + "</gatherTime>" );
                            data.append( "</object>" );
                        }
                    }
                    catch ( Exception ignore ) {
                        ignore.printStackTrace();
                    } // ignore exception on per Object basis
                }
                storageSystem.putRefreshInfo( "presentationInfo", data.toString() );
                return true;
            } else {
                // This one response code marks the storage system unmanaged instead of logging an
                // error; both branches fall through to return false.
                if ( transaction.getResponseCode() == 600054 ) {
                    storageSystem.setUnmanaged();
                } else {
                    sl.log1( "gatherRefreshPresentationInfo() failed with " +
                             CvInstance.ourExtApiName + " error: " + "Code=" +
                             transaction.getResponseCode() + ", " +
                             "Description=" + transaction.getResponseDecription() );
                }
            }
        } catch ( BadConnection bc ) {
            sl.logException( "Failure during gatherRefreshPresentationInfo()", bc );
        } finally {
            // Runs on success, failure and exception alike, so every attempt logs its end.
            sl.log4( "gatherRefreshPresentationInfo() done for " + storageSystem.getName() );
        }

        sl.log1( "Failed to gatherRefreshPresentationInfo()" );
        return false;
    }

    /**
     * Always returns true. Phase 1 applies each gathered object, and phase 2 culls presentations
     * against the outer gather time.
     */
    static boolean refreshAllPresentations ( BorgStorageSystem storageSystem )
    {
        SalLoggerI sl = storageSystem.getRefreshLogger();
        
        // ----------------------------------------------------
        // phase 1, examine Presentations from the gathered refresh info
        // ----------------------------------------------------
        String presentationInfo = storageSystem.getRefreshInfo( "presentationInfo" );
        // If the info is missing, empty or has an unparsable outer time stamp, the current time is
        // used. In that case phase 2 removes every confirmed presentation refreshed before now.
        long prrTime = System.currentTimeMillis();       // fallback value

        if ( presentationInfo != null && presentationInfo.length() > 0 ) {

            // get outer time stamp
            try {
                String presentationInfoGatherTime = BorgMessages.getFirstElementValue
                        ( presentationInfo, "presentationInfoGatherTime" );
                prrTime = Long.parseLong( presentationInfoGatherTime );
            } catch ( Exception ex) {
                sl.logException( "refreshAllPresentations", ex );
            }

            // get inner time stamp for each presentation
            List objects =
                    BorgMessages.listElementValues( presentationInfo, "object" );
            Iterator objIt = objects.iterator();
            while ( objIt.hasNext() ) {
                String objInfo = (String) objIt.next();
                // Each object starts from the outer time stamp, e.g. 1000, and switches to its own
                // gatherTime, e.g. 1004, only if that value parses.
                long rTime = prrTime;                            // fallback value if inner rTime is missing
                try {
                    String gatherTimeStr = BorgMessages.getFirstElementValue( objInfo, "gatherTime", true );
                    // A value of one character or less keeps the outer time stamp.
                    if ( gatherTimeStr.length() > 1 ) {
                        long gTime = Long.parseLong( gatherTimeStr );
                        rTime = gTime;
                    }
                } catch ( Exception ex) {
                    sl.logIgnoredException( ex );
                }

                refreshPresentation( objInfo, storageSystem, sl, rTime );
            }
        }

        // ----------------------------------------------------
        // phase 2 examine all Presentations on older Indexes
        // than prrTime to dismiss outdated presentations
        // ----------------------------------------------------

        List svs = storageSystem.listStorageVolumes();
        Iterator svit = svs.iterator();
        while ( svit.hasNext() ) {
            StorageVolumeId bsvId = (StorageVolumeId) svit.next();
            try {
                BorgStorageVolume bsv = (BorgStorageVolume) storageSystem.getStorageVolume( bsvId );
                // Example: with prrTime 1000, a presentation confirmed in phase 1 at 1004 is kept,
                // while one last confirmed at 900 is removed.
                cullPresentations( bsv, prrTime );
            }
            catch ( Exception ignore ) {}
        }

        return true;
    }

    /**
     * Parses one object's ids and LUN number and then matches it against the volume's current
     * presentations. Only BorgNoSuchElementException is caught here; other exceptions, such as
     * from Integer.parseInt, reach the caller.
     */
    private static void refreshPresentation( String objInfo, BorgStorageSystem storageSystem
                                           , SalLoggerI sl, long rTime )
    {
        synchronized (storageSystem.ssCacheSync ) {
            BorgStorageVolume bsv = null;
            try {
                String hsvPrId = BorgMessages.getFirstElementValue( objInfo, "objectid" );
                String hsvHostId = BorgMessages.getFirstElementValue( objInfo, "hostid" );
                String hsvSvId = BorgMessages.getFirstElementValue( objInfo, "virtualdiskid" );
                String lunnstr = BorgMessages.getFirstElementValue( objInfo, "lunnumber" );

                int lunn = Integer.parseInt( lunnstr );

                // The cache is looked up by a StorageVolumeId built from the virtual disk id
                // alone. Objects for volumes not in the cache are only logged.
                StorageVolumeId svid = new StorageVolumeId( hsvSvId, null, null, null, null, null );
                bsv = (BorgStorageVolume) storageSystem.myStorageVolumesCache.get( svid );
                if ( bsv != null ) {
                    PresentationTargetId ptid = new PresentationTargetId( hsvHostId, "unknown",
                              storageSystem.getStorageSystemId(), PresentationTargetType.HOST_PRESENTATION_SET);

                    // The identity combines the volume's array id and the host id, e.g. "V1" and
                    // "H7" give "V1_H7". The name starts as the volume name plus "_unknown" until
                    // a target lookup succeeds.
                    PresentationId pid = new PresentationId(
                            bsv.getHsvId() + "_" + hsvHostId,
                            bsv.getName() + "_unknown",
                            storageSystem.getStorageSystemId(),
                            bsv.getStorageObjectId(), ptid );

                    boolean notFound = true;
                    // Works on a clone of the list, and stops at the first live match.
                    ArrayList presentations = bsv.getPresentationsListClone();
                    Iterator hpit = presentations.iterator();
                    while ( notFound && hpit.hasNext() ) {
                        BorgHostPresentation candidate = (BorgHostPresentation) hpit.next();
                        // deleted presentations are skipped, a matching live one is updated
                        if ( pid.equals( candidate.getPresentationId() ) && !candidate.isDeleted() ) {
                            notFound = false;
                            try {
                                PresentationTarget pt = storageSystem.getPresentationTarget( ptid );
                                String nameNow = bsv.getName() + "_" + pt.getName();

                                // If the target lookup fails, the name is left as it was and the
                                // exception is ignored. The array id, LUN and confirmation below
                                // are still updated.
                                if ( candidate.getName().compareTo( nameNow ) != 0 ) {
                                    String oldName = candidate.getName();
                                    candidate.updateName( nameNow );
                                    sl.eventable( candidate.getPresentedObjectId(),
                                            SalEventableEnum.OBJECT_PROPERTY_CHANGED,
                                            "Name of presentation changed from " + oldName +
                                            " to " + nameNow );
                                }
                            } catch ( Exception ignore ) {
                            }

                            candidate.setHsvId( hsvPrId );
                            candidate.setLunNumber( lunn );
                            candidate.setConfirmed( rTime );
                        }
                    }
                    if ( notFound ) {
                        try {
                            // If this lookup fails, the new presentation keeps the target id and
                            // the "_unknown" name built above.
                            PresentationTarget pt = storageSystem.getPresentationTarget( ptid );
                            pid.setPresentedToTargetId( pt.getPresentationTargetId() );
                            String name = bsv.getName() + "_" + pt.getName();
                            pid.setName( name );
                        } catch (Exception ignore ) { }

                        BorgHostPresentation newPresentation =
                                new BorgHostPresentation( pid, storageSystem, bsv, lunn, hsvPrId );
                        // The constructor already stamped the current time; setConfirmed replaces
                        // it with the object's gather time and marks it confirmed.
                        newPresentation.setConfirmed( rTime );
                        bsv.addPresentationToList( newPresentation );
                    }
                } else {
                    sl.log4( "Presentation listed for unknown StorageVolume: " + hsvSvId );
                }
            } catch (BorgNoSuchElementException bnse) {
                sl.logException( "HostPresentation.refreshAllPresentations() warning", bnse );
            }
        }
    }

    /**
     * Sends the same requests as gatherRefreshPresentationInfo but applies each object at once
     * with the current time. It stores nothing, does not cull, does not return a result and does
     * not handle the unmanaged response code. Every exception is logged and ignored.
     */
    static void refreshAllPresentationsFromArray ( BorgStorageSystem storageSystem
                                                 ,
                                                 BorgConnection connection )
    {
        SalLoggerI sl = storageSystem.getRefreshLogger();

        BorgTransaction transaction = new BorgTransaction( connection );
        try {

            sl.log4( "getting objectList of presentationInfo for " + storageSystem.getName() );
            if ( transaction.execRefreshTransaction
                    ( BorgMessages.getEnumeratePresentationsRequest( storageSystem.getHsvId() )) ) {

                List objList = BorgMessages.listElementValues( transaction, "object" );
                Iterator objListIt = objList.iterator();
                while (objListIt.hasNext()) {
                    try {
                        String objData = (String) objListIt.next();
                        String hsvPrId = BorgMessages.getFirstElementValue( objData, "objectid" );
                        transaction.clear();
                        sl.log4( "getting object properties for presentation " +
                                 storageSystem.getName() + ":" +
                                 BorgMessages.getFirstElementValue( objData, "objectname", true ) );
                        if ( transaction.execTransaction
                                ( BorgMessages.getStoragePresentationPropertiesRequest
                                        ( storageSystem, hsvPrId ) ) ) {

                            // Only the first "object" element of the properties response is
                            // applied.
                            String objInfo = BorgMessages.getFirstElementValue( transaction, "object" );
                            refreshPresentation( objInfo, storageSystem, sl, System.currentTimeMillis() );
                        }
                    }
                    catch ( Exception ex ) {
                        sl.logIgnoredException(ex);
                    } // ignore exception on per Object basis
                }
            }
        } catch ( Exception ex ) {
            sl.logIgnoredException( ex );
        }
    }

    /**
     * Iterates a clone so removals from the volume's list do not disturb the loop.
     */
    private static void cullPresentations ( BorgStorageVolume bsv, long rTime )
    {
        ArrayList presentations = bsv.getPresentationsListClone();
        Iterator prIt = presentations.iterator();
        while ( prIt.hasNext() ) {
            BorgHostPresentation bhp = (BorgHostPresentation) prIt.next();
            if ( bhp.myPresentationConfirmedOnArray ) {
                // A confirmed presentation survives only if it was refreshed at or after the
                // gather time rTime.
                if ( bhp.myRTime < rTime ) {
                    bsv.removePresentationFromList( bhp.getPresentationId() );
                }
            } else {
                // An unconfirmed presentation is removed once it is more than 10 * 60000 = 600000
                // ms, which is ten minutes, old.
                if ( (System.currentTimeMillis()
                      - bhp.myCreationTime) > 10 * 60000 ) {
                    bsv.removePresentationFromList( bhp.getPresentationId() );
                }
            }
        }
    }


    /**
     * Reports collection to the logger; super.finalize runs in the finally block even if logging
     * throws.
     */
    protected void finalize () throws Throwable
    {
        try {
            myLogger.garbageCollected( this.getPresentedObjectId() );
        }
        finally {
            super.finalize();
        }
    }

    public String getName() {
        return myName;
    }

    public void updateName( String name ) {
        myName = name;
    }

    public int getLunNumber() {
        return myLunNumber;
    }

    /**
     * Used only to age presentations that were never confirmed.
     */
    private long myCreationTime = System.currentTimeMillis();
    private String myName = "";
    private String myHsvId;
    private SalLoggerI myLogger;
    private boolean myIsDeleted = false;
    private boolean myPresentationConfirmedOnArray = false;

    private BorgStorageSystem myStorageSystem;
    private int myLunNumber = 0;
    /**
     * Starts at 0 and is set by setUpdated, setConfirmed and setDeleted.
     */
    private long myRTime = 0;
}
