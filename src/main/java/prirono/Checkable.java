package prirono;

/**
 * Session listener that also reports readiness through isReady6.
 */
public interface Checkable extends SessionListener {
	
    boolean isReady6();
}
