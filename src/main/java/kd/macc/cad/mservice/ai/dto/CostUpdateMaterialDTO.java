/*
 * Mutable pair of a material id and an auxiliary property id. Together they pick one material for
 * a cost update. No setter checks its argument, so either id can be null.
 */
package kd.macc.cad.mservice.ai.dto;

/**
 * 成本更新的物料：物料与辅助属性。
 */
public class CostUpdateMaterialDTO {

    private Long materialId;
    private Long auxPropId;

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getAuxPropId() {
        return auxPropId;
    }

    public void setAuxPropId(Long auxPropId) {
        this.auxPropId = auxPropId;
    }
}
