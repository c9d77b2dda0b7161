/*
 * Adjusts the list of legality-check plans to the current application. The calculation-type filter
 * column drops the options that do not belong to the application, and the rows shown are limited
 * to plans whose `appnum` equals the application id. The edit plugin stamps that same `appnum`
 * value on each plan.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.Iterator;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.enums.SysParamEnum;

/**
 * @Description 合法性检查方案成本计算类型下拉框控制
 */
public class CheckTaskList extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // If the list has no calculation-type filter column, or the column has no options, there
        // is nothing to trim.
        CommonFilterColumn filterColumn = (CommonFilterColumn)args.getFilterColumn("caltype");
        if (filterColumn == null) {
            return;
        }
        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        if (oldComboItems == null) {
            return;
        }
        String appId = getView().getFormShowParameter().getAppId();
        // Options are removed through the iterator straight from the column's own list, so the
        // filter panel shows the trimmed list without a new list being set.
        Iterator<ComboItem> iterator = oldComboItems.iterator();
        // "sca" loses only the two ACA terminal types. Every other application, including "pct",
        // loses the eight SCA and cost-update types, so the ACA types stay visible there.
        if ("sca".equals(appId)){
            while (iterator.hasNext()){
                ComboItem item = iterator.next();
                if (SysParamEnum.CALTYPE_ACA_TERMINALCALWIZARDS.getValue().equals(item.getValue()) ||
                        SysParamEnum.CALTYPE_ACA_TERMINALCALWIZARDS_IN.getValue().equals(item.getValue())){
                    iterator.remove();
                }
            }
        }else{
            while (iterator.hasNext()){
                ComboItem item = iterator.next();
                if (SysParamEnum.CALTYPE_SCA_FINISHCALWIZARDS.getValue().equals(item.getValue()) ||
                        SysParamEnum.CALTYPE_SCA_FINISHCALWIZARDSGP.getValue().equals(item.getValue()) ||
                        SysParamEnum.CALTYPE_SCA_WIPCALWIZARDS.getValue().equals(item.getValue()) ||
                        SysParamEnum.CALTYPE_SCA_WIPCALWIZARDSGP.getValue().equals(item.getValue()) ||
                        SysParamEnum.CALTYPE_SCA_DIFFERENCECALCWIZARDS.getValue().equals(item.getValue())||
                        SysParamEnum.CALTYPE_SCA_REALTIMEFINISHCAL.getValue().equals(item.getValue())||
                        SysParamEnum.CALTYPE_CAD_COSTUPDATENEW.getValue().equals(item.getValue())||
                        SysParamEnum.CALTYPE_CAD_STDCALCNEW_SALE.getValue().equals(item.getValue())){
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        // The `appnum` restriction is added only when the view was opened as a list; otherwise the
        // filters are left as they are.
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            String appNum = getView().getFormShowParameter().getAppId();
            QFilter appNumFilter = new QFilter("appnum", "=", appNum);
            e.getQFilters().add(appNumFilter);
        }
    }
}
