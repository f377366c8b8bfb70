/*
 * Creates IAliasManager instances from configuration. newAliasManager calls reload when no class
 * name is cached; reload parses WEB-INF/GlobalServer.xml under the application path and caches the
 * className text of its aliasManager node in a static field. A non-empty cached name is
 * instantiated reflectively on each call. Otherwise conf_appType chooses NGRAliasManager or
 * DMAliasManager, and any other value throws FendavikException. getLanguageCode is separate and
 * derives a language_country code from the request locale.
 */
package com.ixrotor.ngr.alias;

import com.fendavik.exception.FendavikException;
import com.runqian.mis2.util.ReadConfInfo;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.ngr.data.example.DMAliasManager;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AliasManagerUtils {

	private static final String APP_TYPE_NGR = "1";

	private static final String APP_TYPE_DM = "0";

	/**
	 * Shared by every caller. Null means not yet loaded, while an empty string is cached and
	 * selects the built-in managers.
	 */
	private static String customerClassName = null;

	/**
	 * 从配置文件中装载创建IAliasManager类的名字
	 */
	public static void reload() throws FendavikException {
		GEZLoggerManager.logEnterMethod("aliasModule",
				GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法reload()", new Object[] {});
		// Any failure here, including a missing aliasManager node, is rethrown as FendavikException.
		try {
			// 读取GlobalServer.xml文件，获取其中的节点
			String cfgXML = PathUtils.getAppPhyPath()
					+ "/WEB-INF/GlobalServer.xml";
			File cfgFile = new File(cfgXML);
			// This exception is raised inside the try, so the catch below wraps it a second time.
			if (!cfgFile.exists())
				throw new FendavikException("aliasModule",
						GEZLoggerManager.LOGLEVEL_ERROR, "配置文件加载时，发生错误",
						null, "{file:'GlobalServer.xml'}");

			// 生成Document对象
			SAXBuilder sax = new SAXBuilder();
			Document doc = sax.build(cfgFile);

			// 获取GlobalServer.xml中的aliasManager节点对象
			Element amNode = doc.getRootElement().getChild("aliasManager");

			// 获取配置文件中设置的IAliasManager的子类的名字
			customerClassName = amNode.getChildText("className");
		} catch (Exception e) {
			throw new FendavikException("aliasModule",
					GEZLoggerManager.LOGLEVEL_ERROR, "创建数据库管理器实例时，发生错误",
					e, "{node:\"aliasManager\"}");
		}
		GEZLoggerManager.logEnterMethod("aliasModule",
				GEZLoggerManager.LOGLEVEL_DEBUG, "方法：reload()返回值：无",
				new Object[] {});
	}

	/**
	 * 创建AliasManager
	 * 
	 * @return IAliasManager
	 * @throws FendavikException
	 */
	public static IAliasManager newAliasManager() throws FendavikException {

		// 如果为null，那么重新装载类名
		if (customerClassName == null) {
			reload();
		}

		if (customerClassName != null && !"".equals(customerClassName)) { // 用户自己写的aliasManager
			Class customerClass = null;
			IAliasManager manager = null;

			// 实例化类
			try {
				// Every call creates a new instance. The configured class needs an accessible
				// no-argument constructor and must implement IAliasManager, otherwise the error is
				// wrapped in FendavikException.
				customerClass = Class.forName(customerClassName);
				manager = (IAliasManager) customerClass.newInstance();
			} catch (Exception e) {
				throw new FendavikException("aliasModule",
						GEZLoggerManager.LOGLEVEL_ERROR, "创建数据库管理器实例时，发生错误",
						e, "{}");
			}

			GEZLoggerManager.logEnterMethod("aliasModule",
					GEZLoggerManager.LOGLEVEL_DEBUG, "方法newAliasManager()返回值：",
					new Object[] { manager });
			return manager;
		} else { // 采用默认的类
			// conf_appType is read on every call; only the custom class name is cached. A value of
			// "1" gives NGRAliasManager and "0" gives DMAliasManager.
			String appType = ReadConfInfo.getPropery("conf_appType");

			if (APP_TYPE_NGR.equals(appType)) { // 大数据报表
				IAliasManager manager = new NGRAliasManager();
				GEZLoggerManager.logEnterMethod("aliasModule",
						GEZLoggerManager.LOGLEVEL_DEBUG, "方法newAliasManager()返回值：",
						new Object[] { manager });
				return manager;
			} else if (APP_TYPE_DM.equals(appType)) { // 小型的数据集管理
				IAliasManager manager = new DMAliasManager();
				GEZLoggerManager.logEnterMethod("aliasModule",
						GEZLoggerManager.LOGLEVEL_DEBUG, "方法newAliasManager()返回值：",
						new Object[] { manager });
				return manager;
			} else {
				throw new FendavikException("aliasModule",
						GEZLoggerManager.LOGLEVEL_ERROR, "创建数据库管理器实例时，发生错误",
						null, "{tip:\"未支持的类型\"}");
			}
		}
	}

	/**
	 * 取得当前环境的语言语境
	 * 
	 * @param req
	 *            HttpServletRequest HTTP请求
	 * @return String 语言语境代码
	 */
	public static String getLanguageCode(HttpServletRequest req) {
		GEZLoggerManager.logEnterMethod("aliasModule",
				GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getLanguageCode(HttpServletRequest req)", new Object[] { req });
		Locale loc = req.getLocale();
		// A locale of zh and CN gives zh_CN, while a locale with no country gives a trailing
		// underscore, such as en_.
		String code = loc.getLanguage() + "_" + loc.getCountry();
		GEZLoggerManager.logEnterMethod("aliasModule",
				GEZLoggerManager.LOGLEVEL_DEBUG, "方法getLanguageCode(HttpServletRequest req)返回值：",
				new Object[] { code });
		return code;
	}
}
