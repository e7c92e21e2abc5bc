// Stand-in of the host platform: the type of a DynamicObject, named after its entity; it lists the properties its objects hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashSet;
import java.util.Set;

public class DynamicObjectType {
    private final String name;
    private final Set<String> propertyNames = new LinkedHashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The names of the properties that objects of this type have been given. */
    public Set<String> propertyNames() {
        return propertyNames;
    }

    @Override
    public String toString() {
        return name;
    }
}
