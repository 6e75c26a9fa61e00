// Stand-in for the platform's kd.bos.form.IFormView: an open page, written from this project's calls.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getFormId();

    String getEntityId();

    <T extends FormShowParameter> T getFormShowParameter();

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void invokeOperation(String operationKey);

    void showTipNotification(String text);

    void setClientReturnData(Object data);
}
