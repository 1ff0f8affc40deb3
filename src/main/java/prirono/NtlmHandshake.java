package prirono;

import prirono.client.AuthHandler;
import prirono.p.cjava.noobfs.AuthenticateException;

/**
 * Handles the proxy's reply to an NTLM request. Every path ends by failing the proxy with a code.
 */
public class NtlmHandshake
implements Runnable {
    final HttpProxy owner;
    private final HttpRequest request;
    private final AuthHandler authenticator;

    @Override
    public void run() {
        Log2.log(this.request.getReply(), new StringBuilder("{%]e+P").append(HttpProxy.getSocket(this.owner)).toString(), 15, "{%]ZSx");
        // A 2xx reply means no challenge was given. It fails with 40035 and an empty reason.
        if (this.request.getReply().getStatusCode() / 100 == 2) {
            HttpProxy.setReason(this.owner, "");
            HttpProxy.failWith(this.owner, 40035);
            return;
        }
        try {
            HttpProxy.setReason(this.owner, this.authenticator.authenticate(this.request.getReply()));
            // A non-null answer becomes a header line "<levelHigh>: NTLM <answer>\r\n". A null
            // answer becomes an empty string.
            HttpProxy.setReason(this.owner, HttpProxy.getReasonOf(this.owner) == null ? "" : new StringBuilder(String.valueOf(AuthHandler.levelHigh)).append(": NTLM ").append(HttpProxy.getReasonOf(this.owner)).append("\r\n").toString());
        } catch (AuthenticateException ae) {
            // If authentication fails, the reason is left empty but the proxy still fails with
            // 40001.
            Log2.log(ae, "{%]7G+", 12, "{%]ZSx");
            HttpProxy.setReason(this.owner, "");
        }
        HttpProxy.failWith(this.owner, 40001);
    }

    NtlmHandshake(HttpProxy owner, HttpRequest request, AuthHandler authenticator) {
        this.owner = owner;
        this.request = request;
        this.authenticator = authenticator;
    }
}
