package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;

/**
 * 标准成本卷算
 */
public class StdCalculateHelper {

    /**
     * 模拟成本类型卷算用的生产组织：使用该成本类型的各核算组织关联的工厂（职能 04）。
     */
    public static List<Long> getProductOrgsByImitateCostType(long costTypeId, Date calcDate) {
        Set<Long> factories = new LinkedHashSet<>();
        for (Long orgId : CostTypeHelper.getOrgByCostType(costTypeId)) {
            factories.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, false));
        }
        return new ArrayList<>(factories);
    }
}
