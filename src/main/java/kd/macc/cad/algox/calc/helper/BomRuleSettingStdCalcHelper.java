/*
 * All four conditions are ANDed into one filter. The rows come back as an unsorted DataSet rather
 * than a list.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按 BOM、工艺路线规则卷算时的物料生产信息
 */
public class BomRuleSettingStdCalcHelper {

    /**
     * 物料在这些生产组织的生产信息（bd_materialmftinfo 已审核、启用的）：物料（masterid）、生产组织、物料属性（materialattr）。
     */
    public static DataSet getMatProduceInfo(Set<Long> productOrgIds, Set<Long> materialIds) {
        // The org is matched on createorg, the org that created the manufacturing info, and the
        // material is matched by masterid.
        QFilter filter = new QFilter("createorg", "in", productOrgIds);
        filter.and("masterid", "in", materialIds);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        return QueryServiceHelper.queryDataSet("getMatProduceInfo", "bd_materialmftinfo",
                "masterid,createorg,materialattr", filter.toArray(), null);
    }
}
