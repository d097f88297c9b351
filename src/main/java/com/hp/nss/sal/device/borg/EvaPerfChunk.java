/*
 * Builds and parses tagged binary chunks made of a 4-byte ASCII tag, a 4-byte big-endian payload
 * length, and then the payload. Callers append values in order with the add methods. Each add
 * pushes a value and a matching type code onto two parallel lists and grows myLen. render() walks
 * those lists to write the bytes, rendering sub-chunks recursively and sizing them through
 * length(). Parsing keeps the whole payload as one byte-array element, which the FromChunkData
 * getters read at payload offsets using the chunk's byte order. Static helpers convert integers,
 * WWNs and strings to and from byte arrays in either byte order.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.util.WWN128;
import com.hp.nss.util.WWN64;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Utility class to accept/produce (construct/render) byte[] representations
 * of EvaPerf Protocol blocks (Chunks).
 *
 */
public class EvaPerfChunk {

	/**
	 * The length starts at 8 to count the tag and length header. dataEncodingIsBE sets the byte
	 * order for numeric and WWN values only; the header length is always big-endian.
	 */
	public EvaPerfChunk(String tag, boolean dataEncodingIsBE) {
		myTag = tag;
		myLen = 8;
		myDataEncodingIsBE = dataEncodingIsBE;
	}

	/**
	 * Contruct an EvaPerfChunk from the given byte[].  The intent of this method
	 * is to allow the client to take the raw bytes read from the SOCKET and then
	 * intepret them as a chunk and the underlying sub-chunks.
	 */
	public static EvaPerfChunk getEvaPerfChunkFromBytes(byte[] b, boolean dataEncodingIsBE) throws Exception {
		// The placeholder tag is overwritten when populateChunkFromBytes reads the first four
		// bytes.
		EvaPerfChunk c = new EvaPerfChunk("----", dataEncodingIsBE);
		c.populateChunkFromBytes(b);
		return c;
	}

	public static EvaPerfChunk getEvaPerfChunkFromBytes(byte[] b, int offset, int len, boolean dataEncodingIsBE) throws Exception {
		EvaPerfChunk c = new EvaPerfChunk("----", dataEncodingIsBE);
		// The range is copied first, so the parsed payload starts at index 0 of its own array.
		c.populateChunkFromBytes(getByteArrayFromByteArray(b, offset, len));
		return c;
	}


	/**
	 * Interpret the given byte array as a single EvaPerf Chunk, link this data
	 * with the current (presumably empty) container.  NOTE: this method is distinct
	 * from the method getEvaPerfChunkFromBytes which is a static method that creates
	 * a new container from the bytes received.
	 */
    private void populateChunkFromBytes(byte[] b) throws Exception {
		// The tag stops at the first zero byte, so the bytes A, B, 0, 0 give "AB". b needs at
		// least 8 bytes or the reads index past its end.
		myTag = get_STRING_FromByteArray(b, 0, 4);
		// payloadLen only decides whether a payload is kept at all. For example, a 20-byte array
		// whose header says 4 still stores all 12 bytes after the header.
		final long payloadLen = get_UINT32_FromByteArray(b, 4, true);

		// the whole payload is kept as a single byte[] element
		if ((b.length > 8) && (payloadLen > 0)) {
			// This raises myLen by the stored byte count, so rendering the parsed chunk reproduces
			// 8 plus the kept payload bytes.
			addByteArrayData(b, 8, b.length-8);
		}
	}

	// ------------ GETTERS --------------------------------

	public String getTag() {
		return myTag;
	}

	public boolean dataEncodingIsBE() {
		return myDataEncodingIsBE;
	}


	// RENDER ROUTINES ------------------------------------------------
	// methods to render data into a byte array

    public byte[] render() throws Exception {
		// length() includes nested sub-chunks recursively, so the buffer is sized exactly for the
		// whole tree.
		final long len = length();
		if (len > Integer.MAX_VALUE) {
			throw new Exception("Message too big");
		}

		final byte[] buffer = new byte[(int)len];

		render(buffer, 0);
		return buffer;

	}

	/**
	 * Returns the offset just past the last byte written, which lets a parent chunk keep writing
	 * after a sub-chunk.
	 */
	private int render(final byte[] buffer, int offset) {
    	offset = put_STRING_ToByteArray(buffer, myTag, offset);
    	// header length field is always big-endian and excludes the 8-byte header
    	offset = put_UINT32_ToByteArray(buffer, length()-8, offset, true);

    	Iterator dIt = myData.iterator();
    	Iterator tyIt = myDataType.iterator();

    	// The two lists are always appended in pairs, so they have equal length and each type code
    	// pairs with the value at the same position.
    	while (tyIt.hasNext()) {
    		Integer ty = (Integer) tyIt.next();
    		Object obj = dIt.next();
    		switch(ty.intValue()) {
    		  case STRING_DATA_VAL:
    			offset = put_STRING_ToByteArray(buffer, (String) obj, offset);
    			break;
    		  case UINT32_DATA_VAL:
      		    // Only the low 32 bits of the stored Long are written.
      		    offset = put_UINT32_ToByteArray(buffer, ((Long) obj).longValue(), offset, myDataEncodingIsBE);
        		break;
  		      case UINT64_DATA_VAL:
  		        offset = put_UINT64_ToByteArray(buffer, ((Long) obj).longValue(), offset, myDataEncodingIsBE);
  		        break;
    		  case WWN64_DATA_VAL:
  		        offset = put_WWN64_ToByteArray(buffer, (WWN64) obj, offset, myDataEncodingIsBE);
  		        break;
    		  case SUB_CHUNK_DATA_VAL:
  		        // The sub-chunk writes its own header and contents at the current offset; its size
  		        // was already counted by length().
  		        offset = ((EvaPerfChunk) obj).render(buffer, offset);
  		        break;
  		      case BYTE_ARRAY_DATA_VAL:
  		        offset = put_bytes_ToByteArray(buffer, (byte[]) obj, offset);
  		        break;
    		}
    	}

		return offset;
	}

	// SETTERS  - methods called by client to build a chunk ----------------------------------------------

	public void addStringValue(String s) {
		myData.add(s);
		myDataType.add(STRING_DATA);
		// US-ASCII encoding yields one byte per character, so the character count matches the
		// bytes put_STRING_ToByteArray writes.
		myLen += s.length();
	}

	public void addByteArrayValue(final byte [] data) {
		myData.add(data);
		myDataType.add(BYTE_ARRAY_DATA);
		myLen += data.length;
	}


	public void addUint32Value(long i) {
		myData.add( new Long(i));
		myDataType.add(UINT32_DATA);
		myLen += 4;
	}

	public void addUint64Value(long msUINT32, long lsUINT32) {
		// The two halves are combined as high and low words, for example 1 and 2 give
		// 0x0000000100000002. lsUINT32 must fit in 32 bits or it spills into the high word.
		myData.add(new Long((msUINT32 << 32) | lsUINT32));
		myDataType.add(UINT64_DATA);
		myLen += 8;
	}


	public void addWwnValue(WWN64 wwn) {
		myData.add(wwn);
		myDataType.add(WWN64_DATA);
		myLen += 8;
	}

	public void addSubChunk(EvaPerfChunk c) {
		myData.add(c);
		// myLen is left unchanged because the sub-chunk's size is computed at render time. Values
		// added to the sub-chunk later are therefore still counted.
		myDataType.add(SUB_CHUNK_DATA);
	}

  public void addByteArrayData(byte[] b, int offset, int len) {
	// The payload is copied, so later changes to b do not alter the stored element.
	byte[] ba = new byte[len];
	for (int i=0; i< len; i++) {
	  ba[i] = b[i + offset];
	 }

	myData.add(ba);
	myDataType.add(BYTE_ARRAY_DATA);
	  myLen += len;
  }

  /**
   * Render this chunk and return its bytes without the 8-byte chunk header,
   * or an empty array if there is no payload.
   */
  public byte[] getEvaPerfChunkData() {
	byte[] rendered = null;
	try {
	  rendered = render();
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
	  // This strips the 8-byte header, so a chunk with no payload gives an empty array.
	  if (rendered.length > 8) {
		return getByteArrayFromByteArray(rendered, 8, rendered.length - 8);
	  } else {
		return new byte[0];
	  }
  }


  /**
   * Return a range of bytes from the given byte[].
   */
  public static byte[] getByteArrayFromByteArray(byte[] b, int offset, int len) {
	// Exactly len bytes are copied starting at offset; a range running past b throws
	// ArrayIndexOutOfBoundsException.
	byte[] ba = new byte[len];
	for (int i=0; i< len; i++) {
	  ba[i] = b[i + offset];
	}

	return ba;
  }

	public String toString() {
		StringBuffer s = new StringBuffer("tag=" + myTag + ", data= ");
		// The payload is obtained by fully rendering the chunk, including any sub-chunks.
		byte[] data = getEvaPerfChunkData();
		s.append(getByteArrayAsHexString(data,  0, data.length));

	    return s.toString();
	}

	public static String getByteArrayAsHexString(byte[] data,  int offset, int len) {
		StringBuffer s = new StringBuffer();
		if ((data != null) && (data.length > 0)) {
			// lf counts down 40 bytes per output line. A newline starts each run, and a space goes
			// before every byte where lf is a multiple of 4, giving ten 4-byte groups per line.
			int lf = 0;
			for ( int i=0; i<data.length; i++) {
				if (lf == 0) {
					lf = 40;
					s.append("\n");
				}
				if ((lf & 0x3) == 0) s.append(" ");

				// Prefixing "00" and keeping the last two characters pads single digits, so 0x5
				// gives "005" and then "05".
				String hv = "00" + Integer.toHexString(data[i] & 0xff);
				s.append(hv.substring(hv.length()-2));
				lf--;
			}
		} else {
			// Both a null array and an empty array print as "null".
			s.append("null");
		}

		return s.toString();
	}


	// SOME USEFUL UTILITIES

	public static int get_UINT16_FromByteArray(byte[] b, int offset, boolean BE) {
		int val = 0;

		if (BE) {
			// In big-endian order the first byte is most significant: bytes 01 02 give 258
			// big-endian and 513 little-endian.
			for(int i= offset; i<=offset + 1; i++) {
				val = (val << 8);
				val |= ((int) b[i] & 0x000000FF);
			}
		} else {
			for(int i= offset+1; i>=offset; i--) {
				val = (val << 8);
				val |= ((int) b[i] & 0x000000FF);
			}
		}

		return val;
	}

	public static int put_UINT32_ToByteArray(byte[] b, long val, int offset, boolean BE) {
		if (BE) {
			// Big-endian fills from offset+3 backward, so 0x01020304 becomes 01 02 03 04;
			// little-endian gives 04 03 02 01. Only the low 32 bits of val are written.
			for (int i = offset + 3; i >= offset; i--) {
				b[i] = (byte) (val & 0x000000FF);
				val >>= 8;
			}
		} else {
			for (int i = offset; i <= offset + 3; i++) {
				b[i] = (byte) (val & 0x000000FF);
				val >>= 8;
			}
		}

		return offset + 4;

	}


	public static long get_UINT32_FromByteArray(byte[] b, int offset, boolean BE) {
		long val = 0;

		if (BE) {
			for(int i= offset; i<=offset + 3; i++) {
				val = (val << 8);
				// Masking with 0xFF removes sign extension from Java's signed bytes, so the result
				// is always between 0 and 4294967295.
				val |= ((long) b[i] & 0x000000FF);
			}
		} else {
			for(int i= offset+3; i>=offset; i--) {
				val = (val << 8);
				val |= ((long) b[i] & 0x000000FF);
			}
		}

		return val;
	}


	public long get_UINT32_FromChunkData(int offset) {
		// offset is relative to the payload, that is, after the 8-byte header.
		final byte[] ba = getChunkData();
		return get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
	}

	public static int put_WWN64_ToByteArray(byte[] b, WWN64 wwn, int offset, boolean BE) {
		long val = wwn.getValue();
		return put_UINT64_ToByteArray(b, val, offset, BE);
	}

	public static int put_UINT64_ToByteArray(byte[] b, long val, int offset, boolean BE) {
		long LSW = val & 0x00000000FFFFFFFF;
		val >>= 32;
		long MSW = val & 0x00000000FFFFFFFF;

		// put_UINT32_ToByteArray writes only the low 32 bits of each word. With
		// 0x0000000100000002, big-endian gives 00 00 00 01 00 00 00 02 and little-endian gives 02
		// 00 00 00 01 00 00 00.
		if (BE) {
			put_UINT32_ToByteArray(b, MSW, offset, BE);
			put_UINT32_ToByteArray(b, LSW, offset + 4, BE);
		} else {
			put_UINT32_ToByteArray(b, LSW, offset, BE);
			put_UINT32_ToByteArray(b, MSW, offset + 4, BE);
		}

		return offset + 8;
	}

	public static WWN64 get_WWN64_FromByteArray(byte[] b, int offset, boolean BE) {
		long val = get_UINT64_FromByteArray(b, offset, BE);
		return new WWN64(val);
	}

	public static long get_UINT64_FromByteArray(byte[] b, int offset, boolean BE) {
		long LSW = 0;
		long MSW = 0;

		if (BE) {
			MSW = get_UINT32_FromByteArray(b, offset, BE);
			LSW = get_UINT32_FromByteArray(b, offset+4, BE);
		} else {
			LSW = get_UINT32_FromByteArray(b, offset, BE);
			MSW = get_UINT32_FromByteArray(b, offset + 4, BE);
		}

		MSW <<= 32;
		// LSW is below 2^32, so it never overlaps the shifted MSW. A set top bit yields a negative
		// long.
		return (MSW | LSW);
	}

	public static WWN128 get_WWN128_FromByteArray(byte[] b, int offset, boolean BE) {
		long MSL_h = 0;
		long MSL_l = 0;
		long LSL_h = 0;
		long LSL_l = 0;

		// This reads 16 bytes. Big-endian takes the first 8 bytes as the high value; little-endian
		// reverses the whole 16-byte field, so its last 4 bytes form the top word.
		if (BE) {
			MSL_h = get_UINT32_FromByteArray(b, offset, BE);
			MSL_l = get_UINT32_FromByteArray(b, offset+4, BE);
			LSL_h = get_UINT32_FromByteArray(b, offset+8, BE);
			LSL_l = get_UINT32_FromByteArray(b, offset + 12, BE);
		} else {
			LSL_l = get_UINT32_FromByteArray(b, offset, BE);
			LSL_h = get_UINT32_FromByteArray(b, offset + 4, BE);
			MSL_l = get_UINT32_FromByteArray(b, offset + 8, BE);
			MSL_h = get_UINT32_FromByteArray(b, offset + 12, BE);
		}

		final long hiVal = (MSL_h << 32) | MSL_l;
		final long loVal = (LSL_h << 32) | LSL_l;
		return new WWN128(hiVal, loVal);
	}


	public WWN64 get_WWN64_FromChunkData(int offset) {
		final byte[] ba = getChunkData();
		return get_WWN64_FromByteArray(ba, offset, myDataEncodingIsBE);
	}



	public static int put_STRING_ToByteArray(byte[] b, String s, int offset) {
		String val = s;
		// An empty string writes nothing and returns offset unchanged.
		if (val.length() < 1) return offset;

		try {
			final byte[] strBytes = val.getBytes(EVA_PERF_CHARSET);
			for (int i = 0; i < strBytes.length; i++) {
				b[offset + i] = strBytes[i];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The offset advances by the character count, which equals the byte count in US-ASCII.
		return offset + val.length();
	}


	/**
	 * Read a string of at most len bytes, stopping at the first zero byte.
	 */
	public static String get_STRING_FromByteArray(byte[] b, int offset, int len) throws Exception {
		// If no zero byte appears in the range, all len bytes are used.
		int los = len;

		for (int i = 0; i < len; i++) {
			if (b[offset + i] == 0) {
				los = i;
				break;
			}

		}

		return new String(b, offset, los, EVA_PERF_CHARSET);
	}


	public String get_STRING_FromChunkData(int offset, int len) throws Exception {
		final byte[] ba = getChunkData();
		return get_STRING_FromByteArray(ba, offset, len);
	}


	public byte[] getChunkData() {
		// For a parsed chunk the payload is element 0. A chunk with no elements makes get(0) throw
		// IndexOutOfBoundsException, and a non-byte-array first element yields an empty array.
		final Integer ty = (Integer) myDataType.get(0);

		byte[] ba = new byte[0];
		if (ty.equals(BYTE_ARRAY_DATA)) {
			ba = (byte[]) myData.get(0);
		}

		return ba;
	}

	private static int put_bytes_ToByteArray(byte[] b, byte[] val, int offset) {

		for (int i = 0; i < val.length; i++) {
			b[offset + i] = val[i];
		}

		return offset + val.length;
	}



	/**
	 * myLen covers the header and the directly added values, and each sub-chunk adds its full
	 * size, including its own header. For example, a uint32 plus a sub-chunk holding "abc" gives
	 * 8+4+(8+3)=23.
	 */
	private long length() {
		long len =  myLen;
        Iterator dIt = myData.iterator();
        Iterator tyIt = myDataType.iterator();

        while (tyIt.hasNext()) {
        	Integer ty = (Integer) tyIt.next();
        	Object obj = dIt.next();
        	if( ty.equals(SUB_CHUNK_DATA)) {
        		len += ((EvaPerfChunk) obj).length();
        	}
        }

		return len;
	}

	// CONTAINER
	private ArrayList myData = new ArrayList();
	/**
	 * This list holds the type code for the myData value at the same position.
	 */
	private ArrayList myDataType  = new ArrayList();
	/**
	 * The constructor sets this to 8 for the header.
	 */
	private long myLen = 0;
	private String myTag;
	/**
	 * This charset is used for both tags and string values.
	 */
	private static final String EVA_PERF_CHARSET = "US-ASCII";

	/**
	 * The int codes drive the switch in render, while the Integer objects are stored in myDataType
	 * and compared with equals.
	 */
	private static final int STRING_DATA_VAL 	= 0;
	private static final Integer   STRING_DATA 		= new Integer(STRING_DATA_VAL);

	private static final int UINT32_DATA_VAL 	= 1;
	private static final Integer   UINT32_DATA 		= new Integer(UINT32_DATA_VAL );

  private static final int UINT64_DATA_VAL  = 2;
  private static final Integer   UINT64_DATA    = new Integer(UINT64_DATA_VAL );

	private static final int WWN64_DATA_VAL 	= 3;
	private static final Integer   WWN64_DATA 		= new Integer(WWN64_DATA_VAL );

	private static final int SUB_CHUNK_DATA_VAL = 4;
	private static final Integer   SUB_CHUNK_DATA 	= new Integer(SUB_CHUNK_DATA_VAL );

	private static final int BYTE_ARRAY_DATA_VAL = 5;
	private static final Integer   BYTE_ARRAY_DATA 	= new Integer(BYTE_ARRAY_DATA_VAL );

	/**
	 * This chooses the byte order of payload values only; header lengths are always big-endian.
	 */
	private final boolean myDataEncodingIsBE;

}
