/*
 * Sends SOAP requests over a BorgConnection, reads the status code and descriptions out of the
 * reply, and retries certain failures. Each public exec method clears the start time, then the
 * private execTransaction wraps the body with BorgMessages, sends it through execTransactionAsIs
 * and sorts the reply by response code. All instances share static state under ourMonitorSyncObj:
 * the count of outstanding requests, a 10-slot table of send times and thread names, response-time
 * averages, and a retry flag that lets one thread at a time retry. One background monitor thread
 * logs these figures, and getBorgStatsXml renders them as XML.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.BaseSystemElement;
import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;

import java.util.Iterator;
import java.util.List;

/**
 * BorgTransaction class handles data transfer to and from Borg
 */

public class BorgTransaction  {

     /**
      * Takes the logger and the outstanding-request limit from the connection. The first instance
      * ever built also starts the shared monitor thread.
      */
     public BorgTransaction(BorgConnection connection) {
        myConnection = connection;
        myLogger = connection.getLogger();
        clear();
        myMaxOutstandingRequests = connection.maxOutstandingBorgRequests();
        // Here is where we create a thread to monitor outstanding Borg Requests
        synchronized ( ourMonitorSyncObj ) {
            // The check runs under ourMonitorSyncObj, so two constructors running at once cannot
            // both start a monitor.
            if ( ourBorgConnectionMonitor == null ) {
               ourBorgConnectionMonitor = new BorgConnectionMonitor ();
               ourBorgConnectionMonitor.start();
            }
        }
    }

    /**
     * Resets Borg transaction for re-use
     */
   public void clear() {
      // Only the response and the retry count are reset here; the cached status string is cleared
      // at the start of each send in execTransactionAsIs.
      mySOAPResponse = "";
      myRetries = 0;
   }


   // See description on method below
   public boolean execTransaction( String requestBody ) throws BadConnection{
        // A zero start time marks a new transaction, so the private method records the current
        // time; recursive retries leave it nonzero so the timeout counts from the first attempt.
        myLastTransactionStartTime = 0;
      // Passes the same flags as execNonValidatedTransaction.
      return execTransaction( requestBody, true /* disable borg validation */,
                               false /* not a refresh transaction */,
                               false );
   }

   // Urgent refresh requests do not wait for the outstanding request limit
   public boolean execUrgentRefreshTransaction( String requestBody ) 
      throws BadConnection{
           myLastTransactionStartTime = 0;
           // Urgent requests skip the wait loop in execTransactionAsIs that holds back sends while
           // the outstanding-request limit is reached.
           return execTransaction( requestBody, true /* disable borg validation*/,
                                   true /* This is a refresh */,
                                   true /* URGENT */);
   }

   // Same as above, but for normal (non urgent) refreshes
   public boolean execRefreshTransaction( String requestBody ) throws BadConnection{
        myLastTransactionStartTime = 0;
      // Differs from execUrgentRefreshTransaction only in the urgent flag, so it can wait for a
      // free request slot.
      return execTransaction( requestBody, true /* disable borg validation*/,
                               true /* This is a refresh */,
                               false);
   }
  
      // See description on method below
   public boolean execNonValidatedTransaction( String requestBody ) throws BadConnection{
        myLastTransactionStartTime = 0;
      return execTransaction( requestBody, true /* disable borg validation */,
                               false /* not a refresh transaction */,
                               false /* not urgent */);
   }


   // PRIVATE  EXEC ENTRY POINT 
   private boolean execTransaction( String requestBody,  
                                     boolean disableBorgValidation, 
                                     boolean refreshTransaction, boolean urgent )
      throws BadConnection {
      // The start time of the first attempt limits how long we keep retrying
      if (myLastTransactionStartTime==0) {
         myLastTransactionStartTime = System.currentTimeMillis();
      } else {
         // Gives up once less than one second of the timeout budget is left. Example: timeout 60
         // s, start T; at T+59.5 s, T+60000 < T+60500, so the call returns false without sending.
         if ( (myLastTransactionStartTime + (myConnection.getTransactionTimeoutSec() * 1000) ) < (System.currentTimeMillis()+1000))  {
            myLogger.log1("Exceeded max transaction timeout (" +
                           myConnection.getTransactionTimeoutSec() + " Seconds) - giving up!" );
            return false;
         }
      }
   
      if ( !myConnection.isConnected() ) {
         // Reconnects lazily, because a reply without a status code disconnects below.
         myConnection.connect();
      }

      // Builds the full SOAP request from the body, the connection and the validation flag, and
      // passes the current log level along.
      String SOAPRequest =
         BorgMessages.getSOAPRequest( requestBody, myConnection, 
                                      disableBorgValidation, 
                                      myLogger.getLogLevel() );

      // False here means the send itself failed; a BadConnection from send or receive propagates
      // to the caller instead.
      if ( !execTransactionAsIs ( SOAPRequest, urgent ) )  {
         return false;
      }
      

      // Let's see if we got a successful response back from Borg
      int respCode = -1;
      if(mySOAPResponse != null) {
         // getResponseCode returns -1 when the last status element has no statuscode, so an empty
         // or garbled reply ends in the no-response branch.
         respCode = getResponseCode();
      }
      // No reponse, probably timed out
      if ( respCode == -1 ) {

         // Disconnect -
         // - It is open, but not responsive.
         //   We should be able to re-connect on a later request.
         myConnection.disconnect();

         // An authorization failure is reported separately from other failures
         if ( myLogger.log4Enabled()) {

            // A reply that contains "Unauthorized" anywhere is logged as a credentials failure;
            // any other reply without a code is logged with the full request and response.
            if (getSOAPResponse().indexOf("Unauthorized")>=0) {
               myLogger.log4( CvInstance.ourExtApiName + 
                              " transaction failed - Authorization failure (username/password error)" );
            } else {
               myLogger.log4( CvInstance.ourExtApiName + 
                              " transaction failed with timeout or unexpected response:" +
                              "\n- Borg Request:" + SOAPRequest + 
                              "\n- Borg Response:"+ mySOAPResponse );
            }
         }
         // No retry for a missing response; the disconnect above forces a fresh connect on the
         // next call.
         return false;
      }

      // If there was a failure bad request error, not much more to do
      if(respCode != 0) {
         // Log the error

         // Workaround: a response of 600058 to a getobjectlist request for
         // drmgroup or folder objects is treated as success.
         if ( respCode == 600058 && requestBody.contains("getobjectlist") && 
              (requestBody.contains("drmgroup") || requestBody.contains("folder")) ) {
            // The full request and response are logged only at log level 5 or higher.
            if ( myLogger.getLogLevel() >= 5 ) {
               myLogger.log4 ( CvInstance.ourExtApiName + 
                               " transaction assumed GOOD (workaround for CV bug) with code="+respCode +
                               ", message="+getResponseDecription()+"\n- Borg Request:" + SOAPRequest +
                                 "\n- Borg Response:"+getSOAPResponse());
            }
            // Code 600058 counts as success only for a getobjectlist body that names drmgroup or
            // folder; for any other body it falls to the transient-retry list below.
            return true;
         } else if ( respCode == 600054 ) {
			myLogger.log3( CvInstance.ourExtApiName + 
            	" transaction failed, StorageSystem managed elsewhere" );
            // The storage system is marked unmanaged only if one was registered through
            // registerRefreshingSystem; no retry follows.
            if ( myRefreshingSystem != null ) myRefreshingSystem.setUnmanaged();
            return false;
         } else if (  myLogger.log4Enabled() )  {
           // Any fastfailoverresponselement content is appended to the log only when some exists.
           String otherResponseData = getOtherResponseData();
           if ( otherResponseData.length()==0 ) {                 
                 myLogger.log4 ( CvInstance.ourExtApiName + 
                               " transaction failed with code="+respCode +
                               ", message="+getResponseDecription()+"\n- Borg Request:" + SOAPRequest +
                                 "\n- Borg Response status:"+getResponseStatusStr());
           } else {                 
                 myLogger.log4 ( CvInstance.ourExtApiName + 
                               " transaction failed with code="+respCode +
                               ", message="+getResponseDecription()+"\n- Borg Request:" + SOAPRequest +
                                 "\n- Borg Response status:"+getResponseStatusStr() +
                                 "\n- Borg other info:" + otherResponseData 
                                 ); 
           }
         } else {
            // Below level 4 only the code and the description are logged, without the request.
            myLogger.log3( CvInstance.ourExtApiName + 
                           " transaction failed with code="+respCode +
                           ", message="+getResponseDecription());
         }
         // Check to see if a "full discovery" was called for..
         if ( codeStackContains(9037) ) { // 9037 is the "full discovery called for" return code.
            // Code 9037 anywhere in the status-code list reruns the request at once, with no
            // sleep. With myRetries at 0, 1 or 2 it retries; at 3 it returns false. The counter is
            // shared with the transient retries below.
            if (myRetries>2) {
               return false;
            } else {
               myRetries++;
               // The recursion keeps myLastTransactionStartTime, so the overall timeout still
               // bounds these retries.
               return execTransaction( requestBody, 
                                       disableBorgValidation,
                                       refreshTransaction,
                                       urgent);
            }
         }

         // Make sure we didn't get something like "initialization
         // not done", "Storage System is not initialized" in which
         // case we need to return a more severe code

         boolean initialized = ( getResponseDecription().indexOf("not initialized") < 0 );
         // Each flag is a substring test on the colon-joined descriptions from
         // getResponseDecription.
         boolean inoperative = ( getResponseDecription().indexOf("inoperative") > 0 );
         boolean timedOut = ( getResponseDecription().indexOf("timed out") > 0 );
         boolean lockBusy = ( getResponseDecription().indexOf("Lock Busy") > 0 );
         boolean prevStillInProgress = ( getResponseDecription().indexOf("still in progress") > 0 );

         // No retry if not initialized, inoperative or managed by another agent
         if (initialized && !inoperative && getResponseDecription().indexOf("managed by another agent") < 0) {

            // Transient errors (timeouts, busy locks, receive errors)
            // are retried after a delay.
            if ( timedOut || lockBusy || prevStillInProgress ||
                 respCode==600002 ||
                 respCode==600013 ||
                 respCode == 600014 ||
                 respCode == 600058) {

               // The transient-retry path has no count limit of its own; only the transaction
               // timeout checked at entry ends it.
               myRetries++;
               // Wait then retry the request
               try {
                  myLogger.log3 ("Retrying (" + myRetries + 
                                 ") - after "+Integer.toString(myConnection.getTransactionRetrySec())+
                                 "s, current wait " +
                                 ( (System.currentTimeMillis()-myLastTransactionStartTime )/1000) + " Seconds");
                  // Waits the connection's retry interval before trying again; an interrupt only
                  // cuts the wait short.
                  Thread.sleep(myConnection.getTransactionRetrySec()*1000);
               } catch (Exception e) { }

               // Wait while another thread is retrying, so that only
               // one thread retries at a time
               boolean queueIncremented = false;
               // Other threads sleep in 10-second steps while a retry is in progress. The retrying
               // thread passes straight through, so its own nested retries do not wait on
               // themselves.
               while ( ourRetryInProgress && (Thread.currentThread() != ourRetryingThread) ) {
                  try {
                     myLogger.log4("Thread '" + Thread.currentThread().getName() + "' is waiting for "+
                                   CvInstance.ourExtApiName + " to finish with current RETRY");
                   
                     // Each waiting thread adds itself to ourQueuedRetryCount only once, however
                     // many times it loops.
                     if ( !queueIncremented ) {
                        synchronized ( ourMonitorSyncObj ) {
                           ourQueuedRetryCount++;
                           queueIncremented = true;
                        }
                     }
                     Thread.sleep(10000);  
                  } catch ( InterruptedException ie ) { 
                  } 
               }
                  
                  // Keep it to one thread from here on
                  synchronized ( ourRetrySyncObj ) {
                     synchronized ( ourMonitorSyncObj ) {
                        // The flag is set under the monitor lock so getBorgStatsXml and the
                        // monitor read a consistent value.
                        ourRetryInProgress = true;
                        // A thread that takes over the retry role records itself and takes one off
                        // the queued count. A thread that already holds the role changes nothing.
                        if ( Thread.currentThread() != ourRetryingThread ) {
                           ourRetryingThread = Thread.currentThread();
                           ourQueuedRetryCount--;
                        }
                     }
                     try {
                        // Holding ourRetrySyncObj across the recursive call makes other threads
                        // that reach this block take turns. Java locks are reentrant, so the same
                        // thread's nested retry can enter again. Lock order is ourRetrySyncObj,
                        // then ourMonitorSyncObj.
                        return execTransaction( requestBody, 
                                                disableBorgValidation, 
                                                refreshTransaction,
                                                urgent );
                     } finally {
                        synchronized ( ourMonitorSyncObj ) {
                           // The finally block clears the flag even when the retry throws
                           // BadConnection, so waiting threads are never blocked for good.
                           ourRetryInProgress = false;
                        }
                     }
                  } 
            }
         }

         // Fall through to returning failure code...

         return false;
      }
      else {
         // The response code here is 0, which means success.
         if (myLogger.getLogLevel() >= 5) {
            myLogger.log4(CvInstance.ourExtApiName +
                          " transaction GOOD with code="+respCode +
                           ", message="+getResponseDecription()+"\n- Borg Request:" + SOAPRequest +"\n- Borg Response:"+
                  getSOAPResponse()); 
         }
         return true;
      }
   }

    /**
     * Sends an already-built request with no SOAP wrapping, no timeout check, no retries and no
     * check of the response code; callers read the outcome through the accessors.
     */
    public boolean execTransactionAsIs(String request) throws BadConnection {
       return execTransactionAsIs(request, false );
    }

    private boolean execTransactionAsIs(String request, boolean urgent ) 
       throws BadConnection {
        String SOAPRequest = request;
        // Resets the response and the cached status so the accessors show only this call's result.
        mySOAPResponse = "";
        myStatusString = null;

        // Starting at the current time makes the first pass of the wait loop log at once.
        long nextReport = System.currentTimeMillis();

        // Non urgent requests wait until the number of outstanding requests
        // drops below the maximum
        while ( !urgent && (ourCurrentRequests >= myMaxOutstandingRequests) ) {
           try {
              if ( nextReport <= System.currentTimeMillis() ) {
                 myLogger.log4("Thread '" + Thread.currentThread().getName() + "' is waiting for "+
                               CvInstance.ourExtApiName + " to finish with current requests, max="+ 
                               myMaxOutstandingRequests+", cur=" + ourCurrentRequests);
                 // The next report is due 9 s later but the loop sleeps 10 s, so each pass of the
                 // loop logs one line.
                 nextReport = System.currentTimeMillis() + 9000;
              }
              Thread.sleep(10000);  
           } catch ( InterruptedException ie ) { 
           }
        }

        synchronized ( ourMonitorSyncObj ) {
           // Claims the first free slot (timestamp 0) of the 10. If all are taken, the request
           // goes ahead without a slot and is not counted in ourCurrentRequests or in the
           // response-time figures.
           if ( myMonitorIndex < 0 ) {
              for ( int i=0; i<  MONITOR_ENTRIES; i++ ) {
                 if ( ourSendTimestamps[i] == 0 ) {
                    myMonitorIndex = i;
                    ourCurrentRequests++;
                    if ( ourCurrentRequests > ourMaxAsyncRequests ) {
                       // Keeps the highest number of requests ever outstanding at once.
                       ourMaxAsyncRequests = ourCurrentRequests;
                    }
                    break; 
                 }
              }
           }
           if ( myMonitorIndex >= 0 ) {
              ourCurrentThreadNames[myMonitorIndex] = Thread.currentThread().getName();
              // The monitor measures how long this thread has waited from this timestamp.
              ourSendTimestamps[myMonitorIndex] = System.currentTimeMillis();
           }
        }
        
        try {

           // A false from send still runs the finally block, so the slot is released.
           if(!myConnection.send(SOAPRequest)){
              // Send has failed
              return false;
           }
        
           // Let's get back a response from Borg
           mySOAPResponse = myConnection.receive( false );
        } catch ( BadConnection bc ) {
           // Only BadConnection adds to the failure count; a false from send does not.
           ourFailuresCount++;
           throw bc;
        } finally {
           synchronized ( ourMonitorSyncObj ) {
              if ( myMonitorIndex >= 0 ) {
                 // The finally block releases the slot on success, on a failed send and on an
                 // exception alike.
                 ourCurrentRequests--;
                 long responseTime = ( System.currentTimeMillis() - ourSendTimestamps[myMonitorIndex] );
                 ourResponseTimeSum += responseTime;
                 ourRequestCount++;
                 // ourRequestCount has already been incremented, so the first request gives count
                 // 1 and sets the average to its own response time.
                 if (ourRequestCount > 20 ) {
                    // After 20 requests this is a moving average that keeps 19/20 of the old
                    // value. Example: average 100 ms, new time 300 ms gives (1900+300)/20 = 110.
                    // Before that it is a true running mean, e.g. (100+300)/2 = 200 for the second
                    // request; integer division truncates.
                    ourResponseAvg = ((ourResponseAvg*19) + responseTime) / 20;
                 } else {
                    ourResponseAvg = (ourResponseAvg*(ourRequestCount-1) + responseTime) / ourRequestCount;
                 }
                 // A zero timestamp marks the slot as free for the next send and hides it from the
                 // monitor.
                 ourSendTimestamps[myMonitorIndex] = 0; // Done
                 myMonitorIndex = -1;
              }
           }
        }
       
        return true;
    }

    public BorgConnection getConnection() {
        return myConnection;
    }

    public String getSOAPResponse() {
        return mySOAPResponse;
    }

    /**
     * Joins all statusdescription values with ':' and skips empty ones without adding a separator.
     * Example: "", "A", "B" gives "A:B". BorgMessages is given the transaction itself, not the
     * status string.
     */
    public String getResponseDecription() {
        // All status descriptions of the response, joined with ':'
        StringBuffer desc = new StringBuffer(); // Could be more than one

        String StatusStr = getResponseStatusStr();
        
        List rdl = BorgMessages.listElementValues(this,"statusdescription");
        if(rdl != null && rdl.size() > 0){
           Iterator rdi = rdl.iterator();
           while(rdi.hasNext()){
              String statusDesc=(String)rdi.next();
              if ( desc.length()> 0 && statusDesc.length() > 0 ) desc.append(":");
              desc.append(statusDesc);
           }
        }
        
        String description = desc.toString();
        return description;
    }
    
    /**
     * This method can only be called after you call execTransaction.
     * Before that the behavior of this method is undefined
     * @return code of return
     */
    public int getResponseCode() {
        // Returns the first positive status code. If none is positive, it returns the last code
        // read, and -1 if there is none. Example: 0, 600013, 9037 gives 600013; a lone 0 gives 0.
        // A code that is not numeric throws NumberFormatException.
        int code = -1;
        String StatusStr = getResponseStatusStr();

        // NOTE: if there is more than one status code, take the first positive one
        List rcl = BorgMessages.listElementValues(StatusStr,"statuscode");
        if(rcl != null && rcl.size() > 0){
           Iterator rci = rcl.iterator();
           while(rci.hasNext()){
              code=Integer.parseInt((String)rci.next());
              if (code>0) break;
           }
        }
        return code;
    }

    /**
     * The registered system is the one marked unmanaged when code 600054 comes back.
     */
    void registerRefreshingSystem( BorgStorageSystem bsv ) {
       myRefreshingSystem = bsv;
    }

    /**
     * Unlike getResponseCode, checks every code in the list, so 9037 is found even after another
     * positive code.
     */
    private boolean codeStackContains(int code) {
        String StatusStr = getResponseStatusStr();

        List rcl = BorgMessages.listElementValues(StatusStr,"statuscode");
        if(rcl != null && rcl.size() > 0){
           Iterator rci = rcl.iterator();
           while(rci.hasNext()){
              int rci_code=Integer.parseInt((String)rci.next());
              if (rci_code==code)
                 // We found in the stack
                 return true;
           }
        }
        return false;
    }
    
    String getResponseStatusStr () {
       // Parsed once per response and cached until execTransactionAsIs clears it before the next
       // send.
       if(myStatusString == null) {
          if(mySOAPResponse != null && mySOAPResponse.length() > 0) {
             String startElStr = "<status>";
             String endElStr = "</status>";
                     
             // We use lastIndexOf to take the last status element of the response
             int start = mySOAPResponse.lastIndexOf(startElStr);
             // Both searches take the last occurrence. Example:
             // "<status>a</status><status>b</status>" gives "b". A missing or reversed pair gives
             // "".
             int end = mySOAPResponse.lastIndexOf(endElStr);
                
             if(end > start && start >= 0) {
                myStatusString = mySOAPResponse.substring(start + startElStr.length(), 
                                                          end);
             }
             else {
                myStatusString = "";
             }
          }
          else {
             myStatusString = "";
          }
       }
       return myStatusString;
    }

    /**
     * Joins the raw XML of every fastfailoverresponselement. A parse exception is swallowed and
     * leaves whatever was gathered so far, often "".
     */
    private String getOtherResponseData() {
       StringBuffer otherInfo = new StringBuffer("");

       if(mySOAPResponse != null && mySOAPResponse.length() > 0) {         
          try {
             List ffres = BorgMessages.listElementValues(mySOAPResponse,
                                                     "fastfailoverresponselement",
                                                     true /* return xml */ );
             if(ffres != null && ffres.size() > 0){
                Iterator ffrIt = ffres.iterator();
                while(ffrIt.hasNext()){
                   otherInfo.append((String)ffrIt.next());
                }
             }             
          } catch ( Exception e ) {
          }
       }
       return  otherInfo.toString();
    }
                                  

    /**
     * As an inner class, the single monitor keeps a reference to the transaction that started it,
     * but it logs through its own logger.
     */
    class BorgConnectionMonitor extends Thread {
       BorgConnectionMonitor() { 
          super(BorgDeviceHandler.ourThreadGroup, "BorgConnectionMonitor" );
       }

       public void run() {
          // Loops forever; any Throwable is printed and the loop goes on, so one bad pass does not
          // stop monitoring.
          while (true) {
             try {
                sleep ( BORG_WAIT_MONITOR_TRIGGER_MS ); // 30 seconds triggers an alert 
                dumpWaitingThreads ();
             } catch ( Throwable t ) {
                t.printStackTrace();
             }
          }    
       }

       private void dumpWaitingThreads() {
          // Nothing is reported until one request has finished; this also keeps ourRequestCount
          // positive for the division below.
          if ( ourRequestCount > 0 ) {
             boolean dump = false;
             long timeNow = System.currentTimeMillis();
             synchronized ( ourMonitorSyncObj ) {
                for ( int i=0; i<MONITOR_ENTRIES; i++ ) {
                   if ( ourSendTimestamps[i] != 0 ) {
                      // A request outstanding for more than 30 s causes the list of waiting
                      // threads to be logged.
                      if (( timeNow - ourSendTimestamps[i] ) > BORG_WAIT_MONITOR_TRIGGER_MS ) {
                         dump=true;
                         break;
                      }
                   }
                }
                // myLastDumpTime changes only when threads are dumped, so the stats line is logged
                // on every pass that comes at least 30 s after the last dump.
                if (( timeNow - myLastDumpTime) >= BORG_WAIT_MONITOR_TRIGGER_MS) {
                   StringBuffer statsSb = new StringBuffer(CvInstance.ourExtApiName + " Stats: ");
                   statsSb.append("sysElmnts="+Long.toString(BaseSystemElement.getSystemElementCount()));
                   statsSb.append(", requests="+Long.toString(ourRequestCount));
                   if ( ourRetryInProgress ) {
                      statsSb.append(", retry in progress(queued="+Integer.toString(ourQueuedRetryCount)+")");
                   }
                   statsSb.append(", failures="+Long.toString(ourFailuresCount));
                   statsSb.append(", cur Async="+Integer.toString(ourCurrentRequests));
                   statsSb.append(", max Async="+Long.toString(ourMaxAsyncRequests));
                   statsSb.append(", avg resp="+Long.toString(ourResponseTimeSum/ourRequestCount)+"ms");
                   statsSb.append(", avg resp(last 20)="+Long.toString(ourResponseAvg));
                   myLogger.log4( statsSb.toString() );             
                   if ( dump ) {
                      myLogger.log4(" Threads currently waiting for " + CvInstance.ourExtApiName + " response:");
                      for ( int i=0; i<MONITOR_ENTRIES; i++ ) {
                         if ( ourSendTimestamps[i] != 0 ) {
                            // Wait time is shown in whole seconds, truncated.
                            long sWaiting = (timeNow-ourSendTimestamps[i])/1000;
                            myLogger.log4("   waiting " + Long.toString(sWaiting) + "s = " + ourCurrentThreadNames[i] );
                         }
                      }       
                      myLastDumpTime = timeNow;
                   }
                }
             }  
          }
       }
       
       /**
        * The same 30 s serves as the sleep interval, the stuck-request threshold and the minimum
        * gap after a dump.
        */
       private final long BORG_WAIT_MONITOR_TRIGGER_MS = 30000;
       private long   myLastDumpTime = 0;
       private SalLoggerI myLogger = SalLoggerFactory.getNewLogger(SalLogAreaEnum.BORG_DEVICE_HANDLER, 
                                                                   SalLogCategoryEnum.OTHER);
    }

    /**
     * Builds the whole snapshot under ourMonitorSyncObj so the counters and the slot table agree
     * with each other.
     */
    static String getBorgStatsXml() {
       StringBuffer stats = new StringBuffer();

       synchronized ( ourMonitorSyncObj ) {
          stats.append("<BorgStats>");
          stats.append("<BorgSystemElementCount>"+Long.toString(BaseSystemElement.getSystemElementCount())+
                       "</BorgSystemElementCount>");
          stats.append("<TotaBorgRequests>"+Long.toString(ourRequestCount)+"</TotaBorgRequests>");
          stats.append("<RetryInProgress>");
          if ( ourRetryInProgress ) {
             stats.append("<CurrentRetries>1</CurrentRetries>");
          } else {
             stats.append("<CurrentRetries>0</CurrentRetries>");
          }
          stats.append("<QueuedRetries>"+ Integer.toString(ourQueuedRetryCount)+"</QueuedRetries>");
          stats.append("</RetryInProgress>");
          stats.append("<TotalFailures>"+Long.toString(ourFailuresCount)+"</TotalFailures>");
          stats.append("<CurrentAsnycCalls>"+Integer.toString(ourCurrentRequests)+"</CurrentAsnycCalls>");
          stats.append("<MaxObservedAsnycCalls>"+Long.toString(ourMaxAsyncRequests)+"</MaxObservedAsnycCalls>");
          // With no finished requests the average is written as 0 instead of dividing by zero.
          if ( ourRequestCount> 0 ) {
             stats.append("<AvgResponseMs>"+Long.toString(ourResponseTimeSum/ourRequestCount)+"</AvgResponseMs>");
          } else {
             stats.append("<AvgResponseMs>0</AvgResponseMs>");
          }
          stats.append("<AvgResponseMsLast20Calls>"+Long.toString(ourResponseAvg)+"</AvgResponseMsLast20Calls>");

          long timeNow = System.currentTimeMillis();
          stats.append("<ThreadsWaitingForResponse>");
          for ( int i=0; i<MONITOR_ENTRIES; i++ ) {
             if ( ourSendTimestamps[i] != 0 ) {
                long sWaiting = (timeNow-ourSendTimestamps[i])/1000;
                // Threads that have waited under one second truncate to 0 and are left out.
                if (sWaiting>0) { // no dumping < 1 Second
                   stats.append("<Thread>");
                   stats.append("<ThreadName>"+ourCurrentThreadNames[i]+"</ThreadName>");
                   stats.append("<WaitSeconds>"+Long.toString(sWaiting)+"</WaitSeconds>");
                   stats.append("</Thread>");
                }
             }
          }       
          stats.append("</ThreadsWaitingForResponse>");
          stats.append("</BorgStats>");
       }

       return stats.toString();
    }

    // instance variables
    private String               myStatusString = null;
    private BorgConnection       myConnection;
    private String               mySOAPResponse="";
    private SalLoggerI           myLogger;
    private int                  myRetries = 0;
    private long                 myLastTransactionStartTime; // Start of the first attempt of the current transaction
    /**
     * -1 means this transaction holds no monitor slot.
     */
    private int                  myMonitorIndex = -1;
    private BorgStorageSystem    myRefreshingSystem = null;
    /**
     * The constructor replaces this default with the connection's limit.
     */
    private int                  myMaxOutstandingRequests = 10;

    // Shared state for statistics and troubleshooting
    private static Object                 ourMonitorSyncObj = new Object();
    /**
     * Held for the whole of a retry so only one thread runs the retry block at a time.
     */
    private static Object                 ourRetrySyncObj = new Object();
    /**
     * Counts only requests that hold a slot, so it never goes above MONITOR_ENTRIES.
     */
    private static int                    ourCurrentRequests = 0; 
    private static BorgConnectionMonitor  ourBorgConnectionMonitor = null;
    private static long                   ourResponseTimeSum=0;
    private static long                   ourResponseAvg = 0;
    private static long                   ourRequestCount = 0;
    private static long                   ourFailuresCount = 0;
    private static long                   ourMaxAsyncRequests = 0;
  
    /**
     * Read without the lock in the retry wait loop and written under ourMonitorSyncObj.
     */
    private static boolean                ourRetryInProgress = false;
    private static int                    ourQueuedRetryCount = 0;
    private static Thread                 ourRetryingThread = null;

    private final static int              MONITOR_ENTRIES = 10;
    /**
     * Slot i belongs to one in-flight request; a timestamp of 0 marks the slot free.
     */
    private static long                   ourSendTimestamps[] = new long[MONITOR_ENTRIES];
    private static String                 ourCurrentThreadNames[] = new String[MONITOR_ENTRIES];

    static {
       // The timestamps already default to 0; the loop mainly sets thread names to "" so a report
       // never prints null.
       for ( int i=0; i< MONITOR_ENTRIES; i++ ) {
          ourSendTimestamps[i] = 0L;
          ourCurrentThreadNames[i] = "";
       }
    }

}
