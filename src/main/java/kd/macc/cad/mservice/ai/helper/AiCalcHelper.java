/*
 * Reads the rolling settings record of a cost type and turns it into a two-entry map keyed bomDays
 * and mftDays.
 */
package kd.macc.cad.mservice.ai.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * AI卷算的设置
 */
public class AiCalcHelper {

    /**
     * 成本类型的卷算设置（cad_airollingsetting）：bomDays、mftDays；没有设置时为 null。
     */
    public static Map<String, Integer> queryRollingSetting(Long costTypeId) {
        // The filter uses only costtype. A null costTypeId goes straight into the QFilter.
        DynamicObject setting = QueryServiceHelper.queryOne("cad_airollingsetting", "bomdays,mftdays",
                new QFilter[]{new QFilter("costtype", "=", costTypeId)});
        if (setting == null) {
            return null;
        }
        Map<String, Integer> days = new HashMap<>(2);
        // getInt returns a primitive. Once a record is found, both map values are therefore
        // non-null numbers, even if a day field was left empty.
        days.put("bomDays", setting.getInt("bomdays"));
        days.put("mftDays", setting.getInt("mftdays"));
        return days;
    }
}
