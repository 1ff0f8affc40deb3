package prirono;

/**
 * Checks identifiers against reserved bit patterns.
 *
 */
public final class IdentifierCheck
{
	public static boolean isSpecialId(int valueOf)
	{
		// Only the low 16 bits are tested; higher bits never change the result.
		valueOf &= (int)0xffff;
		
		return
		(valueOf&0xe0e0)==0x4040
			||
		(valueOf&0xffc0)==0x3c40
			||
		valueOf==0x869f;

	}
}
