/*
 * Drives the cost update bill through ShellRun. Its update button and audit operation both open
 * the update wizard and start the period-end calculation, in opposite orders. The update is
 * refused for unaudited or already updated bills and for a user without the permission. The tests
 * also cover how the source and target pickers and the full-update and specify-material flags
 * constrain each other, and how saving fills the entry from source cost info.
 */
package kd.macc.cad.formplugin.costupdatebill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class CostUpdateNewEditPluginTest {
    /**
     * Start of the transcript line for a period-end calculation. Each assertion appends the cost
     * update id and whatever follows it.
     */
    private static final String WIP_CALC = "sca period-end calculation: {\"org\":270001,\"costaccount\":270020,"
            + "\"period\":270030,\"costupdateid\":";

    @Test
    void updateRunsPeriodEndCalcAndOpensWizardOrRefuses() {
        // Updates four bills in turn, then repeats the first as user 270200. 270100 runs, 270101
        // and 270102 are refused, 270103 asks about the full update first, and user 270200 lacks
        // the permission.
        String out = ShellRun.run("load costupdate.json", "app sca",
                "open cad_costupdatenew bill 270100", "item tbmain tblupdate",
                "open cad_costupdatenew bill 270101", "item tbmain tblupdate",
                "open cad_costupdatenew bill 270102", "item tbmain tblupdate",
                "open cad_costupdatenew bill 270103", "item tbmain tblupdate", "confirm Yes",
                "user 270200", "open cad_costupdatenew bill 270100", "item tbmain tblupdate");
        // For the update button, the calculation marked isauto comes right before the wizard
        // opens.
        assertTrue(out.contains(WIP_CALC + "270100,\"isauto\":true}\n"
                + "form shown: cad_updatewizard {costupdateid=270100, quickUpdateFlag=false}"), out);
        assertTrue(out.contains("tip: 所选单据未完成审核，不能执行更新。"), out);
        assertTrue(out.contains("tip: 当前确认单对应的申请单已经更新成本完成，请检查。"), out);
        // The full-update warning appears for 270103, and the calculation follows only after Yes.
        assertTrue(out.contains("confirm: 当前更新选择了全量更新，全量更新会导致 CUTGT/Update Target的现有物料成本信息全部失效，"
                + "从CUSRC/Update Source重新获取物料成本信息"), out);
        assertTrue(out.contains(WIP_CALC + "270103,"), out);
        assertTrue(out.contains("error: 无“更新申请单”的“更新”权限，请联系管理员。"), out);
        // Neither refused bill ever reaches the wizard.
        assertFalse(out.contains("costupdateid=270101") || out.contains("costupdateid=270102"), out);
    }

    @Test
    void auditOpensWizardThenRunsPeriodEndCalc() {
        // On audit the order is reversed: the wizard opens with the audited key, then the
        // calculation for 270101 runs.
        String out = ShellRun.run("load costupdate.json", "app sca", "open cad_costupdatenew bill 270101", "op audit");
        assertTrue(out.contains("op audit: success\nform shown: cad_updatewizard {quickUpdateFlag=false, "
                + "costUpdatePrimaryKey=[270101], iscalccurlevel=false, costupdateid=270101}\n" + WIP_CALC + "270101,"), out);
    }

    @Test
    void pickersAndFlagsFollowSourceAndTarget() {
        // Walks the pickers and flags. The target picker needs a source first, the attached target
        // picker excludes 270011, and setting isallupdate changes the two material flags.
        String out = ShellRun.run("load costupdate.json", "app sca", "open cad_costupdatenew bill",
                "f7 targetcosttype", "set srccosttype 270010", "f7 targetcosttype", "f7 attachtargetcosttype",
                "set targetcosttype 270011", "show", "f7 period", "set isallupdate true", "show",
                "set iscalccurlevel true");
        assertTrue(out.contains("tip: 请选择源成本类型。\nf7 cancelled: targetcosttype"), out);
        // With source 270010, the target picker offers cost types of currency 20 other than
        // 270010.
        assertTrue(out.contains("currency = 20 AND id != 270010\nf7 rows: [") && out.contains(", 270011, 270013]\n"), out);
        assertTrue(out.contains("id not in [270011]\nf7 rows: [") && out.contains(", 270010, 270013]\n"), out);
        // Before the full update, isspecifymaterial and iscalccurlevel are both true.
        assertTrue(out.contains("isspecifymaterial=true, creator=null, createtime=null, attachtargetcosttype=0 rows, "
                + "period=null, matgrpstd=null, isallupdate=false, iscalccurlevel=true"), out);
        assertTrue(out.contains("f7 filter: id in [270030]\nf7 rows: [270030]"), out);
        // With isallupdate true, isspecifymaterial and iscalccurlevel are both false.
        assertTrue(out.contains("isspecifymaterial=false, creator=null, createtime=null, attachtargetcosttype=0 rows, "
                + "period=null, matgrpstd=null, isallupdate=true, iscalccurlevel=false"), out);
        // Checking iscalccurlevel again is refused, because isspecifymaterial is now off.
        assertTrue(out.contains("tip: 仅当勾选指定物料更新时，才能勾选仅更新本层。"), out);
    }

    @Test
    void entryFillsFromTheSourceCostInfo() {
        // trackcost.json supplies the source cost info. Saving with specify-material fills the
        // entry, and a second save with iscalccurlevel on changes the rows.
        String out = ShellRun.run("load costupdate.json", "load trackcost.json", "app sca", "open cad_costupdatenew bill",
                "set srccosttype 270010", "set targetcosttype 270011", "set isallupdate true", "set isspecifymaterial true",
                "set billno CU-10", "op save", "query cad_costupdatenew billno,entryentity.material m,entryentity.configuredcode c",
                "set iscalccurlevel true", "op save", "query cad_costupdatenew billno,iscalccurlevel,entryentity.material m");
        // On the first save, material 270300 gets configured codes 1049040 and 1049041, material
        // 1049030 gets code 0, and the query returns 7 rows.
        assertTrue(out.contains("{billno=CU-10, m=270300, c=1049040}\ncad_costupdatenew {billno=CU-10, m=270300, c=1049041}\n"
                + "cad_costupdatenew {billno=CU-10, m=1049030, c=0}\n7 rows"), out);
        // With iscalccurlevel on, the same materials return 6 rows.
        assertTrue(out.contains("{billno=CU-10, iscalccurlevel=true, m=270300}\n"
                + "cad_costupdatenew {billno=CU-10, iscalccurlevel=true, m=1049030}\n6 rows"), out);
    }
}
