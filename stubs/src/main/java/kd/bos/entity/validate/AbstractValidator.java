// Stand-in of the host platform: base of an operation validator; the host hands it the objects and collects its messages.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private OperateOption option;
    private ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateResult = new ValidateResult();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, OperateErrorInfo.ERROR, message);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, OperateErrorInfo.ERROR, message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, OperateErrorInfo.FATAL, message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, OperateErrorInfo.WARNING, message);
    }

    private void add(ExtendedDataEntity dataEntity, String level, String message) {
        OperateErrorInfo info = new OperateErrorInfo(level, message, dataEntity == null ? null : dataEntity.getBillPkId());
        info.setTitle(dataEntity == null ? null : dataEntity.getBillNo());
        validateResult.addErrorInfo(info);
        if (dataEntity != null && !OperateErrorInfo.WARNING.equals(level)) {
            dataEntity.setValue("$error", Boolean.TRUE);
        }
    }
}
