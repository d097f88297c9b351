package com.hp.nss.sal.device.borg;

import java.util.StringTokenizer;

//
//This class is responsible for representing the state of a storage system
//in a way that single changes to the storage system in Borg can be 
//detected.
// 
//Each field is held as a long value (a timestamp); a change is detected
//by comparing the field with the one of an older state.
//  
public class BorgStorageSystemState {
    /**
     * This constructor creates an object from a comma separated string
     * representation.
     * If there are less fields in the string than the number of fields
     * supported, it will give the current time to the rest of the 
     * fields.
     * @param state string representing the state of this object
     */
    public BorgStorageSystemState ( String state ) {
        // Tokens fill the slots in order, and tokens after the twelfth are ignored.
        // StringTokenizer skips empty tokens, so "1,,2" yields only two values and every later
        // field moves down one slot.
        int i;
        StringTokenizer st = new StringTokenizer(state,",");
        for (i=0;st.hasMoreTokens()&&i<12;i++) {
            // Each token must parse as a long, as the slot holds a long. A non-numeric
            // token, or one outside long range, throws NumberFormatException.
            myVals[i]=Long.parseLong(st.nextToken());
        }
        // If there are less than 12 fields in the string,
        // make the remaining fields the current time
        for(;i<12;i++) {
            // A field missing from the string gets the current time. That time will normally
            // differ from the same field of an older state, so the field reads as changed.
            myVals[i]=System.currentTimeMillis();
        }
    }

    /**
     * When not initialized from a string, all fields are set to the
     * current time.
     */

    public BorgStorageSystemState(){
       for ( int i=0; i<12; i++ )  {
          // Every slot is set from a separate clock read, so slots of one object may differ by a
          // millisecond.
          myVals[i]=System.currentTimeMillis();
       }
    }

    /**
     * Compares the vd, subicon, folder, diskgroup and present slots. A null old state means there
     * is nothing to compare against, so it counts as a change. Every change method here treats
     * null the same way.
     */
    public boolean volumeOrPoolChange ( BorgStorageSystemState old ) {
       if ( null==old ) {
          return true;
       } else {
          return old.myVals[3]!=myVals[3] || old.myVals[1]!=myVals[1] || 
             old.myVals[9]!=myVals[9] || old.myVals[5]!=myVals[5] || 
             old.myVals[11]!=myVals[11];
       }
    }

    public boolean hostChange ( BorgStorageSystemState old ) {
       if ( null==old ) {
          return true;
       } else {
          return old.myVals[4]!=myVals[4];
       }
    }
    
    public boolean diskDriveChange ( BorgStorageSystemState old ) {
       if ( null==old ) {
          return true;
       } else {
          return old.myVals[6]!=myVals[6];
       }
    }
    public boolean folderChange ( BorgStorageSystemState old ) {
       if ( null==old ) {
          return true;
       } else {
          return old.myVals[9]!=myVals[9];
       }
    }
    
    public boolean drmChange ( BorgStorageSystemState old ) {
       if ( null==old ) {
          return true;
       } else {
          return old.myVals[10]!=myVals[10];
       }
    }
    
    public boolean anySignificantChanges ( BorgStorageSystemState old ) {
       if ( null==old ) {
          return true;
       } else {
          return volumeOrPoolChange ( old ) ||
                 hostChange( old ) ||
                 drmChange( old ) ||
                 storageCellChange( old ) ||
                 controllerChange( old ) ||
                 diskDriveChange( old ) ||
                 folderChange( old ) ||
                 diskShelfChange( old ) ||
                 cabinetChange( old ) ||
                 controllerShelfChange( old );
       }
    }
    
    public boolean storageCellChange( BorgStorageSystemState old ){
       if ( null == old ) {
          return true;
       } else { 
          return old.myVals[2]!=myVals[2];
       }
    }
   
   public boolean controllerChange( BorgStorageSystemState old )  {
       if ( null==old ) {
          return true;
       } else {
          return old.myVals[7]!=myVals[7];
       }       
    }
   
    public boolean diskShelfChange  ( BorgStorageSystemState old ) {
       return true;
    }
    
    public boolean controllerShelfChange ( BorgStorageSystemState old ) {
       return true;
    }
    
    public boolean cabinetChange( BorgStorageSystemState old ) {
       return true;
    }
    
    private final int subicon=1;
    private final int scell=2;
    private final int vd=3;
    private final int host=4;
    private final int diskgroup=5;
    private final int diskdrive=6;
    private final int controller=7;
    private final int folder=9;
    private final int drm=10;
    private final int present=11;
    
    /**
     * Indexed by the constants above. The bound of 12 in both constructors must match this length.
     */
    private long[] myVals = new long[12];
}
