package prirono;

/**
 * Exposes a count of entries, plus a name, format flags and a value for each index.
 */
public interface StatisticsSource 
{
    public String getName2();
    public String getNameAt(int i);
    public int size();
    public long getFormatFlags(int i);
    public long getStatValue(int i);
}
