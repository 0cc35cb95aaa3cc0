/*
 * Clears the "daftnumber" field and the cached draft number once the org has changed, so a draft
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
 * @Description 组织监听类，组织变更时清空底稿编码
 */
public class DkdjOrgListener extends OrgListener {

    @Override
    public void afterPropertyChanged(PropertyChangedArgs event, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        model.setValue(DkdjDraftNumberListener.DRAFT_NUMBER, null);
        // With "businessno" gone, checkControlValue rejects declaring until a new draft is chosen,
        // unless datatype is "2".
        pageCache.remove("businessno");
    }
}
