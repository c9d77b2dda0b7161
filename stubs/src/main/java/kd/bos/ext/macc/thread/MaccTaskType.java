// Stand-in for the host platform: the pools of the costing apps' background tasks.
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    CAD_PROCESS
}
