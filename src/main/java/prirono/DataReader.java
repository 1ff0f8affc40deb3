package prirono;

import prirono.util.ArrayUtils;
import prirono.util.ByteReader;
import prirono.util.RingBuffer;

public final class DataReader extends SizedCache
{
    private boolean inCallback;
    private final AbstractRequest request;

    private void readBody()
    {
        cacheEntry = request.getConnection();
        long length = cacheEntry.getContentLength();
        // A declared length above maxSize is refused before validation. A negative length,
        // meaning unknown, passes this check.
        if (length > maxSize)
        {
            Log2.log((Object)("{%]asa" + this + "{%]ZQw" + length + "{%]CUG"), 12, "{%]ZSx");
            applyState(40133);
        }
        else if (length == 0L)
        {
            cacheEntry.setBody((byte[])ArrayUtils.EMPTY_BYTES);
            applyState(40001);
        }
        else
        {
            if (store != null)
            {
                inCallback = true;
                if (!store.matches(cacheEntry))
                {
                    applyState(inCallback ? 40018 : 40036);
                    return;
                }
                if (!inCallback)
                {
                    Log2.log((Object)("{%]oY7" + store + "{%]uWl"), 5, "{%]ZSx");
                    applyState(40025);
                    return;
                }
                inCallback = false;
            }
            // maxSize is capped at 536870912 bytes (512 MiB) before the second check, so a known
            // length always fits in an int.
            if (maxSize > 536870912L) {
                maxSize = 536870912L;
            }
            if (length > maxSize)
            {
                Log2.log((Object)("{%]v+p" + this + "{%]tCY"), 12, "{%]ZSx");
                applyState(40133);
            }
            else
            {
                BodyFetchTask task;
                // A known length gets an exactly sized buffer and completes with 40001. An unknown
                // length gets a growable buffer bounded by maxSize and completes with 40103.
                if (length >= 0L)
                {
                    int size = (int)length;
                    task = new BodyFetchTask(this, new RingBuffer(size), size, size, 40001);
                }
                else
                {
                    int size = (int)maxSize | 0x1;
                    task = new BodyFetchTask(this, new RingBuffer(), size, size, 40103);
                }
                attach((StatusListener2)task);
                task.start();
            }
        }
    }
    
    @Override
    public boolean isEnabled()
    {
        return true;
    }
    
    /**
     * The request the body is read from.
     */
    static ChannelHandle sourceOf(DataReader reader)
    {
        return reader.request;
    }

    static AbstractRequest requestOf(DataReader reader)
    {
        return reader.request;
    }
    
    @Override
    protected void begin()
    {
        request.status = policy;
        request.args = entries;
        request.callback = new ReadBodyTask(this);
        request.start();
    }
    
    @Override
    public String getName()
    {
        return request.getName();
    }
    
    static boolean invokeFinish(DataReader reader, int code)
    {
        return reader.applyState(code);
    }
    
    static boolean invokeHandleChild(DataReader reader, StateReader child, String message)
    {
        return reader.adoptResult(child, message);
    }
    
    public DataReader(AbstractRequest request)
    {
        super(request.timer, request.transport);
        this.request = request;
        attach(request);
    }
    
    @Override
    public String toString()
    {
        return request.describe("");
    }
    
    /**
     * Where a fully read body goes: the stored response.
     */
    static HttpResponse getSink(DataReader reader)
    {
        return reader.cacheEntry;
    }
    
    static HttpResponse responseOf(DataReader reader)
    {
        return reader.cacheEntry;
    }
    
    static void invokeReadBody(DataReader reader)
    {
        reader.readBody();
    }
}
