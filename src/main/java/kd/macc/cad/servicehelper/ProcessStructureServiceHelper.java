/*
 * Imports process structure bills by going through each collection configuration that applies to
 * the org, the single cost account and the app. CollConfigBillHelper.collect builds bills from
 * each configuration's source data. The cost account and app are stamped on every bill, and all
 * bills are then saved together through CollConfigBillHelper.saveBills.
 */
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.CollConfigBillHelper;

/**
 * 工序结构归集：按组织适用的归集配置（成本单据 cad_processstructure）从来源单据引入工序结构单。
 */
public class ProcessStructureServiceHelper {

    private static final String ENTITY = "cad_processstructure";

    /**
     * 引入来源单据中组织为 orgId（manuOrgIds 不为空时为这些生产组织）的已审核单据，按归集配置的字段映射各生成一张工序结构单，
     * 已引入过的不再引入（CollConfigBillHelper.collect）。
     *
     * @param srcBillIds 只引入这些来源单据，为 null 时不限
     * @param manuOrgIds 来源单据的生产组织，为 null 或空时取核算组织的
     * @return 有引入时 type=success 与 msg，否则 msg 为提示
     */
    public static Map<String, String> importCompletion(Set<Long> srcBillIds, Long orgId, Long costAccountId,
                                                       List<Long> manuOrgIds, String appNum, String progressId) {
        // A null manuOrgIds becomes an empty list, so collect always receives a non-null list.
        List<Long> manuOrgs = manuOrgIds == null ? Collections.emptyList() : manuOrgIds;
        // The same audited-status filter, narrowed to srcBillIds when given, is passed to the
        // collect call of every configuration.
        QFilter srcFilter = new QFilter("billstatus", "=", "C");
        if (srcBillIds != null) {
            srcFilter.and("id", "in", srcBillIds);
        }
        List<DynamicObject> bills = new ArrayList<>();
        // Configurations are looked up for the one given cost account only.
        for (DynamicObject config : CollConfigBillHelper.getConfigs(orgId, Collections.singletonList(costAccountId),
                ENTITY, appNum)) {
            for (DynamicObject bill : CollConfigBillHelper.collect(ENTITY, config, orgId, manuOrgs, null, 0L,
                    srcFilter)) {
                // The cost account and app are written on each bill after collect returns,
                // replacing whatever collect set there.
                bill.set("costaccount", costAccountId);
                bill.set("appnum", appNum);
                bills.add(bill);
            }
        }
        // Total and done are both set to the bill count before saveBills runs.
        PlannedOutputServiceHelper.setProgress(progressId, bills.size(), bills.size());
        return CollConfigBillHelper.saveBills(bills);
    }
}
