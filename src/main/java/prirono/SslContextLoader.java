/*
 * Reads sslkey and sslcertificate entries under an sslconfig element into two alias maps while
 * constructing, then builds SSLContexts on request. createContext looks up one key alias plus
 * comma-separated trust aliases and passes the found XML nodes to SslContextBuilder. When the
 * static instance is set to another loader, every request goes to that loader instead.
 */
package prirono;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.CharTokenizer;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.RingDeque;
import prirono.util.LocatedException;
import prirono.util.StringFormat;
import prirono.util.xml.AbstractXmlNode;

public final class SslContextLoader {

  /**
   * Creates an {@link SSLContext} from the key and the trusted certificates named by the address.
   *
   * @param address supplies the key alias and the comma separated trust aliases
   * @return the created context, or null if the key or all trusts are missing
   */
  public SSLContext createContext(final SslSocketAddress address) throws IOException
  {
    // Delegates whenever a different loader is installed as the shared instance.
    if (instance != null && instance != this) return instance.createContext(address);
    final AbstractXmlNode keyXml = (AbstractXmlNode)keys.transform(address.keyAlias);
    final RingDeque trusts = new RingDeque(4);
    {
      // Each token's lookup result is added in alias order; "a,b" gives two entries.
      final CharTokenizer tokenizer = new CharTokenizer(address.trustAliases,',');
      while (tokenizer.hasMoreTokens()) trusts.add((AbstractXmlNode)certificates.transform(tokenizer.nextToken()));
    }
    Log2.log((Object)("{%]ZDv" + address.keyAlias + "{%]TE3" + keyXml + "{%]zt8" + address.trustAliases + "{%]TE3" + StringFormat.listToString(trusts)),15,"{%]nFY");
    // No SSLContext is built without a key entry or with an empty trust list.
    if (keyXml == null || trusts.size() == 0) {
      Log2.log((Object)("{%]RT5" + address + "{%]Om5\n"),15,"{%]nFY");
      return null;
    }
    return SslContextBuilder.createSslContext(keyXml,trusts);
  }

  public SslContextLoader(final AbstractXmlNode node) throws LocatedException { loadKeys(node); }

  /**
   * Both maps are cleared first, so loading replaces earlier entries. Entries without an alias are
   * skipped, and a repeated alias throws a LocatedException against the parent node.
   */
  private void loadKeys(final AbstractXmlNode node) throws LocatedException
  {
    keys.clear();
    certificates.clear();
    final AbstractXmlNode keyXml = node.findChild("sslconfig",null);
    if (keyXml == null) return;
    for (CollectionCursor it = keyXml.getChildren("sslkey").iterator();it.hasNext();) {
      final AbstractXmlNode child = (AbstractXmlNode)it.next();
      final String key = child.getAttribute("alias",null);
      if (key != null) {
        Log2.log((Object)("{%]4KY" + key + "{%]Zce" + child),15,"{%]nFY");
        if (keys.put(key,child) != null) throw new LocatedException(node,"Key " + key + " defined twice.");
      }
    }
    for (CollectionCursor it = keyXml.getChildren("sslcertificate").iterator();it.hasNext();) {
      final AbstractXmlNode child = (AbstractXmlNode)it.next();
      final String cert = child.getAttribute("alias",null);
      if (cert != null) {
        Log2.log((Object)("{%]74/" + cert + "{%]Zce" + child),15,"{%]nFY");
        if (certificates.put(cert,child) != null) throw new LocatedException(node,"\nTrust " + cert + " defined twice.");
      }
    }
  }

  private final ObjectHashMap keys = new ObjectHashMap(); // alias -> AbstractXmlNode

  private final ObjectHashMap certificates = new ObjectHashMap(); // alias -> AbstractXmlNode

  private static SslContextLoader instance; // when set, other loaders delegate to it
}
