package prirono;

public class ConnectTask8 implements Runnable {

    ConnectTask8(final ConfigRequest _owner, final ResultFuture _params) {
        owner = _owner;
        params = _params;
    }

    @Override
    public void run() {
        // Data is stored and state value 6 set to 0 before the reply is processed and the payload
        // is sent.
        ConfigRequest.setData(owner, params.getLabel2());
        ConfigRequest.getState(owner).applyStateValue(6, Integer.valueOf(0));
        ConfigRequest.processReply(owner, (StatusListener2) ConfigRequest.getState(owner));
        ConfigRequest.sendPayload(owner);
    }

    final ConfigRequest owner;

    private final ResultFuture params;

}
