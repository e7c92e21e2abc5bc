// Stand-in of the host platform: a child form closed: the action id its CloseCallBack named and the data it returned.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.IFormView;

public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String actionId;
    private Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public IFormView getView() {
        return getSource() instanceof IFormView ? (IFormView) getSource() : null;
    }
}
