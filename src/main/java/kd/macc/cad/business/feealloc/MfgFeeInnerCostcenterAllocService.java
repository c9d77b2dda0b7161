package kd.macc.cad.business.feealloc;

import java.util.List;

import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 成本中心内分配：把受益成本中心归集的费用分摊到其成本对象（entryentity.costobject）。没有计划成本版本。
 */
public class MfgFeeInnerCostcenterAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntityId() {
        return "cad_mfgfeeallocco";
    }

    @Override
    protected String getPlanEntityId() {
        return getEntityId();
    }

    public MfgAllocResult doAlloc(List<Long> ids, String appId, String progressId) {
        return doAlloc(ids, appId, progressId, false, 0L);
    }
}
