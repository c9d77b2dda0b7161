/*
 * Writes application operation logs through the given log service. Every entry is built in newLog
 * from the request context's user and org, the current time, the app, the entity and the operation
 * texts. The single and batch writers share that builder, so a change there affects both.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/**
 * 写业务操作日志
 */
public class WriteLogUtils {

    /**
     * 以当前用户、组织写一条操作日志。
     *
     * @param opName 操作名称
     * @param opDescription 操作描述
     * @param entity 业务对象
     * @param appId 应用
     */
    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDescription,
                                String entity, String appId) {
        logService.addLog(newLog(ctx, appId, opName, opDescription, entity));
    }

    /**
     * Everything but the description comes from the same arguments within one call, so entries in
     * a batch differ only by description and their build time.
     */
    private static AppLogInfo newLog(RequestContext ctx, String appId, String opName, String opDescription,
                                     String entity) {
        AppLogInfo log = new AppLogInfo();
        log.setUserID(ctx.getCurrUserId());
        log.setOrgID(ctx.getOrgId());
        // The time is stamped when the entry is built, not when the service stores it.
        log.setOpTime(new Date());
        log.setBizAppID(appId);
        log.setBizObjID(entity);
        log.setOpName(opName);
        log.setOpDescription(opDescription);
        return log;
    }

    /**
     * 同上，应用取表单模型的 appnum。
     */
    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDescription,
                                String entity, IDataModel model) {
        // The app is read from the model's appnum field and cast to String, so that field must
        // hold text.
        writeLog(logService, ctx, opName, opDescription, entity, (String) model.getValue("appnum"));
    }

    /**
     * 每条描述写一条操作日志，一次提交。
     */
    public static void addBatchLog(ILogService logService, RequestContext ctx, String appId, String opName,
                                   Set<String> opDescriptions, String entity) {
        List<AppLogInfo> logs = new ArrayList<>(opDescriptions.size());
        // The Set has already collapsed duplicate descriptions, and an empty set still sends an
        // empty batch to the service.
        for (String opDescription : opDescriptions) {
            logs.add(newLog(ctx, appId, opName, opDescription, entity));
        }
        logService.addBatchLog(logs);
    }
}
