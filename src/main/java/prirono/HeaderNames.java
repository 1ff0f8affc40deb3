/*
 * Header names on the wire, each a shared HttpHeaderName with the "Prirono-" prefix. Interface
 * fields are implicitly public static final, so any implementing class reads them unqualified.
 */
package prirono;

public interface HeaderNames {

  /**
   * Each constant is built once, when the interface is initialized, and shared by every class that
   * reads it.
   */
  HttpHeaderName typeHeader = HttpHeaderName.of("Prirono-Type");
  HttpHeaderName clientHeader = HttpHeaderName.of("Prirono-Client");
  HttpHeaderName variantHeader = HttpHeaderName.of("Prirono-Variant");
  HttpHeaderName programTypeHeader = HttpHeaderName.of("Prirono-ProgramType");
  HttpHeaderName platformHeader = HttpHeaderName.of("Prirono-Platform");
  HttpHeaderName update2Header = HttpHeaderName.of("Prirono-Update2");
  HttpHeaderName hashHeader = HttpHeaderName.of("Prirono-Hash");
  HttpHeaderName senderHeader = HttpHeaderName.of("Prirono-Sender");
  HttpHeaderName versionHeader = HttpHeaderName.of("Prirono-Version");
  HttpHeaderName suaVersionHeader = HttpHeaderName.of("Prirono-SuaVersion");
  HttpHeaderName serverNumberHeader = HttpHeaderName.of("Prirono-ServerNumber");
  HttpHeaderName sequenceHeader = HttpHeaderName.of("Prirono-Sequence");
  HttpHeaderName lMaskHeader = HttpHeaderName.of("Prirono-LMask");
  HttpHeaderName lMaskVersionHeader = HttpHeaderName.of("Prirono-LMaskVersion");
  HttpHeaderName lMaskKeyHeader = HttpHeaderName.of("Prirono-LMaskKey");
  HttpHeaderName receiverHeader = HttpHeaderName.of("Prirono-Receiver");
  HttpHeaderName lLevelHeader = HttpHeaderName.of("Prirono-LLevel");

}
