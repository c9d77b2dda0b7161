/*
 * Controls the cost object rule list page. It points the base class at the accountorg and
 * costcenter fields and, under the pct app, hides the cost center filter and columns. It passes
 * the current app number into audit and enable operations. It limits the rows by business type per
 * app and by the accounting organizations the user has permission for. After data is bound, it
 * rewrites the rule, rule name and serial-number rule cells with display text built from each
 * row's auxiliary fields.
 */
package kd.macc.cad.formplugin.costobject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.formplugin.common.Util;

public class CostObjectRuleListPlugin extends BaseCostObjectListPlugin {

   /**
    * These base-class fields name the organization and cost center fields that the base class
    * works with.
    */
   public CostObjectRuleListPlugin() {
      ORG_FIELD = "accountorg";
      COSTCENTER_FIELD = "costcenter";
   }

   public void filterContainerInit(FilterContainerInitArgs args) {
      super.filterContainerInit(args);
      // 仅pct应用移除成本中心的常用过滤项
      if (!"pct".equals(getView().getFormShowParameter().getAppId())) {
         return;
      }
      // Only the first column that matches is removed, because the loop breaks after it.
      Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
      while (iterator.hasNext()) {
         FilterColumn filterColumn = iterator.next();
         CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
         String fieldName = commonFilterColumn.getFieldName();
         // The prefix with a dot matches sub-fields of the cost center, such as costcenter.name.
         if (fieldName.startsWith(COSTCENTER_FIELD + ".")) {
            iterator.remove();
            break;
         }
      }
   }

   public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      FormOperate operate = (FormOperate) args.getSource();
      FormOperate formOperate = (FormOperate) args.getSource();
      // Only audit and enable carry the current app number, as the appnum option.
      if ("audit".equals(formOperate.getOperateKey()) || "enable".equals(formOperate.getOperateKey())) {
         operate.getOption().setVariableValue("appnum", AppIdHelper.getCurAppNum(this.getView()));
      }
   }

   @Override
   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      setRuleAndRuleName();
   }

   /**
    * 设置列表中规则、规则名称和流水号规则的显示值
    */
   private void setRuleAndRuleName() {
      BillList billList = (BillList) this.getControl("billlistap");
      ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
      if (rows.size() < 1) {
         return;
      }
      // One query loads the rule fields for every row currently shown, keyed by primary key.
      QFilter filter = new QFilter("id", "in", rows.getPrimaryKeyValues());
      DynamicObjectCollection cols = QueryServiceHelper.query("cad_costobjectrule",
            "id,biztype,objrule,objruleass,objrulename,objrulenameass,pnorule,pnoruleass",
            new QFilter[]{filter});
      Map<Object, String> ruleMap = new HashMap<>();
      Map<Object, String> ruleNameMap = new HashMap<>();
      Map<Object, String> pnoRuleAssMap = new HashMap<>();
      // Builds three maps keyed by id; putIfAbsent keeps the first value if the query returns the
      // same id more than once.
      cols.forEach(item -> {
         String pnoAss = item.getString("pnoruleass");
         String objRuleAss = item.getString("objruleass");
         String objRuleNameAss = item.getString("objrulenameass");
         String bizTypeVal = item.getString("biztype");
         if (StringUtils.isNotEmpty(objRuleAss)) {
            String rule = CostObjectEnum.getName(item.getString("objrule"));
            // Example: objruleass "A" and an objrule display name "X" give "A-X". For the SO
            // business type, addPnoRule with pnoruleass "B" and pnorule "C" turns it into "A-BC".
            rule = objRuleAss + "-" + rule;
            if (CostObjectEnum.BIZTYPE_SO.getValue().equalsIgnoreCase(bizTypeVal)) {
               rule = this.addPnoRule(rule, pnoAss, item.getString("pnorule"));
            }
            ruleMap.putIfAbsent(item.get("id"), rule);
         }
         if (StringUtils.isNotEmpty(objRuleNameAss)) {
            String ruleName = CostObjectEnum.getName(item.getString("objrulename"));
            ruleName = objRuleNameAss + "-" + ruleName;
            if (CostObjectEnum.BIZTYPE_SO.getValue().equalsIgnoreCase(bizTypeVal)) {
               ruleName = this.addPnoRule(ruleName, pnoAss, item.getString("pnorule"));
            }
            ruleNameMap.putIfAbsent(item.get("id"), ruleName);
         }
         if (StringUtils.isNotEmpty(pnoAss)) {
            String pnoRule = item.getString("pnorule");
            // The serial-number cell is filled only when pnorule equals PNO_RULE_NO, and its text
            // is the localized pattern with %s replaced by pnoruleass.
            if (CostObjectEnum.PNO_RULE_NO.getValue().equals(pnoRule)) {
               pnoRuleAssMap.putIfAbsent(item.get("id"),
                     String.format(ResManager.loadKDString("%s流水号", "CostObjectRuleListPlugin_0",
                     "macc-cad-formplugin"), pnoAss));
            }
         }
      });
      // i is the list row index passed to setCellFieldValue; it only advances after a row with a
      // non-null key has been handled.
      int i = 0;
      for (ListSelectedRow row : rows) {
         Object id = row.getPrimaryKeyValue();
         if (id == null) {
            continue;
         }
         // Only rows that have a built value are overwritten; the others keep their bound cell
         // text.
         if (ruleMap.get(id) != null) {
            billList.setCellFieldValue("objrule", i, ruleMap.get(id));
         }
         if (ruleNameMap.get(id) != null) {
            billList.setCellFieldValue("objrulename", i, ruleNameMap.get(id));
         }
         if (pnoRuleAssMap.get(id) != null) {
            billList.setCellFieldValue("pnorule", i, pnoRuleAssMap.get(id));
         }
         i ++;
      }

   }
   /**
    * Keeps everything up to and including the last dash and then appends pnoRuleAss + pnoRule.
    * With no dash, lastIndexOf gives -1, and the result is just the appended pair.
    */
   private String addPnoRule(String item, String pnoRuleAss, String pnoRule) {
      return item.substring(0, item.lastIndexOf("-") + 1) + (pnoRuleAss + pnoRule);
   }

   public void setFilter(SetFilterEvent e) {
      e.setOrderBy("number asc");
      // Each app sees only its own business types: sca sees RO, aca sees five types, and pct sees
      // XM and WBS. Other apps get no business type filter.
      String appId = this.getAppId();
      // 业务类型等于"RO"
      if ("sca".equals(appId)) {
         QFilter bizTypeFilter = new QFilter("biztype", "=", "RO");
         e.getQFilters().add(bizTypeFilter);
      }
      // 业务类型属于"RO","SO","PZ","FL","CU"
      if ("aca".equals(appId)) {
         QFilter bizTypeFilter = new QFilter("biztype", "in", new String[]{"RO","SO","PZ","FL","CU"});
         e.getQFilters().add(bizTypeFilter);
      }
      // 业务类型属于"XM"、"WBS"
      if ("pct".equals(appId)) {
         QFilter bizTypeFilter = new QFilter("biztype", "in", new String[]{"XM", "WBS"});
         e.getQFilters().add(bizTypeFilter);
      }

      // In every app, rows are also limited to the accounting organizations the user has
      // permission for in this entity and app.
      List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
            this.getView().getFormShowParameter().getAppId());
      QFilter orgIdsFilter = new QFilter("accountorg.id", "in", hasPermAccountOrgIds);
      e.getQFilters().add(orgIdsFilter);
   }

   @Override
   public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
      List<IListColumn> listColumns = o.getListColumns();
      // number and name are fixed columns, and objrule, objrulename and remark are made visible.
      List<String> toFixedCloumns = Lists.newArrayList(new String[]{"number", "name"});
      List<String> toVisableCloumns = Lists.newArrayList(new String[]{"objrule", "objrulename","remark"});

      if("pct".equals(this.getView().getFormShowParameter().getAppId())){
         // Under pct, the cost center name and serial-number rule columns are hidden before the
         // default columns are applied.
         ListViewUtils.hiddenListColumn(o, Sets.newHashSet("costcenter.name", "pnorule"));
      }
      Util.setDefaultFixedAndVisibleColumes(listColumns, toFixedCloumns, toVisableCloumns);
   }
}
