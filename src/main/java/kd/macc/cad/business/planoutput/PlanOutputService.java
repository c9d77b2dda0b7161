/*
 * Offers three static helpers for changing the posting date on plan output bills
 * (cad_plannedoutputbill). One checks whether the change is allowed, one lists bills already
 * changed, and one applies the new date and marks the bills as changed.
 */
package kd.macc.cad.business.planoutput;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划产量单（cad_plannedoutputbill）修改记账日期
 */
public class PlanOutputService {

    private static final String ENTITY = "cad_plannedoutputbill";

    /**
     * 修改记账日期前的检查，不允许时返回提示，允许时为空串：须选了单据，且单据都属于该核算组织。
     */
    public static String cherckBizDateModify(List<Long> planIds, Long acctOrgId) {
        // An empty selection returns the prompt at once, without querying.
        if (planIds.isEmpty()) {
            return ResManager.loadKDString("请选择需要修改记账日期的单据。", "PlanOutputService_0", "macc-cad-business");
        }
        QFilter filter = new QFilter("id", "in", planIds);
        // Selected bills whose accountorg differs from acctOrgId each add one message, in billno
        // order; an empty result means every selected bill belongs to the org.
        filter.and("accountorg", "!=", acctOrgId);
        StringBuilder message = new StringBuilder();
        for (DynamicObject bill : QueryServiceHelper.query(ENTITY, "billno", filter.toArray(), "billno")) {
            message.append(String.format(ResManager.loadKDString("单据%s不属于当前核算组织，不能修改记账日期。",
                    "PlanOutputService_1", "macc-cad-business"), bill.getString("billno")));
        }
        return message.toString();
    }

    /**
     * 已修改过记账日期的单据（billno）。
     */
    public static DynamicObjectCollection getBizDateModifyInfo(List<Long> planIds) {
        QFilter filter = new QFilter("id", "in", planIds);
        // Only bills whose flag is set by dealBizDateModify are returned, as billno rows.
        filter.and("isbizdatemodify", "=", Boolean.TRUE);
        return QueryServiceHelper.query(ENTITY, "billno", filter.toArray(), "billno");
    }

    /**
     * 把单据的记账日期改为 newBizDate，并记下已修改。
     */
    public static void dealBizDateModify(List<Long> planIds, Date newBizDate) {
        // Only the two fields that change are loaded, and all loaded bills are saved back in one
        // batch.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY, "bizdate,isbizdatemodify",
                new QFilter[]{new QFilter("id", "in", planIds)});
        for (DynamicObject bill : bills) {
            bill.set("bizdate", newBizDate);
            // Setting the flag makes the bill appear in getBizDateModifyInfo afterwards.
            bill.set("isbizdatemodify", Boolean.TRUE);
        }
        SaveServiceHelper.save(bills);
    }
}
