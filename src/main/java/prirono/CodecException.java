/*
 * Marker throwable with no members; since it extends Throwable directly, it is checked and is not
 * caught by catch (Exception).
 */
package prirono;

public final class CodecException
	extends Throwable
{
}
