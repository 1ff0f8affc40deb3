package prirono.util;

import java.io.File;

/**
 * FallbackFile - a TextSource backed by another TextSource.
 */
public final class FallbackFile extends TextSource {

	public final TextSource first;
	public final TextSource second;

	public FallbackFile(TextSource first, TextSource second) {
		this.first = first;
		this.second = second;
	}

	public static TextSource chain(TextSource nodeLog, TextSource defaultLog) {
		// If either source is null, the other is returned unchanged, so a FallbackFile is built
		// only from two non-null sources.
		return nodeLog == null ? defaultLog : (defaultLog == null ? nodeLog : new FallbackFile(nodeLog, defaultLog));
	}

	@Override
	public File getFile() {
		// The first source's file is preferred; the second is used only when the first gives
		// null.
		File nfile = first.getFile();
		return nfile == null ? second.getFile() : nfile;
	}

	@Override
	public String getLabel2() {
		return first.getLabel2() + " -> " + second.getLabel2();
	}
}
