package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序成本
 */
public class ProcessCostHelper {

    /**
     * 成本账簿是否开启“核算工序成本”参数（cad_sysparam.processcost）。
     */
    public static boolean isEnableProcessCost(Long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("processcost", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }
}
