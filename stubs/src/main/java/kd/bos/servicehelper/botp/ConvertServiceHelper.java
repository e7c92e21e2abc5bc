// Stand-in of the host platform: pushes source bills to a target entity by the default rule (same-name fields), recording links.
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Converter;

public class ConvertServiceHelper {
    /** The target bills built from the stored source bills (not saved yet). */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, List<Object> sourcePks) {
        return Converter.push(sourceEntity, targetEntity, sourcePks, null, null);
    }
}
