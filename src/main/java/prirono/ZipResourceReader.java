package prirono;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import prirono.util.FileIO;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

public final class ZipResourceReader
{
	private final File file;

	public byte[] readEntry(String name)
	{
		byte[] bytes = null;
		ZipInputStream zstream = null;
		try
		{
			RingBuffer buffer = new RingBuffer();
			// The whole file is loaded into memory before the zip stream is opened over it.
			FileIO.readInto(buffer, this.file, 5 * 1024 * 1024);
			zstream = new ZipInputStream(buffer.toStream());
			ZipEntry ent;
			while ((ent = zstream.getNextEntry()) != null)
			{
				// Entries are scanned in order, and the first exact name match wins.
				if (ent.getName().equals(name))
				{
					bytes = FileIO.readBytes(zstream, (int)ent.getSize());
					break;
				}
			}
			// ent is null here only if the scan ran out without a match.
			if (ent == null)
				Log2.log((Object)("{%]TJz" + name), 10, "{%]gdN");
		}
		catch (IOException ioexc)
		{
			Log2.log(ioexc, "{%]q/C" + name, 138, "{%]gdN");
		}
		finally
		{
			FileIO.closeStream(zstream);
		}
		return bytes;
	}

	/**
	 * Returns null when the entry is missing, unreadable or fails to parse.
	 */
	public XmlNode readXml(String name)
	{
		XmlNode node = null;
		byte[] bytes = this.readEntry(name);
		if (bytes != null)
		{
			try
			{
				node = XmlParser.parseBytes(bytes);
			}
			catch (LocatedException exc)
			{
				Log2.log(exc, "{%]F5W" + name, 138, "{%]gdN");
			}
		}
		return node;
	}

	public ZipResourceReader(File zf)
	{
		this.file = zf;
	}
}
