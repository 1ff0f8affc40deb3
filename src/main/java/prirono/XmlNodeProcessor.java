package prirono;

import prirono.util.ByteSequence;
import prirono.util.RingBuffer;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNode;

/**
 * Serializes the XML nodes it receives and writes them to a channel, and
 * registers a reader on the same channel.
 */
public class XmlNodeProcessor extends SequentialTaskRunner implements XmlConsumer//
{

	/**
	 * The local copy of data not yet sent to the network.
	 */
	private RingBuffer output;

	/**
	 * Writes {@link #output} to the channel.
	 */
	private StreamWriter writer;

	/**
	 * The next destination of XML data.
	 */
	private XmlConsumer listener;

	/**
	 * Buffers the input, starting with any prefix already read
	 */
	private final RingBuffer input;

	/**
	 * Reader registered on the channel
	 */
	private final Stoppable readListener = new XmlMessageReader(
			this);

	/**
	 * The channel we talk over
	 */
	public final ChannelHandler channel;

	/**
	 * Tag used for logging
	 */
	private String logTag;

	/**
	 * Creates a new instance, taking the prefix that might
	 * already have been read.
	 * 
	 * @param i
	 * @param pre
	 *            data already read, may be null
	 * @param channel
	 * @param threadDebug
	 *            tag used for logging
	 */
	public XmlNodeProcessor(Program i, ByteSequence pre, ChannelHandler channel,
			String threadDebug) {
		super(i);
		this.channel = channel;
		logTag = threadDebug;
		input = new RingBuffer();
		// Bytes read before this task existed sit ahead of anything read later.
		if(pre!=null){
			input.writeAllFrom(pre);
		}
		// The channel belongs to this task from construction on.
		attach(channel);
	}

	/**
	 * Set the listener to forward to.
	 * 
	 * @param xmlListener
	 *            where to send parsed XML
	 */
	public final void setListener(XmlConsumer xmlListener)//
	{
		listener = xmlListener;
	}

	static RingBuffer getInputBuffer(XmlNodeProcessor processor) {
		return processor.input;
	}

	static XmlConsumer getListener(XmlNodeProcessor processor) {
		return processor.listener;
	}

	@Override
	protected final void onStart()//
	{
		// The output buffer and the writer are made on start, not in the constructor.
		output = new RingBuffer();
		writer = new StreamWriter(channel, output);
		// The writer leaves the channel open when it is done, because this task owns the channel.
		writer.setCloseOnDone(false);
		attach(writer);
		// The reader is registered only once output exists, so replies can be queued.
		channel.setReadHandler(readListener);
		writer.start();
	}

	/**
	 * Queues the node for sending.
	 * 
	 * @param node
	 */
	@Override
	public final void accept(final XmlNode node) {
		// Nodes given to an inactive task are dropped silently.
		if (isActive() == false) {
			return;
		}

		final String t = node.toXmlString(2);

		if (shouldWarn(t, node)) {
			Log2.log((Object) (//
					"{%]8h0\n" + node), 15, logTag);
		}

		// Text is queued before the flush, so the size check below measures what is still unsent
		// after flushing.
		output.writeCString(t);

		writer.flush();

		// fail when too much is left unsent
		if (output.length() > 10 * 1024 * 1024) {
			Log2.log((Object) (//
					"{%]BSQ" + output.length() + "{%]a83"), 138,
					logTag);
			applyState(40029);
		}

	}

	@Override
	public final void onStatus(Outcome x) {
		// The writer is cancelled before the base finish runs.
		writer.cancel();
		super.onStatus(x);
	}

	/**
	 * <p>
	 * Analyze this message. Sub classes may override this.
	 * </p>
	 * 
	 * @param tag
	 *            the serialized node
	 * @param node
	 *            the node itself
	 * 
	 * @return true if the node should be logged as a warning; it is sent
	 *         either way
	 */
	public boolean shouldWarn(String tag, final XmlNode node) {

		return false;
	}

	static String getLogTag(XmlNodeProcessor processor) {
		return processor.logTag;
	}

	static boolean reportFailure(XmlNodeProcessor processor, int code) {
		return processor.applyState(code);
	}
}
