/*
 * Holds build metadata in immutable fields, read either from a key/value collection or from fixed
 * literals, and renders it as an XML node built from a map keyed by the same upper-case names.
 * toString goes through that XML form.
 */
package prirono.build;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.util.TimestampFormatter;
import prirono.util.xml.XmlNode;

public final class BuildStamp {
  public static final String NODE_NAME="octoBuildStamp";
  public final long   when;
  public final String branch;
  public final String who;
  public final String jarname;
  public final String recipe;
  public final String version;
  public final String vWindowsDll;
  public final String vUnixDll;
  
  public BuildStamp(final MapCollection values) {
    Object temp;
    temp=values.transform("WHEN");
    // WHEN counts only when the stored value is a Long; a missing key or any other type, such as a
    // string, leaves when at 0.
    when=temp instanceof Long?((Long)temp).longValue():0;
    branch    =readString(values, "BRANCH");
    who       =readString(values,    "WHO");
    jarname   =readString(values,"JARNAME");
    recipe    =readString(values,"RECIPE");
    version   =readString(values, "VERSION");
    vWindowsDll=readString(values,"VWINDOWSDLL");
    vUnixDll  =readString(values,"VUNIXDLL");
  }
    
  public XmlNode toXml() {
    final ObjectHashMap values=new ObjectHashMap();
    // Zero and null fields are left out of the map, and when is written as a formatted date-time
    // string rather than the raw number.
    if (when!=0)         values.put("WHEN", TimestampFormatter.toDateTimeString(when));
    if (branch!=null)    values.put("BRANCH",branch);
    if (who!=null)       values.put("WHO",who);
    if (jarname!=null)   values.put("JARNAME",jarname);
    if (recipe!=null)    values.put("RECIPE",recipe);
    if (version!=null)   values.put("VERSION",version);
    if (vWindowsDll!=null) values.put("VWINDOWSDLL",vWindowsDll);
    if (vUnixDll!=null)    values.put("VUNIXDLL",vUnixDll);
    
    return new XmlNode(NODE_NAME, values);
  }
  
  /**
   * Prints the XML form of the fixed default stamp through toString.
   */
  public static void main(String[] args) {
    System.out.println(new BuildStamp());
  }
  /**
   * Fills every field with a fixed literal instead of reading a collection.
   */
  public BuildStamp() {
    when=1345018770254L;
    branch = "HEAD";
    who    = "builder";
    jarname    = "android-sdk";
    recipe     = "android-sdk (dalvik)";
    version    = "1208150";
    vWindowsDll= "1208090";
    vUnixDll   = "1208090";
  }
  
  @Override
  public String toString() {
    return toXml().toString();
  }
  
  /** Looks the key up as given, then in lower case. */
  private static String readString(final MapCollection values, final String key) {
    Object temp=values.transform(key);
    if (temp==null) temp=values.transform(key.toLowerCase());
    // Any non-null value is converted with toString, so entries that are not strings are accepted;
    // a key absent under both spellings gives null, which toXml then omits.
    return temp==null?null:temp.toString();
  }
}
