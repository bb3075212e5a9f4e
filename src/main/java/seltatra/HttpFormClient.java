/*
 * Builds a POST body from a Hashtable of fields, either URL-encoded or multipart with one extra
 * text part, sends it over an MIDP HttpConnection and returns the response body as a String.
 * Characters map one-to-one to bytes through the index-paired encodedChars and polishChars tables,
 * both for the outgoing body and for the response. The multipart boundary is made once when the
 * class loads and is shared by every request. On success a non-null fieldMap is cleared and
 * refilled with the response headers, so the caller's map also serves as output.
 */
package seltatra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Gauge;

public class HttpFormClient {
	/**
	 * Paired by index with polishChars; both hold 18 entries.
	 */
	public static byte[] encodedChars = new byte[] { (byte) 0xb9, (byte) 0xe6,
			(byte) 0xea, (byte) 0xb3, (byte) 0xf1, (byte) 0xf3, (byte) 0x9c,
			(byte) 0x9f, (byte) 0xbf, (byte) 0xa5, (byte) 0xc6, (byte) 0xca,
			(byte) 0xa3, (byte) 0xd1, (byte) 0xd3, (byte) 0x8c, (byte) 0x8f,
			(byte) 0xaf };

	/**
	 * Bytes not found in encodedChars map to the character of the same unsigned value.
	 */
	public static char byteToChar(byte b)  {
		// Linear search; the first matching index wins.
		for (int i = 0; i < encodedChars.length; i++) {
			if (b == encodedChars[i]) {
				return polishChars[i];
			}
		}
		return ((char) (b & 0xff));
	}

	public static byte charToByte(char c)  {
		for (int i = 0; i < polishChars.length; i++) {
			if (c == polishChars[i]) {
				return encodedChars[i];
			}
		}
		// Characters not in the table are cast, keeping only their low 8 bits.
		return ((byte) c);
	}

	public static byte[] encode(String s)  {
		// One byte per character, so the result length always equals the string length.
		byte[] result = new byte[s.length()];
		char[] sr = s.toCharArray();
		for (int i = 0; i < s.length(); i++) {
			result[i] = charToByte(sr[i]);
		}
		return result;
	}

	public static char[] polishChars = new char[] { 0x0105, 0x0107, 0x0119,
			0x0142, 0x0144, 0x00f3, 0x015b, 0x017a, 0x017c, 0x0104, 0x0106,
			0x0118, 0x0141, 0x0143, 0x00d3, 0x015a, 0x0179, 0x017b };

	static final String MULTIPART_TYPE = "multipart/form-data; boundary=";

	static final String CRLF = "\r\n";

	static final String CONTENT_DISPOSITION = "Content-Disposition: form-data; name=";

	static final String CONTENT_TYPE = "Content-Type: ";

	/**
	 * Set once by the static initializer; later requests reuse the same value.
	 */
	static String boundary;
	static {
		initBoundary();
	}

	private static void initBoundary() {
		boundary = generateBoundary();
	}

	private static String boundaryDelimiter() {
		return "--" + boundary;
	}

	private static String multipartContentType() {
		return MULTIPART_TYPE + boundary;
	}

	private static void appendFilePart(String fieldName, String fileName,
			String contentType, String data, StringBuffer output)
			throws IOException {
		// Write the boundary, then the content disposition and type
		output.append(boundaryDelimiter()).append(CRLF).append(
				CONTENT_DISPOSITION).append("\"").append(fieldName).append(
				"\"").append(CRLF).append(CONTENT_TYPE).append(contentType)
				.append(CRLF).append(CRLF);
		// Ends without a CRLF; appendClosingBoundary supplies the CRLF that must precede the final
		// delimiter.
		output.append(data);
	}

	private static void appendFormField(String fieldName, String value,
			StringBuffer output) throws IOException {
		// Write the boundary, then the content disposition, a blank line and the value
		output.append(boundaryDelimiter()).append(CRLF).append(
				CONTENT_DISPOSITION).append("\"").append(fieldName).append(
				"\"").append(CRLF).append(CRLF).append(value).append(CRLF);
	}

	private static String generateBoundary() {
		// Boundary built from the current time
		return "---------------------------"
				+ Long.toString(System.currentTimeMillis());
	}

	private static void appendClosingBoundary(StringBuffer output)
			throws IOException {
		// The delimiter followed by "--" marks the end of the multipart body.
		output.append(CRLF).append(boundaryDelimiter()).append("--").append(
				CRLF).append(CRLF);
	}

	public static String sendRequest(boolean isMultipart, String url,
			Hashtable fieldMap, String fileFieldData, Gauge progressGauge)
			throws IOException {
		HttpConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		byte[] data = null;

		StringBuffer connData = new StringBuffer();
		try {

			if (fieldMap != null) {
				for (Enumeration e = fieldMap.keys(); e.hasMoreElements();) {
					String nextField = (String) e.nextElement();
					Object value = fieldMap.get(nextField);
					// A Vector value sends the same field name once per element; the multipart
					// path casts each element to String.
					if (value instanceof Vector) {

						for (int i = 0; i < ((Vector) value).size(); i++) {
							if (isMultipart) {

								appendFormField(nextField, (String) ((Vector) value)
										.elementAt(i), connData);
							} else {

								// Each pair ends with '&'; the trailing one is removed before
								// sending.
								connData.append(nextField).append("=").append(
										((Vector) value).elementAt(i))
										.append('&');
							}
						}

					} else {
						if (isMultipart) {

							appendFormField(nextField, (String) value, connData);
						} else {

							connData.append(nextField).append("=")
									.append(value).append('&');
						}
					}
				}
			}

			if (progressGauge != null) {
				progressGauge.setValue(2);
			}
			// The connection opens only after the field part of the body is built.
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.POST);
			if (isMultipart) {
				// The text part is named "BLOB" and is always added in multipart mode, even when
				// fileFieldData is null.
				appendFilePart("BLOB", "", "text/plain", fileFieldData,
						connData);

				appendClosingBoundary(connData);

				conn.setRequestProperty("Content-Type",
						multipartContentType());
			} else {

				if (connData.length() > 0) {
					// Drops the final '&', so "a=1&b=2&" becomes "a=1&b=2"; an empty body stays
					// empty.
					connData.setLength(connData.length() - 1);
				}

				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			}

			if (progressGauge != null) {
				progressGauge.setValue(5);
			}

			os = conn.openOutputStream();

			// Nothing is written for an empty body, but the output stream is still opened.
			if (connData.length() > 0) {
				os.write(encode(connData.toString()));
			}

			// Asking for the response code moves the connection to the connected state, which
			// sends the request.
			int rc = conn.getResponseCode();
			// A non-OK status throws; finally still closes the streams and the connection.
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("Response status not OK [" + rc + "]");
			}

			if (fieldMap != null) {
				int i = 0;
				// The caller's field map is emptied and reused for the response headers.
				fieldMap.clear();
				try {
					// Stops at the first null key; any exception also ends the loop, keeping the
					// headers read so far.
					while (true) {
						String theKey = conn.getHeaderFieldKey(i);
						if (theKey == null) {
							break;
						}
						fieldMap.put(theKey, conn.getHeaderField(i));
						i++;
					}
				} catch (Exception ex) {
				}
			}

			is = conn.openInputStream();

			StringBuffer sb = new StringBuffer();
			int ch;
			// getLength returns -1 when the length is unknown, which takes the byte-by-byte
			// branch.
			int length = (int) conn.getLength();
			if (progressGauge != null) {
				progressGauge.setValue(7);
			}
			if (length > 0) {
				data = new byte[length];
				// a single read may return fewer bytes than requested
				int offset = 0;
				while (offset < length) {
					int count = is.read(data, offset, length - offset);
					if (count == -1) {
						break;
					}
					offset += count;
				}
				// Only the bytes actually read are decoded if the stream ends early.
				for (int i = 0; i < offset; i++) {
					sb.append(byteToChar(data[i]));
				}
			} else {
				while ((ch = is.read()) != -1) {
					sb.append(byteToChar((byte) ch));
				}
			}
			if (progressGauge != null) {
				progressGauge.setValue(8);
			}
			return sb.toString();
		} finally {
			// clean up
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}
}
