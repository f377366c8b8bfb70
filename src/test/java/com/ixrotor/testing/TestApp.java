package com.ixrotor.testing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collections;
import java.util.stream.Stream;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app as web.xml joins it, in an embedded Jetty on a free loopback port, with a copy of
 * src/main/webapp and a fresh H2 system database in temporary folders. Started once per test run.
 */
public final class TestApp {

	public static Path webDir;
	private static String dbUrl;
	private static Server server;
	private static WebAppContext webapp;
	private static String base;

	private TestApp() {
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		CookieHandler.setDefault(new CookieManager());
		webDir = Files.createTempDirectory("webapp");
		Path src = Paths.get("src/main/webapp");
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = webDir.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		String db = Files.createTempDirectory("sysdb").resolve("sysdb").toString();
		System.setProperty("datamanager.db", db);
		dbUrl = "jdbc:h2:" + db + ";DB_CLOSE_DELAY=-1";
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		webapp = new WebAppContext(webDir.toString(), "/");
		webapp.setParentLoaderPriority(true);
		// JSP views (apache-jsp, test scope), as mvn jetty:run serves them
		webapp.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** Stops and starts the web app again: its listeners run once more. */
	public static void restart() throws Exception {
		webapp.stop();
		webapp.start();
	}

	/** The web app's class loader: code a test calls directly finds the app's JNDI names under it. */
	public static ClassLoader appLoader() {
		return webapp.getClassLoader();
	}

	public static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** GET /servlet/&lt;servlet&gt; with the name/value pairs, URL-encoded. */
	public static String get(String servlet, String... params) throws IOException {
		return call("GET", servlet, params);
	}

	/** POST the name/value pairs as a form. */
	public static String post(String servlet, String... params) throws IOException {
		return call("POST", servlet, params);
	}

	private static String call(String method, String servlet, String... params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		String url = base + "/servlet/" + servlet + ("GET".equals(method) ? "?" + query : "");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		if ("POST".equals(method)) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = con.getOutputStream()) {
				os.write(query.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		String type = con.getContentType();
		String charset = type != null && type.toUpperCase().contains("GBK") ? "GBK" : "UTF-8";
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), charset);
		}
	}

	/** Runs SQL on the system database; for a query, the first column of the first row ("" if none). */
	public static String sql(String sql) throws Exception {
		try (Connection con = DriverManager.getConnection(dbUrl, "sa", ""); Statement st = con.createStatement()) {
			if (!st.execute(sql)) {
				return String.valueOf(st.getUpdateCount());
			}
			ResultSet rs = st.getResultSet();
			return rs.next() ? String.valueOf(rs.getString(1)) : "";
		}
	}

	/**
	 * Makes the H2 in-memory database jdbc:h2:mem:&lt;name&gt;, runs the SQL on it and registers it
	 * as data source &lt;name&gt; through DataSourceManagerServlet saveDataSource.
	 */
	public static void addDataSource(String name, String... setupSql) throws Exception {
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement st = con.createStatement()) {
			for (String s : setupSql) {
				st.execute(s);
			}
		}
		String rlt = get("DataSourceManagerServlet", "type", "saveDataSource", "dataSourceType", "0",
				"dataSourceName", name, "databaseType", "0", "driver", "org.h2.Driver", "url", url,
				"username", "sa", "password", "", "useschema", "true", "isModifyDatasource", "false");
		if (!rlt.contains("success")) {
			throw new IllegalStateException(rlt);
		}
	}

	/** A file of the web app, by its web path. */
	public static File file(String webPath) {
		return webDir.resolve(webPath.substring(1)).toFile();
	}
}
