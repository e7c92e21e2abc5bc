// Stand-in of the host platform: a text kept per language; zh_CN is the default language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString implements ILocaleString {
    public static final String DEFAULT = "zh_CN";
    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        setItem(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        s.values.putAll(map);
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = values.get(DEFAULT);
        return v != null || values.isEmpty() ? v : values.values().iterator().next();
    }

    @Override
    public void setLocaleValue(String value) {
        values.put(DEFAULT, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return values.get("zh_CN");
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        values.put("zh_CN", value);
    }

    @Override
    public String getLocaleValue_en() {
        return values.get("en_US");
    }

    @Override
    public void setLocaleValue_en(String value) {
        values.put("en_US", value);
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return values.get("zh_TW");
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        values.put("zh_TW", value);
    }

    @Override
    public String getItem(String lang) {
        return values.get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        values.put(lang, value);
    }

    public Map<String, String> toMap() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && values.equals(((LocaleString) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
