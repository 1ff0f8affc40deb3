/*
 * Classifies HTTP status codes by inclusive hundred ranges: 1xx informational and 3xx redirect.
 */
package prirono;

public final class HttpStatus
{
	public static boolean isRedirect(final int code) {
		return code >= 300 && code <= 399;
	}
	
	public static boolean isInformational(final int code) {
		return code >= 100 && code <= 199;
	}
}
