/*
 * Samples per-volume I/O counters from a storage array over a Borg connection and reports the
 * current and previous samples as XML. refreshPerformanceInfo fetches a geometry block (cached
 * between calls) and a performance block, both Base64 text inside a SOAP response. It checks that
 * the two blocks came from the same probe, and decodeEvaData joins them by volume handle into
 * EvaPerfData records. An accepted sample moves current into previous under syncObj and increments
 * the update count. Readers refresh first if the stored data is older than their age limit, then
 * look up records by hex id; refreshing and reading methods are synchronized on the monitor.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.SalUserRoleEnum;
import com.hp.nss.sal.device.SalPerformanceMonitor;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.ArraySpecificPerformanceAPI;
import com.hp.nss.storage.StorageVolumeId;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BorgPerformanceMonitor extends SalPerformanceMonitor {
    
	/**
	 * Age limit getXmlPerformanceData passes for each volume, so a stored sample up to 5 minutes
	 * old is reported without contacting the array.
	 */
	public static final long MAX_MS_OLD = 5 * 60 * 1000;				// 5 minutes
	public static final long SUGGESTED_SAMPLE_INTERVAL = 15 * 1000;		// 15 seconds
	/**
	 * Floor applied by updateAvailable: a requested interval of 1000 ms is raised to 3000 ms.
	 */
	public static final long FASTEST_ALLOWED_SAMPLE_INTERVAL = 3 * 1000;// 3 seconds
	
	public BorgPerformanceMonitor(String uid, String name, BorgStorageSystem bss, SalLoggerI logger) {
		super(uid, name);
		myBss = bss;
		myLogger = logger;
	}

	/**
	 * Refreshes if the stored sample is older than the clamped interval and returns the update
	 * counter, so callers can detect a new sample by comparing returns; it returns 0 until a
	 * sample with a positive array time has been accepted, and also when the refresh throws.
	 */
	public synchronized long updateAvailable(List storageVolumeIds, long updateInterval) {
		try {
			if (updateInterval < FASTEST_ALLOWED_SAMPLE_INTERVAL) {
				updateInterval = FASTEST_ALLOWED_SAMPLE_INTERVAL;
			}
			refreshPerformanceInfo(updateInterval, null);
			if (myCurHsvTime_us <= 0) {
				return 0;
			}
			return myUpdateCount;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}


	public long sampleInterval() {
		return SUGGESTED_SAMPLE_INTERVAL;
	}

	/**
	 * The first refresh uses the caller's age limit; the per-volume refreshes inside
	 * getXmlPerformanceData then use MAX_MS_OLD and normally find the data fresh.
	 */
	synchronized String listVdPerformanceInfo(List svids, long maxMsOld) throws SalServerException {
		refreshPerformanceInfo(maxMsOld, null);
		return getXmlPerformanceData(svids);
	}

	/**
	 * An id whose lookup or formatting throws is printed to stderr and left out of the result, and
	 * a null or empty list yields an empty VDPerfData element.
	 */
	public synchronized String getXmlPerformanceData(List storageVolumeIds) {
		StringBuffer sb = new StringBuffer("<EvaPerformanceInfo>\n");
		sb.append("<VDPerfData>\n");
		
		if (storageVolumeIds != null && storageVolumeIds.size() > 0) {
			Iterator svIt = storageVolumeIds.iterator();
			while(svIt.hasNext()) {
				try {
					StorageVolumeId svid = (StorageVolumeId) svIt.next();
					BorgStorageVolume bsv = (BorgStorageVolume)myBss.getStorageVolume(svid);
					sb.append(getVdPerformanceInfo(svid, bsv.getHsvHexId(), MAX_MS_OLD));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		sb.append("</VDPerfData>\n");
		sb.append("</EvaPerformanceInfo>");
		
		return sb.toString();
	}
	
	/**
	 * The refresh result is ignored, so a failed refresh still reports the last stored sample, and
	 * a volume absent from either sample gets zero counters; both lists are read under syncObj,
	 * the same lock the rotation holds, so they come from one rotation.
	 */
	public synchronized String getVdPerformanceInfo(StorageVolumeId svid, String vdHsvHexId, long maxMsOld)
			throws SalServerException {
		refreshPerformanceInfo(maxMsOld, null);
		EvaPerfData prevData = null;
		EvaPerfData curData = null;
		StringBuffer sb = new StringBuffer();
		
		// Get the performance data and create the XML to return it
		synchronized(syncObj) {
			prevData = getPrevEvaData(vdHsvHexId);
			curData = getCurEvaData(vdHsvHexId);

			sb.append("<StorageVolume\n  Name=\"" +svid.getName() + "\"\n  ID=\"" + svid.toString() + "\">\n");

			
			sb.append("  <Current>\n");
				sb.append("  <LastUpdateNumber>" + myUpdateCount + "</LastUpdateNumber>\n");
				sb.append("  <LastSampleTime>" + myLastPerfReadTime + "</LastSampleTime>\n");
				sb.append("  <HsvTime_us>" + myCurHsvTime_us + "</HsvTime_us>\n");
				sb.append("    <ReadRequests>" + curData.readRequests + "</ReadRequests>\n");
				sb.append("    <ReadBlocks>" + curData.readBlocks + "</ReadBlocks>\n");
				sb.append("    <TotReadResponse_us>" + curData.totReadResponse_us + "</TotReadResponse_us>\n");
				sb.append("    <WriteRequests>" + curData.writeRequests + "</WriteRequests>\n");
				sb.append("    <WriteBlocks>" + curData.writeBlocks + "</WriteBlocks>\n");
				sb.append("    <TotWriteResponse_us>" + curData.totWriteResponse_us + "</TotWriteResponse_us>\n");
			sb.append("  </Current>\n");
			  
			sb.append("  <Previous>\n");
				sb.append("    <LastUpdateNumber>" + myPrevUpdateCount + "</LastUpdateNumber>\n");
				sb.append("    <LastSampleTime>" + myPrevPerfReadTime + "</LastSampleTime>\n");
				sb.append("    <HsvTime_us>" + myPrevDecodeHsvTime_us + "</HsvTime_us>\n");
				sb.append("    <ReadRequests>" + prevData.readRequests + "</ReadRequests>\n");
				sb.append("    <ReadBlocks>" + prevData.readBlocks + "</ReadBlocks>\n");
				sb.append("    <TotReadResponse_us>" + prevData.totReadResponse_us + "</TotReadResponse_us>\n");
				sb.append("    <WriteRequests>" + prevData.writeRequests + "</WriteRequests>\n");
				sb.append("    <WriteBlocks>" + prevData.writeBlocks + "</WriteBlocks>\n");
				sb.append("    <TotWriteResponse_us>" + prevData.totWriteResponse_us + "</TotWriteResponse_us>\n");
			sb.append("  </Previous>\n");
			sb.append("</StorageVolume>\n");
		}
		
		return sb.toString();
	}


	/**
	 * Returns true without contacting the array when the last accepted read is within maxMsOld ms;
	 * otherwise makes up to three attempts at a matching geometry/performance pair and returns
	 * true only when a newer sample was stored. A caller-supplied connection is used as is and,
	 * like one opened here, is disconnected in finally.
	 */
	synchronized boolean refreshPerformanceInfo(long maxMsOld, BorgConnection con) throws SalServerException {
		if (System.currentTimeMillis() - myLastPerfReadTime <= maxMsOld) {
			return true;
		}
		
		BorgConnection connection = con;
		try {
			if (connection == null) {
	            connection = myBss.getCvInstance().getNewBorgConnection(myLogger, SalUserRoleEnum.MANAGE);
	
				if (!connection.connect()) {
					SalServerException ex= new SalServerException("refreshPerformanceInfo failed for StorageSystem: " 
							+ myBss.getName() + " - Failed to connect to appliance: " + myBss.getCvInstance().getName(),
							2310399385399197740L);
					myLogger.logException("refreshPerformanceInfo()", ex);
					throw ex;
				}
			}

            BorgTransaction transaction = new BorgTransaction(connection);
            // The Base64 payload lies between this start marker and the next '<'; protocol
            // versions up to 3 use a different start marker.
            String stDataTag = "<controllerdata>";
            if (myBss.getCvInstance().getBorgProtocol().getValue() <= 3) {
            	stDataTag = "m=\"BORG-URI\">\n";
            }
            String enDataTag = "<";
            // Reusing cached geometry means normally only the performance request is sent;
            // geometry is fetched again when the cache is empty or after a probe mismatch.
            byte[] geomBytes = myCachedGeomBytes.length != 0 ? myCachedGeomBytes : new byte[0];
            byte[] perfBytes = new byte[0];
            long perfReadTime = 0;
            String info;
            
            	
            // Get the geometry data if we need it
            for (int maxTries = 0; maxTries < 3; maxTries++) {
                if (geomBytes.length == 0) {
					myLogger.log3("getting geometry info for StorageSystem EVA: "
							+ myBss.getCvInstance().getName() + ":" + getName());
					// A failed transaction, missing markers or bad Base64 leave geomBytes empty,
					// which the length check below turns into another attempt.
					if (transaction.execTransactionAsIs
							(BorgMessages.getStorageCellGeometryDataRequest(connection, myBss))) {
						info = transaction.getSOAPResponse();
						int st = info.indexOf(stDataTag);
						int en = info.indexOf(enDataTag, st + stDataTag.length());
						if (en > st && st >= 0) {
							try {
								geomBytes = Base64Coder.decode(info.substring(st + stDataTag.length(), en));
							} catch(BadEncoding be) {
								myLogger.log3("Bad geometry data: " + be.toString());
								geomBytes = new byte[0];
							}
						}
					}
				}
	            
				// At least 16 bytes are needed because bytes 12 to 15 are compared with the
				// performance block.
				if (geomBytes.length <= 15) {
					continue;
				}

				myLogger.log3("getting performance info for StorageSystem EVA: "
						+ myBss.getCvInstance().getName() + ":" + getName());
				if (transaction.execTransactionAsIs
						(BorgMessages.getStorageCellPerformanceDataRequest(connection, myBss))) {
					perfReadTime = System.currentTimeMillis();
					info = transaction.getSOAPResponse();								
					int st = info.indexOf(stDataTag);
					int en = info.indexOf(enDataTag, st + stDataTag.length());
					if (en > st && st >= 0) {
						try {
							perfBytes = Base64Coder.decode(info.substring(st + stDataTag.length(), en));
						} catch(BadEncoding be) {
							myLogger.log3("Bad performance data: " + be.toString());
							perfBytes = new byte[0];
						}
						
						// Make sure the geom and performance blocks are from the same array probe
						if (perfBytes.length <= 7 
							|| geomBytes[12] != perfBytes[4] 
							|| geomBytes[13] != perfBytes[5]
							|| geomBytes[14] != perfBytes[6]
							|| geomBytes[15] != perfBytes[7]) {
							// Clearing geometry makes the next attempt fetch it again; the cached
							// field is untouched until a sample is accepted.
							geomBytes = new byte[0];
							perfBytes = new byte[0];
							continue;
						}

			    		ArrayList evaData = decodeEvaData(geomBytes, perfBytes);
						// Only accept a sample that is newer than the current one
						if (evaData == null || myCurHsvTime_us >= myLastDecodeHsvTime_us) {
							// decodeEvaData leaves its array time in myLastDecodeHsvTime_us, so it
							// must run just before this check; a decode error sets that time equal
							// to the current one and is rejected like an old sample. Geometry is
							// kept, so the next attempt re-reads only performance.
							continue;	
						}
						
						// Our data seems good, so update instance variables
						synchronized(syncObj) {
							// The old previous list is cleared, current becomes previous and the
							// new list becomes current, with read times, array times and counters
							// shifted the same way.
							myPrevPerfReadTime = myLastPerfReadTime;
							myLastPerfReadTime = perfReadTime;	
							myCachedGeomBytes = geomBytes;	
							if (myPrevEvaPerfData != null) {
								myPrevEvaPerfData.clear();
							}
							myPrevEvaPerfData = myCurEvaPerfData;
							myCurEvaPerfData = evaData;	
							myPrevDecodeHsvTime_us = myCurHsvTime_us;
							myCurHsvTime_us = myLastDecodeHsvTime_us;
							myPrevUpdateCount = myUpdateCount;
							++myUpdateCount;
							
							return true;
						}
					}
				}
			}
        } catch(BadConnection bc) {
			// A BadConnection ends all attempts and yields false rather than an exception.
			myLogger.logException("Refresh failed for '"
					+ myBss.getCvInstance().getName() + ":" + getName(), bc);
		} finally {
            if (connection != null) {
            	connection.disconnect();
            }
        }
		
		return false;
	}
	
	/**
	 * Linear search by exact, case-sensitive hex id (ids built by getHexString are uppercase); a
	 * miss returns a zero-filled record so the XML always has values.
	 */
	private EvaPerfData getPrevEvaData(String hsvHexId) {
		EvaPerfData data = null;
		if (myPrevEvaPerfData != null) {
			Iterator it = myPrevEvaPerfData.iterator();
			while(it.hasNext()) {
				EvaPerfData d = (EvaPerfData) it.next();
				if (d.myHsvHexId.compareTo(hsvHexId) == 0) {
					data = d;
					break;
				}
			}
		}
		if (data == null) {
			data = new EvaPerfData(0, hsvHexId);
		}
		return data;
	}

	/**
	 * Same lookup as getPrevEvaData, over the current list.
	 */
	private EvaPerfData getCurEvaData(String hsvHexId) {
		EvaPerfData data = null;
		if (myCurEvaPerfData != null) {
			Iterator it = myCurEvaPerfData.iterator();
			while(it.hasNext()) {
				EvaPerfData d = (EvaPerfData) it.next();
				if (d.myHsvHexId.compareTo(hsvHexId) == 0) {
					data = d;
					break;
				}
			}
		}
		if (data == null) {
			data = new EvaPerfData(0, hsvHexId);
		}
		return data;
	}

	/**
	 * Geometry layout read here: 20-byte header, group count, volume count, one more int, 32 bytes
	 * per group, then 32 bytes per volume (handle, 16-byte id, 12 skipped). Performance layout: 8
	 * skipped bytes, two longs, then 40 bytes per volume. Records are matched by handle, so a
	 * performance record with an unknown handle is dropped and a volume without one keeps zero
	 * counters.
	 */
	private ArrayList decodeEvaData(byte[] geomBytes, byte[] perfBytes) {
		ArrayList data = new ArrayList();
		long hsvTime = 0;
		try {
			if (geomBytes.length > 0 && perfBytes.length > 0) {
				DataInputStream geom = new DataInputStream(new ByteArrayInputStream(geomBytes));
				// Skip the geometry header
				geom.skip(20);
				int nGroups = geom.readInt();
				int nVds = geom.readInt();
				geom.readInt();
		
				geom.skip(nGroups * 32);	    			// Skip over the per-group sections

				// First read the geometry data
				for (int vd = 0; vd < nVds; vd++) {
					// Get the handle and the hex id
					int handle = geom.readInt() & 0x3fffffff; 
				    String hsvHexid = getHexString(geom, 4);
				    data.add(new EvaPerfData(handle, hsvHexid));
					geom.skip(12);							// Skip internal info we do not need
				}
		
				// Now read the perf data and fill it into the list built from the geometry data
				DataInputStream perf = new DataInputStream(new ByteArrayInputStream(perfBytes));
				perf.skip(8);
				hsvTime = perf.readLong() / 10;		// Pick up HSV time and convert to microseconds
				long curHsvRefTime = perf.readLong() / 10;
		
				for (int vd = 0; vd < nVds; vd++) {
					// Both blocks keep only the low 30 bits of the handle, so the two sides
					// compare equal whatever the top two bits hold.
					int handle = perf.readInt() & 0x3fffffff; 
					int readRequests = perf.readInt();
					int readBlocks = perf.readInt();
					long readResponseLw = perf.readInt();
					// Subtracting the sign-extended upper half leaves the int unsigned: -1 becomes
					// -1 - (-4294967296) = 4294967295, so the OR below does not fill the high word
					// with ones.
					readResponseLw = readResponseLw - ((readResponseLw >> 32) << 32);
					long readResponse = perf.readInt();
					// The high word is shifted up and joined with the low word into one 64-bit
					// total.
					readResponse = (readResponse << 32) | readResponseLw;
					int writeRequests = perf.readInt();
					int writeBlocks = perf.readInt();
					long writeResponseLw = perf.readInt();
					// Same unsigned widening as for the read total.
					writeResponseLw = writeResponseLw - ((writeResponseLw >> 32) << 32);
					long writeResponse = perf.readInt();
					writeResponse = (writeResponse << 32) | writeResponseLw;
					
					Iterator it = data.iterator();
					while(it.hasNext()) {
						EvaPerfData pd = (EvaPerfData) it.next();
						if (pd.handle != handle) {
							continue;
						}
						pd.readRequests = readRequests;
						pd.readBlocks = readBlocks;
						// Totals are scaled by 8/5, multiplying first to keep precision in integer
						// math: 1000 becomes 1600.
						pd.totReadResponse_us = (readResponse * 8) / 5;
						pd.writeRequests = writeRequests;
						pd.writeBlocks = writeBlocks;
						pd.totWriteResponse_us = (writeResponse * 8) / 5;
						break;
					}
				}
			}
		} catch(Exception ex) {
			myLogger.logException("Error in geometry/performance data for StorageSystem "
				+ myBss.getName(), ex);
			// A failure discards the whole sample rather than keeping partial values.
			data = null;
			hsvTime = myCurHsvTime_us;	// Make sure we know that we have the same data as the current sample
		}
		// Written on every call, failures included, because refreshPerformanceInfo reads it right
		// after.
		myLastDecodeHsvTime_us = hsvTime;
		return data;
	}
	
	/**
	 * Formats nInts big-endian ints as uppercase hex, each left-padded to 8 digits: 0x1A gives
	 * 0000001A, so 4 ints give a 32-character id.
	 */
	private String getHexString(DataInputStream dis, int nInts) throws IOException {
	    StringBuffer sb = new StringBuffer();
	    String sPad = "00000000";
	    
	    for (int i = 0; i < nInts; ++i) {
	        int hi = dis.readInt();
	        String sh = Integer.toHexString(hi).toUpperCase();
	        if (sh.length() < 8) {
	            sb.append(sPad.substring(0, 8 - sh.length()));
	        }
	        sb.append(sh);
	    }
	    return sb.toString();
	}
	
	/**
	 * Counters of one volume in one sample; handle links geometry to performance records and
	 * myHsvHexId is the key readers look up.
	 */
	private class EvaPerfData {
		public EvaPerfData(int h, String hsvHexId) {
			handle = h;
			myHsvHexId = hsvHexId;
		}
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("EvaPerfData(" + myHsvHexId + ")=");
			sb.append("handle=" + handle + ",");
			sb.append("readRequests=" + readRequests + ",");
			sb.append("readBlocks=" + readBlocks + ",");
			sb.append("totReadResponse_us=" + totReadResponse_us + ",");
			sb.append("writeRequests=" + writeRequests + ",");
			sb.append("writeBlocks=" + writeBlocks + ",");
			sb.append("totWriteResponse_us=" + totWriteResponse_us);
			
			return sb.toString();
		}
		String myHsvHexId;
		int handle;
		int readRequests = 0;
		int readBlocks = 0;
		long totReadResponse_us = 0;
		int writeRequests = 0;
		int writeBlocks = 0;
		long totWriteResponse_us = 0;
	}

	public ArraySpecificPerformanceAPI getArraySpecificPerformanceAPI() throws SalServerException {
	    return myBss.getArraySpecificPerformanceAPI();
	}

	// ========= Instance Variables =================
	private BorgStorageSystem myBss;
	private SalLoggerI myLogger;

	private long myPrevUpdateCount = 0;
	private long myUpdateCount = 0;
	private long myPrevPerfReadTime = 0;
	private long myLastPerfReadTime = 0;
	/**
	 * Geometry from the last accepted sample, reused by later refreshes until a probe mismatch.
	 */
	byte[] myCachedGeomBytes = new byte[0];
	private long myPrevDecodeHsvTime_us = 0;
	/**
	 * Result handed from decodeEvaData to refreshPerformanceInfo.
	 */
	private long myLastDecodeHsvTime_us = 0;
	private long myCurHsvTime_us = 0;
	/**
	 * Lock held for the sample rotation and for the XML readers.
	 */
	private Object syncObj = new Object();
	private ArrayList myPrevEvaPerfData = null;
	private ArrayList myCurEvaPerfData = null;
}
