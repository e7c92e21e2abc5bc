// Stand-in of the host platform: code rules. Each entity has a sequence kept in the run's store ("$coderule" rows:
// entity, prefix, length, next, recycled); a script may seed them. Default rule: prefix = the entity number without its
// "xxx_" head, upper case, then "-", then a 6-digit counter from 1. A recycled number is handed out again first.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public final class CodeRuleServiceHelper {
    public static final String RULES = "$coderule";

    private CodeRuleServiceHelper() {
    }

    private static synchronized DynamicObject rule(String entity) {
        if (Store.entities().contains(RULES)) {
            for (DynamicObject r : Store.all(RULES)) {
                if (entity.equals(r.getString("entity"))) {
                    return r;
                }
            }
        }
        DynamicObject r = new DynamicObject(new DynamicObjectType(RULES));
        r.set("id", RULES + ":" + entity);
        r.set("entity", entity);
        int us = entity.indexOf('_');
        r.set("prefix", (us >= 0 ? entity.substring(us + 1) : entity).toUpperCase() + "-");
        r.set("length", 6L);
        r.set("next", 1L);
        Store.put(RULES, r);
        return r;
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        DynamicObject r = rule(entity);
        return new CodeRuleInfo(entity, r.getString("prefix") == null ? "" : r.getString("prefix"), r.getInt("length"));
    }

    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject data) {
        DynamicObject r = rule(rule.getBizObjectId());
        List<String> recycled = recycled(r);
        if (!recycled.isEmpty()) {
            String n = recycled.remove(0);
            r.set("recycled", String.join(",", recycled));
            return n;
        }
        long serial = r.getLong("next") <= 0 ? 1 : r.getLong("next");
        r.set("next", serial + 1);
        return rule.format(serial);
    }

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return getNumber(getCodeRule(entity, data, orgId), data);
    }

    public static String readNumber(String entity, DynamicObject data, String orgId) {
        CodeRuleInfo info = getCodeRule(entity, data, orgId);
        DynamicObject r = rule(entity);
        List<String> recycled = recycled(r);
        return recycled.isEmpty() ? info.format(Math.max(1, r.getLong("next"))) : recycled.get(0);
    }

    /** Gives a number back to the entity's rule: the next getNumber hands it out again. */
    public static synchronized boolean recycleNumber(String entity, DynamicObject data, String orgId, String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        DynamicObject r = rule(entity);
        List<String> recycled = recycled(r);
        if (!recycled.contains(number)) {
            recycled.add(number);
            recycled.sort(null);
        }
        r.set("recycled", String.join(",", recycled));
        return true;
    }

    private static List<String> recycled(DynamicObject r) {
        String s = r.getString("recycled");
        return s == null || s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(",")));
    }
}
