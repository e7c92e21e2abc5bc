// Stand-in of the host platform: users, answered from the store's bos_user objects. A user's departments are the rows
// of its "entryentity": dpt (bos_org), isincharge (manager of that dpt), ispartjob (a second job).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import standin.Session;
import standin.Store;

public final class UserServiceHelper {
    public static final String USER = "bos_user";

    private UserServiceHelper() {
    }

    private static List<DynamicObject> users() {
        return Store.entities().contains(USER) ? Store.all(USER) : new ArrayList<DynamicObject>();
    }

    private static Long id(Object v) {
        Object k = Store.key(v);
        return k instanceof Long ? (Long) k : null;
    }

    private static DynamicObjectCollection jobs(DynamicObject user) {
        Object rows = user.get("entryentity");
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new DynamicObjectCollection();
    }

    public static long getCurrentUserId() {
        return Session.userId;
    }

    public static DynamicObject getUserInfoByID(long userId, String fields) {
        return Store.entities().contains(USER) ? Store.get(USER, userId) : null;
    }

    public static DynamicObject getUserInfoByID(long userId) {
        return getUserInfoByID(userId, "");
    }

    /** The user's main department: the dpt of its first row that is not a second job (else its first row). */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = getUserInfoByID(userId, "");
        if (user != null) {
            Long first = null;
            for (DynamicObject row : jobs(user)) {
                Long dpt = id(row.get("dpt"));
                if (dpt == null) {
                    continue;
                }
                if (!row.getBoolean("ispartjob")) {
                    return dpt;
                }
                if (first == null) {
                    first = dpt;
                }
            }
            if (first != null) {
                return first;
            }
            Long org = id(user.get("org"));
            if (org != null) {
                return org;
            }
        }
        return userId == Session.userId ? Session.orgId : 0L;
    }

    /** The users in charge of a department (rows with isincharge). */
    public static List<Long> getManagersOfOrg(long orgId) {
        List<Long> managers = new ArrayList<>();
        for (DynamicObject u : users()) {
            for (DynamicObject row : jobs(u)) {
                if (Long.valueOf(orgId).equals(id(row.get("dpt"))) && row.getBoolean("isincharge")) {
                    managers.add(id(u.getPkValue()));
                    break;
                }
            }
        }
        return managers;
    }

    /** The users with a row in one of the orgs (or, with includeSub, in an org below them). */
    public static Set<Long> getAllUsersOfOrg(int orgType, Collection<Long> orgIds, boolean includeSub, boolean onlyEnabled) {
        Set<Long> orgs = new LinkedHashSet<>(orgIds);
        if (includeSub) {
            orgs.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, true));
        }
        Set<Long> result = new LinkedHashSet<>();
        for (DynamicObject u : users()) {
            if (onlyEnabled && u.containsProperty("enable") && !u.getBoolean("enable")) {
                continue;
            }
            for (DynamicObject row : jobs(u)) {
                if (orgs.contains(id(row.get("dpt")))) {
                    result.add(id(u.getPkValue()));
                    break;
                }
            }
        }
        return result;
    }
}
