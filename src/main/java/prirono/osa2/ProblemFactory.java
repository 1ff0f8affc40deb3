package prirono.osa2;

import prirono.ProblemReport;

/** Helper methods for problems and system tasks */
public final class ProblemFactory
{	/** wraps a problem report into a Problem with an empty message */
	public static Problem create(ProblemReport report)
	{	return new Problem(report,"");
	}

	/** Hands a runnable to the system, if it is not null. */
    public static void runSafely(final PrironoSystem system,Runnable listener)
    {   if (listener != null) system.core.submit(listener);
    }

}
