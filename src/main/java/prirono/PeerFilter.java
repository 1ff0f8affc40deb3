package prirono;

/**
 * Filter on scheduled tasks, with separate accept and reject checks.
 */
public interface PeerFilter extends Endpoint2 {
    boolean accepts(final ScheduledTask task);
    
    boolean rejects(final ScheduledTask task);
    
    boolean getRootKind();
}
