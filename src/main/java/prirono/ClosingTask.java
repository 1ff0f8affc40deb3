/*
 * Hands a StateUpdater's close to whatever runs this task.
 */
package prirono;

public class ClosingTask implements Runnable
{
   // instance fields
   
   final StateUpdater session;
   
   
   ClosingTask( StateUpdater d )
   {
      session=d;
   }
   
   
   
   
   // implementation of java.lang.Runnable:
   
   @Override
   public void run()
   {
      session.close();
   }
   
}
