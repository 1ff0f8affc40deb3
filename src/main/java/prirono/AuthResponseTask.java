package prirono;

/**
 * Follows the authenticated request of an {@link AuthConnectTask}: a request that got through
 * connects the task, any other outcome is adopted as the task's failure.
 */
public class AuthResponseTask implements Runnable {
    final AuthConnectTask owner;

    AuthResponseTask(AuthConnectTask owner) {
        this.owner = owner;
    }

    public void run() {
        if (owner.authRequest.isConnected())
            AuthConnectTask.applyStateOf(owner, 40001);
        else
            owner.adoptResult(owner.authRequest, "authrequest");
    }
}
