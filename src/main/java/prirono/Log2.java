/*
 * Static front over a single LogController; every call forwards to it. Overloads taking a String
 * locus set bit 0x200 in the level, overloads taking an Object locus pass the level unchanged, and
 * the logSelf forms use the locus as its own spam filter.
 */
package prirono;

import prirono.util.xml.XmlNode;

public final class Log2 implements Capability
{
    /**
     * Created once at class load and shared by every caller.
     */
    private static final DebugLog logger = new LogController();


    public static void log(String customLocus, int level)
    {
        // Logs with no format and no spam tag.
        Log2.logger.log(customLocus, (String)null, level | 0x200, (String)null);
    }

    public static void log(Object locus, int level, String format)
    {
        Log2.logger.log(locus, (String)null, level, format);
    }

    public static long debugMask()
    {
        return Log2.logger.getDebugMask();
    }

    public static void stop()
    {
        Log2.logger.stop();
    }

    public static void logNoSpam(Object locus, int level, String format,
        Object spamFilter)
    {
        Log2.logger.logNoSpam(locus, (String)null, level, format, spamFilter);
    }

    public static void logNoSpam(Object locus, String spamTag, int level,
        String format, Object spamFilter)
    {
        Log2.logger.logNoSpam(locus, spamTag, level, format, spamFilter);
    }

    public static void log(String customLocus, String spamTag, int level, String
        format)
    {
        Log2.logger.log(customLocus, spamTag, level | 0x200, format);
    }

    public static void log(String customLocus, int level, String format)
    {
        Log2.logger.log(customLocus, (String)null, level | 0x200, format);
    }

    public static void log(Object locus, String spamTag, int level,
        String format)
    {
        Log2.logger.log(locus, spamTag, level, format);
    }

    /**
     * Same as logNoSpam with no spam tag and the locus as the filter.
     */
    public static void logSelf(Object locus, int level, String format)
    {
        Log2.logNoSpam(locus, (String)null, level, format, locus);
    }

    public static void setContext(AddressProvider pipeline)
    {
        Log2.logger.setContext(pipeline);
    }

    /**
     * Packs the separate settings into one XML config node and hands it to the logger.
     */
    public static void logConfig(boolean enableConsole, boolean consoleNoStdout,
        boolean enableFile, String logFullPath, boolean enableServer,
        int rateLimit, long mask)
    {
        XmlNode config = LogUtil.buildConfigXml(enableConsole,
            consoleNoStdout, enableFile, logFullPath, enableServer,
            rateLimit, mask);

        Log2.logger.setConfig(config);
    }

    public static void logSelf(Object locus, String spamTag, int level,
        String format)
    {
        Log2.logNoSpam(locus, spamTag, level, format, locus);
    }

    /**
     * Logs at level 5 when a logger exists.
     */
    public static void logError(Object locus, String spamTag, String format)
    {
        // Without a logger, writes to standard error: the spam tag, not the format, and then the
        // locus.
        if (Log2.logger != null)
            Log2.logger.log(locus, spamTag, 5, format);
        else
        {
            System.err.println("ERROR during init: " + spamTag);
            System.err.println(locus);
        }

    }

    public static void recordLevel(int level)
    {
        Log2.logger.recordLevel(level);
    }
}
