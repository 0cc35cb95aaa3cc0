// Stand-in for the host platform: a shown form; it keeps what the form showed where a caller reads it.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BizAppHomePlugin;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private Model model;
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> openedViews = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private ConfirmCallBackListener confirm;
    private String confirmMessage;
    private OperationResult shownOperationResult;
    private boolean closed;

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    void setModel(Model model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList(key);
        }
        DynamicProperty prop = model == null ? null : model.getDataEntity().getDynamicObjectType().getProperty(key);
        if (prop == null && model != null) {
            for (DynamicProperty entry : model.getDataEntity().getDynamicObjectType().getProperties().values()) {
                if (prop == null && entry.getEntryType() != null) {
                    prop = entry.getEntryType().getProperty(key);
                }
            }
        }
        if (prop == null) {
            return new Control(key);
        }
        switch (prop.getKind()) {
            case "date":
                return new DateEdit(key);
            case "decimal": case "integer":
                return new DecimalEdit(key);
            case "text":
                return new TextEdit(key);
            default:
                return Meta.isReference(prop.getKind()) ? new BasedataEdit(key) : new FieldEdit(key);
        }
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        // Success messages go into the same list as tips in this stub, so getTips cannot tell a
        // success notification from a tip notification, unlike the platform, which shows them as
        // different notification kinds.
        tips.add(message);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    /** Keeps the parameter; a list, or a form of the project's, is opened as a child view. */
    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
        if (shown instanceof ListShowParameter && ((ListShowParameter) shown).getBillFormId() != null
                || !Meta.list(Meta.get(shown.getFormId()), "plugins").isEmpty()) {
            openedViews.add(Host.open(shown, this));
        }
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public FormShowParameter lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public List<FormView> getOpenedViews() {
        return openedViews;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        confirmMessage = message;
    }

    @Override
    public void showConfirm(String message, String title, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The title, confirm type and button names are dropped in this stub, which only records
        // the message and listener, whereas the platform's message box shows that title and those
        // button captions.
        showConfirm(message, options, listener);
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    /** The user answers the open confirm box. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        confirmMessage = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            plugins.forEach(p -> p.confirmCallBack(event));
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        shownOperationResult = result;
    }

    public OperationResult getShownOperationResult() {
        return shownOperationResult;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /** Fires beforeClosed, then refuses while a change is not saved unless the event turned that check off. */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        if (event.isCheckDataChange() && model != null && model.getDataEntity().getDataEntityState().isBizChanged()) {
            errors.add("There are changes that are not saved.");
            return;
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** A lookup shown by this view closes with the chosen rows, which go to its close callback. */
    public void closeWithSelection(ListSelectedRowCollection rows) {
        closed = true;
        if (parameter.getCloseCallBack() != null) {
            parameter.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(parameter.getCloseCallBack().getActionId(), rows));
        }
    }

    public void click(String key) {
        getControl(key).click();
    }

    /** A toolbar item click: beforeItemClick may cancel it, else itemClick. */
    public void itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeItemClick(before);
        }
        if (!before.isCancel()) {
            ItemClickEvent event = new ItemClickEvent(this, itemKey);
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.itemClick(event);
            }
            afterItemClick(itemKey);
        }
    }

    protected void afterItemClick(String itemKey) {
    }

    /** A click on a node of an app home's menu, told to the home's plug-ins. */
    public void treeMenuClick(Object nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof BizAppHomePlugin) {
                ((BizAppHomePlugin) plugin).treeMenuClick(event);
            }
        }
    }

    /** Opens the field's picker: beforeF7Select to its listeners, then the rows the filters let through. */
    public List<DynamicObject> f7(String key) {
        BasedataEdit edit = getControl(key);
        DynamicProperty prop = model.getDataEntity().getDynamicObjectType().getProperty(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(prop.getKind());
        list.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop, list);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        filters.addAll(event.getCustomQFilters());
        return Store.select(prop.getKind(), filters.toArray(new QFilter[0]));
    }

    /** Runs an operation as a user's click does: beforeDoOperation, the operation, afterDoOperation. */
    public OperationResult invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey), selectedRows());
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel() || !mustInputFilled(operateKey)) {
            return null;
        }
        OperationResult result = Operations.execute(entityId(), operateKey, operationTargets());
        if (result.isSuccess() && model != null && ("save".equals(operateKey) || "submit".equals(operateKey))) {
            model.setDataChanged(false);
        }
        if (!result.isSuccess()) {
            errors.add(result.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operateKey, result);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRows() {
        return null;
    }

    protected String entityId() {
        return parameter.getFormId();
    }

    protected DynamicObject[] operationTargets() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    private boolean mustInputFilled(String operateKey) {
        if (model == null || !("save".equals(operateKey) || "submit".equals(operateKey))) {
            return true;
        }
        for (DynamicProperty prop : model.getDataEntity().getDynamicObjectType().getProperties().values()) {
            Control control = controls.get(prop.getName());
            boolean must = ((FieldProp) prop).isMustInput() || control instanceof FieldEdit && ((FieldEdit) control).isMustInput();
            Object value = model.getValue(prop.getName());
            if (must && (value == null || "".equals(value) || value instanceof java.math.BigDecimal
                    && ((java.math.BigDecimal) value).signum() == 0)) {
                errors.add("Please fill in \u201c" + prop.getName() + "\u201d.");
                return false;
            }
        }
        return true;
    }
}
