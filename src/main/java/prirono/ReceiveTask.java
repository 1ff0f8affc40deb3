package prirono;

public class ReceiveTask implements Runnable
{
 final TimedRequest2 owner;
 private final StatusListener2 node;
 private final Object payload;

@Override
public void run() {
 // Does nothing once the owning request is ready.
 if(!owner.hasEnded()){
 	// A connected node supplies the result with code 40001. Otherwise the node's count becomes the
 	// error code, and the node is dropped from the pending set.
 	if(node.isConnected()){
 		TimedRequest2.tryAccept(owner, (TaskQueue3)node);
        TimedRequest2.setCurrent(owner, node);
        TimedRequest2.setResult(owner, payload);
        TimedRequest2.checkCode(owner, 40001);
    }
    else{
        TimedRequest2.setErrorCode(owner, node.getStateCode());
        // A fetch is only triggered if the failed node was the one the pending set was waiting on.
        if(TimedRequest2.getPending(owner).firstKey()==node)
            TimedRequest2.triggerFetch(owner);
        TimedRequest2.getPending(owner).removeKey(node);
    }
 }
}

ReceiveTask(TimedRequest2 r, StatusListener2 n, Object o){
    owner = r;
    node = n;
    payload = o;
}
}
