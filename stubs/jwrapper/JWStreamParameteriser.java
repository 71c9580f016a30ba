/*
 * Stand-in for JWrapper's JWStreamParameteriser, written from the servlet's calls.
 * An installer carries its parameters as properties text (ISO-8859-1) in an area
 * of AREA_SIZE bytes right after the MARKER line, padded with spaces.
 */
package jwrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class JWStreamParameteriser {

	static final byte[] MARKER = "#JWPARAMS\n".getBytes(StandardCharsets.ISO_8859_1);

	static final int AREA_SIZE = 4096;

	// the area: written over the stream, or read from it
	final byte[] area = new byte[AREA_SIZE];

	private final boolean write;

	// marker bytes matched so far, then area bytes passed
	private int matched;
	int passed;

	JWStreamParameteriser(byte[] text, boolean write) throws IOException {
		if (text.length > AREA_SIZE) {
			throw new IOException("Parameters take " + text.length
					+ " bytes, the area holds " + AREA_SIZE + ".");
		}
		Arrays.fill(area, (byte) ' ');
		System.arraycopy(text, 0, area, 0, text.length);
		this.write = write;
	}

	/**
	 * Called on each consecutive block of the installer before it is sent;
	 * rewrites the bytes of the parameter area that fall in it.
	 */
	public void nextBlockToBeTransferred(byte[] buf, int off, int len) {
		for (int i = off; i < off + len && passed < AREA_SIZE; i++) {
			if (matched < MARKER.length) {
				matched = buf[i] == MARKER[matched] ? matched + 1
						: (buf[i] == MARKER[0] ? 1 : 0);
			} else if (write) {
				buf[i] = area[passed++];
			} else {
				area[passed++] = buf[i];
			}
		}
	}
}
