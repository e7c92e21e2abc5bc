// Stand-in of the host platform: a button control; a click fires its click listeners and, with an operation key, that operation.
package kd.bos.form.control;

public class Button extends Control {
    protected String operationKey;

    public Button() {
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    @Override
    public void click() {
        super.click();
        if (operationKey != null && view != null) {
            view.invokeOperation(operationKey);
        }
    }
}
