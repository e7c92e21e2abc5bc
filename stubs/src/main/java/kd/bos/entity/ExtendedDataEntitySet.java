// Stand-in of the host platform: the objects of a conversion, grouped by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void AddExtendedDataEntity(String entityKey, ExtendedDataEntity entity) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> l = byKey.get(entityKey);
        return l == null ? new ExtendedDataEntity[0] : l.toArray(new ExtendedDataEntity[0]);
    }
}
