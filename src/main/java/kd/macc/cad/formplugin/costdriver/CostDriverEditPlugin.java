/*
 * Backs the edit form of a cost driver bill. It keeps the model's formula in a form that uses cost
 * driver numbers rather than numeric ids. It also switches the visibility, editability and
 * mandatory flags of related fields as the allocation class, link-resource, related-work and
 * complex-driver switches change. On load, beforeBindData rewrites formula ids to numbers, then
 * afterBindData rebuilds the allocation class choices for the current application and locks
 * fields. Clicking the formula text opens a modal editor with a tree of drivers, and
 * closedCallBack writes the editor's result back. propertyChanged keeps the switches mutually
 * consistent.
 */
package kd.macc.cad.formplugin.costdriver;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.CostDriverEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostDriverEditPlugin extends AbstractBillPlugIn {

    /**
     * Driver number that, when it appears in a formula, makes the costtype field visible and
     * mandatory; it also triggers the costtype default in closedCallBack and is the only number
     * checked by the iscomplexcd case.
     */
    private static final String MATNUM_NUM = "CD_ACA000018_sys";

    /**
     * Second driver number checked with MATNUM_NUM by setCostTypeVisible and closedCallBack, but
     * not by the iscomplexcd case in propertyChanged.
     */
    private static final String STANDARD_COST_ACA_NUM = "CD_ACA000020_sys";

    /**
     * The only allocation classes left visible in the combo when the current application is pct;
     * initEcaApp hides every other item there.
     */
    private static final String[] ENABLE_PROJECT_COST_ALLOC_CLASS = new String[] {
            "COSTCENTER", "COSTOBJECT"
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The formula display field acts as a button, and click opens the formula editor instead
        // of allowing free text.
        this.addClickListeners("formulastr");
        // 成本核算维度字段注册过滤监听事件，控制组织下的成本核算维度
        BasedataEdit costType = this.getControl("costtype");
        // Before the costtype lookup opens, the list is narrowed to the cost types of the bill's
        // create organization. Without an organization, the lookup is cancelled with an error.
        costType.addBeforeF7SelectListener(evt -> {
            // 当前创建组织
            DynamicObject createOrg = this.getModel().getDataEntity().getDynamicObject("createorg");
            // 没有创建组织则不允许选择
            if (createOrg == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u521b\u5efa\u7ec4\u7ec7\u3002",
                        "CostDriverEditPlugin_6", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 根据创建组织获取成本核算维度
            List<Long> costTypeIds = CostTypeHelper.getCostTypeIdsByOrg(createOrg.getLong("id"));
            // 设置过滤
            QFilter idFilter = new QFilter("id", "in", costTypeIds);
            // 添加过滤条件
            List<QFilter> qFilters =
                    ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            // The filter list belongs to the lookup's show parameter, so adding to it narrows the
            // dialog's rows. The cast assumes the lookup opens as a list.
            qFilters.add(idFilter);
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The formula is converted from ids to numbers before binding, so the form shows the
        // number form that the editor tree and the costtype checks expect. Null or id-free
        // formulas come back unchanged.
        String formula = (String) this.getModel().getValue("formula");
        formula = tranFidToNumber(formula);
        this.getModel().setValue("formula", formula);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 新增时设置当前应用标识
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());

        // changeLinkResource writes several fields, so it runs between beginInit and endInit while
        // the view is being prepared.
        this.getModel().beginInit();
        this.changeLinkResource((Boolean) this.getModel().getValue("islinkresource"));
        this.getModel().endInit();
        initEcaApp();
        // String.valueOf turns a missing value into "null", which matches no class, so every
        // switch below stays enabled.
        String allocclass = String.valueOf(this.getModel().getValue("allocclass"));
        // isrelatedwork is disabled for cost object, cost object join, material, material group
        // and process classes. iscomplexcd is disabled only for the two material classes, and
        // islinkresource for those two plus cost object join.
        this.getView().setEnable(!"COSTOBJECTJOIN".equals(allocclass) && !"COSTOBJECT".equals(allocclass)
                && !"MATERIAL".equals(allocclass) && !"MATERIALGROUP".equals(allocclass)
                && !"PROCESS".equals(allocclass), "isrelatedwork");
        this.getView().setEnable(!"MATERIAL".equals(allocclass) && !"MATERIALGROUP".equals(allocclass),
                "iscomplexcd");
        this.getView().setEnable(!"MATERIAL".equals(allocclass) && !"MATERIALGROUP".equals(allocclass)
                && !"COSTOBJECTJOIN".equals(allocclass), "islinkresource");
        // issys is never editable from this form.
        this.getView().setEnable(Boolean.FALSE, "issys");

        // costtype visibility and mandatory flag follow the saved formula; see setCostTypeVisible.
        this.setCostTypeVisible(this.getModel().getDataEntity().getString("formula"));
        // 控制物料分类下拉计算是否显示及可用
        this.setIsMatGroupCal();
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // hasSrcCostDriver marks a driver whose source is the FINISH_INPUT_ACA driver, whether the
        // bill is new as a copy or opened for edit.
        boolean hasSrcCostDriver = Boolean.FALSE;
        // 复制成本动因
        if (OperationStatus.ADDNEW.equals(status) && (param.getCustomParam("copyCostDriverId") != null)) {
            // For a copy, the copied driver's id must equal FINISH_INPUT_ACA and differ from the
            // current bill's id.
            hasSrcCostDriver =
                    CommonConstant.FINISH_INPUT_ACA.compareTo((Long) param.getCustomParam("copyCostDriverId")) == 0
                            && !param.getCustomParam("copyCostDriverId").equals(this.getModel().getValue("id"));
        }
        // 编辑成本动因
        else {
            // When editing, a null srccostdriver means there is no source, so the result is false.
            hasSrcCostDriver =
                    this.getModel().getValue("srccostdriver") != null ? CommonConstant.FINISH_INPUT_ACA.compareTo(
                            (Long) this.getModel().getValue("srccostdriver")) == 0 : Boolean.FALSE;
        }

        // 源动因为“系统内：完工产品”
        if (hasSrcCostDriver) {
            // A driver derived from that source keeps its allocation class and the four switches
            // read-only.
            this.getView().setEnable(Boolean.FALSE,
                    new String[] {"allocclass", "isrelatedwork", "islinkresource", "iscomplexcd", "ismatgroupcal"});
        }
        // 控制成本动因特征是否显示
        boolean showJoin =
                !CadEmptyUtils.isEmpty((Long) this.getModel().getValue("srccostdriver")) && CommonConstant.FINISH_INPUT_ACA
                        .compareTo((Long) this.getModel().getValue("srccostdriver")) == 0;
        if (OperationStatus.ADDNEW.equals(status) && hasSrcCostDriver) {
            this.getModel().setValue("srccostdriver", param.getCustomParam("copyCostDriverId"));
        }
        if (hasSrcCostDriver) {
            showJoin = Boolean.TRUE;
        }
        this.getView().setVisible(showJoin, new String[] {"isjoin", "isweight", "issecond"});
        // Every value set programmatically above is marked as unchanged, so opening the form alone
        // does not leave unsaved changes.
        this.getModel().setDataChanged(false);
    }

    /**
     * 控制物料分类下拉计算是否显示及可用，仅分配层级为物料分类时可用
     */
    private void setIsMatGroupCal() {
        // In the SCA application the field is hidden outright. Elsewhere it is enabled only when
        // the allocation class is MATERIALGROUP.
        if (AppIdHelper.isSCA(this.getView())) {
            this.getView().setVisible(Boolean.FALSE, "ismatgroupcal");
        } else {
            // 类型
            String allocClass = (String) this.getModel().getValue("allocclass");
            boolean isMatGroup = "MATERIALGROUP".equals(allocClass);
            this.getView().setEnable(isMatGroup, "ismatgroupcal");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("formulastr".equals(control.getKey())) {
            String formulaStr = (String) this.getModel().getValue("formulastr");
            // A blank display text clears the stored formula first, so the editor opens empty
            // instead of showing a formula the user has erased.
            if (StringUtils.isBlank(formulaStr)) {
                this.getModel().setValue("formula", null);
            }
            this.showFormulaEdit();
        }
    }

    private void initEcaApp() {
        // The three flags are mutually exclusive, since each compares the same current application
        // number.
        boolean isEca = "eca".equals(AppIdHelper.getCurAppNum(this.getView()));
        boolean isAca = "aca".equals(AppIdHelper.getCurAppNum(this.getView()));
        boolean isPct = "pct".equals(AppIdHelper.getCurAppNum(this.getView()));
        ComboEdit allocClassCom = this.getControl("allocclass");
        // Six classes are listed in this order. Their captions come from resources, and visibility
        // is decided per item below.
        List<Tuple2<String, LocaleString>> allocClassMap = new ArrayList<>(6);
        allocClassMap.add(new Tuple2<>("COSTCENTER",
                new LocaleString(ResManager.loadKDString("\u6210\u672c\u4e2d\u5fc3", "CostDriverEditPlugin_2", "macc-cad-formplugin",
                        new Object[0]))));
        allocClassMap.add(new Tuple2<>("COSTOBJECT",
                new LocaleString(ResManager.loadKDString("\u6210\u672c\u6838\u7b97\u5bf9\u8c61", "CostDriverEditPlugin_4", "macc-cad-formplugin",
                        new Object[0]))));
        allocClassMap.add(new Tuple2<>("MATERIAL",
                new LocaleString(ResManager.loadKDString("\u7269\u6599", "CostDriverEditPlugin_3", "macc-cad-formplugin",
                        new Object[0]))));
        allocClassMap.add(new Tuple2<>("MATERIALGROUP",
                new LocaleString(ResManager.loadKDString("\u7269\u6599\u5206\u7c7b", "CostDriverEditPlugin_5", "macc-cad-formplugin",
                        new Object[0]))));
        allocClassMap.add(new Tuple2<>("PROCESS",
                new LocaleString(ResManager.loadKDString("\u5de5\u5e8f", "CostDriverEditPlugin_7", "macc-cad-formplugin",
                        new Object[0]))));
        allocClassMap.add(new Tuple2<>("COSTOBJECTJOIN",
                new LocaleString(ResManager.loadKDString("\u6210\u672c\u6838\u7b97\u5bf9\u8c61\uff08\u4e3b\u8054\uff09", "CostDriverEditPlugin_9", "macc-cad-formplugin",
                        new Object[0]))));
        List<ComboItem> comboItems = new ArrayList<>(allocClassMap.size());
        for (Tuple2<String, LocaleString> entry : allocClassMap) {
            ComboItem item = new ComboItem();
            item.setValue(entry.t1);
            item.setCaption(entry.t2);
            // MATERIAL is hidden only in eca, and COSTOBJECTJOIN is shown only in aca.
            if ("MATERIAL".equals(entry.t1)) {
                item.setItemVisible(!isEca);
            }
            if ("COSTOBJECTJOIN".equals(entry.t1)) {
                item.setItemVisible(isAca);
            }
            // 项目成本只显示成本中心和成本核算对象
            if (isPct) {
                item.setItemVisible(false);
                for (String enableProjectCostAllocClass : ENABLE_PROJECT_COST_ALLOC_CLASS) {
                    if (enableProjectCostAllocClass.equals(entry.t1)) {
                        item.setItemVisible(true);
                        break;
                    }
                }
            }
            comboItems.add(item);
        }
        allocClassCom.setComboItems(comboItems);
        // eca hides the related-work and link-resource switches. pct hides related-work and
        // ismatgroupcal.
        this.getView().setVisible(!isEca, "isrelatedwork", "islinkresource");
        if (isPct) {
            this.getView().setVisible(false, "isrelatedwork", "ismatgroupcal");
        }
    }

    /**
     * 公式编辑
     */
    private void showFormulaEdit() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // 编码形式的公式
        String formula = (String) this.getModel().getValue("formula");
        // The stored formula is converted to number form again before editing, so the editor
        // receives the same notation as its tree nodes.
        formula = tranFidToNumber(formula);
        // 构造字段列表JSON
        String json = this.buildLeftTree();
        CRFormula formulaObj = new CRFormula();
        formulaObj.setExpression(formula);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("cad_formula");
        formShowParameter.setCustomParam("treenodes", json);
        formShowParameter.setCustomParam("formula", SerializationUtils.toJsonString(formulaObj));
        // The callback key "fillFormula" is the action id that closedCallBack checks when the
        // modal closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "fillFormula"));
        this.getView().showForm(formShowParameter);
    }

    private String tranFidToNumber(String formula) {
        String numberFormula = formula;
        // isNumber stays true when no digit run matched a driver id, and the untouched input is
        // then returned.
        boolean isNumber = true;// 是否已经是编码的情况
        // A null formula becomes an empty string here, skipping all lookups, so the method returns
        // null.
        String split = formula == null ? "" : formula.replaceAll("\\s*", "");// 去除所有空格
        if (StringUtils.isNotEmpty(split)) {
            List<Long> ids = new ArrayList<>();
            // Splitting on each non-digit leaves the digit runs and empty strings between adjacent
            // separators. For example, "1001+1002*2" yields "1001", "1002" and "2", and isInteger
            // drops the empty tokens.
            String[] formulaArr = split.split("\\D");// 提取表达式里的字符串字段ID
            if (formulaArr != null) {
                for (String number : formulaArr) {
                    if (isInteger(number)) {
                        Long id = Long.valueOf(number);// ID转换为LONG型
                        ids.add(id);
                    }
                }
            }
            // All candidate ids are resolved with one query against cad_costdriver. Tokens that
            // are plain numeric literals are queried too and are replaced only if a driver has
            // that id.
            QFilter numberFilter = new QFilter("id", "in", ids);
            DynamicObjectCollection costDriverCollection =
                    QueryServiceHelper.query("cad_costdriver", "id,number", new QFilter[] {numberFilter});
            for (DynamicObject driver : costDriverCollection) {
                for (String fid : formulaArr) {
                    // The match compares the driver's id as text with the token, so "1001" matches
                    // only a driver whose id is exactly 1001.
                    if (fid.equals(driver.getString("id"))) {
                        String number = driver.getString("number");
                        // Because replaceAll changes every occurrence, one matching token per
                        // driver is enough, hence the break. Digits on either side are excluded,
                        // so only whole digit runs are replaced.
                        formula = formula.replaceAll("(?<!\\d)" + fid + "(?!\\d)", number);// 转换ID为编码
                        isNumber = false;
                        break;
                    }
                }
            }
        }
        if (isNumber) {
            return numberFormula;
        }
        return formula;
    }

    /**
     * Returns true only for a non-blank string made entirely of ASCII digits, so signs, decimal
     * points and spaces give false. Callers still parse the result with Long.valueOf.
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        // matches() requires the whole string to match, so "[0-9]*" here means every character is
        // a digit.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    private String buildLeftTree() {
        // 生成动态树
        String rootText =
                ResManager.loadKDString("\u6210\u672c\u52a8\u56e0", "CostDriverEditPlugin_0", "macc-cad-formplugin", new Object[0]);
        // The root node has id "1" and a resource caption. Each child uses the driver number as
        // its id and the name as its text, so choices in the editor insert numbers into the
        // formula.
        TreeNode root = new TreeNode(null, "1", rootText);
        List<TreeNode> childs = new ArrayList<>();
        // Only drivers with enable '1', status 'C' and the same appnum as the form's application
        // are offered.
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter statusFitler = new QFilter("status", "=", 'C');
        QFilter appFilter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
        DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver",
                "name,number", new QFilter[] {enableFilter, statusFitler, appFilter});

        // 添加成本动因树结点
        for (DynamicObject costDriver : costDrivers) {
            String number = costDriver.getString("number");
            String name = costDriver.getString("name");
            TreeNode treeNode = new TreeNode(root.getId(), number, name);
            childs.add(treeNode);
        }
        root.addChildren(childs);
        // The root is expanded so every driver is visible when the editor opens.
        root.setExpend(Boolean.TRUE);
        String json = SerializationUtils.toJsonString(root);
        return json;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("fillFormula".equals(actionId)) {
            String formulaJSON = (String) closedCallBackEvent.getReturnData();
            // Empty return data, as when the editor is closed without confirming, leaves the model
            // untouched.
            if (StringUtils.isNotEmpty(formulaJSON)) {
                CRFormula formulaObj = SerializationUtils.fromJsonString(formulaJSON, CRFormula.class);
                // A missing formula object or a null expression also returns early. An
                // empty-string expression passes through and clears the formula.
                if ((formulaObj == null) || (formulaObj.getExpression() == null)) {
                    return;
                }
                String expression = formulaObj.getExpression();
                // Visibility is updated before the model is written, so costtype is shown and
                // mandatory before a default is assigned to it.
                this.setCostTypeVisible(expression);
                if (!StringUtils.isEmpty(expression) && (expression.contains(MATNUM_NUM)
                        || expression.contains(STANDARD_COST_ACA_NUM))) {
                    // 获取当前组织
                    DynamicObject createOrg = this.getModel().getDataEntity().getDynamicObject("createorg");
                    // 有创建组织，根据创建组织找成本核算维度
                    if (createOrg != null) {
                        // costtype is prefilled only when the create organization has exactly one
                        // cost type. With zero or several, the field is left for the user to
                        // choose.
                        List<Long> ids = CostTypeHelper.getCostTypeIdsByOrg(createOrg.getLong("id"));
                        // 如果找到唯一的成本核算维度，则给它赋默认值。
                        if (ids != null && ids.size() == 1) {
                            this.getModel().setValue("costtype", ids.get(0));
                        }
                    }
                }
                // formula holds the editor's expression in number form, and formulastr holds its
                // display text from getExprTran.
                this.getModel().setValue("formula", expression);
                this.getModel().setValue("formulastr", formulaObj.getExprTran());
            }
        }
    }

    /**
     * 设置成本核算维度是否显示
     * 
     * @param expression
     */
    private void setCostTypeVisible(String expression) {
        // 公式使用了物料数量或标准成本动因时显示成本核算维度
        if (!StringUtils.isEmpty(expression) && (expression.contains(MATNUM_NUM)
                || expression.contains(STANDARD_COST_ACA_NUM))) {
            // Visibility and the mandatory flag change together, so a hidden costtype never blocks
            // saving.
            this.getView().setVisible(true, "costtype");
            BasedataEdit costType = this.getControl("costtype");
            costType.setMustInput(true);
        } else {
            this.getView().setVisible(false, "costtype");
            BasedataEdit costType = this.getControl("costtype");
            costType.setMustInput(false);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change row is read, which is enough for these header fields.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (name) {
            // 数据关联作业活动
            case "isrelatedwork":
                Boolean isrelatedwork = (Boolean) newValue;
                // 复杂动因是否勾选
                boolean iscomplexcd = this.getModel().getDataEntity().getBoolean("iscomplexcd");
                // Related work and a complex driver exclude each other. Turning related work on
                // clears the complex flag and both formula fields.
                if (isrelatedwork && iscomplexcd) {
                    // 如果勾选关联作业，且勾选是复杂动因，则清空复杂动因和动因公式
                    this.getModel().setValue("iscomplexcd", Boolean.FALSE);
                    this.getModel().setValue("formula", null);
                    this.getModel().setValue("formulastr", null);
                }
                // 是否数据关联作业活动
                if (!isrelatedwork) {
                    this.getModel().setValue("workactivity", null);
                } else {
                    this.getModel().setValue("islinkresource", Boolean.FALSE);
                }
                break;
            // 复杂动因
            case "iscomplexcd":
                Boolean complexcd = (Boolean) newValue;
                // A complex driver turns off related work and resource linking and clears the work
                // activity. costtype is shown only when the formula contains MATNUM_NUM.
                if (complexcd) {
                    this.getModel().setValue("isrelatedwork", Boolean.FALSE);
                    this.getModel().setValue("workactivity", null);
                    this.getModel().setValue("islinkresource", Boolean.FALSE);

                    // 如果公式使用物料则显示成本核算维度。
                    String formula = this.getModel().getDataEntity().getString("formula");
                    if (!CadEmptyUtils.isEmpty(formula) && formula.contains(MATNUM_NUM)) {
                        this.getView().setVisible(true, "costtype");
                    }
                } else {
                    this.getView().setVisible(false, "costtype");
                }
                break;
            case "appnum":
                // A change of appnum is not counted as a user edit.
                this.getModel().setDataChanged(false);
                break;
            // 是否关联资源
            case "islinkresource":
                this.changeLinkResource((Boolean) newValue);
                break;
            // 匹配方式
            case "matchpattern":
                this.changeMatchPattern(String.valueOf(newValue));
                break;
            // 是否特征
            case "isjoin":
                // These two cases keep one rule: isweight true implies isjoin true. Clearing
                // isjoin clears isweight, and setting isweight sets isjoin.
                if (!(Boolean) newValue) {
                    this.getModel().setValue("isweight", Boolean.FALSE);
                }
                break;
            // 是否权重
            case "isweight":
                if ((Boolean) newValue) {
                    this.getModel().setValue("isjoin", Boolean.TRUE);
                }
                break;
            case "allocclass":
                // The unboxing assumes isrelatedwork holds a non-null Boolean.
                Boolean isrelatedwork1 = (Boolean) this.getModel().getValue("isrelatedwork");
                String newValueStr = String.valueOf(newValue);
                // 勾选关联作业时，不允许选择成本核算对象或工序
                if (isrelatedwork1) {
                    // For example, with related work on, choosing PROCESS shows a tip and restores
                    // oldValue. Writing in init mode keeps the restore from re-entering this case,
                    // and the return leaves field states as they were for the old class.
                    if ("COSTOBJECT".equals(newValueStr) || "COSTOBJECTJOIN".equals(newValueStr)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString(
                                        "\u5206\u914d\u5c42\u7ea7\u4e3a\u201c\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u201d\u65f6\u65e0\u6cd5\u5173\u8054\u4f5c\u4e1a\u6d3b\u52a8\uff0c\u8bf7\u5148\u5173\u95ed\u4f5c\u4e1a\u6d3b\u52a8\u5f00\u5173\u518d\u8fdb\u884c\u64cd\u4f5c\u3002",
                                        "CostDriverEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                        this.getModel().beginInit();
                        this.getModel().setValue("allocclass", oldValue);
                        this.getModel().endInit();
                        return;
                    } else if ("PROCESS".equals(newValueStr)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("\u5206\u914d\u5c42\u7ea7\u4e3a\u201c\u5de5\u5e8f\u201d\u65f6\u4e0d\u5141\u8bb8\u5173\u8054\u4f5c\u4e1a\u6d3b\u52a8\uff0c\u8bf7\u5148\u5173\u95ed\u201c\u5173\u8054\u4f5c\u4e1a\u201d\u518d\u8fdb\u884c\u64cd\u4f5c\u3002",
                                        "CostDriverEditPlugin_8", "macc-cad-formplugin", new Object[0]));
                        this.getModel().beginInit();
                        this.getModel().setValue("allocclass", oldValue);
                        this.getModel().endInit();
                        return;
                    }
                }
                // Material and material group classes disable and clear related work, resource
                // linking and the complex flag, and hide costtype. The enable rules mirror those
                // in afterBindData.
                boolean isMaterial = "MATERIAL".equals(newValueStr) || "MATERIALGROUP".equals(newValueStr);
                // 控制关联作业、复杂动因和关联资源字段可用性
                this.getView().setEnable((!"COSTOBJECTJOIN".equals(newValueStr) && !"COSTOBJECT".equals(newValueStr)
                                && !isMaterial) && !"PROCESS".equals(newValueStr),
                                "isrelatedwork");
                this.getView().setEnable(!isMaterial, "iscomplexcd");
                this.getView().setEnable(!isMaterial && !"COSTOBJECTJOIN".equals(newValueStr), "islinkresource");
                if (isMaterial) {
                    this.getModel().setValue("isrelatedwork", Boolean.FALSE);
                    this.getModel().setValue("islinkresource", Boolean.FALSE);
                    this.getModel().setValue("iscomplexcd", Boolean.FALSE);
                    this.getView().setVisible(false, "costtype");
                }

                // 物料分类启用下拉计算
                boolean isMatGroup = "MATERIALGROUP".equals(newValueStr);
                // ismatgroupcal is set true only for MATERIALGROUP and reset to false for any
                // other class, even in SCA where the field is hidden and its enablement is left
                // alone.
                this.getModel().setValue("ismatgroupcal", isMatGroup);
                if (!AppIdHelper.isSCA(this.getView())) {
                    this.getView().setEnable(isMatGroup, "ismatgroupcal");
                }
                break;
            default:
                break;
        }

    }

    private void changeMatchPattern(String newValueMatch) {
        // Visibility is set first and clears the hidden field's value. Then resource, a
        // multi-select lookup, and resourcetype are made mandatory only for their own pattern.
        setVisibleFileName(newValueMatch);
        // 根据匹配方式改变"资源" 资源类型的字段必录性
        setFileMustInputMul(CostDriverEnum.PATTERN_RESOURCE.getValue().equals(newValueMatch), "resource");
        setFileMustInput(CostDriverEnum.PATTERN_RESOURCETYPE.getValue().equals(newValueMatch), "resourcetype");
    }

    /**
     * 是否关联资源
     * 
     * @param newValue
     */
    private void changeLinkResource(Boolean newValue) {
        // matchpattern and matchreport are mandatory exactly when resources are linked.
        setFileMustInput(newValue, "matchpattern");
        setFileMustInput(newValue, "matchreport");
        if (newValue) {
            this.getView().setVisible(true, "matchpattern", "matchreport");
            Object matchpattern = this.getModel().getValue("matchpattern");
            // 设置默认值为“匹配资源”
            if (matchpattern == null || "".equals(matchpattern)) {
                this.getModel().setValue("matchpattern", CostDriverEnum.PATTERN_RESOURCE.getValue());
            } else {
                // 根据匹配方式改变"资源" 资源类型的字段必录性
                setFileMustInputMul(CostDriverEnum.PATTERN_RESOURCE.getValue().equals(matchpattern), "resource");
                setFileMustInput(CostDriverEnum.PATTERN_RESOURCETYPE.getValue().equals(matchpattern), "resourcetype");
            }
            // A still-missing pattern becomes "null", which falls to the branch that hides and
            // clears both resource fields.
            setVisibleFileName(String.valueOf(this.getModel().getValue("matchpattern")));
            // Linking resources excludes related work and complex drivers, so both are switched
            // off and the formula fields are cleared.
            this.getModel().setValue("isrelatedwork", Boolean.FALSE);
            this.getModel().setValue("iscomplexcd", Boolean.FALSE);
            this.getModel().setValue("formula", null);
            this.getModel().setValue("formulastr", null);
            this.getView().updateView("matchpattern");
        } else {
            // 不关联资源
            this.getView().setVisible(false, "matchpattern", "matchreport", "resource", "resourcetype");
            this.getModel().beginInit();
            this.getModel().setValue("matchpattern", CostDriverEnum.PATTERN_RESOURCE.getValue());
            this.getModel().setValue("resource", null);
            this.getModel().setValue("resourcetype", null);
            this.getModel().setValue("matchreport", CostDriverEnum.MATCH_TOTAL.getValue());
            this.getModel().endInit();
            // 设置成不必录
            setFileMustInputMul(false, "resource");
            setFileMustInput(false, "resourcetype");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 公式显示文本为空时清空公式
        String formulaStr = (String) this.getModel().getValue("formulastr");
        if (StringUtils.isBlank(formulaStr)) {
            this.getModel().setValue("formula", null);
        }
        super.beforeDoOperation(args);

    }

    /**
     * 设置必录字段
     * 
     * @param mustInput
     * @param fileName
     */
    private void setFileMustInput(Boolean mustInput, final String fileName) {
        // The null check skips keys that have no control on this form.
        ComboEdit matchpatternEdit = this.getView().getControl(fileName);
        if (matchpatternEdit != null) {
            matchpatternEdit.setMustInput(mustInput);
        }
    }

    private void setFileMustInputMul(Boolean mustInput, final String fileName) {
        MulBasedataEdit matchpatternEdit = this.getView().getControl(fileName);
        if (matchpatternEdit != null) {
            matchpatternEdit.setMustInput(mustInput);
        }
    }

    /**
     * 设置是否显示对应匹配字段 以及赋空值
     * @param newValue
     */
    private void setVisibleFileName(String newValue) {
        // Exactly one of resource and resourcetype stays visible for a known pattern, and the
        // hidden one is cleared so a stale value is not saved. Any other pattern hides and clears
        // both.
        if (CostDriverEnum.PATTERN_RESOURCE.getValue().equals(newValue)) {
            this.getView().setVisible(true, "resource");
            this.getView().setVisible(false, "resourcetype");
            this.getModel().setValue("resourcetype", null);
        } else if (CostDriverEnum.PATTERN_RESOURCETYPE.getValue().equals(newValue)) {
            this.getView().setVisible(false, "resource");
            this.getModel().setValue("resource", null);
            this.getView().setVisible(true, "resourcetype");
        } else {
            this.getView().setVisible(false, "resource", "resourcetype");
            this.getModel().setValue("resource", null);
            this.getModel().setValue("resourcetype", null);
        }
    }
    
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // Each imported row is stamped with the current application number, replacing any appnum
        // given in the source data.
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
    }

}
