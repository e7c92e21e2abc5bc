// Stand-in of the host platform: pushes source bills to a target entity by the default rule (same-name fields), recording links.
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.Converter;

public class ConvertServiceHelper {
    /** The target bills built from the stored source bills (not saved yet). */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, List<Object> sourcePks) {
        return Converter.push(sourceEntity, targetEntity, sourcePks, null, null);
    }

    /** The same by the conversion rule ruleId, null for the default rule: the stand-in holds no other rule, so another id is not found. */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, List<Object> sourcePks) {
        if (ruleId != null) {
            throw new KDBizException("conversion rule " + ruleId + " from " + sourceEntity + " to " + targetEntity + " not found");
        }
        return push(sourceEntity, targetEntity, sourcePks);
    }
}
