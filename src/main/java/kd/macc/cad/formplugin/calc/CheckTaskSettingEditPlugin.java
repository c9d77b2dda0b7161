/*
 * Lists the validity check items enabled for a calculation type in an entry grid, and starts a
 * check run with the items the user leaves ticked. When a new record is created,
 * afterCreateNewData reads the calType and calcParam custom params. It filters cad_checktask
 * records by app id and by caltype, then copies each enabled entry into the grid as a ticked row.
 * Toolbar clicks tick all rows, untick all rows, or call doCheck. doCheck collects the ticked ids,
 * rebuilds the parameter object for the calType, opens the matching floating progress form and
 * writes an operation log. Both paths need calType and calcParam in the form's show parameters.
 */
package kd.macc.cad.formplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.log.api.ILogService;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @Description 勾选合法性检查项
 **/
public class CheckTaskSettingEditPlugin extends AbstractBillPlugIn{

    /**
     * Only doCheck uses this service, to pass it to WriteLogUtils.writeLog after a check is
     * launched.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars are registered, so selectall, cancelselectall and btnstart reach itemClick
        // whichever toolbar holds the button.
        addItemClickListeners("toolbarap", "advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String calType = (String) this.getView().getFormShowParameter().getCustomParam("calType");
        // calcParam must be present, because toString is called on it without a null check.
        String paraJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
        // The JSON is read as StandCostCalcParam whatever the calType is. Here only its
        // isOnlyConfigCalc and isOnlyNoneConfigCalc flags are used, to choose the caltype filter
        // below.
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) SerializationUtils.fromJsonString(paraJS, StandCostCalcParam.class);
        QFilter filter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
        //配置计算
        if(standCostCalcParam.isOnlyConfigCalc()){
            filter.and(new QFilter("caltype", "in", new String[]{
                    calType + "_sale"
            }));
            //普通计算
        }else if(standCostCalcParam.isOnlyNoneConfigCalc()){
            // Only plain calculation: caltype must equal calType exactly, so "_sale" tasks are
            // left out.
            filter.and(new QFilter("caltype", "=", calType));
            //配置和普通计算
        }else{
          //完工、期末、期末终端计算另外处理
            if("sca_finishcalwizards".equals(calType) || "sca_wipcalwizards".equals(calType) || "aca_terminalcalwizards".equals(calType)  ){
                JSONObject jsonObject = JSONObject.fromObject(paraJS);
                boolean isEliminPrice = false;
                // If calcParam has no costaccount key, isEliminPrice stays false and the plain
                // calType filter is used.
                if(jsonObject.containsKey("costaccount")){
                    Long costaccount = jsonObject.getLong("costaccount");
                    isEliminPrice = GroupCostHelper.isEliminPrice(costaccount);
                }
                if(isEliminPrice){
                    filter.and(new QFilter("caltype", "=", calType + "_gp"));
                }else{
                    filter.and(new QFilter("caltype", "=",  calType ));
                }
            }else{
                // Mixed calculation for other types matches both variants. For example,
                // "sca_differencecalcwizards" matches itself and "sca_differencecalcwizards_sale".
                filter.and(new QFilter("caltype", "in", new String[]{
                        calType,
                        calType + "_sale"
                }));
            }
        }
        // Only the entry fields used below are loaded, sorted by entry seq ascending. Rows are
        // appended task by task in that order. If the same check item appears in several matching
        // tasks, it appears as several rows.
        DynamicObject[] tasksArray = BusinessDataServiceHelper.load("cad_checktask",
                "entryentity.seq,entryentity.checkitem,entryentity.isenable,entryentity.level", new QFilter[]{
                        filter
                }, "entryentity.seq asc");
        for (DynamicObject task : tasksArray) {
            DynamicObjectCollection taskEntryEntity = task.getDynamicObjectCollection("entryentity");
            if (CadEmptyUtils.isEmpty(taskEntryEntity)) {
                continue;
            }
            for (DynamicObject taskEntry : taskEntryEntity) {
                // Disabled entries are skipped. Each enabled entry becomes a new row that starts
                // ticked, with its level copied as a string.
                if (taskEntry.getBoolean("isenable")) {
                    DynamicObject row = entryEntity.addNew();
                    row.set("checkitem", taskEntry.get("checkitem"));
                    row.set("ischeck", true);
                    row.set("level", taskEntry.getString("level"));
                }else{
                    continue;
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Any other toolbar key falls to default and does nothing.
        switch(itemKey){
            case "selectall":
                setAllCheck(true);
                break;
            case "cancelselectall":
                setAllCheck(false);
                break;
            case "btnstart":
                doCheck();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the check run for the current calType from the ticked rows. It stops with a tip when
     * there is nothing to check, or when buildCalcParam does not know the calType.
     */
    private void doCheck() {
        String calType = (String) this.getView().getFormShowParameter().getCustomParam("calType");
        String paraJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // There are two guards that show the same tip: the grid has no rows, or every row is
        // unticked.
        if(CadEmptyUtils.isEmpty(entryEntity)){
            this.getView().showTipNotification(ResManager.loadKDString("当前没有需要检查的合法性检查项。", "CheckTaskSettingEditPlugin_0", "macc-cad-formplugin", new Object[0]));
            return;
        }else{
            // A set removes duplicates, so an item that sits in several ticked rows is checked
            // once.
            Set<Long> checkItemIds = new HashSet<>(16);
            entryEntity.forEach(entry ->{
                if(entry.getBoolean("ischeck")){
                    checkItemIds.add(entry.getLong("checkitem.id"));
                }
            });
            if(CadEmptyUtils.isEmpty(checkItemIds)){
                this.getView().showTipNotification(ResManager.loadKDString("当前没有需要检查的合法性检查项。",
                        "CheckTaskSettingEditPlugin_0",
                        "macc-cad-formplugin", new Object[0]));
                return;
            }
            String opType = ResManager.loadKDString("合法性检查", "CheckTaskSettingEditPlugin_1", "macc-cad-formplugin", new Object[0]);
            // checkType stays null if calType matches none of the branches below, and the log call
            // at the end then receives null.
            String checkType = null;
            //构建计算参数对象
            Object params = buildCalcParam(paraJS, calType);
            // buildCalcParam returns null only for a calType it does not handle. In that case no
            // form opens and no log is written.
            if (params == null) {
                return;
            }
            FormShowParameter lsp = new FormShowParameter();
            // Every branch puts the ticked ids into the parameter object, opens a floating form,
            // and sets checkType for the log. Only some branches also create a task or report
            // record.
            if ("cad_stdcalcnew".equals(calType)) {
                //标准成本计算
                StandCostCalcParam standCostCalcParam = (StandCostCalcParam) params;
                standCostCalcParam.setCheckItemIdSet(checkItemIds);
                lsp.setFormId("cad_taskprogresss");
                lsp.setCustomParam("calcParam", standCostCalcParam);
                lsp.getOpenStyle().setShowType(ShowType.Floating);
                // No task record is created here for standard cost; the id set travels to
                // cad_taskprogresss inside the StandCostCalcParam object itself.
                this.getView().showForm(lsp);
                checkType = ResManager.loadKDString("卷算合法性检查",
                        "CheckTaskSettingEditPlugin_2",
                        "macc-cad-formplugin", new Object[0]);
            } else if("cad_costupdatenew".equals(calType)){
                UpdateParam updateParam = (UpdateParam) params;
                updateParam.setCheckItemIds(checkItemIds);
                checkType = ResManager.loadKDString("更新合法性检查报告",
                        "CheckTaskSettingEditPlugin_8",
                        "macc-cad-formplugin", new Object[0]);
                // The task is created before the form opens, so the progress form receives the new
                // taskId inside updateParam.
                Long taskId = TaskServiceHelper.createTask(updateParam.getSrcCostTypeId(), checkType);
                updateParam.setTaskId(taskId);
                lsp.setFormId("cad_costupdateprogress");
                lsp.setCustomParam("params", updateParam);
                lsp.getOpenStyle().setShowType(ShowType.Floating);
                lsp.setShowTitle(false);
                this.getView().showForm(lsp);
            } else if ("sca_finishcalwizards".equals(calType)) {
                JSONObject jsonObject = (JSONObject) params;
                // With json-lib, accumulate adds the key, or turns the value into an array if
                // checkItemList already exists in calcParam.
                jsonObject.accumulate("checkItemList", checkItemIds);
                // The check report is created before the task record. This branch differs from the
                // sca_wipcalwizards branch only in this "2" flag (that branch passes "1") and in
                // the title.
                Long checkReport = CalcCheckHelper.initFinWipCalcCheckReport(jsonObject,"2",new Date());
                //完工计算
                checkType = ResManager.loadKDString("完工产品结算合法性检查",
                        "CheckTaskSettingEditPlugin_3",
                        "macc-cad-formplugin", new Object[0]);
                // The same task record id is passed below as both taskConfigId and taskRecordId.
                Long taskRecordId = CalcCheckHelper.initTaskRecord(checkType, new ArrayList<>(checkItemIds),
                        calType,
                        this.getView().getFormShowParameter().getAppId());
                lsp.setFormId("sca_taskrunning");
                // For the JSON-based types, calcParam is passed as a string. The standard cost
                // branch passes an object instead.
                lsp.setCustomParam("calcParam", jsonObject.toString());
                lsp.setCustomParam("taskConfigId", taskRecordId);
                lsp.setCustomParam("taskRecordId", taskRecordId);
                lsp.setCustomParam("checkReportId", checkReport);
                lsp.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().showForm(lsp);
            } else if ("sca_wipcalwizards".equals(calType)) {
                JSONObject jsonObject = (JSONObject) params;
                jsonObject.accumulate("checkItemList", checkItemIds);
                Long checkReport = CalcCheckHelper.initFinWipCalcCheckReport(jsonObject,"1",new Date());
                //期末计算
                checkType = ResManager.loadKDString("期末成本计算合法性检查",
                        "CheckTaskSettingEditPlugin_4",
                        "macc-cad-formplugin", new Object[0]);
                Long taskRecordId = CalcCheckHelper.initTaskRecord(checkType,
                        new ArrayList<>(checkItemIds), calType, this.getView().getFormShowParameter().getAppId());
                lsp.setFormId("sca_taskrunning");
                lsp.setCustomParam("calcParam", jsonObject.toString());
                lsp.setCustomParam("taskConfigId", taskRecordId);
                lsp.setCustomParam("taskRecordId", taskRecordId);
                lsp.setCustomParam("checkReportId", checkReport);
                lsp.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().showForm(lsp);
            }else if("sca_differencecalcwizards".equals(calType)){
                JSONObject jsonObject = (JSONObject) params;
                jsonObject.accumulate("checkItemList", checkItemIds);
                //差异分摊
                checkType = ResManager.loadKDString("差异分摊计算合法性检查",
                        "CheckTaskSettingEditPlugin_5",
                        "macc-cad-formplugin", new Object[0]);
                // Unlike the completion and WIP branches, the difference report receives the
                // checkType title rather than a numeric flag.
                Long checkReport = CalcCheckHelper.initDiffCalcCheckReport(jsonObject, checkType, new Date());
                Long taskRecordId = CalcCheckHelper.initTaskRecord(checkType,
                        new ArrayList<>(checkItemIds),calType,
                        this.getView().getFormShowParameter().getAppId());
                lsp.setFormId("sca_difftaskrunning");
                lsp.setCustomParam("calcParam", jsonObject.toString());
                lsp.setCustomParam("taskConfigId", taskRecordId);
                lsp.setCustomParam("taskRecordId", taskRecordId);
                lsp.setCustomParam("checkReportId", checkReport);
                lsp.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().showForm(lsp);
            }else if("sca_factcostreduction".equals(calType)){
                JSONObject jsonObject = (JSONObject) params;
                jsonObject.accumulate("checkItemList", checkItemIds);
                //实际成本还原
                checkType = ResManager.loadKDString("实际成本还原计算合法性检查",
                        "CheckTaskSettingEditPlugin_6",
                        "macc-cad-formplugin", new Object[0]);
                // The cost reduction report is built from the JSON and the current date only.
                Long checkReport = CalcCheckHelper.initReductCalcCheckReport(jsonObject, new Date());
                Long taskRecordId = CalcCheckHelper.initTaskRecord(checkType,
                        new ArrayList<>(checkItemIds),calType,
                        this.getView().getFormShowParameter().getAppId());
                lsp.setFormId("sca_costredtaskrunning");
                lsp.setCustomParam("calcParam", jsonObject.toString());
                lsp.setCustomParam("taskConfigId", taskRecordId);
                lsp.setCustomParam("taskRecordId", taskRecordId);
                lsp.setCustomParam("checkReportId", checkReport);
                lsp.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().showForm(lsp);
            }else if("aca_terminalcalwizards".equals(calType)){
                JSONObject jsonObject = (JSONObject) params;
                jsonObject.accumulate("checkItemList", checkItemIds);
                //期末计算
                checkType = ResManager.loadKDString("期末成本计算合法性检查",
                        "CheckTaskSettingEditPlugin_4",
                        "macc-cad-formplugin", new Object[0]);
                // No check report is created for this type, so the form gets no checkReportId
                // param.
                Long taskRecordId = CalcCheckHelper.initTaskRecord(checkType,
                        new ArrayList<>(checkItemIds), calType,
                        this.getView().getFormShowParameter().getAppId());
                lsp.setFormId("aca_taskrunning");
                lsp.setCustomParam("calcParam", jsonObject.toString());
                lsp.setCustomParam("taskConfigId", taskRecordId);
                lsp.setCustomParam("taskRecordId", taskRecordId);
                lsp.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().showForm(lsp);
                //项目成本结转
            }else if("pct_costranswizards".equals(calType)){
                JSONObject jsonObject = (JSONObject) params;
                jsonObject.accumulate("checkItemList", checkItemIds);
                checkType = ResManager.loadKDString("项目成本结转合法性检查",
                        "CheckTaskSettingEditPlugin_9",
                        "macc-cad-formplugin", new Object[0]);
                Long taskRecordId = CalcCheckHelper.initTaskRecord(checkType,
                        new ArrayList<>(checkItemIds), calType,
                        this.getView().getFormShowParameter().getAppId());
                // Like the terminal branch above, project cost transfer creates only a task record
                // and passes no checkReportId.
                lsp.setFormId("pct_costtaskrunning");
                lsp.setCustomParam("calcParam", jsonObject.toString());
                lsp.setCustomParam("taskConfigId", taskRecordId);
                lsp.setCustomParam("taskRecordId", taskRecordId);
                lsp.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().showForm(lsp);
                //项目期末结算
            }else if("pct_terminalcalwizards".equals(calType)){
                JSONObject jsonObject = (JSONObject) params;
                jsonObject.accumulate("checkItemList", checkItemIds);
                // This uses the same resource key and title as pct_costranswizards, so both
                // project branches log the same checkType.
                checkType = ResManager.loadKDString("项目成本结转合法性检查",
                        "CheckTaskSettingEditPlugin_9",
                        "macc-cad-formplugin", new Object[0]);
                Long taskRecordId = CalcCheckHelper.initTaskRecord(checkType,
                        new ArrayList<>(checkItemIds), calType,
                        this.getView().getFormShowParameter().getAppId());
                lsp.setFormId("pct_taskrunning");
                lsp.setCustomParam("calcParam", jsonObject.toString());
                lsp.setCustomParam("taskConfigId", taskRecordId);
                lsp.setCustomParam("taskRecordId", taskRecordId);
                lsp.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().showForm(lsp);
            }
            // Runs once after whichever branch ran, and logs against the cad_checktasksetting form
            // with the current model.
            WriteLogUtils.writeLog(logService, RequestContext.get(),
                    opType, checkType, "cad_checktasksetting", getModel());
        }

    }

    /**
     * Turns the calcParam JSON into the object that doCheck expects for each calType: a typed
     * StandCostCalcParam or UpdateParam, or the parsed JSONObject with extra keys added. Any other
     * calType yields null.
     */
    private Object buildCalcParam(String cparaJS, String calType) {
        //构建计算参数对象
        JSONObject jsonObject = JSONObject.fromObject(cparaJS);
        switch(calType){
            case "cad_stdcalcnew":
                StandCostCalcParam standCostCalcParam = (StandCostCalcParam) SerializationUtils.fromJsonString(cparaJS, StandCostCalcParam.class);
                // matids is read again through getMaterialGroupIds, so the parameter holds a List
                // of Long built straight from the JSON array.
                if (jsonObject.containsKey("matids")) {
                    standCostCalcParam.setMatids(getMaterialGroupIds(jsonObject.getJSONArray("matids")));
                }
                return standCostCalcParam;
            case "sca_finishcalwizards":
                // checkConfigId is taken from the page cache. The completion and WIP types also
                // get calType and checkMode 1, while the difference type gets checkMode without
                // calType.
                jsonObject.accumulate("checkConfigId", getPageCache().get("checkConfigId"));
                jsonObject.accumulate("checkMode", 1);
                jsonObject.accumulate("calType", calType);
                return jsonObject;
            case "sca_wipcalwizards":
                jsonObject.accumulate("checkConfigId", getPageCache().get("checkConfigId"));
                jsonObject.accumulate("checkMode", 1);
                jsonObject.accumulate("calType", calType);
                return jsonObject;
            case "sca_differencecalcwizards":
                jsonObject.accumulate("checkConfigId", getPageCache().get("checkConfigId"));
                jsonObject.accumulate("checkMode", 1);
                return jsonObject;
            case "sca_factcostreduction":
                // The reduction, terminal and project types get only checkMode 1 before being
                // returned.
                jsonObject.accumulate("checkMode", 1);
                return jsonObject;
            case "aca_terminalcalwizards":
                jsonObject.accumulate("checkMode", 1);
                return jsonObject;

            case "pct_costranswizards":
                jsonObject.accumulate("checkMode", 1);
                return jsonObject;
            case "pct_terminalcalwizards":
                jsonObject.accumulate("checkMode", 1);
                return jsonObject;
                //更新合法性检查
            case "cad_costupdatenew":
                UpdateParam updateParam =
                        (UpdateParam) SerializationUtils.fromJsonString(cparaJS,
                        UpdateParam.class);

                // The update parameter is marked with op mode "1" before doCheck adds the check
                // item ids and a task id.
                updateParam.setOpMode("1");
                return updateParam;
        }
        // The null result tells doCheck to stop without opening a form.
        return null;
    }

    /**
     * 处理物料id信息
     */
    private List<Long> getMaterialGroupIds(JSONArray idArray){
        // Returns a new mutable list, so callers can use it even for missing input.
        List<Long> ids = new ArrayList<>(10);
        // A null or empty array gives an empty list. Otherwise each element is read with getLong
        // in order, so [101, 102] becomes [101, 102].
        if(idArray == null || idArray.size() < 1){
            return ids;
        }else{
            for(int index = 0; index < idArray.size();index++){
                ids.add(idArray.getLong(index));
            }
            return ids;
        }
    }

    /**
     * Sets ischeck on every grid row to the given value. The Boolean is unboxed by set, so callers
     * pass only true or false.
     */
    private void setAllCheck(Boolean isSetAllCheck) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        for(int i = 0; i < entryEntity.size(); ++i) {
            DynamicObject object = (DynamicObject)entryEntity.get(i);
            object.set("ischeck", isSetAllCheck);
        }

        // Refreshes the grid so the tick boxes on screen show the new model values.
        this.getView().updateView("entryentity");
    }
}
