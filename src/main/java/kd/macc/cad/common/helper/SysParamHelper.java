package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数（cad_sysparam）
 */
public class SysParamHelper {

    /**
     * 核算组织在应用的“成本配置”页（settingtabpage）是否对该单据启用了有效期控制（effectcontrol 多选单据标识）。
     */
    public static boolean getEnableEffectByOrg(long orgId, String appNum, String entity) {
        QFilter filter = new QFilter("actorg", "=", orgId);
        filter.and("tab", "=", "settingtabpage");
        filter.and("appnum", "=", appNum);
        for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "effectcontrol", filter.toArray())) {
            String control = param.getString("effectcontrol");
            if (control != null && ("," + control + ",").contains("," + entity + ",")) {
                return true;
            }
        }
        return false;
    }
}
