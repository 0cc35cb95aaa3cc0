/*
 * Watches the draft number field "daftnumber" on a declaration form. Selecting a draft copies its
 * skssqq and skssqz dates onto the model, caches its id and number, and then notifies the
 * declaration handler. Clearing the draft empties both dates and removes the cached number. When
 * declaring, checkControlValue refuses to continue while no number is cached, except when the
 * cached datatype is "2".
 */
package kd.taxc.tcnfep.formplugin.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @Description 底稿编码监听类
 */
public class DkdjDraftNumberListener implements IControlListener {

    /**
     * DkdjOrgListener also uses this key to reset the field when the org changes.
     */
    public static final String DRAFT_NUMBER = "daftnumber";

    public static final String CACHE_KEY_TAXSOURCEID = "taxsourceid";

    /**
     * 点击申报时，校验控件值是否为空
     */
    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        // Only the exact string "2" skips the check; a null or any other datatype goes on to
        // require a cached draft number.
        String datatype = pageCache.get("datatype");
        if ("2".equals(datatype)) {
            return true;
        }

        String number = pageCache.get("businessno");
        // An empty "businessno" means no draft is currently selected, so an error is shown and
        // false is returned to stop the declaration.
        if (EmptyCheckUtils.isEmpty(number)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择底稿编码", "DraftNumberListener_0", "taxc-tcnfep", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * 数据变化监听操作
     * 重写的作用是根据前端填报信息处理，是否满足触发的条件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event, IDeclareHandler declareHandler, IFormView view,
                                IPageCache pageCache, IDataModel model) {
        //DraftNumberListener 底稿编号监听器
        //监听底稿编号
        String propName = event.getProperty().getName();
        if (DRAFT_NUMBER.equals(propName)) {
            // Only the first entry of the change set is read, and a non-null value is cast to
            // DynamicObject, so the field must hold a referenced record.
            Object newValue = event.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                //清空底稿编码时，同时清空所属期并移除缓存的底稿编号
                model.setValue("skssqq", null);
                model.setValue("skssqz", null);
                pageCache.remove("businessno");
                return;
            }
            model.setValue("skssqq", ((DynamicObject) newValue).getDate("skssqq"));
            model.setValue("skssqz", ((DynamicObject) newValue).getDate("skssqz"));
            // The number is cached only here, so checkControlValue passes only after a draft has
            // been selected.
            pageCache.put(CACHE_KEY_TAXSOURCEID, ((DynamicObject) newValue).getString("id"));
            pageCache.put("businessno", ((DynamicObject) newValue).getString("number"));

            //通知处理器属性已变化
            declareHandler.afterPropertyChanged(event, "propertyChanged");
        }
    }
}
