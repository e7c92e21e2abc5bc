// Stand-in of the host platform: the type of a main entity (a bill or base data), named after the entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType() {
        super();
    }

    public MainEntityType(String name) {
        super(name);
    }
}
