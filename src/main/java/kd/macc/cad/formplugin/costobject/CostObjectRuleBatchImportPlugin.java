/*
 * Checks each imported cost object rule bill before it is saved, and drops any bill that fails a
 * check. A bill must name an accounting organization that exists in bos_org and a cost account
 * that exists in cal_bd_costaccount. Any cost center it names must exist in bos_costcenter, and an
 * sca_startstdcost record must link the organization to the cost account. A failing bill is
 * removed through the iterator, logged as failed at its start row and counted over its whole row
 * span, so only the remaining bills go on to save. Exceptions are caught per bill, so one bad bill
 * does not stop the others from being checked.
 */
package kd.macc.cad.formplugin.costobject;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 成本对象规则批量导入插件
 */
public class CostObjectRuleBatchImportPlugin extends BatchImportPlugin {
    /**
     * Static logger that records the exceptions caught for a bill in the catch block below.
     */
    private static Log log = LogFactory.getLog(CostObjectRuleBatchImportPlugin.class);

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The base class runs its own handling before this validation starts.
        super.beforeSave(billdatas, logger);

        String msg = "";
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty bills are not checked and are left in the list.
            if (bill.isEmpty()) {
                continue;
            }
            try {
                JSONObject data = bill.getData();
                // 核算组织
                DynamicObject orgDy = null;
                // 成本账簿
                DynamicObject costAccountDy = null;
                Object accountOrg = data.get("accountorg");
                if (ObjectUtils.isEmpty(accountOrg)) {
                    // Removing through the iterator, not the list, keeps the loop valid, and a
                    // removed bill is never saved.
                    it.remove();
                    msg = ResManager.loadKDString("请填写核算组织。", "CostObjectRuleImportPlugin_2", "macc-cad-formplugin");
                    logger.log(bill.getStartIndex(), msg).fail();
                    // The bill's whole row span is counted, so a bill on rows 5 to 7 adds 7 - 5 +
                    // 1 = 3 rows.
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    continue;
                } else if (accountOrg instanceof Map) {
                    String accountorgNumber = (String) ((Map) accountOrg).get("number");
                    QFilter acctFilter = new QFilter("number", "=", accountorgNumber);
                    orgDy = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{acctFilter});
                    if (orgDy == null) {
                        it.remove();
                        msg = ResManager.loadKDString("核算组织不存在。", "CostObjectRuleImportPlugin_0", "macc-cad-formplugin");
                        logger.log(bill.getStartIndex(), msg).fail();
                        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        continue;
                    }
                }

                Object costaccount = data.get("costaccount");
                if (ObjectUtils.isEmpty(costaccount)) {
                    it.remove();
                    msg = ResManager.loadKDString("请填写成本账簿。", "CostObjectRuleImportPlugin_3", "macc-cad-formplugin");
                    logger.log(bill.getStartIndex(), msg).fail();
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    continue;
                } else if (costaccount instanceof Map) {
                    String accountNumber = (String) ((Map) costaccount).get("number");
                    QFilter costAccountFilter = new QFilter("number", "=", accountNumber);
                    costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "id", new QFilter[]{costAccountFilter});
                    if (costAccountDy == null) {
                        it.remove();
                        msg = ResManager.loadKDString("成本账簿不存在。", "CostObjectRuleImportPlugin_4", "macc-cad-formplugin");
                        logger.log(bill.getStartIndex(), msg).fail();
                        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        continue;
                    }
                }

                Object costCenter = data.get("costcenter");
                if (!ObjectUtils.isEmpty(costCenter)) {
                    // The value is cast to Map without a type check, so a non-Map value raises
                    // ClassCastException, which the catch block turns into a failed bill.
                    String costCenterNumber = (String) ((Map) costCenter).get("number");
                    QFilter costCenterFilter = new QFilter("number", "=", costCenterNumber);
                    if (!QueryServiceHelper.exists("bos_costcenter", new QFilter[]{costCenterFilter})) {
                        it.remove();
                        msg = ResManager.loadKDString("成本中心不存在。", "CostObjectRuleImportPlugin_1", "macc-cad-formplugin");
                        logger.log(bill.getStartIndex(), msg).fail();
                        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        continue;
                    }
                }

                // 校验成本账簿是否启用成本核算
                if (orgDy != null && costAccountDy != null) {
                    QFilter orgFilter = new QFilter("org", "=", orgDy.getLong("id"));
                    orgFilter.and(new QFilter("entryentity.costaccount", "=", costAccountDy.getLong("id")));
                    if (!QueryServiceHelper.exists("sca_startstdcost", new QFilter[]{orgFilter})) {
                        it.remove();
                        msg = ResManager.loadKDString("成本账簿未启用成本核算。",
                                "CostObjectRuleImportPlugin_5",
                                "macc-cad-formplugin");
                        logger.log(bill.getStartIndex(), msg).fail();
                        // No continue is needed here, because this is the last check in the loop
                        // body.
                        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    }
                }
            } catch (Throwable throwable) {
                log.error(throwable);
                // A system parameter decides whether the import log shows the full stack trace or
                // only a generic message pointing to the server log.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    logger.log(bill.getStartIndex(),
                            ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "MdcApplyBillBatchImportPlugin_1", "scmc-mm-mdc",
                                    new Object[0]));
                }
                it.remove();
                // Marks the entry just logged as failed.
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }
}
