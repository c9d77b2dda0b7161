/*
 * Edits the single stored setting record for one cost type, with the cost type supplied as a
 * custom form parameter. When the form is created, afterCreateNewData fills the cost type and
 * current user, then bindInfo copies the stored record (found by getPricingRuleSingle) into the
 * model, header fields and entry rows alike. After a successful saveorupdate, saveCurrBillInfo
 * copies the model back onto that record, or onto a new one if none exists, saves it and closes
 * the view. Separately, the F7 list of the item field is limited to check items taken from
 * cad_checktask, loaded once per plugin instance and cached.
 */
package kd.macc.cad.formplugin.autocalc;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AirollingsettingEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String OP_SAVEORUPDATE = "saveorupdate";
    private static final String OP_CANCEL = "cancel";
    // 缓存 item 可选值集合（引用 cad_checktask 的 checkitem）
    private Set<Long> checkItemIdCache;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every bind, including the one that follows bindInfo loading a stored record,
        // so the user field is shown whatever state the loaded data leaves it in.
        getView().setVisible(true, "user");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册 item 字段的 F7 过滤监听器
        BasedataEdit itemEdit = this.getControl("item");
        // Guard for layouts without an item control; without the listener, beforeF7Select never
        // runs and the item list is unfiltered.
        if (itemEdit != null) {
            itemEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object costType = fsp.getCustomParam("costtype");
        IDataModel model = this.getModel();
        // Without a costtype parameter nothing is prefilled and no stored record is loaded, so the
        // form opens blank.
        if (costType != null) {
            // The costtype field is enabled only while it is filled and disabled again at the end
            // of this block, so the cost type the form was opened for can't be changed by hand.
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"costtype"});
            model.setValue("costtype", costType);
            //同步参数
            model.setValue("costtype_id", costType);
            //写入当前登陆用户
            model.setValue("user", RequestContext.get().getUserId());
            // The parameter must be numeric text or a number; any other value makes Long.valueOf
            // throw here.
            Long costTypeId = Long.valueOf(costType.toString());
            // bindInfo copies every header property of the stored record, so a stored costtype or
            // user replaces the values just set above when a record already exists.
            this.bindInfo(costTypeId);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"costtype"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OP_SAVEORUPDATE:
            case OP_CANCEL:
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OP_SAVEORUPDATE:
                // On success, writes the form into the single record for this cost type, then closes the view.
                if (isDataCheckPass(args)) {
                    saveCurrBillInfo("cad_airollingsetting");
                }
                break;
            case OP_CANCEL:
                break;
            default:
        }
    }

    /**
     * Only the platform's operation result decides success; a failed save skips the copy, the
     * close and the return to the parent.
     */
    protected boolean isDataCheckPass(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        return operationResult.isSuccess();
    }

    protected void saveCurrBillInfo(String entityName) {
        DynamicObject costTypeObj = this.getModel().getDataEntity().getDynamicObject("costtype");
        // With no cost type selected the lookup returns null, so a new record is created below
        // rather than an existing one being updated.
        Long costTypeId = costTypeObj != null ? costTypeObj.getLong("id") : null;
        DynamicObject pricingRule = getPricingRuleSingle(entityName, costTypeId);
        if (pricingRule == null) {
            pricingRule = BusinessDataServiceHelper.newDynamicObject(entityName);
        }
        //同步参数
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataModel model = this.getModel();
        // The target record must have the same property names as this form's entity, since each
        // model property is copied onto it by name.
        for (IDataEntityProperty prop : properties) {
            String propName = prop.getName();
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection srcEntries = (DynamicObjectCollection) model.getValue(propName);
                DynamicObjectCollection destEntries = pricingRule.getDynamicObjectCollection(propName);
                // Each entry collection is rebuilt from scratch: old rows are cleared and every
                // source row copied field by field, including id and seq, which bindInfo skips
                // when loading.
                if (destEntries != null && srcEntries != null) {
                    destEntries.clear();
                    for (DynamicObject srcRow : srcEntries) {
                        DynamicObject destRow = destEntries.addNew();
                        DataEntityPropertyCollection rowProps = srcRow.getDataEntityType().getProperties();
                        for (IDataEntityProperty rowProp : rowProps) {
                            destRow.set(rowProp.getName(), srcRow.get(rowProp.getName()));
                        }
                    }
                }
            } else {
                pricingRule.set(propName, model.getValue(propName));
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{pricingRule});

        // Clearing the dirty flag before closing means the close that follows finds no pending
        // edits.
        model.setDataChanged(false);
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    /**
     * Loads the stored record for the cost type into the current model; if none exists the model
     * is left as created.
     */
    protected void bindInfo(Long costTypeId) {
        DynamicObject pricingRule = getPricingRuleSingle("cad_airollingsetting", costTypeId);
        if (pricingRule != null) {
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            IDataModel model = this.getModel();
            if (model != null) {
                for (IDataEntityProperty prop : properties) {
                    String propName = prop.getName();
                    // 处理单据体分录
                    if (prop instanceof DynamicCollectionProperty) {
                        DynamicObjectCollection srcEntries = pricingRule.getDynamicObjectCollection(propName);
                        // An empty or missing stored entry collection leaves the model's existing
                        // rows in place rather than clearing them.
                        if (srcEntries != null && !srcEntries.isEmpty()) {
                            // 清空目标单据体的现有行
                            int existingRows = model.getEntryRowCount(propName);
                            // Rows are deleted from the last index down so that removing one
                            // doesn't shift the indexes of rows still to be deleted.
                            for (int i = existingRows - 1; i >= 0; i--) {
                                model.deleteEntryRow(propName, i);
                            }
                            // 复制源单据体的每一行
                            for (int i = 0; i < srcEntries.size(); i++) {
                                DynamicObject srcRow = srcEntries.get(i);
                                // 创建新行
                                int newRowIndex = model.createNewEntryRow(propName);
                                // 复制该行的所有字段
                                DataEntityPropertyCollection rowProps = srcRow.getDataEntityType().getProperties();
                                for (IDataEntityProperty rowProp : rowProps) {
                                    String rowPropName = rowProp.getName();
                                    // id和seq是系统字段，不需要复制
                                    if (!"id".equals(rowPropName) && !"seq".equals(rowPropName)) {
                                        try {
                                            model.setValue(rowPropName, srcRow.get(rowPropName), newRowIndex);
                                        } catch (Exception e) {
                                            // 忽略无法设置的字段（如只读字段、计算字段等）
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (prop != null) {
                            model.setValue(propName, pricingRule.get(propName));
                        }
                    }
                }
                // Marks the freshly loaded values as unchanged, so only later edits count as
                // modifications.
                model.setDataChanged(false);
            }
        }
    }

    /**
     * Two steps: queryOne finds the id of the first record whose cost type matches, then
     * loadSingle loads the full object with its entry rows, which the id-only query result does
     * not carry.
     */
    protected DynamicObject getPricingRuleSingle(String entityName, Long costTypeId) {
        if (costTypeId == null) {
            return null;
        }
        QFilter commonQf = new QFilter("costtype.id", "=", costTypeId);
        // 首先根据条件查询到ID
        DynamicObject pricingRule = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{commonQf});
        if (pricingRule == null) {
            return null;
        }
        // 然后重新加载单据体数据
        DynamicObject pricingRuleBiz = BusinessDataServiceHelper.loadSingle(pricingRule.get("id"),
                EntityMetadataCache.getDataEntityType(entityName));
        return pricingRuleBiz;
    }

    /**
     * 加载 cad_checktask 中 caltype=cad_stdcalcnew 的 checkitem id 集合
     */
    private Set<Long> loadCheckItemIds() {
        // The cache lives as long as this plugin instance; once built, even as an empty set after
        // a failed query, it is returned without querying again.
        if (checkItemIdCache != null) return checkItemIdCache;
        checkItemIdCache = new HashSet<>();
        try {
            try (DataSet ds = QueryServiceHelper.queryDataSet("AirollingsettingEditPlugin#itemFilter",
                    "cad_checktask", "entryentity.checkitem checkitemid",
                    new QFilter[]{new QFilter("caltype", "=", "cad_stdcalcnew")}, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long itemId = row.getLong("checkitemid");
                    // Null and non-positive ids are dropped, and the set keeps each id once even
                    // if several tasks list the same check item.
                    if (itemId != null && itemId > 0) {
                        checkItemIdCache.add(itemId);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return checkItemIdCache;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if ("item".equals(fieldKey)) {
            Set<Long> ids = loadCheckItemIds();
            // An empty id set applies no filter, so the F7 list then shows every item rather than
            // none.
            if (ids != null && !ids.isEmpty()) {
                ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
                showParam.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
            }
        }
    }
}
