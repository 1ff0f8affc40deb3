package prirono;

public class ConfigConnectedTask implements Runnable {

    ConfigConnectedTask(final ConfigRequest _owner, final ResultFuture _params) {
        owner = _owner;
        params = _params;
    }

    @Override
    public void run() {
        // Data is stored and state value 6 set to 0 before the reply is processed and the payload
        // is sent.
        ConfigRequest.setChannel(owner, params.getResultChannel());
        ConfigRequest.getChannel(owner).setOption(6, Integer.valueOf(0));
        ConfigRequest.watch(owner, (StatusListener2) ConfigRequest.getChannel(owner));
        ConfigRequest.sendData(owner);
    }

    final ConfigRequest owner;

    private final ResultFuture params;

}
