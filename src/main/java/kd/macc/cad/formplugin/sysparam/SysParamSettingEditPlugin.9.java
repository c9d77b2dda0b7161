package kd.macc.cad.formplugin.sysparam;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @description 系统参数表单类
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener {
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    /**
     * Keys are "orgId@costAccountId", so one entry stands for one org and cost account pair. Saved
     * rows and on-screen rows are matched on this key.
     */
    private void logIsUpdateByPeriod(DynamicObject[] dbAccountParams, DynamicObjectCollection viewAccountParams) {
        Map<String, String> detailInfos = new HashMap<>(16);
        Map<String, Boolean> dbParams = new HashMap<>(16);
        for (DynamicObject dbAccountParam : dbAccountParams) {
            String key = dbAccountParam.get("org.id") + "@" + dbAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(dbAccountParam));
            dbParams.put(key, dbAccountParam.getBoolean("isupdatebyperiod"));
        }
        Map<String, Boolean> viewParams = new HashMap<>(16);
        for (DynamicObject viewAccountParam : viewAccountParams) {
            String key = viewAccountParam.get("org.id") + "@" + viewAccountParam.get("costaccount.id");
            // If a key is both saved and on screen, the on-screen row's label overwrites the saved
            // one.
            detailInfos.put(key, getDetailTip(viewAccountParam));
            viewParams.put(key, viewAccountParam.getBoolean("isupdatebyperiod"));
        }
        // A HashSet drops identical messages and keeps no order, so the batch log entries come out
        // in no fixed order.
        Set<String> descriptions = new HashSet<>(16);
        Set<String> viewKeys = viewParams.keySet();
        String startOp = ResManager.loadKDString("【开启】", "SysParamSettingEditPlugin_26", "macc-cad-formplugin");
        String closeOp = ResManager.loadKDString("【关闭】", "SysParamSettingEditPlugin_27", "macc-cad-formplugin");
        for (Map.Entry<String, Boolean> dbParam : dbParams.entrySet()) {
            if (viewKeys.contains(dbParam.getKey())) {
                // The saved value comes from getBoolean and is boxed, so it is never null here.
                // Only a real true/false change is logged.
                if (!dbParam.getValue().equals(viewParams.get(dbParam.getKey()))) {
                    String description = String.format(ResManager.loadKDString("%1$s的“按期进行成本更新”状态由%2$s修改为%3$s。",
                                    "SysParamSettingEditPlugin_45", "macc-cad-formplugin"),
                            detailInfos.get(dbParam.getKey()),
                            Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp, Boolean.TRUE.equals(viewParams.get(dbParam.getKey())) ? startOp : closeOp);
                    descriptions.add(description);
                }
            }
            // A pair that is saved but no longer on screen is logged as deleted, with its last
            // saved state.
            if (!viewKeys.contains(dbParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“按期进行成本更新”的状态=%2$s被删除。",
                                "SysParamSettingEditPlugin_46", "macc-cad-formplugin"),
                        detailInfos.get(dbParam.getKey()),
                        Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }

        Set<String> dbKeys = dbParams.keySet();
        // A pair that is on screen but not yet saved is logged as added, with its new state.
        for (Map.Entry<String, Boolean> viewParam : viewParams.entrySet()) {
            if (!dbKeys.contains(viewParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“按期进行成本更新”的状态=%2$s新增。",
                                "SysParamSettingEditPlugin_47", "macc-cad-formplugin"),
                        detailInfos.get(viewParam.getKey()),
                        Boolean.TRUE.equals(viewParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }
        // When nothing differs, no log entry is written at all.
        if (descriptions.isEmpty()) {
            return;
        }
        String opType = ResManager.loadKDString("保存修改", "SysParamSettingEditPlugin_14", "macc-cad-formplugin");
        WriteLogUtils.addBatchLog(logService, RequestContext.get(), "0DDNKGUZRMR8", opType, descriptions, "cad_sysparamsetting");
    }

    /**
     * Works the same way as logIsUpdateByPeriod, but compares the "isallupdate" flag instead.
     */
    private void logIsAllUpdate(DynamicObject[] dbAccountParams, DynamicObjectCollection viewAccountParams) {
        Map<String, String> detailInfos = new HashMap<>(16);
        Map<String, Boolean> dbParams = new HashMap<>(16);
        for (DynamicObject dbAccountParam : dbAccountParams) {
            String key = dbAccountParam.get("org.id") + "@" + dbAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(dbAccountParam));
            dbParams.put(key, dbAccountParam.getBoolean("isallupdate"));
        }
        Map<String, Boolean> viewParams = new HashMap<>(16);
        for (DynamicObject viewAccountParam : viewAccountParams) {
            String key = viewAccountParam.get("org.id") + "@" + viewAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(viewAccountParam));
            viewParams.put(key, viewAccountParam.getBoolean("isallupdate"));
        }
        Set<String> descriptions = new HashSet<>(16);
        Set<String> viewKeys = viewParams.keySet();
        String startOp = ResManager.loadKDString("【开启】", "SysParamSettingEditPlugin_26", "macc-cad-formplugin");
        String closeOp = ResManager.loadKDString("【关闭】", "SysParamSettingEditPlugin_27", "macc-cad-formplugin");
        for (Map.Entry<String, Boolean> dbParam : dbParams.entrySet()) {
            if (viewKeys.contains(dbParam.getKey())) {
                if (!dbParam.getValue().equals(viewParams.get(dbParam.getKey()))) {
                    String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”状态 由%2$s修改为%3$s。",
                                    "SysParamSettingEditPlugin_51", "macc-cad-formplugin"),
                            detailInfos.get(dbParam.getKey()),
                            Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp, Boolean.TRUE.equals(viewParams.get(dbParam.getKey())) ? startOp : closeOp);
                    descriptions.add(description);
                }
            }
            if (!viewKeys.contains(dbParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”的状态=%2$s被删除。",
                                "SysParamSettingEditPlugin_52", "macc-cad-formplugin"),
                        detailInfos.get(dbParam.getKey()),
                        Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }

        Set<String> dbKeys = dbParams.keySet();
        for (Map.Entry<String, Boolean> viewParam : viewParams.entrySet()) {
            if (!dbKeys.contains(viewParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”的状态=%2$s新增。",
                                "SysParamSettingEditPlugin_53", "macc-cad-formplugin"),
                        detailInfos.get(viewParam.getKey()),
                        Boolean.TRUE.equals(viewParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }
        if (descriptions.isEmpty()) {
            return;
        }
        String opType = ResManager.loadKDString("保存修改", "SysParamSettingEditPlugin_14", "macc-cad-formplugin");
        WriteLogUtils.addBatchLog(logService, RequestContext.get(), "0DDNKGUZRMR8", opType, descriptions, "cad_sysparamsetting");
    }

    /**
     * Builds the label used in the log messages: the org tip followed directly by the cost account
     * tip, each showing number and name.
     */
    private String getDetailTip(DynamicObject sysParams) {
        StringBuilder detail = new StringBuilder();
        String orgTip = String.format(ResManager.loadKDString("核算组织【%1$s/%2$s】",
                        "SysParamSettingEditPlugin_32", "macc-cad-formplugin"),
                sysParams.getString("org.number"), sysParams.getString("org.name"));
        detail.append(orgTip);
        String costAccountTip = String.format(ResManager.loadKDString("成本账簿【%1$s/%2$s】",
                        "SysParamSettingEditPlugin_33", "macc-cad-formplugin"),
                sysParams.getString("costaccount.number"),
                sysParams.getString("costaccount.name"));
        detail.append(costAccountTip);
        return detail.toString();
    }

    /**
     * @description 保存
     */
    private void saveAccumulParams() {
        // Time collection parameters are saved before business parameters. Each step deletes and
        // then re-inserts its own cad_sysparam rows.
        saveTimeParams();
        saveBizParams();
    }

    /**
     * @description 保存时间归集参数
     */
    private void saveTimeParams() {
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectCollection collParamRows = getModel().getEntryEntity("timelist");
        DynamicObject[] actParams = queryTimeAccumulParams(getView().getFormShowParameter().getAppId());
        Set<String> dbTimeAccumulParams = new HashSet<>(10);
        Set<String> curTimeAccumulParams = new HashSet<>(10);
        for (DynamicObject actParam : actParams) {
            // 归集成本账簿
            DynamicObject costAccount = actParam.getDynamicObject("collcostaccount");
            // A missing collection cost account is keyed as 0, for example "100@0". The split
            // below then reads it back as account id 0.
            String paramKey = actParam.getString("actorg.id") + '@' + (null == costAccount ? 0L : costAccount.getLong("id"));
            dbTimeAccumulParams.add(paramKey);
        }
        for (DynamicObject collParamRow : collParamRows) {
            // 归集成本账簿
            DynamicObject costAccount = collParamRow.getDynamicObject("collcostaccount");
            String paramKey = collParamRow.getString("actorg.id") + '@' + (null == costAccount ? 0L : costAccount.getLong("id"));
            curTimeAccumulParams.add(paramKey);
        }
        Set<String> delTimeAccumulParams = new HashSet<>(10);
        // The page cache holds the keys shown earlier as one comma-separated string. Empty items
        // are ignored, and any key no longer on screen is marked for deletion.
        if (getPageCache().get("PreTimeAccumulParams") != null) {
            String[] preTimeAccumulParams = getPageCache().get("PreTimeAccumulParams").split(",");
            for (String preTimeAccumulParam : preTimeAccumulParams) {
                if (!CadEmptyUtils.isEmpty(preTimeAccumulParam) && !curTimeAccumulParams.contains(preTimeAccumulParam)) {
                    delTimeAccumulParams.add(preTimeAccumulParam);
                }
            }
        }
        // Keys that are still on screen and already saved are deleted too, so that the insert
        // below replaces them rather than duplicating them.
        for (String curAccumulParam : curTimeAccumulParams) {
            if (dbTimeAccumulParams.contains(curAccumulParam)) {
                delTimeAccumulParams.add(curAccumulParam);
            }
        }

        Set<Long> orgIds = new HashSet<>(10);
        Set<Long> costAccountIds = new HashSet<>(10);
        for (String delAccountParam : delTimeAccumulParams) {
            // Each key must have the form "number@number". Any other form makes Long.valueOf
            // throw, and nothing is deleted or saved.
            String[] param = delAccountParam.split("@");
            orgIds.add(Long.valueOf(param[0]));
            costAccountIds.add(Long.valueOf(param[1]));
        }
        // The delete runs only when at least one key was collected. It is limited to this tab and
        // to the app the form was opened from.
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccumultabpage");
            filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
            filter.and("actorg", "in", orgIds);
            filter.and("collcostaccount", "in", costAccountIds);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[]{filter});
        }

        if (!CadEmptyUtils.isEmpty(collParamRows)) {
            for (DynamicObject row : collParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccumultabpage");
                sysParam.set("actorg", row.getLong("actorg.id"));
                sysParam.set("collcostaccount", row.getLong("collcostaccount.id"));
                String importScopePeriodStr = row.getString("importperiodscope");
                // A row with no import period scope is not saved. If its key was already saved, it
                // was deleted above, so that pair ends up removed.
                if (CadEmptyUtils.isEmpty(importScopePeriodStr)) {
                    continue;
                }
                String[] importScopes = importScopePeriodStr.split(",");
                // Splitting, dropping empty items and collecting into a set removes blanks and
                // repeats. For example, "3,,1,3" is stored as 3 and 1, each once, in no fixed
                // order.
                Set<String> importScopeSet = Arrays.stream(importScopes).filter(item -> !item.isEmpty()).collect(Collectors.toSet());
                String selectedImportPeriodScope = StringUtils.join(importScopeSet, ",");
                sysParam.set("importperiodscope", selectedImportPeriodScope);
                sysParam.set("num", row.get("nnum"));
                sysParam.set("ispreviousoneton", row.getString("ispreviousoneton"));
                // The modifier comes from the current request's user id. That id must parse as a
                // long, or the save throws.
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", getView().getFormShowParameter().getAppId());
                list.add(sysParam);
            }
        }
        // Save is skipped when every row was empty or was skipped.
        if (!CadEmptyUtils.isEmpty(list) && list.size() > 0) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
            SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * @description 保存业务参数
     */
    private void saveBizParams() {
        // Works like saveTimeParams, but the key is the accounting org id alone, with no cost
        // account part.
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectCollection collParamRows = getModel().getEntryEntity("paramlist");
        DynamicObject[] accountParams = queryCostAccumulParams(getView().getFormShowParameter().getAppId());
        Set<String> dbAccumulParams = new HashSet<>(10);
        Set<String> curAccumulParams = new HashSet<>(10);
        for (DynamicObject accountParam : accountParams) {
            String orgKey = accountParam.getString("accountorg.id");
            dbAccumulParams.add(orgKey);
        }
        for (DynamicObject collParamRow : collParamRows) {
            String orgKey = collParamRow.getString("accountorg.id");
            curAccumulParams.add(orgKey);
        }
        Set<String> delAccumulParams = new HashSet<>(10);
        // Keys cached from the earlier load that are no longer on screen are marked for deletion.
        // Empty items are ignored.
        if (getPageCache().get("PreAccumulParams") != null) {
            String[] preAccumulParams = getPageCache().get("PreAccumulParams").split(",");
            for (String preAccumulParam : preAccumulParams) {
                if (!CadEmptyUtils.isEmpty(preAccumulParam) && !curAccumulParams.contains(preAccumulParam)) {
                    delAccumulParams.add(preAccumulParam);
                }
            }
        }
        // Orgs that are still on screen and already saved are deleted and then re-inserted from
        // the current rows.
        for (String curAccumulParam : curAccumulParams) {
            if (dbAccumulParams.contains(curAccumulParam)) {
                delAccumulParams.add(curAccumulParam);
            }
        }
        List<Long> orgIds = new ArrayList<>(10);
        for (String delAccumulParam : delAccumulParams) {
            // Each key is a bare org id string, so any non-numeric key makes Long.valueOf throw.
            orgIds.add(Long.valueOf(delAccumulParam));
        }
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccumultabpage");
            filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
            filter.and("accountorg", "in", orgIds);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[]{filter});
        }

        if (!CadEmptyUtils.isEmpty(collParamRows)) {
            for (DynamicObject row : collParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccumultabpage");
                sysParam.set("accountorg", row.getLong("accountorg.id"));
                sysParam.set("costcenter", row.getLong("costcenter.id"));
                DynamicObjectCollection transactionTypes = row.getDynamicObjectCollection("transactiontype");
                // The multi-select transaction types are copied onto the new row as a whole
                // collection.
                sysParam.set("transactiontype", transactionTypes);
                sysParam.set("plancollecttype", row.getString("plancollecttype"));
                sysParam.set("plancollectrange", row.getString("plancollectrange"));
                sysParam.set("completetype", row.getString("completetype"));
                sysParam.set("billrange", row.getString("billrange"));
                sysParam.set("resourceusetype", row.getString("resourceusetype"));
                sysParam.set("mfgfeebilltype", row.getString("mfgfeebilltype"));
                sysParam.set("matcollectway", row.getString("matcollectway"));
                sysParam.set("matcollectrange", row.getString("matcollectrange"));
                sysParam.set("isautoupdate", row.getBoolean("isautoupdate"));
                sysParam.set("resourcerange", row.getString("resourcerange"));
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", getView().getFormShowParameter().getAppId());

                sysParam.set("warehousepoint", row.getBoolean("warehousepoint"));

                list.add(sysParam);
            }
        }
        if (!CadEmptyUtils.isEmpty(list) && list.size() > 0) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
            SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * @return List<Long> 有权限的组织ID
     * @description 获取当前用户有权限且具备职能类型10的组织，超级用户返回全部此类组织
     */
    private List<Long> getHasPermAccountOrgs() {
        // The user id must parse as a long, or this method throws before any permission check.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean isSuperuser = PermissionServiceHelper.isSuperUser(userId);
        // A super user skips the permission lookup and gets every org with duty "10".
        if (isSuperuser) {
            return OrgUnitServiceHelper.getAllOrg("10");
        }
        // Other users get their permitted orgs, narrowed to those that have duty "10".
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        return orgIds;
    }

    private static List<Long> getBaseDataIdList(DynamicObjectCollection mulBaseData) {
        List<Long> bastdataidList = new ArrayList<>();
        // A null or empty collection gives an empty list. Otherwise there is one id per item, read
        // from "fbasedataid.id".
        if (mulBaseData != null && mulBaseData.size() > 0) {
            for (DynamicObject baseDataItem : mulBaseData) {
                bastdataidList.add(baseDataItem.getLong("fbasedataid.id"));
            }
        }

        return bastdataidList;
    }

    private Set<Long> getTransTypeFilter(DynamicObject paramlist) {
        Set<Long> transSet = new HashSet<>(16);
        // With no row, or a row with no accounting org, the result is an empty set. No base data
        // lookup is made in either case.
        if (CadEmptyUtils.isEmpty(paramlist)) {
            return transSet;
        }
        Long orgId = paramlist.getLong("accountorg.id");
        if (CadEmptyUtils.isEmpty(orgId)) {
            return transSet;
        }
        // The org's own transaction products are included only when the org itself has function
        // "04".
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "04")) {
            toTransaIdSet(transSet, BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgId));
        }
        // The transaction products of every org reached from this org through the "10" to "04"
        // relation are collected into the same transSet.
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, false);
        for (Long productOrg : productOrgs) {
            toTransaIdSet(transSet, BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", productOrg));
        }

        return transSet;
    }

}
