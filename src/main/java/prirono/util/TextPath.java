package prirono.util;

/**
 * TextPath - a TextSource where the label is given directly.
 */
public final class TextPath extends TextSource {

	public final String path;

	public TextPath(String label) {
		this.path = label;
	}

	/**
	 * Returns the path given at construction, unchanged.
	 */
	@Override
	public final String getLabel2() {
		return this.path;
	}
}
