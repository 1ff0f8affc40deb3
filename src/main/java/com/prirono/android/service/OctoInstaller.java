/*
 * Installs the client into files/prirono by joining numbered asset parts into a zip file and
 * extracting it, after which the AllFilesCopied marker file is created. If the marker exists,
 * installation is skipped completely. The marker is written last, so an install that fails or is
 * interrupted leaves no marker, and the next call wipes the directory and starts again. The
 * working directory and every extracted file get mode 0755 through a chmod that calls
 * android.os.FileUtils by reflection.
 */
package com.prirono.android.service;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the Prirono client from the "prirono" assets into files/prirono.
 */
public class OctoInstaller {

	private static final String PART_TAG = "part";

	public static void installFromAssets(Context ctx) throws IOException {
		File workingDir = new File(ctx.getFilesDir(), "prirono");
		workingDir.mkdir();
		// A reflection failure surfaces as an IOException and aborts the install before anything
		// is copied.
		chmod(workingDir, 0755);
		File copiedMarker = new File(workingDir, "AllFilesCopied");
		if (!copiedMarker.exists()) {
			// delete all previous library files (if any)
			deleteDirectoryContents(workingDir);
			// assemble library zip files from parts
			File target = new File(workingDir, "octofiles.zip");
			// The old octofiles.zip was removed with the directory contents above, so appending
			// starts from an empty file.
			assembleZipFile(ctx, workingDir, target);
			// unzip parts into directory structure
			unzipFilesAndFolders(target, workingDir);
			target.delete();
			copiedMarker.createNewFile();
		}
	}

	private static void assembleZipFile(Context ctx, File workingDir, File target)
			throws IOException {
		int i = 0;
		String[] assets = ctx.getAssets().list("prirono");
		String prefix = PART_TAG;
		for (String s : assets) {
			// The tag must follow at least one character: "client-part0" gives prefix
			// "client-part", while a name starting with "part" leaves it unchanged. When several
			// names match, the last one listed wins; when none match, the prefix stays "part".
			int i2 = s.indexOf(PART_TAG);
			if (i2 > 0) {
				prefix = s.substring(0, i2 + PART_TAG.length());
			}
		}
		String fname = prefix + i;
		HashSet<String> assetSet = new HashSet<String>(Arrays.asList(assets));
		// If assets exist but none is named prefix0, nothing is appended and the later unzip fails
		// because the zip file is missing.
		if (assetSet.isEmpty()) {
			throw new FileNotFoundException("Required asset files are missing");
		}
		// Parts are appended in numeric order up to the first gap: with part0, part1 and part3
		// present, only part0 and part1 are used.
		while (assetSet.contains(fname)) {
			appendFile(ctx, "prirono/" + fname, target);
			fname = prefix + (++i);
		}
	}

	private static void deleteDirectoryContents(File dir) {
		// delete existing prirono files
		if (dir != null) {
			String[] content = dir.list();
			if (content != null) {
				for (int i = 0; i < content.length; i++) {
					File child = new File(dir, content[i]);
					if (child.exists()) {
						if (child.isDirectory()) {
							// A directory is emptied first because File.delete cannot remove a
							// directory that still has contents.
							deleteDirectoryContents(child);
						}
						child.delete();
					}
				}
			}
		}
	}

	private static void appendFile(Context ctx, String fname, File target)
			throws IOException {
		// Append mode is what lets each successive part extend the assembled zip.
		FileOutputStream fos = new FileOutputStream(target, true);
		InputStream is = null;
		try {
			is = ctx.getAssets().open(fname);
			// A maxRead of -1 means the part is copied with no size limit.
			copy(is, fos, 8192, -1);
		} finally {
			// The nested finally closes the asset stream even if closing the output throws.
			try {
				if (fos != null) {
					fos.close();
				}
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}
	}

	public static void unzipFilesAndFolders(File srcZip, File dstDir)
			throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(srcZip));
		try {
		dstDir.mkdirs();
		for (;;) {
			ZipEntry entry = zis.getNextEntry();
			if (entry == null) { // no more entries
				break;
			}
			File f = new File(dstDir, entry.getName());
			// Only entries that end in "/" and have size zero are treated as directories; file
			// entries are written without creating parent directories, so their directory entries
			// must come earlier in the zip.
			if (entry.getSize() == 0 && entry.getName().endsWith("/")) {
				// create the directory
				f.mkdirs();
			} else {
				FileOutputStream fos = new FileOutputStream(f);
				try {
					copy(zis, fos, 8192, -1);
				} finally {
					fos.close();
				}
				chmod(f, 0755);
			}
		}
		} finally {
			zis.close();
		}
	}

	/**
	 * Copies in bufferSize chunks until end of stream. With a non-negative maxRead the loop stops
	 * once total exceeds it and throws, after those bytes are already written: with maxRead 10 and
	 * buffer 8, totals 8 then 16 give the exception. A total exactly equal to maxRead keeps
	 * reading.
	 */
	public static long copy(InputStream src, OutputStream dest, int bufferSize,
			long maxRead) throws IOException {
		byte[] buffer = new byte[bufferSize];
		long total = 0;
		do {
			int read = src.read(buffer, 0, bufferSize);
			if (read < 0) {
				break;
			}
			dest.write(buffer, 0, read);
			total += read;
		} while (maxRead < 0 || total <= maxRead);
		if (maxRead >= 0 && total > maxRead) {
			throw new IOException("Read too many bytes " + total + " allowed "
					+ maxRead);
		}
		return total;
	}

	public static int chmod(File path, int mode) throws IOException {
		try {
			// android.os.FileUtils is not public API, so it is reached through reflection
			Class fileUtils = Class.forName("android.os.FileUtils");
			Method setPermissions = fileUtils.getMethod(
					"setPermissions",  String.class, int.class, int.class, int.class);
			return (Integer) setPermissions.invoke(null, path.getAbsolutePath(), new Integer(mode), -1, -1);
		} catch (Exception e) {
			// Every reflection or invocation failure becomes an IOException that carries only the
			// original message.
			throw new IOException(e.getMessage());
		}
	}
}
