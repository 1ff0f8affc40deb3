package prirono;

/**
 * A holder of localized message texts: a string table, or the manager that loads the table of the
 * current language.
 */
public interface TextSink {
}
