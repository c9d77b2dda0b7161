package kd.macc.cad.common.helper;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集团成本：成本账簿类型（cal_bd_costaccount.accountcosttype：A 成本账簿，B 集团组织的集团成本账，D 法人的集团成本账）
 * 与集团成本设置（cad_grpcostsetting）。
 */
public class GroupCostHelper {

    /** 集团组织的集团成本账（类型 B）。 */
    public static boolean isGroupCostAccount(long costAccountId) {
        return isAccountType(costAccountId, "B");
    }

    /** 法人的集团成本账（类型 D）。 */
    public static boolean isCropGroupCostAccount(long costAccountId) {
        return isAccountType(costAccountId, "D");
    }

    /**
     * 该集团成本账的集团成本设置是否为“剔除加价”场景。
     */
    public static boolean isEliminPrice(long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("grpcostscen", "=", "eliminPrice");
        return QueryServiceHelper.exists("cad_grpcostsetting", filter.toArray());
    }

    /**
     * 存货核算维护的集团账设置（cal_grpcostcalset）：(是否启用集团账, 集团账模式，"C" 为按集团组织)；未维护时为 (false, "")。
     */
    public static Tuple2<Boolean, String> getGrpCostCalSetInfo() {
        DynamicObject set = QueryServiceHelper.queryOne("cal_grpcostcalset", "enable,grpcostmode", null);
        if (set == null) {
            return new Tuple2<>(Boolean.FALSE, "");
        }
        String mode = set.getString("grpcostmode");
        return new Tuple2<>(set.getBoolean("enable"), mode == null ? "" : mode);
    }

    private static boolean isAccountType(long costAccountId, String type) {
        QFilter filter = new QFilter("id", "=", costAccountId);
        filter.and("accountcosttype", "=", type);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }
}
