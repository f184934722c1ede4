/*
 * Picks one base directory when constructed: the app's external files directory if the context
 * returns one, otherwise the internal files directory. Every method then builds its path as that
 * base, a "/" and the relative name it is given, so creating, deleting and reading all work in the
 * same place. hasSD tells which of the two was picked.
 */
package com.pridero.ehome;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Files under the app's external storage directory; paths given to the methods are relative to
 * getSDPATH().
 */
public class FileHelper {
	private String SDPATH;
	private boolean sd;

	public FileHelper(Context context) {
		File dir = context.getExternalFilesDir(null);
		sd = dir != null;
		SDPATH = (sd ? dir : context.getFilesDir()).getPath();
	}

	public boolean hasSD() {
		return sd;
	}

	public String getSDPATH() {
		return SDPATH;
	}

	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + "/" + fileName);
		// Creating the parent directories first lets a nested name such as "a/b.txt" succeed where
		// createNewFile alone would fail.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	public void createSDDir(String dirName) {
		new File(SDPATH + "/" + dirName).mkdirs();
	}

	public void deleteSDFile(String fileName) {
		new File(SDPATH + "/" + fileName).delete();
	}

	/**
	 * Returns null when the file is missing or unreadable.
	 */
	public byte[] readSDFile(String fileName) {
		File file = new File(SDPATH + "/" + fileName);
		if (!file.isFile())
			return null;
		try (FileInputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Stops when read returns -1 at end of file; an empty file yields an empty array, not
			// null.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
