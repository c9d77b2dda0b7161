/*
 * Reads preset content from collection configs and finds the configs a plan enables. Preset
 * lookups share presetFilter, which always requires preset, cost bill, calculation method and app,
 * and adds source bill and dimension only when they are given. Each lookup then projects a
 * different entry: field mappings, cost fields, cost-object rule fields or the filter tag.
 * getCollConfigs instead walks config plans to the configs they enable and returns them sorted by
 * number.
 */
package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 成本归集配置的预置内容：取自预置的归集配置单（cad_costcollectconfig，preset 为真），按成本单据、源单、成本计算方法、
 * 成本核算维度与应用匹配。
 */
public class CommonCollConfigService {

    private static final String CONFIG = "cad_costcollectconfig";

    /**
     * 预置的字段映射行：costfieldname、costfield、sourcefieldname、sourcefield。
     */
    public static DynamicObjectCollection getPresetCostSourceFields(String costBill, String sourceBill, String calMethod,
                                                                    Long dimensionId, String appId) {
        // One row is returned per field-map entry of every matching preset config, without
        // deduplication.
        return QueryServiceHelper.query(CONFIG, "fieldmapentity.costfieldname costfieldname,"
                + "fieldmapentity.costfield costfield,fieldmapentity.sourcefieldname sourcefieldname,"
                + "fieldmapentity.sourcefield sourcefield",
                presetFilter(costBill, sourceBill, calMethod, dimensionId, appId).toArray());
    }

    /**
     * 预置的成本字段：成本字段标识 → 名称，按预置顺序；同一成本单据不论源单。
     */
    public static Map<String, String> getPresetCostFields(String costBill, String calMethod, Long dimensionId,
                                                          String appId) {
        Map<String, String> fields = new LinkedHashMap<>();
        // The source bill is passed as null, so mappings from all source bills of the cost bill
        // are merged.
        for (DynamicObject row : QueryServiceHelper.query(CONFIG, "fieldmapentity.costfield costfield,"
                + "fieldmapentity.costfieldname costfieldname",
                presetFilter(costBill, null, calMethod, dimensionId, appId).toArray())) {
            if (row.getString("costfield") != null && !row.getString("costfield").isEmpty()) {
                // When the same cost field appears several times, the first name read wins; later
                // duplicates are ignored.
                fields.putIfAbsent(row.getString("costfield"), row.getString("costfieldname"));
            }
        }
        return fields;
    }

    /**
     * 预置的成本核算对象规则：核算对象字段 → {源单字段, 源单字段名称}。
     */
    public static Map<String, Object[]> getPresetCostObjectRuleFields(String costBill, String sourceBill,
                                                                     String calMethod, Long dimensionId, String appId) {
        Map<String, Object[]> fields = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(CONFIG, "costruleinfoentity.costobjfield costobjfield,"
                + "costruleinfoentity.srcbillfield srcbillfield,costruleinfoentity.srcbillname srcbillname",
                presetFilter(costBill, sourceBill, calMethod, dimensionId, appId).toArray())) {
            // Entries with an empty cost-object field are skipped, and the first mapping per field
            // is kept.
            if (row.getString("costobjfield") != null && !row.getString("costobjfield").isEmpty()) {
                fields.putIfAbsent(row.getString("costobjfield"),
                        new Object[]{row.getString("srcbillfield"), row.getString("srcbillname")});
            }
        }
        return fields;
    }

    /**
     * 预置的源单数据范围（过滤条件 JSON）；没有时为空串。
     */
    public static String getPresetSourceFilter(String costBill, String sourceBill, String calMethod, Long dimensionId,
                                               String appId) {
        // queryOne yields a single row; if several preset configs match, only that one row's
        // filter is used.
        DynamicObject config = QueryServiceHelper.queryOne(CONFIG, "filter_tag",
                presetFilter(costBill, sourceBill, calMethod, dimensionId, appId).toArray());
        // A missing config and a null tag both give an empty string, never null.
        return config == null || config.getString("filter_tag") == null ? "" : config.getString("filter_tag");
    }

    /**
     * 组织（成本账簿）适用的归集配置方案中，该成本单据、这些核算维度下启用（usestatus 1）的归集配置单。
     *
     * @param costAccountId 成本账簿，为空时不限
     */
    public static List<DynamicObject> getCollConfigs(long orgId, Long costAccountId, Set<Long> dimensionIds,
                                                     String costBill, String appId) {
        // A null cost account passes an empty list to the plan lookup instead of a single-element
        // list.
        List<Long> costAccountIds = costAccountId == null ? new ArrayList<>() : List.of(costAccountId);
        QFilter planFilter = new QFilter("id", "in",
                ImportServiceHelper.getConfigPlanIds(orgId, costAccountIds, costBill, appId, null));
        // Both conditions apply to the plan rows: the plan's dimension must be one of the given
        // ids and the config entry must be enabled.
        planFilter.and("costcalcdimension", "in", dimensionIds);
        planFilter.and("configinfoentity.usestatus", "=", "1");
        // A set, so a config enabled in several plans is returned once.
        Set<Long> configIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costconfigplan",
                "configinfoentity.costconfig costconfig", planFilter.toArray())) {
            configIds.add(row.getLong("costconfig"));
        }
        // Returns a mutable copy, sorted by config number.
        return new ArrayList<>(QueryServiceHelper.query(CONFIG, "id,number,name,sourcebill",
                new QFilter[]{new QFilter("id", "in", configIds)}, "number"));
    }

    /** 预置配置单的条件；源单、核算维度为空时不限。 */
    private static QFilter presetFilter(String costBill, String sourceBill, String calMethod, Long dimensionId,
                                        String appId) {
        // Only preset configs are matched; copies made for an org set preset to false and never
        // match.
        QFilter filter = new QFilter("preset", "=", Boolean.TRUE);
        filter.and("costbill", "=", costBill);
        filter.and("calmethod", "=", calMethod);
        filter.and("appnum", "=", appId);
        if (sourceBill != null) {
            filter.and("sourcebill", "=", sourceBill);
        }
        if (dimensionId != null) {
            filter.and("costcalcdimension", "=", dimensionId);
        }
        return filter;
    }
}
