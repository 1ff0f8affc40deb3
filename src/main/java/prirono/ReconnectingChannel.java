package prirono;

/**
 * A channel whose sessions come and go: subscribers are handed every item it has learnt, and it
 * names the channel id its sessions are made for.
 */
public interface ReconnectingChannel extends TaskQueue3 {
	void subscribe(ObjectCallback callback);

	String getChannelId();
}
