// Stand-in of the host platform: the result of an operation: success, the objects it worked on, the errors and messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private InteractionContext interactionContext;
    private Object customData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> ids) {
        successPkIds.clear();
        successPkIds.addAll(ids);
    }

    /** Errors the operation itself reported (not the validators'). */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfo.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    /** The operation's errors followed by every validator message. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfo);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    @Override
    public String toString() {
        return "success=" + success + " pks=" + successPkIds + (message != null ? " message=" + message : "")
                + (getAllErrorOrValidateInfo().isEmpty() ? "" : " errors=" + getAllErrorOrValidateInfo());
    }
}
