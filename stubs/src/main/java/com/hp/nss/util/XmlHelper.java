// Stand-in for the host's API: string-based XML element lookup.
package com.hp.nss.util;

import java.util.ArrayList;

/**
 * Finds elements by name with plain string searches. A value is the raw inner markup between the
 * start and end tag (same-named nested elements are balanced); an empty element gives "".
 */
public class XmlHelper {
	public static String getFirstElementValue(String xml, String name) {
		ArrayList values = scan(xml, name, true);
		return values.isEmpty() ? null : (String) values.get(0);
	}

	public static ArrayList listElementValues(String xml, String name) {
		return scan(xml, name, false);
	}

	private static ArrayList scan(String xml, String name, boolean firstOnly) {
		ArrayList values = new ArrayList();
		int pos = 0;
		int[] tag;
		while (xml != null && (tag = nextTag(xml, name, pos, false)) != null) {
			if (tag[2] == 1) {
				values.add("");
				pos = tag[1];
			} else {
				int depth = 1;
				int at = tag[1];
				int[] open;
				int[] close = null;
				while (depth > 0 && (close = nextTag(xml, name, at, true)) != null) {
					open = nextTag(xml, name, at, false);
					if (open != null && open[0] < close[0]) {
						depth += open[2] == 1 ? 0 : 1;
						at = open[1];
					} else {
						depth--;
						at = close[1];
					}
				}
				if (depth > 0)
					break;
				values.add(xml.substring(tag[1], close[0]));
				pos = tag[1];
			}
			if (firstOnly)
				break;
		}
		return values;
	}

	/** Returns {tag start, index after tag, 1 if self-closing} of the next start or end tag. */
	private static int[] nextTag(String xml, String name, int from, boolean end) {
		String prefix = (end ? "</" : "<") + name;
		for (int i = xml.indexOf(prefix, from); i >= 0; i = xml.indexOf(prefix, i + 1)) {
			int after = i + prefix.length();
			char c = after < xml.length() ? xml.charAt(after) : ' ';
			int gt = xml.indexOf('>', after);
			if (gt < 0)
				return null;
			if (c == '>' || c == '/' || Character.isWhitespace(c))
				return new int[] { i, gt + 1, !end && xml.charAt(gt - 1) == '/' ? 1 : 0 };
		}
		return null;
	}
}
