package kd.macc.cad.formplugin.sysparam;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 成本核算系统参数维护
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(SysParamSettingEditPlugin.class);
    //操作日志服务
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * 保存数据
     */
    private void save() {
        //1.开启事务
        TXHandle txHandle = TX.required();
        //操作日志记录标识
        String tipLogFlag = "flag";
        try {
            //2.1 成本核算参数页面输入内容校验
            String checkStr = doCheck();
            if (!CadEmptyUtils.isEmpty(checkStr)) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s。", "SysParamSettingEditPlugin_39",
                        "macc-cad-formplugin", new Object[0]), checkStr));
                // Returning here still runs the finally block, so the transaction closes without a
                // rollback mark and the log step may run.
                return;
            }
            //系统后台参数，是否检查核算关键字段变更
            boolean isQueryChange = "1"
                    .equals(CadBgParamUtils.getCadBgParamForString("checkkeycolchange", "1"));
            // The background parameter defaults to "1", so the key column change check runs unless
            // it is explicitly set to another value.
            if (isQueryChange) {
                //2.2 询问检查【核算关键字段变更】，如果有更改提醒做恢复
                String changeCheckStr = changeRecoveryParam();
                if (!CadEmptyUtils.isEmpty(changeCheckStr)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s。",
                            "SysParamSettingEditPlugin_39", "macc-cad-formplugin", new Object[0]), changeCheckStr));
                    return;
                }
            }
            //3  设置参数检查是否重复
            Map<Long, String> checkMap = checkSettingParams();
            // A null result means the check has already notified the user, so nothing is saved.
            if (checkMap == null) {
                return;
            }
            //4  保存账套参数
            saveAccountParams();
            //5  保存累计参数
            saveAccumulParams();
            //6  保存设置参数
            saveSettingParams(checkMap);
            //7 表单提示
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SysParamSettingEditPlugin_49",
                    "macc-cad-formplugin", new Object[0]));
        } catch (Exception e) {
            // On success and on every early return tipLogFlag keeps "flag", so the operation log
            // reports success; only a thrown exception turns it into the exception message.
            tipLogFlag = e.getMessage();
            // The account, accumulated and setting saves share this one transaction, so a failure
            // in any of them rolls back all three.
            txHandle.markRollback();
            // A "NotSetN" message still rolls back, but shows no error notification and writes no
            // error log.
            if (!("NotSetN".equals(e.getMessage()))) {
                getView().showErrorNotification(
                        ResManager.loadKDString("保存失败。", "SysParamSettingEditPlugin_50", "macc-cad-formplugin", new Object[0]));
                logger.error("保存失败：" + e.getMessage());
            }
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
            // 记录操作日志
            if ("yes".equals(getPageCache().get("AConfrim"))) {
                // The flag is reset first, so each confirmation writes at most one operation log,
                // even if writing the log fails.
                getPageCache().put("AConfrim", "no");
                try {
                    String operatType = ResManager
                            .loadKDString("保存修改", "SysParamSettingEditPlugin_14", "macc-cad-formplugin", new Object[0]);
                    String tipW1 = ResManager.loadKDString("操作成功", "SysParamSettingEditPlugin_40",
                            "macc-cad-formplugin", new Object[0]);
                    String tipW2 = ResManager.loadKDString("操作失败", "SysParamSettingEditPlugin_41",
                            "macc-cad-formplugin", new Object[0]);
                    IPageCache pageCache = this.getView().getPageCache();
                    String opDesc = pageCache.get("tipLogStr");
                    //添加自定义内容
                    opDesc = String.format("%1$s %2$s", opDesc, "flag".equals(tipLogFlag) ? tipW1 : tipW2 + tipLogFlag);
                    WriteLogUtils.writeLog(logService, RequestContext.get(), operatType, opDesc,
                            "cad_sysparamsetting", getModel());
                } catch (Exception e) {
                    // The transaction is already closed here, so a log failure only adds a tip
                    // notification and does not change the save result.
                    logger.error("操作日志写入失败", e);
                    String tipW1 = ResManager.loadKDString("保存", "SysParamSettingEditPlugin_16", "macc-cad-formplugin", new Object[0]);
                    String tipW2 = ResManager.loadKDString(" 成功", "SysParamSettingEditPlugin_42", "macc-cad-formplugin", new Object[0]);
                    String tipW3 = ResManager.loadKDString(" 失败  ", "SysParamSettingEditPlugin_43", "macc-cad-formplugin",
                            new Object[0]);
                    String tipPf = "flag".equals(tipLogFlag) ? tipW2 : tipW3 + tipLogFlag;
                    getView().showTipNotification(String.format(ResManager.loadKDString("%1$s %2$s,并且操作日志写入是存在错误：%3$s。",
                            "SysParamSettingEditPlugin_44", "macc-cad-formplugin", new Object[0]), tipW1, tipPf, e.getMessage()));
                }
            }
        }
    }

    /**
     * 检查明细中的核算组织是否未填写或存在重复数据
     * @return 核算组织ID到设置参数的映射，校验不通过时返回null
     */
    private HashMap<Long, String> checkSettingParams() {
        DynamicObjectCollection dycSet = (DynamicObjectCollection) getModel()
                .getEntryEntity("settingparmlist");
        HashMap<Long, String> returnMap = new HashMap<>();
        int index = 0;
        for (DynamicObject rowItem : dycSet) {
            index++;
            Long settingOrg = rowItem.getLong("settingorg.id");
            if (CadEmptyUtils.isEmpty(settingOrg)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("保存失败：成本配置中第%s行核算组织未填写。",
                        "SysParamSettingEditPlugin_17", "macc-cad-formplugin", new Object[0]), index));
                //弹框提示：保存失败：成本配置中第{0}行核算组织未填写。
                return null;
            }
            // The row number reported is that of the later duplicate row; the row number counts
            // from 1.
            if (returnMap.get(settingOrg) != null) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("保存失败，成本配置第%s行中核算组织重复,请检查。",
                                "SysParamSettingEditPlugin_19", "macc-cad-formplugin", new Object[0]), index));
                //弹框提示 保存失败，成本配置第{0}行中核算组织重复,请检查。
                return null;
            } else {
                String effectCtrlId = rowItem.getString("effectcontrol");
                if (CadEmptyUtils.isEmpty(effectCtrlId)) {
                    effectCtrlId = " ";
                }
                String hourRateExpense = rowItem.getString("hourexpense");
                if (CadEmptyUtils.isEmpty(hourRateExpense)) {
                    hourRateExpense = " ";
                }
                //是否启用BOM路线规则
                boolean startBomRouteRule = rowItem.getBoolean("startbomrouterule");
                // Blank values become a single space, so all three fields are always present, e.g.
                // " @12@false".
                returnMap.put(settingOrg, effectCtrlId + '@' + hourRateExpense + "@" + startBomRouteRule);
            }
        }
        return returnMap;
    }
}
