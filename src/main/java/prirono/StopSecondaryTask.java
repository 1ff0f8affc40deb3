package prirono;

public class StopSecondaryTask implements Runnable
{
   // instance fields
   
   final ResponseTask owner;
   
   
   /*package*/ StopSecondaryTask( ResponseTask lw1 )
   {
      owner=lw1;
   }
   
   
   // implementation of java.lang.Runnable:
   
   @Override
   public void run()
   {
      // Stops the secondary that is looked up for the POST task's upload stream at run time.
      PeerSession.stopSecondary(HttpUploadStream.getClient(owner.owner));
   }
   
}
