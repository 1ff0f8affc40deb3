/*
 * Flushes a TransferStream's pending state in two steps. Any hint envelope is removed from the
 * sink and cleared. Any buffered counter setters are then each emitted into one new Envelope, the
 * buffer is cleared, and that envelope is written to the sink.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.ObjectSet;

public class QueueFlusher implements Runnable
{
   // instance fields
   
   final TransferStream owner;
   
   
   QueueFlusher( TransferStream q )
   {
      owner= q;
   }
   
   
   
   // implementation of java.lang.Runnable:
   
   @Override
   public void run()
   {
      if ( TransferStream.hintOf(owner)!=null )
      {
         TransferStream.sinkOf(owner).remove(TransferStream.hintOf(owner));
         TransferStream.setHint(owner,(Envelope) null);
      }

      if ( TransferStream.bufferOf(owner)!=null )
      {
         Envelope e=new Envelope();
         for ( CollectionCursor e1= TransferStream.bufferOf(owner).iterator4();e1.hasNext();)
         {
            CounterSetter s= (CounterSetter) e1.next();
            TransferStream.emitFor(owner,e,s);
         }
         TransferStream.setBuffer(owner,(ObjectSet)null);
         TransferStream.sinkOf(owner).write(e);
      }
   }
   

   
}
