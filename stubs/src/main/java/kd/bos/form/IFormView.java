// Stand-in for the host platform: a shown form, as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String title, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showOperationResult(OperationResult result);

    void setEnable(Boolean enabled, String... keys);

    void setVisible(Boolean visible, String... keys);

    void close();
}
