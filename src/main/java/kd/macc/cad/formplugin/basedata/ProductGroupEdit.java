/*
 * Drives the product group bill form: it filters lookup lists, shows or hides fields, locks or
 * unlocks cells and checks data according to the grouping basis (grouptype) and the "use"
 * parameter the caller passes. registerListener wires the lookup and row-click listeners.
 * beforeBindData and afterBindData lay out the header, the entryentity product rows and their
 * weightentry sub-rows. propertyChanged and beforePropertyChanged react to user edits. A grouptype
 * switch goes through a dialog whose answer comes back in confirmCallBack. The page cache carries
 * oldGroupType and changeCol between those steps, and the parent view's cache receives createOrg.
 * beforeItemClick and beforeDoOperation cancel deletes and saves when cost objects or
 * manufacturing fee bills reference the group, or when required fields are missing.
 */
package kd.macc.cad.formplugin.basedata;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/** 
 * 产品组 
 */
public class ProductGroupEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener, RowClickEventListener {

    /**
     * Key of the product detail entry. entryRowClick and the newweightentry check use this
     * constant, while other methods repeat the same key as a literal.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";

    // 注册监听事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 核算组织添加监听事件
        BasedataEdit org = this.getControl("calorg");
        org.addBeforeF7SelectListener(this);

        // 生产组织添加监听事件
        BasedataEdit manuOrg = this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);

        // 物料版本，BeforeF7Select事件中按产品过滤
        BasedataEdit matVersion = this.getControl("matversion");
        matVersion.addBeforeF7SelectListener(this);
        // Only matversion gets an after-select listener as well, so afterSelect's row-copying
        // logic runs only for version lookups.
        matVersion.addAfterF7SelectListener(this);

        // 设置2级分组属性过滤
        BasedataEdit groupCategoryEdit = this.getControl("groupcategory");
        groupCategoryEdit.addBeforeF7SelectListener(this);

        // Row clicks on the product entry switch the weightentry grid and its toolbar buttons on
        // or off, depending on that row's product type.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);

        // The subelement registration comes last, so the early return for an empty control skips
        // no other listener.
        BasedataEdit subelement = this.getControl("subelement");
        if(StringUtils.isEmpty(subelement)){
            return;
        }
        subelement.addBeforeF7SelectListener(this);

    }

    // 实现各字段的过滤
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // The row of the field being opened. Only the matversion case uses it, to read the
        // material on the same row.
        int row = beforeF7SelectEvent.getRow();

        String name = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Filters are appended to the list the lookup already carries rather than replacing it, so
        // any filter configured on the lookup still applies.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        QFilter qFilter;

        switch (name) {
            case "calorg": // 核算组织
                // OrgHelper returns the accounting orgs allowed for this bill entity and app. When
                // that list is empty, the condition 1=0 matches no record, so the lookup shows
                // nothing instead of every org.
                final List<Long> currAccountOrg = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                if (CadEmptyUtils.isEmpty(currAccountOrg)) {
                    qFilters.add(QFilter.of("1=0"));
                }else {
                    qFilters.add(new QFilter("id", "in", currAccountOrg));
                }
                break;
            case "matversion": // 物料版本按传入产品过滤
                // When the row has no material yet, no filter is added and every version is
                // listed.
                Object material = getModel().getValue("material", row);
                if(material != null){
                    QFilter materailFilter = new QFilter("material", "=", ((DynamicObject)material).getPkValue());
                    qFilters.add(materailFilter);
                }
                break;
            case "groupcategory": // 二级分组属性，不能重复
                // The filter applies only when groupfield is bd_invtype. For any other grouping
                // field the category lookup stays unfiltered.
                String groupField = (String) this.getModel().getValue("groupfield");
                if ("bd_invtype".equals(groupField)) {
                    qFilter = new QFilter("isforwardamount", "=", true);
                    qFilter.and("enable", "=", "1");

                    // Categories already used on any product row are excluded, so each category
                    // appears once in the entry. For example, if rows hold categories 10 and 12,
                    // the lookup adds "id not in (10, 12)".
                    Set<Long> ids = new HashSet<>();
                    DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        long id = dynamicObject.getLong("groupcategory.id");
                        // A zero id is an empty category cell, and it is left out of the exclusion
                        // set.
                        if (!CadEmptyUtils.isEmpty(id)) {
                            ids.add(id);
                        }
                    }

                    // The not-in clause is only added when at least one category is in use.
                    if (ids.size() > 0) {
                        qFilter.and("id", "not in", ids);
                    }
                    qFilters.add(qFilter);
                }
                break;
            case "manuorg": // 生产组织，按核算组织下有权限的生产组织过滤
                // The production org list depends on the header accounting org. If calorg is
                // unset, no filter is added at all. If it is set but its id is zero, the user is
                // told to choose an accounting org and the lookup is cancelled.
                DynamicObject dynamicObject = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("calorg");
                if (dynamicObject != null) {
                    Long org = (Long)dynamicObject.getLong("id");
                    if (CadEmptyUtils.isEmpty(org)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "ProductGroupEdit_28", "macc-cad-formplugin", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    // Only production orgs under the chosen accounting org that the user has
                    // permission for are offered.
                    final List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    qFilters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
                }
                break;
            case "subelement": // 成本子要素，排除当前行已选择的子要素
                // subelement lives in the weightentry sub-entry, so the parent product row is
                // taken from entryentity's current row rather than the event row. Subelements
                // already on that row's weight detail are excluded, so one subelement cannot
                // appear twice under the same product.
                int entryentity = getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObjectCollection entryentitydetail = (DynamicObjectCollection) getModel().getEntryRowEntity("entryentity", entryentity).getDynamicObjectCollection("weightentry");
                List<Long> collect = entryentitydetail.stream().map(o -> o.getLong("subelement.id")).filter(o -> null != o).collect(Collectors.toList());
                qFilters.add(new QFilter("id", "not in", collect));
                break;
            default:
                break;
        }
    }

    private String getBillEntityId() {
        // The entity type name of the bound model. It serves as the bill entity id for the org
        // permission lookups.
        return this.getView().getModel().getDataEntityType().getName();
    }

    // 新建数据
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        // A new record is seeded from custom parameters that the opening view supplies.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object currentOrg = formShowParameter.getCustomParam("currentOrg");
        // Org fields are only defaulted when the caller passes a non-empty currentOrg.
        if (currentOrg != null && !StringUtils.isEmpty(currentOrg)) {
            Object isMulOrg = formShowParameter.getCustomParam("isMulOrg");//多核算组织标识
            long calOrg = 0;
            // isMulOrg is compared with the text "true". When it matches, the saved
            // cad_productintogroup row with this id supplies its calorg.
            if(isMulOrg!=null && Boolean.TRUE.toString().equals(isMulOrg)){
                QFilter idFilter = new QFilter("id", "=", this.getModel().getValue("id"));
                DynamicObject productGroup = QueryServiceHelper.queryOne("cad_productintogroup", "id, calorg", idFilter.toArray());
                if (productGroup != null) {
                    calOrg = productGroup.getLong("calorg");
                }
            }
            this.getModel().setValue("calorg",(CadEmptyUtils.isEmpty(calOrg)) ? currentOrg:calOrg);
            // A zero calOrg falls back to currentOrg. For example, with isMulOrg "true" and a
            // stored calorg of 100, calorg, createorg and useorg all become 100. Without the flag,
            // all three take currentOrg.
            Object org = CadEmptyUtils.isEmpty(calOrg) ? currentOrg : calOrg;
            this.getModel().setValue("calorg",org);
            this.getModel().setValue("createorg", org);
            this.getModel().setValue("useorg", org);
        }
        // manuorg is copied whenever currentOrg is present, even if the manuorg parameter itself
        // is null.
        Object manuOrg = formShowParameter.getCustomParam("manuorg");
        if (currentOrg != null && !StringUtils.isEmpty(currentOrg)) {
            this.getModel().setValue("manuorg",manuOrg);
         }

        String use = (String)formShowParameter.getCustomParam("use");
        // For use simulstdcalc, the group is fixed to grouptype 4 with alloctype 2 (manual), and
        // the grouptype field is locked.
        if ("simulstdcalc".equals(use)) {
            this.getModel().setValue("grouptype", "4");
            this.getModel().setValue("alloctype", "2");
            this.getView().setEnable(Boolean.FALSE, new String[] {"grouptype"});
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The grouptype chosen here decides which layout branch of the switch below runs.
        String groupType = "";
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            // The parent view's cache supplies a grouptype, and it receives the createorg id as
            // text under createOrg.
            groupType = (String)parentView.getPageCache().get("grouptype");
            DynamicObject createOrg = (DynamicObject)getModel().getValue("createorg");
            if (createOrg != null) {
                long createOrgId = createOrg.getLong("id");
                parentView.getPageCache().put("createOrg", String.valueOf(createOrgId));
            }
        }

        // 编辑或查看状态时取单据上的分组依据
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // In edit or view status the saved grouptype wins over anything the parent supplied.
        Boolean isEditOrView = status.equals(OperationStatus.EDIT) || status.equals(OperationStatus.VIEW);
        if (isEditOrView) {
            groupType = (String) getModel().getDataEntity().getString("grouptype");
        } else {
            Object value = getModel().getValue("grouptype");
            // The parent's cached value only steers this branch; the value actually used comes
            // from the model. Only when the parent gave nothing and the model holds null does it
            // default to "1".
            if (!StringUtils.isEmpty(groupType) || value != null) {
                groupType = String.valueOf(value);
            } else {
                groupType = "1";
            }
        }

        // Each case writes grouptype back and toggles fields between beginInit and endInit. This
        // way the write counts as initialisation of the model rather than as a user edit.
        switch (groupType) {
            case "1":
                getModel().beginInit();
                getModel().setValue("grouptype", "1");
                setEnable(false, "addrow2","insertrow2","delrow2");

                setVisible(false, "groupfield", "groupcategory");
                setVisible(true, "productweight");
                // In app "sca", fixedamt stays hidden for grouptype 1, and likewise for grouptype
                // 4 below.
                if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
                    setVisible(false, "fixedamt");
                }

                getModel().endInit();
                break;
            case "2":

                getModel().beginInit();

                setVisible(false, "productweight", "matversion", "auxpty", "producttype", "alloctype");
                setVisible(true, "groupfield", "groupcategory");

                getModel().setValue("grouptype", "2");

                // For the grade basis, a groupfield of bd_auxproperty shows auxpty in place of
                // groupcategory. Any other value, including null, shows groupcategory.
                String groupField = (String) getModel().getValue("groupfield");
                if (!(groupField != null && groupField.equals("bd_auxproperty"))) {
                    setVisible(true, "groupcategory");
                    setVisible(false, "auxpty");
                } else {
                    setVisible(false, "groupcategory");
                    setVisible(true, "auxpty");
                }

                ItemClassTypeEdit groupFieldEdit = this.getView().getControl("groupfield");
                // groupfield becomes mandatory only on the grade layout.
                groupFieldEdit.setMustInput(true);

                getModel().endInit();
                break;
            case "3":

                getModel().beginInit();
                setVisible(true, "auxpty");
                setVisible(false, "groupfield", "groupcategory", "productweight");
                getModel().setValue("grouptype", "3");
                getModel().endInit();
                break;
            case "4":

                getModel().beginInit();
                getModel().setValue("grouptype", "4");
                setEnable(false, "addrow2","insertrow2","delrow2");

                // The estimate layout (grouptype 4) also hides the source bill number and row
                // fields.
                setVisible(false, "groupfield", "groupcategory", "srcbillnumber", "srcbillrow");
                setVisible(true, "productweight");
                if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
                    setVisible(false, "fixedamt");
                }

                getModel().endInit();
                break;
            default:
                break;
        }
        // Once a cost object or manufacturing fee bill references this group and unauditflag is
        // "1", the product-identifying columns are locked on every row. The row count is cached
        // under "count".
        Long id = (Long) this.getModel().getValue("id");

        if ((QueryServiceHelper.exists("cad_costobject", new QFilter[] {new QFilter("productgroup", "=", id)}) || QueryServiceHelper.exists("aca_mfgfeebill", new QFilter[] {new QFilter("productgroup", "=", id)}))
            && "1".equals(this.getModel().getValue("unauditflag"))) {
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            this.getPageCache().put("count", String.valueOf(entryRowCount));
            for (int i = 0; i < entryRowCount; i++) {
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"material", "matversion", "auxpty", "producttype"});
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{""});
            }
        }

        // 设置源单字段是否隐藏
        this.setSrcFieldHide();

        // Clearing the changed flag keeps the layout writes above from marking the bill dirty.
        getModel().setDataChanged(false);

    }

    /**
     * 设置源单字段
     */
    private void setSrcFieldHide() {
        // srcfield is visible only for grouptype 2 with a custom grouping field. For example,
        // groupfield bd_invtype hides it, while any field outside bd_invtype and bd_auxproperty
        // shows it. This matches the save check that requires srcfield in exactly that case.
        String groupType = (String) getModel().getDataEntity().getString("grouptype");
        if ("2".equals(groupType)){
            HashSet<String> fields = Sets.newHashSet("bd_invtype", "bd_auxproperty");
            String groupField = (String)getModel().getDataEntity().getString("groupfield");
            if(fields.contains(groupField)){
                this.getView().setVisible(false, new String[]{"srcfield"});
            }else{
                this.getView().setVisible(true, new String[]{"srcfield"});
            }

        }else{
            this.getView().setVisible(false, new String[]{"srcfield"});
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Cell editability is rebuilt row by row after the data is bound.
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity != null) {

            // 设置分录行的分配权重是否能编辑状态
            for (int index = 0; index < entryEntity.size(); index++) {
                final DynamicObject entry = entryEntity.get(index);
                if (entry == null) { continue;}

                final String allocType = entry.getString("alloctype");
                // weight is editable unless alloctype is "3" or "1", the same rule
                // validateAllocType applies when the user edits alloctype.
                if(!("3".equals(allocType) || "1".equals(allocType))){
                    getView().setEnable(Boolean.TRUE, index, new String[]{"weight"});
                } else {
                    getView().setEnable(Boolean.FALSE, index, new String[]{"weight"});
                }

                // 产品类型为副产品时，分配类型不能选择
                final String productType = entry.getString("producttype");
                final String groupType = (String) getModel().getValue("grouptype");
                // A by-product row (type B) on an estimate group (grouptype 4) keeps its alloctype
                // locked, since validateProductType has already forced it to quota.
                if ("B".equals(productType) && "4".equals(groupType)) {
                    getView().setEnable(false, index, new String[]{"alloctype"});
                } else {
                    getView().setEnable(true, index, new String[]{"alloctype"});
                }
            }
        }

        // manuorg visibility depends on whether the loaded accounting org runs multiple factories.
        this.setManuOrgVisiable();

        // 重新构造下拉选项
        resetGroupTypeByUse();

        // An estimate group narrows the alloctype choices to 2 (manual) and 3 (quota). This runs
        // after resetGroupTypeByUse has rebuilt the grouptype options.
        Object value = this.getModel().getValue("grouptype");
        if("4".equals(value)){
            ComboEdit allocTypeEdit = this.getControl("alloctype");
			List<ComboItem> propertyItems = new ArrayList<>(10);

            this.getModel().beginInit();

            ComboItem comboItem = new ComboItem();
            comboItem.setValue("2");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("手工指定", "ProductGroupEdit_29", "macc-cad-formplugin")));
            propertyItems.add(comboItem);
            comboItem = new ComboItem();
            comboItem.setValue("3");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("定额", "ProductGroupEdit_30", "macc-cad-formplugin")));
            propertyItems.add(comboItem);

            allocTypeEdit.setComboItems(propertyItems);

            this.getModel().endInit();
        }
		// The standard cost uses hide productweight here, which overrides the visibility
		// beforeBindData set for grouptypes 1 and 4.
		String use = (String)this.getView().getFormShowParameter().getCustomParam("use");
        // 仿真标准成本及正式标准成本隐藏主联产品指定权重
        if ("simulstdcalc".equals(use) || "stdcalc".equals(use)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"productweight"});
        }

    }

    private void setManuOrgVisiable() {
        DynamicObject org = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("calorg");
        // A missing calorg is passed as id 0 to the multi-factory check.
        Long orgId = (org == null) ? Long.valueOf(0L) : Long.valueOf(org.getLong("id"));
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            this.getView().setVisible(Boolean.valueOf(true), new String[] {"manuorg"});
        } else {
            this.getView().setVisible(Boolean.valueOf(false), new String[] {"manuorg"});
        }
        // The refresh pushes the visibility change to the client.
        this.getView().updateView("manuorg");
    }

    private void resetGroupTypeByUse() {
        // The grouptype options depend on use: simulstdcalc offers only "4", stdcalc offers "1"
        // and "2", and any other use offers "1", "2" and "3". So option "4" can only be picked
        // when the form is opened for simulstdcalc.
        String use = (String)this.getView().getFormShowParameter().getCustomParam("use");
        if ("simulstdcalc".equals(use)) {
            ComboEdit groupTypeEdit = this.getControl("grouptype");
            List<ComboItem> propertyItems = new ArrayList<>(10);

            this.getModel().beginInit();

            ComboItem comboItem = new ComboItem();
            comboItem.setValue("4");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("主联副（估算）", "ProductGroupEdit_31", "macc-cad-formplugin")));
            propertyItems.add(comboItem);

            groupTypeEdit.setComboItems(propertyItems);
            this.getModel().endInit();
        } else if ("stdcalc".equals(use)) {
            ComboEdit groupTypeEdit = this.getControl("grouptype");
            List<ComboItem> propertyItems = new ArrayList<>(10);

            this.getModel().beginInit();
            ComboItem comboItem = new ComboItem();
            comboItem.setValue("1");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("主联副", "ProductGroupEdit_32", "macc-cad-formplugin")));
            propertyItems.add(comboItem);
            comboItem = new ComboItem();
            comboItem.setValue("2");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("等级", "ProductGroupEdit_33", "macc-cad-formplugin")));
            propertyItems.add(comboItem);

            groupTypeEdit.setComboItems(propertyItems);
            this.getModel().endInit();
        } else {
            ComboEdit groupTypeEdit = this.getControl("grouptype");
            List<ComboItem> propertyItems = new ArrayList<>(10);

            this.getModel().beginInit();

            ComboItem comboItem = new ComboItem();
            comboItem.setValue("1");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("主联副", "ProductGroupEdit_32", "macc-cad-formplugin")));
            propertyItems.add(comboItem);
            comboItem = new ComboItem();
            comboItem.setValue("2");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("等级", "ProductGroupEdit_33", "macc-cad-formplugin")));
            propertyItems.add(comboItem);
            comboItem = new ComboItem();
            comboItem.setValue("3");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("其他", "ProductGroupEdit_34", "macc-cad-formplugin")));
            propertyItems.add(comboItem);

            groupTypeEdit.setComboItems(propertyItems);
            this.getModel().endInit();
        }

    }

    // 批量设置字段是否可见
    public void setVisible(boolean isShow, String... string) {
        // Each field is passed in its own setVisible call on the view.
        String[] fields = string;
        for (String field : fields) {
            this.getView().setVisible(isShow, new String[]{field});
        }
    }
    // 批量设置字段是否可编辑
    public void setEnable(boolean isShow, String... string) {
        String[] fields = string;
        for (String field : fields) {
            this.getView().setEnable(Boolean.valueOf(isShow), new String[]{field});
        }
    }

    // 复制新增
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copy starts without unauditflag. The reference checks in beforeBindData,
        // beforePropertyChanged and deleteentry all require "1", so none of them apply to the
        // copy.
        this.getModel().setValue("unauditflag", null);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Deleting from the toolbar is checked against cost objects and manufacturing fee bills
        // that point at this group id.
        if ("bar_delete".equals(evt.getItemKey())) {
            final Long id = (Long)this.getModel().getValue("id");
            String name = "";
            String billno = "";
            // One referencing cost object name and one fee bill number are fetched only to fill
            // the messages below.
            DynamicObject costobject = QueryServiceHelper.queryOne("cad_costobject", "id,name", new QFilter[] {new QFilter("productgroup", "=", id)});
            if (costobject != null) {
                name = costobject.getString("name");
            }
            DynamicObject mfgfeebill = QueryServiceHelper.queryOne("aca_mfgfeebill", "id,billno", new QFilter[] {new QFilter("productgroup", "=", id)});
            if (mfgfeebill != null) {
                billno = mfgfeebill.getString("billno");
            }

            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
            // The reference checks run once per product row, and each hit shows a message naming
            // that row's material. For example, two rows with a cost object reference give two
            // messages. With no product rows, nothing is checked and the delete goes ahead.
            for (DynamicObject dynamicObject : entry) {
                final String material = dynamicObject.getString("material.name");

                boolean exists = QueryServiceHelper.exists("cad_costobject", new QFilter[] {new QFilter("productgroup", "=", id)});
                if (exists) {
                    evt.setCancel(true);
                    String message = String.format(ResManager.loadKDString("产品组“%1$s”已经被成本核算对象“%2$s”引用。", "ProductGroupEdit_16", "macc-cad-formplugin"), material, name);
                    this.getView().showMessage(message);
                }
                exists = QueryServiceHelper.exists("aca_mfgfeebill", new QFilter[] {new QFilter("productgroup", "=", id)});
                if (exists) {
                    evt.setCancel(true);
                    String message = String.format(ResManager.loadKDString("产品组“%1$s”已经被制造费用归集单“%2$s”引用。", "ProductGroupEdit_17", "macc-cad-formplugin"), material, billno);
                    this.getView().showMessage(message);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        final String name = e.getProperty().getName();
        // Only the first change-set entry is read. The index>=0 test below keeps material handling
        // tied to a real entry row.
        final int index = e.getChangeSet()[0].getRowIndex();
        final Object newValue = e.getChangeSet()[0].getNewValue();

        if ("material".equals(name)) { // 物料
            if (newValue != null && index>=0) {
                // 选中物料时，把产品类型置空
                this.getModel().setValue("producttype", null, index);

                // 物料联动 版本、辅助属性 是否可编辑
                if( "2".equals(getModel().getValue("grouptype"))){
                    // Both branches ask BomRouterHelper whether the material uses versions and
                    // auxiliary properties, and enable matversion and auxpty on that row
                    // accordingly.
                    controlMatVerAndAuxpty((DynamicObject) newValue, index);
                }else{
                    setMatVersionAndAuxptyEnable((DynamicObject) newValue, index);
                }
            }
        } else if ("producttype".equals(name)) { // 产品类型
            // After checking the new product type, the weight detail rows are cleared, since only
            // joint products may carry them.
            this.validateProductType(newValue, index);
            getModel().deleteEntryData("weightentry");
        } else if ("alloctype".equals(name)) { // 分配类型
            // alloctype is read back from the model rather than taken from newValue.
            Object allocType = this.getModel().getValue("alloctype", index);
            this.validateAllocType(allocType, index);
        } else if ("grouptype".equals(name)) { //分组依据
            setFieldMustInput((String)newValue);
        } else if ("subelement".equals(name)) { //成本要素子要素
            setElement(newValue, index);
        } else if ("calorg".equals(name)) { //核算组织
            // Changing the accounting org hides productweight.
            this.getView().setVisible(false, new String[] {"productweight"});
        } else if ("groupfield".equals(name)) { //分组字段
            // A new grouping field resets the product rows, switches between auxpty and
            // groupcategory, and updates srcfield visibility.
            setAuxVisible((String)newValue);
            setSrcFieldHide();
        } else if ("weight".equals(name)) { //分配权重
        } else if ("allocweight".equals(name) || "fixedamt".equals(name)) { //分配权重、固定金额
            // Both values are read from the same row so that the pair can be checked together.
            Object allocweight = this.getModel().getValue("allocweight",index);
            Object fixedamt = this.getModel().getValue("fixedamt",index);
            setEnableWeightAndAmt(allocweight, fixedamt, index);
        }
    }

    private void setEnableWeightAndAmt(Object allocweight, Object fixedamt, int index) {
        boolean editAllocWeight = Boolean.TRUE;
        boolean editFixedAmt = Boolean.TRUE;

        // compareTo yields 0 for an empty or zero value and non-zero otherwise, negatives
        // included. For example, allocweight 0 with fixedamt 50 locks allocweight and leaves
        // fixedamt open. allocweight 2 with fixedamt 0 locks fixedamt. When both are zero or both
        // are set, both stay editable.
        int emptyAllocWeight = ObjectUtils.isEmpty(allocweight) ? 0 : BigDecimal.ZERO.compareTo(new BigDecimal(String.valueOf(allocweight)));
        int emptyFixedAmt = ObjectUtils.isEmpty(fixedamt) ? 0 : BigDecimal.ZERO.compareTo(new BigDecimal(String.valueOf(fixedamt)));
        if(emptyAllocWeight == 0 && emptyFixedAmt != 0){
            editAllocWeight = Boolean.FALSE;
        }

        if(emptyAllocWeight != 0 && emptyFixedAmt == 0){

            editFixedAmt = Boolean.FALSE;
        }

        if(emptyAllocWeight != 0 && emptyFixedAmt != 0){
            editAllocWeight = Boolean.TRUE;
            editFixedAmt = Boolean.TRUE;
        }


        this.getView().setEnable(Boolean.valueOf(editAllocWeight), index, new String[]{"allocweight"});
        this.getView().setEnable(Boolean.valueOf(editFixedAmt), index, new String[]{"fixedamt"});

    }

    public void entryRowClick(final RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);

        EntryGrid actEntry = (EntryGrid)evt.getSource();
        final String entryKey = actEntry.getEntryKey();
        final int[] selectRows = actEntry.getSelectRows();
        // A click that leaves no row selected changes nothing.
        if (selectRows.length < 1) {return;}

        if (KEY_ENTRYENTITY.equals(entryKey)) {
            final int row = evt.getRow();
            // Only product type A opens the weightentry grid and its add, insert and delete
            // buttons. Any other or empty type locks them. These are grid-wide settings, so they
            // follow the last clicked row.
            DynamicObject entry = (DynamicObject)this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, row);
            String producttype = entry.getString("producttype");
            if ("A".equals(producttype)) {
                this.getView().setEnable(Boolean.valueOf(true), new String[] {"weightentry"});
                this.getView().setEnable(Boolean.valueOf(true), new String[] {"addrow2"});
                this.getView().setEnable(Boolean.valueOf(true), new String[] {"insertrow2"});
                this.getView().setEnable(Boolean.valueOf(true), new String[] {"delrow2"});
            } else {
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"weightentry"});
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"addrow2"});
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"insertrow2"});
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"delrow2"});
            }
        }
    }

    @Override
    public void afterF7Select(final AfterF7SelectEvent afterF7SelectEvent) {
        // When several versions are picked at once, each selection after the first maps to a row
        // after the current one. That row receives the current row's material. For example, three
        // picks at row 2 copy row 2's material into rows 3 and 4.
        final int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
        Object material = this.getModel().getValue("material", currentRowIndex);

        ListSelectedRowCollection selectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
        for (int i = 1; i < selectedRowCollection.size(); i++) {
            this.getModel().setValue("material", material, currentRowIndex + i);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // Every imported record is marked with source "MANUAL" before import.
        sourceData.put("source", "MANUAL");
    }


    private void setMatVersionAndAuxptyEnable(DynamicObject material, final int rowIndex){
        this.getView().setEnable(BomRouterHelper.isEnableMatversion(material), rowIndex, new String[]{"matversion"});
        this.getView().setEnable(BomRouterHelper.enableAuxNotEffCost(material), rowIndex, new String[]{"auxpty"});
    }

    private void controlMatVerAndAuxpty(DynamicObject material, final int rowIndex) {
        this.getView().setEnable(BomRouterHelper.isEnableMatversion(material), rowIndex, new String[]{"matversion"});
        this.getView().setEnable(BomRouterHelper.enableAuxNotEffCost(material), rowIndex, new String[]{"auxpty"});
    }

    /**
     * 校验产品类型
     * @param productType
     * @param rowIndex
     */
    private void validateProductType(Object productType, final int rowIndex) {
        // A cleared product type returns at once and leaves alloctype and the weight grid as they
        // are.
        if (productType == null) { return;}

        // Types A and B need a material on the row. Without one, the user is told to choose a
        // product and the type is reset.
        if (("A".equals(productType) || "B".equals(productType))) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
            if (material == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择产品。", "ProductGroupEdit_5", "macc-cad-formplugin"));
                this.getModel().setValue("producttype", null, rowIndex);
                return;
            }
        }

        // A by-product (B) is forced to alloctype 3 (quota), which is locked on estimate groups.
        // Any other type clears alloctype so it has to be chosen again.
        if ("B".equals(productType)) {
            this.getModel().setValue("alloctype", "3", rowIndex);

            String groupType = (String)this.getModel().getValue("grouptype");
            if("4".equals(groupType)){
                this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] {"alloctype"});
            }
        } else {
            this.getModel().setValue("alloctype", null, rowIndex);
        }

        // These toggles carry no row index, so they apply to the whole weightentry grid.
        if ("A".equals(productType)) {
            this.getView().setEnable(Boolean.valueOf(true), new String[] {"weightentry"});
            this.getView().setEnable(true, new String[] {"addrow2"});
            this.getView().setEnable(true, new String[] {"insertrow2"});
            this.getView().setEnable(true, new String[] {"delrow2"});
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"weightentry"});
            this.getView().setEnable(false, new String[] {"addrow2"});
            this.getView().setEnable(false, new String[] {"insertrow2"});
            this.getView().setEnable(false, new String[] {"delrow2"});
        }
    }

    /**
     * 分配类型
     */
    private void setAllocType() {
        Object groupType = this.getModel().getValue("grouptype");
        // Only the grade basis is handled: alloctype is set to 2 (manual) without a row index and
        // locked. confirmCallBack calls this after a grouptype switch is accepted.
        if("2".equals(groupType)){
            this.getModel().setValue("alloctype", "2");
            this.getView().setEnable(Boolean.FALSE, new String[] {"alloctype"});
        }
    }

    /**
     * 校验分配类型
     * @param allocType
     * @param index
     */
    private void validateAllocType(Object allocType, final int index) {

        Object groupType = this.getModel().getValue("grouptype");
        // Nothing is checked until both grouptype and an alloctype value exist.
        if (groupType == null || StringUtils.isEmpty(allocType)) {return;}

        String productType = (String)this.getModel().getValue("producttype", index);
        if ("1".equals(groupType) || "4".equals(groupType)) {

            // For grouptypes 1 and 4, alloctype "3" or "1" clears and locks weight, while any
            // other value opens it.
            if("3".equals(allocType) || "1".equals(allocType)){
                getModel().setValue("weight", null, index);
                getView().setEnable(Boolean.FALSE, index, new String[]{"weight"});
            } else {
                getView().setEnable(Boolean.TRUE, index, new String[]{"weight"});
            }
            // A missing product type clears alloctype with a tip. The method still goes on with
            // the original allocType argument.
            if (StringUtils.isEmpty(productType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先确定产品类型。", "ProductGroupEdit_7", "macc-cad-formplugin"));
                this.getModel().setValue("alloctype", null, index);
            }
           
            // Main (C) and joint (A) products may not use quota, and by-products (B) may only use
            // quota. For example, type B with alloctype 2 shows a tip and clears alloctype.
            if (("C".equals(productType) || "A".equals(productType)) && "3".equals(allocType)) {

                this.getView().showTipNotification(ResManager.loadKDString("产品类型为主产品或联产品时，分配类型不能指定为定额。", "ProductGroupEdit_8", "macc-cad-formplugin"));
                this.getModel().setValue("alloctype", null, index);
                return;

            } else if ("B".equals(productType) && !("3".equals(allocType))) {

                this.getView().showTipNotification(ResManager.loadKDString("产品类型为副产品时，分配类型只能为定额。", "ProductGroupEdit_9", "macc-cad-formplugin"));
                this.getModel().setValue("alloctype", null, index);
                return;

            }
        } else if ("2".equals(groupType) && !("2".equals(allocType))) {
            this.getView().showTipNotification(ResManager.loadKDString("分组依据为等级，分配类型只能为手工指定。", "ProductGroupEdit_10", "macc-cad-formplugin"));
            this.getModel().setValue("alloctype", null, index);
            return;
        }

        // Manual allocation opens weight and refreshes that cell; any other allocation clears
        // weight.
        if("2".equals(allocType)){
            this.getView().setEnable(Boolean.TRUE, index, new String[]{"weight"});
            this.getView().updateView("weight", index);
        } else {
            this.getModel().setValue("weight",null, index);
        }

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("grouptype".equals(propertyName)) {
            // The id is read before the cache checks, so it is looked up even on the reverting
            // write.
            long id = (long)this.getModel().getValue("id");
            String changeCol = (String)this.getPageCache().get("changeCol");
            // confirmCallBack sets changeCol to "false" just before it restores the old grouptype.
            // Consuming the flag here stops that restoring write from raising the dialog again.
            if (changeCol != null && "false".equals(changeCol)) {
                this.getPageCache().remove("changeCol");
                return;
            }

            // The previous grouptype is kept so that a refused or cancelled switch can be undone.
            final Object oldValue = e.getChangeSet()[0].getOldValue();
            if (oldValue != null) {
                this.getPageCache().put("oldGroupType", oldValue.toString());
            }

            // When unauditflag is "1" and cost objects reference the group, their bill numbers are
            // listed and joined with "；", with the final separator removed, for example "CO1；CO2".
            // The message's callback then forces a revert. Otherwise the user confirms that the
            // products will be cleared.
            if("1".equals(this.getModel().getValue("unauditflag")) && QueryServiceHelper.exists("cad_costobject", new QFilter[] {new QFilter("productgroup", "=", Long.valueOf(id))})){

                DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "billno",new QFilter[] {new QFilter("productgroup", "=", Long.valueOf(id))});
                final StringBuilder sb = new StringBuilder();
                costObjects.forEach(s -> sb.append(s.getString("billno")).append("；"));


                this.getView().showMessage(String.format(ResManager.loadKDString("产品组已经被成本核算对象“%s”引用，不能切换分组依据。", "ProductGroupEdit_11",
                    "macc-cad-formplugin"),sb.length() > 0 ? sb.substring(0,sb.length() - 1) : sb), MessageTypes.Default, new ConfirmCallBackListener("grouptypeForbid", this));

            }else{
                this.getView().showConfirm(ResManager.loadKDString("切换分组依据将清空当前产品信息，请确认是否继续？", "ProductGroupEdit_12",
                    "macc-cad-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("grouptypeChange", this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("grouptypeChange".equals(callBackId) || "grouptypeForbid".equals(callBackId)) {
            final MessageBoxResult result = messageBoxClosedEvent.getResult();
            // A forbidden switch, or a cancelled one, writes the old grouptype back. The changeCol
            // flag must be stored before setValue so that beforePropertyChanged recognises the
            // write.
            if ("grouptypeForbid".equals(callBackId) || MessageBoxResult.Cancel.getValue() == result.getValue()) {
                this.getPageCache().put("changeCol", "false");

                this.getModel().setValue("grouptype",this.getPageCache().get("oldGroupType"));
            } else {
                // An accepted switch empties the product rows, adds a fresh row through newentry,
                // and then applies the grade defaults for alloctype.
                this.getModel().deleteEntryData("entryentity");
                this.getView().invokeOperation("newentry");
                setAllocType();
            }
        }
    }

    // 操作执行前校验
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        // The header id is read once and shared by every reference query below.
        Long id = (Long)this.getModel().getValue("id");

        switch (operateKey) {
            case "deleteentry":
                //产品信息删除校验
                if ((QueryServiceHelper.exists("cad_costobject", new QFilter[] {new QFilter("productgroup", "=", id)}) || QueryServiceHelper.exists("aca_mfgfeebill", new QFilter[] {new QFilter("productgroup", "=", id)})) && "1".equals(this.getModel().getValue("unauditflag"))) {
                    // The check covers the current product row only. It blocks the delete when the
                    // row has a saved id that the stored cad_productintogroup record still holds,
                    // and it lists the referencing cost object bill numbers.
                    int index = getModel().getEntryCurrentRowIndex("entryentity");
                    DynamicObject entryEntity = this.getModel().getEntryRowEntity("entryentity", index);
                    if (entryEntity != null && !CadEmptyUtils.isEmpty(entryEntity.getLong("id"))) {
                        QFilter productQFilter = new QFilter("id", "=", id);
                        productQFilter.and(new QFilter("entryentity.id", "=", entryEntity.getLong("id")));

                        if (QueryServiceHelper.exists("cad_productintogroup", productQFilter.toArray())) {
                            DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "billno",new QFilter[] {new QFilter("productgroup", "=", id)});
                            final StringBuilder sb = new StringBuilder();
                            costObjects.forEach(s -> sb.append(s.getString("billno")).append("；"));

                            this.getView().showMessage(String.format(ResManager.loadKDString("产品组已经被成本核算对象“%s”引用，不能删除产品信息。", "ProductGroupEdit_14",
                                "macc-cad-formplugin"), sb.length() > 0 ? sb.substring(0,sb.length() - 1) : sb));
                            e.setCancel(true);

                        }

                    }
                }
                break;
            case "save":
            case "submit":
            case "submitandnew":
                // 校验核算组织不能为空
                String groupType = (String)this.getModel().getDataEntity().getString("grouptype");
                // Every basis except grouptype 3 needs an accounting org. A missing one cancels
                // the operation and breaks out of the switch, so the later checks are skipped.
                if (!"3".equals(groupType)) {
                    Object org = this.getModel().getValue("calorg");
                    if (org == null) {
                        this.getView().showMessage(ResManager.loadKDString("请选择核算组织。", "ProductGroupEdit_28", "macc-cad-formplugin"));
                        e.setCancel(true);
                        break;
                    }
                }

                // 如果分组依据为主联副
                if ("1".equals(groupType)) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    if (entryEntity.isEmpty()) { break;}
                    // On the main/joint/by basis, stocktype is cleared on each row before the
                    // weight details are checked.
                    for (int i = 0; i < entryEntity.size(); i++) {
                        // 库存类型赋值为空
                        getModel().setValue("stocktype",null, i);

                        // 权重明细为空时则不进行校验
                        for (DynamicObject dynamicObject : entryEntity) {
                            DynamicObjectCollection weightentry = dynamicObject.getDynamicObjectCollection("weightentry");
                            if (weightentry == null || weightentry.isEmpty()) { continue;}
                            // 成本子要素为物料或物料费用类型，不允许录入固定金额
                            StringBuilder message = new StringBuilder();
                            for (DynamicObject weightEntry : weightentry) {
                                BigDecimal bigDecimal = weightEntry.getBigDecimal("fixedamt");
                                String type = weightEntry.getString("subelement.type");
                                String seq = weightEntry.getString("seq");
                                // A weight detail row with a fixed amount and a subelement type of
                                // "001" or "002" (material or material expense) is reported by its
                                // seq. Any report cancels the operation.
                                if(!CadEmptyUtils.isEmpty(bigDecimal) && ("001".equals(type) || "002".equals(type))){
                                    message.append(String.format(ResManager.loadKDString("联产品分配权重明细第%1$s行“成本子要素”为物料或物料费用类型，不允许录入固定金额。%n", "ProductGroupEdit_27", "macc-cad-formplugin"), seq));
                                }
                            }

                            if(!CadEmptyUtils.isEmpty(String.valueOf(message))){
                                this.getView().showMessage(String.valueOf(message));
                                e.setCancel(true);
                            }
                        }
                    }
                }

                // 如果分组方式为等级，则分组属性不能为空
                if ("2".equals(groupType)) {
                    // A grade group needs a grouping field. A missing one cancels the operation
                    // and returns.
                    String groupField = this.getModel().getDataEntity().getString("groupfield");
                    if (CadEmptyUtils.isEmpty(groupField)) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("分组依据为等级时，分组字段不能为空。",
                                "ProductGroupEdit_20",
                                "macc-cad-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    // 当分组属性为二开项时，源单字段不能为空
                    HashSet<String> fields = Sets.newHashSet("bd_invtype", "bd_auxproperty");
                    // A custom grouping field needs a srcfield, and the metadata of
                    // cad_factnedoutputbill must declare that property. A missing property
                    // cancels, and so does a property that is not a basedata type. For example,
                    // naming a plain text property fails the basedata check.
                    if (!fields.contains(groupField)) {
                        String srcField = (String) getModel().getDataEntity().getString("srcfield");
                        if (CadEmptyUtils.isEmpty(srcField)) {
                            this.getView()
                                .showTipNotification(ResManager.loadKDString("当分组字段为二开项时，源单字段不能为空。",
                                    "ProductGroupEdit_21",
                                    "macc-cad-formplugin"));
                            e.setCancel(true);
                            return;
                        }

                        MainEntityType mainEntityType =
                            EntityMetadataCache.getDataEntityType("cad_factnedoutputbill");
                        DynamicProperty property = mainEntityType.getProperty(srcField);
                        if (property == null) {
                            this.getView()
                                .showTipNotification(ResManager.loadKDString("请检查源单字段名称，完工产量归集单中不存在此字段。",
                                    "ProductGroupEdit_22",
                                    "macc-cad-formplugin"));
                            e.setCancel(true);
                            return;
                        }

                        if (!(property instanceof BasedataProp)) {
                            this.getView()
                                .showTipNotification(ResManager.loadKDString("源单字段在完工产量归集单中须为基础资料类型。",
                                    "ProductGroupEdit_23",
                                    "macc-cad-formplugin"));
                            e.setCancel(true);
                        }
                    }
                }

                break;
            case "newweightentry":
                // On grouptype 1, adding weight detail is refused when the current product row is
                // B or C. An empty product type is let through.
                if ("1".equals((String)this.getModel().getValue("grouptype"))) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
                    String product = (String)this.getModel().getValue("producttype", rowIndex);
                    if ("B".equals(product) || "C".equals(product)) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有产品类型为“联产品”时，允许设置联产品分配权重明细。", "ProductGroupEdit_15",
                            "macc-cad-formplugin"));
                        e.setCancel(true);
                    }
                }
                break;
        }
    }

    // 分组依据切换，字段执行隐藏/显示
    private void setFieldMustInput(String groupType) {
            // Switching to grouptype 1 makes producttype and alloctype mandatory, shows the
            // product columns, locks the weight grid until a joint-product row is clicked, and
            // clears groupfield.
            switch (groupType) {
                case "1":
                    ComboEdit productType = this.getControl("producttype");
                    ComboEdit allocType = this.getControl("alloctype");
                    productType.setMustInput(true);
                    allocType.setMustInput(true);

                    setVisible(true, "matversion", "auxpty", "producttype", "alloctype", "productweight");
                    setVisible(false, "groupfield", "groupcategory");
                    setEnable(false, "weightentry","addrow2","insertrow2","delrow2");
                    this.getModel().setValue("groupfield", null);
                    break;
                case "2":
                    setVisible(false, "productweight", "matversion", "auxpty", "producttype", "alloctype");
                    setVisible(true, "groupfield", "groupcategory");
                    break;
                case "3":
                    setVisible(true, "auxpty");
                    setVisible(false, "groupfield", "groupcategory", "productweight");
                    break;
            }

            if("1".equals("grouptype")){
                if ("A".equals("producttype")) {
                    setEnable(true, "weightentry","addrow2","insertrow2","delrow2");
                } else {
                    setEnable(false, "weightentry","addrow2","insertrow2","delrow2");
                }
            }

    }

    private void setAuxVisible(String groupType) {
        // An empty grouping field returns at once without clearing any rows.
        if (CadEmptyUtils.isEmpty(groupType)) {return;}

        // The product rows are emptied, and newentry adds a blank row before auxpty and
        // groupcategory are switched.
        this.getModel().deleteEntryData("entryentity");
        this.getView().invokeOperation("newentry");

        if("bd_auxproperty".equals(groupType)){
            setVisible(true, "auxpty");
            setVisible(false, "groupcategory");
        }else {
            setVisible(false, "auxpty");
            setVisible(true, "groupcategory");
        }


    }

    private void setElement(Object newValue, int index) {
        if(newValue != null){
            // The parent cost element is looked up from cad_elementdetail by the chosen subelement
            // and written to the same weight row. When no match exists, element keeps its old
            // value.
            QFilter subElementIdFilter = new QFilter("subelement","=", ((DynamicObject) newValue).getPkValue());
            DynamicObject elementAndSubelement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{subElementIdFilter});
            if(elementAndSubelement != null){
                this.getModel().setValue("element", elementAndSubelement.getLong("element"), index);
                this.getView().updateView("element", index);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only the first added row is used to find where the rows went.
        int rowIndex = rowDataEntities[0].getRowIndex();

        int insertRow = e.getInsertRow();
        if("2".equals(getModel().getValue("grouptype"))){
            // On a grade group, an inserted row copies the material of the row now below it and
            // defaults to alloctype 2. For example, inserting at row 1 copies from row 2.
            if (insertRow != -1) {
                Object material = getModel().getValue("material", insertRow + 1);
                if(material != null){
                    getModel().setValue("material", material, insertRow);
                    getModel().setValue("alloctype", "2", insertRow);
                }
            }

            // An appended row, where insertRow is -1, copies the material from the row before it.
            // The first row has no predecessor, so it gets nothing.
            if (rowIndex > 0 && insertRow == -1) {
                Object material = getModel().getValue("material", rowIndex - 1);
                if(material != null){
                    getModel().setValue("material", material, rowIndex);
                    getModel().setValue("alloctype", "2", rowIndex);
                }
            }
        }else if("4".equals(getModel().getValue("grouptype"))){
            // On an estimate group, the new row defaults to alloctype 2 (manual) inside init mode,
            // and updateView then pushes the value to the grid.
            this.getModel().beginInit();
            this.getModel().setValue("alloctype","2", rowIndex);
            this.getModel().endInit();
            this.getView().updateView("alloctype", rowIndex);
        }
    }
}
