// Stand-in of the host platform: per-user settings (text under a key), kept in memory; stored "bos_usersetting"
// objects (user, key, value) seed them.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String key) {
        String v = SETTINGS.get(userId + "|" + key);
        if (v == null && Store.entities().contains("bos_usersetting")) {
            for (DynamicObject s : Store.all("bos_usersetting")) {
                if (key.equals(s.getString("key")) && Long.valueOf(userId).equals(Store.key(s.get("user")))) {
                    return s.getString("value");
                }
            }
        }
        return v;
    }

    public static void setSetting(long userId, String key, String value) {
        SETTINGS.put(userId + "|" + key, value);
    }

    public static void clearSetting(long userId, String key) {
        SETTINGS.remove(userId + "|" + key);
        if (Store.entities().contains("bos_usersetting")) {
            for (DynamicObject s : Store.all("bos_usersetting")) {
                if (key.equals(s.getString("key")) && Long.valueOf(userId).equals(Store.key(s.get("user")))) {
                    Store.remove("bos_usersetting", s.getPkValue());
                }
            }
        }
    }
}
