/*
 * Base task that fixes its pipeline and owning selector at construction and keeps a value slot
 * that starts null and may be replaced; subclasses supply dispose and an integer status.
 */
package prirono;

public abstract class AbstractTask implements Task
{
    private Object value;
    protected final TunnelConnection pipeline;
    protected final SelectorBase context;

    public AbstractTask(TunnelConnection pipe, SelectorBase owner)
    {
        this.value = null;
        this.pipeline = pipe;
        this.context = owner;
    }

    public final void setValue(Object val)
    {
        this.value = val;
    }

    public final Object getValue()
    {
        return this.value;
    }

    @Override
    public abstract void dispose();

    public abstract void setStatus(int status);

    public abstract int getStatus();
}
