// Stand-in of the host platform: the type of a DynamicObject, named after its entity; it lists the properties its objects hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.AnyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements Cloneable {
    private static final int SAMPLES = 500;
    private String name;
    private Set<String> propertyNames = new LinkedHashSet<>();
    /** Objects made with this type (the first ones), whose values tell the kind of each property. */
    private List<DynamicObject> objects = new ArrayList<>();
    /** Properties registered by code (registerSimpleProperty/registerComplexProperty). */
    private Map<String, IDataEntityProperty> registered = new LinkedHashMap<>();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The names of the properties that objects of this type have been given. */
    public Set<String> propertyNames() {
        return propertyNames;
    }

    /** Called by DynamicObject's constructor: the object's values are read when the properties are listed. */
    public void attach(DynamicObject obj) {
        if (objects.size() < SAMPLES) {
            objects.add(obj);
        }
    }

    /** The objects this type was made for (the first ones). */
    public List<DynamicObject> samples() {
        return objects;
    }

    public void registerSimpleProperty(IDataEntityProperty prop) {
        registered.put(prop.getName(), prop);
        propertyNames.add(prop.getName());
    }

    public void registerComplexProperty(IDataEntityProperty prop) {
        registerSimpleProperty(prop);
    }

    /** The properties: registered ones, then one per property name its objects (and the store's objects of the entity) hold. */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection(this);
        Set<String> names = new LinkedHashSet<>(propertyNames);
        List<DynamicObject> values = new ArrayList<>(objects);
        values.addAll(FieldProp.storedObjects(name));
        for (DynamicObject o : values) {
            names.addAll(o.values().keySet());
        }
        names.addAll(FieldProp.metaFields(name));
        for (String n : names) {
            IDataEntityProperty p = registered.get(n);
            if (p == null) {
                p = FieldProp.infer(name, n, values);
            }
            if (p instanceof DynamicProperty) {
                ((DynamicProperty) p).setParent(this);
            }
            props.add(p);
        }
        return props;
    }

    public IDataEntityProperty getProperty(String propName) {
        return getProperties().get(propName);
    }

    /**
     * The property of a field for a form control, for any field name: a registered one, one the seed's "$meta" rows
     * describe, an entry when the objects hold rows under the name, else a field of unknown kind (AnyProp)
     * that passes the casts a handler makes.
     */
    public IDataEntityProperty findProperty(String propName) {
        if (registered.containsKey(propName)) {
            return registered.get(propName);
        }
        IDataEntityProperty described = FieldProp.described(name, propName);
        if (described == null) {
            IDataEntityProperty p = getProperties().get(propName);
            described = p instanceof EntryProp ? p : new AnyProp(propName);
        }
        if (described instanceof DynamicProperty) {
            ((DynamicProperty) described).setParent(this);
        }
        return described;
    }

    /** Every field, entry fields included, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            all.put(p.getName(), p);
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null) {
                for (Map.Entry<String, IDataEntityProperty> e : ((EntryProp) p).getItemType().getAllFields().entrySet()) {
                    all.putIfAbsent(e.getKey(), e.getValue());
                }
            }
        }
        return all;
    }

    /** The database route of the entity's tables (one in-memory database here). */
    public String getDBRouteKey() {
        return "base";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.propertyNames = new LinkedHashSet<>(propertyNames);
        copy.objects = new ArrayList<>(objects);
        copy.registered = new LinkedHashMap<>(registered);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
