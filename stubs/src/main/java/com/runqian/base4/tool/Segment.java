// Stand-in for the outside reporting engine/platform: key/value holder written as k=v;k=v.
package com.runqian.base4.tool;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Segment {

	private Map<String, String> values = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Iterator<Map.Entry<String, String>> it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			sb.append(e.getKey()).append("=").append(e.getValue() == null ? "" : e.getValue());
			if (it.hasNext()) {
				sb.append(";");
			}
		}
		return sb.toString();
	}
}
