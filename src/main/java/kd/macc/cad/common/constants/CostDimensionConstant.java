/*
 * Fixed ids of the seven preset calculation dimensions, 1 to 7, held as boxed Long constants for
 * comparison with stored dimension ids.
 */
package kd.macc.cad.common.constants;

/**
 * 预置的成本计算维度（cad_costcalcdimension）的 id；各应用按它们隐藏不用的维度。
 */
public class CostDimensionConstant {
    /**
     * These are boxed Long values, so compare them with equals rather than ==.
     */
    public static final Long RO_ID = 1L;
    public static final Long SO_ID = 2L;
    public static final Long PZ_FL_ID = 3L;
    public static final Long SW_ID = 4L;
    public static final Long SP_ID = 5L;
    public static final Long CP_PER_ID = 6L;
    public static final Long WBS_ID = 7L;
}
