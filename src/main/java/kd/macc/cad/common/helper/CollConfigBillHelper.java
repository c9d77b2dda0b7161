/*
 * Generates unsaved cost bills from source documents according to collection configs, then saves
 * them. getConfigs finds the in-use configs of the config plans that apply. collect reads one
 * config's field map and filters source rows by organization, cost center, business date and an
 * optional extra filter. It skips source bills already imported and copies the mapped values into
 * new bills. collectPlanBills runs collect for each latest enabled plan period and each config and
 * stamps the planning fields on every bill. importQtyBills adds header quantity totals, and
 * saveBills saves the list and returns a type/msg map.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按归集配置单（cad_costcollectconfig）从来源单据生成成本单据（计划费用、计划作业数量、自定义成本动因数值等）。
 */
public class CollConfigBillHelper {

    /**
     * A cost field with this prefix names a field on the bill's entry row instead of on the
     * header.
     */
    private static final String ENTRY_PREFIX = "entryentity.";

    /**
     * 组织（这些成本账簿）适用的归集配置方案中启用的、该成本单据的归集配置单。
     */
    public static List<DynamicObject> getConfigs(long orgId, List<Long> costAccountIds, String costBill, String appNum) {
        QFilter planFilter = new QFilter("id", "in",
                ImportServiceHelper.getConfigPlanIds(orgId, costAccountIds, costBill, appNum, null));
        // Only config-info entries whose usestatus is "1" are returned, one row per matching
        // entry.
        planFilter.and("configinfoentity.usestatus", "=", "1");
        List<DynamicObject> configs = new ArrayList<>();
        for (DynamicObject plan : QueryServiceHelper.query("cad_costconfigplan",
                "configinfoentity.costconfig costconfig", planFilter.toArray())) {
            // Each config is loaded in full so that collect can read its sourcebill and
            // fieldmapentity rows.
            configs.add(BusinessDataServiceHelper.loadSingle(plan.getLong("costconfig"), "cad_costcollectconfig"));
        }
        return configs;
    }

    /**
     * 一个归集配置从来源单据生成的成本单据（未保存）：取来源单据中组织为 orgId（manuOrgIds 不为空时为这些生产组织，
     * 并写入单据的生产组织）、成本中心在 costCenterIds 内、业务日期在期间内（periodId 不为 0 且期间有起止日期时）的行，
     * 按字段映射（sourcefield → costfield；成本字段 "entryentity.x" 写入一行分录）生成；已引入过的来源单据
     * （srcbilltype + srcbillid）不再引入。
     */
    public static List<DynamicObject> collect(String costBill, DynamicObject config, long orgId, List<Long> manuOrgIds,
                                              List<Long> costCenterIds, long periodId) {
        return collect(costBill, config, orgId, manuOrgIds, costCenterIds, periodId, null);
    }

    /**
     * 同上；costCenterIds 为 null 时不限成本中心，srcFilter 不为 null 时来源单据还须满足它（如只取已审核的）。
     */
    public static List<DynamicObject> collect(String costBill, DynamicObject config, long orgId, List<Long> manuOrgIds,
                                              List<Long> costCenterIds, long periodId, QFilter srcFilter) {
        String source = config.getDynamicObject("sourcebill").getString("number");
        Map<String, String> fieldMap = new HashMap<>(16);
        for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
            // The map is keyed by cost field, so when two rows map the same cost field the later
            // row wins. The source-field values become the query's select list.
            fieldMap.put(row.getString("costfield"), row.getString("sourcefield"));
        }
        // An unmapped key falls back to the same name on the source bill. For example, with no org
        // mapping the source is filtered on its own org field.
        String orgField = fieldMap.getOrDefault("org", "org");
        // An empty manuOrgIds filters by the accounting org; otherwise the source rows of those
        // manufacturing orgs are taken. The list must not be null, because isEmpty is called on
        // it.
        QFilter filter = manuOrgIds.isEmpty() ? new QFilter(orgField, "=", orgId)
                : new QFilter(orgField, "in", manuOrgIds);
        if (costCenterIds != null) {
            filter.and(fieldMap.getOrDefault("costcenter", "costcenter"), "in", costCenterIds);
        }
        if (srcFilter != null) {
            filter.and(srcFilter);
        }
        // With periodId 0 the two-element array stays all null, so no date condition is added. A
        // period missing either bound also skips the range.
        Date[] range = periodId == 0L ? new Date[2] : PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (range[0] != null && range[1] != null) {
            filter.and(fieldMap.getOrDefault("bizdate", "bizdate"), ">=", range[0]);
            filter.and(fieldMap.getOrDefault("bizdate", "bizdate"), "<=", range[1]);
        }
        // Holds the ids of source bills of this type already referenced by any existing bill of
        // costBill, so a rerun does not import them again.
        Set<String> imported = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(costBill, "srcbillid",
                new QFilter[]{new QFilter("srcbilltype", "=", source)})) {
            imported.add(row.getString("srcbillid"));
        }
        List<String> select = new ArrayList<>();
        // Each source field is selected under an alias with dots replaced by underscores, because
        // rows are read back by that flat alias. For example, "entryentity.qty" becomes
        // "entryentity_qty".
        fieldMap.values().forEach(field -> select.add(field + " " + field.replace('.', '_')));
        List<DynamicObject> bills = new ArrayList<>();
        // Rows are ordered by id. The org field is selected again as srcorg so the manufacturing
        // org can be copied into the bill later.
        for (DynamicObject src : QueryServiceHelper.query(source, "id,billno," + orgField + " srcorg,"
                + String.join(",", select), filter.toArray(), "id")) {
            if (imported.contains(src.getString("id"))) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(costBill);
            DynamicObject entry = null;
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                Object value = src.get(field.getValue().replace('.', '_'));
                if (field.getKey().startsWith(ENTRY_PREFIX)) {
                    // Only one entry row is created per bill, on the first entry-prefixed field.
                    // Every later entry field is written into that same row.
                    entry = entry == null ? bill.getDynamicObjectCollection("entryentity").addNew() : entry;
                    entry.set(field.getKey().substring(ENTRY_PREFIX.length()), value);
                } else {
                    bill.set(field.getKey(), value);
                }
            }
            // This is set after the mapped fields, so the header org is orgId even if the field
            // map wrote org.
            bill.set("org", orgId);
            if (!manuOrgIds.isEmpty()) {
                // srcorg is the source row's mapped org value, which under the in-filter above is
                // one of the manufacturing orgs.
                bill.set("manuorg", src.get("srcorg"));
            }
            // These fixed values mark the bill as config-generated. The srcbilltype and srcbillid
            // pair is what the imported check matches on in later runs.
            bill.set("sourcetype", "CONFIG");
            bill.set("billstatus", "A");
            bill.set("collconfig", config.getLong("id"));
            bill.set("srcbilltype", source);
            bill.set("srcbillid", src.getString("id"));
            bill.set("srcbillnum", src.getString("billno"));
            bills.add(bill);
        }
        return bills;
    }

    /**
     * 数量类单据的引入（计划作业数量、自定义成本动因数值）：成本账簿（为 0 时取组织的主账簿）的计划方案最新启用的计划期间内，
     * 按成本账簿适用的归集配置生成单据（collectPlanBills），表头数量为分录数量（entryqty）之和，保存。
     *
     * @return 有引入时 type=success 与 msg，否则 msg 为提示
     */
    public static Map<String, String> importQtyBills(String costBill, long orgId, long costAccountId,
                                                     List<Long> costCenterIds, List<Long> manuOrgIds, String appNum) {
        // A zero costAccountId falls back to the org's main account for the app. When there is
        // none, the list is empty and saveBills returns only the no-data message.
        Long costAccount = costAccountId != 0L ? costAccountId : CostAccountHelper.getMainCostAccount(orgId, appNum);
        List<DynamicObject> bills = costAccount == null ? new ArrayList<>() : collectPlanBills(costBill, orgId,
                costAccount, getPlanScheme(costAccount), costCenterIds, manuOrgIds, appNum);
        for (DynamicObject bill : bills) {
            BigDecimal qty = BigDecimal.ZERO;
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // The header qty is the sum of entryqty over the entry rows. A bill with no entry
                // row gets qty 0, and a single row with 12.5 gives qty 12.5.
                qty = qty.add(entry.getBigDecimal("entryqty"));
            }
            bill.set("qty", qty);
        }
        return saveBills(bills);
    }

    /**
     * 计划单据的归集：计划方案最新启用的计划期间内，按成本账簿适用的归集配置生成的单据（collect，未保存），
     * 写入成本账簿、计划方案、期间和应用。
     */
    public static List<DynamicObject> collectPlanBills(String costBill, long orgId, Long costAccountId,
                                                       Long planSchemeId, List<Long> costCenterIds,
                                                       List<Long> manuOrgIds, String appNum) {
        List<DynamicObject> bills = new ArrayList<>();
        // Periods are the outer loop, so configs are queried again for each period.
        for (Long periodId : PlanFeeAllocHelper.getPlanLastEnablePeriods(planSchemeId)) {
            for (DynamicObject config : getConfigs(orgId, Collections.singletonList(costAccountId), costBill, appNum)) {
                for (DynamicObject bill : collect(costBill, config, orgId, manuOrgIds, costCenterIds, periodId)) {
                    // These are set after collect, so they apply to every generated bill whatever
                    // the config's field map holds.
                    bill.set("costaccount", costAccountId);
                    bill.set("planscheme", planSchemeId);
                    bill.set("period", periodId);
                    bill.set("appnum", appNum);
                    bills.add(bill);
                }
            }
        }
        return bills;
    }

    /** 成本账簿启用的计划方案中的第一个（按编码，计划列表默认的方案）；没有时 null。 */
    private static Long getPlanScheme(Long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        // Schemes are ordered by number, so the lowest-numbered enabled scheme of the account is
        // used; with none the result is null.
        filter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection schemes = QueryServiceHelper.query("cad_planscheme", "id", filter.toArray(), "number");
        return schemes.isEmpty() ? null : schemes.get(0).getLong("id");
    }

    /**
     * 保存引入生成的单据。
     *
     * @return 有单据时 type=success 与 msg，否则 msg 为提示
     */
    public static Map<String, String> saveBills(List<DynamicObject> bills) {
        Map<String, String> result = new HashMap<>(2);
        // An empty list skips saving and returns a map with msg but no type key, which tells
        // callers there was no data rather than success.
        if (bills.isEmpty()) {
            result.put("msg", ResManager.loadKDString("未找到符合条件的数据。", "CollConfigBillHelper_0",
                    "macc-cad-common"));
            return result;
        }
        // All bills are saved in one call. The success message embeds the count, so three bills
        // give a message containing 3.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        result.put("type", "success");
        result.put("msg", String.format(ResManager.loadKDString("成功生成%s张单据。", "CollConfigBillHelper_1",
                "macc-cad-common"), bills.size()));
        return result;
    }
}
