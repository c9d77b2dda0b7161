package kd.macc.cad.common.constants;

/**
 * 预置成本动因（cad_costdriver）的 id
 */
public class CostDriverIdConstant {

    /** 预置动因：生产入库基本数量（aca） */
    public static final Long MFT_STOCK_BASEQTY_ACA = 1001L;
}
