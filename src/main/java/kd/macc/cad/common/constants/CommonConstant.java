package kd.macc.cad.common.constants;

/**
 * 通用常量
 */
public class CommonConstant {

    /** 预置成本动因“系统内：完工产品”（实际成本 aca）的 id；复制它得到的动因以它为源动因。 */
    public static final Long FINISH_INPUT_ACA = 1000018L;

    /** 预置成本类型“实际成本”（aca 专用）的 id。 */
    public static final Long ACA_COST_TYPE_ID = 1L;
}
