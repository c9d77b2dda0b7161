package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Form plugin that checks and saves cad_sysparam rows for the settings tab and the cost-account
 * tab, scoped by the app number of the opened form.
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener{


    private static final Log logger = LogFactory.getLog(SysParamSettingEditPlugin.class);

    /**
     * 保存核算参数数据
     */
    private void saveSettingParams(Map<Long, String> orgIdToControl) {
        String appId = getView().getFormShowParameter().getAppId();
        // An empty map removes every settings-tab row of this app for the accounting orgs the user
        // may access.
        if (orgIdToControl.size() == 0) {
            List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
            QFilter acctOrgFilter = null;
            if(CollectionUtils.isEmpty(hasPermAccountOrgs)) {
                // With no permitted orgs, the filter uses -1 rather than an empty "in" list.
                acctOrgFilter = new QFilter("actorg", "=", -1L);
            } else {
                acctOrgFilter = new QFilter("actorg", "in", hasPermAccountOrgs);
            }
            acctOrgFilter.and("tab", "=", "settingtabpage");
            acctOrgFilter.and("appnum", "=", appId);

            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {acctOrgFilter});
        }else{
            DynamicObject[] actParams = querySettingParams(appId);
            HashSet<Long> deleteIdSet = new HashSet<>(actParams.length);
            ArrayList<DynamicObject> saveDataList = new ArrayList<>();
            ArrayList<DynamicObject> modifyDataList = new ArrayList<>();
            for (DynamicObject actParam: actParams) {
                Long orgId = actParam.getLong("actorg.id");
                String str = orgIdToControl.get(orgId);
                // A stored row whose org is absent from the map is deleted.
                if (str == null) {
                    deleteIdSet.add(actParam.getLong("id"));
                } else {
                    // Each value has the form "effectcontrol@hourexpense@startbomrouterule".
                    // String.split drops trailing empty parts, so "A@@" yields one part. Only a
                    // value made of "@" characters alone, such as "@@", yields zero parts.
                    String[] values = str.split("@");
                    if (values.length == 0){
                        continue;
                    }else{
                        Boolean isModify = false;
                        if (!values[0].equals(actParam.getString("effectcontrol"))){
                            actParam.set("effectcontrol", values[0]);
                            isModify = true;
                        }

                        if (values.length >= 2 && !values[1].equals(actParam.getString("hourexpense"))){
                            actParam.set("hourexpense", values[1]);
                            isModify = true;
                        }

                        // The third part counts as true only when it equals "true". It is applied
                        // only when exactly three parts are present, so a two-part value leaves
                        // the stored flag unchanged.
                        Boolean startBomRouteRule = values.length == 3 && "true".equals(values[2]) ? true : false;
                        if (values.length == 3 && !startBomRouteRule.equals(actParam.getBoolean("startbomrouterule"))){
                            actParam.set("startbomrouterule", startBomRouteRule);
                            isModify = true;
                        }
                        if(Boolean.TRUE.equals(isModify)){
                            modifyDataList.add(actParam);
                        }
                        // Removing each matched org leaves in the map only orgs that have no
                        // stored row, which the next loop inserts. This mutates the caller's map.
                        orgIdToControl.remove(orgId);
                    }
                }
            }

            // 处理所有未入库的数据
            for (Map.Entry<Long, String> entry : orgIdToControl.entrySet()) {
                DynamicObject addData = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                addData.set("actorg", entry.getKey());
                String[] values = entry.getValue().split("@");
                if (values.length == 1){
                    addData.set("effectcontrol", values[0]);
                }else if (values.length == 2){
                    addData.set("effectcontrol", values[0]);
                    addData.set("hourexpense", values[1]);
                }else if (values.length == 3){
                    Boolean startBomRouteRule = "true".equals(values[2]) ? true : false;
                    addData.set("effectcontrol", values[0]);
                    addData.set("hourexpense", values[1]);
                    addData.set("startbomrouterule", startBomRouteRule);
                }else {
                    logger.info("成本配置参数中，有效期控制与工时费用维度：" + entry.getValue());
                    continue;
                }
                addData.set("tab", "settingtabpage");
                addData.set("appnum", appId);
                saveDataList.add(addData);
            }

            if (saveDataList.size() > 0) {
                SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
            }

            if (modifyDataList.size() > 0) {
                SaveServiceHelper.save(modifyDataList.toArray(new DynamicObject[0]));
            }

            if (deleteIdSet.size() > 0 ) {
                DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {new QFilter("id", "in", deleteIdSet)});
            }
        }
    }

    /**
     * 成本还原计算维度校验
     */
    private String changeRecoveryParam(){
        String restoreCheckResStr = "";
        StringBuilder res = new StringBuilder();
        Map<DynamicObject, String> accountParam = new HashMap<>(16);
        Map<Long,String> accountParamF7 = new HashMap<>(16);
        Set<Long> accountDoCalc = new HashSet<>(16);
        DynamicObjectCollection accountSets = this.getModel().getEntryEntity("accountparamlist");
        for (DynamicObject p : accountSets) {
            accountParam.put(p.getDynamicObject("costaccount"),p.getString("restoredimension"));
        }

        DataSet recoverResult =  QueryServiceHelper.queryDataSet(
                "param",
                "sca_costrecovry",
                "costaccount",
                null,
                null
        );
        // Grouping collapses the multiple result rows of one cost account into one id.
        recoverResult = recoverResult.groupBy(new String[]{"costaccount"}).finish();
        while (recoverResult.hasNext()) {
            Row row = recoverResult.next();
            accountDoCalc.add(row.getLong("costaccount"));
        }

        DataSet paramF7 =  QueryServiceHelper.queryDataSet(
                "param",
                "cad_sysparam",
                "costaccount,restoredimension",
                null,
                null
        );
        while (paramF7.hasNext()) {
            Row row = paramF7.next();
            // Rows are read without a filter. If several rows share a cost account, the last one
            // read wins.
            accountParamF7.put(row.getLong("costaccount"),row.getString("restoredimension"));
        }

        // An account is reported only if a restoration result exists for it in sca_costrecovry and
        // its page dimension differs from the stored one. Returns an empty string when nothing
        // conflicts.
        for (Map.Entry<DynamicObject, String> entry : accountParam.entrySet()) {
            DynamicObject accountDO = entry.getKey();
            if(accountDoCalc.contains(accountDO.getLong("id"))){
                if(!entry.getValue().equals(accountParamF7.get(accountDO.getLong("id")))){
                    res.append("[");
                    res.append(accountDO.getString("name"));
                    res.append("]");
                }
            }
        }
        if(!CadEmptyUtils.isEmpty(res.toString())){
            restoreCheckResStr = String.format(
                    ResManager.loadKDString("成本账簿%s已进行成本还原计算，不能变更还原计算维度",
                            "SysParamSettingEditPlugin_20", "macc-cad-formplugin"),
                    res.toString());
        }
        return restoreCheckResStr;
    }

    /**
     * 校验业务范围与时间范围
     */
    private String doCheck() {
        Set<DynamicObject> bizs = new HashSet<>(10);
        Set<DynamicObject> times = new HashSet<>(10);
        Set<DynamicObject> coms = new HashSet<>(10);
        Map<String,String> reOrgCostAccountMap = new HashMap<>(16);
        Set<String>  timeStrs = new HashSet<>(10);
        DynamicObjectCollection timeParams = this.getModel().getEntryEntity("timelist");
        Set<Long> orgIds = new HashSet<>(10);
        timeParams.forEach(p -> orgIds.add(p.getLong("actorg.id")));
        // Group accounting orgs are left out of both range checks.
        Set<Long> groupOrgIds = GroupCostHelper.getGroupOrgIds(orgIds, "group");

        // 集团核算组织不需维护业务范围
        DynamicObjectCollection bizParams = this.getModel().getEntryEntity("paramlist");
        for (DynamicObject p : bizParams) {
            if(p.getDynamicObject("accountorg") != null && groupOrgIds.contains(p.getLong("accountorg.id"))) {
                continue;
            }
            bizs.add(p.getDynamicObject("accountorg"));
        }

        // Duplicates are keyed on the string forms of org and cost account, so two rows with the
        // same org and an empty account also collide.
        for (DynamicObject p : timeParams) {
            String key = p.getDynamicObject("actorg") + "@" + p.getDynamicObject("collcostaccount");
            if (timeStrs.contains(key)) {
                // The map is keyed by org name, so several duplicates for one org report only the
                // last account name.
                reOrgCostAccountMap.put(p.getString("actorg.name"),p.getString("collcostaccount.name"));
            } else {
                timeStrs.add(key);
            }
            // 集团核算组织不需维护时间范围
            if (p.getDynamicObject("actorg") != null && groupOrgIds.contains(p.getLong("actorg.id"))) {
                continue;
            }
            times.add(p.getDynamicObject("actorg"));
        }

        StringBuilder reOrgstr = new StringBuilder();
        String errorInfo1 = ResManager.loadKDString("核算组织%s已维护了时间范围，不需再维护",
                                                            "SysParamSettingEditPlugin_21", "macc-cad-formplugin");
        String errorInfo2 = ResManager.loadKDString("核算组织“%1$s”、成本账簿“%2$s”已维护了时间范围，不需再维护",
                                                            "SysParamSettingEditPlugin_28", "macc-cad-formplugin");
        for (Map.Entry<String,String> entry : reOrgCostAccountMap.entrySet()) {
            if(!CadEmptyUtils.isEmpty(reOrgstr.toString())){
                reOrgstr.append("；\n");
            }
            if(CadEmptyUtils.isEmpty(entry.getValue())){
                // The format has one placeholder. The extra argument is ignored by String.format.
                reOrgstr.append(String.format(errorInfo1,entry.getKey(),entry.getValue()));
            }else{
                reOrgstr.append(String.format(errorInfo2,entry.getKey(),entry.getValue()));
            }
        }
        // Duplicate time ranges are reported alone, and the coverage checks below are skipped.
        if(!CadEmptyUtils.isEmpty(reOrgstr.toString())){
            return reOrgstr.toString();
        }
        // coms is the intersection. Afterwards, bizs holds orgs with a business range but no time
        // range, and times holds orgs with a time range but no business range.
        coms.addAll(bizs);
        coms.retainAll(times);
        bizs.removeAll(coms);
        times.removeAll(coms);
        StringBuilder bizstr = new StringBuilder();

        // bizstr lists orgs missing a business range, built from times. timstr lists orgs missing
        // a time range, built from bizs.
        if (!CadEmptyUtils.isEmpty(times)) {
            for (DynamicObject time : times) {
                bizstr.append("【").append(time.getString("name")).append("】");
            }
        }
        StringBuilder timstr = new StringBuilder();
        if (!CadEmptyUtils.isEmpty(bizs)) {
            for (DynamicObject biz : bizs) {
                timstr.append("【").append(biz.getString("name")).append("】");
            }
        }
        String res = "";
        if(CadEmptyUtils.isEmpty(bizstr.toString()) && CadEmptyUtils.isEmpty(timstr.toString())){
            return res;
        }

        // 判断是否为存量用户
        if(ImportServiceHelper.isOldUserForSysParamBizRange()  &&
           !"eca".equals(AppIdHelper.getCurAppNum(this.getView())) &&
           !CadEmptyUtils.isEmpty(bizstr.toString())){
            res = String.format(ResManager.loadKDString("核算组织%s需要维护业务范围",
                    "SysParamSettingEditPlugin_22", "macc-cad-formplugin"),bizstr.toString());
        }

        if (!CadEmptyUtils.isEmpty(timstr.toString())) {
            if (StringUtils.isNotBlank(res)){
                res += "，";
            }
            res += String.format(ResManager.loadKDString("请填写核算组织%s的时间范围",
                    "SysParamSettingEditPlugin_23", "macc-cad-formplugin"),timstr.toString());
        }
        return res;
    }

    /**
     * 保存成本账簿参数数据
     */
    private void saveAccountParams() {
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectCollection accountParamRows = this.getModel().getEntryEntity("accountparamlist");
        DynamicObject[] accountParams = queryCostAccountParams(this.getView().getFormShowParameter().getAppId());
        Set<String> dbAccountParams = new HashSet<>(10);
        Set<String> curAccountParams = new HashSet<>(10);
        for (DynamicObject accountParam : accountParams) {
            String str = accountParam.get("org.id") + "@"+ accountParam.get("costaccount.id");
            dbAccountParams.add(str);
        }

        for (DynamicObject accountParamRow : accountParamRows) {
            String str = accountParamRow.get("org.id") + "@"+ accountParamRow.get("costaccount.id");
            curAccountParams.add(str);
        }

        Set<String> delAccountParams = new HashSet<>(10);
        // 删除前一次存在，页面上没有的参数
        if (this.getPageCache().get("PreAccountParams") != null) {
            String[] preAccountParams = this.getPageCache().get("PreAccountParams").split(",");
            for (String preAccountParam : preAccountParams) {
                if (!CadEmptyUtils.isEmpty(preAccountParam) && !curAccountParams.contains(preAccountParam)) {
                    delAccountParams.add(preAccountParam);
                }
            }
        }

        // 把数据库中存在、页面也存在的数据也算作需要删除的参数
        for (String curAccountParam : curAccountParams) {
            if (dbAccountParams.contains(curAccountParam)) {
                delAccountParams.add(curAccountParam);
            }
        }

        List<Long> orgIds = new ArrayList<>(10);
        List<Long> costAccountIds = new ArrayList<>(10);
        for (String delAccountParam : delAccountParams) {
            String[] param = delAccountParam.split("@");
            orgIds.add(Long.valueOf(param[0]));
            costAccountIds.add(Long.valueOf(param[1]));
        }

        // 删除上述参数
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccounttabpage");
            filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
            filter.and("org", "in", orgIds);
            filter.and("costaccount", "in", costAccountIds);
            DeleteServiceHelper.delete(
                    "cad_sysparam",
                    new QFilter[]{filter});
        }

        // 记录参数修改日志
        logIsUpdateByPeriod(accountParams, accountParamRows);
        // 记录参数修改日志
        logIsAllUpdate(accountParams, accountParamRows);

        if (!CadEmptyUtils.isEmpty(accountParamRows)) {
            for (DynamicObject row : accountParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccounttabpage");
                sysParam.set("org", row.getLong("org.id"));
                sysParam.set("costaccount", row.getLong("costaccount.id"));
                sysParam.set("isupdatebyperiod", row.getBoolean("isupdatebyperiod"));
                sysParam.set("isallupdate", row.getBoolean("isallupdate"));
                sysParam.set("isMergeBill", row.getBoolean("isMergeBill"));
                sysParam.set("reductstrategy", row.getString("reductstrategy"));
                sysParam.set("outsourceprice", row.getString("outsourceprice"));
                sysParam.set("restoredimension", row.getString("restoredimension"));
                // The modifier is the current request user, whose id string must parse as a long.
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", getView().getFormShowParameter().getAppId());
                sysParam.set("assistant", row.getString("assistant"));
                sysParam.set("restorecalcrange", row.getString("restorecalcrange"));
                sysParam.set("calckeyfield", row.getString("calckeyfield"));
                sysParam.set("reductcalckeycol", row.getString("reductcalckeycol"));
                sysParam.set("matlevelcalckey", row.getString("matlevelcalckey"));
                sysParam.set("reductrestorekeycol", row.getString("reductrestorekeycol"));
                sysParam.set("relatmatbygroup", row.getBoolean("relatmatbygroup"));

                sysParam.set("itembysubelement", row.getBoolean("itembysubelement"));
                sysParam.set("stdcalcbyroute", row.getBoolean("stdcalcbyroute"));
                sysParam.set("prodalloc", row.getBoolean("prodalloc"));

                sysParam.set("processcost", row.getBoolean("processcost"));
                sysParam.set("acqplanquantity", row.getString("acqplanquantity"));

                sysParam.set("endwipabnormalhandling", row.getString("endwipabnormalhandling"));


                // Multi-select base data is copied by id only, one new entry per selected item.
                DynamicObjectCollection restoreGetDataRangeDynCols = sysParam.getDynamicObjectCollection("restoregetdatarange");
                for (DynamicObject dyn : row.getDynamicObjectCollection("restoregetdatarange")) {
                    restoreGetDataRangeDynCols.addNew().set("fbasedataid_id", dyn.getLong("fbasedataid.id"));
                }

                DynamicObjectCollection negateBizTypeCollection = sysParam.getDynamicObjectCollection("negatebiztype");
                for (DynamicObject dyn : row.getDynamicObjectCollection("negatebiztype")) {
                    negateBizTypeCollection.addNew().set("fbasedataid_id", dyn.getLong("fbasedataid.id"));
                }

                list.add(sysParam);
            }
        }

        // An empty page list means the method performs deletions only.
        if (CadEmptyUtils.isEmpty(list)) {
            return;
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
        SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
    }
}
