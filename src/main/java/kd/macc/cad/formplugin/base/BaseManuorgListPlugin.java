/*
 * Hides production-org filters and list columns on a cost list whenever the selected accounting
 * org does not use multiple factories. The page cache holds the chosen org id, the filter mode, a
 * first-load marker and a "notHidden" marker. The last filter-init and column-creation event args
 * are also kept. A search on the org filter, or a refresh operation, updates the cached org and
 * replays those handlers with isDeleteFlag set. That flag is what lets the replays take their
 * special branches.
 */
package kd.macc.cad.formplugin.base;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;

public abstract class BaseManuorgListPlugin extends PermissionListPlugin {
    protected static final Log logger = LogFactory.getLog(BaseManuorgListPlugin.class);
    /**
     * Kept so filterContainerSearchClick can run filterContainerInit again against the newly
     * chosen org.
     */
    protected FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Kept so a search click or a refresh can run beforeCreateListColumns again with the same
     * columns.
     */
    private BeforeCreateListColumnsArgs beforeCreateListColumnsArgs = null;
    protected String ORG_FIELD = "org";
    protected String MANUORG_FIELD = "manuorg";
    /**
     * Page-cache key for the selected accounting org id; "0" is written when the org filter is
     * empty or no org can be offered.
     */
    private static String changeManuorgFlag = "changeManuorgFlag";
    /**
     * Column list returned by the last hiding call; a replay that finds a multi-factory org sets
     * it back on the args.
     */
    private List<IListColumn> iListColumns = null;
    /**
     * True only while a search click or refresh is replaying handlers. It makes
     * filterContainerInit remove manuorg filters again and selects the replay branches in
     * beforeCreateListColumns.
     */
    private Boolean isDeleteFlag = false;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Subclasses that return false from getIsEnableManuorgHidden skip all org caching and
        // hiding in every handler of this class.
        if (!getIsEnableManuorgHidden()) {
            return;
        }
        filterContainerInitArgs = args;
        // fmFlag turns true only when the page-cache value "fm" differs from the one remembered
        // under "filterMode"; the first call just records it.
        boolean fmFlag = false;
        String currentFilterMode = this.getPageCache().get("fm");
        String filterMode = this.getPageCache().get("filterMode");
        if (StringUtils.isEmpty(filterMode)) {
            this.getPageCache().put("filterMode", currentFilterMode);
        } else if (!currentFilterMode.equals(filterMode)) {
            fmFlag = true;
            this.getPageCache().put("filterMode", currentFilterMode);
        }
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();


            // Reread for every column, so once the first org column stores a default, later
            // columns skip the default lookup.
            String orgId = getOrgCache();
            // 设置核算组织条件默认值
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            // Default org when none is cached: no combo items gives "0"; otherwise the form's
            // "org" custom parameter if set, else the first combo item's value.
            if (fieldName.startsWith(String.format("%s.", this.getOrgFileName())) && CadEmptyUtils.isEmpty(orgId)) {
                List<ComboItem> comboItem = getORGComboItemList();
                String defOrg = null;
                if (CadEmptyUtils.isEmpty(comboItem)) {
                    defOrg = "0";
                } else {
                    String pageOrg = getCustomParam("org");
                    if (!CadEmptyUtils.isEmpty(pageOrg)) {
                        defOrg = pageOrg;
                    } else {
                        defOrg = comboItem.get(0).getValue();
                    }
                }
                orgId = defOrg;
                putOrgCache(orgId);
            }
            //在这过滤多余的manuorg
            if (fieldName.startsWith(MANUORG_FIELD + ".")) {
                String useOrg = this.getPageCache().get(changeManuorgFlag);
                //过滤逻辑
                if (StringUtils.isNotBlank(useOrg)) {
                    //第一次加载 或者是通过重置过滤来点击查询的时候 或者manuOrg的回显 导致FilterMode的更改
                    if (this.getPageCache().get("flag") == null || isDeleteFlag || fmFlag) {
                        if (!OrgHelper.isOrgEnableMultiFactory(Long.valueOf(useOrg))) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
        // Records that first load is done, so later ordinary inits keep whatever manuorg filters
        // the platform supplies.
        this.getPageCache().put("flag", "notnull");
    }

    /**
     * Returns the custom parameter as a string, or null when it is missing, empty, or reading it
     * throws (the error is logged).
     */
    protected String getCustomParam(String key) {
        String res = null;
        try {
            Object pageOrg = getView().getFormShowParameter().getCustomParam(key);
            if (pageOrg == null || CadEmptyUtils.isEmpty(pageOrg.toString())) {
                return null;
            }
            res = String.valueOf(pageOrg);
        } catch (Exception ex) {
            logger.error("转换报错：", ex);
        }
        return res;
    }

    /**
     * Hook for subclasses; the default true turns on all the hiding logic.
     */
    protected Boolean getIsEnableManuorgHidden() {
        return true;
    }

    /**
     * Org filter field name, used as the "<name>." prefix in filterContainerInit and as
     * "<name>.id" in filterContainerSearchClick.
     */
    protected String getOrgFileName() {
        return ORG_FIELD;
    }

    private String getOrgCache() {
        String orgId = this.getPageCache().get(changeManuorgFlag);
        return orgId;
    }

    private void putOrgCache(String vals) {
        this.getPageCache().put(changeManuorgFlag, vals);
    }

    private List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems(getBillEntityId(), getView().getFormShowParameter().getAppId());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        if (!getIsEnableManuorgHidden()) {
            return;
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        // Without custom filters the cached org stays as it was and nothing is replayed.
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        Iterator<Map<String, List<Object>>> iterator = customfilter.iterator();
        while (iterator.hasNext()) {
            Map<String, List<Object>> map = iterator.next();
            List<Object> names = map.get("FieldName");
            // Only an entry whose first FieldName is the org id triggers caching and replay.
            if ((String.format("%s.id", this.getOrgFileName())).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                // An org filter with no value caches "0"; otherwise only the first selected value
                // is kept.
                if (CadEmptyUtils.isEmpty(vals)) {
                    putOrgCache("0");
                } else {
                    putOrgCache(String.valueOf(vals.get(0)));
                }
                // The cache is written before both replays because both read the org from it. The
                // flag is cleared afterwards so ordinary events skip the replay branches.
                isDeleteFlag = true;
                if (null != beforeCreateListColumnsArgs) {
                    this.beforeCreateListColumns(beforeCreateListColumnsArgs);
                }
                this.filterContainerInit(this.filterContainerInitArgs);
                isDeleteFlag = false;
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!getIsEnableManuorgHidden()) {
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Refresh replays only the column setup; the filter container is left untouched.
        if ("refresh".equals(operateKey)) {
            isDeleteFlag = true;
            if (null != beforeCreateListColumnsArgs) {
                this.beforeCreateListColumns(beforeCreateListColumnsArgs);
            }
            isDeleteFlag = false;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (!getIsEnableManuorgHidden()) {
            return;
        }
        beforeCreateListColumnsArgs = args;
        String orgId = getOrgCache();
        // Nothing is hidden until some handler has cached an org id.
        if (StringUtils.isNotBlank(orgId)) {
            boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));

            // 1、核算组织不对接多工厂、无需显示业务参数配置中"是否显示生产组织"都隐藏生产组织、成本中心字段
            boolean isHideManuOrg = false;
            String showManuorg = CadBgParamUtils.getCadBgParamForString(BgParamEnum.IS_SHOW_MANUORG.getKey(), "0");
            boolean isShowManuorg = "1".equals(showManuorg);

            // Columns hide only when the org lacks multiple factories and the IS_SHOW_MANUORG
            // parameter is not "1".
            isHideManuOrg = !orgEnableMultiFactory && !(isShowManuorg);

            if (isHideManuOrg) {
                iListColumns = ListViewUtils.hiddenListColumn(args, Sets.newHashSet("manuorg.number", "manuorg.name", "prdorg.number", "prdorg.name"));
                // "N" records that columns were hidden. The replay branches below read it and
                // clear it unless the columns stay hidden.
                this.getPageCache().put("notHidden", "N");
            }

            // Example: org A (single factory) hid the columns and set "N". A search on org B
            // (multi-factory) takes the second branch, sets the kept list back and clears the
            // marker.
            if (isDeleteFlag && isHideManuOrg) {
                ListViewUtils.hiddenListColumn(args, Sets.newHashSet("manuorg.number", "manuorg.name", "prdorg.number", "prdorg.name"));
                this.getPageCache().put("notHidden", "N");
            } else if (isDeleteFlag && orgEnableMultiFactory && "N".equals(this.getPageCache().get("notHidden"))) {
                if (iListColumns != null) {
                    args.setListColumns(iListColumns);
                }
                this.getPageCache().put("notHidden", "");
            } else if (isDeleteFlag) {
                this.getPageCache().put("notHidden", "");
            }
        }
    }



}
