package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(SysParamSettingEditPlugin.class);

    private void resetComBoEditVal(final String field, SysParamEnum[] sysParamEnums, SysParamEnum[] needHides) {
        final ComboEdit ruleEdit = getControl(field);
        List<ComboItem> propertyItems = new ArrayList<>(10);
        getModel().beginInit();
        for (SysParamEnum sysParamEnum : sysParamEnums) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(sysParamEnum.getValue());
            comboItem.setCaption(new LocaleString(sysParamEnum.getName()));
            // Hidden items stay in the list with their caption, only not visible.
            if (Arrays.asList(needHides).contains(sysParamEnum)) {
                comboItem.setItemVisible(Boolean.FALSE);
            }
            propertyItems.add(comboItem);
        }
        ruleEdit.setComboItems(propertyItems);
        getModel().endInit();
    }

    private void updateDataForRule() {
        DynamicObject[] params = queryCostAccumulParams(getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(params)) {
            return;
        }
        // Keyed by org, so several params of one org yield a single rule. The name comes from the
        // last param seen for that org.
        Map<Long, String> needCreateRuleOrgs = new HashMap<>(16);
        for (final DynamicObject param : params) {
            Long costcenter = param.getLong("costcenter.id");
            Long org = param.getLong("accountorg.id");
            // Only account-org level params (no cost center) whose org has no cost calculation
            // method get a default rule.
            if (!CadEmptyUtils.isEmpty(org) && CadEmptyUtils.isEmpty(costcenter)) {
                String costCalMethod = CostObjectHelper.getCostCalMethod(org, costcenter);
                if (CadEmptyUtils.isEmpty(costCalMethod)) {
                    needCreateRuleOrgs.put(org, param.getString("accountorg.name"));
                }
            }
        }
        if (CadEmptyUtils.isEmpty(needCreateRuleOrgs)) {
            return;
        }

        // All rules are saved in one transaction. On failure it is marked for rollback and the
        // error is shown. close in finally always ends it.
        TXHandle txHandle = TX.required();
        try {
            List<DynamicObject> list = new ArrayList<>(10);
            int pn = 0;
            for (Map.Entry<Long, String> needCreateRuleOrg : needCreateRuleOrgs.entrySet()) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("cad_costobjectrule");
                // The suffix is the loop index appended as text: pn 0 gives "CR-000100" and pn 10
                // gives "CR-0001010".
                dynamicObject.set("number", "CR-00010" + pn);
                dynamicObject.set("name", needCreateRuleOrg.getValue());
                dynamicObject.set("accountorg", needCreateRuleOrg.getKey());
                dynamicObject.set("biztype", "RO");
                dynamicObject.set("rule", "SN");
                dynamicObject.set("sotype", "PB");
                dynamicObject.set("objrule", "CR_SRC");
                dynamicObject.set("objrulename", "CRN_SRC");
                dynamicObject.set("status", "C");
                dynamicObject.set("enable", "1");
                dynamicObject.set("creator", RequestContext.get().getUserId());
                dynamicObject.set("modifier", RequestContext.get().getUserId());
                dynamicObject.set("auditor", RequestContext.get().getUserId());
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                dynamicObject.set("auditdate", new Date());
                pn++;
                list.add(dynamicObject);
            }
            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error(e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("升级失败：%s。",
                    "SysParamSettingEditPlugin_48", "macc-cad-formplugin"), e.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    private void updateDataForTimeScope() {
        // Rows with no org (actorg not above 0) are left untouched.
        QFilter orgFilter = new QFilter("actorg", ">", 0L);
        DynamicObject[] timeDys = BusinessDataServiceHelper.load("cad_sysparam",
                "importtimescope,ispreviousoneton,effectcontrol", new QFilter[]{orgFilter});
        if (CadEmptyUtils.isEmpty(timeDys)) { return; }
        for (DynamicObject time : timeDys) {
            String effectControl = time.getString("effectcontrol");
            // 控制规则去掉aca_subelementandmat
            if (!CadEmptyUtils.isEmpty(effectControl) && effectControl.contains(",aca_subelementandmat")) {
                time.set("effectcontrol", effectControl.replace(",aca_subelementandmat", ""));
            }
            String importTimeScope = time.getString("importtimescope");
            if (CadEmptyUtils.isEmpty(importTimeScope)) { continue; }

            boolean isPreviousOneToN = time.getBoolean("ispreviousoneton");
            List<String> timeScopes = Arrays.asList(importTimeScope.split(","));
            // Arrays.asList is fixed-size, so copy it before remove/add.
            List<String> timeScopesList = new ArrayList<>(timeScopes);
            // Only rows whose flag is still false are converted. The flag is then set true on
            // every row, so running this again does not add previousonlymonth a second time.
            if (timeScopesList.contains("previousmonth") && !isPreviousOneToN) {
                timeScopesList.remove("previousmonth");
                timeScopesList.add("previousonlymonth");
            }
            time.set("ispreviousoneton", true);
            // 取数来源去掉下月份的时间维度
            timeScopesList.remove("nextmonth");
            String timeScopeStr = StringUtils.join(timeScopesList, ",");
            time.set("importtimescope", timeScopeStr);
        }
        SaveServiceHelper.update(timeDys);
    }

    private void updateDataForBizScope() {
        QFilter orgFilter = new QFilter("accountorg", ">", 0L);
        DynamicObject[] rangeDys = BusinessDataServiceHelper.load("cad_sysparam", "billrange,matcollectrange",
                new QFilter[]{orgFilter});
        if (CadEmptyUtils.isEmpty(rangeDys)) { return; }
        for (DynamicObject range : rangeDys) {
            String billrange = range.getString("billrange");
            String matcollectrange = range.getString("matcollectrange");
            if (CadEmptyUtils.isEmpty(billrange) && CadEmptyUtils.isEmpty(matcollectrange)) { continue; }
            List<String> billranges = Arrays.asList(billrange.split(","));
            List<String> matcollectranges = Arrays.asList(matcollectrange.split(","));
            List<String> billrangesList = new ArrayList<>(billranges);
            List<String> matcollectrangesList = new ArrayList<>(matcollectranges);

            // Splitting the comma-wrapped form yields a leading empty element, e.g. ",A,B," gives
            // ["", "A", "B"]. Drop these empty elements before comparing codes.
            Iterator<String> billRanges = billrangesList.iterator();
            while (billRanges.hasNext()) {
                String s = billRanges.next();
                if (CadEmptyUtils.isEmpty(s)) { billRanges.remove(); }
            }
            Iterator<String> matCollectRanges = matcollectrangesList.iterator();
            while (matCollectRanges.hasNext()) {
                String s = matCollectRanges.next();
                if (CadEmptyUtils.isEmpty(s)) { matCollectRanges.remove(); }
            }

            // remove returns true only if the entry was present, so a BACK entry becomes its base
            // entry only when the base is absent; a base already present is not added twice.
            if (!billrangesList.contains("WIPCOMPELETE") && billrangesList.remove("WIPCOMPELETEBACK")) {
                billrangesList.add("WIPCOMPELETE");
            }
            if (!billrangesList.contains("PRODUCTCOMPELETE") && billrangesList.remove("PRODUCTCOMPELETEBACK")) {
                billrangesList.add("PRODUCTCOMPELETE");
            }
            // Because of the short-circuit, PRO_ADD is not removed here once PRO_FALLBACK was
            // found, and nothing is removed when PRO_GET already exists. The unconditional
            // removals below clear those leftovers.
            if (!matcollectrangesList.contains("PRO_GET")
                    && (matcollectrangesList.remove("PRO_FALLBACK") || matcollectrangesList.remove("PRO_ADD"))) {
                matcollectrangesList.add("PRO_GET");
            }
            if (!matcollectrangesList.contains("WLL")
                    && (matcollectrangesList.remove("WTL") || matcollectrangesList.remove("WBL"))) {
                matcollectrangesList.add("WLL");
            }

            // These run on every row, so no retired code survives whichever branch above was
            // taken. Each remove drops only the first occurrence.
            billrangesList.remove("WIPCOMPELETEBACK");
            billrangesList.remove("PRODUCTCOMPELETEBACK");
            matcollectrangesList.remove("PRO_FALLBACK");
            matcollectrangesList.remove("PRO_ADD");
            matcollectrangesList.remove("WTL");
            matcollectrangesList.remove("WBL");

            billrange = StringUtils.join(billrangesList, ",");
            matcollectrange = StringUtils.join(matcollectrangesList, ",");
            // The stored form is wrapped in commas, e.g. [A, B] becomes ",A,B,". An empty list
            // becomes ",,".
            range.set("billrange", ",".concat(billrange).concat(","));
            range.set("matcollectrange", ",".concat(matcollectrange).concat(","));
        }

        SaveServiceHelper.update(rangeDys);
    }
}
