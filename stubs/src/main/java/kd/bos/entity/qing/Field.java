// Stand-in of the host platform: a column of a light-analysis data provider's meta.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class Field {
    private String entity;
    private String key;
    private int fieldType;
    private LocaleString name;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
