// Stand-in for the host platform: a shown list of a bill: its rows, selection, columns and cells.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private final ListShowParameter parameter;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
        this.parameter = parameter;
    }

    public String getBillFormId() {
        return parameter.getBillFormId();
    }

    /** The rows of the bill that the list's filters let through. */
    public List<DynamicObject> rows() {
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.add(parameter.getListFilterParameter().getFilter());
        return Store.select(getBillFormId(), filters.toArray(new QFilter[0]));
    }

    private ListSelectedRow row(Object pk) {
        DynamicObject object = Store.find(getBillFormId(), pk);
        return new ListSelectedRow(object.getPkValue(), object.getString("billno"), object.getLong("org.id"));
    }

    /** A user selects these rows. */
    public void select(Object... pks) {
        BillList list = getControl("billlistap");
        list.getSelectedRows().clear();
        for (Object pk : pks) {
            list.getSelectedRows().add(row(pk));
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        BillList list = getControl("billlistap");
        return list.getSelectedRows();
    }

    @Override
    protected String entityId() {
        return getBillFormId();
    }

    @Override
    protected DynamicObject[] operationTargets() {
        List<DynamicObject> objects = new ArrayList<>();
        for (ListSelectedRow row : selectedRows()) {
            objects.add(Store.find(getBillFormId(), row.getPrimaryKeyValue()));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** The column keys of the metadata, as beforeCreateListColumns leaves them. */
    public List<String> columns() {
        List<IListColumn> columns = new ArrayList<>();
        for (String key : Meta.list(Meta.get(getBillFormId()), "columns")) {
            columns.add(new AbstractColumnDesc(key));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        for (AbstractFormPlugin plugin : getPlugins()) {
            ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
        }
        List<String> keys = new ArrayList<>();
        args.getListColumns().forEach(c -> keys.add(c.getListFieldKey()));
        return keys;
    }

    /** The text a cell shows, after packageData. */
    public Object cell(Object pk, String columnKey) {
        DynamicObject object = Store.find(getBillFormId(), pk);
        PackageDataEvent event = new PackageDataEvent(new AbstractColumnDesc(columnKey), object, object.get(columnKey));
        for (AbstractFormPlugin plugin : getPlugins()) {
            ((AbstractListPlugin) plugin).packageData(event);
        }
        return event.getFormatValue();
    }

    /** A user clicks the link in a row's cell. */
    public void hyperLinkClick(Object pk, String fieldName) {
        BillList list = getControl("billlistap");
        list.setCurrentSelectedRowInfo(row(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName));
        for (AbstractFormPlugin plugin : getPlugins()) {
            ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
        }
    }

    /** Copy opens a new bill with the selected row's values. */
    @Override
    protected void afterItemClick(String itemKey) {
        if ("copy".equals(itemKey) && selectedRows().size() == 1) {
            getOpenedViews().add(Host.copy(Store.find(getBillFormId(), selectedRows().get(0).getPrimaryKeyValue()), this));
        }
    }
}
