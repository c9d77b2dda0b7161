/*
 * Serves as the result page shown after a standard cost roll-up. It fills its cost type, check
 * task and task fields and its four count labels from the custom parameters it was opened with.
 * Its buttons open the calculation record of the task or of the check task, or one of four
 * standard cost reports. For the reports, it queries the roll-up results stored under the task and
 * passes the material, configured code and track number ids it finds to the report as custom
 * parameters.
 */
package kd.macc.cad.formplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class StandCostCalResultPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here has a branch in click; a key added here without a branch there
        // falls through to the default and does nothing.
        this.addClickListeners("btncaclresutl","btncheckresutl", "btnstdcostrpt", "btnfinalstdrpt", "btnfinalstdanalysisrpt","btnstdcostlevelrpt");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case "btncaclresutl":
                openCalcResultList();
                break;
            case "btncheckresutl":
                openCheckResultList();
                break;
            case "btnstdcostrpt":
                // The three report branches pass only the report form id; openStdCostReport
                // decides the filter field name and how the query conditions are passed.
                openStdCostReport("cad_stdrpt");
                break;
            case "btnfinalstdrpt":
                openStdCostReport("cad_finalstdrpt");
                break;
            case "btnstdcostlevelrpt":
                openStdCostReport("cad_stdcostlevelrptnew");
                break;
            case "btnfinalstdanalysisrpt":
                openStdCostReport("cad_finalstdanalysisrpt");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> paramValues = param.getCustomParams();
        Object costTypeIdObj = paramValues.get("costTypeId");
        Object checkTaskIdObj = paramValues.get("checkTaskId");
        Object taskIdObj = paramValues.get("taskId");
        // Each reference is set only when its parameter was passed, so a missing id leaves that
        // field empty, and the open actions that read it need it to be present.
        if (null != costTypeIdObj) {
            this.getModel().setValue("costtype", costTypeIdObj.toString());
        }
        if (null != checkTaskIdObj) {
            this.getModel().setValue("checktask", checkTaskIdObj.toString());
        }
        if (null != taskIdObj) {
            this.getModel().setValue("task", taskIdObj.toString());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> paramValues = param.getCustomParams();
        // A label gets "0" when its count parameter is missing, so an absent count looks the same
        // as zero.
        setLabelSafe("labsuccesscount", paramValues.get("successCount"));
        setLabelSafe("labfailcheckcount", paramValues.get("failCheckCount"));
        setLabelSafe("labremcheckcount", paramValues.get("remaindCheckCount"));
        setLabelSafe("labfailmatcount", paramValues.get("failMatCount"));
    }

    private void setLabelSafe(String key, Object value) {
        // The label is looked up by key and skipped when the form has no control with that key.
        Label label = (Label) this.getView().getControl(key);
        if (label != null) {
            label.setText(value == null ? "0" : value.toString());
        }
    }

    /**
     * 打开卷算报告
     */
    private void openCalcResultList(){
        // Reads the id of the task reference set in afterCreateNewData and opens that record in a
        // new main tab.
        Long taskId = ((DynamicObject) this.getModel().getValue("task")).getLong("id");
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_calctaskrecord");
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.MainNewTabPage);
        billShowParameter.setOpenStyle(style);
        billShowParameter.setPkId(taskId);
        billShowParameter.setCaption(ResManager.loadKDString("卷算报告", "StandCostCalResultPlugin_1", "macc-cad-formplugin", new Object[0]));
        this.getView().showForm(billShowParameter);
    }

    /**
     * 打开卷算合法性检查报告
     */
    private void openCheckResultList(){
        // Opens the same record form as openCalcResultList, but with the check task id as the
        // primary key and a different caption.
        Long checkTaskId = ((DynamicObject) this.getModel().getValue("checktask")).getLong("id");
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_calctaskrecord");
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.MainNewTabPage);
        billShowParameter.setOpenStyle(style);
        billShowParameter.setPkId(checkTaskId);
        billShowParameter.setCaption(ResManager.loadKDString("卷算合法性检查报告", "StandCostCalResultPlugin_0", "macc-cad-formplugin", new Object[0]));
        this.getView().showForm(billShowParameter);
    }


    /**
     * 打开
     * 标准成本报表
     * 标准成本分析报表
     * 标准成本组成报表
     * */
    private void openStdCostReport(String rptName) {

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId(rptName);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject costtype = (DynamicObject) getModel().getValue("costtype");
        // Only the final analysis report filters on costtype_a and receives fromType "calc"; every
        // other report filters on costtype.
        if ("cad_finalstdanalysisrpt".equals(rptName)) {
            filterInfo.addFilterItem("costtype_a", costtype, "=");
            showParameter.setCustomParam("fromType", "calc");
        } else {
            filterInfo.addFilterItem("costtype", costtype, "=");
        }
        filterInfo.addFilterItem("querydate", new Date(), "=");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        //根据taskId从中间数据获取物料等信息，跳转标准成本相关报表
        String taskId = (String) fsp.getCustomParam("taskId");
        QFilter filter = new QFilter("task", "=", Long.parseLong(taskId));
        Set<Long> matIds = new HashSet<>(16);
        Set<Long> configuredCodeIds = new HashSet<>(16);
        Set<Long> trackNumberIds = new HashSet<>(16);
        DynamicObjectCollection calResults = QueryServiceHelper.query("cad_calcsimulationresult", "id,material,configuredcode,tracknumber,calcrecord.name calcrecord", new QFilter[]{filter});
        // This entity has no calcrecord field, so an empty literal is selected under that alias to
        // give all three result sets the same columns.
        DynamicObjectCollection trackCalResults = QueryServiceHelper.query("cad_trackstdcalcresult", "id,material,configuredcode,tracknumber,'' as calcrecord", new QFilter[]{filter});
        DynamicObjectCollection purMatCalResults = QueryServiceHelper.query("cad_calcpurprices", "id,material,configuredcode,tracknumber,calcrecord.name calcrecord", new QFilter[]{filter});
        // The merged rows keep their query order: simulation results, then track results, then
        // purchase price results. This order decides which calculation log is picked below.
        calResults.addAll(trackCalResults);
        calResults.addAll(purMatCalResults);
        String calcRecord = "";
        //取第一条卷算结果的卷算日志
        if (!CadEmptyUtils.isEmpty(calResults)) {
            calcRecord = ((DynamicObject) calResults.get(0)).getString("calcrecord");
        }
        //如果还是为空，再取采购物料卷算结果的卷算日志
        if (CadEmptyUtils.isEmpty(calcRecord) && !CadEmptyUtils.isEmpty(purMatCalResults)) {
            calcRecord = ((DynamicObject) purMatCalResults.get(0)).getString("calcrecord");
        }
        // The sets remove duplicate ids, so two rows for the same material pass that material id
        // only once.
        calResults.forEach(p -> {
            matIds.add(p.getLong("material"));
            configuredCodeIds.add(p.getLong("configuredcode"));
            trackNumberIds.add(p.getLong("tracknumber"));
        });
        // The id sets are sent as JSON strings, and they are empty when the task has no results.
        showParameter.setCustomParam("matIds", SerializationUtils.toJsonString(matIds));
        showParameter.setCustomParam("configuredCodeIds", SerializationUtils.toJsonString(configuredCodeIds));
        showParameter.setCustomParam("trackNumberIds", SerializationUtils.toJsonString(trackNumberIds));
        showParameter.setCustomParam("calcrecord", calcRecord);
        // 标准成本组成报表通过自定义参数传递查询条件
        if ("cad_stdcostlevelrptnew".equals(rptName)) {
            // The cost level report gets its conditions as one JSON map instead of the FilterInfo.
            // Its query date comes from TimeServiceHelper.now(), not from new Date(), and the id
            // sets are copied into lists.
            Map<String, Object> map = new HashMap(16);
            map.put("costtype", costtype.getPkValue());
            map.put("querydate", TimeServiceHelper.now());
            map.put("mulmaterial", new ArrayList(matIds));
            map.put("mulconfiguredcode", new ArrayList(configuredCodeIds));
            map.put("multracknumber", new ArrayList(trackNumberIds));
            // A fixed id is passed as the materialgrpstd condition.
            map.put("materialgrpstd",730148448254487552L);
            showParameter.setCustomParam("param", SerializationUtils.toJsonString(map));
        } else {
            // The other reports receive the FilterInfo, which holds the cost type and the current
            // date.
            showParameter.setQueryParam(queryParam);
        }
        // The report opens with its rights check marked as passed.
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

}
