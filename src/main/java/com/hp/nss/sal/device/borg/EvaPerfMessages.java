/*
 * Builds the request packets for the performance RPC calls as byte arrays. Each public request
 * method packs its arguments into an "args" chunk and passes it, with a function number, to
 * getRequest. getRequest nests that chunk as RPCC { vers, HEAD { fnid, cuid }, BODY { args } } and
 * renders it. The byte order chosen in the constructor goes to every chunk and to the transactions
 * this class creates, so requests and replies use the same encoding. responseMessage turns a
 * reply's result code into text, and EvaPerfTransaction.getErrorMessage relies on it.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.ControllerEnum;
import com.hp.nss.util.WWN64;

public class EvaPerfMessages
{
  /**
   * The flag is fixed for the object's lifetime and is passed to every EvaPerfChunk built here, so
   * all chunks in one request share a single byte order.
   */
  EvaPerfMessages(boolean encodingIsBE)
  {
    myDataEncodingIsBE = encodingIsBE;
  }


  /**
   * The transaction is given the same encoding flag, so it decodes replies in the byte order these
   * requests were built with.
   */
  EvaPerfTransaction getEvaPerfTransaction(EvaPerfConnection connection)
  {
    return(new EvaPerfTransaction(connection, myDataEncodingIsBE));
  }


  /**
   * Function numbers written into the fnid chunk of each request; the server echoes one back and
   * parseResponse stores it as the response fnid.
   */
  final static int RPCFN_PING                                              = 1;
  /**
   * Login shares number 1 with ping. EvaPerfTransaction.execTransaction skips its preliminary
   * systems call for fn 1, so both a login and a ping go out without that extra call.
   */
  final static int RPCFN_LOGIN_CALL                                        = RPCFN_PING;
  final static int RPCFN_GETEVASYSTEMS                                     = 2;
  final static int RPCFN_GETVDMETRICS                                      = 3;
  final static int RPCFN_GETPDMETRICS                                      = 4;
  final static int RPCFN_GETHCMETRICS                                      = 5;
  final static int RPCFN_GETPSMETRICS                                      = 6;
  final static int RPCFN_GETPSTAMETRICS                                    = 7;
  final static int RPCFN_GETDRTMETRICS                                     = 8;
  final static int RPCFN_GETSYSMETRICS                                     = 9;
  final static int RPCFN_GETCTLRMETRICS                                    = 10;
  final static int RPCFN_GETVDRLMETRICS                                    = 11;
  final static int RPCFN_GETVDWLMETRICS                                    = 12;
  final static int RPCFN_GETVDTSMETRICS                                    = 13;
  final static int RPCFN_RESETCOUNTERS                                     = 14;
  final static int RPCFN_GETSTATS                                          = 15;
  final static int RPCFN_GETDRGMETRICS                                     = 16;
  final static int RPCFN_GETEVAPERFVERSION                                 = 17;
  final static int RPCFN_GETEVAPERFCUMULATIVECOUNTERSFORVDISKS             = 18;
  final static int RPCFN_GETEVAPERFCUMULATIVECOUNTERSFORPHYDISKS           = 19;
  final static int RPCFN_GETEVAPERFCUMULATIVECOUNTERSFORHOSTPORT           = 20;
  final static int RPCFN_GETEVAPERFCUMULATIVECOUNTERSFORDRMTUNNELS         = 21;


  // response packet field offsets
  private final int RESP_VERSION_OFF       = 0;
  private final int RESP_FNID_OFF          = 4;
  private final int RESP_CUID_OFF          = 8;
  private final int RESP_RESULT_OFF        = 12;
  private final int RESP_DATA_OFF          = 16;


  private final boolean myDataEncodingIsBE;


  /**
   * Written as a 32-bit value into the vers chunk, which is the first child of every request.
   */
  private static long SRPC_VERSION_NUM = 1;
  /**
   * Public and static, so one value is shared by every instance; getNextCuid copies it into the
   * cuid chunk of each request.
   */
  public static long ourCuid = 0;
  public static Object ourSyncObj = new Object();


  /**
   * The mask keeps only the low 20 bits, so anything in the upper bits does not change the lookup.
   * For example, 0x1E0049 masks to 0xE0049 and gives "evametrics: data was computed based on very
   * old prev. data". The one-digit codes 0x01 to 0x09 each list several possible causes, while the
   * 0xE00xx codes name one module each. Unknown codes fall to the default, which prints the masked
   * value in decimal: 0x10 gives "unexpected result code = 16".
   */
  public static String responseMessage(int responseCode){
    int result = responseCode & 0xFFFFF;
    String msg;
    switch ( result ) {
      case 0x00000 :
        msg = "good" ;
        break;
      case 0x01 :
        msg = "not implemented, or no controller" ;
        break;
      case 0x02 :
        msg = "too many retries, or function not implemented, or WWN is not known" ;
        break;
      case 0x03 :
        msg = "bad chunk tag in request, or no performance interface available, or not implemented" ;
        break;
      case 0x04 :
        msg = "bad request length, or no fn call args supplied, or unsupported log sense page" ;
        break;
      case 0x05 :
        msg = "bad request packet, or no LUN-NOID map" ;
        break;
      case 0x06 :
        msg = "bad response packet, or incarnation number mismatch" ;
        break;
      case 0x07 :
        msg = "bad chunk tag in response, or bad data checksum" ;
        break;
      case 0x08 :
        msg = "insufficent data" ;
        break;
      case 0x09 :
        msg = "data was computed based on very old prev. data" ;
        break;
      case 0xE0001 :
        msg = "perfclientapi: not implemented";
        break;
      case 0xE0002 :
        msg = "perfclientapi: WWN is not known";
        break;
      case 0xE0011 :
        msg = "evapdcs: not implemented";
        break;
      case 0xE0012 :
        msg = "evapdcs: function not implemented";
        break;
      case 0xE0013 :
        msg = "evapdcs: no performance interface available";
        break;
      case 0xE0014 :
        msg = "evapdcs: no fn call args supplied";
        break;
      case 0xE0021 :
        msg = "sbp: not implemented";
        break;
      case 0xE0031 :
        msg = "srpc: not implemented";
        break;
      case 0xE0032 :
        msg = "srpc: connection is disconnected";
        break;
      case 0xE0033 :
        msg = "srpc: bad chunk tag in request";
        break;
      case 0xE0034 :
        msg = "srpc: bad request length";
        break;
      case 0xE0035 :
        msg = "srpc: bad request packet";
        break;
      case 0xE0036 :
        msg = "srpc: bad response packet";
        break;
      case 0xE0037 :
        msg = "srpc: bad chunk tag in response";
        break;
      case 0xE0041 :
        msg = "evametrics: no controller";
        break;
      case 0xE0042 :
        msg = "evametrics: too many retries";
        break;
      case 0xE0043 :
        msg = "evametrics: not implemented";
        break;
      case 0xE0044 :
        msg = "evametrics: unsupported log sense page";
        break;
      case 0xE0045 :
        msg = "evametrics: no LUN-NOID map";
        break;
      case 0xE0046 :
        msg = "evametrics: incarnation number mismatch";
        break;
      case 0xE0047 :
        msg = "evametrics: bad data checksum";
        break;
      case 0xE0048 :
        msg = "evametrics: insufficient data";
        break;
      case 0xE0049 :
        msg = "evametrics: data was computed based on very old prev. data";
        break;
      case 0xE0050 :
        msg = "evapdcs: Duplicate host port address on EVA controller.";
        break;
      case 0xE0051 :
        msg = "net: Socket connection failed";
        break;
      case 0xE0061 :
        msg = "util: failed to open file";
        break;
      case 0xE0071 :
        msg = "cvclient: communication error";
        break;
      case 0xF0009 : //special case for evaperf
        msg = "evapdcs: SCSI Timeout Error received";
        break;
      default :
        msg = "unexpected result code = " + result;
        break;
    }
    return(msg);
  }


  /**
   * Argument layout shared by most per-object metric requests: the WWN first, then the controller
   * value as a 64-bit integer. A null controller throws on getValue() before any chunk is
   * rendered.
   */
  private EvaPerfChunk getArgsChunk(WWN64 ssWWN, ControllerEnum controller)
  {
    EvaPerfChunk args = new EvaPerfChunk("args", myDataEncodingIsBE);
    args.addWwnValue(ssWWN);
    args.addUint64Value(0, controller.getValue());
    return(args);
  }


  /**
   * Children are added in a fixed order: vers, then HEAD with fnid and cuid, then BODY.
   * EvaPerfTransaction reads the fnid back at byte offset 28 of the rendered request, so
   * reordering or resizing the earlier chunks would move that value. Any exception while building
   * or rendering is printed and null is returned; execTransaction answers a null request with
   * false and sends nothing.
   */
  private byte[] getRequest(long fn, EvaPerfChunk args)
  {
    try
    {
      // request layout: RPCC { vers, HEAD { fnid, cuid }, BODY { args } }
      EvaPerfChunk rpcr = new EvaPerfChunk("RPCC", myDataEncodingIsBE);

        EvaPerfChunk vers = new EvaPerfChunk("vers", myDataEncodingIsBE);
        vers.addUint32Value(SRPC_VERSION_NUM);
        rpcr.addSubChunk(vers);

        EvaPerfChunk head = new EvaPerfChunk("HEAD", myDataEncodingIsBE);

          EvaPerfChunk fnid = new EvaPerfChunk("fnid", myDataEncodingIsBE);
          fnid.addUint32Value(fn);
          head.addSubChunk(fnid);

          EvaPerfChunk cuid = new EvaPerfChunk("cuid", myDataEncodingIsBE);
          // The cuid is taken fresh from getNextCuid for each request, so it follows whatever the
          // shared ourCuid holds at that moment.
          cuid.addUint32Value(getNextCuid());
          head.addSubChunk(cuid);

        rpcr.addSubChunk(head);

        EvaPerfChunk body = new EvaPerfChunk("BODY", myDataEncodingIsBE);

          // A missing argument set still gets an empty "args" chunk, so BODY always has exactly
          // one child.
          if (args == null) {
              EvaPerfChunk emptyArgs = new EvaPerfChunk("args", myDataEncodingIsBE);
              body.addSubChunk(emptyArgs);
          }
          else {
              body.addSubChunk(args);
          }

        rpcr.addSubChunk(body);

      return(rpcr.render());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return (null);
    }
  }


  /**
   * Reads the shared static ourCuid; this method itself leaves it unchanged.
   */
  private long getNextCuid()
  {
      return(ourCuid);
  }


  /**
   * The username and password go into the args chunk as two string values in that order, and are
   * sent under function 1.
   */
  public byte[] loginEvaPerf(String username, String password)
  {
    EvaPerfChunk args = new EvaPerfChunk("args", myDataEncodingIsBE);
    args.addStringValue(username);
    args.addStringValue(password);
    return(getRequest(RPCFN_LOGIN_CALL, args));
  }


  /**
   * No arguments are needed, so getRequest substitutes an empty args chunk.
   */
  public byte[] getEvaPerfVersion()
          throws SalServerException
  {
    // args can be null
    return(getRequest(RPCFN_GETEVAPERFVERSION, null));
  }

  /**
   * This systems request is also what execTransaction sends and discards ahead of every call other
   * than login/ping and this one.
   */
  public byte[] getEvaPerfSystemsReq()
          throws SalServerException
  {
    // args can be null
    return(getRequest(RPCFN_GETEVASYSTEMS, null));
  }


  public byte[] getEvaPerfVdiskMetricsReq(WWN64 vdWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(vdWWN, controller);

    return(getRequest(RPCFN_GETVDMETRICS, args));
  }


  public byte[] getEvaPerfVDiskReadLatencyMetricsReq(WWN64 vdWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(vdWWN, controller);
    return(getRequest(RPCFN_GETVDRLMETRICS, args));
  }


  public byte[] getEvaPerfVDiskWriteLatencyMetricsReq(WWN64 vdWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(vdWWN, controller);
    return(getRequest(RPCFN_GETVDWLMETRICS, args));
  }


  /**
   * Builds inline the same WWN-plus-controller layout that getArgsChunk produces.
   */
  public byte[] getEvaPerfVDiskTransferSizeMetricsReq(WWN64 vdWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = new EvaPerfChunk("args", myDataEncodingIsBE);
    args.addWwnValue(vdWWN);
    args.addUint64Value(0, controller.getValue());

    return(getRequest(RPCFN_GETVDTSMETRICS, args));
  }


  public byte[] getEvaPerfPhysDiskMetricsReq(WWN64 psTAwwn, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(psTAwwn, controller);
    return(getRequest(RPCFN_GETPDMETRICS, args));
  }


  public byte[] getEvaPerfHostConnMetricsReq(WWN64 hcWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(hcWWN, controller);
    return(getRequest(RPCFN_GETHCMETRICS, args));
  }


  public byte[] getEvaPerfDRGroupMetricsReq(WWN64 drgWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(drgWWN, controller);
    return(getRequest(RPCFN_GETDRGMETRICS, args));
  }


  /**
   * The four cumulative-counter requests differ only in function number and all take the same
   * WWN-plus-controller arguments.
   */
  public byte[] getEvaPerfCumulativeCountersForVdisksReq(WWN64 ssWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(ssWWN, controller);
    return(getRequest(RPCFN_GETEVAPERFCUMULATIVECOUNTERSFORVDISKS, args));
  }


  public byte[] getEvaPerfCumulativeCountersForPhyDisksReq(WWN64 ssWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(ssWWN, controller);
    return(getRequest(RPCFN_GETEVAPERFCUMULATIVECOUNTERSFORPHYDISKS, args));
  }


  public byte[] getEvaPerfCumulativeCountersForHostPortReq(WWN64 ssWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(ssWWN, controller);
    return(getRequest(RPCFN_GETEVAPERFCUMULATIVECOUNTERSFORHOSTPORT, args));
  }


  public byte[] getEvaPerfCumulativeCountersForDRMTunnelsReq(WWN64 ssWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(ssWWN, controller);
    return(getRequest(RPCFN_GETEVAPERFCUMULATIVECOUNTERSFORDRMTUNNELS, args));
  }


  /**
   * Port-status, host-port-statistics and tunnel requests use the same argument shape and differ
   * only in function number.
   */
  public byte[] getEvaPerfPortStatusMetricsReq(WWN64 psTAwwn, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(psTAwwn, controller);
    return(getRequest(RPCFN_GETPSMETRICS, args));
  }


  public byte[] getEvaPerfHostPortStatisticsMetricsReq(WWN64 psTAwwn, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(psTAwwn, controller);
    return(getRequest(RPCFN_GETPSTAMETRICS, args));
  }


  public byte[] getEvaPerfDrmTunnelMetricsReq(WWN64 psTAwwn, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(psTAwwn, controller);
    return(getRequest(RPCFN_GETDRTMETRICS, args));
  }


  public byte[] getEvaPerfSystemMetricsReq(WWN64 sysWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(sysWWN, controller);
    return(getRequest(RPCFN_GETSYSMETRICS, args));
  }


  /**
   * Uses the same system-WWN-plus-controller arguments as the system metrics request, under
   * function 10.
   */
  public byte[] getEvaPerfControllerMetricsReq(WWN64 sysWWN, ControllerEnum controller)
          throws SalServerException
  {
    EvaPerfChunk args = getArgsChunk(sysWWN, controller);
    return(getRequest(RPCFN_GETCTLRMETRICS, args));
  }

}
