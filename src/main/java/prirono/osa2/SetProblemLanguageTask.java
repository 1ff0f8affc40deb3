/*
 * Runnable queued by setProblemMessageLanguage that passes the language code to the client's
 * resolver when run, doing nothing while the resolver is null.
 */
package prirono.osa2;

public class SetProblemLanguageTask implements Runnable
{
    final PrironoSystem system;
    private final String message;

    SetProblemLanguageTask(final PrironoSystem system, String message){
        this.system = system;
        this.message = message;
    }

    @Override
    public void run()
    {
        if (system.core.resolver != null)
            this.system.core.resolver.setLanguage(message);
    }

}
