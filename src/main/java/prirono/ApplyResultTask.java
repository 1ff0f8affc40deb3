package prirono;

/**
 * Defers AbstractChannel.deliver with the captured state and context until run is called.
 */
public class ApplyResultTask implements Runnable
{
  // instance fields
   
   /*package*/ final AbstractChannel owner;
   private final KeyedValue state;
   private final ConfigNode context;
   

   
   /*package*/ ApplyResultTask( AbstractChannel a1, KeyedValue s, ConfigNode hr1 )
   {
      owner=a1;
      state=s;
      context=hr1;
   }
   
   
   
   
   // implementation of java.lang.Runnable:
   
   @Override
   public void run()
   {
      AbstractChannel.applyResult(owner,state,context);
   }

   
   
}
