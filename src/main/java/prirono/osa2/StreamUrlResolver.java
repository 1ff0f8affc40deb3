/*
 * Reads localized entries from a zip resource file through a LocalizationManager. It returns the
 * first problem message that resolves, and for problems not marked normal falls back to a
 * StreamNotAvailable entry.
 */
package prirono.osa2;

import java.io.File;

import prirono.LocalizationManager;
import prirono.Log2;
import prirono.ProblemReport;
import prirono.ZipResourceReader;
import prirono.util.StringFormat;

/**
 * Maps a problem's reasons to a URL through the localization table. isEnabled only reports whether
 * setLanguage was called.
 */
public final class StreamUrlResolver {
	private boolean enabled = false;
	private ZipResourceReader fileStore;
	private LocalizationManager resolver;

	/**
	 * Returns null when the key has no entry; an entry containing a percent sign is formatted with
	 * the problem's error number as its only argument.
	 */
	private String resolveValue(ProblemReport problem, String value) {
		String result = (String) this.resolver.transform(value);
		if (result == null)
			result = null;
		else if (result.lastIndexOf("%") != -1)
			result = StringFormat.format(result, new String[] { String.valueOf(problem.errorNumber) });

		return result;
	}

	public String resolveUrl(ProblemReport problem) {
		String result = null;
		String[] reasons = problem.getMessages();

		// Messages are tried in order and the first non-null result wins; an empty list goes
		// straight to the fallback.
		for (int i = 0; i < reasons.length; i++) {
			result = resolveValue(problem, reasons[i]);
			if (result != null) {
				return result;
			}
		}

		// Problems with a normal item get null; others try StreamNotAvailable and log whether it
		// resolved.
		if (!problem.hasItem("normal")) {
			result = resolveValue(problem, "StreamNotAvailable");
			if (result == null) {
				Log2.log("{%]OAm{%]wzO", 10, "{%]aXQ");
				result = null;
			} else
				Log2.log("{%]0Io" + StringFormat.objectArrayToString(reasons), 5, "{%]aXQ");
		} else {
			result = null;
		}

		return result;
	}

	protected StreamUrlResolver(String local) {
		// The path names the zip file that the manager reads its entries from.
		this.fileStore = new ZipResourceReader(new File(local));
		this.resolver = new LocalizationManager(this.fileStore);
	}

	public void setLanguage(String language) {
		this.enabled = true;
		this.resolver.setLanguage(language);
	}

	public boolean isEnabled() {
		return this.enabled;
	}
}
