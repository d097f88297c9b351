/*
 * Wraps one TCP client socket to a fixed host and port. connect() opens it, applies the
 * transaction timeout as the read timeout and wraps its streams in buffers; send() writes bytes
 * and connects on demand; disconnect() closes and clears everything so the next send reconnects.
 * Failures in connect and send are logged through the supplied logger and rethrown as
 * BadConnection. The protected getResponse reads whatever stream it is given into a byte buffer.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.SalLoggerI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketConnection
{
  public SocketConnection(ProtocolEnum protocol_e,
                           String host, int port, SalLoggerI logger)
  {
      init(protocol_e, host, port, logger);
  }

  /**
   * Only stores the arguments; no socket is opened until connect() or the first send().
   */
  private void init(ProtocolEnum protocol_e,
                    String host, int port, SalLoggerI logger)
  {
      myProtocol = protocol_e;
      myHost = host;
      myPort = port;
      myLogger = logger;
  }

  public ProtocolEnum getProtocol()
  {
    return myProtocol;
  }

  public boolean connect()
      throws BadConnection
  {
    // Cleared first so a failed attempt leaves isConnected() false.
    myConnectedFlag = false;

    try
    {
      mySvr = new Socket(myHost, myPort);
      // Example: the default 5 s gives 5000 ms. A negative value, or one above MAX_TIMEOUT_S,
      // falls back to 1,000,000 s, which is 1,000,000,000 ms and still fits in an int. A value of
      // 0 gives 0, which Socket treats as no timeout.
      int sock_timeout = 0;
      if ((myTransTimoutSec > MAX_TIMEOUT_S) || (myTransTimoutSec < 0))
      {
        sock_timeout = MAX_TIMEOUT_S * 1000; // convert to millisecs
      }
      else
      {
        sock_timeout = myTransTimoutSec * 1000; // convert to millisecs
      }
      // The read timeout is fixed here, so a later setTransactionTimeoutSec only takes effect at
      // the next connect.
      mySvr.setSoTimeout(sock_timeout);

      myIn     = new BufferedInputStream(mySvr.getInputStream());
      myOut    = new BufferedOutputStream(mySvr.getOutputStream()) ;
      // Set last, only after both streams exist.
      myConnectedFlag = true;
    }
    catch(ConnectException ce)
    {
        String err = "SocketConnection.connect ConnectException for " + myHost;
        myLogger.logException(err, ce);
        throw new BadConnection(err);
    }
    catch(UnknownHostException ue)
    {
        String err = "SocketConnection.connect UnknownHostException for " +
            myHost;
        myLogger.logException(err, ue);
        throw new BadConnection(err);
    }
    catch(IOException ioe)
    {
        String err = "SocketConnection.connect IOException for " + myHost;
        myLogger.logException(err, ioe);
        throw new BadConnection(err);
    }
    // Only reached on success, so this always returns true; every failure throws instead.
    return  myConnectedFlag;
  }

  public boolean send(String txt) throws BadConnection
  {
      // Encodes with the platform default charset before delegating.
      return send(txt.getBytes());
  }

  /** Send the data, connecting first if there is no connection yet.
   *  Throws BadConnection if no connection can be made, or if an
   *  IOException occurs, in which case the connection is dropped.
   */
  public boolean send(byte [] data) throws BadConnection
  {
      OutputStream myOutStream = myOut; // assign to a variable that can't
                                        // possibly be nulled
      if (myOutStream == null)
      {
          // connect either fills myOut or logs and throws BadConnection itself, which propagates
          // out of send.
          connect();
          myOutStream = myOut;
      }
      try {
          if (myOutStream == null) {
              String err = "Error in SocketConnection.send() to " + myHost +
                           ", NO CONNECTION";
              myLogger.log2(err);
              throw new BadConnection(err);
          }
          myOutStream.write(data);
          myOutStream.flush();
          return true;
      }
      catch (IOException ioe)
      {
          String err = "Error in SocketConnection.send() to " + myHost +
              ", IOException: " + ioe.toString();
          // After logging, the connection is dropped, which nulls myOut so the next send opens a
          // new connection; then the error is rethrown.
          myLogger.log2(err);
          //I assume I no longer have a connection to the device so close it.
          disconnect();
          throw new BadConnection(err);
      }
  }

    /**
     * Reads in 32 KB chunks until end of stream or until the running total equals arrayCapacity
     * exactly; arrayCapacity also sizes the buffer. With capacity 100, reads of 60 then 40 stop at
     * 100. Reads of 60 then 60 never equal 100, so reading continues until end of stream or a read
     * timeout, which throws SocketTimeoutException.
     */
    protected ByteArrayOutputStream getResponse(InputStream in,
                                                int arrayCapacity)
        throws IOException
  {
      ByteArrayOutputStream baos;
      byte     rbuf[];
      int      bytes_read;
      int      total_read;

      total_read=0;
      baos = new ByteArrayOutputStream(arrayCapacity);
      rbuf = new byte[32768];

      while ((bytes_read=in.read(rbuf,0,32768)) != -1)
      {
        baos.write(rbuf,0,bytes_read);

        total_read += bytes_read;
        if (total_read == arrayCapacity) break;
      }

      return baos;
  }

  /**
   * May be called repeatedly or before connect; with no socket it only clears the fields.
   */
  public void disconnect()
  {
    try
    {
      if (mySvr != null)
      {
          try
          {
              // Input and output are shut down before close; any failure here is swallowed so the
              // fields below are still cleared.
              mySvr.shutdownInput();
              mySvr.shutdownOutput();
              mySvr.close();
              myConnectedFlag = false;
          }
          catch (Exception ignore) {
              // ignore
          }
      }
    }
    catch (Throwable t)
    {
        myLogger.logIgnoredThrowable(t);
    }

    // Nulling the streams is what makes the next send() reconnect.
    mySvr = null;
    myIn = null;
    myOut = null;
    myConnectedFlag = false;
  }

  public String getHost(){
    return myHost;
  }

  public int getPort(){
    return myPort;
  }

  public SalLoggerI getLogger(){
    return myLogger;
  }

    /** @return the transaction timeout in seconds that gets applied to
     *          the socket SO_TIMEOUT during connect
     */
  public int getTransactionTimeoutSec()
  {
      return myTransTimoutSec;
  }

  protected void setTransactionTimeoutSec(int transactionTimeout_s)
  {
      myTransTimoutSec = transactionTimeout_s;
  }

    public boolean isConnected()
    {
        return myConnectedFlag;
    }

  /**
   * Closes any socket still open when the object is garbage collected.
   */
  protected void finalize()
        throws Throwable
  {
        super.finalize();
        disconnect();
    }

    private ProtocolEnum  myProtocol;
    private String   myHost;
    private int      myPort;

    /**
     * In seconds; read only by connect() when it sets the socket timeout.
     */
    private int myTransTimoutSec = 5;
    protected final int MAX_TIMEOUT_S  = 1000000;

    /**
     * Set by connect() and nulled by disconnect(); protected so subclasses can reach the raw
     * socket and streams.
     */
    protected Socket          mySvr;
    protected InputStream     myIn;
    protected OutputStream    myOut;
    protected boolean         myConnectedFlag = false;
    protected SalLoggerI       myLogger;

}
