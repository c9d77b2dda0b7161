/*
 * Ids of the preset price rules and the preset calculation rule plan as primitive longs, plus a
 * test that picks out the manual-edit rules.
 */
package kd.macc.cad.common.constants;

/**
 * 预置取价规则（cad_pricerule）与预置计算规则方案（cad_calcruleplan）的 id。
 */
public class PriceRuleConstants {

    /** 物料标准价目表：手工编辑 */
    public static final long PUR_MANUALLY_ID = 101L;
    /** 物料标准价目表：计算结存单价 */
    public static final long PUR_CALBAL_ID = 102L;
    /** 产品委外标准价目表：手工编辑 */
    public static final long OUTPRI_MANUALLY_ID = 201L;
    /** 外购资源价目表：手工编辑 */
    public static final long OUTRES_MANUALLY_ID = 301L;
    /** 自制资源费率：手工编辑 */
    public static final long SELFRES_MANUALLY_ID = 401L;
    /** 自制资源费率：取资源费率 */
    public static final long SELFRES_RATE_ID = 402L;
    /** 自制资源费率：取计划资源费率 */
    public static final long SELFRES_PLANRESOURCERATE_ID = 403L;
    /** 自制资源费率：计划费率发布（计划资源费率发布到成本类型的费率） */
    public static final long SELFRES_PLANRATE_PUBLISH_ID = 1938502639356500992L;
    /** 预置计算规则方案 */
    public static final long DELRULEPLAN_ID = 901L;

    /** 各价目表的“手工编辑”规则 */
    public static boolean isManualRule(long ruleId) {
        // True only for the four manual-edit ids 101, 201, 301 and 401. Every other id here gives
        // false: 102 returns false.
        return ruleId == PUR_MANUALLY_ID || ruleId == OUTPRI_MANUALLY_ID || ruleId == OUTRES_MANUALLY_ID
                || ruleId == SELFRES_MANUALLY_ID;
    }
}
