package kd.macc.cad.business.feealloc;

/**
 * 基本生产分配：把基本生产成本中心的费用分摊到成本对象（entryentity.entrycostcenter + costobject）。
 */
public class MfgFeeBasicAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntityId() {
        return "cad_basicalloc";
    }

    @Override
    protected String getPlanEntityId() {
        return "cad_planbasicalloc";
    }
}
