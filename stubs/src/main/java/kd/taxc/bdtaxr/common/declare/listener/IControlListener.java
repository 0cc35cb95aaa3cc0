// Stand-in for the host's tax base library: a listener on a control of a return page.
package kd.taxc.bdtaxr.common.declare.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;

public interface IControlListener {
    boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model);

    void propertyChanged(PropertyChangedArgs event, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model);
}
