// Stand-in of the host platform: the organisation service over the store's bos_org objects.
package kd.bos.org.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgServiceImpl implements IOrgService {
    @Override
    public Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (Long id : orgIds) {
            Long parent = OrgUnitServiceHelper.parentOf(id);
            if (parent != null) {
                parents.put(id, parent);
            }
        }
        return parents;
    }
}
