/*
 * Drives a task record form that shows the result of a cost roll-up run, an update run, or a
 * validity check on either. On load, the task name selects one of four layouts. Each layout hides
 * fields, fills summary labels from the stored JSON counts and fills the "entryentity" grid from
 * check-result records or task execution logs. Every grid row is tagged with its source and an id
 * that hyperLinkClick later uses to open a detail or a related report. afterBindData then colours
 * the status cells. The "updateapply" button checks permission and takes a lock for this record,
 * then builds a cost update application from the materials whose status is success, either at once
 * or after a modal dialog returns an effective period through closedCallBack.
 */
package kd.macc.cad.formplugin.calc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.id.ID;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.formplugin.price.PriceCommon;

import net.sf.json.JSONObject;

/**
 * Acts as its own grid hyperlink listener, so registerListener has to attach it to the entry grid
 * before hyperLinkClick can be called.
 */
public class TaskEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * Audit log service passed to WriteLogUtils each time a report is viewed.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Task-name markers compared against the "taskname" field. Because they come from ResManager
     * in the current language, a stored name only matches if it contains the text in that
     * language.
     */
    private final String TASK_NAME = ResManager.loadKDString("卷算合法性检查", "TaskEditPlugin_32", "macc-cad-formplugin");
    private final String CHECK = ResManager.loadKDString("合法性检查", "TaskEditPlugin_33", "macc-cad-formplugin");
    private final String UPDATENAME = ResManager.loadKDString("更新", "TaskEditPlugin_39", "macc-cad-formplugin");
    private final String UPDATECHECKNAME = ResManager.loadKDString("更新合法性检查", "TaskEditPlugin_38", "macc-cad-formplugin");
    /**
     * When a log's error text contains this marker, it stays in "errlog", and that makes the row's
     * hyperlink open a check report.
     */
    private final String CHECKREPORT = ResManager.loadKDString("合法性检查报告", "TaskEditPlugin_43", "macc-cad-formplugin");
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on hyperlink cells of this grid arrive in hyperLinkClick below.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The record's primary key. It filters both the check results and the execution logs, and
        // in the default layout it becomes each row's taskid.
        Object id = this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        String taskName = (String)this.getModel().getValue("taskname");
        // Roll-up validity check layout. The marker is tested with contains, so it may appear
        // anywhere in the name, while the update layouts use startsWith.
        if(taskName!=null && taskName.contains(TASK_NAME)){
            this.getView().setVisible(false,"flexpanelap1","updatebillno", "srccosttype", "attachtargetcosttype", "isspecifymaterial", "isupdatecurlevel", "isquickupdate", "updateapply");
            String scopeType = (String)this.getModel().getValue("scopetype");
            // Scope type "0" also hides panel flexpanelap5.
            if("0".equals(scopeType)){
                this.getView().setVisible(false,"flexpanelap5");
            }
            QFilter filter = new QFilter("calctaskrecord","=",id);
            // Check results of this record, requested sorted by createtime ascending, with only
            // the fields the rows below need.
            Map<Object, DynamicObject> taskLogMap = BusinessDataServiceHelper.loadFromCache("cad_calccheckresult", "id,checkitem,checkresult,cnsmtime,checkresultdesc,entryentity.suggest",
                    new QFilter[]{filter},"createtime asc");
            Iterator<Map.Entry<Object,DynamicObject>> taskLogs= taskLogMap.entrySet().iterator();
            Map.Entry<Object,DynamicObject> taskLog;
            DynamicObject val;
            String status;
            while (taskLogs.hasNext()){
                taskLog=taskLogs.next();
                val = taskLog.getValue();
                if (val==null){continue;}
                status = val.getString("checkresult");
                // Maps check results 0, 1 and 2 to status codes 4, 5 and 6 so they share the
                // taskstatus column. afterBindData colours 4 green, 5 orange and 6 red, so
                // checkresult "1" becomes "5" and shows orange. Other values pass through
                // unchanged.
                if("0".equals(status)){
                    status = "4";
                }else if("1".equals(status)){
                    status = "5";
                }else if ("2".equals(status)){
                    status = "6";
                }
                // Results without a check item are skipped, because the row's taskid and its
                // hyperlink target come from the check item.
                if(val.get("checkitem")==null){
                    continue;
                }
                // Caps the grid at 1000 rows. Reaching the cap returns from afterLoadData
                // entirely, so the caption change, the audit log and the setDataChanged(false)
                // further down are not reached.
                if(entryEntity.size()>=1000){return;}
                DynamicObject row=entryEntity.addNew();
                row.set("taskdesc",val.get("checkitem"));
                row.set("taskstatus",status);
                row.set("tasktime",val.getLong("cnsmtime"));
                row.set("errlog",val.getString("checkresultdesc"));
                // sourcebill "2" marks a check-result row. For such rows, hyperLinkClick opens the
                // cad_calccheckresult detail using taskid, which here holds the check item id.
                row.set("sourcebill","2");
                row.set("taskid",val.getLong("checkitem.id"));
                DynamicObjectCollection entrySuggestions = val.getDynamicObjectCollection("entryentity");
                // Only the first suggestion of a result becomes the tip.
                if (!CadEmptyUtils.isEmpty(entrySuggestions)){
                    row.set("tip",((DynamicObject)entrySuggestions.get(0)).getString("suggest" ));
                }
            }
            // Renames panel conentpanel at runtime through a metadata update.
            Map<String, Object> props = new HashMap<>(1);
            props.put("text",new LocaleString(ResManager.loadKDString("卷算方案信息","TaskEditPlugin_44","macc-cad-formplugin")));
            this.getView().updateControlMetadata("conentpanel",props);
        }else if(taskName!=null && taskName.startsWith(UPDATECHECKNAME)){
            this.getView().setVisible(false, "flexpanelap1","calcdate","matgroupstd","ruleplan","bomrule","routerule","iscalccurlevel","issaverecord","recordname","isautoreplacerecord","scopetype","isconfigcalc","updateapply");
            Boolean isUpdateCurLevel = (Boolean)this.getModel().getValue("isupdatecurlevel");
            // Without a current-level update, flexpanelap5 is hidden. With one, only the
            // matcalcprop and matstatus fields are hidden instead.
            if (!isUpdateCurLevel) {
                this.getView().setVisible(false, "flexpanelap5");
            }else{
                this.getView().setVisible(false, "matcalcprop","matstatus");
            }
            // In both update layouts the costtype field is relabelled as the target cost type.
            BasedataEdit costType = (BasedataEdit)getControl("costtype");
            costType.setCaption(new LocaleString(ResManager.loadKDString("目标成本类型","TaskEditPlugin_47","macc-cad-formplugin")));
            QFilter filter = new QFilter("calctaskrecord","=",id);
            Map<Object, DynamicObject> taskLogMap = BusinessDataServiceHelper.loadFromCache("cad_calccheckresult", "id,checkitem,checkresult,cnsmtime,checkresultdesc,entryentity.suggest",
                    new QFilter[]{filter},"createtime asc");
            Iterator<Map.Entry<Object,DynamicObject>> taskLogs= taskLogMap.entrySet().iterator();
            Map.Entry<Object,DynamicObject> taskLog;
            DynamicObject val;
            String status;
            while (taskLogs.hasNext()){
                taskLog=taskLogs.next();
                val = taskLog.getValue();
                if (val==null){continue;}
                status = val.getString("checkresult");
                if("0".equals(status)){
                    status = "4";
                }else if("1".equals(status)){
                    status = "5";
                }else if ("2".equals(status)){
                    status = "6";
                }
                if(val.get("checkitem")==null){
                    continue;
                }
                if(entryEntity.size()>=1000){return;}
                DynamicObject row=entryEntity.addNew();
                row.set("taskdesc",val.get("checkitem"));
                row.set("taskstatus",status);
                row.set("tasktime",val.getLong("cnsmtime"));
                row.set("errlog",val.getString("checkresultdesc"));
                row.set("sourcebill","2");
                row.set("taskid",val.getLong("checkitem.id"));
                DynamicObjectCollection entrySuggestions = val.getDynamicObjectCollection("entryentity");
                // Unlike the roll-up check loop, a result with suggestions gets a fixed "view
                // details" text in errlog in place of its description, and the first suggestion
                // becomes the tip.
                if (!CadEmptyUtils.isEmpty(entrySuggestions)){
                    row.set("errlog",ResManager.loadKDString("查看详情","TaskEditPlugin_46","macc-cad-formplugin"));
                    row.set("tip",((DynamicObject) entrySuggestions.get(0)).getString("suggest"));
                }
            }
            Map<String, Object> props = new HashMap<>(1);
            props.put("text",new LocaleString(ResManager.loadKDString("更新失败物料","TaskEditPlugin_54","macc-cad-formplugin")));
            this.getView().updateControlMetadata("advconap1",props);
        }else if(taskName!=null &&taskName.startsWith(UPDATENAME)){
            // flexpanelap2 is hidden here and shown again below only when failures are reported.
            this.getView().setVisible(false, "flexpanelap2","calcdate","matgroupstd","matgroupstd","ruleplan","bomrule","routerule","iscalccurlevel","issaverecord","recordname","isautoreplacerecord","scopetype","isconfigcalc","updateapply");
            Boolean isUpdateCurLevel = (Boolean)this.getModel().getValue("isupdatecurlevel");
            if (!isUpdateCurLevel) {
                this.getView().setVisible(false, "flexpanelap5");
            }else{
                this.getView().setVisible(false, "matcalcprop","matstatus");
            }
            BasedataEdit costType = (BasedataEdit)getControl("costtype");
            costType.setCaption(new LocaleString(ResManager.loadKDString("目标成本类型","TaskEditPlugin_47","macc-cad-formplugin")));

            // nextpagepara holds a JSON object. Only successCount is read here, and it defaults to
            // "0" when the value is absent or empty.
            Object nextPagePara = this.getModel().getValue("nextpagepara");
            String sucCount="0";
            if(nextPagePara!=null && !CadEmptyUtils.isEmpty(String.valueOf(nextPagePara))){
                JSONObject jsonObject = JSONObject.fromObject(nextPagePara);
                sucCount=jsonObject.getString("successCount");
            }
            if(isUpdateCurLevel){
                // The failure count is the number of rows in matentryentity, turned into text, for
                // example 3 rows gives "3".
                String failCount = String.valueOf(this.getModel().getEntryEntity("matentryentity").size());
                // With both counts present, both label pairs are filled and the check-failure and
                // remaining-check labels used by the roll-up layout are blanked.
                if(!CadEmptyUtils.isEmpty(sucCount) && !CadEmptyUtils.isEmpty(failCount)) {
                    Label label = (Label)getControl("labelap3");
                    label.setText(ResManager.loadKDString("更新成功","TaskEditPlugin_40","macc-cad-formplugin"));
                    Label matLabel = (Label) getControl("labelap11");
                    matLabel.setText(ResManager.loadKDString("个物料","TaskEditPlugin_41","macc-cad-formplugin"));
                    Label labelap = (Label)getControl("labelap");
                    labelap.setText(ResManager.loadKDString("更新失败","TaskEditPlugin_55","macc-cad-formplugin"));
                    Label matLabelap1 = (Label) getControl("labelap1");
                    matLabelap1.setText(ResManager.loadKDString("个物料","TaskEditPlugin_41","macc-cad-formplugin"));
                    Label labcheckfail = (Label)getControl("labcheckfail");
                    Label labcheckRemaind = (Label)getControl("labcheckremaind");
                    Label labelap2 = (Label)getControl("labelap2");
                    Label labelap21 = (Label)getControl("labelap21");
                    labcheckfail.setText("");
                    labcheckRemaind.setText("");
                    labelap2.setText("");
                    labelap21.setText("");
                    Label successCount = (Label)getControl("labsuccesscount");
                    successCount.setText(sucCount);
                    Label failCountLabel = (Label)getControl("labfailcount");
                    failCountLabel.setText(failCount);
                    // Shows the count panel that the field hiding at the start of this branch had
                    // hidden.
                    this.getView().setVisible(true, "flexpanelap2");
                }else if(!CadEmptyUtils.isEmpty(failCount)){
                    Label labelap = (Label)getControl("labelap");
                    labelap.setText(ResManager.loadKDString("更新失败","TaskEditPlugin_55","macc-cad-formplugin"));
                    Label matLabelap1 = (Label) getControl("labelap1");
                    matLabelap1.setText(ResManager.loadKDString("个物料","TaskEditPlugin_41","macc-cad-formplugin"));
                    Label labcheckfail = (Label)getControl("labcheckfail");
                    Label labcheckRemaind = (Label)getControl("labcheckremaind");
                    Label labelap2 = (Label)getControl("labelap2");
                    Label labelap21 = (Label)getControl("labelap21");
                    labcheckfail.setText("");
                    labcheckRemaind.setText("");
                    labelap2.setText("");
                    labelap21.setText("");
                    Label failCountLabel = (Label)getControl("labfailcount");
                    failCountLabel.setText(failCount);
                    this.getView().setVisible(true, "flexpanelap2");
                    this.getView().setVisible(false, "flexpanelap21");
                }else{
                    Label label = (Label)getControl("labelap3");
                    label.setText(ResManager.loadKDString("更新成功","TaskEditPlugin_40","macc-cad-formplugin"));
                    Label matLabel = (Label) getControl("labelap11");
                    matLabel.setText(ResManager.loadKDString("个物料","TaskEditPlugin_41","macc-cad-formplugin"));
                    Label successCount = (Label)getControl("labsuccesscount");
                    successCount.setText(sucCount);
                }
            }else{
                Label label = (Label)getControl("labelap3");
                label.setText(ResManager.loadKDString("更新成功","TaskEditPlugin_40","macc-cad-formplugin"));
                Label matLabel = (Label) getControl("labelap11");
                matLabel.setText(ResManager.loadKDString("个物料","TaskEditPlugin_41","macc-cad-formplugin"));
                Label successCount = (Label)getControl("labsuccesscount");
                successCount.setText(sucCount);
            }
            Label timeLabel = (Label)getControl("labelap31");
            timeLabel.setText(ResManager.loadKDString("本次更新共耗时","TaskEditPlugin_42","macc-cad-formplugin"));
            // "time" is passed as seconds to TimeUtils.formatSecondToTime. The cast expects an
            // Integer in the model.
            Integer time = (Integer)this.getModel().getValue("time");
            Label labUseTime = (Label)getControl("labusetime");
            labUseTime.setText(TimeUtils.formatSecondToTime(time));
            QFilter filter = new QFilter("task","=",id);
            // Execution logs of this task, requested sorted by timestamp ascending.
            Map<Object, DynamicObject> taskLogMap = BusinessDataServiceHelper.loadFromCache("cad_taskexecutelog", "id,status,time,errlog,content", new QFilter[]{filter}, "timestamp asc");
            Iterator<Map.Entry<Object,DynamicObject>> taskLogs= taskLogMap.entrySet().iterator();
            Map.Entry<Object,DynamicObject> taskLog;
            DynamicObject val;
            while (taskLogs.hasNext()){
                taskLog=taskLogs.next();
                val = taskLog.getValue();
                if (val==null){continue;}
                String errlog = val.getString("errlog");
                if(entryEntity.size()>=1000){return;}
                DynamicObject row=entryEntity.addNew();
                // taskdesc receives the whole log object, not a text field.
                row.set("taskdesc",val);
                row.set("taskstatus",val.getString("status"));
                row.set("tasktime",val.getLong("time"));
                // Error text starting with CHECKREPORT stays in errlog, which makes the row
                // clickable. Otherwise the error text, or the log content when it is empty, goes
                // to tip and errlog stays empty.
                if (errlog.startsWith(CHECKREPORT)) {
                    row.set("errlog", errlog);
                }else if (CadEmptyUtils.isEmpty(errlog)) {
                    row.set("tip",val.getString("content"));
                }else {
                    row.set("tip",errlog);
                }
                // sourcebill "1" with the log's own id. For update tasks, hyperLinkClick follows
                // checktaskid and does not read this taskid.
                row.set("sourcebill","1");
                row.set("taskid",val.getLong("id"));
            }
            Map<String, Object> props = new HashMap<>(1);
            props.put("text",new LocaleString(ResManager.loadKDString("更新失败物料","TaskEditPlugin_54","macc-cad-formplugin")));
            this.getView().updateControlMetadata("advconap1",props);
        } else {
            this.getView().setVisible(false, "updatebillno", "srccosttype", "attachtargetcosttype", "isspecifymaterial", "isupdatecurlevel", "isquickupdate");
            String scopeType = (String)this.getModel().getValue("scopetype");
            if("0".equals(scopeType)){
                this.getView().setVisible(false,"flexpanelap5");
            }
            // The update-apply button is hidden when the form was opened from app "aca".
            if("aca".equals(this.getView().getFormShowParameter().getAppId())){
                this.getView().setVisible(false, "updateapply");
            }
            // successCount, failMatCount and failCheckCount are read with getString, which in
            // json-lib throws when a key is absent, so they must be present. Only
            // remaindCheckCount is optional.
            Object nextPagePara = this.getModel().getValue("nextpagepara");
            if(nextPagePara!=null && !CadEmptyUtils.isEmpty(String.valueOf(nextPagePara))){
                JSONObject jsonObject = JSONObject.fromObject(nextPagePara);
                Label labelFail = (Label)getControl("labfailcount");
                labelFail.setText(jsonObject.getString("failMatCount"));
                Label labCheckFail = (Label) getControl("labcheckfail");
                labCheckFail.setText(jsonObject.getString("failCheckCount"));
                Label labCheckRemaind = (Label) getControl("labcheckremaind");
                String remaindCheckCount="";
                if(jsonObject.containsKey("remaindCheckCount")){
                    remaindCheckCount = jsonObject.getString("remaindCheckCount");
                    labCheckRemaind.setText(remaindCheckCount);
                }
                Label successCount = (Label)getControl("labsuccesscount");
                successCount.setText(jsonObject.getString("successCount"));
                // The count panel is hidden when all three failure and remaining counts are empty
                // according to CadEmptyUtils, for example
                // {"successCount":"12","failMatCount":"","failCheckCount":""}.
                if(CadEmptyUtils.isEmpty(jsonObject.getString("failMatCount"))
                        && CadEmptyUtils.isEmpty(jsonObject.getString("failCheckCount"))
                        && CadEmptyUtils.isEmpty(remaindCheckCount)){
                    this.getView().setVisible(false, "flexpanelap2");
                }
            }
            // Elapsed time is shown as in the update layout.
            Integer time = (Integer)this.getModel().getValue("time");
            Label labUseTime = (Label)getControl("labusetime");
            labUseTime.setText(TimeUtils.formatSecondToTime(time));
            QFilter filter = new QFilter("task","=",id);
            Map<Object, DynamicObject> taskLogMap = BusinessDataServiceHelper.loadFromCache("cad_taskexecutelog", "id,status,time,errlog,content", new QFilter[]{filter}, "timestamp asc");
            Iterator<Map.Entry<Object,DynamicObject>> taskLogs= taskLogMap.entrySet().iterator();
            Map.Entry<Object,DynamicObject> taskLog;
            while (taskLogs.hasNext()){
                taskLog=taskLogs.next();
                DynamicObject val = taskLog.getValue();
                if (val==null){continue;}

                String errlog = val.getString("errlog");
                if(entryEntity.size()>=1000){return;}
                DynamicObject row=entryEntity.addNew();
                row.set("taskdesc",val);
                row.set("taskstatus",val.getString("status"));
                row.set("tasktime",val.getLong("time"));
                row.set("sourcebill","1");
                // taskid here is this record's own primary key. hyperLinkClick uses it to find a
                // check report that started in the same second.
                row.set("taskid",id);
                // Uses contains, unlike the update branch's startsWith, so CHECKREPORT anywhere in
                // the text keeps it in errlog.
                if (errlog.contains(CHECKREPORT)){
                    row.set("errlog", errlog);
                }else {
                    if (CadEmptyUtils.isEmpty(errlog)) {
                        row.set("tip",val.getString("content"));
                    }else {
                        row.set("tip",errlog);
                    }
                }
            }
            Map<String, Object> props = new HashMap<>(1);
            props.put("text",new LocaleString(ResManager.loadKDString("卷算方案信息","TaskEditPlugin_44","macc-cad-formplugin")));
            this.getView().updateControlMetadata("conentpanel",props);
        }
        // Writes one audit entry for the view. Update and update-check tasks are logged as an
        // update report, and all others as a roll-up report.
        if ((taskName != null && taskName.startsWith(UPDATENAME)) || (taskName != null && taskName.startsWith(UPDATECHECKNAME))) {
            String opType = ResManager.loadKDString("查询","TaskEditPlugin_5","macc-cad-formplugin");
            String checkType = ResManager.loadKDString("更新报告","TaskEditPlugin_48","macc-cad-formplugin");
            WriteLogUtils.writeLog(logService,RequestContext.get(),opType, checkType, "cad_calctaskrecord", this.getView().getFormShowParameter().getAppId());
        }else{
            String opType = ResManager.loadKDString("查询","TaskEditPlugin_5","macc-cad-formplugin");
            String checkType = ResManager.loadKDString("卷算报告","TaskEditPlugin_6","macc-cad-formplugin");
            WriteLogUtils.writeLog(logService,RequestContext.get(),opType, checkType, "cad_calctaskrecord", this.getView().getFormShowParameter().getAppId());
        }
        // The rows added above are model changes. Clearing the flag keeps them from counting as
        // user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Builds one CellStyle per grid row, addressed by row index, so the list follows entry
        // order. Rows with other statuses still get a style, just without a colour.
        AbstractGrid grid =(AbstractGrid)this.getView().getControl("entryentity");
        ArrayList csList = new ArrayList(16);
        DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < dys.size(); i++) {
            DynamicObject obj = (DynamicObject)dys.get(i);
            String dtstatus = obj.getString("taskstatus");
            CellStyle cs = new CellStyle();
            // Status 2 or 6 is red, 3 or 4 green and 5 orange. For example, check result "2" was
            // mapped to "6" and shows red.
            if ("2".equals(dtstatus) || "6".equals(dtstatus)) {
                cs.setForeColor("#FB2323");
            }
            if ("3".equals(dtstatus) || "4".equals(dtstatus)) {
                cs.setForeColor("#1BA854");
            }
            if("5".equals(dtstatus)){
                cs.setForeColor("#FF991C");
            }
            cs.setFieldKey("taskstatus");
            cs.setRow(i);
            csList.add(cs);
        }
        grid.setCellStyle(csList);
        DynamicObject expandconfig=(DynamicObject)this.getModel().getValue("expandconfig");
        // Hides expandconfig when it is unset or its id is empty.
        if(expandconfig==null || CadEmptyUtils.isEmpty(expandconfig.getLong("id"))){
            this.getView().setVisible(Boolean.FALSE, new String[] { "expandconfig" });
        }
        this.getModel().setDataChanged(false);
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the "updateapply" item does anything. It first checks, through
        // PriceCommon.isPermItemPermission, the current user's permission on cad_costupdatenew in
        // the current app.
        switch (evt.getItemKey()){
            case "updateapply":
                //更新权限校验
                if(!PriceCommon.isPermItemPermission(
                        RequestContext.get().getCurrUserId(),
                        "cad_costupdatenew",
                        "47156aff000000ac",
                        this.getView().getFormShowParameter().getAppId())){
                    this.getView().showTipNotification(ResManager.loadKDString("无“更新申请单”的“新增”权限，请联系管理员。","TaskEditPlugin_56","macc-cad-formplugin"));
                    return;
                }
                //加锁
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                // Distributed lock named after this record's primary key. tryLock does not wait,
                // so a click while the lock is held is rejected at once with an error.
                DLock lock = DLock.create("updateapply@"+pkValue,ResManager.loadKDString("更新申请互斥锁","TaskEditPlugin_57","macc-cad-formplugin"));
                boolean isLocked = lock.tryLock();
                if(!isLocked){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前单据正在生成更新申请单，请稍后执行。","TaskEditPlugin_58","macc-cad-formplugin"));
                    return;
                }
                // The finally block closes the lock whether showFormByPeriod returns or throws.
                try{
                    showFormByPeriod(evt.getItemKey());
                }finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                break;
            default:
                break;
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * Builds and saves a new cad_costupdatenew bill with costType as source and targetCostType as
     * target; period is 0 when no effective period was asked for. calcWay "cur" sets
     * iscalccurlevel to true, "cur_sub" also ends with true but replaces the entries, and any
     * other value leaves it false.
     */
    private void updateApply(Long costType,Long targetCostType,Set<DynamicObject> matDyos,Long period,String calcWay){
        //创建 表单并调用保存操作
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        // The id is generated up front so the saved bill can be opened with the same id
        // afterwards.
        long id = ID.genLongId();
        updateBill.set("id",id);
        updateBill.set("srccosttype_id",costType);
        updateBill.set("targetcosttype_id",targetCostType);
        updateBill.set("period_id",period);
        updateBill.set("isspecifymaterial",Boolean.TRUE);
        updateBill.set("iscalccurlevel","cur".equals(calcWay));
        updateBill.set("matgrpstd_id",730148448254487552L);
        updateBill.set("billstatus","A");
        updateBill.set("updatestatus","N");
        // loadRefence fills in the referenced objects from the *_id values just set, before the
        // entries are added.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
        //物料分录赋值
        DynamicObjectCollection entryEntity = updateBill.getDynamicObjectCollection("entryentity");
        DynamicObject entry;
        // One entry per successful material row. auxpty maps to auxprop, and wbs is read through
        // keycolid.
        for(DynamicObject matDyo:matDyos){
            entry=entryEntity.addNew();
            entry.set("material",matDyo.get("material"));
            entry.set("auxprop",matDyo.get("auxpty"));
            entry.set("configuredcode",matDyo.get("configuredcode"));
            entry.set("configuredcode",matDyo.get("configuredcode"));
            entry.set("tracknumber",matDyo.get("tracknumber"));
            // A lot stored as the literal text "null" becomes a single space, so "null" gives " "
            // while "L01" stays "L01".
            entry.set("lot","null".equals(matDyo.getString("lot"))?" ":matDyo.getString("lot"));
            entry.set("project",matDyo.get("project"));
            entry.set("wbs",matDyo.get("keycolid.wbs"));
        }
        // For "cur_sub", the entries are replaced by the key-column records that CostUpdateHelper
        // relates to this bill. If it returns none, the material entries stay as they are.
        if("cur_sub".equals(calcWay) ){
            Map<Long, String> relatedKeyCols = CostUpdateHelper.getRelatedKeyCols(updateBill);
            if(!CadEmptyUtils.isEmpty(relatedKeyCols)){
                Set<Long> keyColIds=relatedKeyCols.keySet();
                QFilter keyColFilter = new QFilter("id", "in", keyColIds);
                DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol",
                        "id,material,matvers mversion,auxproperty,project,tracknumber,configuredcode,lot,wbs",
                        new QFilter[]{keyColFilter});
                // Clearing first leaves only key-column entries. Their ids go into *_id
                // properties, and loadRefence afterwards resolves them into objects.
                entryEntity.clear();
                for(DynamicObject dyKeyCol:dyKeyCols){
                    entry=entryEntity.addNew();
                    entry.set("material_id",dyKeyCol.get("material"));
                    entry.set("auxprop_id",dyKeyCol.get("auxproperty"));
                    entry.set("configuredcode_id",dyKeyCol.get("configuredcode"));
                    entry.set("tracknumber_id",dyKeyCol.get("tracknumber"));
                    entry.set("lot",dyKeyCol.getString("lot"));
                    entry.set("project_id",dyKeyCol.get("project"));
                    entry.set("wbs_id",dyKeyCol.get("wbs"));
                }
                BusinessDataServiceHelper.loadRefence(entryEntity.toArray(new DynamicObject[0]), entryEntity.getDynamicObjectType());
            }
            updateBill.set("iscalccurlevel",Boolean.TRUE);
        }
        updateBill.set("creator", RequestContext.get().getCurrUserId());
        updateBill.set("createtime",new Date());
        // Saved through the "save" operation of cad_costupdatenew, so that operation's own checks
        // apply to the new bill.
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{updateBill}, OperateOption.create());
        if(!operateResult.isSuccess()){
            //错误信息
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            // Shows only the text after the first full-width "！". For example, "A！B" is shown as
            // "B".
            if (errorInfo.contains("！")){
                //只显示第一个“！”之后的信息
                this.getView().showErrorNotification(errorInfo.substring(errorInfo.indexOf("！")+1));
            }else{
                this.getView().showErrorNotification(errorInfo);
            }
            return;
        }
        //拉起成本更新申请单表单
        BillShowParameter formShowParameter=new BillShowParameter();
        formShowParameter.setFormId("cad_costupdatenew");
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Checks in this order: the record must be current-level only (iscalccurlevel), costtype must
     * be set, at least one matentryentity row must have matstatus "1", and
     * CostTypeHelper.getHsCostByMn must return a cost type. Each failure shows a tip and stops.
     */
    private void showFormByPeriod(String operateKey){
        Boolean isCalcCurlevel = (Boolean)this.getModel().getValue("iscalccurlevel");
        if(!isCalcCurlevel){
            this.getView().showTipNotification(ResManager.loadKDString("只允许操作“仅计算本层”的单据。","TaskEditPlugin_59","macc-cad-formplugin"));
            return;
        }
        //判断单据中成本类型
        DynamicObject costTypeDyo = (DynamicObject)this.getModel().getValue("costtype");
        // A missing costtype becomes 0L before the emptiness check.
        Long costType = costTypeDyo == null ? 0L : costTypeDyo.getLong("id");
        if(CadEmptyUtils.isEmpty(costType)){
            this.getView().showTipNotification(ResManager.loadKDString("生成更新申请单失败，成本类型为空。","TaskEditPlugin_60","macc-cad-formplugin"));
            return;
        }
        //获取物料集合中成功数据
        DynamicObjectCollection matEntryEntitys = this.getModel().getEntryEntity("matentryentity");
        // A set of row objects, so each matching row is added once.
        Set<DynamicObject> successDyos = new HashSet<>(10);
        String status;
        for(DynamicObject matEntryEntity:matEntryEntitys){
            status = matEntryEntity.getString("matstatus");
            if("1".equals(status)){
                successDyos.add(matEntryEntity);
            }
        }
        if(CadEmptyUtils.isEmpty(successDyos)){
            this.getView().showTipNotification(ResManager.loadKDString("生成更新申请单失败，卷算报告中不存在计算状态=成功的物料。","TaskEditPlugin_61","macc-cad-formplugin"));
            return;
        }
        //获取成本类型对应的核算成本类型
        Long hsCostType = 0L;
        List<Long> hsCostTypes = CostTypeHelper.getHsCostByMn(costType);
        if(!CadEmptyUtils.isEmpty(hsCostTypes)){
            // Only the first returned cost type is used.
            hsCostType = hsCostTypes.get(0);
        }
        if(CadEmptyUtils.isEmpty(hsCostType)){
            this.getView().showTipNotification(ResManager.loadKDString("生成更新申请单失败，未找到成本类型对应的核算成本类型。","TaskEditPlugin_62","macc-cad-formplugin"));
            return;
        }
        // Only the exact text "false" (Boolean.FALSE.toString()) saves straight away with period
        // 0. Any other value, null included, opens the period dialog.
        status = CostUpdateHelper.getIsUpdateByPeriod(hsCostType);
        if(Boolean.FALSE.toString().equals(status)){
            //拉起更新申请单，调用保存
            String calcWay = (String)this.getModel().getValue("calcway");
            updateApply(costType,hsCostType,successDyos,0L,calcWay);
        }else{
            //弹出成本生效期间录入界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cad_batmodifyperiod");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("operatekey", operateKey);
            formShowParameter.setCustomParam("targgetCostType", hsCostType);
            formShowParameter.setCaption(ResManager.loadKDString("成本生效期间","TaskEditPlugin_63","macc-cad-formplugin"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "updateApply_period"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returns;
        switch (actionId){
            case "updateApply_period":
                returns = (Map<String, Object>)closedCallBackEvent.getReturnData();
                if(CadEmptyUtils.isEmpty(returns)){
                    return;
                }
                Long costType = ((DynamicObject)this.getModel().getValue("costtype")).getLong("id");
                List<Long> hsCostTypes = CostTypeHelper.getHsCostByMn(costType);
                //获取物料集合中成功数据
                DynamicObjectCollection matEntryEntitys = this.getModel().getEntryEntity("matentryentity");
                Set<DynamicObject> successDyos = new HashSet<>(10);
                String status;
                for(DynamicObject matEntryEntity:matEntryEntitys){
                    status = matEntryEntity.getString("matstatus");
                    if("1".equals(status)){
                        successDyos.add(matEntryEntity);
                    }
                }
                // The cast needs "periodid" in the returned map to be a Long.
                Long periodId = (Long)returns.get("periodid");
                String calcWay = (String)this.getModel().getValue("calcway");
                updateApply(costType,hsCostTypes.get(0),successDyos,periodId,calcWay);
                break;
            default:
                break;
        }
        // Clears the data-changed flag so handling the button or dialog does not mark the record
        // as edited.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().invokeOperation("save");
    }

    /**
     * Picks a target from the row source and the task name. Check-result rows (sourcebill "2")
     * open their detail. In update tasks, every other row opens the record named in checktaskid.
     * Otherwise, rows with errlog text open another task record that started in the same second.
     */
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        int rowIndex = arg.getRowIndex();
        Long id = (Long)this.getModel().getDataEntity().getPkValue();
        String taskName = (String)this.getModel().getValue("taskname");
        String sourceBill = (String)this.getModel().getValue("sourcebill",rowIndex);
        if ("2".equals(sourceBill)){
            Long checkItemId=(Long)this.getModel().getValue("taskid",rowIndex);
            BillShowParameter formShowParameter=new BillShowParameter();
            formShowParameter.setFormId("cad_calccheckresult");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The detail form receives this record's id and the row's check item id as custom
            // parameters.
            formShowParameter.setCustomParam("taskId",id);
            formShowParameter.setCustomParam("checkItem",checkItemId);
            // The caption puts the task name into the "%s result detail" resource text.
            formShowParameter.setCaption(String.format(ResManager.loadKDString("%s结果明细","TaskEditPlugin_49","macc-cad-formplugin"),(String)this.getModel().getValue("taskname")));
            this.getView().showForm(formShowParameter);
        } else if ((taskName != null && taskName.startsWith(UPDATENAME))){
            // The record in checktaskid is looked up first, and nothing opens if it no longer
            // exists.
            Long checkTaskId = (Long)this.getModel().getValue("checktaskid");
            QFilter filter = new QFilter("id", "=", checkTaskId);
            DynamicObject checkRpt = QueryServiceHelper.queryOne("cad_calctaskrecord", "id", new QFilter[]{filter});
            if (checkRpt==null){return;}
            BillShowParameter formShowParameter=new BillShowParameter();
            formShowParameter.setFormId("cad_calctaskrecord");
            formShowParameter.setPkId(checkRpt.getLong("id"));
            this.getView().getFormShowParameter().getCaption();
            formShowParameter.setCaption(ResManager.loadKDString("更新合法性检查报告","TaskEditPlugin_50","macc-cad-formplugin"));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
        } else {
            // Only rows with errlog text navigate. afterLoadData sets errlog on log rows only when
            // the text carries CHECKREPORT.
            String error=(String) this.getModel().getValue("errlog",rowIndex);
            if (CadEmptyUtils.isEmpty(error)){return;}
            Long taskId = (Long)this.getModel().getValue("taskid",rowIndex);
            QFilter filter = new QFilter("id", "=", taskId);
            DynamicObject record = QueryServiceHelper.queryOne("cad_calctaskrecord", "starttime", new QFilter[]{filter});
            if (record==null) {return;}
            // Searches for another record whose starttime is at or after the start of this
            // record's second and before its last millisecond, excluding this record. For
            // 10:15:30.412 the range is from 10:15:30.000 up to, but not including, 10:15:30.999.
            // queryOne returns a single record even if several match.
            filter =new QFilter("starttime",">=",getMinMSDate(record.getDate("starttime")));
            filter.and(new QFilter("starttime","<",getMaxMSDate(record.getDate("starttime"))));
            filter.and(new QFilter("id","!=",taskId));
            DynamicObject checkRpt = QueryServiceHelper.queryOne("cad_calctaskrecord", "id", new QFilter[]{filter});
            if (checkRpt==null){return;}
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("cad_calctaskrecord");
            formShowParameter.setPkId(checkRpt.getLong("id"));
            String caption = this.getView().getFormShowParameter().getCaption();
            // The caption depends on this form's caption. A roll-up report caption gives the
            // roll-up check-report title, and any other caption gives the tracking-number roll-up
            // check-report title.
            if(ResManager.loadKDString("卷算报告","TaskEditPlugin_6","macc-cad-formplugin").equals(caption)){
                formShowParameter.setCaption(ResManager.loadKDString("卷算合法性检查报告","TaskEditPlugin_52","macc-cad-formplugin"));
            }else{
                formShowParameter.setCaption(ResManager.loadKDString("跟踪号成本自动卷算合法性检查报告","TaskEditPlugin_53","macc-cad-formplugin"));
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Returns curDate with the milliseconds set to 999, so 10:15:30.412 gives 10:15:30.999. The
     * date, hour, minute and second are set to their own values and stay unchanged. The default
     * Calendar time zone is used.
     */
    private Date getMaxMSDate(Date curDate){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        int day = calendar.get(Calendar.DATE);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Same as getMaxMSDate but sets the milliseconds to 0, so 10:15:30.412 gives 10:15:30.000, the
     * start of the second.
     */
    private Date getMinMSDate(Date curDate){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        int day = calendar.get(Calendar.DATE);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
