package prirono;

import prirono.util.Flag;

/**
 * Flag with no members of its own.
 */
public final class EmptyCallback2 implements Flag
{
}
