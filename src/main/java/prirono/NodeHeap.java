package prirono;

/** Ordered list of spans, compared by their positions xor a salt */

public final class NodeHeap {
   final Span[] heap;
   Span minNode,maxNode;
   int size;
   long salt;

   NodeHeap(final int length, final long salt) {
      // One extra slot is allocated. size is the index of the last node, and -1 means empty.
      this.heap=new Span[length+1];
      this.salt=salt;
      size=-1;
   }
   /**
    * Appends the node unless its salted start lies before that of the last node;
    * first drops trailing nodes it makes redundant.
    * @param node
    */
   void insert(final Span node) {
      if(size<0) {
         heap[0]=this.minNode=this.maxNode=node;
         size=0;
      } else if((node.start^this.salt)<(heap[size].start^this.salt)) {
         return;
      } else {
         // search back past all further away > midpoint
         while(size>0 && (TimeSync.interpolateOf(heap[size-1], heap[size].start, node)^this.salt)>=(heap[size].end^this.salt)) --size;
         heap[++size]=node;
         this.maxNode=node;
      }
   }
   /**
    * Reverses the order of the stored nodes
    */
   void reverseHeap() {
      // Swaps heap[i] with heap[size-i], so size 4 swaps 0 with 4 and 1 with 3. It expects at
      // least one node, because maxNode reads heap[size].
      for(int i=(size-1)/2;i>=0;--i) {
         final Span tmp=this.heap[i];
         this.heap[i]=this.heap[size-i];
         this.heap[size-i]=tmp;
      }
      this.minNode=this.heap[0];
      this.maxNode=this.heap[size];
   }
}
