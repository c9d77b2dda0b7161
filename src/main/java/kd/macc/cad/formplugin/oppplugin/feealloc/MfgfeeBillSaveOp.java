/*
 * Save operation plugin for fee bills that normalizes each bill before the save transaction and
 * fills group-costing accounts after it. onPreparePropertys loads the fields the later steps read,
 * and onAddValidators adds the save validator. Before the transaction, cost object and outsourcing
 * type are kept only for allocation method "C", and the expense item is replaced by its master id,
 * with lookups batched. After the transaction, cost accounts of bills with source type NEW are
 * classified as group or crop-group accounts. All saved bills are then reloaded from
 * cad_mfgfeebill, stamped with those accounts where they match, and updated.
 */
package kd.macc.cad.formplugin.oppplugin.feealloc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 费用单据保存操作插件
 */
public class MfgfeeBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only fields listed here are loaded into the data entities, so every field read in the
        // later steps must be added.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("expenseitem");
        fieldKeys.add("period");
        fieldKeys.add("amount");
        fieldKeys.add("srcsys");
        fieldKeys.add("costcenter");
        fieldKeys.add("productgroup");
        fieldKeys.add("allocmold");
        fieldKeys.add("source");
        fieldKeys.add("manuorg");
        fieldKeys.add("seq");
        fieldKeys.add("costobject");
        fieldKeys.add("outsourcetype");
        fieldKeys.add("isoutsource");
        fieldKeys.add("costaccount");
        fieldKeys.add("appnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new MfgfeeBillSaveValidator());
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        List<Long> expenseitemIdList = new ArrayList<>(16);
        Set<Long> costobjectIds = new HashSet<>(16);
        // A first pass collects ids so master ids and outsourcing flags are fetched in one batch
        // each rather than per bill.
        for (DynamicObject data : datas) {
            long expenseitemId = data.getLong("expenseitem.id");
            expenseitemIdList.add(expenseitemId);
            // 成本对象
            Object costobjectObj = data.get("costobject");
            // The cost object can arrive as a bare id rather than a loaded object; only nonzero
            // ids need a database lookup, because loaded objects carry their own isoutsource
            // value.
            if (costobjectObj instanceof Long && (Long) costobjectObj != 0L) {
                costobjectIds.add((Long) costobjectObj);
            }
        }
        // 费用项目ID转换为基础费用项目ID
        Map<Long, Long> expenseitemMap = MfgfeeBillImportHelper.expenseitemIdToMasterId(expenseitemIdList);
        // 通过成本对象ID批量获取是否委外字段
        Map<Long, Boolean> costobjectOutsourceMap = new HashMap<>(16);
        if (!costobjectIds.isEmpty()) {
            DynamicObjectCollection costobjects = QueryServiceHelper.query("costobject", "cad_costobject",
                    "id,isoutsource", new QFilter[] {new QFilter("id", "in", costobjectIds)}, null);
            for (DynamicObject co : costobjects) {
                costobjectOutsourceMap.put(co.getLong("id"), co.getBoolean("isoutsource"));
            }
        }
        for (DynamicObject data : datas) {
            Object costobjectObj = data.get("costobject");
            Boolean isoutsource = null;
            // The flag comes from the loaded object, from the batch query for a bare id, or stays
            // null when neither applies.
            if (costobjectObj instanceof DynamicObject) {
                isoutsource = ((DynamicObject) costobjectObj).getBoolean("isoutsource");
            } else if (costobjectObj instanceof Long && (Long) costobjectObj != 0L) {
                isoutsource = costobjectOutsourceMap.get((Long) costobjectObj);
            }
            String allocmold = data.getString("allocmold");
            // Examples: "C" with an outsourced cost object keeps outsourcetype; "C" with
            // isoutsource false clears it; any other method clears both fields.
            if ("C".equals(allocmold)) { // 分配方式为C
                if (isoutsource == null || isoutsource) { // 成本对象委外或无法取到委外标识
                    // 委外类型，保持不变
                } else {
                    data.set("outsourcetype", null);
                }
            } else { // 分配方式非C时，将成本对象和委外类型清空
                data.set("costobject", null);
                data.set("outsourcetype", null);
            }
            // 将费用项目转换为基础费用项目后赋值到基础费用项目字段中
            Long expenseitemMasterId = expenseitemMap.get(data.getLong("expenseitem.id"));
            // When the expense item has no mapped master id, the field is left as it is.
            if (!CadEmptyUtils.isEmpty(expenseitemMasterId)) {
                data.set("expenseitem_id", expenseitemMasterId);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs as the transaction ends, so every bill's primary key is collected for reloading,
        // while cost accounts are gathered only from bills with source type NEW.
        DynamicObject[] datas = e.getDataEntities();
        // 为新增来源的单据设置分组核算与作物分组核算的成本账簿
        Set<Object> ids = new HashSet<>(10);
        Set<Long> costAccountIdForNew = new HashSet<>(10);
        for (DynamicObject data : datas) {
            String sourceType = data.getString("sourcetype");
            if ("NEW".equals(sourceType)) {
                // 成本账簿
                Object costAccount = data.get("costaccount");
                // The cost account can be a loaded reference or a bare id, so both forms are read.
                if (costAccount instanceof DynamicObject) {
                    costAccountIdForNew.add(data.getLong("costaccount.id"));
                } else if (costAccount instanceof Long) {
                    costAccountIdForNew.add(data.getLong("costaccount"));
                }
            }
            ids.add(data.getPkValue());
        }
        // 通过成本账簿判断是否为分组核算
        Set<Long> grpAcs = new HashSet<>(10);
        Set<Long> cropAcs = new HashSet<>(10);
        for (Long costAccountId : costAccountIdForNew) {
            if (grpAcs.contains(costAccountId) || cropAcs.contains(costAccountId)) {
                continue;
            }
            // 判断分组核算组织
            if (GroupCostHelper.isGroupCostAccount(costAccountId)) {
                grpAcs.add(costAccountId);
            }
            if (GroupCostHelper.isCropGroupCostAccount(costAccountId)) {
                cropAcs.add(costAccountId);
            }
        }
        setEntity(ids, grpAcs, cropAcs);
    }

    private void setEntity(Set<Object> ids, Set<Long> grpAcs, Set<Long> cropAcs) {
        if (CadEmptyUtils.isEmpty(ids)) {
            return;
        }
        // Bills are reloaded by primary key so the stamped fields are written onto the stored
        // records.
        DynamicObject[] mfgFeeBill =
                BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_mfgfeebill"));
        if (CadEmptyUtils.isEmpty(mfgFeeBill)) {
            return;
        }
        for (DynamicObject bill : mfgFeeBill) {
            // If the field is neither form, the account stays 0 and, unless 0 was collected, none
            // of the fields below is set.
            Long costAccount = 0L;
            if (bill.get("costaccount") instanceof DynamicObject) {
                costAccount = bill.getLong("costaccount.id");
            } else if (bill.get("costaccount") instanceof Long) {
                costAccount = bill.getLong("costaccount");
            }
            if (grpAcs.contains(costAccount)) {// 分组成本核算组织
                // For a group account, grporg takes the bill's own org and grpcostacccount takes
                // the same cost account.
                bill.set("grporg", bill.get("org"));
                bill.set("grpcostacccount", costAccount);
            }
            if (cropAcs.contains(costAccount)) {// 作物分组成本核算组织
                bill.set("cropcostaccount", costAccount);
            }
        }
        // All loaded bills are updated, including those that matched neither set.
        SaveServiceHelper.update(mfgFeeBill);
    }
}
