package com.ixrotor.common.loadresource;

import com.ixrotor.schedule.utils.PathUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads configuration files of the web application.
 */
public class SourceUtil {

	/**
	 * The settings of /WEB-INF/reportConfig.xml: name to value of each
	 * &lt;config&gt;&lt;name/&gt;&lt;value/&gt;&lt;/config&gt; under the root element.
	 */
	public static Map<String, String> loadReportConfig() throws JDOMException, IOException {
		Map<String, String> rlt = new HashMap<String, String>();
		InputStream is = getConfigInputStream("/WEB-INF/reportConfig.xml");
		try {
			Document doc = new SAXBuilder().build(is);
			List configs = doc.getRootElement().getChildren("config");
			for (int i = 0; i < configs.size(); i++) {
				Element config = (Element) configs.get(i);
				rlt.put(config.getChildText("name"), config.getChildText("value"));
			}
		} finally {
			is.close();
		}
		return rlt;
	}

	/**
	 * Opens the file at webPath, e.g. "/WEB-INF/reportConfig.xml"; the caller closes it.
	 */
	public static InputStream getConfigInputStream(String webPath) throws IOException {
		return new FileInputStream(PathUtils.getAppPhyPath() + webPath);
	}
}
