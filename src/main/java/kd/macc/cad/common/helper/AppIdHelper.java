/*
 * Works out which app a page belongs to by walking up the chain of parent views, then builds
 * checks, a default, a model write and a query filter on that result. Every other method goes
 * through getCurAppNum, so they all share its walk and its possible null result.
 */
package kd.macc.cad.common.helper;

import java.util.Arrays;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 当前应用
 */
public class AppIdHelper {

    /**
     * 页面所在应用；页面本身没有时取上级页面的。
     */
    public static String getCurAppNum(IFormView view) {
        // Stops at the first view whose app id is neither null nor blank. For example, a blank id
        // on the page and "aca" on its parent yields "aca". A null view skips the loop and returns
        // null.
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

    /**
     * 新增时把当前应用写入 appnum。
     */
    public static void setAppIdWhenAddNew(IFormView view, IDataModel model) {
        if (OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus())) {
            // Can write null when no view in the chain has an app id; unlike getAppIdFilter, no
            // "sca" default is applied here.
            model.setValue("appnum", getCurAppNum(view));
        }
    }

    /**
     * 只取当前应用（取不到时为 sca）的数据：appnum = 当前应用。
     */
    public static QFilter getAppIdFilter(IFormView view) {
        return new QFilter("appnum", "=", getCurAppNumAndDefaultSca(view));
    }

    /**
     * 页面是否在管理会计的成本应用（sca、aca、eca、pct）中。
     */
    public static boolean isMacc(IFormView view) {
        return Arrays.asList("sca", "aca", "eca", "pct").contains(getCurAppNum(view));
    }
}
