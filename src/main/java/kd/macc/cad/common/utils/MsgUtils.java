/*
 * Accumulates messages per key in a text map, and later shows a response map on a form view before
 * refreshing the bill list.
 */
package kd.macc.cad.common.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

/**
 * 操作结果消息
 */
public class MsgUtils {

    /**
     * 把消息追加到 map 的 key 下，已有消息时换行接在后面。
     */
    public static void putMsg2Map(String key, String msg, Map<String, String> map) {
        String old = map.get(key);
        // Missing or empty existing text is replaced; otherwise the new message is appended after
        // a newline, e.g. "a" then "b" gives "a\nb".
        map.put(key, old == null || old.isEmpty() ? msg : old + "\n" + msg);
    }

    /**
     * 显示导入结果并刷新列表：有 error 时显示错误；否则按 type 显示 msg（success 为成功提示，其余为提醒）。
     */
    public static void showMsgAndRefresh(Map<String, String> responseInfo, IFormView view, BillList billList) {
        String error = responseInfo.get("error");
        // An error takes precedence over type and msg. With no error and no msg, nothing is shown,
        // but the list is still refreshed below.
        if (error != null && !error.isEmpty()) {
            view.showErrorNotification(error);
        } else if ("success".equals(responseInfo.get("type"))) {
            view.showSuccessNotification(responseInfo.get("msg"));
        } else if (responseInfo.get("msg") != null) {
            view.showTipNotification(responseInfo.get("msg"));
        }
        billList.refresh();
    }
}
