/*
 * Runs a two-sided handshake over a peer socket before the connection is handed to a session
 * multiplexer. Each side sends an XML hello with its own name, the name it expects, the protocols
 * it supports and base64 key-exchange values. Data coming in reaches validate: the first message,
 * while no cipher exists, goes to parseHello, which checks the hello, derives the cipher and
 * writes the cipher's reply; the next message goes to startSession, which wraps the socket with
 * that cipher. The socket-only constructor serves inbound connections and learns the peer from the
 * hello. The peer-and-key constructor serves outbound ones, and buildHello needs both remotePeer
 * and socket set before it runs.
 */
package prirono;

import prirono.util.BaseEncoder;
import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;
import prirono.util.ByteSink;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

public final class HandshakeConnection extends SequentialTaskRunner implements ValueValidator, CompositeListener
{
	private OctoSakeKeyExchange handshake;
	private final IntercomHost owner;
	private Tagged cipher;
	private PeerModel peer;
	private SuperKeyRecord remotePeer;
	private XmlNode message;
	private PeerHandler socket;
	private String failure;
	private AbstractXmlNode reader;

	@Override
	public String getLabel()
	{
		// The stored failure message replaces the normal label only while isConnected() is true;
		// otherwise the base label is returned even after a failure.
		return failure == null || !isConnected() ? super.getLabel() : failure;
	}

	private void reconnect()
	{
		// Registers this object as the socket's source before attaching, so that incoming socket
		// data can be passed to validate.
		swapMode(10000);
		socket.setSource(this);
		this.attach(socket);
	}
	static void reconnectOf(HandshakeConnection c)
	{
		c.reconnect();
	}

	static void setSocket(HandshakeConnection p, PeerHandler handler)
	{
		p.socket = handler;
	}

	/**
	 * Follows the sender under the name; onDone runs once the sender has finished.
	 */
	private void attachSender(RequestHandle sender, Runnable onDone, String name)
	{
		enqueueNamed(sender, name);
		sender.submit(onDone);
	}

	static void startHandshakeOf(HandshakeConnection p)
	{
		p.buildHello();
	}

	@Override
	public boolean validate(ByteSink data, boolean last, RingBuffer response) throws LocatedException
	{
		try
		{
			// cipher is set only at the end of parseHello, so a null cipher marks the first
			// incoming message and a non-null one marks the second.
			if (cipher != null)
			{
				this.startSession(data);
			}
			else
			{
				this.parseHello((ByteReader)data);
			}
		}
		catch (LocatedException e)
		{
			// Every LocatedException from either step ends here: the message is kept for getLabel,
			// reported through the socket, and state 40041 is applied.
			failure = e.getMessage();
			Log2.log(this + "{%]fB7" + failure, 12, "{%]dWV");
			socket.onMessage("Intercom2 handshake failed: " + failure);
			applyState(40041);
		}
		// Returns false whether the step succeeded or failed.
		return false;
	}

	HandshakeConnection(IntercomHost owner, PeerHandler socket)
	{
		super(owner.timer);
		this.owner = owner;
		this.socket = socket;
	}
	HandshakeConnection(IntercomHost owner, PeerModel peer, SuperKeyRecord superKey)
	{
		super(peer.timer);
		this.owner = owner;
		this.peer = peer;
		remotePeer = superKey;
	}

	@Override
	protected void onStart()
	{
		owner.register();
		if (socket != null)
		{
			// An inbound connection must not know its peer yet; parseHello fills in peer and
			// remotePeer from the hello's "me" attribute.
			Preconditions.checkArgument(peer == null);
			Preconditions.checkArgument(remotePeer == null);
			this.reconnect();
		}
		else
		{
			Preconditions.checkArgument(remotePeer != null);
			if (remotePeer.certificate.isEmpty())
			{
				// no certificate known for this peer
				Log2.log("{%]4Ln" + remotePeer.superId, 12, "{%]dWV");
				applyState(40003);
				return;
			}
			// Outbound path: resolves a handler from the peer's certificate, and
			// HandshakeStartTask runs once that request completes.
			this.swapMode(10000);
			RequestHandle request = timer.getConnectionContext().resolveHandler(remotePeer.certificate);
			attachSender(request, new HandshakeStartTask(this, request), "handshake sender");
		}
	}
	private void parseHello(ByteReader peerData) throws LocatedException
	{
		reader = XmlParser.parseReader(peerData);
		// The peer must list "octosake" under its single "protocols" element, and its "you"
		// attribute must equal the local name.
		if (!reader.getSingleChild("protocols").hasChild("octosake"))
			throw new LocatedException("No matching protocols");
		String you = reader.requireAttribute("you");
		if (!you.equals(owner.config.localName))
			throw new LocatedException("We're " + owner.config.localName + ", not " + you);
		String name = reader.requireAttribute("me");
		// The outbound side already knows whom it called and only checks the name. The inbound
		// side looks the name up and then sends its own hello, which must come after the lookup
		// because buildHello reads remotePeer.
		if (remotePeer != null)
		{
			if (!name.equals(remotePeer.superId))
				throw new LocatedException("Expected to speak to " + remotePeer.superId + " but got " + name);
		}
		else
		{
			remotePeer = owner.config.takePeer(name);
			peer = owner.getOrCreateConnection(name);
			// Both lookups run before this check, so a name missing from either one fails the
			// handshake.
			if (remotePeer == null || peer == null)
				throw new LocatedException("Unknown peer " + name);
			buildHello();
		}
		AbstractXmlNode exchange = reader.getSingleChild("octosake");
		byte[] ican = XmlValues.getDecodedBytes(exchange, "ican");
		byte[] z = XmlValues.getDecodedBytes(exchange, "z");
		// Uses the key exchange that buildHello created, together with the peer's "ican" and "z"
		// values and the stored public key of the peer; buildHello runs at start on the outbound
		// side and in the branch above on the inbound side.
		cipher = handshake.deriveSession(ican, remotePeer.publicKey, z);
		RingBuffer reply = new RingBuffer();
		cipher.writeTo(reply);
		socket.write(reply, true, reply);
	}
	private void startSession(ByteSink peerData) throws LocatedException
	{
		// The second message goes into the cipher. The socket is then released from this object
		// before the wrapped channel and multiplexer take it over, and state 40001 is applied only
		// after the peer has the session.
		cipher.writeTo(peerData);
		socket.clearSource(this);
		detach(socket);
		WrappedChannel mux = new WrappedChannel(socket, cipher);
		ConnectionMultiplexer session = new ConnectionMultiplexer(peer, mux);
		peer.handlePeer(session);
		applyState(40001);
	}
	@Override
	public String toString()
	{
		return remotePeer == null ? "{%]9Ed" + socket : "{%]9om" + remotePeer.superId;
	}
	private void buildHello()
	{
		// The hello is a root element with "me" and "you" attributes, a "protocols" child listing
		// "octosake", and an "octosake" child with base64 "ican" and "z" attributes.
		message = new XmlNode("intercom2-handshake");
		message.setAttribute("me", owner.config.localName);
		message.setAttribute("you", remotePeer.superId);
		XmlNode protocols = new XmlNode("protocols");
		message.addChild(protocols);
		protocols.addChild(new XmlNode("octosake"));

		// Each call creates a new key exchange, which replaces any earlier one.
		handshake = new OctoSakeKeyExchange(owner.config.privateKey, 4);
		XmlNode exchange = new XmlNode("octosake");
		message.addChild(exchange);
		RingBuffer buffer = handshake.toBuffer();
		exchange.setAttribute("ican", BaseEncoder.encodeBase64Buffer(buffer));
		// The buffer is cleared between uses so each attribute holds only its own bytes; it is
		// then reused to hold the whole UTF-8 message that is written.
		buffer.clear();
		handshake.writePublicValue(buffer);
		exchange.setAttribute("z", BaseEncoder.encodeBase64Buffer(buffer));
		buffer.clear();
		message.writeUtf8To(buffer);
		socket.write(buffer, true, buffer);
	}
}
