// Stand-in of the host platform: the organisation service.
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

public interface IOrgService {
    /** The direct superior of each org (by view number; one org tree here), org id -> parent id. */
    Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds);
}
