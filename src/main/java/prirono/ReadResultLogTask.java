package prirono;

/**
 * Simple task, logs the label of a task holder.
 * 
 *
 */
public class ReadResultLogTask implements Runnable
{
    // the owner of the runnable
    final ConfigReceiveTask owner;

    private final TaskHolder holder;

    @Override
    public void run()
    {
        // Logs at level 15 the label of the holder's handle; the holder's handle must be set.
        Log2.log("{%]zBq" + holder.handle.getLabel(), 15,
                "{%]r6R");
    }
    
  //construction and destruction
    /** Creates a ReadResultLogTask object, that can be asynchronously 
     * scheduled */
    ReadResultLogTask(ConfigReceiveTask parent2,TaskHolder module2)
    {
        owner = parent2;
        holder = module2;
    }
}
