/*
 * Binds each handled frame to the owning channel, setting its session field and then attaching it.
 */
package prirono;

public class ConfigApplier implements Listener
{
    final WrapperChannel owner;

    @Override
    public void handle(PooledFrame frame)
    {
        frame.session = this.owner;
        frame.attach(this.owner);
    }

    ConfigApplier(WrapperChannel outer)
    {
        this.owner = outer;
    }
}
