/*
 * A stream on a program that opens its RetryingConnector's connection whenever it is seeked.
 */
package prirono;

public class CloseHandler extends AbstractStream {
    final RetryingConnector transport;

    protected void onSeek(Position position) {
        RetryingConnector.openConnection(transport);
    }

    CloseHandler(RetryingConnector connector, Program program) {
        super(program);
        transport = connector;
    }

}
