/*
 * Pairs a NamedFile with a depth that starts at 1. getFile returns the wrapped file, and the label
 * is taken from the NamedFile at the current depth. nextLine and child return a copy one level
 * deeper, and withOffset shifts the depth, returning the same instance when the offset is zero.
 */
package prirono.util;

import java.io.File;

/**
 * LevelFile - a TextSource naming a NamedFile at a given depth.
 */
public final class LevelFile extends TextSource {

	public final NamedFile file;
	private final int depth;

	@Override
	public TextSource nextLine() {
		return this.child();
	}

	@Override
	public File getFile() {
		return this.file.file;
	}

	private LevelFile(NamedFile name, int offset) {
		this.file = name;
		this.depth = offset;
	}

	public final LevelFile withOffset2(int offset) {
		return offset != 0 ? new LevelFile(this.file, this.depth + offset) : this;
	}

	public LevelFile(File file) {
		this(new NamedFile(file));
	}

	public LevelFile(NamedFile file) {
		this.file = file;
		depth = 1;
	}

	public final LevelFile child() {
		return new LevelFile(this.file, this.depth + 1);
	}

	@Override
	public TextSource withOffset(int offset) {
		return this.withOffset2(offset);
	}

	public LevelFile(String name) {
		this(new NamedFile(name));
	}

	@Override
	public final String getLabel2() {
		return this.file.labelAt(this.depth);
	}
}
