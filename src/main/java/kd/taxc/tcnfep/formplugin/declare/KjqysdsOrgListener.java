/*
 * Resets the "draft_number" field and the cached draft number after an org change, so a draft
 * picked under the old org is not carried over.
 */
package kd.taxc.tcnfep.formplugin.declare;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.OrgListener;

/**
 * @Description 扣缴企业所得中组织监听类
 */
public class KjqysdsOrgListener extends OrgListener {

    @Override
    public void afterPropertyChanged(PropertyChangedArgs event, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        model.setValue(DraftNumberListener.DRAFT_NUMBER, null);
        // Without "businessno", declaring is refused until a new draft is selected, unless
        // datatype is "2".
        pageCache.remove("businessno");
    }
}
