// Stand-in of the host platform: a field of an entity; also tells the kind of a field from the seed's "$meta" rows or the values held.
package kd.bos.entity.property;

/*
 * The data has no schema, so a form control often can't know the kind of its field, while handlers cast a control's
 * property to the kind they know (TextProp, DateProp, ComboProp, BasedataProp ...). The field classes therefore form
 * one line of descent and a field of unknown kind is an AnyProp (the last one), which passes every cast:
 *   FieldProp > TextProp > MulComboProp > DateTimeProp > DateProp > BooleanProp > ComboProp > DecimalProp
 *   > AmountProp > BillStatusProp > BasedataProp > CreaterProp > OrgProp > AnyProp
 * The order is the reverse of the order in which handlers test kinds with instanceof (bill status, decimal, combo,
 * boolean, date, multi combo), so a property of a known kind takes its own branch of such a test.
 */

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import standin.Store;

public class FieldProp extends DynamicProperty {
    /** Seed entity whose rows describe fields: entity, field, type, name (caption), items, baseentity. */
    public static final String META = "$meta";

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * A property of a kind: text decimal amount integer boolean date datetime combo mulcombo billstatus basedata
     * mulbasedata multilang org creator entry (else any).
     */
    public static DynamicProperty of(String kind, String name) {
        DynamicProperty p;
        String k = kind == null || kind.isEmpty() ? "text" : kind.toLowerCase();
        switch (k) {
            case "decimal": p = new DecimalProp(); break;
            case "amount": p = new AmountProp(); break;
            case "integer": case "long": p = new IntegerProp(); break;
            case "boolean": case "checkbox": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "combo": p = new ComboProp(); break;
            case "mulcombo": p = new MulComboProp(); break;
            case "billstatus": p = new BillStatusProp(); break;
            case "basedata": p = new BasedataProp(); break;
            case "mulbasedata": p = new MulBasedataProp(); break;
            case "multilang": case "localetext": p = new MuliLangTextProp(); break;
            case "org": p = new OrgProp(); break;
            case "creator": case "user": p = new CreaterProp(); break;
            case "entry": p = new EntryProp(); break;
            case "text": p = new TextProp(); break;
            default: p = new AnyProp(); break;
        }
        p.setName(name);
        return p;
    }

    /** The host's error for a field the entity does not have (a blank field name or filter operator among them). */
    public static kd.bos.exception.KDException unknownField(String entity, String name) {
        return new kd.bos.exception.KDException(new kd.bos.exception.ErrorCode("bos.unknownfield", "%s has no field \"%s\""), entity, name);
    }

    /** The host's error for an entity it does not have (a blank entity number among them). */
    public static kd.bos.exception.KDException unknownEntity(String entity) {
        return new kd.bos.exception.KDException(new kd.bos.exception.ErrorCode("bos.unknownentity", "no entity \"%s\""), entity);
    }

    /** The stored objects of an entity (none when the store has no such entity). */
    public static List<DynamicObject> storedObjects(String entity) {
        if (entity == null || entity.isEmpty() || !Store.entities().contains(entity)) {
            return Collections.emptyList();
        }
        return Store.all(entity);
    }

    /** The "$meta" rows that describe fields of the entity. */
    public static List<DynamicObject> metaRows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject m : storedObjects(META)) {
            if (entity != null && entity.equals(m.getString("entity"))) {
                rows.add(m);
            }
        }
        return rows;
    }

    public static List<String> metaFields(String entity) {
        List<String> names = new ArrayList<>();
        for (DynamicObject m : metaRows(entity)) {
            names.add(m.getString("field"));
        }
        return names;
    }

    /** The property as the seed's "$meta" rows describe it, or null. */
    public static DynamicProperty described(String entity, String name) {
        for (DynamicObject m : metaRows(entity)) {
            if (name.equals(m.getString("field"))) {
                return fromMeta(m);
            }
        }
        return null;
    }

    /**
     * The value an unset field of a kind reads as (null where the host has none, and for a field no "$meta" row
     * describes): text and combo "", decimal and amount 0, integer 0, checkbox false, multi-select base data no rows,
     * multi-language text an empty one.
     */
    public static Object unsetValue(String entity, String name) {
        if (entity == null || entity.isEmpty() || META.equals(entity) || !Store.entities().contains(META)) {
            return null;
        }
        DynamicProperty p = described(entity, name);
        if (p instanceof MulBasedataProp) {
            return kd.bos.mvc.form.FormModel.multi(name, Collections.emptyList(), ((MulBasedataProp) p).getBaseEntityId());
        }
        if (p instanceof MuliLangTextProp) {
            return new kd.bos.dataentity.entity.OrmLocaleValue();
        }
        if (p instanceof IntegerProp) {
            return 0;
        }
        if (p instanceof BillStatusProp) {
            return null; // bill status, base data, user, org, any
        }
        if (p instanceof DecimalProp) {
            return BigDecimal.ZERO;
        }
        if (p instanceof ComboProp) {
            return "";
        }
        if (p instanceof BooleanProp) {
            return Boolean.FALSE;
        }
        return p instanceof TextProp && !(p instanceof DateTimeProp) ? "" : null;
    }

    /** The property of field {@code name} of {@code entity}: as "$meta" describes it, else from the values held. */
    public static IDataEntityProperty infer(String entity, String name, List<DynamicObject> objects) {
        DynamicProperty described = described(entity, name);
        Object sample = null;
        for (DynamicObject o : objects) {
            Object v = o.values().get(name);
            if (v != null) {
                sample = v;
                break;
            }
        }
        if (described instanceof EntryProp && sample instanceof DynamicObjectCollection) {
            // a declared entry (its caption, say) has the type of the rows held
            ((EntryProp) described).setItemType(((DynamicObjectCollection) sample).getDynamicObjectType());
        }
        if (described != null) {
            return described;
        }
        DynamicProperty p;
        if (sample instanceof DynamicObjectCollection) {
            p = of("entry", name);
            ((EntryProp) p).setItemType(((DynamicObjectCollection) sample).getDynamicObjectType());
        } else if (sample instanceof DynamicObject) {
            String base = ((DynamicObject) sample).getDataEntityType().getName();
            p = of("bos_org".equals(base) ? "org" : "creator".equals(name) && "bos_user".equals(base) ? "creator" : "basedata", name);
            ((BasedataProp) p).setBaseEntityId(base);
        } else if (sample instanceof BigDecimal) {
            p = of("decimal", name);
        } else if (sample instanceof Number) {
            p = of("integer", name);
        } else if (sample instanceof Boolean) {
            p = of("boolean", name);
        } else if (sample instanceof Date) {
            p = of("date", name);
        } else if ("billstatus".equals(name)) {
            p = of("billstatus", name);
        } else if (sample == null && ("creator".equals(name) || "modifier".equals(name) || "auditor".equals(name))) {
            p = of("creator", name);
        } else if (sample == null) {
            p = of("any", name);
        } else if (sample.toString().length() > 2 && sample.toString().startsWith(",") && sample.toString().endsWith(",")) {
            p = of("mulcombo", name);
        } else {
            p = of("text", name);
        }
        return p;
    }

    private static DynamicProperty fromMeta(DynamicObject m) {
        DynamicProperty p = of(m.getString("type"), m.getString("field"));
        if (m.get("name") != null) {
            p.setDisplayName(new LocaleString(m.getString("name")));
        }
        if (p instanceof BasedataProp && !(p instanceof AnyProp)) {
            String base = (String) m.get("baseentity");
            ((BasedataProp) p).setBaseEntityId(base != null ? base : p instanceof OrgProp ? "bos_org" : "bos_user");
            if (m.get("displayprop") != null) {
                ((BasedataProp) p).setDisplayProp(m.getString("displayprop"));
            }
        }
        if (p instanceof MulComboProp && !(p instanceof DecimalProp) && m.get("items") != null) {
            ((MulComboProp) p).setComboItems(items(m.get("items")));
        }
        if (p instanceof BillStatusProp && !(p instanceof BasedataProp) && m.get("items") != null) {
            List<BillStatusProp.StatusItemPro> status = new ArrayList<>();
            for (ValueMapItem i : items(m.get("items"))) {
                status.add(new BillStatusProp.StatusItemPro(i.getValue(), i.getName().toString()));
            }
            ((BillStatusProp) p).setStatusItems(status);
        }
        return p;
    }

    /** Combo items from rows {value, name} or a text "v1:name1,v2:name2". */
    static List<ValueMapItem> items(Object spec) {
        List<ValueMapItem> items = new ArrayList<>();
        if (spec instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) spec) {
                items.add(new ValueMapItem("", r.getString("value"), new LocaleString(r.getString("name"))));
            }
        } else {
            for (String part : spec.toString().split("[,;]")) {
                if (part.trim().isEmpty()) {
                    continue;
                }
                String[] kv = part.split("[:=]", 2);
                String value = kv[0].trim();
                items.add(new ValueMapItem("", value, new LocaleString(kv.length > 1 ? kv[1].trim() : value)));
            }
        }
        return items;
    }
}
