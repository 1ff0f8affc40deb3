package prirono;

/**
 * Adds nothing to Subscription; it only passes owner and origin through.
 */
public abstract class BaseEndpoint extends Subscription {

    public BaseEndpoint(Program owner, int origin) {
        super(owner, origin);
    }
}
