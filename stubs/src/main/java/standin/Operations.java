// Stand-in for the host platform: runs an operation: its plug-ins and validators from the metadata, then the store work.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    private Operations() {
    }

    public static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        option = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (String name : Meta.get(entity).operationPlugins(opKey)) {
            Object p = create(name);
            if (p instanceof AbstractValidator) {
                validators.addValidator((AbstractValidator) p);
            } else {
                ((AbstractOperationServicePlugIn) p).initialize(option, result);
                plugins.add((AbstractOperationServicePlugIn) p);
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(new PreparePropertysEventArgs());
            p.onAddValidators(validators);
        }
        List<DynamicObject> passed = new ArrayList<>();
        ExtendedDataEntity[] rows = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            rows[i] = new ExtendedDataEntity(objs[i], i);
        }
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (AbstractValidator v : validators.getValidators()) {
            v.initialize(opKey, entity, rows);
            v.validate();
            for (Map.Entry<ExtendedDataEntity, String> err : v.getErrors().entrySet()) {
                result.addErrorInfo(new OperateInfo(err.getKey().getBillPkId(), err.getValue()));
                failed.add(err.getKey());
            }
        }
        for (ExtendedDataEntity row : rows) {
            if (!failed.contains(row)) {
                passed.add(row.getDataEntity());
            }
        }
        if (passed.isEmpty() && objs.length > 0) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] data = passed.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        // The begin and end transaction events are raised in order, but this method opens no
        // transaction and catches nothing, unlike the host, where the work between them runs in a
        // database transaction that a failure rolls back.
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data));
        }
        for (DynamicObject obj : data) {
            apply(opKey, entity, obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(new EndOperationTransactionArgs(opKey, data));
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data));
        }
        return result;
    }

    /** The host's own work for the standard operations; other operations are their plug-ins' work. */
    private static void apply(String opKey, String entity, DynamicObject obj) {
        String status = obj.containsProperty("billstatus") ? "billstatus" : obj.containsProperty("status") ? "status" : null;
        switch (Meta.get(entity).operationType(opKey)) {
            case "delete":
                Store.delete(entity, obj.getPkValue());
                return;
            case "save":
                if (status != null && (obj.getString(status) == null || obj.getString(status).isEmpty())) {
                    obj.set(status, "A");
                }
                break;
            case "submit":
                setIf(obj, status, "B");
                break;
            case "audit":
                setIf(obj, status, "C");
                break;
            case "unsubmit":
            case "unaudit":
                setIf(obj, status, "A");
                break;
            case "enable":
                setIf(obj, obj.containsProperty("enable") ? "enable" : null, "1");
                break;
            case "disable":
                setIf(obj, obj.containsProperty("enable") ? "enable" : null, "0");
                break;
            default:
                return;
        }
        Store.save(obj);
    }

    private static void setIf(DynamicObject obj, String field, Object value) {
        if (field != null) {
            obj.set(field, value);
        }
    }
}
