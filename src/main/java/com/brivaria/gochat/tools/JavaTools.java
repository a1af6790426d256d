package com.brivaria.gochat.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Plain Java helpers: hashing, file removal, cache trimming and reading a whole file.
 */
public class JavaTools {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * MD5 of the string's bytes as 32 lower-case hex digits. Returns null if the platform has no
	 * MD5.
	 */
	public static String getHash(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return toHex(digest.digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The bytes as lower-case hex digits, two a byte.
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			hex.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
			hex.append(HEX_DIGITS[bytes[i] & 0x0f]);
		}
		return hex.toString();
	}

	/**
	 * Deletes a file, or a folder together with everything inside it.
	 */
	public static void removeFile(File f) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++)
					removeFile(children[i]);
			}
		}
		f.delete();
	}

	/**
	 * Keeps the folder dir at no more than max files, deleting the least recently modified ones
	 * first. Sub-folders and hidden files (such as .nomedia) are neither counted nor deleted.
	 */
	public static void deleteFirst(String dir, int max) {
		File[] all = new File(dir).listFiles();
		if (all == null)
			return;

		ArrayList<File> files = new ArrayList<File>();
		for (int i = 0; i < all.length; i++) {
			if (all[i].isFile() && !all[i].getName().startsWith("."))
				files.add(all[i]);
		}

		if (files.size() <= max)
			return;

		Collections.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				long ma = a.lastModified();
				long mb = b.lastModified();
				return ma < mb ? -1 : (ma == mb ? 0 : 1);
			}
		});

		int toDelete = files.size() - max;
		for (int i = 0; i < toDelete; i++)
			files.get(i).delete();
	}

	/**
	 * Reads the whole file into memory.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			long length = file.length();
			if (length > Integer.MAX_VALUE)
				throw new IOException("File is too large: " + file.getName());

			byte[] bytes = new byte[(int) length];
			int offset = 0;
			int read = 0;
			while (offset < bytes.length
					&& (read = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += read;
			}

			if (offset < bytes.length)
				throw new IOException("Could not read the whole file: " + file.getName());

			return bytes;
		} finally {
			is.close();
		}
	}
}
