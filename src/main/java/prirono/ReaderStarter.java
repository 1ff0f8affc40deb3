/*
 * Moves the connect request's connection to stage 1, then starts a ServerAcceptTask on the given
 * handler. The label holds the state code as it was at construction, not at run time.
 */
package prirono;

public class ReaderStarter implements Runnable
{
   // instance fields
   
   /*package*/ final ConnectRequest owner;
   private final RouteChannel handler;
   /*package*/final String label;
   
   
   /*package*/ReaderStarter( ConnectRequest c1, RouteChannel h )
   {
      owner=c1;
      handler=h;
      label="{%]hPA"+owner.connection.getStateCode();
   }
   
   
   
   
   // implementation of java.lang.Runnable:
   
   @Override
   public void run()
   {
      owner.connection.setStage(1);
      (new ServerAcceptTask(handler,owner.connection,label)).start();
   }
   
}
