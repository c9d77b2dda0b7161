/*
 * Carries the result of one allocation run: the validation messages that stopped it, or the counts
 * of succeeded and failed bills, from which getAllocStatus derives the overall status text.
 */
package kd.macc.cad.common.output;

import java.util.ArrayList;
import java.util.List;

import kd.macc.cad.algox.constants.AllocResultEnum;

/**
 * 一次分配的结果：校验未通过的提示，或成功、失败的单据数与总体状态（AllocResultEnum）。
 */
public class MfgAllocResult {

    private List<String> verifyMsgs = new ArrayList<>();
    private int successQty;
    private int failQty;

    public List<String> getVerifyMsgs() {
        return verifyMsgs;
    }

    public void setVerifyMsgs(List<String> verifyMsgs) {
        this.verifyMsgs = verifyMsgs;
    }

    public int getSuccessQty() {
        return successQty;
    }

    public void setSuccessQty(int successQty) {
        this.successQty = successQty;
    }

    public int getFailQty() {
        return failQty;
    }

    public void setFailQty(int failQty) {
        this.failQty = failQty;
    }

    /** 按成功、失败的单据数定出总体状态。 */
    public String getAllocStatus() {
        // When no bill is counted either way, there is no status at all, and callers get null.
        if (successQty + failQty == 0) {
            return null;
        }
        // Any successes with no failures give ALLSUCCESS, e.g. 5 succeeded and 0 failed.
        if (failQty == 0) {
            return AllocResultEnum.ALLSUCCESS.getResult();
        }
        // With failures present, no successes gives Failure and some successes give PartSUCCESS;
        // e.g. 3 and 1 gives PartSUCCESS, while 0 and 2 gives Failure.
        return successQty == 0 ? AllocResultEnum.Failure.getResult() : AllocResultEnum.PartSUCCESS.getResult();
    }
}
