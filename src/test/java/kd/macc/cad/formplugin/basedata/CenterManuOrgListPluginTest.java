/*
 * Runs list operations on the cost center factory relations of org 3001. Update stand pushes each
 * relation's factory into fee bills, work quantity records and allocation records, dated relations
 * refuse delete and expired ones unaudit, the org picker keeps only multi-factory orgs, and
 * relation 3073 goes through audit, update and unaudit.
 */
package kd.macc.cad.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CenterManuOrgListPluginTest {
    @Test
    void updateStandPushesEachCentersFactoryIntoCostData() {
        // Relations 3070 and 3071 are selected; afterward each kind of cost data carries the
        // factory from its center's relation, 3002 or 3003.
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg list org=3001", "select 3070 3071",
                "op updatestand", "query cad_mfgfeebill id,manuorg", "query sca_workqtycollec id,manuorg",
                "query cad_mfgfeeallocco id,manuorg");
        assertTrue(out.contains("op updatestand: success"), out);
        assertTrue(out.contains("cad_mfgfeebill {id=3080, manuorg=3002}"), out);
        assertTrue(out.contains("sca_workqtycollec {id=3081, manuorg=3003}"), out);
        assertTrue(out.contains("cad_mfgfeeallocco {id=3082, manuorg=3002}"), out);
    }

    @Test
    void effectiveBillsCannotBeDeletedNorExpiredOnesUnaudited() {
        // Relation 3072 is both dated and expired, so a single selection hits both refusals in
        // turn.
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg list org=3001", "select 3072",
                "op delete", "op unaudit");
        assertTrue(out.contains("tip: 删除失败。CM3单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。\nop delete: cancelled"), out);
        assertTrue(out.contains("tip: CM3：反审核失败，数据已经失效，无法进行反审核。\nop unaudit: cancelled"), out);
    }

    @Test
    void orgF7OffersOnlyMultiFactoryOrgs() {
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg list org=3001", "filterf7 org");
        // Only org 3001 passes the picker filter.
        assertTrue(out.contains("f7 rows: [3001]"), out);
    }

    @Test
    void aRelationSavedWithoutDatesIsInEffectOnceAuditedAndKeepsItsDatesWhenUnaudited() {
        // Audits 3073, pushes its factory, unaudits it and then tries to delete; each toolbar item
        // needs the row selected again.
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg list org=3001", "select 3073",
                "item toolbar tblaudit", "select 3073", "item toolbar tblupdatestand", "query sca_workqtycollec id,manuorg",
                "select 3073", "item toolbar tblunaudit", "query cad_centermanuorg billno,billstatus,expdate",
                "select 3073", "item toolbar tbldel");
        assertTrue(out.contains("sca_workqtycollec {id=3081, manuorg=3003}"), out);
        // Unaudit returns 3073 to status A but keeps expiry 2999-12-31, and that kept date is what
        // makes the delete that follows fail.
        assertTrue(out.contains("{billno=CM4, billstatus=A, expdate=2999-12-31}"), out);
        assertTrue(out.contains("tip: 删除失败。CM4单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。"), out);
    }

    @Test
    void aBillWithoutExpiryDateIsUnaudited() {
        // Stored relation 3073 has no expiry date, so unaudit succeeds without the expired
        // refusal.
        String out = ShellRun.run("user 3000", "app sca", "open cad_centermanuorg list org=3001", "select 3073",
                "op unaudit");
        assertTrue(out.contains("op unaudit: success"), out);
    }
}
