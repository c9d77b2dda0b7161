/*
 * Prepares imported fee bills before they are saved. It resolves each bill's period and cost
 * object from their imported numbers to ids, scoped by organisation and cost account, and marks
 * the bill as an Excel import. The period is found through the system-control entry for the
 * organisation and cost account, then its calculation policy, then the period with the given
 * number within that policy's period type. A bill whose period or cost object cannot be resolved
 * is passed over and keeps its imported data.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 制造费用单据引入处理
 */
public class MfgFeeBillImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas,  ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        for(ImportBillData billdata : billdatas){
            JSONObject data = billdata.getData();
            JSONObject org = (JSONObject) data.get("org");
            JSONObject costaccount = (JSONObject) data.get("costaccount");
            JSONObject period = (JSONObject) data.get("period");
            Long periodId = getPeriodId(org, costaccount, period);
            if( periodId == null){
                continue;
            }
            // importprop is switched from number to id only when it currently holds number. The
            // resolved id is then stored so the reference is matched by id.
            period.replace("importprop", "number", "id");
            period.put("id", periodId);

            JSONObject costObject = (JSONObject) data.get("costobject");
            Long costObjectId = getcostObjectId(org, costaccount, costObject);
            if( costObjectId == null){
                continue;
            }
            // The same switch for the cost object, from lookup by bill number to lookup by the
            // resolved id.
            costObject.replace("importprop", "billno", "id");
            costObject.put("id", costObjectId);
            // Marks the bill as a new Excel import with no source system.
            data.put("isimport", true);
            data.put("source", "EXCEL");
            data.put("mulsrcsys", null);
            data.put("srcsys", 0L);
            data.put("sourcetype", "NEW");

        }

    }

    /**
     * Returns null when organisation, cost account or cost object is missing, or when no cost
     * object matches the organisation number, cost account number and bill number together.
     */
    private Long getcostObjectId(JSONObject org, JSONObject costaccount, JSONObject costObject) {
        if( org == null ){
            return null;
        }
        if( costaccount == null){
            return null;
        }
        if( costObject == null ){
            return null;
        }
        QFilter orgFilter = new QFilter("org.number", "=", org.get("number"));
        QFilter costaccountFilter = new QFilter("costaccount.number", "=", costaccount.get("number"));
        QFilter costObjectFilter = new QFilter("billno", "=", costObject.get("billno"));
        DynamicObject result = QueryServiceHelper.queryOne("cad_costobject", "id", new QFilter[]{orgFilter, costaccountFilter, costObjectFilter});
        if (result == null) {
            return null;
        }
        return result.getLong("id");
    }

    /**
     * Returns null at the first step that finds nothing: a missing input, no system-control entry,
     * no calculation policy, or no period with that number.
     */
    private Long getPeriodId(JSONObject org, JSONObject costaccount, JSONObject period) {

        if( org == null ){
            return null;
        }
        if( costaccount == null){
            return null;
        }
        if( period == null ){
            return null;
        }

        QFilter orgFilter = new QFilter("org.number", "=", org.get("number"));
        // The cost account is matched through the system-control entity's entries, and the
        // calculation policy is read from the matching entry.
        QFilter costaccountFilter = new QFilter("entry.costaccount.number", "=", costaccount.get("number"));
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.calpolicy calpolicy", new QFilter[]{orgFilter, costaccountFilter});
        if (sysCtrlEntity == null) {
            return null;
        }
        DynamicObject calpolicy = QueryServiceHelper.queryOne("cal_bd_calpolicy", "periodtype", new QFilter[]{new QFilter("id", "=", sysCtrlEntity.getLong("calpolicy"))});
        if (calpolicy == null) {
            return null;
        }

        // The number is matched only within the policy's period type, so a period with the same
        // number under another period type is not picked.
        QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype"));
        qFilter.and(new QFilter("number", "=", period.get("number")));
        DynamicObject result = QueryServiceHelper.queryOne("bd_period", "id", qFilter.toArray());
        if (result == null) {
            return null;
        }
        return result.getLong("id");
    }
}
