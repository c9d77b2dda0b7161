/*
 * Runs as a background Runnable that rebuilds cost-center allocation bills in a fixed order. First
 * it deletes the scope's unconfirmed bills for this app. Next it collects the source ids that
 * confirmed bills already hold. Then it groups the remaining source rows by cost center into one
 * new bill per center, summing the amounts and recording every source id. newBill runs once per
 * cost center, the first time that center is seen, and the outcome is written to the page cache.
 */
package kd.macc.cad.business.task;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本中心间材料分配引入：把当期归集到成本中心、未指定成本对象的材料耗用（aca_matusecollect）按成本中心汇总，
 * 生成成本中心分配单（cad_costcenteralloc），分录为该成本中心的成本对象。先删除范围内未确认的旧单据；
 * 已确认单据的来源材料耗用不再引入。
 * 结果以 JSON 写入页面缓存 "allocResult"。
 */
public class CostCenterMatAllocImportTask implements Runnable {

    private static final String ENTITY = "cad_costcenteralloc";

    private final IPageCache pageCache;
    private final Long org;
    private final Long costAccount;
    /**
     * A null or empty list adds no cost-center condition, so the scope covers every cost center of
     * the org, cost account and period.
     */
    private final List<Object> costCenterIds;
    private final Long period;
    private final String appNum;

    public CostCenterMatAllocImportTask(IPageCache pageCache, String progressId, Long org, Long costAccount,
            List<Object> costCenterIds, Long period, String appNum) {
        this.pageCache = pageCache;
        this.org = org;
        this.costAccount = costAccount;
        this.costCenterIds = costCenterIds;
        this.period = period;
        this.appNum = appNum;
    }

    @Override
    public void run() {
        AllocResult result = new AllocResult();
        // This scope is shared by the delete, the confirmed-bill query and the source query; each
        // step works on a copy so that its own added conditions stay local.
        QFilter scope = new QFilter("org", "=", org);
        scope.and("costaccount", "=", costAccount);
        scope.and("period", "=", period);
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            scope.and("costcenter", "in", costCenterIds);
        }
        // The delete runs before the source query, so rows that only the deleted bills referenced
        // can be imported again.
        QFilter old = scope.copy();
        old.and("billstatus", "!=", "C");
        old.and("appnum", "=", appNum);
        // Only bills of this appnum that are not in status C are removed. The appnum condition
        // goes on these bill filters but not on the source query.
        DeleteServiceHelper.delete(ENTITY, old.toArray());

        // 已确认的单据保留，其来源材料耗用不再引入
        QFilter confirmed = scope.copy();
        confirmed.and("billstatus", "=", "C");
        confirmed.and("appnum", "=", appNum);
        // Holds the source ids from every entry row of every confirmed bill; an id that appears
        // more than once is kept once.
        Set<Long> importedIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "srcbillentryentity.srcbillentryid srcid",
                confirmed.toArray())) {
            importedIds.add(row.getLong("srcid"));
        }
        QFilter collect = scope.copy();
        // A cost object of 0 selects only the source rows that are not tied to a cost object.
        collect.and("costobject", "=", 0L);
        collect.and("id", "not in", importedIds);
        // Keyed by cost center in first-seen order. Because the query is sorted by costcenter,id,
        // the bills are created in cost-center order and the source entries within each bill
        // follow id order.
        Map<Long, DynamicObject> bills = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("aca_matusecollect", "id,costcenter,amount",
                collect.toArray(), "costcenter,id")) {
            Long costCenter = row.getLong("costcenter");
            // The first row of a cost center creates its bill, which also queries that center's
            // cost objects; later rows for the same center reuse that bill.
            DynamicObject bill = bills.computeIfAbsent(costCenter, this::newBill);
            // Keeps a running sum that starts from the bill's zero: rows of 100 and 25.5 for one
            // cost center give 125.5.
            bill.set("amount", bill.getBigDecimal("amount").add(row.getBigDecimal("amount")));
            bill.getDynamicObjectCollection("srcbillentryentity").addNew().set("srcbillentryid", row.getLong("id"));
        }
        // When no rows remain after filtering, nothing is saved, setSuccess is never called, and
        // only a "fail" reason is recorded.
        if (bills.isEmpty()) {
            result.getReasonMap().put("fail", ResManager.loadKDString("当前期间没有可引入的成本中心材料耗用。",
                    "CostCenterMatAllocImportTask_0", "macc-cad-business"));
        } else {
            // Every new bill is saved in a single call.
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
            result.setSuccess(true);
        }
        // The result is written on both paths, so the cache receives it for this run unless an
        // earlier step throws.
        pageCache.put("allocResult", SerializationUtils.toJsonString(result));
    }

    /** 成本中心的新分配单：未分配，分录为该成本中心的成本对象。 */
    private DynamicObject newBill(Long costCenter) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        bill.set("org", org);
        bill.set("costaccount", costAccount);
        bill.set("period", period);
        bill.set("costcenter", costCenter);
        bill.set("appnum", appNum);
        // A new bill starts unallocated in status A; since only status C bills survive the import,
        // the next import deletes and rebuilds it.
        bill.set("allocstatus", "0");
        bill.set("billstatus", "A");
        bill.set("amount", BigDecimal.ZERO);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Cost objects are matched by org and cost center only, not by cost account or period.
        QFilter filter = new QFilter("org", "=", org);
        filter.and("costcenter", "=", costCenter);
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id", filter.toArray(), "id")) {
            rows.addNew().set("costobject", costObject.getLong("id"));
        }
        return bill;
    }
}
