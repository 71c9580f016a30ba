package com.briberia.installer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.IO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class InstallerDownloadServletTest {

	private static Server server;

	private static File root;

	private static String folderURL;

	@BeforeClass
	public static void start() throws Exception {
		// Each run gets a new empty folder; the docs subfolder lets one test fetch a nested file
		// and another request a folder.
		root = Files.createTempDirectory("installers").toFile();
		new File(root, "docs").mkdir();
		// Port 0 lets the OS choose a free port, so folderURL can only be built after start(),
		// from the connector's actual local port.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setInitParameter("installer_root", root.getPath());
		context.addServlet(InstallerDownloadServlet.class, "/download/*");
		server.setHandler(context);
		server.start();
		folderURL = "http://localhost:"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort()
				+ "/download";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection get(String path) throws IOException {
		// Opening the connection sends nothing yet; the request goes out on the first
		// getResponseCode() or stream read.
		return (HttpURLConnection) new URL(folderURL + path).openConnection();
	}

	@Test
	public void downloadsFileAsAttachment() throws Exception {
		Files.write(new File(root, "docs/notes.txt").toPath(), "hello".getBytes());
		HttpURLConnection c = get("/docs/notes.txt");
		assertEquals(200, c.getResponseCode());
		assertEquals("text/plain", c.getContentType());
		assertEquals("attachment; filename=\"notes.txt\"",
				c.getHeaderField("Content-Disposition"));
		assertEquals("hello", IO.toString(c.getInputStream()));
	}

	@Test
	public void refusesBadRequests() throws Exception {
		HttpURLConnection c = get("/missing.txt");
		assertEquals(404, c.getResponseCode());
		// A 404 body must be read from getErrorStream(), since getInputStream() throws on error
		// codes; the apostrophe arrives HTML-escaped.
		assertTrue(IO.toString(c.getErrorStream()).contains(
				"missing.txt doesn&apos;t exist on this server."));
		// An empty path, a name containing "..", and a folder each give 400.
		assertEquals(400, get("").getResponseCode());
		assertEquals(400, get("/a..b").getResponseCode());
		assertEquals(400, get("/docs/").getResponseCode());
	}

	@Test
	public void rewritesInstallerParameters() throws Exception {
		// the parameter area straddles two of the servlet's 20000-byte blocks
		byte[] head = new byte[19990];
		byte[] tail = new byte[5000];
		new Random(1).nextBytes(head);
		new Random(2).nextBytes(tail);
		ByteArrayOutputStream installer = new ByteArrayOutputStream();
		installer.write(head);
		// %-4096s pads the text with spaces to 4096 characters, and ISO-8859-1 keeps one byte per
		// character. The marker line therefore fills offsets 19990–19999 and the area fills
		// 20000–24095.
		installer.write(String.format("#JWPARAMS\n%-4096s", "app_name=Demo\n")
				.getBytes("ISO-8859-1"));
		installer.write(tail);
		byte[] sent = installer.toByteArray();
		Files.write(new File(root, "Demo-windows.exe").toPath(), sent);
		// The properties file shares the installer's base name. Its @ip_token@ is expected back as
		// localhost, the host the request used.
		Files.write(new File(root, "Demo.properties").toPath(),
				"server_url=http://@ip_token@:9000/\n".getBytes());

		byte[] got = IO.readBytes(get("/Demo-windows.exe").getInputStream());
		assertEquals(sent.length, got.length);
		// area is 19990 + 10 = 20000, the first byte after the marker. The checks require every
		// byte outside area..area+4095 to come back unchanged.
		int area = head.length + 10;
		assertArrayEquals(Arrays.copyOf(sent, area), Arrays.copyOf(got, area));
		assertArrayEquals(Arrays.copyOfRange(sent, area + 4096, sent.length),
				Arrays.copyOfRange(got, area + 4096, got.length));
		Properties parameters = new Properties();
		// Only the 4096 area bytes are parsed; the padding spaces after the last newline make a
		// blank line that Properties ignores.
		parameters.load(new ByteArrayInputStream(got, area, 4096));
		assertEquals("Demo", parameters.getProperty("app_name"));
		// update_url is not in the sent area, so it must come from the download; the test expects
		// the folder URL the request was made under.
		assertEquals(folderURL, parameters.getProperty("update_url"));
		assertEquals("http://localhost:9000/", parameters.getProperty("server_url"));

		// an installer named without a platform suffix
		Files.write(new File(root, "Demo.exe").toPath(), sent);
		assertEquals(200, get("/Demo.exe").getResponseCode());
	}
}
