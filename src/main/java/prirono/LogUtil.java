package prirono;

import prirono.sysinfo.SystemInfo;
import prirono.collections.util.ObjectHashMap;
import prirono.util.BitUtil;
import prirono.util.StringFormat;
import prirono.util.TextBuffer;
import prirono.util.xml.XmlNode;

/**
 * Helps the log instance with formatting of the log buffer.
 *
 */
public final class LogUtil
{
    /** Returns a string representation of the level in the low bits of the specified int,
     * or UNDEFINED with the value if the level is unknown */
    public static String levelName(int level)
    {
        String name = null;

        // Only the low 7 bits pick the name, since the higher bits are flags such as 0x800 and
        // 0x10000; e.g. 0x805 gives ERROR, but an unknown level prints the full value, flags
        // included.
        switch (level&0x7f)
        {
        case 5:   name="ERROR";       break;
        case 10:  name="WARNING";     break;
        case 12:  name="PROBLEM";     break;

        case 15:  name="INFO";        break;
        case 100: name="UNIMPORTANT"; break;
        case 20:  name="DEBUG";       break;
        default:
            name = "UNDEFINED("+level+")";
            break;
        }

        return name;
    }

    public static void writeHeader(TextTransform decorators,TextBuffer s,String category,String levelName,int level)
    {
        // Capacity 29 fits the padded header: 1 for the bracket, 15 for category and level, and 3
        // for the closing text.
        TextBuffer b = new TextBuffer(29);

        b.putChar('[');
        if (category!=null) b.appendOrNull(category);
        decorators.transform(b);
        // Pads the text after '[' to 10 characters; e.g. category "net" gives 7 spaces, so the
        // level name starts at index 11.
        b.appendRepeated(' ', Math.max(0,10-(b.length()-1)));

        if (levelName!=null) b.appendOrNull(levelName);
        decorators.transform(b);
        // Pads the text after '[' to 15 characters; e.g. "INFO" after the padded "net" gets 1
        // space.
        b.appendRepeated(' ', Math.max(0,15-(b.length()-1)));

        b.appendOrNull("]  ");

        // Flag 0x10000 turns the message into one line first, so the next step finds no newline to
        // replace.
        if ((level&0x10000)!=0)
            s.insertAfterEach('\n',SPACE);

        // Each newline is replaced by the header buffer, and the header is also inserted before
        // the first line below.
        s.insertAfterEach('\n',b);

        //Insert header before text
        s.insertBuffer(0,b);

        //Draws a rule at top and end of text, if so desired
        if ( (level&0x800)!=0 )
        {
            // Flag 0x800 puts RULE above and below the text; a newline is ensured so the lower
            // rule starts on its own line.
            s.insertBuffer(0,LogUtil.RULE);
            if (s.lastChar()!='\n') s.putChar('\n');
            s.appendBuffer(LogUtil.RULE);
            // Removes the last character of the appended rule, the end of its final line
            // separator.
            s.dropLast(1);
        }
    }

    private static final TextBuffer SPACE = new TextBuffer(" ");

    public static final int reversedTopNibble(int value)
    {
        // Reversing all 32 bits and keeping the low 4 yields the top 4 input bits in reverse
        // order; e.g. 0x80000000 gives 1 and 0x10000000 gives 8.
        value = BitUtil.reverseBits(value,32);

        return value&15;
    }

    /** Builds an xml configuration file based on the parameters supplied to this method
    * @param o true to enable the console
    * @param e the nostdout setting of the console
    * @param f true to enable the log file
    * @param logFullPath path and filename of the log file
    * @param s true to enable the log server
    * @param bandwidth the rate limit
    * @param mask the logged categories
    */
    public static XmlNode buildConfigXml(
            boolean o, boolean e, boolean f,
            String logFullPath, boolean s,
            int bandwidth, long mask)
    {
        XmlNode root = new XmlNode("log");
        root.setAttribute("type","NORMAL");
        root.setAttribute("ratelimit",""+bandwidth);
        root.setAttribute("mask",""+mask);

        // Child elements are added only when some output is enabled; otherwise the root holds just
        // type, ratelimit and mask.
        if ( o || f || s)
        {
            XmlNode server = new XmlNode("server");
            server.setAttribute("useold","true");
            server.setAttribute("enabled",""+s);
            root.addChild(server);

            XmlNode oe = new XmlNode("console");
            oe.setAttribute("enabled",""+o);
            oe.setAttribute("nostdout",""+e);
            root.addChild(oe);

            XmlNode file = new XmlNode("file");
            file.setAttribute("enabled",""+f);

            // logpath is left out when no path is given.
            if (logFullPath!=null)
            {
                file.setAttribute("logpath",logFullPath);
            }

            root.addChild(file);
        }

        return root;
    }

    /**
     * Creates the standard log URL
     * @param dnsResolver host lookup object.
     * @return a resource locator for the log server.
     */
    public static Url createLogSink(AddressProvider dnsResolver)
    {
        ObjectHashMap params=new ObjectHashMap();
        LinkUri resourcePath = new LinkUri("/log/normal/", params);

        // Host "log" on port 80, as built by the resolver.
        HostPort log = dnsResolver.createAddress("log",80,false);

        return new Url("http",log,resourcePath);
    }

    /** returns a string combined from a dump of relevant system properties and info concerning the callers JVM.
     * Used for logging the environment that the caller is running in.
     * @return the string of system info, including the JVM configuration */
    public static String systemInfo()
    {
        TextBuffer out = new TextBuffer();

        out.appendOrNull("System properties:\n");

        // The five property names are passed as one comma-separated string.
        out.appendOrNull(StringFormat.propertiesToString(System.getProperties(), true,
        		"java.io.tmpdir,"+
        		"line.separator,"+
				"user.name,"+
				"user.dir,"+
				"user.home"
        ));

        out.appendOrNull("JDK build: ").appendOrNull(prirono.sysinfo.SystemInfo.describeVm()).appendChar('\n');
        out.appendOrNull("JVM args: ").appendOrNull(prirono.sysinfo.SystemInfo.getJvmArgs());

        return out.toString();
    }

    public static boolean isOwnLog(HttpResponse response)
    {
        // The receiver header alone is enough; otherwise the server header or the protocol must
        // start with "examplevendor", case ignored.
        boolean found = response.getHeaderValue(HeaderNames.receiverHeader) != null;

        if (!found)
        {
            String server = response.getHeaderValue(HttpHeaderName.server);
            if (server == null || !server.toLowerCase().startsWith("examplevendor"))
            {
                String protocol = response.getVersion();
                if ( protocol==null || !protocol.toLowerCase().startsWith("examplevendor"))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /** Builds an array of log urls
     * @return the result*/
    public static Url[] createSinks(AddressProvider resolver) 
    {
        return new Url[] { createLogSink(resolver) };
    }

    /** Used for an emphasized line filled with stars, in LOG messages*/
    private static final TextBuffer RULE = new TextBuffer(72);

    static
    {
        // One line is 17 stars and the separator; each self-append doubles RULE, so with a
        // one-character separator it ends as 4 lines of 18 characters, filling the capacity of 72.
        RULE.appendRepeated('*',17)
           .appendOrNull(System.getProperty("line.separator"));
        RULE.appendBuffer(RULE);
        RULE.appendBuffer(RULE);
    }
}
