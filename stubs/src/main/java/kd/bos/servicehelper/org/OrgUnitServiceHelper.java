// Stand-in of the host platform: the organisation tree over the store's bos_org objects. An org's superior is its
// "parent" (a bos_org reference or id); an org is a company when its "orgpattern" has id 1 or "iscompany" is true.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Session;
import standin.Store;

public final class OrgUnitServiceHelper {
    public static final String ORG = "bos_org";

    private OrgUnitServiceHelper() {
    }

    static List<DynamicObject> orgs() {
        return Store.entities().contains(ORG) ? Store.all(ORG) : new ArrayList<DynamicObject>();
    }

    static Long id(Object v) {
        Object k = Store.key(v);
        return k instanceof Long ? (Long) k : null;
    }

    /** The direct superior of an org, or null. */
    public static Long parentOf(Object orgId) {
        DynamicObject org = Store.entities().contains(ORG) ? Store.get(ORG, orgId) : null;
        if (org == null) {
            return null;
        }
        Object p = org.get("parent");
        if (p == null) {
            p = org.get("parent_id");
        }
        Long parent = id(p);
        return parent == null || parent == 0L ? null : parent;
    }

    /** The direct subordinates of an org. */
    public static List<Long> childrenOf(Long orgId) {
        List<Long> children = new ArrayList<>();
        for (DynamicObject o : orgs()) {
            if (orgId.equals(parentOf(o.getPkValue()))) {
                children.add(id(o.getPkValue()));
            }
        }
        return children;
    }

    /** The orgs below the given ones, at any depth, with the given ones first when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewType, Collection<Long> orgIds, boolean includeSelf) {
        Set<Long> all = new LinkedHashSet<>();
        for (Long id : orgIds) {
            if (includeSelf) {
                all.add(id);
            }
            collect(id, all);
        }
        return new ArrayList<>(all);
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, Collection<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(1L, orgIds, includeSelf);
    }

    static void collect(Long id, Set<Long> into) {
        for (Long c : childrenOf(id)) {
            if (into.add(c)) {
                collect(c, into);
            }
        }
    }

    public static boolean isCompany(DynamicObject org) {
        DynamicObject pattern = org.getDynamicObject("orgpattern");
        Object patternId = pattern != null ? pattern.getPkValue() : org.get("orgpattern");
        return Long.valueOf(1L).equals(id(patternId)) || org.getBoolean("iscompany");
    }

    /** The company an org belongs to: the org itself or its nearest superior that is a company (id, number, name). */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new LinkedHashMap<>();
        Object id = orgId instanceof DynamicObject ? ((DynamicObject) orgId).getPkValue() : orgId;
        Set<Object> seen = new LinkedHashSet<>();
        while (id != null && seen.add(Store.key(id))) {
            DynamicObject org = Store.entities().contains(ORG) ? Store.get(ORG, id) : null;
            if (org == null) {
                break;
            }
            if (isCompany(org)) {
                company.put("id", id(org.getPkValue()));
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            id = parentOf(id);
        }
        return company;
    }

    /** The org at the top of the tree (the first stored org without a superior), else the user's org. */
    public static long getRootOrgId() {
        for (DynamicObject o : orgs()) {
            if (parentOf(o.getPkValue()) == null && id(o.getPkValue()) != null) {
                return id(o.getPkValue());
            }
        }
        return Session.orgId;
    }
}
