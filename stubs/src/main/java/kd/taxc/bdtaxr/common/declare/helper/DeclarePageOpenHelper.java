// Stand-in for the host's tax base library: opens a stored older return.
package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import standin.Store;

public class DeclarePageOpenHelper {
    /** Its show page when declared, else its return page. */
    public static void linkDeclarePageByPkId(IFormView view, Long sbbid) {
        DynamicObject declare = Store.find("tcvat_nsrxx", sbbid);
        TemplateEnum template = TemplateEnum.getEnumByDeclareType(declare.getString("type"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("declared".equals(declare.getString("declarestatus"))
                ? template.getDeclareShowPage() : template.getDeclarePage());
        parameter.setCustomParams(DeclareCustomParamsHelper.buildCustomParams(declare));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
