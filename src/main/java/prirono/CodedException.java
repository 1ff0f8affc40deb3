package prirono;

public abstract class CodedException extends RuntimeException  {
    /**
     * Returns 5 for every throwable, null included; the argument is never inspected.
     */
    public static int codeOf(Throwable throwable) {
        return 5;
    }
}
