package kd.macc.cad.common.dto;

/**
 * 计划费用归集引入的报告表头：一次引入一张，内容同制造费用归集报告（创建人、时间、id、编号、组织、应用）。
 */
public class PlanFeeImportReport extends MfgFeeImportReport {
}
