/*
 * Bean for one execution item of a scheme. Its place in the run comes from its position in
 * SettleScheme's task list, not from any field here. It carries the item reference, the parameter
 * settings, the execution flags and the step it belongs to, and has no logic of its own.
 */
package kd.macc.cad.business.settle.model;

/**
 * 方案中的一个核算执行项（按步骤、行的顺序）。
 */
public class SettleTask {

    /**
     * This is a boxed Long, so it stays null until set, and unboxing it in that state throws
     * NullPointerException.
     */
    private Long settleitem;
    private String parampage;
    private String appnum;
    private String defaultparam;
    /**
     * Like the other boolean flags here, this defaults to false until its setter is called.
     */
    private boolean execute;
    private String exemethod;
    /** 所属核算步骤 */
    private String functype;
    private boolean mannulconfirm;
    /** 与上一行同时执行 */
    private boolean parallel;
    private String calcparam;

    public Long getSettleitem() {
        return settleitem;
    }

    public void setSettleitem(Long settleitem) {
        this.settleitem = settleitem;
    }

    public String getParampage() {
        return parampage;
    }

    public void setParampage(String parampage) {
        this.parampage = parampage;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getDefaultparam() {
        return defaultparam;
    }

    public void setDefaultparam(String defaultparam) {
        this.defaultparam = defaultparam;
    }

    public boolean isExecute() {
        return execute;
    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    public String getExemethod() {
        return exemethod;
    }

    public void setExemethod(String exemethod) {
        this.exemethod = exemethod;
    }

    public String getFunctype() {
        return functype;
    }

    public void setFunctype(String functype) {
        this.functype = functype;
    }

    public boolean isMannulconfirm() {
        return mannulconfirm;
    }

    public void setMannulconfirm(boolean mannulconfirm) {
        this.mannulconfirm = mannulconfirm;
    }

    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public String getCalcparam() {
        return calcparam;
    }

    public void setCalcparam(String calcparam) {
        this.calcparam = calcparam;
    }
}
