// Stand-in for the host's API: a mutable XML element that prints itself.
package com.hp.nss.xmlp;

import java.util.ArrayList;

public class XNode {
	private final String myName;
	private final StringBuffer myAttribs = new StringBuffer();
	private final ArrayList myChildren = new ArrayList();
	private String myContent = "";

	public XNode(String name) {
		myName = name;
	}

	public XNode createChild(String name) {
		XNode child = new XNode(name);
		addChild(child);
		return child;
	}

	public XNode createChild(String name, String content) {
		XNode child = createChild(name);
		child.setContent(content);
		return child;
	}

	public void addChild(XNode child) {
		myChildren.add(child);
	}

	public void addAttrib(String name, String value) {
		myAttribs.append(' ').append(name).append("=\"").append(escape(value).replace("\"", "&quot;")).append('"');
	}

	public void setContent(String content) {
		myContent = content == null ? "" : content;
	}

	/** Prints the element and its children, content first, with no added white space. */
	public String toString() {
		StringBuffer sb = new StringBuffer("<").append(myName).append(myAttribs);
		if (myContent.length() == 0 && myChildren.isEmpty())
			return sb.append("/>").toString();
		sb.append('>').append(escape(myContent));
		for (int i = 0; i < myChildren.size(); i++)
			sb.append(myChildren.get(i));
		return sb.append("</").append(myName).append('>').toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
