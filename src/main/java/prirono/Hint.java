/*
 * Declares no members, so implementing it adds no methods.
 */
package prirono;

public interface Hint
{
}
