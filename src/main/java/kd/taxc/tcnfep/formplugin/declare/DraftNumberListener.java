/*
 * Watches the "draft_number" field on a declaration form and keeps the page cache in step with it.
 * Selecting a draft caches its id and number and then notifies the declaration handler. Clearing
 * the draft removes only the cached number. When declaring, checkControlValue requires that cached
 * number, unless the cached datatype is "2".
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
public class DraftNumberListener implements IControlListener {

    /**
     * KjqysdsOrgListener also uses this key to reset the field after an org change.
     */
    public static final String DRAFT_NUMBER = "draft_number";

    public static final String CACHE_KEY_TAXSOURCEID = "taxsourceid";

    /**
     * 点击申报时，校验控件值是否为空
     */
    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        // Only the exact string "2" skips validation; a null or any other value requires a
        // selected draft.
        String datatype = pageCache.get("datatype");
        if ("2".equals(datatype)) {
            return true;
        }

        String number = pageCache.get("businessno");
        // The cached number is present only between a selection and the next clearing, so an empty
        // value triggers an error and returns false.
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
            // Only the first change-set entry is used; a non-null value must be a DynamicObject,
            // or the cast below fails.
            Object newValue = event.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                //清空底稿编码时移除缓存的底稿编号
                pageCache.remove("businessno");
                return;
            }
            // Both entries are written before the handler is notified, so they are already in
            // place when it runs.
            pageCache.put(CACHE_KEY_TAXSOURCEID, ((DynamicObject) newValue).getString("id"));
            pageCache.put("businessno", ((DynamicObject) newValue).getString("number"));
            //通知处理器属性已变化
            declareHandler.afterPropertyChanged(event, "propertyChanged");
        }
    }
}
