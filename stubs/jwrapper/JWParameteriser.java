/*
 * Stand-in for JWrapper's JWParameteriser, written from the servlet's calls:
 * reads the parameters an installer carries and makes the stream parameteriser
 * that writes new ones into it (format in JWStreamParameteriser).
 */
package jwrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class JWParameteriser {

	public Properties getParameters(File installer) throws IOException {
		JWStreamParameteriser reader = new JWStreamParameteriser(new byte[0],
				false);
		try (InputStream in = new FileInputStream(installer)) {
			byte[] buf = new byte[20000];
			int n;
			while (reader.passed < JWStreamParameteriser.AREA_SIZE
					&& (n = in.read(buf)) != -1) {
				reader.nextBlockToBeTransferred(buf, 0, n);
			}
		}
		// no marker leaves the area blank: no parameters
		Properties parameters = new Properties();
		parameters.load(new ByteArrayInputStream(reader.area));
		return parameters;
	}

	public JWStreamParameteriser newStreamParameteriser(Properties parameters)
			throws IOException {
		StringBuilder text = new StringBuilder();
		for (String key : parameters.stringPropertyNames()) {
			text.append(key).append('=').append(parameters.getProperty(key)
					.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"))
					.append('\n');
		}
		return new JWStreamParameteriser(text.toString().getBytes(
				StandardCharsets.ISO_8859_1), true);
	}
}
