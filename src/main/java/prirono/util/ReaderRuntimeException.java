/*
 * Unchecked exception with no message or extra fields.
 */
package prirono.util;

public final class ReaderRuntimeException extends RuntimeException {}
