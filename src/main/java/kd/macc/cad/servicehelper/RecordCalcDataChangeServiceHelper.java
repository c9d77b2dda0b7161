/*
 * Builds one cad_calcdatachange record for each given key, sets on it the entity id, the operation
 * key and one shared change time, saves all of them in a single call and returns the length of the
 * array the save hands back.
 */
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算数据变更记录（cad_calcdatachange）：价目表等计算来源被改动时记下，供卷算判断需要重算的数据。
 */
public class RecordCalcDataChangeServiceHelper {

    /**
     * 记下实体中经某操作变更的数据，返回记录条数。
     */
    public static int recordCalcChangedData(String entityId, List<Object> pks, String opKey) {
        List<DynamicObject> records = new ArrayList<>(pks.size());
        // One Date is taken before the loop, so every record written by one call carries the same
        // change time.
        Date now = new Date();
        for (Object pk : pks) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cad_calcdatachange");
            record.set("entityid", entityId);
            // The key goes through its string form into a Long, so a Long 5 and a String "5" both
            // store 5; a key that is not numeric throws NumberFormatException before anything is
            // saved.
            record.set("billid", Long.valueOf(pk.toString()));
            record.set("opkey", opKey);
            record.set("changetime", now);
            records.add(record);
        }
        return SaveServiceHelper.save(records.toArray(new DynamicObject[0])).length;
    }
}
