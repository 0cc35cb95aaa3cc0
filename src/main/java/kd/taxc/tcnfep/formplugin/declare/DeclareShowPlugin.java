/*
 * Opens the "bdtaxr_declare" form inside this form's "flexcontent" container when new data is
 * created. It first copies the org id and bill number from the incoming custom parameters onto
 * this form's model. It then builds a declaration request from the same parameters, with operation
 * "read" and refresh off, and passes it to the child form as JSON.
 */
package kd.taxc.tcnfep.formplugin.declare;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * 动态条件转发表单插件
 */
public class DeclareShowPlugin extends AbstractFormPlugin {

    /**
     * ORG and BILL_NO are field keys on this form's model, while PARA_ORG and PARA_BILLNO are keys
     * in the parameters this form was opened with.
     */
    private static final String ORG = "org";
    private static final String BILL_NO = "billno";
    private static final String PARA_ORG = "orgid";
    private static final String PARA_BILLNO = "billno";

    @Override
    public void afterCreateNewData(EventObject e) {
        // This map supplies the request fields and then gets "declareRequestData" added, so the
        // child form receives every original parameter plus the serialized request.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String orgId = getParam(PARA_ORG);
        this.getModel().setValue(ORG, orgId);
        String billno = getParam(PARA_BILLNO);
        this.getModel().setValue(BILL_NO, billno);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_declare");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexcontent");

        DeclareRequestModel requestModel = new DeclareRequestModel();
        // Long.parseLong throws NumberFormatException when "orgid" or "sbbid" is missing or not a
        // decimal string, so a value like "1001" must be passed to get 1001L.
        requestModel.setOrgId(Long.parseLong(orgId));//组织id
        requestModel.setTemplateType((String) customParams.get("type"));//申报表
        requestModel.setId(Long.parseLong((String) customParams.get("sbbid")));//申报表id
        requestModel.setSkssqq((String) customParams.get("skssqq"));//申报起始日期
        requestModel.setSkssqz((String) customParams.get("skssqz"));//申报截止日期
        requestModel.setOperation("read");//执行的操作
        requestModel.setRefresh(Boolean.FALSE);//是否是重新计算

        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));

        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    private String getParam(String param) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return (String) customParams.get(param);
    }
}
