package kd.sdk.macc.cad.extpoint;

import java.util.Set;

/**
 * 扩展点：成本核算工作台修改可显示的结账方案列表（扩展点 MACC_CAD_SETTLE_SCHEMELIST_MOD）。
 */
public interface ISettleSchemeListModifyPlugin {

    /**
     * 按需增删方案 id（cad_query_scheme）。
     */
    void settleSchemeListModify(Set<Long> schemeIds);
}
