package prirono;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import prirono.client.ClientLog;
import prirono.util.DateOnly;
import prirono.util.StringFormat;
import prirono.util.FileUtil;
import prirono.util.BooleanFlag;
import prirono.util.TextBuffer;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;

public final class RotatingLogger extends Monitor implements LogSink {

  @Override
  public void write(final LogRecordPacket packet) {
    // The level filter runs before the lock is taken. The low seven bits of the code are compared
    // against maxloglevel, which defaults to 100.
    if((packet.getCode()&0x7f)>maxLevel) {
      return;
    }
    synchronized(lock) {
      if(!enabled.get()) {
        return;
      }
      boolean newFile=false;
      if(writer == null) {
        if(!openFile(false)) {
          return;
        }
        // A file opened after a rotation triggers initLogging once the first line has been written
        // to it.
        newFile = rotationIndex!=0;
      }
      try {
        loadStrings();
        buffer.clear();
        formatter.onMessage(strings, buffer,packet,timeOffset);
        strings.transform(buffer);
        if(buffer.length()==0) {
          return; // Nothing left to write
        }
        buffer.appendOrNull(lineSeparator);
        buffer.writeTo(writer);
        long time = System.currentTimeMillis();
        // Flushes at most once every 10 ms. A clock that moves backwards also forces a flush.
        if(lastFlush+10L<=time || time<lastFlush) {
          writer.flush();
          lastFlush = System.currentTimeMillis();
        }
        bytesWritten+=buffer.length();
        if(newFile) {
          ClientLog.initLogging();
        }
        // Rotation counts characters written. A rotationsize of 0 or less disables it, and the
        // default is 536870912.
        if(rotationSize>0 && bytesWritten>rotationSize) {
          ++rotationIndex;
          bytesWritten=0;
          closeFile();
        }
      } catch (IOException e) {
        // An I/O error closes the file, and the next write tries to open it again.
        Log2.logNoSpam( e+"{%]uYN"+bytesWritten, 138, "{%]Xqx","{%]Xqx");
        closeFile();
      }
    }
  }

  @Override
  public void sync() {
    synchronized(lock) {
      if(enabled.get() && writer!=null) {
        // Flush data to disk
        try {
          writer.flush();
        } catch (IOException e) {
          Log2.log( e, "{%]PjB", 138, "{%]Xqx");
          closeFile();
        }
      }
    }    
  }

  public RotatingLogger(long machineID, String logName, MessageHandler formatter, TimeSource2 offsetSource,AbstractXmlNode node) {
    machineId=machineID;
    this.name = logName;
    this.formatter = formatter;
    noDate = XmlValues.getBooleanDefault(node,"nodate",false);
    rotationSize = XmlValues.getLongOr(node,"rotationsize",536870912L);
    rotationCount = XmlValues.getInt(node,"rotationcount",10);
    maxLevel = XmlValues.getInt(node,"maxloglevel",100);
    // Wall-clock time minus the offset source's time, passed to the formatter with every packet.
    timeOffset = System.currentTimeMillis() - offsetSource.currentTime();
    stringsLoaded = !ReplacementTable.selfCheck();
    String path = node.getAttribute("logpath", (String) null);
    if(path == null) {
      logPath = "." + File.separator;
    } else {
      logPath = path + File.separator;
    }
    openFile(true); // first open
  }

  @Override
  public void close() {
    if(enabled.getAndSet(false)) {
      Log2.log((Object) "{%]/pO", 15, "{%]Xqx");
      synchronized(lock) {
        closeFile();
      }
    }
  }
  @Override
  public void flush() {
    
  }  

  private boolean openFile(boolean first) {
    closeFile();
    long now = System.currentTimeMillis();
    // Opens are limited to one per second, and writes inside that window are dropped. Because
    // lastRotate starts at Long.MIN_VALUE, the first open always passes.
    if(now < lastRotate + 1000L) {
      return false;
    }
    lastRotate = now;
    String prefix = "log_NORMAL_" +name;
    // Old files with this prefix are pruned to rotationCount before the new file is opened.
    FileUtil.pruneDirectory(new File(logPath),prefix,rotationCount);

    String date = "";
    if(!noDate)  {
      // The date comes from class load time, so all rotations in one run share it. Only the index
      // suffix changes, for example _yyyyMMdd_HHmmss_<machineID>_<index>.
      date = new DateOnly(startTime).format("_yyyyMMdd_HHmmss_") + this.machineId;
    }
    if(rotationSize > 0 ) {
      date = date +"_"+StringFormat.formatInt(rotationIndex) ;
    }
    String string = prefix +date+".txt";
    try {
      // The first open truncates the file. Later opens append to it.
      writer = new FileWriter(logPath + string,!first);
      return true;
    } catch (IOException e) {
      // Directory probably doesn't exist
      if(first) {
         // Only the first open creates missing directories.
         new File(logPath).mkdirs();
         try {
           writer = new FileWriter(logPath + string,!first);
           return true;
         } catch (IOException e1) {
           Log2.log((Object) ("{%]FGi" + logPath + string + "{%]2Rd"), 15, "{%]Xqx");
         }
      }
    }
    return false;
  }

  /**
   * Loaded lazily on first write and only once. On failure the error is logged, the default table
   * stays, and no retry is made.
   */
  public void loadStrings() {
    if(!stringsLoaded && !"android-sdk-1208150.strings".equals("unknown")) {
       stringsLoaded = true;
       try {
         strings = new ReplacementTable("android-sdk-1208150.strings");
       } catch(Exception e) {
         Log2.log((Object) ("{%]Q/r" + e), 15, "{%]Xqx");
       }         
    }
  }  

  private void closeFile() {
    if(writer != null) {
      try {
        writer.close();
      } catch (IOException e) {
      }
      writer = null;
    }
  }

  private static final long startTime = System.currentTimeMillis();
  private static final String lineSeparator = System.getProperty("line.separator");
  private final Monitor lock = Monitor.monitorOf(this);
  private final TextBuffer buffer = new TextBuffer(65536);    
  private final BooleanFlag enabled = new BooleanFlag(true);
  private TextTransform strings = TextTransform.defaultInstance;
  private long lastFlush;
  private FileWriter writer = null;
  private long lastRotate = Long.MIN_VALUE;  // Allows the first open right away
  private int bytesWritten=0, rotationIndex=0;
  private final int maxLevel,rotationCount;
  private final long machineId,timeOffset,rotationSize;
  private final String name,logPath;
  private final MessageHandler formatter;
  private final boolean noDate;
  private boolean stringsLoaded=false;
}
