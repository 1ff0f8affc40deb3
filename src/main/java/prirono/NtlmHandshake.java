/*
 * Handles a proxy's reply to an NTLM request for the owning HttpRequestTask. A 2xx reply ends the
 * task with code 40035 and an empty reason. Otherwise the authenticator's answer to the challenge
 * is stored as a line of AuthHandler.levelHigh, ": NTLM ", the token and CRLF. When the
 * authenticator returns null or throws, the reason is empty instead, and either way the task ends
 * with 40001.
 */
package prirono;

import prirono.client.AuthHandler;
import prirono.p.cjava.noobfs.AuthenticateException;

public class NtlmHandshake
implements Runnable {
    final HttpRequestTask owner;
    private final ConnectionTest request;
    private final AuthHandler authenticator;

    @Override
    public void run() {
        Log2.log(this.request.getReply(), new StringBuilder("{%]e+P").append(HttpRequestTask.getSocket(this.owner)).toString(), 15, "{%]ZSx");
        if (this.request.getReply().getStatusCode() / 100 == 2) {
            HttpRequestTask.setReason(this.owner, "");
            HttpRequestTask.failWith(this.owner, 40035);
            return;
        }
        try {
            HttpRequestTask.setReason(this.owner, this.authenticator.authenticate(this.request.getReply()));
            HttpRequestTask.setReason(this.owner, HttpRequestTask.getReasonOf(this.owner) == null ? "" : new StringBuilder(String.valueOf(AuthHandler.levelHigh)).append(": NTLM ").append(HttpRequestTask.getReasonOf(this.owner)).append("\r\n").toString());
        } catch (AuthenticateException ae) {
            Log2.log(ae, "{%]7G+", 12, "{%]ZSx");
            HttpRequestTask.setReason(this.owner, "");
        }
        HttpRequestTask.failWith(this.owner, 40001);
    }

    NtlmHandshake(HttpRequestTask owner, ConnectionTest request, AuthHandler authenticator) {
        this.owner = owner;
        this.request = request;
        this.authenticator = authenticator;
    }
}
