// Stand-in of the host platform: code rules (older entry point), handed on to servicehelper.coderule.CodeRuleServiceHelper.
package kd.bos.servicehelper;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entity, data, orgId);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(rule, data);
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getCodeRule(entity, data, orgId);
    }

    public static String readNumber(String entity, DynamicObject data, String orgId) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.readNumber(entity, data, orgId);
    }

    public static boolean recycleNumber(String entity, DynamicObject data, String orgId, String number) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.recycleNumber(entity, data, orgId, number);
    }
}
