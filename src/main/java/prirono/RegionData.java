/*
 * Static store of address-range tables and lookups between countries and regions. The static block
 * fills countryToRegion and regionToCountries from space-separated lists. readTable parses CSV
 * lines of lower, upper, code and name into a StringTable, adding new codes and names to the maps
 * as it goes. loadTables reads the primary table from a file or else a classpath resource, and
 * only when that succeeds loads the secondary one with its gaps filled by "-" ranges.
 * checkForUpdate starts a background refresh only when fetchGate was clear and the last check time
 * is more than 15 minutes old.
 */
package prirono;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.ObjectSet;
import prirono.util.DynamicByteBuffer;
import prirono.util.EventSource;
import prirono.util.FileIO;
import prirono.util.BooleanFlag;
import prirono.util.MathUtil;
import prirono.util.ReadAheadInputStream;
import prirono.util.StringFormat;

/**
 * Maps address ranges to country codes, and country codes to regions.
 */

public final class
   RegionData
{
  private static StringTable primaryTable;

  private static StringTable secondaryTable;

  private static String sourceName;

  /**
   * Written only through setLoaded; isLoaded returns it after first triggering an update check.
   */
  private static boolean loaded = false;

  private static final BooleanFlag fetchGate = new BooleanFlag(false);

  private static final BooleanFlag secondaryGate = new BooleanFlag(false);

  /**
   * Long.MIN_VALUE makes the first checkForUpdate call due, because MIN_VALUE plus 900000 is still
   * far below any current time.
   */
  private static long lastCheckTime = Long.MIN_VALUE;

  /**
   * Stays -1 until a table is read from a file; tables read from a resource leave it unchanged.
   */
  private static long primaryModified = -1;

  private static long secondaryModified = -1;

  private static final ObjectHashMap countryToRegion = new ObjectHashMap(257);

  /**
   * Keys are either a region name mapped to its set of countries, or a single code mapped to a
   * one-element set holding itself.
   */
  private static final ObjectHashMap regionToCountries = new ObjectHashMap(257);

  /**
   * Holds the first name seen for each code in readTable; later lines with the same code do not
   * replace it.
   */
  private static final ObjectHashMap countryNames = new ObjectHashMap(257);

  private static final ThrowingTask updateCallback = new IpDataRefresher();

  public static final EventSource resolver = new EventSource();

  static
  {
    // Each string is a region name followed by its country codes; registerRegion splits it on
    // spaces.
    registerRegion("EUROPE AL AD AI AM AT AW AX AZ BY BE BA BG BV CH CS CY CZ DE DK EE ES FI FO FR GB GE GF GI GG GL GR GS HR HU IM IO IS IE IT JE LV LI LT LU ME MD MT MK MC MQ MS NC NL NO PF PL PT RE RO RS SM SK SI SE TC TF UA UK VA YT");
    registerRegion("ASIA AF BH BD BT KH CN IN ID IQ IL IR JP JO KR KP KZ KW KG LB MY MV MN NP OM PK PH QA RU SA SG LK TJ TH TR TM AE UZ YE VN BN MM SY LA TL MO");
    registerRegion("OCEANIA AU FJ KI MH FM NF NR NZ PN PW PG WS SB TO TV VU WF TW HK GU CK HM TK NU");
    registerRegion("NAMERICA AG BS BB BZ CA CR CU DO DM SV GD GT HT HN JM MX NI PA LC VC TT US BM PR VI AN GP KY KN MP UM AS VG");
    registerRegion("SAMERICA AR BO BR CL CO EC GY PY PE SR UY VE FK");
    registerRegion("AFRICA DZ AO BJ BW BI BF CD CM CV CF CI TD LY KM CG DJ EG GQ ER ET GA GM GH GN GW KE LS LR MG MW ML MR MU MA MZ NA NE NG RW ST SN SC SL SO ZA SD SZ TG TN UG ZM ZW TZ");
    registerRegion("ANTARCTICA AQ");
    // Maps the placeholder code "-" to region "-", the same code that complementTable gives
    // unassigned ranges.
    registerRegion("- -");
  }

  private static final StringTable
    readTable(
      final InputStream stream)
      throws java.io.IOException,
        NumberFormatException
  {
    ReadAheadInputStream reader = new ReadAheadInputStream(stream, 1048576);
    // Initial capacity assumes about 32 bytes per line, e.g. 320000 bytes available gives room for
    // 10000 entries.
    StringTable table = new StringTable(reader.available() / 32);
    DynamicByteBuffer buffer = new DynamicByteBuffer(256);

    boolean foundQuoted = false;

    int number = 0;

    while (reader.isEnded() == false)
    {
      ++number;

      buffer.reset();
      reader.readUntil(buffer, '\n');

      // An empty read at end of stream means the data ended with a newline, so the loop stops
      // without parsing it.
      if (buffer.remaining() == 0 && reader.isEnded())
      {
        break;
      }

      final String[] values = StringFormat.split(buffer.toStringUtf8(), ',', true);

      // A line needs lower, upper, code and name fields; any shorter line, even a blank one
      // mid-file, aborts the whole read.
      if (values.length < 4)
      {
        Log2.log((Object) ("{%]F4E" + number + "{%]Zce" + buffer.toStringUtf8()), 10, "{%]AxX");
        throw new IOException("Could not parse line " + number + ":" + buffer.toStringUtf8());
      }

      final long lower = Long.parseLong(StringFormat.unquote(values[0]));
      final long upper = Long.parseLong(StringFormat.unquote(values[1]));
      final String code = StringFormat.unquote(values[2]);

      table.add((int)lower, (int)upper, code);

      // Codes missing from every registered region still get a one-element set, so lookups by code
      // work for them too.
      if (regionToCountries.containsKey(code) == false)
      {
        final ObjectSet countries = new ObjectSet(1);
        countries.add(code);
        regionToCountries.put(code, countries);
      }

      if (countryNames.containsKey(code) == false)
      {
        String name = StringFormat.unquote(values[3]);

        int j = 4;

        // A quoted name may contain commas, so rejoin the split parts
        while (name.length() != 0 && name.charAt(0) == '"' && j < values.length)
        {
          name = StringFormat.unquote(name + "," + values[j]);
          ++j;
        }

        // A name that still starts with a quote after every field was rejoined has its outer
        // characters stripped, and the case is logged and changes the final log level.
        if (name.length() != 0 && name.charAt(0) == '"')
        {
          foundQuoted = true;

          name = name.substring(1, name.length() - 1);

          Log2.log((Object) ("{%]1Uh" + number + "{%]U35" + name + "{%]ZAf"), 10, "{%]AxX");
        }

        if (name.length() != 0)
        {
          // Names are trimmed and interned, so codes with the same name share one String.
          countryNames.put(code, name.trim().intern());
        }
      }
    }

    table.trim();

    if (foundQuoted)
    {
      Log2.log((Object) ("{%]JLS" + table.size()), 5, "{%]AxX");
    }
    else
    {
      Log2.log((Object) ("{%]MiY" + table.size()), 20, "{%]AxX");
    }

    return table;
  }

  private static StringTable
    complementTable(
      final StringTable primaryTable)
  {
    // With no primary data the result is a single range from 0 to -1 (all bits set, the top of the
    // unsigned range) labelled "-".
    if (primaryTable == null || primaryTable.size() == 0)
    {
      final StringTable result = new StringTable(1);
      result.add(0, -1, "-");
      return result;
    }

    final StringTable idTable = new StringTable(primaryTable.size() * 2);

    int lower = 0;

    for (int i = 0; i < primaryTable.size(); ++i)
    {
      // Unsigned comparison keeps ranges above 0x7FFFFFFF in order; any gap before entry i becomes
      // a "-" range.
      if (MathUtil.isLessUnsigned(lower, primaryTable.offsetAt(i)))
      {
        idTable.add(lower, primaryTable.offsetAt(i) - 1, "-");
      }

      idTable.addFrom(primaryTable, i);

      // The next gap starts one past this entry's lengthAt value. Example: entries 10..19 and
      // 30..39 yield gap 0..9, the entry, gap 20..29, the entry, and finally 40..-1.
      lower = primaryTable.lengthAt(i) + 1;
    }

    // A lower of 0 here means the last entry wrapped past the top, so no trailing range is added.
    if (lower != 0)
    {
      idTable.add(lower, -1, "-");
    }

    return idTable;
  }

  /**
   * Returns when the primary table file was last modified.
   */

  static long getPrimaryModified()
  {
    return primaryModified;
  }

  private static final StringTable
    loadTable(
      final File file,
      final String resource)
  {
    // The file is tried first; a null file or any parse or I/O failure falls through to the
    // classpath resource.
    if (file != null)
    {
      FileInputStream stream = null;

      try
      {
        try
        {
          stream = new FileInputStream(file);

          return readTable(stream);
        }
        catch (final NumberFormatException exception)
        {
          Log2.log(exception, "{%]uPL" + file, 12, "{%]AxX");
        }
        catch (final IOException exception)
        {
          Log2.log(exception, "{%]Bs7" + file, 12, "{%]AxX");
        }
      }
      finally
      {
        // Runs after the return in the try block as well, so the file stream is closed on success
        // too.
        FileIO.closeStream(stream);
      }
    }

    Log2.log((Object) ("{%]KJn" + file + "{%]nhn" + resource), 12, "{%]AxX");

    InputStream stream = null;

    try
    {
      // getSystemResourceAsStream returns null when no such resource exists; that case is logged
      // and the method returns null.
      stream = ClassLoader.getSystemResourceAsStream(resource);

      if (stream != null)
      {
        return readTable(stream);
      }
      else
      {
        Log2.log((Object) ("{%]K2e" + resource), 15, "{%]AxX");
      }
    }
    catch (final NumberFormatException exception)
    {
      Log2.log((Object) ("{%]UfC" + resource), 12, "{%]AxX");
    }
    catch (final IOException exception)
    {
      Log2.log((Object) ("{%]ifm" + resource), 12, "{%]AxX");
    }
    finally
    {
      FileIO.closeStream(stream);
    }

    return null;
  }

  private static void
    registerRegion(
      final String regions)
  {
    // The first token names the region. E.g. "ANTARCTICA AQ" maps AQ to ANTARCTICA, AQ to the set
    // {AQ}, and ANTARCTICA to {AQ}.
    final String[] countries = StringFormat.split(regions, ' ', false);

    final String name = countries[0];
    final ObjectSet countrySet = new ObjectSet(countries.length);

    for (int j = 1; j < countries.length; ++j)
    {
      final String entry = countries[j];
      countrySet.add(entry);
      countryToRegion.put(entry, name);

      final ObjectSet set = new ObjectSet(1);
      set.add(entry);
      regionToCountries.put(entry, set);
    }

    regionToCountries.put(name, countrySet);
  }

  private static void
    loadTables(
      final File file,
      final String resource,
      final File file2,
      final String resource2)
  {
    // The secondary table is loaded only after the primary succeeds; if the primary fails, both
    // tables keep their previous values.
    final StringTable table = loadTable(file, resource);

    if (table != null)
    {
      if (file != null)
      {
        primaryModified = file.lastModified();
      }

      primaryTable = table;

      final StringTable table2 = loadTable(file2, resource2);

      if (table2 != null && file2 != null)
      {
        secondaryModified = file2.lastModified();
      }

      // complementTable turns a null secondary table into one catch-all "-" range.
      secondaryTable = complementTable(table2);
    }
  }

  /**
   * Triggers an update check if one is due, and returns whether data has been loaded.
   */

  public static boolean
    isLoaded()
  {
    checkForUpdate();
    return loaded;
  }

  static BooleanFlag
    getFetchGate()
  {
    return fetchGate;
  }

  /**
   * Checks if it's time to refresh the data, and then triggers a refresh if so.
   */

  public static final void
    checkForUpdate()
  {
    // 15 * 60 * 1000 is 15 minutes in milliseconds. getAndSet claims the gate atomically, so of
    // several concurrent callers at most one starts a thread. This method never clears the gate or
    // updates lastCheckTime itself.
    if (System.currentTimeMillis() > (lastCheckTime + 15 * 60 * 1000) && fetchGate.getAndSet(true) == false)
    {
      new ManagedThread("{%]UFi",1,updateCallback).start();
    }
  }

  static void
    setLastCheckTime(
      final long time)
  {
    lastCheckTime = time;
  }

  static void
    reload(
      final File primaryFile,
      final String resourceName,
      final File file,
      final String resourceAddress)
  {
    loadTables(primaryFile, resourceName, file, resourceAddress);
  }

  static String
    getSourceName()
  {
    return sourceName;
  }

  static long
    getSecondaryModified()
  {
    return secondaryModified;
  }

  static BooleanFlag
    getSecondaryGate()
  {
    return secondaryGate;
  }

  static void
    setLoaded(
      final boolean loaded)
  {
    RegionData.loaded = loaded;
  }

  static StringTable
    getPrimaryTable()
  {
    return primaryTable;
  }
}
