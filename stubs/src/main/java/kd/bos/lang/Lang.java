// Stand-in of the host platform: a user language.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return zh_CN;
    }
}
