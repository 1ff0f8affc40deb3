package prirono;

/**
 * provide the ability to create a {@link EventTarget} instance
 * for given {@link Program}.
 */
public interface ServiceFactory {

    /**
     * @param executor the Program for which the EventTarget is created.
     * @return the created EventTarget. 
     */
    public EventTarget create(Program executor);

}
