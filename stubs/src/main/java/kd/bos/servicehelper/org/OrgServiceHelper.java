// Stand-in of the host platform: organisation queries over the store's bos_org objects (see OrgUnitServiceHelper).
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;

public final class OrgServiceHelper {
    private OrgServiceHelper() {
    }

    /** The orgs below an org at any depth (view number ignored: one tree), the org itself first when includeSelf. */
    public static List<Long> getOrgAllSubIds(Long orgId, String viewNumber, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(orgId), includeSelf);
    }
}
