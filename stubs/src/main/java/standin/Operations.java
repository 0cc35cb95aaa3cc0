// Stand-in for the host platform: runs an operation's plug-ins and validators and its store action.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/** Store actions: save gives id, billno and status A; submit B; audit C; unaudit A; delete removes. */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String entity, String operateKey, DynamicObject... objects) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        com.alibaba.fastjson.JSONObject operations = Meta.require(entity).getJSONObject("operations");
        for (String name : Meta.list(operations, operateKey)) {
            AbstractOperationServicePlugIn plugin = Host.instantiate(name);
            plugin.setOperationResult(result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        plugins.forEach(p -> p.onAddValidators(validators));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i]);
        }
        Map<ExtendedDataEntity, String> errors = new LinkedHashMap<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setDataEntities(extended, operateKey);
            validator.validate();
            errors.putAll(validator.getErrors());
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity entry : extended) {
            if (!errors.containsKey(entry)) {
                passed.add(entry.getDataEntity());
            }
        }
        DynamicObject[] targets = passed.toArray(new DynamicObject[0]);
        if (targets.length > 0) {
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                // A new bill has its id and number before the transaction, as the coding rule gives them.
                for (DynamicObject target : targets) {
                    number(entity, target);
                }
            }
            try {
                plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, targets)));
            } catch (KDBizException e) {
                // A refusal thrown in the transaction stores nothing; its message is the result's.
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                return result;
            }
            for (DynamicObject target : targets) {
                store(entity, operateKey, target);
                result.getSuccessPkIds().add(target.getPkValue());
            }
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operateKey, targets)));
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, targets)));
        }
        if (!errors.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.join(System.lineSeparator(), errors.values()));
            errors.values().forEach(message -> result.getAllErrorOrValidateInfo().add(() -> message));
        }
        return result;
    }

    private static void store(String entity, String operateKey, DynamicObject target) {
        String status;
        switch (operateKey) {
            case "save":
                status = "".equals(target.getString("billstatus")) ? "A" : target.getString("billstatus");
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "delete":
                Store.delete(entity, target.getPkValue());
                return;
            default:
                return;
        }
        number(entity, target);
        if (target.getDynamicObjectType().getProperty("billstatus") != null) {
            target.set("billstatus", status);
        }
        Store.save(target);
    }

    private static void number(String entity, DynamicObject target) {
        if (Store.toId(target.getPkValue()) == 0L) {
            target.set("id", Store.newId());
        }
        if (target.getDynamicObjectType().getProperty("billno") != null && "".equals(target.getString("billno"))) {
            target.set("billno", entity.substring(entity.lastIndexOf('_') + 1).toUpperCase() + "-" + target.getPkValue());
        }
    }
}
