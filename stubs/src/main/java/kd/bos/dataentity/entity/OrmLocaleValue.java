// Stand-in of the host platform: the multi-language value a stored multi-language field holds.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
        super();
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
