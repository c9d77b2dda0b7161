package kd.macc.cad.formplugin.sysparam;
import java.util.ArrayList;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.SysParamHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 参数设置编辑页
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener {

    /**
     * Builds the four collection-way options in display order: object rule, template import, API,
     * manual entry. The stored values are fixed strings, and afterAddRow compares against
     * "INNERSYSIMPORT" directly.
     */
    private List<ComboItem> getMfgFeeComboItems() {

        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>();

        ComboItem comboItemObj = new ComboItem();
        comboItemObj.setCaption(new LocaleString(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getName()));
        comboItemObj.setValue("INNERSYSIMPORT");

        ComboItem comboItemExcel = new ComboItem();
        comboItemExcel.setCaption(new LocaleString(ResManager.loadKDString("模版引入",
                "SysParamSettingEditPlugin_3", "macc-cad-formplugin", new Object[0])));
        comboItemExcel.setValue("TPLIMPORT");

        ComboItem comboItemApi = new ComboItem();
        comboItemApi.setCaption(new LocaleString(SysParamEnum.COMPTYPE_API.getName()));
        comboItemApi.setValue("APIINTERFACE");

        ComboItem comboItemManual = new ComboItem();
        comboItemManual.setCaption(new LocaleString(SysParamEnum.COMPTYPE_MANUAL.getName()));
        comboItemManual.setValue("MANUALENTER");

        comboItems.add(comboItemObj);
        comboItems.add(comboItemExcel);
        comboItems.add(comboItemApi);
        comboItems.add(comboItemManual);
        return comboItems;
    }

    /**
     * Has a single option, so this combo offers only the process allocation standard.
     */
    private ArrayList<ComboItem> getEffectControlComboItems() {
        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>();

        ComboItem comboItemObj = new ComboItem();
        comboItemObj = new ComboItem();
        comboItemObj.setCaption(new LocaleString(SysParamEnum.SCA_PROALLOCSTD.getName()));
        comboItemObj.setValue(SysParamEnum.SCA_PROALLOCSTD.getValue());
        comboItems.add(comboItemObj);
        return comboItems;
    }

    /**
     * Has a single option, the custom cost driver.
     */
    private ArrayList<ComboItem> getEcaEffectControlItems() {
        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>();

        ComboItem comboItemObj = new ComboItem();
        comboItemObj.setCaption(new LocaleString(SysParamEnum.SCA_DIYCOSTDRIVER.getName()));
        comboItemObj.setValue(SysParamEnum.SCA_DIYCOSTDRIVER.getValue());
        comboItems.add(comboItemObj);
        return comboItems;
    }

    /**
     * Same captions and order as getMfgFeeComboItems, but the stored values come from SysParamEnum
     * instead of literals.
     */
    private ArrayList<ComboItem> getCompleteComboItems() {
        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>();

        ComboItem comboItemObj = new ComboItem();
        comboItemObj.setCaption(new LocaleString(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getName()));
        comboItemObj.setValue(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue());

        ComboItem comboItemExcel = new ComboItem();
        comboItemExcel.setCaption(new LocaleString(ResManager.loadKDString("模版引入",
                "SysParamSettingEditPlugin_3", "macc-cad-formplugin", new Object[0])));
        comboItemExcel.setValue(SysParamEnum.COMPTYPE_EXCEL.getValue());

        ComboItem comboItemApi = new ComboItem();
        comboItemApi.setCaption(new LocaleString(SysParamEnum.COMPTYPE_API.getName()));
        comboItemApi.setValue(SysParamEnum.COMPTYPE_API.getValue());

        ComboItem comboItemManual = new ComboItem();
        comboItemManual.setCaption(new LocaleString(SysParamEnum.COMPTYPE_MANUAL.getName()));
        comboItemManual.setValue(SysParamEnum.COMPTYPE_MANUAL.getValue());

        comboItems.add(comboItemObj);
        comboItems.add(comboItemExcel);
        comboItems.add(comboItemApi);
        comboItems.add(comboItemManual);
        return comboItems;
    }

    // 新增行时填出默认值
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
        String entityName = rowDataEntity.getDataEntity().getDataEntityType().getName();
        int rowIndex = rowDataEntity.getRowIndex();
        // This is matched on the entry property name, while the accountparamlist check below is
        // matched on the data entity type name.
        if ("settingparmlist".equals(e.getEntryProp().getName())) {
            return;
        }
        // 取数时间策略值
        if ("timelist".equals(e.getEntryProp().getName())) {
            // A missing org or cost account is passed as id 0 rather than null, so the time text
            // is always computed.
            String periodStr = (String) this.getModel().getValue("importperiodscope", rowIndex);
            DynamicObject actOrg = (DynamicObject) this.getModel().getValue("actorg", rowIndex);
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("collcostaccount",
                    rowIndex);
            this.getModel().setValue(
                    "timeshow",
                    SysParamHelper.getTimeStrByImportPeriodScope(periodStr,
                            Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")),
                            Long.valueOf(costAccount == null ? 0L : costAccount.getLong("id")),
                            AppIdHelper.getCurAppNum(this.getView())), rowIndex);
            this.getView().updateView("timeshow", rowIndex);
            return;
        }
        // 核算范围控制参数新增行，当前组织为核算组织时自动带出
        if ("accountparamlist".equals(entityName)) {
            // The current request org fills "org" only when checkOrgFunction accepts it for
            // function "10". Otherwise the field stays empty.
            long acctOrg = RequestContext.getOrCreate().getOrgId();
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(acctOrg, "10");
            if (isaccount)
                this.getModel().setValue("org", Long.valueOf(acctOrg), rowIndex);
            BasedataEdit restoreGetDataRange = (BasedataEdit) this
                    .getControl("restoregetdatarange");
            // Retrieval range is locked on every new row here, whether or not the org was filled.
            restoreGetDataRange.setEnable("", false, rowIndex);
            return;
        }
        // For the aca app both collection fields are forced and locked. This runs before the reads
        // below, so the range checks see the forced values.
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        if ("aca".equalsIgnoreCase(appNum)) {
            this.getModel().setValue("matcollectway", "INNERSYSIMPORT", rowIndex);// 系统内接口导入
            this.getModel()
                    .setValue("completetype", SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue(),
                            rowIndex);// 对象规则控制
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "matcollectway" });
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "completetype" });
        }
        // From here on, each range field is cleared and locked unless its type field holds the
        // matching value. An empty type (null) also clears and locks the range.
        String matCollectWay = (String) this.getModel().getValue("matcollectway", rowIndex);
        String completeType = (String) this.getModel().getValue("completetype", rowIndex);
        String resourceUseType = (String) this.getModel().getValue("resourceusetype",
                rowIndex);
        String planCollectType = (String) this.getModel().getValue("plancollecttype",
                rowIndex);

        if (!"INNERSYSIMPORT".equals(matCollectWay)) {// 当物料归集方式不为系统接口归集时，物料归集范围不可用
            this.getModel().setValue("matcollectrange", null, rowIndex);
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "matcollectrange" });
        }

        // Cleared together with locking, so a disabled billrange never keeps a stale selection.
        if (!"OBJECTRULE".equals(completeType)) { // 完成数量管控方式为对象规则管控时
            // 单据范围才可用
            this.getModel().setValue("billrange", null, rowIndex);
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "billrange" });
        }
        if (!"OBJECTRULE".equals(resourceUseType)) {
            // 只有引用类型选择对象规则控制时，范围才可输入
            this.getModel().setValue("resourcerange", null, rowIndex);
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "resourcerange" });
        }
        if (!"OBJECTRULE".equals(planCollectType)) {
            // 只有引用类型选择对象规则控制时，范围才可输入
            this.getModel().setValue("plancollectrange", null, rowIndex);
            this.getView().setEnable(Boolean.valueOf(false), rowIndex,
                    new String[] { "plancollectrange" });
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Close is intercepted only when the page cache flag is exactly "true". A missing flag
        // lets the close go ahead without asking.
        if (evt.getItemKey().equals("bar_close")) {
            String isDataChange = this.getPageCache().get("isDataChange");
            if (StringUtils.equals("true", isDataChange)) {
                // The close is cancelled first. The page then closes only through the
                // "confirmClose" callback after the user confirms.
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "confirmClose", this);
                String confirmTip = ResManager
                        .loadKDString("检测到您有更改内容，是否不保存直接退出？",
                                "SysParamSettingEditPlugin_4", "macc-cad-formplugin",
                                new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

}
