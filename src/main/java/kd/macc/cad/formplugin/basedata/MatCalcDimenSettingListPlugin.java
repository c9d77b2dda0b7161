/*
 * List for material calculation dimension settings. It narrows cost type choices to type "1" in
 * both the common filter combo and the filter F7. On each search, the cost type id chosen in the
 * custom filter is stored in the page cache under "costtype", the key the edit plugin reads from
 * its parent view when creating a new bill. The prioprice column is hidden under the same
 * parameter the edit form uses.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.ListViewUtils;

public class MatCalcDimenSettingListPlugin extends AbstractListPlugin {
    /**
     * Holds the filter container init args. It is assigned only when the list is not opened as a
     * lookup, and stays null otherwise.
     */
    protected FilterContainerInitArgs filterContainerInitArgs=null;
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ListShowParameter form=(ListShowParameter) this.getView().getFormShowParameter();
        // Lookup lists skip both the combo rebuilding and the super call.
        if(form.isLookUp()) {
            return;
        }
        filterContainerInitArgs=args;
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        FilterColumn filterColumn;
        CommonFilterColumn commonFilterColumn;
        String fieldName;
        while (iterator.hasNext()) {
            filterColumn = iterator.next();
            // Every common filter column is cast to CommonFilterColumn. Any field under costtype,
            // such as "costtype.id", gets its combo items rebuilt.
            commonFilterColumn = (CommonFilterColumn) filterColumn;
            fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith(String.format("%s.", "costtype"))) {
                this.resetCostType(commonFilterColumn);
            }
        }

        super.filterContainerInit(args);
    }

    private void resetCostType(CommonFilterColumn commonFilterColumn) {
        // Loads every type "1" cost type sorted by number and turns each into a combo item, with
        // the id as the value and the name as the caption. These replace the column's existing
        // items.
        QFilter filter=new QFilter("type","=","1");
        DynamicObjectCollection cols=QueryServiceHelper.query("cad_costtype","id,name,number",new QFilter[]{filter},"number asc");
        List<ComboItem> items=new ArrayList<>(50);
        for(DynamicObject col:cols){
            String id=col.getString("id");
            String name=col.getString("name");
            ComboItem item=new ComboItem();
            item.setCaption(new LocaleString(name));
            item.setValue(id);
            items.add(item);
        }
        commonFilterColumn.setComboItems(items);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if (field.startsWith(String.format("%s.", "costtype"))) {
            // This matches the combo restriction, so the F7 offers the same type "1" cost types.
            e.addCustomQFilter(new QFilter("type", "=", "1"));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        Map<String, List<Map<String, List<Object>>>> map=e.getSearchClickEvent().getFilterValues();
        // Only the customfilter section is read; a missing, null or empty one leaves the cache as
        // it was.
        if(map.containsKey("customfilter")){
            List<Map<String,List<Object>>> customfilter=map.get("customfilter");
            if(customfilter==null||customfilter.isEmpty()){
                return;
            }
            String pageCacheCosttype=null;
            for(int i=0;i<customfilter.size();i++){
                Map<String, List<Object>> map2=customfilter.get(i);
                // Entries without values are skipped.
                List<Object> listValue=map2.get("Value");
                if(listValue == null || listValue.size() == 0){
                    continue;
                }
                List<Object> listFieldName=map2.get("FieldName");
                // FieldName and Value are read as parallel lists, so the value for "costtype.id"
                // sits at the same index. For example, FieldName ["costtype.id"] with Value
                // ["123"] yields "123". If several entries match, the last one wins.
                for(int j=0;j< listFieldName.size();j++){
                    if("costtype.id".equals(listFieldName.get(j))){
                        pageCacheCosttype=(String)listValue.get(j);
                    }
                }
            }
            // When no cost type value is found, the previously cached value is kept rather than
            // cleared.
            if(pageCacheCosttype!=null){
                this.getPageCache().put("costtype", pageCacheCosttype);
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // This uses the same parameter and default as the edit form; only the value 1 hides the
        // prioprice list column.
        int lovolPrioPrice = CadBgParamUtils.getCadParamForInt("lovolPrioPrice", 0);
        if(lovolPrioPrice == 1){
            Set<String> hiddenKeys= new HashSet<>(1);
            hiddenKeys.add("prioprice");
            ListViewUtils.hiddenListColumn(args, hiddenKeys);
        }
    }
}
