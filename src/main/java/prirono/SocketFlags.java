package prirono;

/**
 * Level and flags of an HTTP connection, printed as "http", the level and the flag letters.
 */
public final class SocketFlags {
	final int level;
	final boolean proxied;
	final boolean direct;
	final boolean authenticated;

	@Override
	public String toString() {
		final prirono.util.TextAppender answer = new prirono.util.TextBuffer("http").writeInt(level);
		if (proxied)
			answer.appendChar('p');
		// 'd' is written when the connection is not direct. Level 1, proxied, not direct and
		// authenticated prints "http1pda+".
		if (!direct)
			answer.appendChar('d');
		if (authenticated)
			answer.appendChar('a');
		return answer.appendChar('+').toString();
	}

	/**
	 * Packs the flags into a value from 0 to 7.
	 */
	int flagBits() {
		// Direct adds 4, not authenticated adds 2, not proxied adds 1. Direct, authenticated and
		// not proxied gives 5.
		return (direct ? 4 : 0) + (authenticated ? 0 : 2) + (proxied ? 0 : 1);
	}

	SocketFlags(int level, boolean proxied, boolean direct, boolean authenticated) {
		this.level = level;
		this.proxied = proxied;
		this.direct = direct;
		this.authenticated = authenticated;
	}
}
