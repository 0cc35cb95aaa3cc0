// Stand-in for the host platform: the driver that opens forms and lists and fires their events in order.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Opening a form: preOpenForm (which may cancel), initialize, registerListener, afterCreateNewData
 * or afterLoadData, beforeBindData, afterBindData. Every form belongs to this app unless told.
 */
public final class Host {
    public static final String APP_ID = "tcnfep";

    private Host() {
    }

    /** A new bill. */
    public static FormView open(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** A stored bill, by its id. */
    public static FormView open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return open(parameter, null);
    }

    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        return (ListView) open(parameter, null);
    }

    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = create(parameter, parent);
        if (preOpen(view)) {
            start(view);
        }
        return view;
    }

    /** Builds the view, its model and plug-ins, and fires nothing yet. */
    public static FormView create(FormShowParameter parameter, FormView parent) {
        if (parameter.getAppId() == null) {
            parameter.setAppId(APP_ID);
        }
        FormView view;
        List<String> plugins;
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            view = new ListView((ListShowParameter) parameter, parent);
            plugins = Meta.list(Meta.get(((ListShowParameter) parameter).getBillFormId()), "listPlugins");
        } else {
            view = new FormView(parameter, parent);
            JSONObject meta = Meta.require(parameter.getFormId());
            plugins = Meta.list(meta, "plugins");
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            DynamicObject data;
            if (pk != null) {
                data = BusinessDataServiceHelper.loadSingle(pk, parameter.getFormId());
            } else {
                DynamicObjectType type = Meta.type(parameter.getFormId());
                data = new DynamicObject(type);
                if (type.getProperty("org") != null && RequestContext.get().getOrgId() != 0L) {
                    data.set("org", RequestContext.get().getOrgId());
                }
            }
            view.setModel(new Model(view, data));
        }
        for (String name : plugins) {
            AbstractFormPlugin plugin = instantiate(name);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        return view;
    }

    /** preOpenForm; a cancelled open shows its message and goes no further. */
    public static boolean preOpen(FormView view) {
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(view.getFormShowParameter());
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.preOpenForm(args);
        }
        if (args.isCancel()) {
            view.showErrorNotification(args.getCancelMessage());
        }
        return !args.isCancel();
    }

    /** The events after preOpenForm. */
    public static void start(FormView view) {
        EventObject event = new EventObject(view);
        List<AbstractFormPlugin> plugins = new ArrayList<>(view.getPlugins());
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(event));
        if (view.getModel() == null) {
            return;
        }
        boolean isNew = !(view.getFormShowParameter() instanceof BillShowParameter)
                || ((BillShowParameter) view.getFormShowParameter()).getPkId() == null;
        plugins.forEach(p -> {
            if (isNew) {
                p.afterCreateNewData(event);
            } else {
                p.afterLoadData(event);
            }
        });
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
    }

    /** A new bill holding the source's values, opened as a copy. */
    static FormView copy(DynamicObject source, FormView parent) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(source.getDynamicObjectType().getName());
        parameter.setCustomParam("iscopy", true);
        FormView view = create(parameter, parent);
        DynamicObject data = view.getModel().getDataEntity();
        source.getValues().forEach((key, value) -> {
            if (!"id".equals(key) && !"billno".equals(key) && !"billstatus".equals(key)) {
                data.set(key, value);
            }
        });
        if (preOpen(view)) {
            start(view);
        }
        return view;
    }

    /** Imports rows into a bill through its import plug-in: beforeSave, then save. */
    public static ImportLogger importRows(String billFormId, List<JSONObject> rows) {
        BatchImportPlugin plugin = instantiate(Meta.list(Meta.require(billFormId), "importPlugins").get(0));
        plugin.setBillFormId(billFormId);
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            data.add(new ImportBillData(i + 1, rows.get(i)));
        }
        ImportLogger logger = new ImportLogger();
        plugin.run(data, logger);
        return logger;
    }

    @SuppressWarnings("unchecked")
    static <T> T instantiate(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
