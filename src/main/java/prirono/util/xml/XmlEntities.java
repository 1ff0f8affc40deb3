/*
 * Builds two static tables for the five predefined entities when the class loads. One maps each
 * name to its Character and the other maps each character back to its name; the parser seeds its
 * entity table from the first.
 */
package prirono.util.xml;

import prirono.collections.util.ArrayMap;
import prirono.collections.util.MapCollection;
import prirono.util.StringFormat;

/** The five predefined XML entities, by name and by character.
 */
public final class XmlEntities {
  public final static MapCollection entityByName;
  public final static MapCollection nameByEntity;
  static {
    ArrayMap names = new ArrayMap();
    ArrayMap namesByChar = new ArrayMap();
    // Each item is the character followed by its entity name, so "<lt" maps lt to '<' and '<' to
    // lt.
    for (String s:StringFormat.split("<lt,>gt,&amp,'apos,\"quot",',',false)) {
      Character cname = s.charAt(0);
      String sname = s.substring(1).intern();
      names.put(sname,cname);
      namesByChar.put(cname,sname);
    }
    entityByName = names;
    nameByEntity = namesByChar;
  }
}
