// Stand-in for the host's tax base library: the base of an older return page (stored in tcvat_nsrxx).
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import standin.Meta;
import standin.Store;

/**
 * Opened from a draft (createsbb) it calls loadFromOtherPage; on a stored return (sbbid) it finds
 * it with queryNsrxx and calls doInLoadFromHyperLinkClick; else initModelValue. Every change goes
 * to the control listeners. bar_save stores the return, then calls operationBill("save").
 */
public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin implements IDeclareHandler {
    private List<IControlListener> controlListeners = new ArrayList<>();

    public void setControlListeners(List<IControlListener> controlListeners) {
        this.controlListeners = controlListeners;
    }

    public abstract String getTemplateType();

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (Boolean.parseBoolean(String.valueOf(customParams.get("createsbb")))) {
            loadFromOtherPage(customParams);
        } else if (customParams.get("sbbid") != null) {
            getPageCache().put("sbbid", String.valueOf(customParams.get("sbbid")));
            DynamicObject nsrxx = queryNsrxx((String) customParams.get("orgid"), getTemplateType(),
                    (String) customParams.get("skssqq"), (String) customParams.get("skssqz"));
            if (nsrxx != null) {
                getModel().setValue("org", nsrxx.getLong("org"));
                getModel().setValue("declarenumber", nsrxx.getString("billno"));
                getPageCache().put("orgid", String.valueOf(nsrxx.getLong("org")));
                getPageCache().put("sbbbillno", nsrxx.getString("billno"));
                getPageCache().put("businessno", nsrxx.getString("businessno"));
                getPageCache().put("skssqq", DateUtils.format(nsrxx.getDate("skssqq")));
                getPageCache().put("skssqz", DateUtils.format(nsrxx.getDate("skssqz")));
                doInLoadFromHyperLinkClick(nsrxx);
                showInnerPage(false, "read");
            }
        } else {
            // The org the page starts with is kept as a change of org keeps it.
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            String orgId = org == null ? null : String.valueOf(org.getPkValue());
            if (orgId != null) {
                getPageCache().put("orgid", orgId);
            }
            initModelValue(false, orgId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        for (IControlListener listener : controlListeners) {
            listener.propertyChanged(e, this, getView(), getPageCache(), getModel());
        }
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bar_save".equals(evt.getItemKey())) {
            for (IControlListener listener : controlListeners) {
                if (!listener.checkControlValue(getView(), getPageCache(), getModel())) {
                    return;
                }
            }
            save();
            operationBill("save");
            getView().showSuccessNotification("保存成功");
        }
    }

    private void save() {
        if (StringUtil.isBlank(getPageCache().get("sbbid"))) {
            getPageCache().put("sbbid", String.valueOf(DeclareServiceHelper.generateSBBId(getTemplateType())));
        }
        DynamicObject nsrxx = Store.find("tcvat_nsrxx", getPageCache().get("sbbid"));
        if (nsrxx == null) {
            nsrxx = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));
            nsrxx.set("id", Long.parseLong(getPageCache().get("sbbid")));
            nsrxx.set("billstatus", "A");
            nsrxx.set("declarestatus", "undeclare");
        }
        nsrxx.set("billno", getPageCache().get("sbbbillno"));
        nsrxx.set("type", getTemplateType());
        nsrxx.set("businessno", getPageCache().get("businessno"));
        nsrxx.set("org", getPageCache().get("orgid"));
        nsrxx.set("skssqq", getPageCache().get("skssqq"));
        nsrxx.set("skssqz", getPageCache().get("skssqz"));
        nsrxx.set("datatype", "1");
        Store.save(nsrxx);
    }

    protected void openDeclarePage(boolean refresh) {
        showInnerPage(refresh, "edit");
    }

    /** Shows the inner return page with the request and the template's business parameters. */
    protected void showInnerPage(boolean refresh, String operationStatus) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        String orgId = getPageCache().get("orgid");
        requestModel.setOrgId(StringUtil.isBlank(orgId) ? null : Long.parseLong(orgId));
        requestModel.setTemplateType(getTemplateType());
        String sbbid = getPageCache().get("sbbid");
        requestModel.setId(StringUtil.isBlank(sbbid) ? null : Long.parseLong(sbbid));
        requestModel.setSkssqq(getPageCache().get("skssqq"));
        requestModel.setSkssqz(getPageCache().get("skssqz"));
        requestModel.setOperation(operationStatus);
        requestModel.setRefresh(refresh);
        setRequestModel(requestModel);
        String initParams = Meta.require(getView().getFormShowParameter().getFormId()).getString("initParams");
        DefaultInitParams params;
        try {
            params = initParams == null ? new DefaultInitParams()
                    : (DefaultInitParams) Class.forName(initParams).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_declare");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("reportcontent");
        parameter.setCustomParam("declareRequestData", SerializationUtils.toJsonString(requestModel));
        parameter.setCustomParam("bizParams", params.buildBizParam(requestModel));
        getView().showForm(parameter);
    }

    protected void setRequestModel(DeclareRequestModel requestModel) {
    }

    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
    }

    protected void loadFromOtherPage(Map<String, Object> customParams) {
    }

    public boolean initModelValue(boolean orgChange, String orgId) {
        return false;
    }

    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        return null;
    }

    protected void operationBill(String operationKey) {
    }
}
