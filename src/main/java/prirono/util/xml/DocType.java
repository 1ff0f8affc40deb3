/*
 * Public and system identifiers of one external id, plus where it began.
 */
package prirono.util.xml;

import prirono.util.TextSource;

public final class DocType {
  TextSource baseUri;
  public String publicId;
  public String systemId;
}
