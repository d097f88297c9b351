// Stand-in for the host's API: naming and comment rules of one element type.
package com.hp.nss.sal;

import java.util.HashMap;

/** Holds each value under its setter's name; get(name) reads it back (null when unset). */
public class BaseElementGenCapabilities {
	private final HashMap myValues = new HashMap();

	public void setMaxNameLen(int v) {
		myValues.put("MaxNameLen", Integer.valueOf(v));
	}

	public void setInvalidNameChars(String v) {
		myValues.put("InvalidNameChars", v);
	}

	public void setInvalidFirstCharOfName(String v) {
		myValues.put("InvalidFirstCharOfName", v);
	}

	public void setMaxPathLen(int v) {
		myValues.put("MaxPathLen", Integer.valueOf(v));
	}

	public void setInvalidPathChars(String v) {
		myValues.put("InvalidPathChars", v);
	}

	public void setInvalidFirstCharOfPath(String v) {
		myValues.put("InvalidFirstCharOfPath", v);
	}

	public void setDefaultPath(String v) {
		myValues.put("DefaultPath", v);
	}

	public void setMaxCommentLen(int v) {
		myValues.put("MaxCommentLen", Integer.valueOf(v));
	}

	public void setInvalidCommentChars(String v) {
		myValues.put("InvalidCommentChars", v);
	}

	public void supportsDefaultPath() {
		myValues.put("SupportsDefaultPath", Boolean.TRUE);
	}

	public Object get(String name) {
		return myValues.get(name);
	}
}
