// Stand-in of the host platform: the validators' results of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    /** The results of the validators that reported something. */
    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    public void addValidateError(ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            errors.add(result);
        }
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult r : errors) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public int getErrorCount() {
        return getAllErrorInfo().size();
    }

    public boolean isSuccess() {
        for (ValidateResult r : errors) {
            if (!r.isSuccess()) {
                return false;
            }
        }
        return true;
    }
}
