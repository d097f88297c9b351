/*
 * Runs one request/reply exchange over an EvaPerfConnection and decodes the reply's fixed header.
 * execTransaction connects if needed and, for most functions, first sends a systems request whose
 * reply is discarded. It then sends the caller's request, stores the reply, and hands it to
 * parseResponse. parseResponse fills the version, fnid, cuid and result-code fields and cuts the
 * stored bytes down to the payload. The getters report those fields until the next clear or
 * execTransaction.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.SalLoggerI;

public class EvaPerfTransaction
{
  /**
   * The logger comes from the connection, so the connection must be non-null here.
   */
  public EvaPerfTransaction(EvaPerfConnection connection, boolean dataEncodingIsBE)
  {
    myDataEncodingIsBE = dataEncodingIsBE;
    myConnection = connection;
    myLogger = connection.getLogger();
    clear();
  }


  EvaPerfMessages getEvaPerfMessages() {
    return(new EvaPerfMessages(myDataEncodingIsBE));
  }


  public void clear()
  {
    myResponseData = null;
    myRespVer = 0;
    myRespFnid = 0;
    myRespCuid = 0;
    myRespResultCode = 0;
  }


  /**
   * Returns false at once for a null request, which is what getRequest returns on failure.
   * Exceptions from connect() and from the final send and receive are not caught in this method.
   */
  public boolean execTransaction(byte[] request) throws BadConnection
  {
    if (request == null)
    {
      return(false);
    }
    clear();
    if (!myConnection.isConnected()) {
      myConnection.connect();
    }

    try {
      // Reads the request's own fnid chunk at offset 28 with length 12; parseResponse uses the
      // same offset for the fnid in a reply.
      EvaPerfChunk fnid = EvaPerfChunk.getEvaPerfChunkFromBytes(request, 28, 12, myDataEncodingIsBE );
      int fn = (int) fnid.get_UINT32_FromChunkData( 0);
      if ( (fn != EvaPerfMessages.RPCFN_GETEVASYSTEMS) && (fn != EvaPerfMessages.RPCFN_LOGIN_CALL) ) {
        // send a getsys call first and discard its response
        EvaPerfMessages messages = new EvaPerfMessages(myDataEncodingIsBE);
        byte[] getSys = messages.getEvaPerfSystemsReq();
        myConnection.send(getSys);
        myConnection.receiveChunk();
      }
    }
    catch( Exception ex ) {
      // A failure in the preliminary call is only printed; the real request is still sent.
      ex.printStackTrace();
    }

    // Resets every response field once more, so nothing from the preliminary exchange carries into
    // the result.
    clear();
    myConnection.send(request);

    myResponseData = myConnection.receiveChunk();

    return(parseResponse());
  }


  public byte[] getResponseBytes()
  {
    return(myResponseData);
  }


  public long getResponseVersion()
  {
    return(myRespVer);
  }


  public long getResponseFnid()
  {
    return(myRespFnid);
  }


  public long getResponseCuid()
  {
    return(myRespCuid);
  }


  public int getResultCode()
  {
    return(myRespResultCode);
  }


  public String getErrorMessage()
  {
    return(EvaPerfMessages.responseMessage(myRespResultCode));
  }


  public byte[] getResponseData()
  {
    return(myResponseData);
  }


  /**
   * Reads 12-byte chunks at fixed offsets: version at 8, fnid at 28, cuid at 40 and result at 60.
   * The payload starts at 80. Any exception, including one caused by a null or short reply, is
   * logged, clears the data and returns false.
   */
  private boolean parseResponse()
  {
    try
    {
      // get the RPC server version number
      EvaPerfChunk vers = EvaPerfChunk.getEvaPerfChunkFromBytes(myResponseData, 8, 12, myDataEncodingIsBE);
      myRespVer = vers.get_UINT32_FromChunkData(0);

      // get the function id
      EvaPerfChunk fnid = EvaPerfChunk.getEvaPerfChunkFromBytes(myResponseData, 28, 12, myDataEncodingIsBE);
      myRespFnid = fnid.get_UINT32_FromChunkData(0);

      // get the call unique id #
      EvaPerfChunk cuid = EvaPerfChunk.getEvaPerfChunkFromBytes(myResponseData, 40, 12, myDataEncodingIsBE);
      myRespCuid = cuid.get_UINT32_FromChunkData(0);

      // get the result code
      EvaPerfChunk result = EvaPerfChunk.getEvaPerfChunkFromBytes(myResponseData, 60, 12, myDataEncodingIsBE);
      // The result is masked to 20 bits, the same mask responseMessage applies.
      myRespResultCode = (int) (result.get_UINT32_FromChunkData(0) & 0xfffffL);

      if (myRespResultCode != 0)
      {
        // 917577 is 0xE0049. Both it and 9 map to the "very old prev. data" text in
        // responseMessage and are accepted as success. Every other nonzero code, including
        // 0xF0009, fails the call.
        if ((myRespResultCode == 9) || (myRespResultCode == 917577))
        {
          // this message "data was computed based on very old prev. data"
          // does not mean the request failed.
          myLogger.log4("EvaPerf returned a reponse code (associated with old" +
                  " data)=" + myRespResultCode +
                  " ignoring and continuing.");
        }
        else
        {
          // failure
          myLogger.log1("EvaPerf returned a failure reponse code=" +
                  myRespResultCode + " treating as bad data.");
          myResponseData = null;
          return (false);
        }
      }

      // substitute the data to ignore the wrapper to the response
      myResponseData = EvaPerfChunk.getByteArrayFromByteArray(myResponseData,
              80, myResponseData.length - 80);
      return (true);
    }
    catch (Exception ex)
    {
      myLogger.logException("EvaPerfTransaction.parseResponse() unexpected" +
              " exception:", ex);
      myResponseData = null;
      return(false);
    }
  }


  /**
   * Package-private rather than private, so other classes in this package can reach the connection
   * directly.
   */
  EvaPerfConnection myConnection = null;
  private long myRespVer = 0;
  private long myRespFnid = 0;
  private long myRespCuid = 0;
  private int myRespResultCode = 0;
  private byte[] myResponseData = null;
  private SalLoggerI myLogger;


  private final boolean myDataEncodingIsBE;
}
