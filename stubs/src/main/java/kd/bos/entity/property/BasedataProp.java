// Stand-in of the host platform: a reference to a stored object of another entity (the value is a DynamicObject) (see FieldProp for its place).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends BillStatusProp {
    private String baseEntityId;
    private DynamicObjectType complexType;
    private String displayProp = "name";

    public BasedataProp() {
        setStatusItems(new java.util.ArrayList<StatusItemPro>());
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return complexType != null ? complexType : baseEntityId == null ? null
                : kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
