package prirono;

/**
 * A value keyed by a status code: getResultCode is the code, getValue2 the value it carries.
 */
public interface KeyedValue
{
	public Object getValue2();

	public int getResultCode();
}
