/*
 * Immutable result that holds the bill number of the created cost update application bill.
 */
package kd.macc.cad.mservice.ai.dto;

/**
 * 创建的成本更新申请单：单号。
 */
public class CostUpdateBillDTO {

    private final String billNo;

    public CostUpdateBillDTO(String billNo) {
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
