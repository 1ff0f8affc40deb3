package prirono;

public class CleanupTask3 implements Runnable
{
   // instance fields
   
   final StartTask3 owner;
   
   
   /*package*/ CleanupTask3( StartTask3 lw1 )
   {
      owner=lw1;
   }
   
   
   // implementation of java.lang.Runnable:
   
   @Override
   public void run()
   {
      // Stops the secondary that is looked up for the StartTask3's owner at run time.
      SecondaryStopper.stopSecondary(SecondaryLookup.secondaryOf(StartTask3.getOwner(owner)));
   }
   
}
