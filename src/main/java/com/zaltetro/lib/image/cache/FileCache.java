/*
 * Maps urls to files in one cache directory. Each url is hashed into a fixed-length file name, so
 * any url, whatever its characters or length, gives a valid name. The directory is created when
 * the cache is built and again on lookup if it has gone.
 */
package com.zaltetro.lib.image.cache;

import java.io.File;

/**
 * Files for downloaded images, one per url, named by a hash of the url inside a directory that the
 * subclass picks. The file need not exist yet; the loader writes it.
 */
abstract class FileCache {
	private File cacheDir;

	FileCache(File dir) {
		cacheDir = dir;
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	File getFile(String url) {
		// Checked again because the directory may have been removed since construction, and a file
		// could not be written into a missing parent.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new File(cacheDir, hash(url));
	}

	/**
	 * Hex SHA-1 of the url; an equal url always gives the same name.
	 */
	private static String hash(String url) {
		// A null url hashes like an empty one, so every null url shares a single file.
		String text = url == null ? "" : url;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask maps the signed byte to 0..255, so each byte gives two hex digits: -1
				// gives "ff" and 10 gives "0a". SHA-1 yields 40 characters in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Fallback in decimal: String.hashCode as an unsigned 32-bit value, so "a" gives 97
			// and a negative hash becomes a large positive number.
			return String.valueOf(text.hashCode() & 0xffffffffL);
		}
	}
}
