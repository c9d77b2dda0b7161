package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 系统参数设置编辑界面插件
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();

        String operateKey = source.getOperateKey();
        if ("op_save".equals(operateKey)) {
            //1, 获取已保存的核算组织与成本账簿的数据
            DynamicObject[] accountParams = queryCostAccountParams(this.getView().getFormShowParameter().getAppId());


            // 2，获取目前表单存在的核算组织与成本账簿的数据
            DynamicObjectCollection newData = this.getModel().getEntryEntity("accountparamlist");

            if (accountParams == null || newData == null) {
                return;
            }
            // The confirm callback sets this flag to "yes" just before it calls op_save again, so
            // the confirmed save skips the change check instead of prompting a second time. It is
            // set back to "no" at the end of every confirm callback.
            if ("yes".equals(this.getPageCache().get("AConfrim"))) {
                return;
            }
            // 2.1，存在空行或重复数据，不进行后续检查
            HashMap<String, String> flagSameMap = new HashMap<>(newData.size());
            // Any row with an empty org or cost account, or a repeated org and cost account pair,
            // ends the check with no prompt. The save then carries on to its own validation.
            // Because of this, the comparison loop below can read new rows without null checks.
            for (DynamicObject newDatum : newData) {
                DynamicObject neworg = newDatum.getDynamicObject("org");
                DynamicObject newcostaccount = newDatum.getDynamicObject("costaccount");
                if (neworg == null || newcostaccount == null) {
                    return;
                }
                Long neworgPkValue = (Long) neworg.getPkValue();
                Long newcostaccountPkValue = (Long) newcostaccount.getPkValue();
                String concat = neworgPkValue.toString().concat(newcostaccountPkValue.toString());
                String flag = flagSameMap.get(concat);
                if (flag == null) {
                    flagSameMap.put(concat, "Y");
                } else {
                    return;
                }
            }


            StringBuilder tipString = new StringBuilder();
            StringBuilder tipLogString = new StringBuilder();

            int tipHand = 0;
            for (int i = 0; i < accountParams.length; i++) {
                DynamicObject oldDatum = accountParams[i];
                DynamicObject oldorg = oldDatum.getDynamicObject("org");
                DynamicObject oldcostaccount = oldDatum.getDynamicObject("costaccount");
                if (oldorg == null || oldcostaccount == null) {
                    continue;
                }
                String oldValue = oldDatum.getString("assistant");
                String restoreCalcRange = oldDatum.getString("restorecalcrange");
                DynamicObjectCollection restoreGetDataRange = oldDatum.getDynamicObjectCollection("restoregetdatarange");

                // tipHand is reset for each saved record and counts rows of the form entry from 1.
                // The message therefore shows the row number as the user sees it.
                tipHand=0;
                for (DynamicObject newDatum : newData) {
                    tipHand+=1;
                    DynamicObject neworg = newDatum.getDynamicObject("org");
                    DynamicObject newcostaccount = newDatum.getDynamicObject("costaccount");

                    Long oldorgPkValue = (Long) oldorg.getPkValue();
                    Long oldcostaccountPkValue = (Long) oldcostaccount.getPkValue();
                    Long neworgPkValue = (Long) neworg.getPkValue();
                    Long newcostaccountPkValue = (Long) newcostaccount.getPkValue();


                    if (oldorgPkValue.compareTo(neworgPkValue) == 0
                            && oldcostaccountPkValue.compareTo(newcostaccountPkValue) == 0) {
                        // 提示头部
                        //  第%1$s行“%2$s”成本账簿，
                        String tipHeadStr = ResManager.loadKDString("第%1$s行“%2$s”成本账簿%3$s", "SysParamSettingEditPlugin_36", "macc-cad-formplugin");
                        tipHeadStr = String.format(tipHeadStr, tipHand, newDatum.getString("costaccount.name"), "，");

                        // 提示内容
                        StringBuilder tipStr = new StringBuilder();
                        StringBuilder tipLogStr = new StringBuilder();


                        String newValue = newDatum.getString("assistant");
                        // An empty saved method counts as direct allocation. A row that was never
                        // set and is now direct is therefore not reported as changed.
                        if (StringUtils.isEmpty(oldValue)) {
                            oldValue = AssistantEnum.DIVIDE_DIRECT.getValue();
                        }
                        if (!oldValue.equals(newValue)) {
                            // 修改时，补充提示头部
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }

                            // 辅助分配方法由“%1$s”修改为“%2$s”
                            tipStr.append(String.format(ResManager.loadKDString("辅助分配方法由“%1$s”修改为“%2$s”。", "SysParamSettingEditPlugin_37", "macc-cad-formplugin"), getAssistantName(oldValue), getAssistantName(newValue)));
                            tipLogStr.append(String.format(ResManager.loadKDString("【%1$s】的【%2$s】的辅助分配方法，由%3$s 修改为 %4$s %5$s", "SysParamSettingEditPlugin_38", "macc-cad-formplugin"), newDatum.getString("org.name"), newDatum.getString("costaccount.name"), getAssistantName(oldValue), getAssistantName(newValue), "，"));
                        }


                        // 实际成本还原的计算范围（采还原的计算类型）
                        String newRestoreCalcRange = newDatum.getString("restorecalcrange");
                        if (isChangeRestoreCalcRange(restoreCalcRange, newRestoreCalcRange)) {
                            // 修改时，补充提示头部
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }
                            String tipResMsg = ResManager.loadKDString("实际成本还原计算范围已修改。", "SysParamSettingEditPlugin_9", "macc-cad-formplugin");
                            tipStr.append(tipResMsg);
                            tipLogStr.append(tipResMsg);

                        }

                        //采还原的取数范围
                        DynamicObjectCollection newRestoreGetDataRange = newDatum.getDynamicObjectCollection("restoregetdatarange");
                        if (isChangeRestoreGetDataRange(getBaseDataIdList(restoreGetDataRange), getBaseDataIdList(newRestoreGetDataRange))) {
                            // 修改时，补充提示头部
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }
                            //  修改了采购入库单取数范围
                            String tipResMsg = ResManager.loadKDString("修改了采购入库单取数范围", "SysParamSettingEditPlugin_10", "macc-cad-formplugin");
                            tipStr.append(tipResMsg).append("，");
                            tipLogStr.append(tipResMsg).append("，");
                        }

                        // 修改了，加入一行提示
                        if (tipStr.length() > 0) {
                            // Each message ends in "。" or "，". Dropping the last character and
                            // adding "；" joins rows cleanly. For example, "...计算范围已修改。" becomes
                            // "...计算范围已修改；".
                            tipString.append(tipStr.toString().substring(0, tipStr.length() - 1)).append("；");
                            tipLogString.append(tipLogStr.toString().substring(0, tipLogStr.length() - 1)).append("；");
                        }
                    }
                }

            }
            if (tipString.toString().length() > 0) {
                // The final "；" is swapped for "。" so the prompt ends as a full sentence.
                String tip = tipString.substring(0, tipString.length() - 1) + "。";

                // This save is cancelled, and the log text is kept in the page cache. Answering
                // Yes in the "confirmChange" callback starts op_save again with the confirm flag
                // set.
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s 请确认", "SysParamSettingEditPlugin_11", "macc-cad-formplugin"), tip), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmChange", this));
                this.getPageCache().put("tipLogStr", tipLogString.toString());
                args.setCancel(true);
            }
        }
    }

    /**
     * 实际成本还原的计算范围（采还原的计算类型）
     *
     * @param oldVal //变更前
     * @param newVal //变更后
     */
    private boolean isChangeRestoreCalcRange(String oldVal, String newVal) {
        // 任一选项发生变化即视为修改
        boolean ov1 = oldVal.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
        boolean nv1 = newVal.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
        boolean ov2 = oldVal.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue());
        boolean nv2 = newVal.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue());
        if (ov1 != nv1) {
            return true;
        }
        if (ov2 != nv2) {
            return true;
        }
        return false;
    }

    /**
     * 采购还原的取数范围
     */
    private boolean isChangeRestoreGetDataRange(List<Long> oldRange, List<Long> newRange) {
        // 长度不一样
        if (oldRange.size() != newRange.size()) {
            return true;
        }
        // 比较内容
        oldRange.retainAll(newRange);
        if (oldRange.size() != newRange.size()) {
            return true;
        }
        return false;
    }


    /**
     * 获取辅助分配方法名称
     */
    private String getAssistantName(String assistantValue) {
        if (assistantValue == null) {
            return "";
        }

        // Unknown or empty values show the direct-allocation name, the same default the change
        // check uses for an empty saved value.
        switch (assistantValue) {
            case "mutual":
                return AssistantEnum.getName(AssistantEnum.DIVIDE_MUTUAL.getValue());
            case "algebra":
                return AssistantEnum.getName(AssistantEnum.DIVIDE_ALGEBRA.getValue());
            default:
                return AssistantEnum.getName(AssistantEnum.DIVIDE_DIRECT.getValue());
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        e.getResult();

        if ("confirmChange".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                this.getPageCache().put("AConfrim", "yes");
                this.getView().invokeOperation("op_save");
            }
        }
        if ("confirmClose".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                this.getView().invokeOperation("close");
            }
        }

        if ("prodalloc".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // Yes clears the option. Any other answer puts it back to true.
                this.getModel().setValue("prodalloc", Boolean.FALSE);
            } else {
                this.getModel().setValue("prodalloc", Boolean.TRUE);
            }
        }
        if ("processcost".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // isupdatebyperiod becomes true only when the reduction strategy equals the
                // itemized value, ignoring case.
                Boolean isUpdateByPeriod = SysParamEnum.ITEMIZED_REDUCT.getValue().equalsIgnoreCase((String) this.getModel().getValue("reductstrategy"));
                this.getModel().setValue("processcost", Boolean.FALSE);
                this.getModel().setValue("isupdatebyperiod", isUpdateByPeriod);
                updateByProcessCost();
            } else {
                this.getModel().setValue("processcost", Boolean.TRUE);
            }
        }

        // Runs after every callback, including ones that do not use this flag. A pending confirmed
        // save must start again from the check.
        this.getPageCache().put("AConfrim", "no");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A missing operation result counts as success.
        boolean isSuccess = Optional.ofNullable(e.getOperationResult()).map(s -> s.isSuccess()).orElse(true);

        if ("op_save".equals(e.getOperateKey()) && isSuccess) {
            // The page is marked unchanged before save runs.
            this.getPageCache().put("isDataChange", "false");
            save();
        }
    }

    protected void addListener() {
        // 成本中心
        BasedataEdit costCenter = this.getControl("costcenter");
        // Cost center is single-select here. Values already chosen in other rows are filtered out
        // in filterCostcenter.
        costCenter.setF7MultipleSelect(false);
        costCenter.addBeforeF7SelectListener(this);
        // 按执行组织
        BasedataEdit actOrg = this.getControl("actorg");
        actOrg.addBeforeF7SelectListener(this);
        // 核算组织
        BasedataEdit accountOrg = this.getControl("accountorg");
        accountOrg.addBeforeF7SelectListener(this);
        // 业务类型
        BasedataEdit transactionType = this.getControl("transactiontype");
        transactionType.addBeforeF7SelectListener(this);
        // 核算组织
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        // 成本账簿
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        BasedataEdit collCostAccount = this.getControl("collcostaccount");
        collCostAccount.addBeforeF7SelectListener(this);

        // This control may be absent from the form, so it is the only one checked for null. The
        // others are used directly.
        BasedataEdit settingOrg = this.getControl("settingorg");
        // 控件不存在时跳过
        if (null != settingOrg) {
            settingOrg.addBeforeF7SelectListener(this);
        }
        // 采购入库单
        BasedataEdit restoreGetDataRange = this.getControl("restoregetdatarange");
        restoreGetDataRange.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case "costcenter":
                filterCostcenter(evt);
                break;
            case "actorg":
                filterActorg(evt);
                break;
            case "accountorg":
                filterAccountorg(evt);
                break;
            case "transactiontype":
                filterTransactiontype(evt);
                break;
            case "org":
                filterOrg(evt);
                break;
            case "costaccount":
                filterCostaccount(evt);
                break;
            case "collcostaccount":
                filterCollcostaccount(evt);
                break;
            case "settingorg":
                filterSettingorg(evt);
                break;
            case "restoregetdatarange":
                filterRestoregetdatarange(evt);
                break;
            default:
                break;
        }
    }

    private void filterCostcenter(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        // 过滤掉已选中的成本中心  保证成本中心不会重复
        List<Object> costCenters = getAllSelectCostCenterId();
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            filters.add(new QFilter("id", "not in", costCenters));
        }
        // 只带出当前行选中的核算组织下的成本中心
        // 获取当前行
        int index = this.getModel().getEntryCurrentRowIndex("paramlist");
        DynamicObject row = this.getModel().getEntryRowEntity("paramlist", index);
        if (row != null && row.getDynamicObject("accountorg") != null) {
            // 核算组织
            Long orgId = (Long) row.getDynamicObject("accountorg").getPkValue();
            // 成本中心
            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(orgId, null, this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
            filters.add(costCenterFilter);

        } else {
            // With no accounting org on the row, only cost centers whose accountorg is 0 match.
            filters.add(new QFilter("accountorg", "=", 0L));
        }
        filters.add(new QFilter("orgduty", "=", 4L));
        filterParameter.setQFilters(filters);
    }

    private void filterActorg(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        // 当前用户有权限的核算组织范围内
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        // An empty permission list becomes an id = 0 filter instead of an "in" filter over an
        // empty list.
        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            filters.add(new QFilter("id", "=", 0L));
        } else {
            filters.add(new QFilter("id", "in", hasPermAccountOrgs));
        }
        filterParameter.setQFilters(filters);
    }

    private void filterAccountorg(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        // 根据所选择的成本中心参数过滤核算组织
        int index = this.getModel().getEntryCurrentRowIndex("paramlist");
        DynamicObject row = this.getModel().getEntryRowEntity("paramlist", index);
        if (row != null && row.getDynamicObject("costcenter") != null) {
            DynamicObject centerOrg = row.getDynamicObject("costcenter").getDynamicObject("accountorg");
            // A cost center without an accounting org gives an id = -1 filter. All filters in the
            // list apply together, so the org must also be in the permitted set.
            if (centerOrg != null) {
                filters.add(new QFilter("id", "=", centerOrg.getPkValue()));
            } else {
                filters.add(new QFilter("id", "=", -1L));
            }
        }
        // 当前用户有权限的核算组织范围内
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            filters.add(new QFilter("id", "=", 0L));
        } else {
            filters.add(new QFilter("id", "in", hasPermAccountOrgs));
        }
        filterParameter.setQFilters(filters);
    }

    private void filterTransactiontype(BeforeF7SelectEvent evt) {
        // The row comes from the event's row, not from the entry's current row index used by the
        // other filters.
        DynamicObject paramlist = this.getModel().getDataEntity(true).getDynamicObjectCollection("paramlist").get(evt.getRow());

        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", getTransTypeFilter(paramlist)));
        filterParameter.setQFilters(filters);


    }

    private void filterOrg(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        // 当前用户有权限的核算组织范围内
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            filters.add(new QFilter("id", "=", 0L));
        } else {
            filters.add(new QFilter("id", "in", hasPermAccountOrgs));
        }
        filterParameter.setQFilters(filters);
    }

    private void filterCostaccount(BeforeF7SelectEvent evt) {
        int index = this.getModel().getEntryCurrentRowIndex("accountparamlist");
        DynamicObject row = this.getModel().getEntryRowEntity("accountparamlist", index);
        // With no current row, no filter is added and the selection opens unchanged.
        if (row == null) {
            return;
        }
        if (row.getDynamicObject("org") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SysParamSettingEditPlugin_12", "macc-cad-formplugin"));
            // The list does not open until an org is chosen on this row.
            evt.setCancel(true);
        } else {
            DynamicObject currOrg = row.getDynamicObject("org");
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            //核算组织业务启用的成本账簿过滤
            QFilter enableQfilterByOrg = StartCostHelper.getEnableQfilterByOrg(currOrg.getLong("id"), null, this.getView().getFormShowParameter().getAppId());
            List<QFilter> qFilters = filterParameter.getQFilters();
            // The filter is appended to the existing list filters, not used to replace them.
            qFilters.add(enableQfilterByOrg);
        }
    }

}
