/*
 * Mutable request that pairs a source cost type id with a list of material entries for a new cost
 * update bill. Both fields start as null.
 */
package kd.macc.cad.mservice.ai.dto;

import java.util.List;

/**
 * 创建成本更新申请单的请求：源成本类型及要更新的物料。
 */
public class CostUpdateBillRequest {

    private Long costTypeId;
    /**
     * The list reference is stored and returned as it is, with no copy and no null check.
     */
    private List<CostUpdateMaterialDTO> materials;

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public List<CostUpdateMaterialDTO> getMaterials() {
        return materials;
    }

    public void setMaterials(List<CostUpdateMaterialDTO> materials) {
        this.materials = materials;
    }
}
