/*
 * Keeps progress state per progress id as JSON strings in a static concurrent map, so the
 * background task and the polling progress form share it within one JVM. excute seeds the state,
 * shows the modal progress form, and then runs the task on a MACC thread. The task may update the
 * state through setProgressParam or showError. Entries stay in the map until clearProgressParam is
 * called.
 */
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.macc.cad.common.dto.ProgressParamDto;

/**
 * 通用进度条：后台任务的进度按进度 id 保存（JSON），进度界面（cad_commonprogress）轮询读取。
 */
public class ProgressHelper {

    /** 通用进度界面，插件 CommonProgressPlugin，参数 progressId */
    public static final String FORM_PROGRESS = "cad_commonprogress";

    /**
     * Values are stored as JSON, so each get returns a fresh object. Changes to a returned object
     * are lost unless it is put back with setProgressParam.
     */
    private static final Map<String, String> PARAMS = new ConcurrentHashMap<>();

    public static ProgressParamDto getProgressParam(String progressId) {
        // A null id and an unknown id both give null.
        String json = progressId == null ? null : PARAMS.get(progressId);
        return json == null ? null : JSON.parseObject(json, ProgressParamDto.class);
    }

    public static void setProgressParam(String progressId, ProgressParamDto param) {
        PARAMS.put(progressId, JSON.toJSONString(param));
    }

    public static void clearProgressParam(String progressId) {
        PARAMS.remove(progressId);
    }

    /**
     * 记下任务的错误，进度界面下次轮询时显示。
     */
    public static void showError(String progressId, String error) {
        ProgressParamDto param = getProgressParam(progressId);
        // Errors for ids with no state are dropped. A null message is stored as "error" so the
        // form still sees an error.
        if (param != null) {
            param.setError(error == null ? "error" : error);
            setProgressParam(progressId, param);
        }
    }

    /**
     * 打开进度界面并在后台执行任务，任务记为一项工作。任务抛出异常时记为错误；正常结束且没有记下结果时记下
     * 已完成的工作，进度界面显示完成的进度后关闭并回调 closeCallBack。
     */
    public static void excute(IFormView view, String progressId, String opContent, Runnable task,
                              CloseCallBack closeCallBack) {
        ProgressParamDto param = new ProgressParamDto();
        param.setOpContent(opContent);
        // One unit of work: complete goes from 0 to 1 when the task ends normally.
        param.setTotal(1);
        param.setComplete(0);
        setProgressParam(progressId, param);
        view.showLoading(new LocaleString(opContent));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_PROGRESS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("progressId", progressId);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
        MaccThreadHelper.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                showError(progressId, e.getMessage());
                return;
            }
            ProgressParamDto done = getProgressParam(progressId);
            // If the task already recorded an error or a success, its own state is kept as it is.
            if (done != null && done.getError() == null && done.getSuccess() == null) {
                done.setComplete(done.getTotal());
                done.setDurationTimes(1);
                setProgressParam(progressId, done);
            }
        }, MaccTaskType.CAD_PROCESS);
    }
}
