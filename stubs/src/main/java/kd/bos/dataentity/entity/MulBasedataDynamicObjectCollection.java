// Stand-in of the host platform: the value of a multi-select base data field: rows, each holding one referenced object under "fbasedataid".
package kd.bos.dataentity.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
        super();
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        super(rowType, parent);
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, Object parent, Collection<DynamicObject> rows) {
        super(rowType, parent, rows);
    }
}
