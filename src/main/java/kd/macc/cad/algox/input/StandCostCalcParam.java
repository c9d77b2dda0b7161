package kd.macc.cad.algox.input;

import java.util.List;
import java.util.Set;

/**
 * 标准成本卷算参数（页面间以 JSON 传递）。
 */
public class StandCostCalcParam {

    /** 只算配置件 */
    private boolean onlyConfigCalc;
    /** 只算非配置件 */
    private boolean onlyNoneConfigCalc;
    /** 参与卷算的物料 */
    private List<Long> matids;
    /** 要做的合法性检查项 */
    private Set<Long> checkItemIdSet;

    public boolean isOnlyConfigCalc() {
        return onlyConfigCalc;
    }

    public void setOnlyConfigCalc(boolean onlyConfigCalc) {
        this.onlyConfigCalc = onlyConfigCalc;
    }

    public boolean isOnlyNoneConfigCalc() {
        return onlyNoneConfigCalc;
    }

    public void setOnlyNoneConfigCalc(boolean onlyNoneConfigCalc) {
        this.onlyNoneConfigCalc = onlyNoneConfigCalc;
    }

    public List<Long> getMatids() {
        return matids;
    }

    public void setMatids(List<Long> matids) {
        this.matids = matids;
    }

    public Set<Long> getCheckItemIdSet() {
        return checkItemIdSet;
    }

    public void setCheckItemIdSet(Set<Long> checkItemIdSet) {
        this.checkItemIdSet = checkItemIdSet;
    }
}
