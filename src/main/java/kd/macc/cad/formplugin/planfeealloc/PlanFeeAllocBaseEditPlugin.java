/*
 * Base edit plugin for plan fee-allocation bills; getPageImportDto packs the header's org, cost
 * account, period and plan scheme ids into an allocation-range parameter.
 */
package kd.macc.cad.formplugin.planfeealloc;

import kd.bos.bill.AbstractBillPlugIn;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

/**
 * 计划费用分配单编辑插件基类
 */
public class PlanFeeAllocBaseEditPlugin extends AbstractBillPlugIn {

    /**
     * 由表头的核算组织、成本账簿、期间、计划方案组成分配范围参数。
     */
    public MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(getModel().getDataEntity().getLong("period.id"));
        param.setPlanscheme(getModel().getDataEntity().getLong("planscheme.id"));
        // The entity type is the open view's entity id, so each form built on this base passes its
        // own.
        param.setEntityType(getView().getEntityId());
        return param;
    }
}
