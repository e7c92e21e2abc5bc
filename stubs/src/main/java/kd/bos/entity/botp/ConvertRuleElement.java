// Stand-in of the host platform: a conversion rule: source and target entity and the field map (target field -> source field).
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConvertRuleElement {
    private String id;
    private String name;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private final Map<String, String> fieldMap = new LinkedHashMap<>();

    public ConvertRuleElement() {
    }

    public ConvertRuleElement(String sourceEntityNumber, String targetEntityNumber, Map<String, String> fieldMap) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.id = sourceEntityNumber + "_" + targetEntityNumber;
        this.name = id;
        if (fieldMap != null) {
            this.fieldMap.putAll(fieldMap);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    /** Target field -> source field. */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
