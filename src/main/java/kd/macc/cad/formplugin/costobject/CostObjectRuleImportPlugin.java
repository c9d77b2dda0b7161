/*
 * Validates one cost object rule row before the import writes it, and returns true to accept the
 * row or false to reject it. The checks run in order: the accounting organization must be present
 * and exist, the cost account must be present and exist, and an sca_startstdcost record must link
 * the two. An optional cost center must also exist. Each rejecting path sets msg, and the finally
 * block turns a non-empty msg into an error log line and an entry in importlogs, so each rejection
 * reports one reason.
 */
package kd.macc.cad.formplugin.costobject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;

public class CostObjectRuleImportPlugin implements IImportPlugin {
   private Log logger = LogFactory.getLog(CostObjectRuleImportPlugin.class);


   public CostObjectRuleImportPlugin() {
   }

   public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
      String msg = null;

      // Holds the outcome that is returned after the finally block has run.
      boolean rsult;
      try {
         if (data.get("accountorg") == null) {
            msg = ResManager.loadKDString("请填写核算组织。", "CostObjectRuleImportPlugin_2", "macc-cad-formplugin",
                  new Object[0]);
            rsult = false;
            return rsult;
         }

         // The field value is turned into a string and parsed back as JSON into a HashMap so its
         // number can be read, so its string form has to be valid JSON.
         HashMap<String, Object> acttOrgMap = (HashMap)JSONUtils.cast(data.get("accountorg").toString(), HashMap.class);
         QFilter acctFilter = new QFilter("number", "=", acttOrgMap.get("number"));
         DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{acctFilter});
         if (org == null) {
            msg = ResManager.loadKDString("核算组织不存在。", "CostObjectRuleImportPlugin_0", "macc-cad-formplugin",
                  new Object[0]);
            rsult = false;
            return rsult;
         }

         if (data.get("costaccount") == null) {
            msg = ResManager.loadKDString("请填写成本账簿。", "CostObjectRuleImportPlugin_3", "macc-cad-formplugin",
                  new Object[0]);
            rsult = false;
            return rsult;
         }

         HashMap<String, Object> costAccountMap = (HashMap)JSONUtils.cast(data.get("costaccount").toString(), HashMap.class);
         QFilter costAccountFilter = new QFilter("number", "=", costAccountMap.get("number"));
         DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id",
               new QFilter[]{costAccountFilter});
         if (costAccount == null) {
            msg = ResManager.loadKDString("成本账簿不存在。", "CostObjectRuleImportPlugin_4", "macc-cad-formplugin",
                  new Object[0]);
            rsult = false;
            return rsult;
         }

         // Unlike the batch plugin, this plugin checks the start-cost link before the cost center.
         QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
         orgFilter.and(new QFilter("entryentity.costaccount", "=", costAccount.getLong("id")));
         if (!QueryServiceHelper.exists("sca_startstdcost", new QFilter[]{orgFilter})) {
            msg = ResManager.loadKDString("成本账簿未启用成本核算。",
                  "CostObjectRuleImportPlugin_5",
                  "macc-cad-formplugin");
            rsult = false;
            return rsult;
         }

         // A missing cost center is accepted without any lookup.
         if (data.get("costcenter") == null) {
            rsult = true;
            return rsult;
         }

         HashMap<String, Object> costCenterMap = (HashMap)JSONUtils.cast(data.get("costcenter").toString(), HashMap.class);
         QFilter costCenterFilter = new QFilter("number", "=", costCenterMap.get("number"));
         if (!QueryServiceHelper.exists("bos_costcenter", new QFilter[]{costCenterFilter})) {
            msg = ResManager.loadKDString("成本中心不存在。", "CostObjectRuleImportPlugin_1", "macc-cad-formplugin",
                  new Object[0]);
            rsult = false;
            return rsult;
         }

         rsult = true;
      } catch (Exception e) {
         // The exception message becomes the import log entry; if it is null or empty, nothing is
         // logged, but the row is still rejected.
         msg = e.getMessage();
         rsult = false;
         return rsult;
      } finally {
         // msg stays null on the accepting paths, so successful rows add no log entry.
         if (StringUtils.isNotEmpty(msg)) {
            this.logger.error(msg);
            ImportLogger.ImportLog log = new ImportLogger.ImportLog(msg);
            importlogs.add(log);
         }

      }

      return rsult;
   }
}
