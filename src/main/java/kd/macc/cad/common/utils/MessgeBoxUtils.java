/*
 * Shows a message box whose summary is the title and message joined by a full-width colon. Its
 * detail text has one line per detail row, with the row's parts joined by spaces.
 */
package kd.macc.cad.common.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/**
 * 消息框
 */
public class MessgeBoxUtils {

    /**
     * 带明细的消息框：每行明细为 {操作, 级别, 内容}，逐行列在详情中。
     */
    public static void showDetailsMessageBox(IFormView view, String title, String message, List<String[]> details) {
        String detail = details.stream().map(d -> String.join(" ", d)).collect(Collectors.joining("\n"));
        view.showMessage(title + "：" + message, detail, MessageTypes.Default);
    }
}
