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
        return new ProblemReport(2409).addTag("localerr").addTag("interr").withDebugText(text).withSeverity(5).addFlag("StreamNotAvailable");
    }

    public static ProblemReport connectionServiceError() {
        // The service reports (2500–2502) and unknownType are the only reports here built with
        // markSent().
        return new ProblemReport(2502).addTag("service").addTag("conn").addFlag("ErrorStartingService").addFlag("StreamNotAvailable").markSent();
    }

    public static ProblemReport serviceShutdownError() {
        return new ProblemReport(2501).addTag("service").addTag("shutdown").addFlag("ServiceShutdown").addFlag("StreamNotAvailable").markSent();
    }

    public static ProblemReport configError(int code, String text) {
        return new ProblemReport(code).withDebugText(text).addFlag("ConfigurationErrorSiteOwner").addFlag("StreamNotAvailable");
    }

    public static ProblemReport taskFailure(Object task, Object topLevelTask) {
        // Writes the task chain one entry per line. When a top-level task is given, it is named on
        // a final line; a null one just omits that line.
        TextBuffer buffer = new TextBuffer();
        ProxyError.writeChain(buffer, task, "\n");
        if (topLevelTask != null) {
            buffer.appendOrNull("\ntop-level task is ").appendObject(topLevelTask);
        }

        return new ProblemReport(306).addTag("localerr").addTag("interr").addFlag("StreamNotAvailable").addMessage(buffer, 5);
    }

    public static ProblemReport unknownType(String type) {
        return new ProblemReport(601).addTagWithArg("unknowntype", type).markSent();
    }

    public static ProblemReport protocolError(String text) {
        // Shares the localerr/protoerr tags and severity 138 with retryableError, which adds
        // "retry" and takes no debug text.
        return new ProblemReport(302).addTag("localerr").addTag("protoerr").withDebugText(text).addFlag("StreamNotAvailable").withSeverity(138);
    }

    public static ProblemReport retryableError() {
        return new ProblemReport(305).addTag("localerr").addTag("protoerr").addTag("retry").addFlag("StreamNotAvailable").withSeverity(138);
    }

    public static ProblemReport bindError() {
        return new ProblemReport(2500).addTag("service").addTag("bind").addFlag("ErrorStartingService").addFlag("StreamNotAvailable").markSent();
    }

    public static ProblemReport localInterruptError(String text) {
        return new ProblemReport(301).addTag("localerr").addTag("interr").withDebugText(text).addFlag("StreamNotAvailable").withSeverity(5);
    }

    public static ProblemReport protocolViolation(String text) {
        return new ProblemReport(2406).addTag("protoerr").withDebugText(text).addFlag("StreamNotAvailable");
    }

    public static ProblemReport protocolFailure(String text) {
        return new ProblemReport(2407).addTag("protoerr").withDebugText(text).addFlag("StreamNotAvailable");
    }

    public static ProblemReport parseError(String text) {
        return new ProblemReport(2410).addTag("connect").addTag("parseerr").withDebugText(text).addFlag("ConfigurationErrorSiteOwner").addFlag("StreamNotAvailable");
    }

    public static ProblemReport connectIoError(String text) {
        return new ProblemReport(2400).addTag("connect").addTag("ioerr").withDebugText(text).addFlag("UserShouldMakePrironoReady").addFlag("StreamNotAvailable");
    }

    public static ProblemReport userStop() {
        // Tagged "normal" and sets no flags, unlike the error reports.
        return new ProblemReport(2408).addTag("userstop").addTag("normal");
    }

    public static ProblemReport fromThrowable(Throwable cause) {
        // Same code 302 as protocolError. The cause is passed twice: once plain and once with code
        // 138.
        return new ProblemReport(302).addTag("localerr").addTag("protoerr").addCause(cause).addFlag("StreamNotAvailable").addCauseWithCode(cause, 138);
    }

    public static ProblemReport versionMismatch() {
        return new ProblemReport(2401).addTag("version").addFlag("StreamNotAvailable");
    }

    public static ProblemReport playbackError(String[] args) {
        return new ProblemReport(2402).addTagWithArgs("playbyosa", args);
    }
}
