package com.ixrotor.eds.upload;

import static com.ixrotor.testing.TestApp.b64;
import static com.ixrotor.testing.TestApp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

import com.ixrotor.testing.TestApp;

public class RQUploadServletTest {

	@Test
	public void uploadsFilesAndTellsWhetherOneExists() throws Exception {
		TestApp.start();
		String reply = upload("/uplup/in", "done", "a.txt", "hello", "b.txt", "world");
		assertEquals("<script type=\"text/javascript\">alert('上传成功');eval('parent.done(1,\"a.txt;b.txt\");');</script>", reply);
		// a quote in a file name reaches the callback unchanged
		assertTrue(upload("/uplup/in", "done", "it's.txt", "x").contains("eval('parent.done(1,\"it\\\\u0027s.txt\");')"));
		assertEquals("world", new String(Files.readAllBytes(TestApp.file("/uplup/in/b.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("{\"hasFile\":true}", post("RQUploadServlet", "action", "1", "file", b64("C:\\docs\\a.txt"), "folder", b64("/uplup/in")));
		assertEquals("{\"hasFile\":false}", post("RQUploadServlet", "action", "1", "file", b64("c.txt"), "folder", b64("/uplup/in")));
		assertEquals("{\"hasFile\":false}", post("RQUploadServlet", "action", "1", "file", b64(""), "folder", b64("/uplup/in")));
		// outside the web app, a callback that is no plain name, no file, an unknown action
		assertEquals("{\"hasFile\":false}", post("RQUploadServlet", "action", "1", "file", b64("passwd"), "folder", b64("/../../../../../../etc")));
		assertTrue(upload("/../uplout", "done", "c.txt", "x").contains("parent.done(0,\"\")"));
		assertFalse(TestApp.file("/uplup/c.txt").exists());
		assertTrue(upload("/uplup/in", "x');alert(1);('", "d.txt", "x").contains("eval('parent.(1,\"d.txt\");')"));
		assertTrue(upload("/uplup/in", "done").contains("alert('上传失败');eval('parent.done(0,\"\");')"));
		assertEquals("{\"error\":\"无效的动作指令!\"}", post("RQUploadServlet", "action", "3"));
	}

	/** action=2 with folder and backFunc in the query and the files as multipart/form-data (name, content pairs). */
	private static String upload(String folder, String backFunc, String... files) throws Exception {
		String url = base() + "/servlet/RQUploadServlet?action=2&folder=" + URLEncoder.encode(b64(folder), "UTF-8")
				+ "&backFunc=" + URLEncoder.encode(backFunc, "UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=uplb");
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < files.length; i += 2) {
			body.append("--uplb\r\nContent-Disposition: form-data; name=\"f").append(i).append("\"; filename=\"")
					.append(files[i]).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(files[i + 1]).append("\r\n");
		}
		body.append("--uplb--\r\n");
		try (OutputStream os = con.getOutputStream()) {
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static String base() throws Exception {
		Field f = TestApp.class.getDeclaredField("server");
		f.setAccessible(true);
		return "http://127.0.0.1:" + ((ServerConnector) ((Server) f.get(null)).getConnectors()[0]).getLocalPort();
	}
}
