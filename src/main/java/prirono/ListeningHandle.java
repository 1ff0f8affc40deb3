/*
 * Pairs a channel's route information with a port and an attached object, as a result that reports
 * the port as its result code, the attachment as its value and itself as its second value. The
 * two-argument constructor takes port and attachment from another KeyedValue's result code and
 * second value.
 */
package prirono;

import prirono.util.TextAppender;
import prirono.util.TransformBase;

public final class ListeningHandle extends TransformBase implements ResultSource, KeyedValue {

	ListeningHandle(final AbstractChannel channel, KeyedValue face) {
		this(channel, face.getResultCode(), face.getValue2());
	}

	@Override
	public Object getValue() {
		return attachment;
	}

	@Override
	public Object getValue2() {
		return this;
	}
	
	@Override
	public int getResultCode() {
		return port;
	}

	ListeningHandle(AbstractChannel channel, int port, Object val2) {
		this.address = channel.getRouteInfo();
		this.port = port;
		attachment = val2;
	}

	@Override
	public void appendDescription(TextAppender sb) {
		sb.appendOrNull("(listening on ").appendObject(address).appendChar(')');
	}

	@Override
	public TextAppender transform(TextAppender sb) {
		sb.appendOrNull("Listening on ").appendObject(address).appendOrNull(": ");
		return sb.appendObject(attachment);

	}
	
	final ConfigNode address;
	final int port;
	final Object attachment;

}
