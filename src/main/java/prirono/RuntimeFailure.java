package prirono;

/** Runtime exception carrying an error message. */
public final class RuntimeFailure
	extends RuntimeException
{
	/** Creates a runtime failure object with the specified error message */
	public RuntimeFailure(String message)
	{
		// Unchecked, so callers need not declare it.
		super(message);
	}
}
