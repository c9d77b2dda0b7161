/*
 * Customises the edit form for legality-check plans according to the application it is opened
 * from. When the form is registered, the check-item picker is limited to items of the current
 * application that are not already used in the entry. After data binding, the calculation-type
 * combo is rebuilt with an application-specific option list and `appnum` is stamped with the
 * application id. Preset plans and preset rows have their key fields locked. Before rows are
 * deleted, the deletion is refused if any selected row holds a preset check item.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 合法性检查方案编辑界面插件
 */
public class CheckTaskEdit extends AbstractFormPlugin {

    /**
     * Key of the calculation-type combo field; it is used both when rebuilding its options and
     * when locking it on preset plans.
     */
    private static final String CALTYPE = "caltype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The application id is read once here and captured by the picker listener below, so the
        // same value is used on every later picker open.
        String appNum = getView().getFormShowParameter().getAppId();
        BasedataEdit checkItem = this.getControl("checkitem");
        // Runs each time the check-item picker opens: it collects the ids already chosen in the
        // entry rows so that the same item cannot be picked twice. For example, rows holding items
        // 11 and 12 give the filter `appnum = <app> and id not in {11, 12}`.
        checkItem.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            Set<Long> checkItemIds = new HashSet<>();
            for (DynamicObject entry : entryEntity) {
                checkItemIds.add(entry.getLong("checkitem.id"));
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilter filter = new QFilter("appnum", "=", appNum);
            filter.and(new QFilter("id", "not in", checkItemIds));
            // The filter is appended to the list parameter's own filter list, so it combines with
            // any filters that are already present.
            filters.add(filter);
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // "sca" gets ten calculation types, "pct" gets three, and every other application id gets
        // the five-item default set; the order of each array is the order the options appear in.
        if ("sca".equals(getView().getFormShowParameter().getAppId())){
            this.resetComBoEditVal(CALTYPE, new SysParamEnum[]{
                    SysParamEnum.CALTYPE_CAD_STDCALCNEW,
                    SysParamEnum.CALTYPE_CAD_STDCALCNEW_SALE,
                    SysParamEnum.CALTYPE_SCA_FINISHCALWIZARDS,
                    SysParamEnum.CALTYPE_CAD_COSTUPDATENEW,
                    SysParamEnum.CALTYPE_SCA_WIPCALWIZARDS,
                    SysParamEnum.CALTYPE_SCA_DIFFERENCECALCWIZARDS,
                    SysParamEnum.CALTYPE_SCA_FACTCOSTREDUCTION,
                    SysParamEnum.CALTYPE_SCA_REALTIMEFINISHCAL,
                    SysParamEnum.CALTYPE_SCA_FINISHCALWIZARDSGP,
                    SysParamEnum.CALTYPE_SCA_WIPCALWIZARDSGP
            });
        }else if ("pct".equals(getView().getFormShowParameter().getAppId())){
            this.resetComBoEditVal(CALTYPE, new SysParamEnum[]{
                    SysParamEnum.CALTYPE_PCT_CLOSEACCOUNT,
                    SysParamEnum.CALTYPE_PCT_COSTRANSWIZARDS,
                    SysParamEnum.CALTYPE_PCT_COSTFEEWIZARDS
            });
        }else{
            this.resetComBoEditVal(CALTYPE, new SysParamEnum[]{
                    SysParamEnum.CALTYPE_CAD_STDCALCNEW,
                    SysParamEnum.CALTYPE_ACA_TERMINALCALWIZARDS,
                    SysParamEnum.CALTYPE_SCA_FACTCOSTREDUCTION,
                    SysParamEnum.CALTYPE_ACA_TERMINALCALWIZARDS_IN,
                    SysParamEnum.CALTYPE_ACA_TERMINALCALWIZARDSGP
            });
        }

        // Stamped on every bind, so a saved plan carries the application it was edited in;
        // `CheckTaskList.setFilter` and the picker filter match on this same value.
        this.getModel().setValue("appnum",getView().getFormShowParameter().getAppId());

        // For a preset plan, the calculation type and description are made read-only for the whole
        // form.
        Boolean isPreset = (Boolean)this.getModel().getValue("ispreset");
        // 预置的核算方案，基本信息分录，基本信息中的核算类型、核算方案的名称描述字段不允许修改
        if(isPreset) {
            this.getView().setEnable(false, new String[]{CALTYPE, "description"});
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // With no entry rows there is nothing to lock per row, so the method stops here.
        if(CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }

        // 预置的核算方案，不允许修改该条预置的检查项、检查结果的类型字段
        for(int i = 0; i< entryEntity.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            // The preset flag is read through the check-item reference, so only rows whose chosen
            // item is itself preset have their item and result-type cells locked, at index i.
            if(object.getBoolean("checkitem.ispreset")) {
                this.getView().setEnable(false, i, new String[]{"checkitem"});
                this.getView().setEnable(false, i, new String[]{"ischange"});
            }

        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        if("entryentity".equals(entryName)) {
            for(int i : rowIndexs) {
                DynamicObject checkItem = (DynamicObject)this.getModel().getValue("checkitem",i);
                if(checkItem!=null && checkItem.getBoolean("ispreset")) {
                    this.getView().showTipNotification(ResManager.loadKDString("删除失败，系统预置的合法性检查项不允许删除。", "CheckTaskEdit_0", "macc-cad-formplugin"));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Replaces the combo's options with one item per enum, using the enum's value as the stored
     * value and its name as the caption. The rebuild is wrapped in `beginInit`/`endInit` on the
     * model.
     */
    private void resetComBoEditVal(String field, SysParamEnum[] sysParamEnums){
        ComboEdit ruleEdit = this.getControl(field);
        List<ComboItem> propertyItems = new ArrayList(10);
        this.getModel().beginInit();
        for (SysParamEnum sysParamEnum : sysParamEnums) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(sysParamEnum.getValue());
            comboItem.setCaption(new LocaleString(sysParamEnum.getName()));
            propertyItems.add(comboItem);
        }
        ruleEdit.setComboItems(propertyItems);
        this.getModel().endInit();
    }
}
