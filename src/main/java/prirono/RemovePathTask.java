package prirono;

/**
 * Runnable that removes taskName's path from its HttpDispatcher when run.
 */
public class RemovePathTask implements Runnable
{
   // instance fields
   
   private final HttpDispatcher owner;
   private final String taskName;
   
   
   RemovePathTask( HttpDispatcher o, String s )
   {
      owner=o;
      taskName=s;
   }

   
   // implementation of java.lang.Runnable
   
   @Override
   public void run()
   {
      owner.removePath(taskName);
   }
   
}
