/*
 * Holds the header fields of one import report as plain get/set pairs with no checks, so any field
 * may be null until set. PlanFeeImportReport reuses every field by extending this class.
 */
package kd.macc.cad.common.dto;

import java.util.Date;

/**
 * 制造费用归集报告（cad_mfgfee_report）的表头：一次引入一张。
 */
public class MfgFeeImportReport {

    /**
     * Boxed Long, so an id that was never set reads as null rather than 0.
     */
    private Long id;
    private String billNo;
    private Long orgId;
    private String appNum;
    /**
     * The creator is kept as an id (Long), not as a name.
     */
    private Long creator;
    private Date createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
