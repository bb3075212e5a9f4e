/*
 * Accepts a record when its first UTF string, the key that Storage writes first, equals
 * expectedName.
 */
package seltatra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

public class RecordNameFilter implements RecordFilter {

	String expectedName = null;

	public RecordNameFilter(String expectedName) {
		this.expectedName = expectedName;
	}

	public boolean matches(byte[] candidate)
			throws IllegalArgumentException {
		// A null name matches no record.
		if (expectedName == null) {
			return false;
		}

		ByteArrayInputStream baisd = new ByteArrayInputStream(candidate);
		DataInputStream disd = new DataInputStream(baisd);

		String candidateName = null;

		try {
			candidateName = disd.readUTF();
		} catch (EOFException eofe) {
			System.out.println(eofe);
			eofe.printStackTrace();
		} catch (IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
		}
		// If readUTF failed, candidateName is still null and the record does not match.
		return expectedName.equals(candidateName);
	}
}
