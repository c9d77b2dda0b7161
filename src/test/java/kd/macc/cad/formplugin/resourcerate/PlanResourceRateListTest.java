/*
 * Checks the plan resource rate list on the planrate2.json data for org 3004. The system import
 * computes rates from the confirmed plan allocation and the audited resource quantities. Publish
 * writes audited rates into a chosen cost type once, and the later buttons open the allocation
 * report or a new bill with the list's context. A publish without a scheme is refused.
 */
package kd.macc.cad.formplugin.resourcerate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PlanResourceRateListTest {
    /**
     * Builds the command list from five fixed setup lines, org 3004 and the planrate2.json data,
     * followed by the caller's commands.
     */
    private static String run(String... lines) {
        String[] all = new String[lines.length + 5];
        all[0] = "load planrate2.json";
        all[1] = "user 3000";
        all[2] = "app sca";
        all[3] = "open cad_resourcplanrate list";
        all[4] = "search org.id 3004";
        System.arraycopy(lines, 0, all, 5, lines.length);
        return ShellRun.run(all);
    }

    @Test
    void calculationDividesConfirmedPlanFeesByPlanResourceQuantities() {
        // Each import asks for a confirm because the plan allocation contains unconfirmed bills.
        // Yes continues anyway.
        String out = run("item toolbar sysimport", "confirm Yes", "progress",
                "item toolbar sysimport", "confirm Yes", "progress",
                "query cad_resourcplanrate costcenter,planscheme,period,sourcetype,billstatus,entryentity.resource,"
                        + "entryentity.amount");
        assertTrue(out.contains("confirm: 2027-07计划基本生产分配存在未确认的单据。是否确认进行计算？"), out);
        assertTrue(out.contains("message: 计划费率计算完成，生成1张计划费率单。"), out);
        // 已确认的计划基本生产分配 1000 / 已审核的计划资源耗用 (30 + 50)
        assertTrue(out.contains("{costcenter=3062, planscheme=320001, period=320101, sourcetype=SYS, billstatus=A, "
                + "entryentity.resource=320501, entryentity.amount=12.5}"), out);
        // Both resources get the same rate of 12.5 because the one amount is spread over their
        // combined quantity.
        assertTrue(out.contains("{costcenter=3062, planscheme=320001, period=320101, sourcetype=SYS, billstatus=A, "
                + "entryentity.resource=320502, entryentity.amount=12.5}"), out);
        // The full query must list three rows: an existing rate of 7.5 and the two computed rates.
        // Running the import a second time therefore adds no duplicates.
        assertTrue(out.contains("entryentity.amount=7.5}\n"
                + "cad_resourcplanrate {costcenter=3062, planscheme=320001, period=320101, sourcetype=SYS, billstatus=A, "
                + "entryentity.resource=320501, entryentity.amount=12.5}\n"
                + "cad_resourcplanrate {costcenter=3062, planscheme=320001, period=320101, sourcetype=SYS, billstatus=A, "
                + "entryentity.resource=320502, entryentity.amount=12.5}\n3 rows"), out);
    }

    @Test
    void publishWritesAuditedPlanRatesOnceIntoTheCostType() {
        // Publish opens the cost type picker, and the script closes it with cost type 320402.
        // Three progress steps then finish the publish, and a second publish to the same type must
        // be refused.
        String out = run("item toolbar publish", "close map:{\"publishcosttype\":\"320402\"}", "progress", "progress",
                "progress", "query cad_resourcerate costtype,resource,calcbasis,qty,pricerule,billstatus,effectdate,expdate",
                "item toolbar publish", "close map:{\"publishcosttype\":\"320402\"}");
        assertTrue(out.contains("form shown: cad_synccosttype {plan_rate_publish=1, publish_costtype=[320402], "
                + "entityname=cad_resourcerate}"), out);
        assertTrue(out.contains("success: 成功发布1条计划费率。"), out);
        // Only the audited 7.5 rate is published. It is written as status C and spans one period,
        // from its start date to its end date.
        assertTrue(out.contains("{costtype=320402, resource=320502, calcbasis=001, qty=7.5, pricerule=1938502639356500992, "
                + "billstatus=C, effectdate=2027-07-01, expdate=2027-07-31}\n1 rows"), out);
        assertTrue(out.contains("tip: 发布失败，自制资源标准价目表存在计划方案“PR2/Rate plan”，“2027-07-2027-07”已发布的数据，"
                + "请删除后重新发布。"), out);
    }

    @Test
    void allocReportOpensThePlanRateReport() {
        // The report opens with an empty id list and takes its org, book and scheme from the list.
        // The plan data flag is set to true.
        String out = run("item toolbar allocreport");
        assertTrue(out.contains("list shown: cad_allocreport [] {taskname=9, orgId=3004, accountId=3031, isplandata=true, "
                + "planscheme=320001}"), out);
    }

    @Test
    void newBillTakesTheListsContext() {
        // The new bill gets the list's org, book and period, with no factory or cost center. No
        // error of any kind may appear.
        String out = run("item toolbar tblnew", "show");
        assertTrue(out.contains("form shown: cad_resourcplanrate {accountorgId=3004, costaccountId=3031, costCenterId=, "
                + "manuorg=, periodId=320101}"), out);
        assertTrue(out.contains("org=3004, costaccount=3031, manuorg=null"), out);
        assertFalse(out.contains("error"), out);
    }

    @Test
    void publishWithoutAPlanSchemeAsksForOne() {
        // With only a factory searched and no scheme, publish gives its tip straight after the
        // command.
        String out = ShellRun.run("user 3000", "app sca", "open cad_resourcplanrate list", "search manuorg.id 3002",
                "item toolbar publish");
        assertTrue(out.contains("> item toolbar publish\ntip: 计划方案不能为空。"), out);
    }
}
