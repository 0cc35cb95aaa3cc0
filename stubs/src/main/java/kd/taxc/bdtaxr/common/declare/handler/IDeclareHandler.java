// Stand-in for the host's tax base library: a return page that its control listeners report to.
package kd.taxc.bdtaxr.common.declare.handler;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDeclareHandler {
    void afterPropertyChanged(PropertyChangedArgs args, String changetype);
}
