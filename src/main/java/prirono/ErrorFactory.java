package prirono;

import prirono.util.TextBuffer;

/**
 * Static factory for the ProblemReport values used across the client. Each method fixes a numeric
 * code together with its tags, flags and severity.
 */
public final class ErrorFactory implements ErrorSource, ServiceHandle {
    /**
     * Single shared instance, so every use of code 307 refers to the same report object.
     */
    public static final ProblemReport internalError = new ProblemReport(307);

    /**
     * Differs from localInterruptError only in its code (2409 vs 301). The tags and severity 5 are
     * the same.
     */
    public static ProblemReport localInterrupt(String text) {
        return new ProblemReport(2409).addItem("localerr").addItem("interr").setDebugText(text).addLog(5).addMessage("StreamNotAvailable");
    }

    public static ProblemReport connectionServiceError() {
        // The service reports (2500–2502) and unknownType are the only reports here built with
        // markSent().
        return new ProblemReport(2502).addItem("service").addItem("conn").addMessage("ErrorStartingService").addMessage("StreamNotAvailable").markSent();
    }

    public static ProblemReport serviceShutdownError() {
        return new ProblemReport(2501).addItem("service").addItem("shutdown").addMessage("ServiceShutdown").addMessage("StreamNotAvailable").markSent();
    }

    public static ProblemReport configError(int code, String text) {
        return new ProblemReport(code).setDebugText(text).addMessage("ConfigurationErrorSiteOwner").addMessage("StreamNotAvailable");
    }

    public static ProblemReport taskFailure(Object task, Object topLevelTask) {
        // Writes the task chain one entry per line. When a top-level task is given, it is named on
        // a final line; a null one just omits that line.
        TextBuffer buffer = new TextBuffer();
        ProxyError.writeChain(buffer, task, "\n");
        if (topLevelTask != null) {
            buffer.appendOrNull("\ntop-level task is ").appendObject(topLevelTask);
        }

        return new ProblemReport(306).addItem("localerr").addItem("interr").addMessage("StreamNotAvailable").addLog(buffer, 5);
    }

    public static ProblemReport unknownType(String type) {
        return new ProblemReport(601).addItem("unknowntype", type).markSent();
    }

    public static ProblemReport protocolError(String text) {
        // Shares the localerr/protoerr tags and severity 138 with retryableError, which adds
        // "retry" and takes no debug text.
        return new ProblemReport(302).addItem("localerr").addItem("protoerr").setDebugText(text).addMessage("StreamNotAvailable").addLog(138);
    }

    public static ProblemReport retryableError() {
        return new ProblemReport(305).addItem("localerr").addItem("protoerr").addItem("retry").addMessage("StreamNotAvailable").addLog(138);
    }

    public static ProblemReport bindError() {
        return new ProblemReport(2500).addItem("service").addItem("bind").addMessage("ErrorStartingService").addMessage("StreamNotAvailable").markSent();
    }

    public static ProblemReport localInterruptError(String text) {
        return new ProblemReport(301).addItem("localerr").addItem("interr").setDebugText(text).addMessage("StreamNotAvailable").addLog(5);
    }

    public static ProblemReport protocolViolation(String text) {
        return new ProblemReport(2406).addItem("protoerr").setDebugText(text).addMessage("StreamNotAvailable");
    }

    public static ProblemReport protocolFailure(String text) {
        return new ProblemReport(2407).addItem("protoerr").setDebugText(text).addMessage("StreamNotAvailable");
    }

    public static ProblemReport parseError(String text) {
        return new ProblemReport(2410).addItem("connect").addItem("parseerr").setDebugText(text).addMessage("ConfigurationErrorSiteOwner").addMessage("StreamNotAvailable");
    }

    public static ProblemReport connectIoError(String text) {
        return new ProblemReport(2400).addItem("connect").addItem("ioerr").setDebugText(text).addMessage("UserShouldMakePrironoReady").addMessage("StreamNotAvailable");
    }

    public static ProblemReport userStop() {
        // Tagged "normal" and sets no flags, unlike the error reports.
        return new ProblemReport(2408).addItem("userstop").addItem("normal");
    }

    public static ProblemReport fromThrowable(Throwable cause) {
        // Same code 302 as protocolError. The cause is passed twice: once plain and once with code
        // 138.
        return new ProblemReport(302).addItem("localerr").addItem("protoerr").setCause(cause).addMessage("StreamNotAvailable").addLog(cause, 138);
    }

    public static ProblemReport versionMismatch() {
        return new ProblemReport(2401).addItem("version").addMessage("StreamNotAvailable");
    }

    public static ProblemReport playbackError(String[] args) {
        return new ProblemReport(2402).addItem("playbyosa", args);
    }
}
