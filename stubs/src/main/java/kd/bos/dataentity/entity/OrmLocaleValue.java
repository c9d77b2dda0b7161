// Stand-in for the host platform: a multi-language field's value (one language here).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }

    /** The text in a language; every language reads the one text. */
    public String get(String language) {
        return getLocaleValue();
    }
}
