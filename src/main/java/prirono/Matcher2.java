package prirono;

public interface Matcher2
{
    /**
     * Returns true when the response matches.
     */
    boolean matches(HttpResponse response);
}
