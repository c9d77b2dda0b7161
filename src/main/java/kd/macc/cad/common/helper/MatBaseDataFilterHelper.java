/*
 * Builds a query filter on a base-data entity that keeps the records the given organisations may
 * use under organisation control, delegating entirely to BaseDataServiceHelper.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料的组织控制过滤
 */
public class MatBaseDataFilterHelper {

    /**
     * 给定组织（含其上级组织分配下来的）可用的基础资料。
     */
    public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String entityId) {
        return BaseDataServiceHelper.getBaseDataFilter(entityId, orgIds, true);
    }
}
