/*
 * Picks the platform provider once, during class initialisation, from the java.version and
 * java.vendor properties, and hands that same instance to every caller of getProvider.
 */
package prirono.sysinfo;

import prirono.Log2;

public final class PlatformHolder {
  private static final SystemInfoBase provider;
  
  static {
    final String
      version=System.getProperty("java.version"),
      vendor =System.getProperty("java.vendor");
    try {
      final Class<?> implementation;
      
      // Version 1.5 loads f and 1.6 loads prirono.j.g; any other version loads e when the vendor
      // mentions android, and otherwise logs the pair and falls back to f.
      if (version.startsWith("1.5"))
        implementation=Class.forName("prirono.sysinfo.f");
      else if (version.startsWith("1.6"))
        implementation=Class.forName("prirono.j.g");
      else
        if (vendor.toLowerCase().contains("android"))
          implementation=
              Class.forName("prirono.sysinfo.e");
        else {
          Log2.log("{%]2/x"+version+" "+vendor,12,"{%]rYW");
          implementation=Class.forName("prirono.sysinfo.f");
        }
      provider=(SystemInfoBase)implementation.newInstance();
    } catch (Exception e) {
      // Wrapping the exception in a runtime exception aborts class initialisation, so a failed
      // lookup or instantiation makes the first use of this class fail instead of leaving provider
      // unset.
      throw new RuntimeException(e);
    }
  }
    
  public static final SystemInfoBase getProvider() {
    return provider;
  }
}
