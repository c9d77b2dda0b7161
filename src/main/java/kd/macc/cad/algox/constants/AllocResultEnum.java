/*
 * Maps each allocation outcome to the text code stored for it, which getResult returns. Each
 * constant has a fixed code.
 */
package kd.macc.cad.algox.constants;

/**
 * 分配结果：全部成功、部分成功、失败。
 */
public enum AllocResultEnum {
    ALLSUCCESS("1"),
    PartSUCCESS("2"),
    Failure("3");

    private final String result;

    AllocResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
