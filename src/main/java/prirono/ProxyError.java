package prirono;

import prirono.util.TextAppender;

public final class ProxyError  {
    /**
     * Returns the predefined entry for the code, or else a new label from the code and its status
     * description, so the result is never null.
     */
    public static KeyedValue lookup(int failureCode) {
        KeyedValue def = TaskTypes.forCode(failureCode);
        if (def == null)
            def = ProxyError.create(failureCode, StatusCodes.describe(failureCode));

        return def;
    }


    /**
     * Returns the reader's own KeyedValue when its size already equals the reader's count;
     * otherwise wraps the held object with that count.
     */
    public static KeyedValue wrap(StateReader value) {
        int size = value.getStateCode();
        Object obj = value.getValue();
        KeyedValue exitCode;
        if (obj instanceof KeyedValue) {
            exitCode = (KeyedValue)obj;
            if (exitCode.getResultCode() == size) return exitCode;
        } else
            Preconditions.checkState(value.hasEnded());

        exitCode = new SignalEvent(size, obj);
        return exitCode;
    }


    public static KeyedValue create(int keyId, String keyText) {
        return new SignalEvent(keyId, keyText);
    }


    /**
     * Each ResultSource link gets the appender and is followed by the separator; the first
     * non-ResultSource object ends the chain and is appended last.
     */
    public static void writeChain(TextAppender out, Object chain, String separator) {
        Object cur = chain;
        ResultSource s;
        for (; cur instanceof ResultSource; cur = s.getValue()) {
            s = (ResultSource)cur;
            s.appendDescription(out);
            out.appendOrNull(separator);
        }
        out.appendObject(cur);
    }


    /**
     * Returns the first value that is not a ResultSource; other input, null included, comes back
     * unchanged.
     */
    public static Object unwrap(Object value) {
        Object res = value;

        for (; res instanceof ResultSource; res = ((ResultSource)res).getValue()) {
            ;
        }

        return res;
    }


    public static KeyedValue wrapNamed(StateReader value, String name) {
        // The name is used only when it is non-empty and the reader is not connected.
        if (name != null && name.length() != 0 && !value.isConnected()) {
            return new MessageKey(value, name);
        } else
            return ProxyError.wrap(value);
    }
}
