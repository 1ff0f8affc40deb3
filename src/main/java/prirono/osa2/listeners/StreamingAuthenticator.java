/*
 * Callback asked to authenticate a stream id for a given StreamPlayer.
 */
package prirono.osa2.listeners;

import prirono.osa2.StreamPlayer;

public interface StreamingAuthenticator {
    public void authenticateId(String streamId, StreamPlayer streamPlayer);
}
