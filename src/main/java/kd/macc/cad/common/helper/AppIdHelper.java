package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

/**
 * 当前应用
 */
public class AppIdHelper {

    /**
     * 页面所在应用；页面本身没有时取上级页面的。
     */
    public static String getCurAppNum(IFormView view) {
        for (IFormView cur = view; cur != null; cur = cur.getParentView()) {
            String appId = cur.getFormShowParameter().getAppId();
            if (appId != null && !appId.trim().isEmpty()) {
                return appId;
            }
        }
        return null;
    }

    /**
     * 页面是否在标准成本应用（sca）中。
     */
    public static boolean isSCA(IFormView view) {
        return "sca".equals(getCurAppNum(view));
    }

    /**
     * 同 getCurAppNum，取不到时为 "sca"。
     */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appId = getCurAppNum(view);
        return appId == null ? "sca" : appId;
    }
}
