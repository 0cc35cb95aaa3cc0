// Stand-in for the host's tax base library: the listener on a return page's org.
package kd.taxc.bdtaxr.common.declare.listener.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

public class OrgListener implements IControlListener {
    /** An org must be chosen before saving. */
    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        if (model.getValue("org") == null) {
            view.showErrorNotification("请先选择税务组织");
            return false;
        }
        return true;
    }

    /** A changed org is cached under "orgid", then afterPropertyChanged runs. */
    @Override
    public void propertyChanged(PropertyChangedArgs event, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        if ("org".equals(event.getProperty().getName())) {
            DynamicObject org = (DynamicObject) event.getChangeSet()[0].getNewValue();
            if (org == null) {
                pageCache.remove("orgid");
            } else {
                pageCache.put("orgid", String.valueOf(org.getPkValue()));
            }
            afterPropertyChanged(event, handler, view, pageCache, model);
        }
    }

    public void afterPropertyChanged(PropertyChangedArgs event, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
    }
}
