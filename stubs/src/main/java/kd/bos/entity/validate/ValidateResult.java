// Stand-in of the host platform: the messages one validator reported.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private boolean success = true;

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
        if (!OperateErrorInfo.WARNING.equals(info.getLevel())) {
            success = false;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return errors.toString();
    }
}
