package kd.macc.cad.common.enums;

/**
 * 系统参数取值。核算类型（CALTYPE_*）的值是该计算向导的表单标识，合法性检查方案 cad_checktask.caltype
 * 按它存取；"_sale" 为配置计算，"_gp" 为集团成本（抵消）模式下的同一计算。
 */
public enum SysParamEnum {
    CALTYPE_CAD_STDCALCNEW("cad_stdcalcnew", "标准成本计算"),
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
    CALTYPE_PCT_COSTFEEWIZARDS("pct_feetranswizards", "费率传递");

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
}
