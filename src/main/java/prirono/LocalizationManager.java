/*
 * Holds the string table for the current language, read from language_<id>.xml, and translates
 * keys through it. setLanguage tries the requested language and falls back to "en". Each
 * successful load replaces the table and language id, then runs changeNotifier. transform returns
 * null until a load has succeeded.
 */
package prirono;

import prirono.collections.util.Transformer2;
import prirono.util.EventSource;
import prirono.util.LocatedException;
import prirono.util.xml.XmlNode;

public final class LocalizationManager implements TextSink, Transformer2 {

    private prirono.collections.util.ObjectHashMap strings = null;
    private ZipResourceReader resources;
    private String language = "none";
    public final EventSource changeNotifier = new EventSource(false);
    private XmlNode languageIndex;

    public LocalizationManager(ZipResourceReader res) {
        this.resources = res;
        this.languageIndex = res.readXml("languages.xml");
    }

    private boolean loadLanguage(String id, boolean fallbackEmpty) {
        XmlNode lang = this.resources.readXml("language_" + id + ".xml");
        prirono.collections.util.ObjectHashMap strings2 = null;
        if (lang != null) {
            try {
                strings2 = StringMapParser.expandVariables(StringMapParser.parseStrings(lang.getChildNamed("strmap")));
            } catch (LocatedException ex) {
                Log2.log(ex, "{%]flS", 15, "{%]eom");
            }
        }
        // On a missing file or parse failure, a strict load returns false and keeps the old table.
        // The fallback load instead installs an empty map.
        if (strings2 == null) {
            if (!fallbackEmpty) {
                Log2.log((Object) ("{%]A0p" + id), 0x8A, "{%]eom");
                return false;
            }
            Log2.log((Object) ("{%]A0p" + id + "{%]hdm"), 0x8A, "{%]eom");
            strings2 = new prirono.collections.util.ObjectHashMap();
        }
        Log2.log((Object) ("{%]fSs" + id), 15, "{%]eom");
        this.strings = strings2;
        this.language = id;
        this.changeNotifier.run();
        return true;
    }

    public void setLanguage(String id) {
        // A request for the current language does nothing. The initial "none" makes the first call
        // load unless that id is passed.
        if (!id.equals(this.language)) {
            if (!this.loadLanguage(id, false)) {
                this.loadLanguage("en", true);
            }
        }
    }

    @Override
    public Object transform(Object a) {
        return this.strings != null ? (String) this.strings.transform(a) : null;
    }
}
