// Stand-in of the host platform: the view of an open form: its model, controls, cache, show parameter, and what it shows.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    /** The control of a key (see FormView.createControl for the class it has). */
    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer showTime);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer showTime);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options);

    void showOperationResult(OperationResult result);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void download(String url);

    void openUrl(String url);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void createControlIndex(List<?> controls);

    void sendFormAction(IFormView view);
}
