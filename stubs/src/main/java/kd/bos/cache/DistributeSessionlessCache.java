// Stand-in of the host platform: a named cache region shared by all sessions; a plain map (timeouts ignored).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final String region;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
            standin.Out.print("cache", region + " " + key + " = " + value);
        }
    }

    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void remove(String... keys) {
        for (String k : keys) {
            values.remove(k);
        }
    }
}
