/*
 * Immutable result that holds a single count. Because the count is a primitive int, it can never
 * be null.
 */
package kd.macc.cad.mservice.ai.dto;

/**
 * 物料识别结果：新加入卷算范围的物料数。
 */
public class MaterialListDTO {

    private final int totalCount;

    public MaterialListDTO(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
