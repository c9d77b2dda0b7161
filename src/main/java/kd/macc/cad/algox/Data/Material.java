/*
 * A plain holder that pairs a material id with its auxiliary-property id. Neither setter checks
 * its argument, so both values stay null until they are set.
 */
package kd.macc.cad.algox.Data;

/**
 * 卷算的物料：物料与辅助属性（无辅助属性时为 0）。
 */
public class Material {

    private Long materialId;
    private Long materialAuxPropId;

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getMaterialAuxPropId() {
        return materialAuxPropId;
    }

    public void setMaterialAuxPropId(Long materialAuxPropId) {
        this.materialAuxPropId = materialAuxPropId;
    }
}
