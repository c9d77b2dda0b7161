/*
 * Mutable request that pairs a cost type id with algorithm-side Material objects to roll. The list
 * is kept by reference, not copied.
 */
package kd.macc.cad.mservice.ai.dto;

import java.util.List;

import kd.macc.cad.algox.Data.Material;

/**
 * 卷算请求：成本类型及要卷算的物料。
 */
public class RollingRequest {

    private Long costTypeId;
    private List<Material> materials;

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public List<Material> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Material> materials) {
        this.materials = materials;
    }
}
