// Stand-in of the host platform: the cache of user settings; removing an entry drops the cached setting.
package kd.bos.userconfig;

import kd.bos.servicehelper.user.UserConfigServiceHelper;

public final class UserConfigDistributeCache {
    private UserConfigDistributeCache() {
    }

    public static void removeDistributeCache(String userId, String key) {
        UserConfigServiceHelper.clearSetting(Long.parseLong(userId), key);
    }
}
