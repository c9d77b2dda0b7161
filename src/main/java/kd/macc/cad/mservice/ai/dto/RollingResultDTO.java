/*
 * Immutable result that holds one primitive count. The count is fixed at construction and read
 * through one getter.
 */
package kd.macc.cad.mservice.ai.dto;

/**
 * 卷算结果：卷算成功的物料数。
 */
public class RollingResultDTO {

    private final int successCount;

    public RollingResultDTO(int successCount) {
        this.successCount = successCount;
    }

    public int getSuccessCount() {
        return successCount;
    }
}
