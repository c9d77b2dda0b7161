/*
 * Compares a stored service instance id with the id of the instance running this code, so callers
 * can tell whether the recording instance is still the current one.
 */
package kd.macc.cad.common.utils;

import kd.bos.instance.Instance;

/**
 * 服务实例：结账执行项在发起它的实例的后台线程中执行，记下实例 id；实例重启后 id 改变，原来的执行项不会再有结果。
 */
public class InstanceAliveHelper {

    /** 当前服务实例 id */
    public static String getInstanceId() {
        return Instance.getInstanceId();
    }

    /** 执行项所在的实例是否仍在运行（即当前实例）。 */
    public static boolean isAlive(String instanceId) {
        return getInstanceId().equals(instanceId);
    }
}
