/*
 * Wraps MIDP record stores behind static methods that keep one RecordStore open at a time,
 * reopening only when a different store name is requested. Each record holds a UTF key, optionally
 * followed by a UTF value, and lookups by key go through RecordNameFilter. Reads turn every
 * failure into a fallback result (null, "" or false), while writes and deletes let RMS and IO
 * exceptions reach the caller. saveRecord and saveKey first delete every record with the same key,
 * so after a save the key occurs once.
 */
package seltatra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Storage {

	private static RecordStore recordstore = null;

	public static void closeStore() {
		try {
			// With no store open this throws a NullPointerException, which is caught and ignored.
			recordstore.closeRecordStore();
			recordstore = null;
		} catch (Exception e) {
		}
	}

	private static void openStore(String recordName, boolean create)
			throws RecordStoreException {
		if (recordstore != null) {
			// Switching to another name closes the current store first, so only one store is ever
			// held.
			if (!recordstore.getName().equals(recordName)) {
				recordstore.closeRecordStore();
				recordstore = null;
			}
		}
		if (recordstore == null) {
			recordstore = RecordStore.openRecordStore(recordName, create);
		}
	}

	public static void deleteStore(String recordName)
			throws RecordStoreNotFoundException,
			RecordStoreException,
			RecordStoreNotOpenException {
		// Closes whichever store is open, even one with a different name, before deleting.
		if (recordstore != null) {
			recordstore.closeRecordStore();
			recordstore = null;
		}
		RecordStore.deleteRecordStore(recordName);
	}

	public static boolean canOpenStore(String recordName) {
		try {
			// On success the store stays open as the current store.
			openStore(recordName, false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String[] readAllStrings(String recordName) {

		try {
			openStore(recordName, false);
			RecordEnumeration re;

			// With no comparator, RMS defines no order for the enumeration.
			re = recordstore.enumerateRecords(null, null, false);
			if (re.numRecords() == 0) {
				return null;
			}
			String[] stringtab = new String[re.numRecords()];

			DataInputStream disd;

			int id = 0;
			int i = 0;
			while (re.hasNextElement()) {
				id = re.nextRecordId();
				ByteArrayInputStream baisd = new ByteArrayInputStream(
						recordstore.getRecord(id));
				disd = new DataInputStream(baisd);
				// Only the first string of each record, the key, is read.
				stringtab[i++] = disd.readUTF();
			}
			return stringtab;
		} catch (Exception e) {
		}
		return null;
	}

	public static String readFirstString(String recordName) {
		try {
			openStore(recordName, false);

			RecordEnumeration re;
			ByteArrayInputStream baisd;
			DataInputStream disd;

			re = recordstore.enumerateRecords(null, null, false);
			// Throws when the store is empty, which the catch turns into "".
			int id = re.nextRecordId();

			baisd = new ByteArrayInputStream(recordstore.getRecord(id));
			disd = new DataInputStream(baisd);

			return disd.readUTF();
		} catch (Exception e) {
		}
		return "";
	}

	public static String readPairValue(String recordName, String key) {

		try {
			// Creates the store if it does not exist.
			openStore(recordName, true);
			RecordNameFilter rfil = new RecordNameFilter(key);

			RecordEnumeration re;
			ByteArrayInputStream baisd;
			DataInputStream disd;

			re = recordstore.enumerateRecords(rfil, null, false);
			int id = re.nextRecordId();

			baisd = new ByteArrayInputStream(recordstore.getRecord(id));
			disd = new DataInputStream(baisd);

			disd.readUTF();
			// Skips the key and reads the value; a key-only record written by saveKey hits end of
			// stream, giving null, as does a missing key.
			return disd.readUTF();
		} catch (Exception e) {
		}
		return null;
	}

	public static boolean hasRecordWithKey(String recordName, String key) {

		try {
			openStore(recordName, true);
			RecordNameFilter rfil = new RecordNameFilter(key);

			RecordEnumeration re;
			re = recordstore.enumerateRecords(rfil, null, false);

			return re.numRecords() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean hasRecords(String recordName) {

		try {
			openStore(recordName, true);

			return recordstore.getNumRecords() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static void saveRecord(String recordName, String key, String value)
			throws IOException, RecordStoreFullException, RecordStoreException {

		// The matching records are collected before any deletion, so deleting inside the loop does
		// not disturb it.
		openStore(recordName, true);
		RecordNameFilter rfil = new RecordNameFilter(key);
		RecordEnumeration found = recordstore.enumerateRecords(rfil, null,
				false);
		int id;
		while (found.hasNextElement()) {
			id = found.nextRecordId();
			recordstore.deleteRecord(id);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataout = new DataOutputStream(baos);
		dataout.writeUTF(key);
		dataout.writeUTF(value);
		byte[] record = baos.toByteArray();
		recordstore.addRecord(record, 0, record.length);
	}

	public static void saveKey(String recordName, String key)
			throws IOException, RecordStoreFullException, RecordStoreException {

		openStore(recordName, true);
		RecordNameFilter rfil = new RecordNameFilter(key);
		RecordEnumeration found = recordstore.enumerateRecords(rfil, null,
				false);
		int id;
		while (found.hasNextElement()) {
			id = found.nextRecordId();
			recordstore.deleteRecord(id);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataout = new DataOutputStream(baos);
		dataout.writeUTF(key);
		// The record holds only the key, with no value string.
		byte[] record = baos.toByteArray();
		recordstore.addRecord(record, 0, record.length);
	}

	public static void deleteRecordByKey(String recordName, String key)
			throws IOException, RecordStoreFullException, RecordStoreException {

		// Does not create the store, so a missing store throws.
		openStore(recordName, false);
		RecordNameFilter rfil = new RecordNameFilter(key);
		RecordEnumeration found = recordstore.enumerateRecords(rfil, null,
				false);
		// Deletes only the first match; with none, nextRecordId throws to the caller.
		recordstore.deleteRecord(found.nextRecordId());
	}
}
