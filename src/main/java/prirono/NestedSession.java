package prirono;

/**
 * A session a program binds to itself (Program.startNestedSession): it runs on the program and
 * keeps the program that opened it.
 */
public final class NestedSession extends ForwardingChannel {
    final Program parent;

    NestedSession(Program program, Program parent) {
        super(program);
        this.parent = parent;
    }
}
