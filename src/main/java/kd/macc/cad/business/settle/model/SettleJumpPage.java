/*
 * Bean for one page that a result links to: its display name, open-type code, form to open, page
 * parameters and whether a report opens with query parameters. It only holds values, and openType
 * is expected to carry one of the CalcSettleEnum OPTYPE_* codes.
 */
package kd.macc.cad.business.settle.model;

import java.util.Map;

/**
 * 执行项结果的跳转页面：报告中执行项的 linkN 操作打开它。
 */
public class SettleJumpPage {

    /** 链接名称 */
    private String name;
    /** 打开方式，CalcSettleEnum.OPTYPE_* */
    private String openType;
    /** 打开的页面（表单标识） */
    private String sourcepage;
    /** 传给页面的参数 */
    private Map<String, Object> param;
    /** 报表是否带查询参数打开 */
    private boolean query;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getSourcepage() {
        return sourcepage;
    }

    public void setSourcepage(String sourcepage) {
        this.sourcepage = sourcepage;
    }

    /**
     * Returns the stored map itself, so changes the caller makes show up in this page, and it is
     * null until set.
     */
    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public boolean isQuery() {
        return query;
    }

    public void setQuery(boolean query) {
        this.query = query;
    }
}
