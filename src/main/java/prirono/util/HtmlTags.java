/*
 * Tells whether a tag name belongs to a fixed set of HTML block or inline elements.
 */
package prirono.util;

public final class HtmlTags {
    /**
     * Compares with ==, so a match needs the same interned instance, such as a literal or a
     * String.intern() result; equal strings built at run time return false, and names must be
     * lower case.
     */
    public static boolean isBlockTag(String tag) {
        return
        tag == "p" ||
        tag == "pre" ||
        tag == "h1" ||
        tag == "h2" ||
        tag == "h3" ||
        tag == "h4" ||
        tag == "h5" ||
        tag == "h6" ||
        tag == "address" ||
        tag == "legend" ||
        tag == "fieldset";
    }
    /**
     * Uses the same reference comparison; this set also counts elements such as img, input,
     * button, textarea and script.
     */
    public static boolean isInlineTag(String tag) {
        return
        tag == "tt" ||
        tag == "i" ||
        tag == "b" ||
        tag == "big" ||
        tag == "small" ||
        tag == "em" ||
        tag == "strong" ||
        tag == "dfn" ||
        tag == "code" ||
        tag == "samp" ||
        tag == "kbd" ||
        tag == "var" ||
        tag == "cite" ||
        tag == "abbr" ||
        tag == "acronym" ||
        tag == "q" ||
        tag == "sub" ||
        tag == "sup" ||
        tag == "span" ||
        tag == "bdo" ||
        tag == "a" ||
        tag == "object" ||
        tag == "script" ||
        tag == "map" ||
        tag == "textarea" ||
        tag == "label" ||
        tag == "button" ||
        tag == "img" ||
        tag == "br" ||
        tag == "input" ||
        tag == "param";
    }
}
