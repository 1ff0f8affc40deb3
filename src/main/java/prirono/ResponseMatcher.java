package prirono;

public interface ResponseMatcher
{
    /**
     * Returns true when the response matches.
     */
    boolean matches(HttpResponse response);
}
