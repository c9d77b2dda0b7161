/*
 * Before a cost update takes effect, asks the sca app to run the period-end WIP calculation for
 * each cost account that uses the update bill's target cost type. It makes one remote call per
 * account, and each call carries the account's org, its current period and the bill id.
 */
package kd.macc.cad.business.update;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import net.sf.json.JSONObject;

/**
 * 已审核的成本更新单（cad_costupdatenew）在更新前的处理
 */
public class CostUpdateEstablishedHelper {

    /**
     * 更新前的期末计算（sca_wipcalwizards）：更新单目标成本类型所用的每个成本账簿，以其核算组织与当前期间，
     * 交标准成本核算（sca）做期末计算，使在产品在标准成本改变前按原标准结算。
     *
     * @param costUpdateId 更新单 id
     * @param isAuto       是否由参数自动发起
     */
    public static void doWipCalc(Long costUpdateId, Boolean isAuto) {
        DynamicObject bill = QueryServiceHelper.queryOne("cad_costupdatenew", "targetcosttype",
                new QFilter[]{new QFilter("id", "=", costUpdateId)});
        // A missing bill, or a target cost type of 0, ends the method with nothing dispatched.
        if (bill == null || bill.getLong("targetcosttype") == 0L) {
            return;
        }
        // Makes one pass per cost account of the target cost type under "sca"; an empty list sends
        // no calls.
        for (Long costAccountId : CostTypeHelper.getCostAccountIds(bill.getLong("targetcosttype"), "sca")) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
            DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                    new QFilter[]{new QFilter("id", "=", costAccountId)});
            // An account with no current period, or whose account row is not found, is skipped,
            // and the remaining accounts still proceed.
            if (period == null || account == null) {
                continue;
            }
            JSONObject param = new JSONObject();
            param.put("org", account.getLong("calorg"));
            param.put("costaccount", costAccountId);
            param.put("period", period.getLong("id"));
            param.put("costupdateid", costUpdateId);
            // A null isAuto is sent as false.
            param.put("isauto", Boolean.TRUE.equals(isAuto));
            // The parameters are sent as a JSON string. An exception thrown here propagates, and
            // later accounts are left undispatched.
            DispatchServiceHelper.invokeBizService("macc", "sca", "WipCalcService", "execute", param.toString());
        }
    }
}
