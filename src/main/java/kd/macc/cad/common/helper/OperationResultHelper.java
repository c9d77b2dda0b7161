/*
 * Joins an operation's overall message, when non-empty, with each error or validation message into
 * one newline-separated string. An operation with no messages yields an empty string.
 */
package kd.macc.cad.common.helper;

import java.util.StringJoiner;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果
 */
public class OperationResultHelper {

    /**
     * 操作失败的提示：操作的消息与各条错误、校验信息，每条一行。
     */
    public static String errorMsgHandle(OperationResult result) {
        StringJoiner msg = new StringJoiner("\n");
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            msg.add(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            msg.add(info.getMessage());
        }
        return msg.toString();
    }
}
