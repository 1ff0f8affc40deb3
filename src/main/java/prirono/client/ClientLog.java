/*
 * Writes the client's startup log entries from one static settings object, which the static
 * initializer sets to a DefaultClientSettings before any static method can run. initLogging emits
 * three level-15 entries tagged "pinit". The first holds the settings name, version, bytes sent,
 * VM description and JVM arguments. The second holds a formatted timestamp of a fixed constant,
 * and the third holds the marker-wrapped key string built below.
 */
package prirono.client;

import prirono.Log2;
import prirono.sysinfo.SystemInfo;
import prirono.util.TimestampFormatter;

public final class ClientLog {
    /**
     * Private and assigned only in the static initializer, so every method here reads a
     * DefaultClientSettings named "java".
     */
    private static ClientSettings settings;

    public static void initLogging() {
        // Concatenating with the empty string turns the long into text; DefaultClientSettings
        // returns -1, which gives "-1".
        String bytesSent = "" + settings.getBytesSent();
        Log2.log((Object) ("{%]FY/" + settings.getName() +
                "{%]IYM" + settings.getVersion() +
                "{%]4k6" + bytesSent +
                "{%]Niz" + SystemInfo.describeVm() +
                "{%]lQo" + SystemInfo.getJvmArgs()),
            15, "pinit");
        Log2.log((Object) ("{%]cfs{%]1GE {%]9I7{%]ZQw{%]FXY{%]TEB" + TimestampFormatter.toDateTimeString(1345018770254L) + "{%]GGu{%]FXY"),
            15, "pinit");
        Log2.log((Object) getObfuscationKey(), 15, "pinit");
    }

    public static String getObfuscationKey() {
        String key = "@#$ Log obfuscation key " + "android-sdk-1208150.strings";
        return key + " $#@";
    }

    public static ClientSettings getSettings() {
        return settings;
    }

    /**
     * Follows the settings' isConnected, which is false for DefaultClientSettings, so this returns
     * false.
     */
    public static boolean isEnabled() {
        return settings.isConnected();
    }

    static {
        settings = new DefaultClientSettings();
    }
}
