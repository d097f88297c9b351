package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.SalLoggerI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class EvaPerfConnection extends SocketConnection {

	public EvaPerfConnection(ProtocolEnum protocol, String host, int port, SalLoggerI logger) {
		super(protocol, host, port, logger);

		// The idle timeout set later is always kept above this 120-second transaction timeout.
		setTransactionTimeoutSec(120);
	}

	/**
	 * The purpose of this method is to allow a client to request (receive)
	 * EvaPerf protocol chunks.
	 *
	 * @throws BadConnection
	 */
	public byte[] receiveChunk() throws BadConnection {

		resetIdleTimer();
		InputStream in = myIn; // get local reference
		if (getProtocol().isEvaPerfProtocol()) {
			in = myIn; // get local reference
			try {
				if (in != null) {
					// buffer for the 8-byte chunk header
					byte[] hdr = new byte[16];
					// Reads until 8 header bytes arrive; a stream ending first is treated as a missing header.
					int hdrLenRead = 0;
					int hdrBytes;
					while (hdrLenRead < 8 && (hdrBytes = in.read(hdr, hdrLenRead, 8 - hdrLenRead)) != -1) {
						hdrLenRead = hdrLenRead + hdrBytes;
					}
					if (hdrLenRead != 8) {
						String msg = "Error in EvaPerfConnection.receiveChunk() from "
								+ getHost()
								+ ", header not recieved.";
						myLogger.log1(msg);
						throw new BadConnection(msg);
					}

					// The header length is big-endian and excludes the 8-byte header, matching
					// EvaPerfChunk.render.
					int len = (int) EvaPerfChunk.get_UINT32_FromByteArray(hdr, 4, true);
					// ensure the len is reasonable - pick a "nice" round number
					if ((len < 1) || (len > 200000 ))  {
						final String msg = "Error in EvaPerfConnection.receiveChunk() from " + getHost() +
									 ", bad chunk length = " + len;
						myLogger.log1(msg);
						throw new BadConnection(msg);
					}

					// This buffer will be sent back as the result of the read.
					// The length = payloadLength + chunkheaderLength
					byte[] chunkData = new byte[len + 8];
					int total_read = 0;
					int bytes_read = 0;
					// Fills the payload after the 8 header bytes until len bytes arrive or the
					// stream ends.
					while ((bytes_read = in.read(chunkData, total_read + 8, len - total_read)) != -1) {
						total_read = total_read + bytes_read;
						if (total_read == len) // we've read it all!
						{
							break; // break out of the while { }
						}
					}

					// A short payload is only logged; the array is still returned, its unread tail
					// left as zero bytes.
					if (total_read != len) {
						String msg = "Warning in EvaPerfConnection.receiveChunk() from "
								+ getHost()
								+ ", chunk len discrepancy, header specified "
								+ len
								+ ", but bytes read=" + total_read;
						myLogger.log2(msg);
					}

					// copy hdr info into the "real" outbound data array;
					for (int i=0; i< 8; i++) {
						chunkData[i] = hdr[i];
					}

					return chunkData;
				} else {
					final String msg = "Error in EvaPerfConnection.receive() from " + getHost() + ", NO CONNECTION";
					myLogger.log2(msg);
					throw new BadConnection(msg);
				}
			} catch (IOException e) {
				final String msg =  "Error in EvaPerfConnection.receive from " + getHost() + e.toString();
				myLogger.log2(msg);
				// On an IO failure the connection is closed before BadConnection is thrown.
				disconnect();
				throw new BadConnection(msg);
			}
		} else {
			final String msg = "Error in EvaPerfConnection.receive() from " + getHost() + ", Not an EvaPerf protocol";
			myLogger.log1(msg);
			throw new BadConnection(msg);
		}
	}

	public boolean send(byte[] b) throws BadConnection {
	    resetIdleTimer();
	    return super.send(b);
	}

	protected ByteArrayOutputStream getResponse(InputStream in, int contentLen) throws IOException {
	    resetIdleTimer();
	    return super.getResponse(in, contentLen);
	}

	public void setIdleTimeOut(int timeout_sec) {
	    // A negative timeout cancels any pending idle timer.
	    if (timeout_sec < 0) {
	        myIdleTimeOutSec = timeout_sec;
	        // cancel it
	        if (myIdleTimer != null) {
                myIdleTimer.cancel();
                myIdleTimer = null;
	        }
	    } else if (timeout_sec > getTransactionTimeoutSec()) {
	        myIdleTimeOutSec = timeout_sec;
	    } else {
	        // Values not above the transaction timeout are raised past it, e.g. 60 with a 120
	        // transaction timeout becomes 121.
	        myIdleTimeOutSec = getTransactionTimeoutSec() + 1;
	    }
	}

	/**
	 * Called on each send and response, so the disconnect fires only after myIdleTimeOutSec
	 * seconds with no traffic; no timer is scheduled while the timeout is not positive.
	 */
	private void resetIdleTimer() {
	    if (myIdleTimer != null) {
	        myIdleTimer.cancel();
            myIdleTimer = null;
	    }

	    if (myIdleTimeOutSec > 0) {
	        myIdleTimer = new Timer();
            myIdleTimer.schedule(new IdleTimerEventTask(), (myIdleTimeOutSec * 1000));
	    }
	}

    private class IdleTimerEventTask extends TimerTask {
        public void run() {
            // Runs on the Timer's own thread, not the caller's.
            EvaPerfConnection.this.disconnect();
        }
    }

	private long myIdleTimeOutSec = -1;
    private Timer myIdleTimer = null;
}
