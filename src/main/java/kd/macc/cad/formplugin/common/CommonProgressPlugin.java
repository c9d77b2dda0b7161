/*
 * Drives a progress dialog from a ProgressParamDto that ProgressHelper keeps under the progressId
 * custom parameter. afterBindData starts the bar. Each onProgress tick reloads the state,
 * refreshes the labels, then handles, in order, the close flag, a success message, an error
 * message, and finally plain counts. Success and full completion can stay on screen for extra
 * ticks through durationTimes: it counts down in the stored state until the close flag is set, and
 * the next tick closes the dialog. Cleanup removes the stored state and hides the parent page's
 * loading mask.
 */
package kd.macc.cad.formplugin.common;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;

/**
 * @description: 通用进度条
 */
public class CommonProgressPlugin extends AbstractFormPlugin implements ProgresssListener{

    /**
     * These are the keys of the label and panel controls on the progress form that the methods
     * below read or show and hide.
     */
    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_LBLOPCONTENT = "lblopcontent";
    private static final String KEY_EXPORTPANEL = "exportpanel";
    private static final String KEY_FLEXPANELAP_MESSAGE = "flexpanelap_message";
    private static final String KEY_LBLSUCCESS = "lblsuccess";
    private static final String KEY_LBLERROR = "lblerror";
    private static final String KEY_LBL_UNIT_TOTAL = "lbl_unit_total";
    private static final String KEY_LBL_UNIT_COMPLETE = "lbl_unit_complete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes the bar's ticks to onProgress. This requires a control keyed
        // progressbarap.
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    private String getProgressId() {
        FormShowParameter formParam = getView().getFormShowParameter();
        // The opener passes this key, and ProgressHelper reads and writes this dialog's state
        // under it.
        return (String) formParam.getCustomParam("progressId");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The message panel and both result labels stay hidden until a success or error tick shows
        // one of them.
        this.getView().setVisible(false, KEY_FLEXPANELAP_MESSAGE, KEY_LBLERROR, KEY_LBLSUCCESS);
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.start();

    }

    private void setOpContent(String opContent) {
        Label lblopcontent = this.getControl(KEY_LBLOPCONTENT);
        lblopcontent.setText(opContent);

    }

    private void setUnit(String unit) {
        Label lbl_unit_total = this.getControl(KEY_LBL_UNIT_TOTAL);
        lbl_unit_total.setText(unit);
        Label bl_unit_complete = this.getControl(KEY_LBL_UNIT_COMPLETE);
        bl_unit_complete.setText(unit);

    }

    private void close() {
        // Fetches the parent page by its page id without plugins and hides its loading mask.
        this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()).hideLoading();
        clearCache();
        // If there is a close callback, the parent receives "success" before the dialog closes.
        if (hasCloseCallBack()) {
            this.getView().returnDataToParent("success");
        }
        this.getView().close();
    }

    private void success(ProgressParamDto paramDto, ProgressEvent event) {
        this.getView().setVisible(false, KEY_EXPORTPANEL, KEY_LBLERROR);
        this.getView().setVisible(true, KEY_FLEXPANELAP_MESSAGE, KEY_LBLSUCCESS);
        Label lblSuccess = this.getControl(KEY_LBLSUCCESS);
        if (StringUtils.isEmpty(paramDto.getSuccess())) {
            lblSuccess.setText("success");
        } else {
            lblSuccess.setText(paramDto.getSuccess());
        }

        // Without durationTimes, the bar ends at 100 and the state is cleared at once. With it,
        // each tick lowers the count by one. For example, 2 becomes 1, then 0, then -1; the -1
        // tick sets the close flag, and the following tick closes the dialog.
        if (paramDto.getDurationTimes() == null) {
            event.setProgress(100);
            clearCache();
            this.getView().getParentView().hideLoading();
        } else {
            paramDto.setDurationTimes(paramDto.getDurationTimes() - 1);
            if (paramDto.getDurationTimes() < 0) {
                paramDto.setColseFlag(true);
            }
        }
    }

    private void error(String sError, ProgressEvent event) {

        // The loading mask is hidden and the stored state dropped before either branch runs.
        this.getView().getParentView().hideLoading();
        clearCache();

        // If there is a close callback, the error text goes to the parent and the dialog closes.
        // Otherwise the text is shown on this form and the bar is set to 100.
        if (hasCloseCallBack()) {
            this.getView().returnDataToParent(sError);
            this.getView().close();
        } else {
            this.getView().setVisible(false, KEY_EXPORTPANEL, KEY_LBLSUCCESS);
            this.getView().setVisible(true, KEY_FLEXPANELAP_MESSAGE, KEY_LBLERROR);
            Label lblError = this.getControl(KEY_LBLERROR);
            lblError.setText(sError);
            event.setProgress(100);
        }
    }

    private void progressDeal(ProgressParamDto paramDto, ProgressEvent event) {
        // Without a total, the tick leaves the labels and the bar unchanged.
        if (paramDto.getTotal() == null) {
            return;
        }
        // A missing complete count is treated as 0.
        if (paramDto.getComplete() == null) {
            paramDto.setComplete(0);
        }
        Label totalLabel = this.getControl(KEY_TOTAL);
        totalLabel.setText(String.valueOf(paramDto.getTotal()));

        Label completeLabel = this.getControl(KEY_COMPLETE);
        completeLabel.setText(String.valueOf(paramDto.getComplete()));

        // Completion works like success. Without durationTimes, the bar reaches 100 and the state
        // is cleared. With it, the bar is held at 99 and the lowered count is saved on every tick
        // until the close flag is set.
        if (paramDto.getComplete() >= paramDto.getTotal()) {
            if (paramDto.getDurationTimes() == null) {
                event.setProgress(100);
                clearCache();
            } else {
                paramDto.setDurationTimes(paramDto.getDurationTimes() - 1);
                if (paramDto.getDurationTimes() < 0) {
                    paramDto.setColseFlag(true);
                }
                event.setProgress(99);
                ProgressHelper.setProgressParam(getProgressId(), paramDto);
            }
            return;
        }
        // This is integer division. For example, 37 of 120 gives 3700 / 120 = 30. A zero total
        // with a non-negative complete count never reaches this line, because that case returns
        // above.
        int progress = paramDto.getComplete() * 100 / paramDto.getTotal();
        if (progress >= 100) {
            progress = 100;
        }
        event.setProgress(progress);

    }

    public void onProgress(ProgressEvent event) {
        // A null here means the state was never stored or has already been cleared, and it is
        // reported through error.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(getProgressId());
        if (paramDto == null) {
            error(ResManager.loadKDString("未找到进度信息。", "CommonProgressPlugin_0",
                    "macc-cad-formplugin", new Object[0]), event);
            return;
        }

        // The operation text and units are refreshed on every tick before any status check.
        setOpContent(paramDto.getOpContent());
        if (StringUtils.isNotBlank(paramDto.getUnit())) {
            setUnit(paramDto.getUnit());
        }

        // The close flag is checked first, so a countdown that ended on an earlier tick closes the
        // dialog now.
        if (paramDto.getColseFlag()) {
            close();
            return;
        }

        //操作成功
        if (StringUtils.isNotBlank(paramDto.getSuccess())) {
            success(paramDto, event);
            // Only the countdown case writes the state back. Without durationTimes, success has
            // already cleared it.
            if (paramDto.getDurationTimes() != null) {
                ProgressHelper.setProgressParam(getProgressId(), paramDto);
            }
            return;
        }

        //操作错误
        if (StringUtils.isNotBlank(paramDto.getError())) {
            error(paramDto.getError(), event);
            return;
        }

        //进度处理
        progressDeal(paramDto, event);

    }

    /**
     * 清理缓存
     */
    private void clearCache() {
        // Removes the state stored under this dialog's progressId.
        ProgressHelper.clearProgressParam(getProgressId());
    }

    /**
     * 是否有关闭回调
     */
    private boolean hasCloseCallBack() {
        return this.getView().getFormShowParameter().getCloseCallBack() != null;
    }

}
