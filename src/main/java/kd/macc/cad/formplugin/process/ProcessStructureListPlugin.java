/*
 * Imports process structure data from inside the system when the toolbar item
 * "innersysimportcoveraca" is clicked, and shows the outcome when the progress window closes. The
 * import runs in a progress dialog and writes its result map as JSON into the page cache under
 * "responseInfo". closedCallBack reads that entry back once the window closes with the
 * "importResult" action id. It then shows the messages and refreshes the "billlistap" list. The
 * import must finish writing the cache before the callback reads it.
 */
package kd.macc.cad.formplugin.process;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.servicehelper.ProcessStructureServiceHelper;

/**
 * 加工结构引用引入功能JAVA插件
 */
public class ProcessStructureListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * Action id tying the progress dialog's close callback to the result display in
     * closedCallBack.
     */
    private static final String CLOSEBACK_IMPORTRESULT = "importResult";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if("innersysimportcoveraca".equals(key)){
            inSysImport();
        }
    }

    private void inSysImport(){
        try {
            List<Object> orgCache = this.getOrgCache();
            // Only the first cached org is used; a null or empty cache yields 0, e.g. ["123"]
            // gives 123.
            Long org = orgCache == null || CadEmptyUtils.isEmpty(orgCache) ? 0L : Long.valueOf(String.valueOf(orgCache.get(0)));
            // A missing cost account in the page cache becomes 0.
            Long costAccount = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
            String appNum = AppIdHelper.getCurAppNum(this.getView());
            // The same id is handed to the dialog and to the import service, so the service can
            // report progress and errors to this dialog.
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "ProcessStructureListPlugin_0", "macc-cad-formplugin"), () -> {
                Map<String, String> responseInfo = new HashMap<>(2);
                try {
                    responseInfo = ProcessStructureServiceHelper.importCompletion(null, org, costAccount, null, appNum, progressId);
                } catch (Exception e) {
                    // On failure the raw exception text and a localized wrapper are both added
                    // under the "error" key, so the callback still has messages to show.
                    MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                    MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s。", "ProcessStructureListPlugin_1", "macc-cad-formplugin"), e.toString()), responseInfo);
                    ProgressHelper.showError(progressId, e.getMessage());
                }
                // Written on success and on failure, so the close callback finds a result either
                // way.
                this.getPageCache().put("responseInfo", SerializationUtils.toJsonString(responseInfo));
            }, new CloseCallBack(this.getClass().getName(), CLOSEBACK_IMPORTRESULT));
        } catch (Exception ex) {
            logger.error("从内部系统引入报错：",ex);
            // Logged and rethrown, so a failure while starting the dialog still reaches the
            // framework.
            throw ex;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String responseInfoStr = this.getPageCache().get("responseInfo");
        // Messages are shown only for this plugin's import callback and only when a result was
        // cached.
        if (CLOSEBACK_IMPORTRESULT.equals(closedCallBackEvent.getActionId()) && !CadEmptyUtils.isEmpty(responseInfoStr)) {
            Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
            MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), this.getControl("billlistap"));
        }
    }
}
