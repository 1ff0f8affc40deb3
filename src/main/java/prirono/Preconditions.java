/*
 * Static guard checks. Null checks throw NullPointerException. Argument checks log a
 * RuntimeFailure and then throw it. State checks only log an error, and the caller carries on.
 */
package prirono;

public final class Preconditions
{
	/**
	 * @throws NullPointerException If param is null
	 */
	public static void requireNonNull(final Object param)
	{
		if(param == null)
		{
			throw new NullPointerException();
		}
	}

	public static void checkStateMessage(final boolean predicate, final String msg)
	{
		// No exception is thrown here, so code after a failed state check still runs.
		if(!predicate) Log2.logError(msg, "{%]TMD", "{%]eN+");
	}

	public static void checkArgumentMessage(final boolean predicate, final String msg)
	{
		if(!predicate)
		{
			final RuntimeFailure failure = new RuntimeFailure(msg);
			Log2.logError(failure, "{%]TMD", "{%]eN+");
			throw failure;
		}
	}

	public static void checkArgument(final boolean predicate)
	{
		if(!predicate)
		{
			// Delegates with a null message, so the logged and thrown RuntimeFailure carries no
			// text.
			checkArgumentMessage(false, null);
		}
	}

	public static void requireNonNullMessage(final Object param, final String msg)
	{
		if(param == null)
		{
			throw new NullPointerException(msg);
		}
	}

	public static void checkState(final boolean predicate)
	{
		if(!predicate)
		{
			// Unlike checkArgument, this returns normally after logging.
			checkStateMessage(false, "{%]HA9");
		}
	}
}
