package prirono;

/**
 * Declares no members; it serves only as a common type.
 */
public abstract class AbstractNode
{
}
