/*
 * Edit form for material calculation dimension settings, where each entry row holds a material or
 * a material group, and picking one clears and locks the other. F7 listeners registered in
 * registerListener do three things: they narrow cost types to type "1", hide materials and groups
 * already used in rows, and require a cost type and a classification standard before groups can be
 * picked. propertyChanged keeps the material/group pair exclusive per row and blanks every group
 * when the standard changes. beforeBindData restores the locks on existing bills and pre-fills the
 * cost type on new ones from the parent view's page cache.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatCalcDimenSettingEditPlugin extends AbstractBillPlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listeners are attached here, at listener registration, so they are in place
        // before any lookup opens.
        initFilter();
    }

    private void initFilter(){
        // Filter Cost type
        BasedataEdit costType = (BasedataEdit) this.getControl("costtype");
        costType.addBeforeF7SelectListener(evt->{
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // Only cost types with type "1" are offered; the control filter from CostTypeHelper is
            // added only when it returns one.
            filters.add(new QFilter("type","=","1"));
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if(baseDataFilter!=null){
                filters.add(baseDataFilter);
            }
        });

        BasedataEdit material = (BasedataEdit) this.getControl("material");
        material.addBeforeF7SelectListener(evt->{
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            // This collects the material ids already set in any row, including the row being
            // edited, and excludes them so the F7 cannot offer a material already used. With no
            // materials chosen, no exclusion filter is added.
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            Set<Long> ids = new HashSet<>(10);
            for(DynamicObject dynamicObject : dynamicObjects){
                DynamicObject obj = dynamicObject.getDynamicObject("material");
                if(obj != null) {
                    ids.add(obj.getLong("id"));
                }
            }
            if(ids.size()>0) {
                filters.add(new QFilter("id", "not in", ids));
            }
        });

        BasedataEdit materialGroup = (BasedataEdit) this.getControl("materialgroup");
        materialGroup.addBeforeF7SelectListener(evt ->{
            DynamicObject costTypeObj = (DynamicObject) getModel().getValue("costtype");
            // The group lookup depends on both the cost type and the classification standard. A
            // missing one cancels the F7 with a tip naming it, and the cost type is checked first.
            if(costTypeObj == null){
                evt.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先选成本类型。", "MatCalcDimenSettingEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                return;
            }

            DynamicObject materialGrpstd = (DynamicObject) getModel().getValue("materialgrpstd");
            if(materialGrpstd == null){
                evt.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "MatCalcDimenSettingEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                return;
            }

            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            List<Long> createOrgIds = new ArrayList<>(3);
            // The master data standard service limits groups to those for bd_material available to
            // the cost type's use org under the chosen standard; the list holds that single org
            // id.
            createOrgIds.add(costTypeObj.getLong("useorg.id"));
            QFilter filter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialGrpstd.getPkValue(), true});
            filters.add(filter);

            // As in the material F7, groups already set in any row are excluded.
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            Set<Long> ids = new HashSet<>(10);
            for(DynamicObject dynamicObject : dynamicObjects){
                DynamicObject obj = dynamicObject.getDynamicObject("materialgroup");
                if(obj != null) {
                    ids.add(obj.getLong("id"));
                }
            }
            if(ids.size()>0) {
                filters.add(new QFilter("id", "not in", ids));
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Row updates run in the model's init mode, which endInit closes after whichever branch
        // runs.
        this.getModel().beginInit();
        // The current row of entryentity is taken as the edited row, so the material and group
        // handling acts only on that row.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (name) {
            case "material"://物料(编辑行)
            case "materialgroup"://物料分组(编辑行)
                materAndGroupEnable(index, name);
                break;
            case "materialgrpstd"://物料分类标准
                // The group lookup is filtered by the classification standard, so changing the
                // standard blanks the group in every row.
                clearMaterGroup();
                break;
        }
        this.getModel().endInit();
    }

    private void clearMaterGroup(){
        // This loops over all rows, not just the current one, nulling each group and refreshing
        // that cell.
        int count = this.getModel().getEntryRowCount("entryentity");
        for(int i=0;i<count;i++){
            this.getModel().setValue("materialgroup", null, i);
            this.getView().updateView("materialgroup", i);
        }
    }

    private void materAndGroupEnable(int index, String name){
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
        DynamicObject materialGroup = (DynamicObject) this.getModel().getValue("materialgroup", index);

        // When both cells are empty, for example after the user clears the only value, both
        // columns are re-enabled so the row can take either. Otherwise the column just edited
        // wins: setting a material clears and locks the row's group, and setting a group clears
        // and locks its material.
        if(CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(materialGroup)) {
            this.getView().setEnable(true, index, new String[]{"materialgroup"});
            this.getView().setEnable(true, index, new String[]{"material"});
        }else{
            if("material".equals(name)){
                this.getModel().setValue("materialgroup", null, index);
                this.getView().setEnable(false, index, new String[]{"materialgroup"});
            }
            if("materialgroup".equals(name)){
                this.getModel().setValue("material", null, index);
                this.getView().setEnable(false, index, new String[]{"material"});
            }
        }
        // All three cells are refreshed so the view shows the cleared or changed values, including
        // materialname.
        this.getView().updateView("material", index);
        this.getView().updateView("materialname", index);
        this.getView().updateView("materialgroup", index);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // On bills that are not new, locks follow the stored values. A row with a material has its
        // group locked, a row with a group has its material locked, and empty rows stay editable.
        if(!OperationStatus.ADDNEW.equals(status)){
            int count = this.getModel().getEntryRowCount("entryentity");
            for(int i=0; i<count; i++){
                Object material = this.getModel().getValue("material", i);
                Object materialGroup = this.getModel().getValue("materialgroup", i);
                if(material != null) {
                    this.getView().setEnable(false, i, new String[]{"materialgroup"});
                }
                if(materialGroup != null) {
                    this.getView().setEnable(false, i, new String[]{"material"});
                }
            }
        }else{
            // A new bill takes the cost type that the parent view left in its page cache under
            // "costtype". Without a parent view or a cached value, the field stays blank.
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                IPageCache pageCache = parentView.getPageCache();
                String costType = pageCache.get("costtype");
                if (costType != null) {
                    this.getModel().setValue("costtype", costType);
                }
            }
        }

        // The lovolPrioPrice parameter defaults to 0, and only the value 1 hides the prioprice
        // field; the list plugin hides its column under the same rule.
        int lovolPrioPrice = CadBgParamUtils.getCadParamForInt("lovolPrioPrice", 0);
        if(lovolPrioPrice == 1){
            this.getView().setVisible(false, new String[]{"prioprice"});
        }
    }
}
