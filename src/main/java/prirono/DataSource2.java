package prirono;

/**
 * Exposes a count of entries, plus a name, a value and an offset for each index.
 */
public interface DataSource2 
{
    public String getName2();
    public String getNameAt(int i);
    public int size();
    public long getValueAt(int i);
    public long getOffset(int i);
}
