/*
 * Deletes surplus directory entries whose names start with a prefix. pruneDirectory lists the
 * directory and does nothing if list() returns null. pruneFiles collects the matching names, logs,
 * sorts them with Comparisons.UNDERSCORE_ORDER and deletes from the front of that order. Nothing
 * is deleted when remaining is 0 or less, or when fewer than remaining names match.
 */
package prirono.util;

import java.io.File;

import prirono.Log2;
import prirono.collections.util.Comparisons;
import prirono.collections.util.RingDeque;

public final class FileUtil
{

  public static final File CURRENT_DIR = new File(".");

  // Deletes the oldest entries starting with prefix so that fewer than remaining are left.
  public static void pruneFiles(final File dir,
				final String[] files,
				final String prefix,
				final int remaining)
  { int i;
    String[] dirs = null;
    final RingDeque toMatch = new RingDeque(files.length);
    for (i = 0;i < files.length;i++) if (files[i].startsWith(prefix)) toMatch.add(files[i]);
    dirs = new String[toMatch.size()];
    toMatch.copyKeys(dirs);
    if (dirs != null && remaining > 0 && dirs.length >= remaining)
      {
        Log2.log((Object) ("{%]2JI" + dirs.length + "{%]bO0" + prefix + "{%]hm2" + dir.getAbsolutePath() + "{%]1vo"),
            15,"{%]kSQ");
        ArrayUtils.sort(dirs,Comparisons.UNDERSCORE_ORDER);
        // The bound is inclusive. With 5 matches and remaining 3, i runs from 0 to 2, so three
        // names go and two stay. Failed deletes are ignored.
        for (i = 0;
             i <= dirs.length-remaining;i++)
          new File(dir,dirs[i]).delete();
      }
  }
  
  public static void pruneDirectory(final File dir,
                                    final String prefix,
                                    final int remaining)
  { final String[] files = dir.list();
    if (files != null) pruneFiles(dir,files,prefix,remaining); }
  
}
