package prirono;

import prirono.util.xml.AbstractXmlNode;

/**
 * Interface for the debug log.
 */
public interface DebugLog {
	/**
	 * This interface does not fix the unit of the returned value.
	 */
	long getDebugMask();
    
    /**
     * Set the log level
     * @param newThreshold new log level
     */
    void recordLevel(int newThreshold);
    
    /**
     * Insert log message
     * @param source source object
     * @param message message to record
     * @param level logging level
     * @param component component name
     */
    void log(Object source, String message, int level, String component);
    
    /**
     * Insert log message with additional data
     * @param source source object
     * @param message message to record
     * @param level logging level
     * @param component component name
     * @param data additional data
     */
    public void logNoSpam(Object source, String message, int level, String component, Object data);
    
    /**
     * Logs the given address provider.
     */
    void setContext(AddressProvider provider);

    /**
     * Log XML node
     * @param node
     */
    void setConfig(AbstractXmlNode node);

	/**
	 * Pushes out any log output still held.
	 */
	void stop();
}
