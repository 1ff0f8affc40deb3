/*
 * When the owning request hasn't ended, either accepts a connected node, making it current with
 * the payload and checking code 40001, or records a failed node's state code, triggers a fetch if
 * it headed the pending set, and removes it.
 */
package prirono;

public class ReceiveTask implements Runnable
{
 final StaggeredRequest owner;
 private final StatusListener2 node;
 private final Object payload;

@Override
public void run() {
 if(!owner.hasEnded()){
 	if(node.isConnected()){
 		StaggeredRequest.tryAccept(owner, (TaskQueue3)node);
        StaggeredRequest.setCurrent(owner, node);
        StaggeredRequest.setResult(owner, payload);
        StaggeredRequest.checkCode(owner, 40001);
    }
    else{
        StaggeredRequest.setErrorCode(owner, node.getStateCode());
        // Checked before the removal below, since afterwards this node is no longer the head.
        if(StaggeredRequest.getPending(owner).firstKey()==node)
            StaggeredRequest.triggerFetch(owner);
        StaggeredRequest.getPending(owner).removeKey(node);
    }
 }
}

ReceiveTask(StaggeredRequest r, StatusListener2 n, Object o){
    owner = r;
    node = n;
    payload = o;
}
}
