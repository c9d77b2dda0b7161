package kd.macc.cad.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;

/**
 * 按成本账簿加的互斥锁：锁标识为 成本账簿 id + 操作键，同一账簿同一操作同时只能有一个在执行。
 */
public class SimpleMutexHelper {

    private static final String LOCK_ENTITY = "cad_mfgfeealloc";

    /**
     * 申请锁；已被占用时返回提示，成功时返回 null。
     */
    public static String mfgCheckAndRequireXMutex(String operateKey, Long costAccountId) {
        StringBuilder message = new StringBuilder();
        if (MutexHelper.require(LOCK_ENTITY, costAccountId + operateKey, operateKey, true, message)) {
            return null;
        }
        return ResManager.loadKDString("当前成本账簿正在执行该操作，请稍后再试。", "SimpleMutexHelper_0",
                "macc-cad-common");
    }

    /** 释放锁，lockId 为 成本账簿 id + 操作键。 */
    public static void releaseXMutex(String operateKey, String lockId) {
        MutexHelper.release(LOCK_ENTITY, operateKey, lockId);
    }
}
