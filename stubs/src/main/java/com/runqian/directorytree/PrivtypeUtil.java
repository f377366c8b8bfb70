// Stand-in for the outside reporting engine/platform: privilege types (all granted).
package com.runqian.directorytree;

import java.util.HashMap;
import java.util.Map;

public class PrivtypeUtil {

	public static Map<Integer, Integer> getPrivtype(String privId, String userId) {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(Integer.valueOf(privId), Integer.valueOf(1));
		return map;
	}
}
