/*
 * Mutable request that names a cost type and two optional look-back windows, counted in days.
 */
package kd.macc.cad.mservice.ai.dto;

/**
 * 物料识别请求：成本类型，及回看的 BOM 变更天数、生产天数（为空时取默认）。
 */
public class MaterialIdentifyRequest {

    private Long costTypeId;
    /**
     * The Integer wrappers let both day counts stay null. No setter checks their sign or range.
     */
    private Integer bomDays;
    private Integer mftDays;

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Integer getBomDays() {
        return bomDays;
    }

    public void setBomDays(Integer bomDays) {
        this.bomDays = bomDays;
    }

    public Integer getMftDays() {
        return mftDays;
    }

    public void setMftDays(Integer mftDays) {
        this.mftDays = mftDays;
    }
}
