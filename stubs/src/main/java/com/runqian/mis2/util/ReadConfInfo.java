// Stand-in for the outside reporting engine/platform: settings from WEB-INF/misInitConfig.xml,
// read as <root><basicInfo><KEY value="..."/>...</basicInfo></root>.
package com.runqian.mis2.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ReadConfInfo {

	private static Map<String, String> props;

	private static synchronized Map<String, String> props() {
		if (props == null && Function.sc != null) {
			Map<String, String> map = new HashMap<String, String>();
			try {
				String path = Function.sc.getRealPath("/WEB-INF/misInitConfig.xml");
				Element basicInfo = new SAXBuilder().build(new File(path)).getRootElement().getChild("basicInfo");
				List children = basicInfo.getChildren();
				for (int i = 0; i < children.size(); i++) {
					Element e = (Element) children.get(i);
					map.put(e.getName(), e.getAttributeValue("value"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			props = map;
		}
		return props;
	}

	public static String getPropery(String key) {
		Map<String, String> map = props();
		return map == null ? null : map.get(key);
	}

	public static String getProperty(String key) {
		return getPropery(key);
	}

	public static synchronized void setProperty(String key, String value) {
		Map<String, String> map = props();
		if (map != null) {
			map.put(key, value);
		}
	}
}
