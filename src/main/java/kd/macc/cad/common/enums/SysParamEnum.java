/*
 * Gathers the stored codes and display names of several system-parameter groups in one enum. The
 * groups are calc types, data-fetch methods, bill ranges, cost-restore options, cost bills and
 * effect-control bills. Each constant holds a value and a name. getEnumByValue resolves a stored
 * code by scanning every group in declaration order.
 */
package kd.macc.cad.common.enums;

/**
 * 系统参数取值。核算类型（CALTYPE_*）的值是该计算向导的表单标识，合法性检查方案 cad_checktask.caltype
 * 按它存取；"_sale" 为配置计算，"_gp" 为集团成本（抵消）模式下的同一计算。
 */
public enum SysParamEnum {
    CALTYPE_CAD_STDCALCNEW("cad_stdcalcnew", "标准成本计算"),
    /**
     * The _sale and _gp values extend their base value, so a prefix test on "sca_finishcalwizards"
     * also matches "sca_finishcalwizards_gp".
     */
    CALTYPE_CAD_STDCALCNEW_SALE("cad_stdcalcnew_sale", "标准成本计算（配置）"),
    CALTYPE_CAD_COSTUPDATENEW("cad_costupdatenew", "成本更新"),
    CALTYPE_SCA_FINISHCALWIZARDS("sca_finishcalwizards", "完工计算"),
    CALTYPE_SCA_FINISHCALWIZARDSGP("sca_finishcalwizards_gp", "完工计算（集团成本）"),
    CALTYPE_SCA_WIPCALWIZARDS("sca_wipcalwizards", "期末计算"),
    CALTYPE_SCA_WIPCALWIZARDSGP("sca_wipcalwizards_gp", "期末计算（集团成本）"),
    CALTYPE_SCA_DIFFERENCECALCWIZARDS("sca_differencecalcwizards", "差异计算"),
    CALTYPE_SCA_FACTCOSTREDUCTION("sca_factcostreduction", "实际成本还原"),
    CALTYPE_SCA_REALTIMEFINISHCAL("sca_realtimefinishcal", "实时完工计算"),
    CALTYPE_ACA_TERMINALCALWIZARDS("aca_terminalcalwizards", "终端计算"),
    CALTYPE_ACA_TERMINALCALWIZARDS_IN("aca_terminalcalwizards_in", "终端计算（入库）"),
    CALTYPE_ACA_TERMINALCALWIZARDSGP("aca_terminalcalwizards_gp", "终端计算（集团成本）"),
    CALTYPE_PCT_CLOSEACCOUNT("pct_closeaccount", "结账"),
    CALTYPE_PCT_COSTRANSWIZARDS("pct_costranswizards", "费用传递"),
    CALTYPE_PCT_COSTFEEWIZARDS("pct_feetranswizards", "费率传递"),

    // 业务范围的取数方式（计划、完工、资源耗用的 *type；物料领用的 matcollectway）
    COMPTYPE_SYS_OBJECTRULE("OBJECTRULE", "对象规则控制"),
    /**
     * This constant and COMPTYPE_SYS_OBJECTRULE share the value "OBJECTRULE", so
     * getEnumByValue("OBJECTRULE") always returns COMPTYPE_SYS_OBJECTRULE and never this one.
     */
    COMPTYPE_OBJECTRULE("OBJECTRULE", "对象规则控制"),
    /**
     * EXCEL and TPLIMPORT, API and APIINTERFACE, and MANUAL and MANUALENTER are different codes
     * with the same display name. A name therefore cannot be turned back into a single code.
     */
    COMPTYPE_EXCEL("EXCEL", "模版引入"),
    COMPTYPE_API("API", "API接口"),
    COMPTYPE_MANUAL("MANUAL", "手工录入"),
    COMPTYPE_SYS_INNERSYSIMPORT("INNERSYSIMPORT", "系统内接口导入"),
    COMPTYPE_TPLIMPORT("TPLIMPORT", "模版引入"),
    COMPTYPE_APIINTERFACE("APIINTERFACE", "API接口"),
    COMPTYPE_MANUALENTER("MANUALENTER", "手工录入"),

    // 单据范围（多选，存为 ",A,B,"）：计划产量、完工、资源耗用、材料耗用
    BILLRANGE_JHSC_SCGD("SCGD", "生产工单"),
    /**
     * One code can be a substring of another; for example "WGRK" sits inside "WWGRK". A membership
     * test on the ",A,B," form needs the surrounding commas, as in ",WGRK,", to avoid a false
     * match.
     */
    BILLRANGE_JHSC_WWGD("WWGD", "委外工单"),
    BILLRANGE_JHSC_WGRK("WGRK", "完工入库单"),
    BILLRANGE_WGRK_WIPCOMPELETE("WIPCOMPELETE", "完工报告"),
    BILLRANGE_WGRK_WWGRK("WWGRK", "委外完工入库单"),
    BILLRANGE_WGRK_PRODUCTCOMPELETE("PRODUCTCOMPELETE", "生产入库单"),
    BILLRANGE_ZYHY_PROCESSREPORT("PROCESSREPORT", "工序汇报"),
    BILLRANGE_ZYHY_PROCESSADJUST("PROCESSADJUST", "工序汇报调整"),
    BILLRANGE_ZYHY_MFTORDERREPORT("MFTORDERREPORT", "工单汇报"),
    BILLRANGE_ZYHY_WGXHB("WGXHB", "委外工序汇报"),
    BILLRANGE_ZYHY_PPROCESSREPORT("PPROCESSREPORT", "计划工序汇报"),
    BILLRANGE_CLHY_PROGET("PRO_GET", "生产领料单"),
    BILLRANGE_CLHY_GETOUTSTORAGE("GET_OUTSTORAGE", "领料出库单"),
    BILLRANGE_CLHY_WLL("WLL", "委外领料单"),
    BILLRANGE_CLHY_CBTZ("CBTZ", "成本调整单"),

    // 实际成本还原：计算范围（多选，按包含判断）、还原维度、还原策略
    RESTORECALCRANGE_WIPCOM("WIPCOM", "完工入库"),
    RESTORECALCRANGE_TRANSDIRBILL("TRANSDIRBILL", "直接调拨单"),
    RESTORECALCRANGE_PURINBILL("PURINBILL", "采购入库单"),
    RESTOREDIMENSION_ORG("ORG", "核算组织"),
    ITEMIZED_REDUCT("ITEMIZED", "分项还原"),

    // 成本单据：成本归集配置方案可配置的单据，值为单据标识
    COSTBILL_CAD_COSTOBJECT("cad_costobject", "成本核算对象"),
    COSTBILL_CAD_PLANNEDOUTPUTBILL("cad_plannedoutputbill", "计划产量归集单"),
    COSTBILL_CAD_FACTNEDOUTPUTBILL("cad_factnedoutputbill", "完工产量归集单"),
    COSTBILL_CAD_MFGFEEBILL("cad_mfgfeebill", "制造费用归集单"),
    COSTBILL_SCA_RESOURCEUSE("sca_resourceuse", "资源耗用归集单"),
    /**
     * sca_matusecollect and aca_matusecollect share a display name, so only the value tells the
     * two bills apart.
     */
    COSTBILL_SCA_MATUSECOLLECT("sca_matusecollect", "材料耗用归集单"),
    COSTBILL_SCA_WORKQTYCOLLEC("sca_workqtycollec", "作业量归集单"),
    COSTBILL_ECA_PLANRESOURCE("cad_planresource", "计划资源耗用单"),
    COSTBILL_ECA_WORKHOURSFEE("eca_workhoursfee", "工时费用归集单"),
    COSTBILL_ACA_MATALLOC("aca_matalloc", "直接材料分配表"),
    COSTBILL_ACA_MATUSECOLLECT("aca_matusecollect", "材料耗用归集单"),
    COSTBILL_PCT_COSTOBJECT("pct_costobject", "项目成本核算对象"),
    COSTBILL_PCT_RESOURCEUSE("pct_resourceuse", "项目资源耗用归集单"),
    COSTBILL_PCT_MATALLOC("pct_matalloc", "项目材料分配表"),
    COSTBILL_PCT_MFGFEE("pct_mfgfee", "项目制造费用归集单"),

    // 成本配置的有效期控制（effectcontrol 多选，值为单据标识）
    SCA_PROALLOCSTD("sca_proallocstd", "工序分配标准"),
    SCA_DIYCOSTDRIVER("sca_diycostdriver", "自定义成本动因");

    private final String value;
    private final String name;

    SysParamEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 取值对应的枚举（值相同时取先声明的），没有时为 null。 */
    public static SysParamEnum getEnumByValue(String value) {
        // A null argument matches no constant, because equals(null) is false, so it also returns
        // null. Check the result for null before calling getValue or getName on it.
        for (SysParamEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
