/*
 * Serves installer files over HTTP GET from the directory named by the "installer_root" context
 * init parameter. doGet takes the request URL's directory as the update URL, with https rewritten
 * to http, and takes a host from it with getIp. It then checks the path info and streams the file
 * in 20000-byte blocks. For .exe, .dmg and .tar names it builds a JWStreamParameteriser from the
 * installer's own parameters, update_url and an optional sibling properties file, located with
 * getIndex, and passes every block through it before writing.
 */
package com.briberia.installer.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jwrapper.JWParameteriser;
import jwrapper.JWStreamParameteriser;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InstallerDownloadServlet extends HttpServlet {

	private static final Logger log = Logger
			.getLogger(InstallerDownloadServlet.class);

	private static final String WINDOWS_INSTALL_EXTENSTION = ".exe";

	private static final String MAC_INSTALL_EXTENSTION = ".dmg";

	private static final String LINUX_INSTALL_EXTENSTION = ".tar";

	private static final String UPDATE_URL_KEY = "update_url";

	private static final String IP_TOKEN = "@ip_token@";
	private static final String HTTPS_PROTO = "https";
	private static final String HTTP_PROTO = "http";
	private static final String PARAM_INSTALLER_ROOT = "installer_root";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		StringBuffer requestURL = req.getRequestURL();
		log.info("doGet - Received request URL: " + requestURL);
		// remove the file name to obtain URL
		int index = requestURL.lastIndexOf("/");
		String updateURL = requestURL.substring(0, index);

		// startsWith guarantees the first match of replaceFirst is the scheme itself, so only that
		// is rewritten.
		if (updateURL.startsWith(HTTPS_PROTO)) {
			// forcing an http connection
			updateURL = updateURL.replaceFirst(HTTPS_PROTO, HTTP_PROTO);
		}
		// The host is taken after the rewrite, so it always comes from an http URL.
		String ipOnly = getIp(updateURL);

		log.info("doGet - Determined updateURL: " + updateURL
				+ " and IP address: " + ipOnly);

		String requestedFilePath = req.getPathInfo();
		// A NUL in the path info aborts with an exception, not an HTTP error, and the path is
		// URL-encoded for the message.
		if (requestedFilePath != null && requestedFilePath.contains("\0")) {
			throw new IllegalArgumentException("File '"
					+ URLEncoder.encode(requestedFilePath, "UTF-8")
					+ "' has invalid characters.");
		}

		log.info("doGet - Got requestedFilePath: " + requestedFilePath);
		// Null or empty path info, or any "..", gives 400 before the filesystem is touched.
		if (StringUtils.isEmpty(requestedFilePath)
				|| requestedFilePath.contains("..")) {
			// Invalid URL
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} else {// URL is fine

			ServletContext context = getServletConfig().getServletContext();
			File installerDirectory = new File(
					context.getInitParameter(PARAM_INSTALLER_ROOT));
			log.info("doGet - Got context installer directory: "
					+ installerDirectory);

			// The path info begins with "/" and is resolved as a child of the installer root.
			File requestedFile = new File(installerDirectory, requestedFilePath);

			if (!requestedFile.exists()) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND,
						URLEncoder.encode(requestedFile.getName(), "UTF-8")
								+ " doesn't exist on this server.");
				return;
			}

			// Getting the file name from the requestURI
			index = requestedFilePath.lastIndexOf("/");
			// A path ending in "/" yields an empty name and is rejected just below.
			String requestedFileName = requestedFilePath.substring(index + 1);

			if (StringUtils.isEmpty(requestedFileName)) {
				// empty file name => nothing to download
				resp
						.sendError(HttpServletResponse.SC_BAD_REQUEST,
								"Invalid file name.");
				return;
			}
			// Guessing mimetype from the context.
			String mimetype = context.getMimeType(requestedFile
					.getAbsolutePath());

			if (mimetype == null) {
				mimetype = "application/octet-stream";
			}

			// Setting content type and "attachment" header
			resp.setContentType(mimetype);
			resp.setHeader("Content-Disposition", "attachment; filename=\""
					+ requestedFileName + "\"");
			JWStreamParameteriser sp = null;
			// Only these three extensions are parameterised; any other file is streamed unchanged.
			if (requestedFileName.endsWith(WINDOWS_INSTALL_EXTENSTION)
					|| requestedFileName.endsWith(MAC_INSTALL_EXTENSTION)
					|| requestedFileName.endsWith(LINUX_INSTALL_EXTENSTION)) {
				// use paramerizer instead of the file
				Properties clonedProperties = (Properties) new JWParameteriser()
						.getParameters(requestedFile).clone();

				// put the main update url
				clonedProperties.setProperty(UPDATE_URL_KEY, updateURL);

				// apply the installer's own properties file, if present,
				// with the IP token replaced by the requested host
				index = getIndex(requestedFileName);
				// Example: app-windows.exe gives app.properties, and setup.exe gives
				// setup.properties.
				String appSyPropFileName = requestedFileName
						.substring(0, index)
						+ ".properties";
				File appSysPropFile = new File(installerDirectory,
						appSyPropFileName);
				if (appSysPropFile.exists()) {
					FileInputStream propFile = new FileInputStream(
							appSysPropFile);
					// System properties act only as defaults; entrySet yields just the entries
					// loaded from the file, so defaults are not copied.
					Properties p = new Properties(System.getProperties());
					p.load(propFile);
					// p is loaded from propFile so iterate and perform
					// replacements on each property key/value pair ..
					Set<Map.Entry<Object, Object>> entrySet = p.entrySet();
					Iterator<Map.Entry<Object, Object>> it = entrySet.iterator();
					Map.Entry<Object, Object> pairs;
					while (it.hasNext()) {

						pairs = it.next();
						String modifiedProperty = ((String) pairs.getValue())
								.replaceAll(IP_TOKEN, ipOnly);
						// These values are set after update_url, so the file can override it or
						// the installer's own parameters.
						clonedProperties.setProperty((String) pairs.getKey(),
								modifiedProperty);
					}
					propFile.close();
				}

				// Built only after every property is in place, because the stream parameteriser
				// receives the finished set.
				sp = new JWParameteriser().newStreamParameteriser(clonedProperties);
			}

			OutputStream out = resp.getOutputStream();

			InputStream in = new BufferedInputStream(new FileInputStream(
					requestedFile.getAbsolutePath()));
			try {
				byte[] buf = new byte[20000];
				int n = 0;
				// Loops until read returns -1; a zero-length read writes nothing.
				while (n != -1) {

					// Copying file.
					n = in.read(buf);
					if (n > 0) {

						if (sp != null) {
							// Each block goes through sp in file order before it is written.
							sp.nextBlockToBeTransferred(buf, 0, n);
						}
						out.write(buf, 0, n);
					}
				}

				out.flush();
				out.close();
			} finally {
				// The input is always closed, but the output is closed only when the copy finishes
				// without an exception.
				in.close();
			}
		}
	}

	/**
	 * Obtain ip from updateUrl string.
	 */
	private String getIp(String updateUrl) {
		// get just after the http/https
		String hostAndPath = updateUrl.substring(updateUrl.indexOf(':') + 3);
		// chop up the host from the path
		int index = hostAndPath.lastIndexOf(':');
		int slash = hostAndPath.indexOf('/');
		return hostAndPath.substring(0,
				index == -1 ? (slash == -1 ? hostAndPath.length() : slash) : index);
	}

	/**
	 * Returns where the properties base name ends: the first of "-windows", "-linux" or "-macos"
	 * found, else the last dot. Example: "tool-linux-x64.tar" gives the index of "-linux", so the
	 * base name is "tool".
	 */
	private int getIndex(String fileName) {
		int index = fileName.lastIndexOf("-windows");
		if (index != -1) {
			return index;
		}
		index = fileName.lastIndexOf("-linux");
		if (index != -1) {
			return index;
		}
		index = fileName.lastIndexOf("-macos");
		if (index != -1) {
			return index;
		}
		// no platform suffix: the name without its extension
		return fileName.lastIndexOf('.');

	}

}
