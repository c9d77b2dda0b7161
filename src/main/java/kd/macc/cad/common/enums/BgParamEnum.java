/*
 * Names the background-parameter keys; each constant only wraps its key string, which getKey
 * returns.
 */
package kd.macc.cad.common.enums;

/**
 * 后台参数（cad_bgparam 的参数标识）
 */
public enum BgParamEnum {
    /** 是否显示生产组织："1" 时单工厂组织的列表也显示生产组织列 */
    IS_SHOW_MANUORG("isShowManuorg"),
    /** 是否启用直接材料分配："true" 时实际成本以直接材料分配表（aca_matalloc）归集材料 */
    DIRECT_MAT_ALLOC("directMatAlloc"),
    /** 是否允许复制根组织的预置配置方案 */
    COPY_ROOT_SCHEME("copyRootScheme"),
    /** 成本更新前自动执行期末计算：更新单未更新时，点“更新”先做目标成本账簿的期末计算 */
    AUTO_END_PERIOD_CAL("autoEndPeriodCal"),
    /** 成本更新单审核后直接打开更新向导 */
    AUDIT_TO_UPDATE_CONFIRM("auditToUpdateConfirm");

    /**
     * Exact key text; changing it changes which stored parameter the constant refers to.
     */
    private final String key;

    BgParamEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
